package energy.octopus.octopusenergy.teslauth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import energy.octopus.octopusenergy.core.WebAuth
import energy.octopus.octopusenergy.core.logging.LogLevel
import energy.octopus.octopusenergy.core.logging.Logger
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A composable function that facilitates Tesla account authentication via a web view.
 *
 * This component handles the OAuth flow for Tesla, allowing users to log in and grant
 * permissions to the application. It can return either an authorization code or a
 * full bearer token, depending on the provided callbacks.
 *
 * @param modifier The modifier to be applied to the layout.
 * @param isLoggingEnabled Whether to enable logging.
 * @param onAuthorizationCodeReceived Callback invoked when an authorization code is received.
 * @param onBearerTokenReceived Callback invoked when a bearer token is received.
 * @param onError Callback invoked when an error occurs during the authentication process.
 * @param onDismiss Callback invoked when the authentication flow is dismissed.
 * @param loadingIndicator A composable lambda to display a loading indicator while the web page is loading.
 */
@Composable
fun TeslAuth(
    modifier: Modifier = Modifier,
    isLoggingEnabled: Boolean = false,
    onAuthorizationCodeReceived: ((String) -> Unit)? = null,
    onBearerTokenReceived: ((accessToken: String, refreshToken: String, expiresIn: Long, createdAt: Long) -> Unit)? = null,
    onError: (Throwable) -> Unit = {},
    onDismiss: () -> Unit = {},
    loadingIndicator: @Composable BoxScope.() -> Unit = {}
) {
    // Applied on every recomposition and sets the Logger level for the whole app, not just this
    // screen.
    Logger.setLevel(if (isLoggingEnabled) LogLevel.DEFAULT else LogLevel.EMPTY)
    val viewModel = viewModel<TeslaAuthViewModel>()
    val isLoading by viewModel.isLoading().collectAsState()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The web view reports the code to the view model, not to the caller, who hears of it only
        // through the event flow.
        WebAuth(
            authUrl = viewModel.url,
            redirectUrl = "https://auth.tesla.com/void/callback?",
            modifier = modifier.fillMaxSize(),
            onCodeReceived = viewModel::onCodeReceived,
            onPageLoaded = viewModel::onPageLoaded,
            onDismiss = onDismiss
        )

        // Drawn after WebAuth inside the Box, so the indicator sits on top of the web view.
        if (isLoading) {
            loadingIndicator()
        }
    }

    // Keyed on the event flow, so collection continues across recompositions and stops when this
    // composable leaves composition.
    LaunchedEffect(viewModel.event) {
        viewModel.event.onEach {
            when (it) {
                is TeslaAuthViewModel.Event.ReceivedBearerToken -> {
                    onBearerTokenReceived?.invoke(
                        it.token.accessToken,
                        it.token.refreshToken,
                        it.token.expiresIn,
                        it.token.createdAt
                    )
                }
                is TeslaAuthViewModel.Event.Error -> onError(it.t)
                is TeslaAuthViewModel.Event.AuthorizationCodeReceived -> {
                    // When both callbacks are given, the caller gets the raw code first and then
                    // the token, once the exchange finishes.
                    onAuthorizationCodeReceived?.invoke(it.code)
                    // The code is only exchanged for a token when the caller asked for one
                    if (onBearerTokenReceived != null) viewModel.getBearerToken(it.code)
                }
                // Dismissal can come from the view model as well as from WebAuth, and both reach
                // the same onDismiss.
                TeslaAuthViewModel.Event.Dismiss -> onDismiss()
            }
        }.launchIn(this)
    }
}
