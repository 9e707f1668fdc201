/*
 * Carries a join result: success defaults to false, and list and error default to null.
 */
package ru.jalreno.app.data.model

data class JoinResp(
    val success: Boolean = false,
    val list: JoinListDto? = null,
    val error: String? = null
)
