/*
 * Checks that NucleoApi reports exact Boolean-and-text results when the server is missing,
 * unconfigured, restarted or reachable only on the LAN port. Each test starts NucleoStub on a
 * loopback port and stops it in finally, so the port is free for the next test.
 */
package net.draronia.wonderlondon.personal

import nucleo.NucleoStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error paths the jobs rest on; the mesh address is 127.0.0.1:18081, the LAN 127.0.0.1:18080. */
@RunWith(RobolectricTestRunner::class)
class NucleoApiTest {
    @Test fun loginWithNoServerAndWithLoginNotConfigured() {
        val api = NucleoApi()
        // Nothing is listening on either port yet, so this is the no-connection result.
        assertEquals(false to "❌ Sin conexión (gateway.example / LAN).", api.login("4321"))
        val stub = NucleoStub(null).start(18081)
        try {
            // A stub with no PIN answers the login with 503, and no token is kept.
            assertEquals(false to "⚠ Login personal no configurado en el búnker.", api.login("4321"))
            assertFalse(api.hasToken())
        } finally { stub.stop() }
    }

    @Test fun chatOnAnExpiredSession() {
        val api = NucleoApi()
        // The token from this login is valid only on this stub; the restarted stub's token set is
        // empty, so it answers 401.
        NucleoStub("4321").start(18081).apply { api.login("4321") }.stop()
        val restarted = NucleoStub("4321").start(18081)
        try {
            assertEquals(false to "❌ Sesión expirada — reingresa tu PIN.", api.chat("ladybitx", "hola"))
            // The same rejected session makes the agent list come back empty.
            assertTrue(api.agents().isEmpty())
        } finally { restarted.stop() }
    }

    @Test fun meshDownAndLanUp() {
        val api = NucleoApi()
        val lan = NucleoStub("4321").start(18080)
        try {
            assertTrue(api.login("4321").first)
            assertEquals(3, api.agents().size)
            // The reply is prefixed with a marker, the upper-cased agent id and a blank line.
            assertEquals(true to "◆ CRONISTA\n\nCronista (Memoria del búnker) recibió «hola».", api.chat("cronista", "hola"))
        } finally { lan.stop() }
    }
}
