package net.draronia.wonderlondon.personal

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the agent's reply, or the error text that chat returns, as the agent's entry, frees the
 * send button and scrolls to the newest entry.
 */
suspend fun sendMessage(
    messages: MutableList<Pair<String, String>>,
    agentId: String,
    listState: LazyListState,
    api: NucleoApi,
    msg: String,
    onBusy: (Boolean) -> Unit,
) {
    val (_, reply) = withContext(Dispatchers.IO) { api.chat(agentId, msg) }
    // The list scrolls on the main thread, whichever thread the caller resumes on.
    withContext(Dispatchers.Main.immediate) {
        messages.add(agentId.uppercase() to reply)
        onBusy(false)
        listState.scrollToItem(messages.size - 1)
    }
}
