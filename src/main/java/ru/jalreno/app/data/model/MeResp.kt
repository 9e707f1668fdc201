/*
 * Wraps exactly one required UserPayload in its user property.
 */
package ru.jalreno.app.data.model

data class MeResp(
    val user: UserPayload
)
