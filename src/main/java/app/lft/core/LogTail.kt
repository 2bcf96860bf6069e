package app.lft.core

/** Ekor berkas log perangkat lain, seperti dibaca dari frame 112. */
class LogTail(val name: String, val text: String, val truncated: Boolean, val totalBytes: Long)
