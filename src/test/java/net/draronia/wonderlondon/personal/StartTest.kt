package net.draronia.wonderlondon.personal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsTheLoginScreen() {
        compose.onNodeWithText("NÚCLEO B.U.H.O.N.E.T.").assertExists()
        compose.onNodeWithText("PIN de acceso").assertExists()
        compose.onNodeWithText("ENTRAR A LA CONSOLA").assertExists()
    }
}
