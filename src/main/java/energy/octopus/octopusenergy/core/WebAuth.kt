/*
 * Shows a sign-in page in a WebView and watches its navigations: any URL starting with redirectUrl
 * is kept from loading and its code query parameter is passed on, while back presses call
 * onDismiss.
 */
package energy.octopus.octopusenergy.core

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebAuth(
    authUrl: String,
    redirectUrl: String,
    modifier: Modifier,
    onCodeReceived: (String?) -> Unit,
    onPageLoaded: () -> Unit,
    onDismiss: () -> Unit,
) {
    BackHandler(onBack = onDismiss)
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returns true only for the redirect, so the WebView never loads it; code is null
                // when the parameter is absent.
                override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    url.startsWith(redirectUrl).also { if (it) onCodeReceived(Uri.parse(url).getQueryParameter("code")) }

                override fun onPageFinished(view: WebView, url: String) = onPageLoaded()
            }
            loadUrl(authUrl)
        }
    }, modifier)
}
