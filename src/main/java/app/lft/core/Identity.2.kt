package app.lft.core

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Output is lowercase hex with two digits per byte, so always 64 characters.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { "%02x".format(it) }
