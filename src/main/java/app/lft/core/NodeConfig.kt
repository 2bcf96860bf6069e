package app.lft.core

import java.io.File

/**
 * Konfigurasi port + path per-perangkat.
 */
data class NodeConfig(
    val dataDir: File,
    val defaultName: String,
    val osName: String = "android",
    val transferPort: Int = 45455,
    val beaconPort: Int = 45454,
    /** Beacon penemuan peer aktif? */
    val enableBeacon: Boolean = true,
    val decisionTimeoutMs: Long = 60_000,
    val allowLoopback: Boolean = false,

    /**
     * Akar direktori untuk Sinkronisasi Terarah. Default null.
     */
    val syncRoot: File? = null,
    /**
     * Daftar akar folder-browser Attach. Dievaluasi per panggilan.
     * Default: akar filesystem.
     */
    val browseRoots: () -> List<File> = { listOf(File("/")) },
    /** Apakah akses semua file sudah diberikan. Default true. */
    val canAccessAll: () -> Boolean = { true },
    /** Sumber berkas log untuk ekspor diagnostik. Default null = tanpa berkas. */
    val logFile: () -> File? = { null },
)
