package app.lft.core

/** Entri isi folder: folder atau berkas. */
class FetchEntry(
    val name: String,
    val dir: Boolean,
    val size: Long,
    val mtime: Long,
)
