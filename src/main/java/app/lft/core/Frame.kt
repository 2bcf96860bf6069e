/*
 * A decoded control frame whose json() parses the payload and turns JSON errors into
 * ProtocolException.
 */
package app.lft.core

/** Sebuah frame kontrol yang sudah didekode. */
class Frame(
    val type: Int,
    val flags: Int,
    val payload: ByteArray,
) {
    fun json(): Map<String, Any?> = try {
        Json.parseObject(payload)
    } catch (e: Json.JsonException) {
        throw ProtocolException("JSON tidak valid: ${e.message}")
    }
}
