package app.lft.core

/**
 * Sanitizes an untrusted relative path so it cannot point outside its root.
 */
object PathSafety {

    private val RESERVED = setOf(
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
    )
    private const val MAX_SEGMENT = 200
    private const val INVALID = "<>:\"|?*"

    /** Returns a safe relative path or null. */
    fun sanitize(raw: String?): String? {
        if (raw.isNullOrEmpty() || raw.length > 1024) return null
        if (raw.any { it == '\u0000' || it.isISOControl() }) return null
        val s = raw.replace('\\', '/')
        if (s.startsWith("/")) return null
        if (s.length >= 2 && s[0].isLetter() && s[1] == ':') return null // drive letters
        val segs = s.split('/')
        if (segs.size > 64) return null
        val out = mutableListOf<String>()
        for (seg in segs) {
            if (seg.isEmpty() || seg == "." || seg == "..") return null
            val cleaned = seg.map { if (it in INVALID) '_' else it }.joinToString("")
                .trimEnd('.', ' ')
            if (cleaned.isEmpty()) return null
            // Reserved base name (case-insensitive, with or without extension)
            val base = cleaned.substringBefore('.').trimEnd().uppercase()
            val finalSeg = if (base in RESERVED) "_" + cleaned else cleaned
            // Overlong segment: truncate, keeping a short extension.
            out += if (finalSeg.length <= MAX_SEGMENT) finalSeg else {
                val after = finalSeg.substringAfterLast('.', "")
                val ext = if (after.isNotEmpty() && after.length <= 20) "." + after else ""
                finalSeg.take(MAX_SEGMENT - ext.length) + ext
            }
        }
        return out.joinToString("/")
    }
}
