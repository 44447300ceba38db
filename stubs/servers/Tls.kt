// Stands in for the public certificates of the cloud service and the firmware catalogue, and for the
// phone's trust in them: one self-signed key and certificate made at start with the JDK's keytool,
// installed as trusted for the app's HttpsURLConnection, as a phone trusts an installed certificate.
package stubs

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Tls {
    private const val ALIAS = "stand-ins"
    private const val PASSWORD = "stand-ins"
    /** SunJSSE by name: a test runner may put another provider (e.g. Conscrypt) first. */
    private const val PROVIDER = "SunJSSE"

    /** Names and addresses the certificate is valid for (the app checks the host name). */
    val subjectAltNames = listOf("ip:${StandIns.CLOUD}", "ip:${StandIns.FIRMWARE}", "dns:${StandIns.FIRMWARE_HOST}")

    private var material: Pair<KeyStore, File>? = null

    /** The key store holding the key and certificate, made once per JVM (keytool takes a second). */
    @Synchronized
    private fun keyStore(): Pair<KeyStore, File> {
        material?.let { return it }
        val dir = Files.createTempDirectory("stand-ins-tls").toFile().apply { deleteOnExit() }
        val file = File(dir, "server.p12").apply { deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=stand-ins",
            "-ext", "SAN=" + subjectAltNames.joinToString(","),
            "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(file).use { load(it, PASSWORD.toCharArray()) }
        }
        return (store to file).also { material = it }
    }

    val certificate: Certificate get() = keyStore().first.getCertificate(ALIAS)

    /** The servers' TLS context (key and certificate). */
    fun serverContext(): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), PROVIDER)
        kmf.init(keyStore().first, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS", PROVIDER).apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * A trust store with the JDK's usual authorities plus the stand-ins' certificate; also written
     * to a file, for a run that prefers -Djavax.net.ssl.trustStore=<file> (type PKCS12, password
     * "stand-ins").
     */
    fun trustStore(): Pair<KeyStore, File> {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.isFile) {
            val system = KeyStore.getInstance(KeyStore.getDefaultType())
            FileInputStream(cacerts).use { system.load(it, null) }
            for (alias in system.aliases()) {
                if (system.isCertificateEntry(alias)) store.setCertificateEntry(alias, system.getCertificate(alias))
            }
        }
        store.setCertificateEntry(ALIAS, certificate)
        val file = File(keyStore().second.parentFile, "trust.p12").apply { deleteOnExit() }
        FileOutputStream(file).use { store.store(it, PASSWORD.toCharArray()) }
        return store to file
    }

    /**
     * Makes every HttpsURLConnection opened from now on trust the stand-ins' certificate (host
     * name checking stays the JDK's default: the certificate names the addresses used).
     */
    @Synchronized
    fun installTrust() {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), PROVIDER)
        tmf.init(trustStore().first)
        val context = SSLContext.getInstance("TLS", PROVIDER).apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
