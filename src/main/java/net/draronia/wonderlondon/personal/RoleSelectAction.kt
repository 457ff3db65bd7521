/*
 * Binds one id to a no-argument callback that passes it to onSelect.
 */
package net.draronia.wonderlondon.personal

class RoleSelectAction(
    private val onSelect: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(id)
    }
}
