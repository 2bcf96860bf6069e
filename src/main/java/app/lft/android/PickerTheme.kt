package app.lft.android

/** Warna dialog pemilih, diberikan oleh pemanggil. */
class PickerTheme(
    val surface: Int,
    val text: Int,
    val sub: Int,
    val accent: Int,
    val ok: Int,
    val err: Int,
) {
    /** Warna aksen dengan alpha [alpha] (0–255), untuk latar pil yang pucat. */
    fun tint(alpha: Int): Int = (accent and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
}
