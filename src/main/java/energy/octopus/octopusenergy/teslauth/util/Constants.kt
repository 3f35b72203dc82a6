/*
 * OAuth request constants; AUTH_URL rereads the tesla.auth.url system property on each access,
 * falling back to Tesla's host.
 */
package energy.octopus.octopusenergy.teslauth.util

const val STATE = "TESLA_AUTH_STATE"
const val WEB_CLIENT_ID = "ownerapi"
const val REDIRECT_URL = "https://auth.tesla.com/void/callback"
const val RESPONSE_TYPE = "code"
const val SCOPE = "openid email offline_access"
val AUTH_URL get() = System.getProperty("tesla.auth.url", "https://auth.tesla.com")
