/*
 * Holds an invite's token, role and URL as three required strings.
 */
package ru.jalreno.app.data.model

data class InviteDto(
    val token: String,
    val role: String,
    val url: String
)
