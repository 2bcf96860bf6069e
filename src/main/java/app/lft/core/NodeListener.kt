package app.lft.core

import java.util.UUID

/**
 * Callback event dari engine. Semua method punya implementasi default kosong.
 */
interface NodeListener {
    /**
     * Carries no payload, so a listener re-reads peer state itself.
     */
    fun onPeersChanged() {}
    /**
     * Peers are identified only by name in these callbacks.
     */
    fun onKeyChanged(name: String) {}
    fun onTrustExpired(name: String) {}
    fun onJob(job: Job) {}
    fun onText(peerName: String, text: String) {}
    /** Offer masuk. */
    fun onOffer(offer: IncomingOffer) {}
    /** Sebuah offer (sessionId) selesai ditentukan. */
    fun onOfferResolved(sessionId: UUID) {}
    /** Baris log untuk log sheet. */
    fun onLog(msg: String) {}
    /** Sesi pairing baru. */
    fun onPair(session: PairSession) {}
    /** Status sesi pairing berubah. */
    fun onPairChanged(session: PairSession) {}
    /** Status sync pair berubah. */
    fun onSyncChanged(pair: SyncPair) {}

    /** Proposal sync baru masuk. */
    fun onSyncProposal(pair: SyncPair) {}
}
