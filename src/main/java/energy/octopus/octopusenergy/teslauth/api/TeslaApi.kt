/*
 * Exchanges an auth code for tokens by posting a BearerTokenRequest as JSON to the token endpoint
 * on AUTH_URL's host and decoding the reply into a TokenResponse. Each instance builds one HTTP
 * client with JSON serialization, plus request logging only when the app log level is DEFAULT.
 */
package energy.octopus.octopusenergy.teslauth.api

import energy.octopus.octopusenergy.core.logging.LogLevel
import energy.octopus.octopusenergy.core.logging.Logger
import energy.octopus.octopusenergy.teslauth.model.BearerTokenRequest
import energy.octopus.octopusenergy.teslauth.model.TokenResponse
import energy.octopus.octopusenergy.teslauth.util.AUTH_URL
import io.ktor.client.HttpClient
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.SIMPLE
import io.ktor.client.features.logging.LogLevel as HttpLogLevel
import io.ktor.client.features.logging.Logger as HttpLogger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.json.Json

class TeslaApi {

    private val client: HttpClient = HttpClient {
        if (Logger.level == LogLevel.DEFAULT) {
            install(Logging) {
                logger = HttpLogger.SIMPLE
                // Bodies carry the auth code and tokens, so only request lines and statuses are logged
                level = HttpLogLevel.INFO
            }
        }
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json {
                // Extra response fields that TokenResponse lacks are skipped instead of failing
                // decoding, and relaxed JSON is accepted.
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }

    private fun HttpRequestBuilder.json() = contentType(ContentType.Application.Json)

    suspend fun exchangeAuthCodeForBearerToken(request: BearerTokenRequest): TokenResponse {
        return client.post {
            url {
                // Scheme and host come from AUTH_URL, while the next line replaces its path, so
                // any path in AUTH_URL is dropped.
                takeFrom(AUTH_URL)
                encodedPath = "oauth2/v3/token"
            }
            // Marking the request as JSON makes JsonFeature serialize the body object.
            json()
            // The declared return type TokenResponse selects how the response body is
            // deserialized.
            body = request
        }
    }

}
