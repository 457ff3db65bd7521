/*
 * Checks the PIN on the IO dispatcher and shows its message as status; only on success does it
 * call onServiceStart, then set step to 1.
 */
package net.draronia.wonderlondon.personal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAndStart(
    onServiceStart: () -> Unit,
    status: MutableState<String>,
    api: NucleoApi,
    pin: String,
    step: MutableState<Int>,
) {
    status.value = "Verificando identidad…"
    val (ok, msg) = withContext(Dispatchers.IO) { api.login(pin) }
    status.value = msg
    if (ok) { onServiceStart(); step.value = 1 }
}
