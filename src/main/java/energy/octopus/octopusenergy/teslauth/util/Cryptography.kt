/*
 * Hashes a string's UTF-8 bytes with SHA-256, returning the raw 32-byte digest.
 */
package energy.octopus.octopusenergy.teslauth.util

import java.security.MessageDigest

fun String.sha256(): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(toByteArray(charset("UTF-8")))
}
