/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import javax.sip.ClientTransaction
import javax.sip.Dialog
import javax.sip.ServerTransaction

/** One SIP call (INVITE dialog), outgoing or incoming; its signalling runs in [SipEngine]. */
class Call internal constructor(
    internal val core: Core,
    internal val outgoing: Boolean,
    val remoteAddress: Address,
    internal val callId: String,
) {
    enum class State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Error, End, Released,
    }

    @Volatile var state: State = State.Idle
        internal set
    @Volatile var reason: Reason = Reason.None
        internal set

    private val ownPlayer = Player()
    /** The call's player, while its media runs. */
    val player: Player? get() = if (state == State.Connected || state == State.StreamsRunning) ownPlayer else null

    /** Answers an incoming call (200 OK with the SDP answer); 0 when sent. */
    fun accept(): Int = core.engine.accept(this)

    /** Hangs up: BYE when established, CANCEL while ringing out, 603 Decline while ringing in. */
    fun terminate(): Int = core.engine.terminate(this)

    /** Blind transfer: REFER to [referTo]; 0 when the remote accepted it (202). */
    fun transferTo(referTo: Address): Int = core.engine.refer(this, referTo, null)

    /** Attended transfer: REFER to [dest]'s remote party with Replaces naming [dest]'s dialog. */
    fun transferToAnother(dest: Call): Int = core.engine.refer(this, dest.remoteAddress, dest)

    // Signalling and media state, guarded by the engine.
    internal var inviteCt: ClientTransaction? = null
    internal var inviteSt: ServerTransaction? = null
    internal var dialog: Dialog? = null
    internal var localTag: String = Sip.newTag()
    internal var answerSdp: String? = null
    internal var accepted = false
    internal var provisional = false
    internal var media: RtpStream? = null

    internal fun closeMedia() {
        runCatching { ownPlayer.close() }
        media?.close()
    }
}
