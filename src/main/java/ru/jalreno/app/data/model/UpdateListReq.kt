/*
 * Title, description and category_id are nullable and default to null, so any subset may be set.
 */
package ru.jalreno.app.data.model

data class UpdateListReq(
    val title: String? = null,
    val description: String? = null,
    val category_id: Int? = null
)
