/*
 * Builds a three-screen Compose console: a PIN login, a list of agents to pick from, and a chat
 * with the picked agent. NucleoApp owns the shared state and passes it down as plain values and
 * callbacks. That state is an integer step (0, 1 or 2) choosing the screen, the selected agent id,
 * the loaded agent triples and a status string. Login and agent loading run in coroutines and
 * receive the raw MutableState holders, so they can write status, agents and step back. The chat
 * screen keeps its own message list. One NucleoApi, taken from the Application, is shared by every
 * screen.
 */
package net.draronia.wonderlondon.personal

import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Holds the one NucleoApi of the process, so its session token outlives each MainActivity. */
class NucleoApplication : Application() {
    /**
     * Created once with the Application, so a new MainActivity (for example after rotation) reuses
     * the same instance instead of building its own.
     */
    val api = NucleoApi()
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only succeeds when the manifest declares NucleoApplication as the application
        // class; otherwise it throws ClassCastException.
        val api = (application as NucleoApplication).api
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // currentToken() sits inside the lambda, so it is read each time the service is
                // started, not when this screen is first composed.
                NucleoApp(api) { NotifyService.start(this, api.currentToken()) }
            }
        }
    }
}

@Composable
fun NucleoApp(api: NucleoApi, onServiceStart: () -> Unit) {
    // The screen is chosen from the token at first composition. With a token already held, login
    // is skipped and the agent list shows directly. Plain remember does not survive activity
    // recreation, so this rule is applied again then.
    val stepState = remember { mutableStateOf(if (api.hasToken()) 1 else 0) }
    // The holder itself (stepState) is kept so loginAndStart can advance the screen from its
    // coroutine.
    var step by stepState
    // This default is only a starting value; step 2 is reached through onSelect, which overwrites
    // it first.
    var selectedAgent by remember { mutableStateOf("ladybitx") }
    // Each triple is (id, name, role), matching how AgentItem reads it.
    val agentsState = remember { mutableStateOf(listOf<Triple<String, String, String>>()) }
    val agents by agentsState
    val statusState = remember { mutableStateOf("") }
    val status by statusState
    val scope = rememberCoroutineScope()

    // The service starts only when permission is granted; on denial nothing else happens here.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onServiceStart()
    }

    // Notification permission is only requested at runtime on Android 13+
    LaunchedEffect(Unit) {
        // 33 is Android 13, the first level where POST_NOTIFICATIONS must be requested at runtime.
        if (Build.VERSION.SDK_INT >= 33) {
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below 33 no runtime request exists, so the service starts directly.
            onServiceStart()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1B1F2E)),
        contentAlignment = Alignment.TopStart
    ) {
        // Any step value other than 0, 1 or 2 leaves the box empty.
        when (step) {
            // LoginScreen already drops blank PINs, so loginAndStart only receives non-blank
            // input. It also gets stepState so it can move on to the agent list.
            0 -> LoginScreen(status) { pin ->
                scope.launch { loginAndStart(onServiceStart, statusState, api, pin, stepState) }
            }
            // onSelect stores the id before changing step, so ChatScreen is composed with the
            // newly chosen agent.
            1 -> RolesScreen(agents, status, onLoad = {
                scope.launch { loadAgents(statusState, api, agentsState) }
            }, onSelect = { id -> selectedAgent = id; step = 2 })
            // Both back and home return to the list. The chat history is remembered inside this
            // branch, so leaving step 2 discards it, and reopening any agent starts empty.
            2 -> ChatScreen(selectedAgent, api, onBack = { step = 1 }, onHome = { step = 1 })
        }
    }
}

