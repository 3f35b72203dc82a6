// A plain stand-in for Tesla's sign-in server: the OAuth 2 authorize and token endpoints with PKCE, on a loopback port.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Serves the authorize and token endpoints, remembering each issued code's query so the token
 * request can be checked against it.
 */
class TeslaAuthServer : AutoCloseable {

    private val queries = mutableMapOf<String, Map<String, String>>()
    /**
     * Port 0 lets the system pick a free port; url reads back the bound one.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/oauth2/v3/authorize") {
            val query = it.requestURI.query.split("&").associate { p -> p.substringBefore("=") to p.substringAfter("=") }
            // A random UUID becomes the code, mapped to the authorize parameters; the bodiless 302
            // sends the browser to redirect_uri with it.
            val code = UUID.randomUUID().toString().also { code -> queries[code] = query }
            it.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code")
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        server.createContext("/oauth2/v3/token") {
            val body = Json.decodeFromString<Map<String, String>>(it.requestBody.reader().readText())
            // remove makes each code single-use; an unknown or reused code yields an empty map, so
            // every check fails.
            val query = queries.remove(body["code"]).orEmpty()
            val digest = MessageDigest.getInstance("SHA-256").digest("${body["code_verifier"]}".toByteArray())
            // Valid only if the grant type is authorization_code, client_id and redirect_uri match
            // the authorize request, and the unpadded base64url SHA-256 of the verifier equals the
            // stored challenge.
            val valid = body["grant_type"] == "authorization_code" && body["client_id"] == query["client_id"] &&
                body["redirect_uri"] == query["redirect_uri"] && Base64.getUrlEncoder().withoutPadding().encodeToString(digest) == query["code_challenge"]
            val response = if (!valid) """{"error":"invalid_grant"}""" else """{"access_token":"access-${UUID.randomUUID()}",""" +
                """"refresh_token":"refresh-${UUID.randomUUID()}","expires_in":28800,"created_at":${System.currentTimeMillis() / 1000}}"""
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(if (valid) 200 else 400, 0)
            it.responseBody.use { out -> out.write(response.toByteArray()) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
