/*
 * Fetches the agent list on the IO dispatcher into shared Compose state, then reports the count
 * through the status text.
 */
package net.draronia.wonderlondon.personal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAgents(
    status: MutableState<String>,
    api: NucleoApi,
    agents: MutableState<List<Triple<String, String, String>>>,
) {
    status.value = "Cargando simbiontes…"
    agents.value = withContext(Dispatchers.IO) { api.agents() }
    // An empty result is shown as no reply from the NÚCLEO.
    status.value = if (agents.value.isNotEmpty()) "${agents.value.size} simbiontes listos" else "Sin respuesta del NÚCLEO"
}
