/*
 * Describes a category by integer id and name, where color and icon may be null.
 */
package ru.jalreno.app.data.model

data class CategoryDto(val id: Int, val name: String, val color: String? = null, val icon: String? = null)
