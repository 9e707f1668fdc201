/*
 * Carries an invite role, which is "editor" when no role is given.
 */
package ru.jalreno.app.data.model

data class CreateInviteReq(val role: String = "editor")
