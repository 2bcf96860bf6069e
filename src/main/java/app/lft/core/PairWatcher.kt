/*
 * Watches a directory tree with the JDK WatchService and reports changes to a callback. start
 * registers every non-internal subdirectory, then runs a daemon thread that polls the service and
 * registers directories created later. The keys map turns each event back into a path relative to
 * root, so internal transfer files can be filtered out. Accepted events set lastEvent and pending,
 * and onEvent runs on the watcher thread once no new event has arrived for the quiet period. stop
 * ends the loop by clearing running and closing the service.
 */
package app.lft.core

import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Watches [root] recursively, including directories created later.
 * Debounced: [onEvent] fires [DEBOUNCE_MS] after the last event.
 */
class PairWatcher(private val root: File, private val onEvent: () -> Unit) {

    private val ws: WatchService = FileSystems.getDefault().newWatchService()
    /**
     * Event contexts are relative to the watched directory, so each key is mapped to its directory
     * to rebuild full paths; entries are removed when a key can no longer be reset.
     */
    private val keys = ConcurrentHashMap<WatchKey, Path>()
    @Volatile private var running = true
    @Volatile private var lastEvent = 0L
    @Volatile private var pending = false

    fun start() {
        registerTree(root.toPath())
        Thread({
            try {
                while (running) {
                    // The one-second timeout lets the loop recheck running and the debounce even
                    // when nothing happens: with a last event at t=0, onEvent fires on the first
                    // check at or after 3000 ms, roughly 3–4 s later.
                    val key = ws.poll(1, TimeUnit.SECONDS)
                    if (key != null) {
                        val dir = keys[key]
                        for (ev in key.pollEvents()) {
                            val child = ev.context() as? Path
                            // rel is null when the event has no Path context (such as an overflow
                            // event) or the key is unknown; such events are not filtered as
                            // internal and still mark a change.
                            val rel = if (child != null && dir != null)
                                root.toPath().relativize(dir.resolve(child)).toString()
                                    .replace('\\', '/') else null
                            // A new directory must join the watch set, otherwise files
                            // created later inside it are not seen.
                            if (ev.kind() == StandardWatchEventKinds.ENTRY_CREATE && rel != null) {
                                val created = File(root, rel)
                                if (created.isDirectory) registerTree(created.toPath())
                            }
                            // Internal transfer files must not trigger a scan.
                            val internal = rel?.split('/')?.any { it.startsWith(SyncPaths.INTERNAL_PREFIX, true) } == true
                                || rel?.endsWith(".lftpart") == true
                                || rel?.endsWith(".lftmeta") == true
                            if (internal) continue
                            lastEvent = System.currentTimeMillis()
                            pending = true
                        }
                        // A failed reset means the key is no longer valid, so its directory is
                        // dropped from the map.
                        if (!key.reset()) keys.remove(key)
                    }
                    // Fire onEvent only after a quiet period, once per burst.
                    if (pending && System.currentTimeMillis() - lastEvent >= DEBOUNCE_MS) {
                        pending = false
                        onEvent()
                    }
                }
            } catch (_: ClosedWatchServiceException) {}
             catch (_: InterruptedException) {}
        }, "lft-sync-watch").apply { isDaemon = true }.start()
    }

    /**
     * A failure to register one directory is swallowed by runCatching, so the remaining
     * directories are still registered; the outer catch covers failures of the walk itself.
     * Registering an already-watched directory returns its existing key, so the map entry is
     * simply overwritten.
     */
    private fun registerTree(dir: Path) {
        try {
            // walkTopDown skips a directory it cannot list and goes on with the rest; onEnter keeps
            // symbolic links out of the walk.
            dir.toFile().walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }.map { it.toPath() }
                    .filter {
                        Files.isDirectory(it) &&
                            !it.fileName.toString().startsWith(SyncPaths.INTERNAL_PREFIX)
                    }
                    .forEach { d ->
                        runCatching {
                            keys[d.register(
                                ws,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY,
                            )] = d
                        }
                    }
        } catch (_: Throwable) {}
    }

    companion object {
        private const val DEBOUNCE_MS = 3000L
    }

    /**
     * Closing the service makes a blocked poll throw ClosedWatchServiceException, which ends the
     * thread; running=false ends it otherwise.
     */
    fun stop() {
        running = false
        runCatching { ws.close() }
    }
}
