/*
 * Builds a framework Call for the tests, whose requests to the telecom system are recorded.
 */
package com.mp.nexusautodialer.telecom

import android.net.Uri
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A call with number in state and direction, whose requests (answerCall, disconnectCall...) go to requests. */
internal fun telecomCall(number: String, state: Int, direction: Int, requests: MutableList<String>,
                         cause: DisconnectCause? = null): Call {
    // A dynamic proxy implements every IInCallAdapter method by adding the method's name to
    // requests and returning null. Any request the code under test makes on the call is recorded
    // and has no other effect.
    val telecom = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ ->
        requests += m.name; null
    } as IInCallAdapter
    // The Call is built by reflection with a null Phone, the id "call-1", an InCallAdapter around
    // the recording proxy, this package name and the int 35.
    val call = ReflectionHelpers.callConstructor(Call::class.java,
        ClassParameter(android.telecom.Phone::class.java, null),
        ClassParameter(String::class.java, "call-1"),
        ClassParameter(InCallAdapter::class.java, InCallAdapter(telecom)),
        ClassParameter(String::class.java, "com.mp.nexusautodialer"),
        ClassParameter(Int::class.javaPrimitiveType, 35))
    // The details come from a ParcelableCall carrying the given state, direction, disconnect cause
    // and a tel: handle for the number. Every call from this helper has the same id, "call-1".
    shadowOf(call).setDetails(Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder()
        .setId("call-1").setState(state).setCallDirection(direction).setDisconnectCause(cause)
        .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        .setHandle(Uri.fromParts("tel", number, null)).createParcelableCall()))
    return call
}
