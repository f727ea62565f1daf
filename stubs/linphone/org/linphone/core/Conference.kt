/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** Settings of a conference room. */
class ConferenceParams internal constructor() {
    internal var video = false
    internal var localParticipant = true
    fun setVideoEnabled(enable: Boolean) { video = enable }
    /** Off: the phone's own microphone and speaker stay out of the mix. */
    fun setLocalParticipantEnabled(enable: Boolean) { localParticipant = enable }
}

/**
 * A room joining calls. The stand-in mixes by relaying each member's incoming RTP packets to the
 * other members, so two legs hear each other; the phone's own audio device is not in it.
 */
class Conference internal constructor(internal val params: ConferenceParams) {
    private val members = mutableListOf<Call>()

    /** -1 unless every call has its media running. */
    @Synchronized fun addParticipants(calls: Array<Call>): Int {
        if (calls.any { it.media == null || (it.state != Call.State.Connected && it.state != Call.State.StreamsRunning) }) return -1
        calls.forEach { if (it !in members) members.add(it) }
        members.forEach { m -> m.media?.peers = members.filter { it !== m }.mapNotNull { it.media } }
        return 0
    }

    @Synchronized fun terminate(): Int {
        members.forEach { it.media?.peers = emptyList() }
        members.clear()
        return 0
    }
}
