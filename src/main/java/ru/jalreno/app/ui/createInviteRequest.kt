/*
 * Returns a suspend lambda that creates an invite and yields its nullable invite.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.InviteDto

internal fun AppViewModel.createInviteRequest(listId: Int, role: String): suspend String.() -> InviteDto? = {
    repo.createInvite(this, listId, role).invite
}
