/*
 * Sends one transfer over a Wire: it announces the items in an OFFER, waits for the receiver's
 * decision, and for non-text kinds streams every pending file as DATA frames framed by ITEM_BEGIN
 * and ITEM_END carrying its SHA-256. A daemon reader thread collects ITEM_RESULT replies into
 * shared concurrent maps and parks any failure in an AtomicReference. The sending loop polls that
 * reference through checkAbort, along with job cancellation. Items that fail verification are
 * resent from byte zero in later passes. DONE follows only once every pending item is accepted or
 * reported as a conflict.
 */
package app.lft.core

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Mengirim paket lewat [Wire]: OFFER, lalu isi tiap file berikut hash SHA-256-nya untuk
 * diverifikasi penerima.
 */
object TransferSender {

    /**
     * One reusable buffer of this size is allocated per run, so it also caps the payload of each
     * DATA frame.
     */
    const val CHUNK = 1 shl 20 // 1 MiB per frame DATA
    private const val MAX_RESEND_PASSES = 2

    /**
     * File yang gagal verifikasi di penerima dikirim ulang paling banyak [MAX_RESEND_PASSES] kali,
     * lalu galat spesifik per file. Konflik yang dilaporkan penerima dicatat di `job.conflicts`,
     * bukan sebagai kegagalan. Pembatalan job menyela loop: kirim pembatalan best-effort + galat.
     */
    fun run(
        wire: Wire,
        setTimeout: (Int) -> Unit,
        job: Job,
        sessionId: UUID,
        kind: String,
        items: List<SendItem>,
        text: String?,
        syncPairId: UUID? = null,
        destDir: String? = null,
        fetchId: UUID? = null,
    ) {
        val total = items.sumOf { it.size }
        job.total = total
        job.itemCount = items.size

        val offer = Offer(
            sessionId = sessionId,
            kind = kind,
            items = items.mapIndexed { idx, it ->
                OfferItem(idx, it.relPath, it.size, it.mtimeMs,
                          it.expect?.size, it.expect?.mtime, it.expect?.mustNotExist)
            },
            totalBytes = total,
            text = text,
            syncPairId = syncPairId,
            destDir = destDir,
            fetchId = fetchId,
        )
        // The map is serialised here only to measure it; wire.send receives the map itself.
        val offerMap = offer.toMap()
        val bodyBytes = Json.stringify(offerMap).toByteArray(Charsets.UTF_8)
        // Batas ukuran OFFER: 4 MiB.
        if (bodyBytes.size > FrameIO.MAX_PAYLOAD) {
            throw TransferFailedException(
                "terlalu banyak file (${items.size}) untuk satu pengiriman; kirim per bagian"
            )
        }
        wire.send(FrameType.OFFER, 0, offerMap)

        job.setState(JobState.WAITING_ACCEPT)
        // The longer limit covers only this single read while the user decides; every later read
        // uses 60 seconds.
        setTimeout(120_000) // menunggu keputusan user di penerima
        val reply = FrameIO.read(wire.input)
        setTimeout(60_000)
        when (reply.type) {
            FrameType.ACCEPT -> Unit
            FrameType.REJECT -> throw RejectedException(reply.json().str("reason") ?: "ditolak")
            // An ERROR reply is reported as a rejection, not as a protocol fault.
            FrameType.ERROR -> throw RejectedException("error")
            else -> throw ProtocolException("balasan OFFER tak terduga: ${reply.type}")
        }

        // Text has no file bodies, so DONE follows ACCEPT directly and progress jumps to the full
        // total.
        if (kind == Offer.KIND_TEXT) {
            wire.send(FrameType.DONE, 0, mapOf("sessionId" to sessionId.toString()))
            job.add(total)
            return
        }

        // Data balasan penerima:
        //  • resume    : {idx: byte yang sudah ada di penerima} — lanjutkan dari byte itu.
        //  • completed : idx yang sudah lengkap di penerima — tidak dikirim.
        val accepted = reply.json()
        // Entries that are not numbers, and resume keys that are not integers, are silently
        // dropped.
        val completed = accepted.list("completed")?.mapNotNull { (it as? Number)?.toInt() }?.toSet() ?: emptySet()
        val resume: Map<Int, Long> = buildMap {
            accepted.obj("resume")?.forEach { (k, v) ->
                val idx = k.toIntOrNull() ?: return@forEach
                val sz = (v as? Number)?.toLong() ?: return@forEach
                put(idx, sz)
            }
        }
        // The result is clamped to the declared size, e.g. size 1000 with resume 1500 gives 1000,
        // resume -5 gives 0, and no entry gives 0.
        fun skipOf(idx: Int): Long = when {
            idx in completed -> items[idx].size
            else -> (resume[idx] ?: 0L).coerceIn(0, items[idx].size)
        }
        // This sums the bytes the receiver already holds, e.g. sizes 10 and 20, item 0 completed
        // and resume {1: 5}, give 15.
        val effectiveTotal = items.indices.sumOf { skipOf(it) }
        job.reset(effectiveTotal)
        job.itemsDone = completed.size
        job.setState(JobState.TRANSFERRING)

        // Hasil verifikasi per file dibaca di thread terpisah selama pengiriman berjalan.
        val acked = ConcurrentHashMap<Int, Boolean>()  // id → lolos; konflik dihitung lolos
        val conflictIds = ConcurrentHashMap.newKeySet<Int>()
        val readerError = AtomicReference<Throwable?>(null)
        val abort = AtomicBoolean(false)
        // A CANCEL or ERROR frame, or any read failure, ends the loop by throwing; the catch
        // stores it unless abort was already set, and the sender sees it at its next checkAbort.
        val reader = Thread({
            try {
                while (!abort.get()) {
                    val f = FrameIO.read(wire.input, 65536)
                    when (f.type) {
                        FrameType.ACK -> Unit // diabaikan
                        FrameType.ITEM_RESULT -> {
                            // A missing id becomes -1, which matches no pending index, so
                            // waitResults keeps waiting for the real one.
                            val body = f.json(); val id = body.int("id") ?: -1
                            if (body.bool("ok") == true) acked[id] = true
                            else {
                                if (body.str("reason") == "conflict") conflictIds.add(id)
                                // A conflict is stored as true so it is not resent; any other
                                // reason stores false and marks it for resending.
                                acked[id] = body.str("reason") == "conflict"   // konflik tidak dikirim ulang
                            }
                        }
                        FrameType.CANCEL -> throw RejectedException("user")
                        FrameType.ERROR -> throw TransferFailedException("penerima melaporkan kesalahan")
                        else -> throw ProtocolException("frame tak terduga dari penerima: ${f.type}")
                    }
                }
            } catch (t: Throwable) { if (!abort.get()) readerError.set(t) }
        }, "lft-send-reader")
        // abort is checked only between frames, so a blocked read can outlive run; as a daemon the
        // thread does not keep the JVM alive.
        reader.isDaemon = true
        reader.start()

        // The finally block sets abort on every exit, so errors the reader hits after this point
        // are not recorded.
        try {
            val buf = ByteArray(CHUNK)
            var pending = items.indices.filter { it !in completed }
            // Pass 0 melanjutkan dari posisi resume; pass berikutnya mengirim ulang yang gagal dari awal.
            var pass = 0
            while (pending.isNotEmpty()) {
                for (idx in pending) {
                    checkAbort(job, readerError, wire)
                    // Only pass 0 resumes at the receiver's offset; resent items restart at zero.
                    sendItem(wire, job, items[idx], idx, if (pass == 0) skipOf(idx) else 0L, buf, readerError)
                }
                waitResults(pending, acked, readerError, job, wire)
                val failed = pending.filter { acked[it] != true }
                // Konflik bukan kegagalan: dicatat sebagai path dan tidak dikirim ulang.
                pending.filter { it in conflictIds }.forEach { job.conflicts.add(items[it].relPath) }
                // Conflicts count as done here, e.g. 5 pending with 1 failure and 1 conflict adds
                // 4.
                val added = pending.size - failed.size
                if (added > 0) job.itemsDone += added
                if (failed.isEmpty()) break
                // With MAX_RESEND_PASSES 2, an item gets at most three attempts; a third failure
                // makes pass 3 and throws.
                pass++
                if (pass > MAX_RESEND_PASSES) {
                    val bad = failed.first()
                    throw TransferFailedException("verifikasi hash gagal berulang untuk '${items[bad].relPath}'")
                }
                // Removing old results makes waitResults wait for fresh ones. Subtracting the full
                // size undoes both the resumed prefix counted by reset and the bytes sent, before
                // the resend adds the size again.
                failed.forEach { acked.remove(it); job.add(-items[it].size) }
                pending = failed
            }

            wire.send(FrameType.DONE, 0, mapOf("sessionId" to sessionId.toString()))
        } finally { abort.set(true) } // menghentikan pembaca
    }