@Composable
fun LoginScreen(status: String, onLogin: (String) -> Unit) {
    // The typed PIN lives only while LoginScreen is composed and is cleared when the screen is
    // left.
    var pin by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("🦉", fontSize = 52.sp)
        Spacer(Modifier.height(8.dp))
        Text("NÚCLEO B.U.H.O.N.E.T.", color = Color(0xFFD4AF37), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Consola personal · 9 simbiontes cognitivos", color = Color(0xFF9A97A3), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(value = pin, onValueChange = { pin = it }, label = { Text("PIN de acceso") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(cursorColor = Color(0xFFD4AF37), focusedBorderColor = Color(0xFFD4AF37), unfocusedBorderColor = Color(0xFF4A4E5E)), modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        // A PIN of only spaces is ignored, but a valid PIN is passed on untrimmed, surrounding
        // spaces included.
        Button(onClick = { if (pin.isNotBlank()) onLogin(pin) }, modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37), contentColor = Color(0xFF1B1F2E))) { Text("ENTRAR A LA CONSOLA", color = Color(0xFF1B1F2E), fontWeight = FontWeight.Bold) }
        if (status.isNotBlank()) Spacer(Modifier.height(14.dp))
        // A status beginning with ✅ shows green; any other text, such as an error message, shows
        // red.
        if (status.isNotBlank()) Text(status, color = if (status.startsWith("✅")) Color(0xFF00FF7F) else Color(0xFFFF6B6B), fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun RolesScreen(agents: List<Triple<String, String, String>>, status: String, onLoad: () -> Unit, onSelect: (String) -> Unit) {
    // Runs once each time this screen enters composition. Agents are held by NucleoApp, so
    // returning from chat does not reload a non-empty list. An empty list, for example after a
    // failed load, triggers another load on every return.
    LaunchedEffect(Unit) { if (agents.isEmpty()) onLoad() }
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("SELECCIONA TU SIMBIONTE", color = Color(0xFFD4AF37), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        if (status.isNotBlank()) Text(status, color = Color(0xFF9A97A3), fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
        // Rows are addressed by index with no key, so a change to the list rebinds rows by
        // position.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { items(agents.size) { index -> AgentItem(agents[index], onSelect) } }
    }
}

@Composable
fun ChatScreen(agentId: String, api: NucleoApi, onBack: () -> Unit, onHome: () -> Unit) {
    var input by remember { mutableStateOf("") }
    // busy both disables the send button and shows the typing line. It is cleared only through the
    // callback passed to sendMessage.
    var busy by remember { mutableStateOf(false) }
    // Each pair is (sender, text); the sender "TÚ" marks the user's own messages.
    val messages = remember { mutableStateListOf<Pair<String, String>>() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Color(0xFF232838)).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← VOLVER", color = Color(0xFFD4AF37), fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(8.dp))
            Column { Text(agentId.uppercase(), color = Color(0xFFD4AF37), fontSize = 16.sp, fontWeight = FontWeight.Bold); Text("NÚCLEO B.U.H.O.N.E.T.", color = Color(0xFF9A97A3), fontSize = 11.sp) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onHome) { Text("INICIO", color = Color(0xFF4CFFFF), fontWeight = FontWeight.Bold) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(messages.size) { index -> ChatMessage(messages[index]) }
            // The typing line is the last item, after all messages, and appears only while a reply
            // is pending.
            if (busy) item { Text("\" simbionte está escribiendo...", color = Color(0xFF9A97A3), fontSize = 12.sp) }
        }
        Row(Modifier.fillMaxWidth().background(Color(0xFF232838)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f), placeholder = { Text("Escribe tu mensaje...") }, colors = OutlinedTextFieldDefaults.colors(cursorColor = Color(0xFFD4AF37), focusedBorderColor = Color(0xFFD4AF37), unfocusedBorderColor = Color(0xFF4A4E5E)))
            Spacer(Modifier.width(10.dp))
            // The busy check repeats enabled = !busy, so a tap handled before recomposition cannot
            // send twice. The user's message is added to the list before the request runs, so it
            // shows at once. sendMessage gets the list, the scroll state and a busy setter; if it
            // never reports false, the button stays disabled.
            Button(onClick = {
                val msg = input.trim()
                if (msg.isEmpty() || busy) return@Button
                messages.add("TÚ" to msg); input = ""; busy = true
                scope.launch { sendMessage(messages, agentId, listState, api, msg) { busy = it } }
            }, enabled = !busy, modifier = Modifier.height(56.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37), contentColor = Color(0xFF1B1F2E))) { Text("↑", color = Color(0xFF1B1F2E), fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
fun AgentItem(agent: Triple<String, String, String>, onSelect: (String) -> Unit) {
    // agent is (id, name, role); a tap selects it by id.
    Column(Modifier.fillMaxWidth().background(Color(0xFF232838)).clickable(onClick = RoleSelectAction(onSelect, agent.first)).padding(14.dp)) {
        // The agent's name is shown first, with its role below it.
        Text(agent.second, color = Color(0xFFD4AF37), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(agent.third, color = Color(0xFF9A97A3), fontSize = 12.sp)
    }
}

@Composable
fun ChatMessage(message: Pair<String, String>) {
    // The user's own messages ("TÚ") sit on the right, the agent's on the left.
    val mine = message.first == "TÚ"
    // Both the background and the alignment switch on mine, so user bubbles are lighter and
    // right-aligned.
    Column(Modifier.fillMaxWidth().background(if (mine) Color(0xFF2E3550) else Color(0xFF232838)).padding(10.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(message.first, color = if (mine) Color(0xFF4CFFFF) else Color(0xFFD4AF37), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(message.second, color = Color.White, fontSize = 14.sp)
    }
}
