package com.mp.nexusautodialer

import com.mp.nexusautodialer.data.LicenseStore
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import com.mp.nexusautodialer.stubs.licence.LicenceStandIn
import java.io.OutputStream
import java.io.PrintStream
import org.junit.rules.ExternalResource

/** Starts the licence server stand-in and points LicenseStore at it for one test. */
class LicenceServerRule : ExternalResource() {
    private lateinit var server: LicenceStandIn

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = LicenceStandIn(PrintStream(OutputStream.nullOutputStream())).start()
        LicenseStore.site = server.site
    }

    override fun after() {
        LicenseStore.site = LicenseStore.SITE
        server.close()
    }
}
