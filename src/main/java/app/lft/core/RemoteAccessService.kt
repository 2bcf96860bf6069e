/*
 * Lets this node browse a paired peer's storage, pull files from it and read the tail of its log,
 * and serves those same three requests when a peer sends them. On the calling side, browse, fetch
 * and getLog each open one connection through request, send one frame and expect one reply type.
 * fetch also records the destination folder under the (peer, session) pair, so that files arriving
 * for that session can be looked up with expectedDest. On the serving side, handle checks trust
 * and the allow switch, then routes to onLog, onList or onRequest. onRequest answers with a status
 * frame and then starts a lazy send tagged with the caller's session id.
 */
package app.lft.core

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RemoteAccessService internal constructor(private val node: LftNode) {

    /**
     * When false, handle answers "forbidden" to every trusted peer, and resolveWriteDir returns
     * null.
     */
    @Volatile var allow: Boolean = true

    /**
     * The key is (peerId, sessionId). The value is the canonical destination directory and its
     * registration time in epoch milliseconds. The map is shared between calling threads and
     * serving threads.
     */
    private val expected = ConcurrentHashMap<Pair<UUID, UUID>, Pair<File, Long>>()
    /**
     * 86,400,000 ms is 24 hours. Older entries are ignored by expectedDest and removed on the next
     * fetch.
     */
    private val expiryMs = 86_400_000L

    @Throws(ProtocolException::class)
    fun browse(peerId: UUID, path: String?): FetchListing {
        // A null path is sent as the empty string, which onList on the serving side answers with
        // the list of browse roots.
        val f = request(peerId, FrameType.FETCH_LIST, mapOf("path" to (path ?: "")), FrameType.FETCH_LIST_REPLY).json()
        return FetchListing(
            str(f, "path") ?: "",
            (list(f, "entries") ?: emptyList<Any>()).mapNotNull {
                // Entries that are not maps, or that have no name, are skipped. A missing size or
                // time becomes 0, and both "mTime" and "mtime" spellings are accepted.
                val m = it as? Map<String, Any?> ?: return@mapNotNull null
                FetchEntry(
                    str(m, "name") ?: return@mapNotNull null,
                    bool(m, "dir") == true, long(m, "size") ?: 0,
                    long(m, "mTime") ?: long(m, "mtime") ?: 0,
                )
            },
            bool(f, "truncated") == true,
        )
    }

    fun fetch(peerId: UUID, remotePaths: List<String>, destDir: File): UUID {
        if (remotePaths.isEmpty()) throw RemoteAccessException("invalid", "tidak ada yang dipilih")
        if (!node.config.canAccessAll()) throw RemoteAccessException(
            "invalid", "izin \u201cAkses semua file\u201d belum diberikan di perangkat ini",
            )
        val roots = SyncFolderPolicy.canonicalRoots(node.config.browseRoots())
        // A non-null result from the policy check is the rejection reason. No extra excluded
        // folders are passed.
        SyncFolderPolicy.check(destDir, roots, node.config.dataDir, emptyList())?.let {
            throw RemoteAccessException("invalid", "folder tujuan ditolak: $it")
        }
        if (!destDir.isDirectory && !destDir.mkdirs()) {
            throw RemoteAccessException("invalid", "folder tujuan tidak dapat dibuat")
        }
        val sid = UUID.randomUUID()
        val now = System.currentTimeMillis()
        // Stale entries are pruned only here, so the map grows only through fetch calls.
        expected.entries.removeIf { now - it.value.second > expiryMs }
        // The entry is registered before the request is sent. The serving side starts sending
        // right after its "ok" reply, so files can arrive before request returns.
        expected[peerId to sid] = destDir.canonicalFile to now
        try {
            val f = request(
                peerId, FrameType.FETCH_REQUEST,
                mapOf("sessionId" to sid.toString(), "paths" to remotePaths), FrameType.FETCH_REPLY,
            ).json()
            val status = str(f, "status") ?: "error"
            // Any status other than "ok" becomes an exception. It carries the peer's message, or
            // the local text for that status.
            if (status != "ok") throw RemoteAccessException(status, str(f, "message") ?: statusText(status))
            return sid
        } catch (e: Exception) {
            // On any failure, including offline and non-ok replies, the registration is dropped so
            // that no destination stays recorded for a session the peer will not serve.
            expected.remove(peerId to sid)
            throw e
        }
    }

    @Throws(ProtocolException::class)
    fun getLog(peerId: UUID): LogTail {
        val f = request(peerId, FrameType.FETCH_LOG, emptyMap(), FrameType.FETCH_LOG_REPLY).json()
        return LogTail(
            str(f, "name") ?: "log", str(f, "text") ?: "",
            bool(f, "truncated") == true, long(f, "totalBytes") ?: 0,
        )
    }

    /**
     * Known status codes map to user text. Unknown codes are returned unchanged as their own
     * message.
     */
    private fun statusText(s: String): String = when (s) {
        "untrusted" -> "perangkat belum dipasangkan"
        "forbidden" -> "perangkat itu tidak mengizinkan akses jarak jauh"
        "notfound" -> "folder/file tidak ditemukan di perangkat itu"
        "invalid" -> "permintaan tidak valid"
        else -> s
    }

    /**
     * Each call opens a new connection, and use closes it. A failure to connect is reported as
     * status "offline".
     */
    private fun request(peerId: UUID, type: Int, payload: Map<String, Any?>, expect: Int): Frame {
        val conn = try {
            node.connectToPeer(peerId)
        } catch (e: Exception) {
            throw RemoteAccessException("offline", "tidak dapat terhubung: ${e.message}")
        }
        return conn.use {
            try {
                // 120,000 ms is two minutes, the same timeout the serving side sets in handle.
                it.setTimeout(120_000)
                it.wire.send(type, 0, payload)
                val f = FrameIO.read(it.wire.input)
                // A status reply (110) arriving in place of the expected frame carries an error
                if (f.type == FrameType.FETCH_REPLY && expect != FrameType.FETCH_REPLY) {
                    val jm = f.json()
                    val s = str(jm, "status") ?: "error"
                    throw RemoteAccessException(s, str(jm, "message") ?: statusText(s))
                }
                // Any other frame type is a protocol error, which the catch below turns into
                // status "error".
                if (f.type != expect) throw ProtocolException("balasan tak terduga: ${f.type}")
                f
            } catch (e: RemoteAccessException) {
                // This is rethrown as is, so the outer catches do not wrap it a second time.
                throw e
            } catch (e: IOException) {
                throw RemoteAccessException(
                    "unsupported",
                    "koneksi ditutup perangkat lain (versi lama tanpa fitur akses jarak jauh?): ${e.message}",
                )
            } catch (e: ProtocolException) {
                throw RemoteAccessException("error", e.message ?: "protokol")
            }
        }
    }

    internal fun forgetFetch(peerId: UUID, id: UUID) {
        expected.remove(peerId to id)
    }

    /**
     * The entry is not removed here. An expired entry simply yields null until the next fetch
     * prunes it.
     */
    internal fun expectedDest(peerId: UUID, fetchId: UUID): File? {
        val (dest, createdAt) = expected[peerId to fetchId] ?: return null
        return if (System.currentTimeMillis() - createdAt <= expiryMs) dest else null
    }

    /**
     * Returns an existing canonical directory only when remote access is allowed, the all-files
     * permission is granted, raw parses and the policy check passes. The directory is created if
     * it is missing, and any failure yields null.
     */
    internal fun resolveWriteDir(raw: String?): File? {
        if (!(allow && node.config.canAccessAll())) return null
        val dest = SyncFolderPolicy.parse(raw) ?: return null
        SyncFolderPolicy.check(dest, SyncFolderPolicy.canonicalRoots(node.config.browseRoots()), node.config.dataDir, emptyList())?.let { return null }
        if (!dest.isDirectory && !dest.mkdirs()) return null
        return runCatching { dest.canonicalFile }.getOrNull()
    }

    fun handle(
        wire: Wire,
        setTimeout: (Int) -> Unit,
        peer: Hello,
        status: TrustStatus,
        f: Frame,
    ) {
        // Always sends a FETCH_REPLY status frame, with totalBytes fixed at 0. The caller's
        // request matches this frame type to detect errors.
        fun reply(
            status: String,
            message: String? = null,
            items: Int = 0,
        ) {
            wire.send(
                FrameType.FETCH_REPLY,
                FrameType.FLAG_REPLY,
                linkedMapOf(
                    "status" to status,
                    "message" to message,
                    "items" to items,
                    "totalBytes" to 0,
                ),
            )
        }

        // Trust is checked before allow, so an unpaired peer always sees "untrusted".
        if (status != TrustStatus.TRUSTED) return reply("untrusted", "perangkat belum dipasangkan")
        if (!allow) return reply("forbidden", "perangkat ini tidak mengizinkan akses jarak jauh")
        setTimeout(120_000)
        try {
            // The log is served before the all-files permission check, so it stays available
            // without that permission.
            if (f.type == FrameType.FETCH_LOG) return onLog(wire, peer, ::reply)
            if (!node.config.canAccessAll()) {
                return reply(
                    "forbidden",
                    "izin \u201cAkses semua file\u201d belum diberikan di perangkat ini",
                )
            }
            val m = f.json()
            if (f.type == FrameType.FETCH_LIST) return onList(wire, peer, m, ::reply)
            onRequest(peer, m, ::reply)
        } catch (e: ProtocolException) {
            // This is wrapped because sending the error reply can itself fail on a broken
            // connection.
            runCatching { reply("invalid", e.message) }
        }
    }

    /**
     * If canonicalizing a path fails, it counts as touching the data folder, so it is refused.
     */
    private fun touchesData(f: File): Boolean = runCatching {
        SyncFolderPolicy.overlaps(f.canonicalFile, node.config.dataDir.canonicalFile)
    }.getOrDefault(true)

    private fun onList(
        wire: Wire,
        peer: Hello,
        m: Map<String, Any?>,
        reply: (String, String?, Int) -> Unit,
    ) {
        val roots = SyncFolderPolicy.canonicalRoots(node.config.browseRoots())
        val reqPath = str(m, "path")?.trim().orEmpty()
        // An empty path lists the roots themselves, each shown as a directory with zero size and
        // time and never truncated.
        if (reqPath.isEmpty()) {
            wire.send(
                FrameType.FETCH_LIST_REPLY,
                FrameType.FLAG_REPLY,
                linkedMapOf(
                    "path" to "",
                    "entries" to roots.map { r ->
                        linkedMapOf("name" to SyncFolderPolicy.toWire(r.path), "dir" to true, "size" to 0, "mTime" to 0)
                    },
                    "truncated" to false,
                ),
            )
            return
        }
        val dir = SyncFolderPolicy.resolveBrowse(reqPath, roots)
        // Paths that do not resolve, and paths that are not directories, both get "notfound".
        if (dir == null || !dir.isDirectory) {
            return reply("notfound", "folder tidak ada atau di luar penyimpanan yang boleh dijelajah", 0)
        }
        val dataCanon = runCatching { node.config.dataDir.canonicalFile }.getOrNull()
        val allKids =
            (dir.listFiles() ?: emptyArray()).filter {
                // Hidden names and symbolic links are never listed.
                !it.name.startsWith(".") && !Files.isSymbolicLink(it.toPath())
            }
        val dirs =
            allKids.filter {
                // The app's data folder is hidden by matching canonical paths. If canonicalizing
                // fails, the entry stays in the list.
                it.isDirectory &&
                        !(dataCanon != null && runCatching { it.canonicalFile.path == dataCanon.path }.getOrDefault(false))
            }.sortedBy { it.name.lowercase() }
        val files = allKids.filter { it.isFile }.sortedBy { it.name.lowercase() }
        // Directories come before files, and each group is sorted case-insensitively. Entries that
        // are neither a file nor a directory are dropped.
        val ordered = dirs.map { it to true } + files.map { it to false }
        // At most 3000 entries are sent. For example, 3500 entries give the first 3000 with
        // truncated set to true.
        val page = ordered.take(3000)
        wire.send(
            FrameType.FETCH_LIST_REPLY,
            FrameType.FLAG_REPLY,
            linkedMapOf(
                "path" to SyncFolderPolicy.toWire(dir.path),
                "entries" to
                        page.map { (f, isDir) ->
                            linkedMapOf<String, Any?>(
                                "name" to f.name, "dir" to isDir,
                                "size" to if (isDir) 0L else f.length(),
                                "mTime" to f.lastModified(),
                            )
                        },
                "truncated" to (ordered.size > page.size),
            ),
        )
    }

    private fun onRequest(
        peer: Hello,
        m: Map<String, Any?>,
        reply: (String, String?, Int) -> Unit,
    ) {
        val sid =
            str(m, "sessionId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        // Path elements that are not strings are dropped silently before the count check.
        val rawPaths = list(m, "paths").orEmpty().mapNotNull { it as? String }
        // A request needs a valid non-nil session id and between 1 and 200 paths.
        if (sid == null || sid == UUID(0, 0) || rawPaths.isEmpty() || rawPaths.size > 200) {
            return reply("invalid", "permintaan tidak valid", 0)
        }
        val roots = SyncFolderPolicy.canonicalRoots(node.config.browseRoots())
        // Paths are checked in order. The first bad one replies and returns from onRequest itself
        // (a non-local return out of the map lambda), so nothing is sent.
        val targets =
            rawPaths.map { wire ->
                val f = SyncFolderPolicy.resolveBrowse(wire, roots)
                if (f == null) {
                    // A path that parses but falls outside the roots gets "notfound". A path that
                    // does not parse gets "invalid".
                    return@onRequest reply(
                        if (SyncFolderPolicy.parse(wire) != null) "notfound" else "invalid",
                        "path tidak valid atau di luar penyimpanan yang boleh diakses", 0,
                    )
                }
                if (!f.exists()) return@onRequest reply("notfound", null, 0)
                if (touchesData(f)) return@onRequest reply("forbidden", "folder data aplikasi tidak dapat diambil", 0)
                // A whole storage root cannot be requested, only folders or files inside it.
                if (f.isDirectory && roots.any { it.path == f.path }) {
                    return@onRequest reply("invalid", "pilih folder di dalam penyimpanan, bukan seluruh penyimpanan", 0)
                }
                f
            }
        // At least one target must be a file, or a directory holding a regular file. walk is lazy,
        // so any stops at the first file found.
        val nonEmpty = targets.any { it.isFile || walk(it).any() }
        if (!nonEmpty) return reply("invalid", "tidak ada file untuk diambil", 0)
        // The "items" count is the number of requested targets, not files, and it is sent before
        // any file data.
        reply("ok", null, targets.size)
        node.sendLazy(peer.id, targets.asSequence().flatMap { items(it) }, null, sid)
    }

    /**
     * Symlinked directories are not entered and symlinked files are excluded, so the walk stays
     * inside the real tree.
     */
    private fun walk(f: File): Sequence<File> =
        f.walkTopDown().onEnter { d -> !Files.isSymbolicLink(d.toPath()) }
            .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }

    private fun items(top: File): Sequence<SendItem> =
        (if (top.isFile) sequenceOf(top) else walk(top)).map { f ->
            val wire = if (top.isDirectory) "${top.name}/${f.relativeTo(top).path.replace('\\', '/')}" else f.name
            // The stream is opened only when the sender invokes this lambda.
            SendItem(wire, f.length(), f.lastModified()) { FileInputStream(f) }
        }

    private fun onLog(
        wire: Wire,
        peer: Hello,
        reply: (String, String?, Int) -> Unit,
    ) {
        val f = node.config.logFile()?.takeIf { it.isFile }
            ?: return reply("notfound", "perangkat itu tidak punya berkas log", 0)
        val raf = try {
            RandomAccessFile(f, "r")
        } catch (e: IOException) {
            return reply("error", e.message, 0)
        }
        try {
            raf.use {
                val size = it.length()
                // At most the last 200,000 bytes are read. For a size of 250,000, start is 50,000
                // and truncated is true. For a size of 1,000, start is 0.
                val start = maxOf(0L, size - 200_000L)
                it.seek(start)
                val buf = ByteArray((size - start).toInt())
                it.readFully(buf)
                wire.send(
                    FrameType.FETCH_LOG_REPLY,
                    FrameType.FLAG_REPLY,
                    linkedMapOf(
                        "name" to f.name,
                        "text" to String(buf, Charsets.UTF_8),
                        "truncated" to (size > 200_000L),
                        "totalBytes" to size,
                    ),
                )
            }
        } catch (e: IOException) {
            // An I/O failure while reading or sending is reported as status "error" with the
            // exception message.
            reply("error", e.message, 0)
        }
    }
}
