/*
 * Checks PathSafety.sanitize and validateOffer on escaping, malformed and oversized input.
 */
package app.lft.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class PathRulesTest {
    @Test
    fun sanitizeRefusesEscapesAndCleansNames() {
        // Null, empty, absolute, UNC and drive paths all yield null. So do dot segments, empty
        // segments, control characters, over 1024 characters and 65 segments.
        for (bad in listOf(null, "", "/etc/passwd", "\\\\server\\x", "C:/Windows", "c:x", "a/../b", "./a", "..",
            "a//b", "a\u0000b", "a\nb", "x".repeat(1025), (1..65).joinToString("/") { "d" }))
            assertNull(bad, PathSafety.sanitize(bad))
        assertEquals("Album/foto.jpg", PathSafety.sanitize("Album\\foto.jpg"))
        // Reserved device names get a leading underscore in each segment, with an extension and in
        // lower case too.
        assertEquals("_CON.txt/_lpt9", PathSafety.sanitize("CON.txt/lpt9"))
        assertEquals("a_b_c_d_e_f_g_.txt", PathSafety.sanitize("a<b>c:d\"e|f?g*.txt"))
        assertEquals("name", PathSafety.sanitize("name. . "))
        // 305 characters are cut to 200, keeping the end with its extension.
        val long = PathSafety.sanitize("y".repeat(300) + ".jpeg")!!
        assertEquals(200, long.length)
        assertTrue(long.endsWith("y.jpeg"))
    }

    private fun offer(kind: String = "files", paths: List<String> = listOf("a.txt"), text: String? = null) =
        Offer(UUID.randomUUID(), kind, paths.mapIndexed { i, p -> OfferItem(i, p, 1, 0) }, paths.size.toLong(), text)

    @Test
    fun validateOfferRefusesWhatItMust() {
        // The last case is too long in bytes: "é" takes two UTF-8 bytes, so MAX_TEXT_BYTES/2 + 1
        // of them exceed the limit by one or two bytes.
        val bad = listOf(
            offer(kind = "exe"),
            offer(paths = listOf("ok.txt", "../evil")),
            offer(paths = List(10_001) { "f$it" }),
            offer(paths = List(9_000) { "p".repeat(100) + it }),
            offer(kind = "text", paths = emptyList(), text = null),
            offer(kind = "text", paths = emptyList(), text = "é".repeat(Offer.MAX_TEXT_BYTES / 2 + 1)),
        )
        for (o in bad) assertTrue(runCatching { validateOffer(o) }.isFailure)
        val v = validateOffer(offer(paths = listOf("dir\\a.txt", "b?.txt", "c.txt")))
        assertEquals(mapOf(0 to "dir/a.txt", 1 to "b_.txt", 2 to "c.txt"), v.paths)
        // Only index 1 counts as renamed: "?" became "_", while turning backslashes into slashes
        // does not count.
        assertEquals(setOf(1), v.renamed)
        validateOffer(offer(kind = "text", paths = emptyList(), text = "hai"))
    }
}
