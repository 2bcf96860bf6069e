package app.lft.core

/** Isi sebuah folder + flag apakah daftar terpotong. */
class FetchListing(
    val path: String,
    val entries: List<FetchEntry>,
    val truncated: Boolean,
)
