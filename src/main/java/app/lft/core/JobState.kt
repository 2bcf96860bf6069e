/*
 * Lifecycle states of a job; the last four are terminal.
 */
package app.lft.core

enum class JobState { QUEUED, CONNECTING, WAITING_ACCEPT, TRANSFERRING, RECONNECTING, COMPLETED, FAILED, CANCELLED, REJECTED }
