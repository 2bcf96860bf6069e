package app.lft.core

import java.io.InputStream

/** Satu berkas utuh untuk dikirim. [relPath]: "Album/foto.jpg" atau "berkas.txt". */
class SendItem(val relPath: String, val size: Long, val mtimeMs: Long, val expect: SyncExpect? = null, val open: () -> InputStream)
