/*
 * Builds the PKCE authorize URL, turns WebView callbacks into one-shot events and exchanges a
 * received code for tokens. Events go through a buffered channel read as a flow, so each is
 * delivered once to one collector, and those sent before collection starts wait in the buffer.
 */
package energy.octopus.octopusenergy.teslauth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import energy.octopus.octopusenergy.teslauth.api.TeslaApi
import energy.octopus.octopusenergy.teslauth.model.*
import energy.octopus.octopusenergy.teslauth.util.*
import io.ktor.http.formUrlEncode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class TeslaAuthViewModel : ViewModel() {

    private val codeChallenge = CodeChallenge()
    private val api = TeslaApi()
    private val loading = MutableStateFlow(true)
    private val events = Channel<Event>(Channel.BUFFERED)

    val event = events.receiveAsFlow()

    /**
     * Uses this instance's codeChallenge, whose verifier getBearerToken later sends, so an
     * exchange only matches a URL built by the same ViewModel; spaces are encoded as '+'.
     */
    val url = "$AUTH_URL/oauth2/v3/authorize?" + listOf(
        "client_id" to WEB_CLIENT_ID,
        "code_challenge" to codeChallenge.challenge,
        "code_challenge_method" to codeChallenge.method,
        "redirect_uri" to REDIRECT_URL,
        "response_type" to RESPONSE_TYPE,
        "scope" to SCOPE,
        "state" to STATE,
    ).formUrlEncode()

    fun isLoading(): StateFlow<Boolean> = loading

    fun onPageLoaded() { loading.value = false }

    /**
     * A redirect without code, such as one carrying only error, becomes Dismiss; trySend never
     * suspends.
     */
    fun onCodeReceived(code: String?) { events.trySend(code?.let { Event.AuthorizationCodeReceived(it) } ?: Event.Dismiss) }

    fun getBearerToken(code: String) = viewModelScope.launch {
        val request = BearerTokenRequest("authorization_code", WEB_CLIENT_ID, code, codeChallenge.verifier, REDIRECT_URL)
        // Any exception from the exchange becomes an Error event rather than escaping the
        // coroutine.
        events.send(runCatching { api.exchangeAuthCodeForBearerToken(request) }.fold({ Event.ReceivedBearerToken(it) }, { Event.Error(it) }))
    }

    sealed class Event {
        data class ReceivedBearerToken(val token: TokenResponse) : Event()
        data class Error(val t: Throwable) : Event()
        data class AuthorizationCodeReceived(val code: String) : Event()
        object Dismiss : Event()
    }
}
