package com.evrezo.cloud

import com.evrezo.utils.LicenseManager
import org.junit.rules.ExternalResource
import standin.StandInServer
import java.net.InetAddress
import java.net.ServerSocket

/** Runs the stand-in server for each test and points the app at it; [closePort] points it at nothing. */
class CloudStandIn : ExternalResource() {
    private val server = StandInServer()
    lateinit var url: String

    override fun before() { url = server.start(); System.setProperty(LicenseManager.SERVER_PROPERTY, url) }

    override fun after() { server.stop(); System.clearProperty(LicenseManager.SERVER_PROPERTY) }

    fun closePort() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(LicenseManager.SERVER_PROPERTY, "http://127.0.0.1:$port")
    }
}
