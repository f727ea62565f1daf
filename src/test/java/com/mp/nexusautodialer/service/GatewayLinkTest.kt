package com.mp.nexusautodialer.service

import android.Manifest
import android.content.Intent
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.stubs.gateway.GatewayStandIn
import com.mp.nexusautodialer.telecom.CallRegistry
import com.mp.nexusautodialer.telecom.telecomCall
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GatewayLinkTest {
    private val gateway = GatewayStandIn("secret-token").start()

    /**
     * CallRegistry.calls is static, so calls added in one test would otherwise stay for the next.
     */
    @After fun tearDown() { gateway.close(); CallRegistry.calls.clear() }

    /** The next message of this type the gateway got from the device. */
    private fun next(type: String): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The wait is capped at 10 s from the first poll, and a poll that times out raises the
            // error.
            val m = gateway.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $type from the device")
            // Messages of other types are dropped while waiting, so a HEARTBEAT arriving first
            // does not hide the wanted message.
            if (m.optString("type") == type) return m.getJSONObject("payload")
        }
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Checks the condition every 50 ms and fails with the given message after 10 s.
        while (!cond()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    @Test
    fun registersDialsReportsAndDisconnects() {
        val app = RuntimeEnvironment.getApplication()
        // CALL_PHONE is granted and one active subscription is set, with id 7 in slot 0. This
        // gives the SIM list and the DIAL command below a SIM to name.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Loop").buildSubscriptionInfo(),
        )
        val store = SettingsStore(app)
        store.saveGateway(gateway.url, "secret-token")
        // startCommand(0, 1) runs onStartCommand with start id 1. The controller is kept for the
        // second start and for destroy.
        val controller = Robolectric.buildService(GatewayNodeService::class.java).create().startCommand(0, 1)

        val reg = next("DEVICE_REGISTER")
        assertEquals(store.deviceId(), reg.getString("device_id"))
        assertEquals("7", reg.getJSONArray("sims").getJSONObject(0).getString("subscription_id"))
        assertTrue(GatewayState.connected.value)
        assertEquals(store.deviceId(), next("HEARTBEAT").getString("device_id"))

        // DIAL becomes a telecom call on the SIM and a DIALING report; HANGUP ends it.
        assertTrue(gateway.command("DIAL +390612345 7 20"))
        val dialing = next("CALL_STATE_UPDATE")
        assertEquals("DIALING", dialing.getString("state"))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The DIALING report can arrive before the shadow telecom manager shows the outgoing call,
        // so the test waits for it.
        waitFor("no call placed") { telecom.allOutgoingCalls.isNotEmpty() }
        assertEquals("+390612345", telecom.lastOutgoingCall.address.schemeSpecificPart)
        assertTrue(gateway.command("HANGUP"))
        val ended = next("CALL_STATE_UPDATE")
        // The disconnect report reuses the DIALING call_id. HANGUP sent before any telecom call
        // appeared is reported as REMOTE_HANGUP.
        assertEquals(dialing.getString("call_id"), ended.getString("call_id"))
        assertEquals("DISCONNECTED" to "REMOTE_HANGUP", ended.getString("state") to ended.getString("outcome"))
        // The call placed before HANGUP shows up only now, and is hung up then.
        val requests = CopyOnWriteArrayList<String>()
        CallRegistry.onAdded(telecomCall("+390612345", Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING, requests))
        // telecomCall records every request made on the late call. disconnectCall appearing means
        // the service hung up a call it had already reported as ended.
        waitFor("late call still up") { "disconnectCall" in requests }

        // A dialled call that ends busy after the link was made again is reported on the new link.
        assertTrue(gateway.command("DIAL +390699999 7 20"))
        val second = next("CALL_STATE_UPDATE").getString("call_id")
        waitFor("no second call placed") { telecom.allOutgoingCalls.size == 2 }
        controller.startCommand(0, 2)
        // The new DEVICE_REGISTER is awaited before the busy call is added, so its report can only
        // travel on the new link.
        next("DEVICE_REGISTER")
        CallRegistry.onAdded(telecomCall("+390699999", Call.STATE_DISCONNECTED, Call.Details.DIRECTION_OUTGOING,
            requests, DisconnectCause(DisconnectCause.BUSY)))
        val busy = next("CALL_STATE_UPDATE")
        assertEquals(listOf(second, "DISCONNECTED", "BUSY"), listOf("call_id", "state", "outcome").map { busy.getString(it) })

        // ACTION_STOP is sent straight to onStartCommand. connected turns false at once, while the
        // socket close is awaited separately.
        controller.get().onStartCommand(Intent(GatewayNodeService.ACTION_STOP), 0, 3)
        assertFalse(GatewayState.connected.value)
        waitFor("gateway still sees the device") { gateway.connections == 0 }
        controller.destroy()
    }

    @Test
    fun startingAgainKeepsTheNewLinkAndBlankSettingsStopInTheForeground() {
        val app = RuntimeEnvironment.getApplication()
        val store = SettingsStore(app)
        store.saveGateway(gateway.url, "secret-token")
        val controller = Robolectric.buildService(GatewayNodeService::class.java).create().startCommand(0, 1)
        next("DEVICE_REGISTER")
        controller.startCommand(0, 2)
        next("DEVICE_REGISTER")
        // The first socket's close must not bring a reconnect that drops the second one.
        waitFor("old link still open") { gateway.connections == 1 }
        val end = System.currentTimeMillis() + 7_000
        val types = mutableListOf<String>()
        // For 7 s every message is collected. Any reconnect would add another DEVICE_REGISTER to
        // the types seen.
        while (System.currentTimeMillis() < end) gateway.received.poll(100, TimeUnit.MILLISECONDS)?.let { types += it.optString("type") }
        assertEquals(listOf("HEARTBEAT"), types.distinct())
        assertTrue(GatewayState.connected.value)
        controller.destroy()

        store.saveGateway("", "")
        // This new service starts with empty URL and token. It sets the status message, posts
        // foreground notification 2 and stops itself.
        val blank = Robolectric.buildService(GatewayNodeService::class.java).create().startCommand(0, 1)
        assertEquals("Inserisci URL e Token del PC Gateway", GatewayState.status.value)
        assertEquals(2, shadowOf(blank.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(blank.get()).isStoppedBySelf)
    }
}