    private fun checkAbort(job: Job, failure: AtomicReference<Throwable?>, wire: Wire) {
        // A Throwable that is not an Exception is wrapped in IOException, so callers only need to
        // handle exceptions.
        failure.get()?.let { t -> throw (t as? Exception) ?: IOException(t) }
        if (job.cancelled) {
            // Beri tahu penerima secara best-effort, lalu hentikan pengiriman.
            runCatching { wire.send(FrameType.CANCEL, 0, mapOf("reason" to "user")) }
            throw CancelledByUserException()
        }
    }

    private fun sendItem(
        wire: Wire,
        job: Job,
        item: SendItem,
        idx: Int,
        skip: Long,
        buf: ByteArray,
        failure: AtomicReference<Throwable?>,
    ) {
        job.currentItem = item.relPath
        // A fresh digest per call keeps a resend from mixing in the previous attempt's state.
        val md = MessageDigest.getInstance("SHA-256")
        item.open().use { input ->
            // Prafiks yang sudah ada di penerima dibaca (stream tak bisa seek) dan ikut di-hash,
            // tanpa dikirim.
            var toSkip = skip
            while (toSkip > 0) {
                val n = input.read(buf, 0, minOf(buf.size.toLong(), toSkip).toInt())
                if (n < 0) throw TransferFailedException("'${item.relPath}' lebih pendek dari yang diumumkan")
                md.update(buf, 0, n)
                toSkip -= n
            }
            // ITEM_BEGIN is sent only after the skipped prefix has been read, so a file that is
            // too short fails before anything reaches the receiver.
            wire.send(FrameType.ITEM_BEGIN, 0, mapOf("id" to idx, "offset" to skip))
            var remaining = item.size - skip
            while (remaining > 0) {
                // Cancellation and reader errors are checked once per chunk, so they can interrupt
                // a large file.
                checkAbort(job, failure, wire)
                val want = minOf(buf.size.toLong(), remaining).toInt()
                var got = 0
                // A single read may return fewer bytes than asked, so the loop fills the chunk
                // fully before hashing and sending it.
                while (got < want) {
                    val n = input.read(buf, got, want - got)
                    if (n < 0) throw TransferFailedException("'${item.relPath}' lebih pendek dari yang diumumkan")
                    got += n
                }
                md.update(buf, 0, got)
                // The offset is the bytes already passed, e.g. a 3 MiB item with a 1 MiB skip
                // sends its first chunk at offset 1 MiB.
                wire.sendData(idx.toLong(), item.size - remaining, buf, 0, got)
                job.add(got.toLong())
                remaining -= got
            }
        }
        // Lower-case hex, two characters per byte, 64 characters for SHA-256.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        // Only the declared size is read and hashed, so any bytes beyond it in the stream are
        // ignored.
        wire.send(FrameType.ITEM_END, 0, mapOf("id" to idx, "sha256" to hex))
        // Hasil verifikasi dibaca oleh thread pembaca.
    }

    /** Menunggu hasil verifikasi semua [ids] dari pembaca, paling lama 60 detik. */
    private fun waitResults(
        ids: List<Int>,
        acked: Map<Int, Boolean>,
        failure: AtomicReference<Throwable?>,
        job: Job,
        wire: Wire,
    ) {
        // The 60-second deadline covers the whole batch from the moment waiting starts, not each
        // item.
        val deadline = System.currentTimeMillis() + 60_000
        while (ids.any { it !in acked }) {
            checkAbort(job, failure, wire)
            if (System.currentTimeMillis() > deadline) throw IOException("penerima tidak mengirim hasil verifikasi (timeout)")
            // Results are polled every 15 ms because the reader thread does not signal this loop.
            Thread.sleep(15)
        }
    }
}
