package app.lft.core

/** What a paired peer's power agent reports about the remote PC. */
class PowerInfo(
    val os: String?,
    val nics: List<WakeNic>,
    val supported: List<String>,
    val allowed: List<String>,
    val agentMode: String?,
    val hasPending: Boolean,
)
