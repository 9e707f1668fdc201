/*
 * Carries a list title plus an optional description and category_id, both null by default.
 */
package ru.jalreno.app.data.model

data class CreateListReq(val title: String, val description: String? = null, val category_id: Int? = null)
