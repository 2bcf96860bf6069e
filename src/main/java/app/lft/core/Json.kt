/*
 * Wraps one shared Jackson ObjectMapper so JSON decodes into plain maps, lists and scalars.
 * Jackson parse errors become JsonException carrying only the message text, and the top-level
 * readers forward to the map extensions.
 */
package app.lft.core

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

/** JSON teks <-> Map/List/String/Number/Boolean/null, diserahkan ke Jackson. */
object Json {
    class JsonException(message: String?) : Exception(message)

    /**
     * Trailing tokens fail the parse, so "{} x" is rejected instead of yielding the first object.
     */
    private val mapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

    fun parse(text: String): Any? = try {
        mapper.readValue(text, Any::class.java)
    } catch (e: JsonProcessingException) {
        throw JsonException(e.originalMessage)
    }

    @Suppress("UNCHECKED_CAST")
    fun parseObject(bytes: ByteArray): Map<String, Any?> = try {
        // Valid JSON that is not an object, such as "[1]", fails through the cast fallback.
        mapper.readValue(bytes, Any::class.java) as? Map<String, Any?> ?: throw JsonException("bukan objek JSON")
    } catch (e: JsonProcessingException) {
        throw JsonException(e.originalMessage)
    }

    fun stringify(value: Any?): String = mapper.writeValueAsString(value)
}

/* Pembaca satu kunci: null bila tidak ada atau bertipe lain. Bentuk ekstensinya di JsonExt.kt. */
fun str(m: Map<String, Any?>, key: String): String? = m.str(key)
fun int(m: Map<String, Any?>, key: String): Int? = m.int(key)
fun long(m: Map<String, Any?>, key: String): Long? = m.long(key)
fun bool(m: Map<String, Any?>, key: String): Boolean? = m.bool(key)
fun list(m: Map<String, Any?>, key: String): List<Any?>? = m.list(key)
