/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import gov.nist.core.ServerLogger
import gov.nist.core.StackLogger
import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import gov.nist.javax.sip.message.SIPMessage
import java.security.SecureRandom
import java.util.Properties
import javax.sip.SipStack

/**
 * JAIN-SIP factories shared by every core. The implementation classes are made directly rather
 * than through javax.sip.SipFactory, so that they come from the same class loader as this code
 * (a host such as Robolectric loads javax.* and the app's classes through different loaders).
 */
internal object Sip {
    val addresses = AddressFactoryImpl()
    val headers = HeaderFactoryImpl()
    val messages = MessageFactoryImpl()
    private val random = SecureRandom()
    private var stacks = 0

    fun newTag(): String = java.lang.Long.toHexString(random.nextLong() and Long.MAX_VALUE)
    fun newCallId(): String = newTag() + newTag()

    /** A new stack that logs through [QuietSipLog] (the stack's default logger needs log4j). */
    @Synchronized fun newStack(name: String): SipStack = SipStackImpl(Properties().apply {
        setProperty("javax.sip.STACK_NAME", "$name-${++stacks}")
        setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietSipLog::class.java.name)
        setProperty("gov.nist.javax.sip.SERVER_LOGGER", QuietSipLog::class.java.name)
        setProperty("gov.nist.javax.sip.SSL_HANDSHAKE_TIMEOUT", "5000")
        // The stack's default cipher list names suites this JVM no longer has.
        setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", "TLS_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256")
    })
}

/** JAIN-SIP logger: silent, except SIP messages printed to stderr while debug mode names a tag. */
class QuietSipLog : StackLogger, ServerLogger {
    override fun logStackTrace() {}
    override fun logStackTrace(traceLevel: Int) {}
    override fun getLineCount(): Int = 0
    override fun logException(ex: Throwable) {}
    override fun logDebug(message: String) {}
    override fun logDebug(message: String, ex: Exception) {}
    override fun logTrace(message: String) {}
    override fun logFatalError(message: String) {}
    override fun logError(message: String) {}
    override fun isLoggingEnabled(): Boolean = debugTag != null
    override fun isLoggingEnabled(logLevel: Int): Boolean = debugTag != null
    override fun logError(message: String, ex: Exception) {}
    override fun logWarning(message: String) {}
    override fun logInfo(message: String) {}
    override fun disableLogging() {}
    override fun enableLogging() {}
    override fun setBuildTimeStamp(buildTimeStamp: String) {}
    override fun setStackProperties(stackProperties: Properties) {}
    override fun getLoggerName(): String = "sip"
    override fun closeLogFile() {}
    override fun logMessage(message: SIPMessage, from: String, to: String, sender: Boolean, time: Long) =
        debugTag?.let { System.err.println("[$it] $from -> $to\n$message") } ?: Unit
    override fun logMessage(message: SIPMessage, from: String, to: String, status: String, sender: Boolean, time: Long) =
        logMessage(message, from, to, sender, time)
    override fun logMessage(message: SIPMessage, from: String, to: String, status: String, sender: Boolean) =
        logMessage(message, from, to, sender, 0L)
    override fun logException(ex: Exception) {}
    override fun setSipStack(sipStack: SipStack) {}

    companion object {
        @Volatile @JvmStatic var debugTag: String? = null
    }
}
