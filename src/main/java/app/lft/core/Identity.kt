/*
 * Keeps this device's identity: a UUID, a display name, an EC key pair and a self-signed X.509
 * certificate. loadOrCreate either reads these back from identity.json in the given folder or
 * generates and saves a new set. The certificate and its SHA-256 fingerprints are derived from the
 * stored DER bytes, and the TLS context is built once, on the first call to ssl().
 */
package app.lft.core

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/**
 * Identitas perangkat ini: UUID stabil + keypair + sertifikat self-signed X.509.
 * Disimpan sebagai JSON kecil (identity.json).
 */
class Identity private constructor(
    val deviceId: UUID,
    var name: String,
    val keyPair: KeyPair,
    val certDer: ByteArray,
) {
    /**
     * The certificate is parsed when the object is built, so bad DER bytes make the constructor
     * throw.
     */
    val certificate: X509Certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate
    val fingerprintFull: String = sha256Hex(certDer)
    /**
     * This is the first 16 hex characters of the 64-character full fingerprint, that is, the first
     * 8 digest bytes.
     */
    val fingerprint: String get() = fingerprintFull.substring(0, 16)

    /** SSLContext dibuat SEKALI saat pertama dipakai dan di-cache. */
    private val sslContext: SSLContext by lazy {
        val ctx = SSLContext.getInstance("TLSv1.3")
        ctx.init(
            arrayOf<KeyManager>(FixedKeyManager(keyPair.private, arrayOf(certificate))),
            arrayOf<TrustManager>(AcceptAllTrustManager()),
            SecureRandom(),
        )
        ctx
    }

    /** Konteks TLS siap pakai (self-signed + terima-semua), di-cache. */
    fun ssl(): SSLContext = sslContext

    companion object {
        fun loadOrCreate(dir: File, defaultName: String): Identity {
            dir.mkdirs()
            val f = File(dir, "identity.json")
            // An existing file wins: its stored name replaces defaultName, which is used only when
            // no name is read.
            if (f.exists()) {
                val obj = Json.parseObject(f.readBytes())
                val kf = KeyFactory.getInstance("EC")
                val priv = kf.generatePrivate(
                    PKCS8EncodedKeySpec(Base64.getDecoder().decode(str(obj, "privateKeyPkcs8")))
                )
                val certDer = Base64.getDecoder().decode(str(obj, "certDer"))
                val cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate
                // The public key is not stored; it is recovered from the certificate, so the pair
                // matches what the certificate carries.
                val pub = kf.generatePublic(X509EncodedKeySpec(cert.publicKey.encoded))
                return Identity(UUID.fromString(str(obj, "id")), str(obj, "name") ?: defaultName,
                    KeyPair(pub, priv), certDer)
            }
            // Buat baru
            val id = UUID.randomUUID()
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(ECGenParameterSpec("secp256r1"))
            val kp = gen.generateKeyPair()
            val certDer = SelfSigned.create(id, kp)
            val identity = Identity(id, defaultName, kp, certDer)
            // The file holds the private key as base64 PKCS#8 next to the certificate DER, and
            // loading reads both back.
            f.writeText(Json.stringify(linkedMapOf(
                "id" to id.toString(),
                "name" to defaultName,
                "privateKeyPkcs8" to Base64.getEncoder().encodeToString(kp.private.encoded),
                "certDer" to Base64.getEncoder().encodeToString(certDer),
            )))
            // Izin file yang ketat (hanya pemilik — berkas berisi kunci privat). Best-effort.
            try {
                // Access is cleared for everyone first and then granted to the owner, which leaves
                // owner-only rights; the reverse order would remove the owner's access too.
                f.setReadable(false, false); f.setReadable(true, true)
                f.setWritable(false, false); f.setWritable(true, true)
            } catch (_: Exception) {}
            return identity
        }
    }
}

/**
 * Output is lowercase hex with two digits per byte, so always 64 characters.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { "%02x".format(it) }
