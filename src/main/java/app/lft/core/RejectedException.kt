package app.lft.core

/** Penerima menolak kiriman; [reason] berisi alasannya. */
class RejectedException(val reason: String) : Exception("Penerima menolak: $reason")
