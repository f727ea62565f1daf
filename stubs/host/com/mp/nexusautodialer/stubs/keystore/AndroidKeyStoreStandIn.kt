/*
 * Stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric does not provide. It
 * keeps keys in memory for the life of the JVM as plain software keys: a KeyStore of type
 * AndroidKeyStore, a KeyPairGenerator "EC" and a KeyGenerator "AES" that take a
 * KeyGenParameterSpec and store the new key under its alias, the way the phone's keystore does.
 * An EC key pair is stored with a self-signed X.509 certificate (CN=<alias>) that carries its
 * public key. install() adds the provider to java.security.Security, as the phone's system has it
 * installed; the start host and the tests call it before anything touches the keystore.
 */
package com.mp.nexusautodialer.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Adds the provider once; later calls keep the one installed and its keys. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }
}

private class Stored(val entry: KeyStore.Entry, val created: Date = Date())

private class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "in-memory stand-in for the Android keystore") {
    /** Every KeyStore instance of this provider sees the same entries, as on the phone. */
    val keyEntries = ConcurrentHashMap<String, Stored>()

    init {
        putService(Svc("KeyStore", AndroidKeyStoreStandIn.NAME, StandInKeyStore::class.java.name) { StandInKeyStore(keyEntries) })
        putService(Svc("KeyPairGenerator", "EC", EcGenerator::class.java.name) { EcGenerator(keyEntries) })
        putService(Svc("KeyGenerator", "AES", AesGenerator::class.java.name) { AesGenerator(keyEntries) })
    }

    private inner class Svc(type: String, algorithm: String, cls: String, val make: () -> Any) :
        Provider.Service(this@StandInProvider, type, algorithm, cls, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }
}

private class StandInKeyStore(private val entries: ConcurrentHashMap<String, Stored>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the keystore can't be exported")

    /** Entries are returned without a password, as the phone's keystore does. */
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        entries[alias]?.entry

    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val e = entries[alias]?.entry) {
            is KeyStore.PrivateKeyEntry -> e.privateKey
            is KeyStore.SecretKeyEntry -> e.secretKey
            else -> null
        }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        (entries[alias]?.entry as? KeyStore.PrivateKeyEntry)?.certificateChain

    override fun engineGetCertificate(alias: String): Certificate? =
        (entries[alias]?.entry as? KeyStore.PrivateKeyEntry)?.certificate

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = Stored(when (key) {
            is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain?.map { it }?.toTypedArray())
            is SecretKey -> KeyStore.SecretKeyEntry(key)
            else -> throw java.security.KeyStoreException("unsupported key ${key.algorithm}")
        })
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw java.security.KeyStoreException("encoded key entries are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw java.security.KeyStoreException("certificate entries are not supported")

    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { (it.value.entry as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
}

private fun aliasOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
    params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

/** EC key pairs, on the curve the spec names (P-256 when it names none). */
private class EcGenerator(private val entries: ConcurrentHashMap<String, Stored>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = aliasOf(params); this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val s = spec ?: throw IllegalStateException("not initialized")
        val curve = s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")
        val kp = KeyPairGenerator.getInstance("EC").apply {
            if (random != null) initialize(curve, random) else initialize(curve)
        }.generateKeyPair()
        entries[s.keystoreAlias] = Stored(KeyStore.PrivateKeyEntry(kp.private, arrayOf(selfSigned(s.keystoreAlias, kp))))
        return kp
    }
}

/** AES keys of the spec's size (256 bits when it names none). */
private class AesGenerator(private val entries: ConcurrentHashMap<String, Stored>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw java.security.InvalidParameterException("KeyGenParameterSpec required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = aliasOf(params); this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: throw IllegalStateException("not initialized")
        val bits = if (s.keySize > 0) s.keySize else 256
        val key = KeyGenerator.getInstance("AES", "SunJCE").apply {
            if (random != null) init(bits, random) else init(bits)
        }.generateKey()
        entries[s.keystoreAlias] = Stored(KeyStore.SecretKeyEntry(key))
        return key
    }
}

// ---------- a self-signed certificate, DER-encoded by hand ----------

private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    val out = ByteArrayOutputStream()
    out.write(tag)
    val n = body.size
    when {
        n < 0x80 -> out.write(n)
        n < 0x100 -> { out.write(0x81); out.write(n) }
        else -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xFF) }
    }
    out.write(body)
    return out.toByteArray()
}

private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/** ecdsa-with-SHA256 (1.2.840.10045.4.3.2). */
private val ECDSA_SHA256 = der(0x30, bytes(0x06, 0x08, 0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02))

/**
 * Version 3, serial 1, CN=alias as issuer and subject, valid 1970 to 2048 as the phone's keystore
 * certificates are by default, signed with the pair's own private key.
 */
private fun selfSigned(alias: String, kp: KeyPair): Certificate {
    val name = der(0x30, der(0x31, der(0x30, bytes(0x06, 0x03, 0x55, 0x04, 0x03), der(0x0C, alias.toByteArray()))))
    val tbs = der(0x30,
        der(0xA0, der(0x02, bytes(2))),
        der(0x02, BigInteger.ONE.toByteArray()),
        ECDSA_SHA256,
        name,
        der(0x30, der(0x17, "700101000000Z".toByteArray()), der(0x17, "480101000000Z".toByteArray())),
        name,
        kp.public.encoded,
    )
    val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(kp.private); update(tbs) }.sign()
    val cert = der(0x30, tbs, ECDSA_SHA256, der(0x03, bytes(0), sig))
    return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert))
}
