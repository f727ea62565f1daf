/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** Why a call ended, read from the final SIP response. */
enum class Reason { None, NotFound, NotAnswered, Busy, Declined, IOError, Unknown }

/** Registration state of an account. */
enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

/** SIP transport of an address; [param] is the uri's transport parameter. */
enum class TransportType(internal val param: String) { Udp("udp"), Tcp("tcp"), Tls("tls") }

/** Media encryption asked of calls (kept as a setting: the media here is a stand-in). */
enum class MediaEncryption { None, SRTP }

/** How calls share the audio resources. */
enum class MediaResourceMode { Shared }
