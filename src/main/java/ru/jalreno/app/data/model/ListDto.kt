/*
 * Describes one list with id and title required; the description, archived_at string, category
 * fields, owner name and access role all default to null.
 */
package ru.jalreno.app.data.model

data class ListDto(
    val id: Int,
    val title: String,
    val description: String? = null,
    val archived_at: String? = null,
    val category_id: Int? = null,
    val category_name: String? = null,
    val category_color: String? = null,
    val category_icon: String? = null,
    val owner_name: String? = null,
    val access_role: String? = null
)
