package app.lft.android

import app.lft.core.IncomingOffer
import app.lft.core.PairSession
import java.util.UUID

/**
 * Callback saat ada perubahan state. Semua method punya implementasi kosong.
 */
interface UiListener {
    /**
     * Every method has an empty body, so implementers override only the callbacks they need.
     */
    fun onPairChanged(session: PairSession) {}
    fun onPair(session: PairSession) {}
    fun onKeyChanged(name: String) {}
    fun onOffer(offer: IncomingOffer) {}
    fun onOfferResolved(sessionId: UUID) {}
    fun onRefresh() {}
    fun onText(from: String, text: String) {}
}
