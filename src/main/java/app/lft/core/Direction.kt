package app.lft.core

/** Arah transfer. */
enum class Direction { SEND, RECEIVE }
