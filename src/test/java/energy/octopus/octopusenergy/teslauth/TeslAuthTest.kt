/*
 * Runs the sign-in composable under Robolectric against a local server, captures everything
 * printed and checks the output order, the authorize URL, the loading indicator, the error and
 * dismissal paths, and the code challenge. Each test gets a fresh server and a redirected
 * System.out from the field initialisers, which stop restores and echoes.
 */
package energy.octopus.octopusenergy.teslauth

import android.os.*
import android.view.*
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.children
import energy.octopus.octopusenergy.teslauth.util.*
import java.io.*
import java.net.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TeslaAuthServer

// An app using TeslAuth, printing what it hands on
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Every callback prints, so the tests assert on the captured text.
            TeslAuth(
                isLoggingEnabled = true,
                onAuthorizationCodeReceived = { println("code: $it") },
                onBearerTokenReceived = { accessToken, refreshToken, expiresIn, createdAt ->
                    println("access token: $accessToken, refresh token: $refreshToken, expires in: $expiresIn, created at: $createdAt")
                },
                onError = ::println,
                onDismiss = { println("dismissed"); finish() },
            )
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class TeslAuthTest {

    /**
     * Publishes the port-specific address under tesla.auth.url before any activity is built.
     */
    private val server = TeslaAuthServer().also { System.setProperty("tesla.auth.url", it.url) }
    private val out = System.out
    private val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }

    @After
    fun stop() {
        System.setOut(out)
        print(printed)
        server.close()
    }

    /**
     * Drains main-looper tasks up to 200 times, sleeping 50 ms in between, so background HTTP work
     * gets about ten seconds to satisfy done; the default stops after one pass.
     */
    private fun idle(done: () -> Boolean = { true }) {
        repeat(200) { shadowOf(Looper.getMainLooper()).runToEndOfTasks(); if (done()) return; Thread.sleep(50) }
    }

    private fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }

    /**
     * Calls the client as the WebView would on navigation, drains the looper and returns whether
     * the URL was intercepted.
     */
    private fun WebView.go(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url).also { idle() }

    @Test
    fun example() {
        val web = buildActivity(ExampleActivity::class.java).setup().get().window.decorView.find()!!
        val url = web.url!!
        // Requests the authorize URL without following redirects, so the Location header yields
        // the redirect URL carrying a freshly issued code.
        val callback = (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        web.go(callback)
        idle { "access token" in "$printed" }
        // Expects the code first, then request and response log lines for /token, then the tokens;
        // 28800 matches the server, and no BODY line may appear.
        val expected = "code: ${callback.substringAfter("code=")}\n(.*\n)*.*REQUEST: .*/token\n(.*\n)*.*RESPONSE: 200 OK\n(.*\n)*" +
            "access token: access-\\S+, refresh token: refresh-\\S+, expires in: 28800, created at: \\d+\n"
        assertTrue("$printed", Regex(expected).containsMatchIn("$printed") && "BODY" !in "$printed")
        assertTrue(url, "&code_challenge_method=S256&" in url && url.endsWith("&response_type=code&scope=openid+email+offline_access&state=$STATE"))
    }

    @Test
    fun indicatorUntilLoadedThenErrorsAndDismissals() {
        var loading = false
        val activity = buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TeslAuth(
                onBearerTokenReceived = { _, _, _, _ -> },
                onError = ::println,
                onDismiss = { println("dismissed") },
                loadingIndicator = { DisposableEffect(Unit) { loading = true; onDispose { loading = false } } },
            )
        }
        val web = activity.window.decorView.find()!!.also { assertTrue(loading) }
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        // The server never issued this code, so the exchange gets 400 and onError prints it.
        web.go("$REDIRECT_URL?code=never-issued")
        idle { "400" in "$printed" }
        assertTrue("$printed", !loading && "400" in "$printed" && "HttpClient" !in "$printed")
        // A server URL is not intercepted, while a redirect with error but no code is, causing the
        // first dismissal; the back press causes the second.
        assertTrue(!web.go("${server.url}/mfa") && web.go("$REDIRECT_URL?error=login_cancelled"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, "$printed".lines().count { it == "dismissed" })
    }

    @Test
    fun codeChallenge() = CodeChallenge().run {
        assertTrue(Regex("[a-zA-Z]{86}").matches(verifier) && method == "S256")
    }
}
