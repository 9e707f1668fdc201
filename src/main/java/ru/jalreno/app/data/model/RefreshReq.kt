/*
 * Carries one required refresh_token string with no default value.
 */
package ru.jalreno.app.data.model

data class RefreshReq(
    val refresh_token: String
)
