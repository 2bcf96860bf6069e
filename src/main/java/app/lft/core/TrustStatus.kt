package app.lft.core

/** Status kepercayaan sebuah peer. */
enum class TrustStatus { UNKNOWN, TRUSTED, BLOCKED, KEY_CHANGED }
