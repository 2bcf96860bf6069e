package app.lft.core

/**
 * Durasi trust dari teks user ("2j", "45m", "7 hari", "selamanya").
 * `null` = permanen; durasi minimal satu menit, maksimal satu tahun.
 */
object TrustDuration {
    /**
     * Longer units come before their prefixes ("minggu" before "min" and "m", "hr" before "h"), so
     * the longest unit wins. Six digits keep n × 604800 well within Long.
     */
    private val PART = Regex("""(\d{1,6})\s*(minggu|menit|hari|jam|mnt|min|mgg|hr|m|j|h|d|w)""", RegexOption.IGNORE_CASE)

    /** Batas atas: satu tahun. */
    const val MAX_SEC = 365L * 24 * 3600
    const val MIN_SEC = 60L

    /** Teks durasi untuk UI. */
    fun format(sec: Long?): String {
        if (sec == null) return "Permanen"
        val d = sec / 86400; val h = (sec % 86400) / 3600; val m = (sec % 3600) / 60
        return when {
            // Minutes are dropped once days are shown, e.g. 90061 gives "1 hari 1 jam".
            sec >= 86400 -> "$d hari" + if (h > 0) " $h jam" else ""
            sec >= 3600 -> "${sec / 3600} jam" + if (m > 0) " $m mnt" else ""
            // This rounds up, e.g. 90 s gives "2 mnt".
            sec >= 60 -> "${(sec + 59) / 60} mnt"
            else -> "< 1 mnt"
        }
    }

    /** Teks sisa waktu hingga [expiresAtMs]. */
    fun remaining(expiresAtMs: Long?, nowMs: Long): String {
        if (expiresAtMs == null) return "Permanen"
        val rest = (expiresAtMs - nowMs) / 1000
        if (rest <= 0) return "Berakhir"
        return "sisa ${format(rest)}"
    }

    /** `null` atau ≤ 0 = permanen. */
    fun fromSeconds(sec: Long?): Pair<Boolean, Long?> =
        if (sec == null || sec <= 0) true to null
        else if (sec in MIN_SEC..MAX_SEC) true to sec else false to null

    /** (dikenali?, detik — null = permanen). */
    fun parse(text: String?): Pair<Boolean, Long?> {
        // Unlike fromSeconds, blank text is unrecognized, not permanent.
        if (text.isNullOrBlank()) return false to null
        val t = text.trim()
        if (setOf("permanen", "permanent", "selamanya", "forever").any { t.equals(it, ignoreCase = true) }) return true to null
        val parts = PART.findAll(t).toList()
        if (parts.isEmpty()) return false to null
        // Bagian yang dikenali (plus pemisah spasi/koma/plus) harus menghabiskan input — "wkwk 2j" bukan durasi.
        if (PART.replace(t, "").trim(' ', ',', '+').isNotEmpty()) return false to null
        var sec = 0L
        for (p in parts) {
            val n = p.groupValues[1].toLong()
            // The else branch covers minggu, mgg and w (one week).
            sec += n * (when (p.groupValues[2].lowercase()) {
                "m", "mnt", "min", "menit" -> 60L
                "h", "j", "jam" -> 3600L
                "d", "hr", "hari" -> 86400L
                else -> 604800L
            })
            // The check runs after each part, e.g. "400 hari" = 34,560,000 s exceeds 31,536,000
            // and is rejected.
            if (sec > MAX_SEC) return false to null
        }
        if (sec < MIN_SEC) return false to null
        return true to sec
    }
}
