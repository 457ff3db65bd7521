/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule and check what the
 * user sees against the NucleoStub built with PIN 4321. JUnit makes a new instance for each test,
 * so each test gets a new stub with an empty token set, and the stub is stopped after the test.
 * launch must run before any node query, and login only works once the login screen is composed.
 * waitFor polls the semantics tree for a text. startedServices drains the intents that Robolectric
 * recorded as started services.
 */
package net.draronia.wonderlondon.personal

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import nucleo.NucleoStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job as a user runs it: MainActivity launched, the NÚCLEO stand-in on the mesh address. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * An empty rule launches no activity; it finds the composition of whatever activity launch
     * starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Binds port 18081 as the test instance is built, so a test whose stub is still bound would
     * make the next one fail to start.
     */
    private val stub = NucleoStub("4321").start(18081)

    @After fun stopStub() = stub.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * A substring match lets a short text be found inside a longer node text; waitUntil fails the
     * test after 10 000 ms.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Replacing rather than appending clears a PIN left from an earlier try, as pinLogin needs
     * when 4321 follows 0000.
     */
    private fun login(pin: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        compose.onNodeWithText("ENTRAR A LA CONSOLA").performClick()
    }

    /**
     * nextStartedService removes each intent it returns and gives null once the queue is empty,
     * which ends the sequence; a later call sees only newer starts.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test fun startShowsTheLoginScreen() {
        launch()
        compose.onNodeWithText("NÚCLEO B.U.H.O.N.E.T.").assertExists()
        compose.onNodeWithText("PIN de acceso").assertExists()
        compose.onNodeWithText("ENTRAR A LA CONSOLA").assertExists()
    }

    @Test fun pinLogin() {
        val first = launch()
        login("0000")
        waitFor("PIN incorrecto")
        compose.onNodeWithText("ENTRAR A LA CONSOLA").assertExists()
        // The welcome stands on the list only until its load starts: watched frame by frame.
        compose.mainClock.autoAdvance = false
        login("4321")
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText("Identidad verificada · Operador local", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Frames must run on their own again for the following waits to make progress.
        compose.mainClock.autoAdvance = true
        waitFor("SELECCIONA TU SIMBIONTE")
        // The most recently started service must carry a non-blank token extra.
        assertTrue(startedServices().last().getStringExtra("token")!!.isNotBlank())
        first.close()
        // A new activity reaches the picker without a PIN, so the login outlives the first
        // activity.
        launch()
        waitFor("SELECCIONA TU SIMBIONTE")
    }

    @Test fun agentList() {
        launch(); login("4321")
        // The count comes from the stub's three agents, and the role text belongs to Centinela.
        waitFor("3 simbiontes listos")
        compose.onNodeWithText("Vigilancia de la red").assertExists()
        compose.onNodeWithText("Centinela").performClick()
        waitFor("CENTINELA")
    }

    @Test fun chat() {
        launch(); login("4321")
        waitFor("LadyBitX")
        compose.onNodeWithText("LadyBitX").performClick()
        for (msg in listOf("hola núcleo", "¿sigue en línea el búnker?")) {
            compose.onNode(hasSetTextAction()).performTextInput(msg)
            compose.onNodeWithText("↑").performClick()
            compose.onNodeWithText(msg).assertExists()
            compose.onAllNodesWithText("TÚ").onFirst().assertExists()
            // The second reply is composed only once the list has scrolled to it.
            waitFor("LadyBitX (Estratega) recibió «$msg».")
        }
        // Once both replies have arrived, the send button is enabled again.
        compose.onNodeWithText("↑").assertIsEnabled()
        compose.onNodeWithText("← VOLVER").performClick()
        waitFor("SELECCIONA TU SIMBIONTE")
    }

    @Test fun notificationServiceStartedWhenGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        // With notification permission granted, launch must start exactly one service; single
        // fails on none or several.
        val started = startedServices().single()
        assertEquals(NotifyService::class.java.name, started.component?.className)
        // Runs the service's create and then startCommand with flags 0 and start id 1, using the
        // intent the activity sent.
        val service = Robolectric.buildService(NotifyService::class.java, started).create().startCommand(0, 1)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals("respuestas_nucleo", ongoing.channelId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls the notifications every 200 ms for one with this title and fails once ms have
        // passed without it.
        fun posted(title: String, ms: Long): Notification {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                manager.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == title }?.let { return it }
                Thread.sleep(200)
            }
            throw AssertionError("sin notificación $title")
        }
        posted("🦉 NÚCLEO OPERATIVO", 10_000)
        stub.stop()
        // Stopping the stub must lead to the no-response notification within 75 s.
        val down = posted("🔴 NÚCLEO SIN RESPUESTA", 75_000)
        // Tapping that notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(down.contentIntent).savedIntent.component?.className)
        service.destroy()
    }
}
