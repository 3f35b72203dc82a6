/*
 * Builds a random verifier and its S256 challenge once per instance, so both must come from the
 * same object.
 */
package energy.octopus.octopusenergy.teslauth.util

import android.util.Base64

import org.apache.commons.lang3.RandomStringUtils

import java.security.SecureRandom

class CodeChallenge {
    /**
     * 86 letters, no digits, drawn with SecureRandom.
     */
    val verifier = RandomStringUtils.random(86, 0, 0, true, false, null, SecureRandom())
    val challenge = Base64.encodeToString(verifier.sha256(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    val method = "S256"
}
