package com.mp.nexusautodialer.ui

import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.mp.nexusautodialer.telecom.CallRegistry
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
    /** What the screen asked of the telecom system, in order. */
    private val requests = mutableListOf<String>()

    /** A ringing call from number, whose requests go to [requests]. */
    private fun ringingCall(number: String): Call {
        val telecom = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ ->
            requests += m.name; null
        } as IInCallAdapter
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            ClassParameter(android.telecom.Phone::class.java, null),
            ClassParameter(String::class.java, "call-1"),
            ClassParameter(InCallAdapter::class.java, InCallAdapter(telecom)),
            ClassParameter(String::class.java, "com.mp.nexusautodialer"),
            ClassParameter(Int::class.javaPrimitiveType, 35))
        shadowOf(call).setDetails(Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder()
            .setId("call-1").setState(Call.STATE_RINGING)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setHandle(Uri.fromParts("tel", number, null)).createParcelableCall()))
        return call
    }

    @After fun tearDown() = CallRegistry.calls.clear()

    @Test
    fun ringingCallIsAnsweredOrRejectedFromItsButtons() {
        CallRegistry.calls.add(ringingCall("+393331112223"))
        val first = Robolectric.buildActivity(InCallActivity::class.java).setup().get()
        first.shown("+393331112223")
        first.tap("Rispondi")
        assertEquals(listOf("answerCall"), requests)
        assertTrue(first.isFinishing)

        val second = Robolectric.buildActivity(InCallActivity::class.java).setup().get()
        second.tap("Rifiuta")
        assertEquals(listOf("answerCall", "rejectCall"), requests)
        assertTrue(second.isFinishing)
    }

    @Test
    fun noCallClosesTheScreen() {
        assertTrue(Robolectric.buildActivity(InCallActivity::class.java).setup().get().isFinishing)
    }
}
