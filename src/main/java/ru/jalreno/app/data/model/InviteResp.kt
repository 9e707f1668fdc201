/*
 * Wraps an optional invite, which is null when none is supplied.
 */
package ru.jalreno.app.data.model

data class InviteResp(
    val invite: InviteDto? = null
)
