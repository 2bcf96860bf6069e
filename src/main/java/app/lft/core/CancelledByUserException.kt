package app.lft.core

/** Transfer dibatalkan pengguna. */
class CancelledByUserException : Exception("dibatalkan")
