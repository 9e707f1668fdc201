package ru.jalreno.app.data.local.entity

/**
 * Категория для списков.
 */
data class CategoryEntity(
    val id: Int,
    val name: String,
    val color: String? = null,
    val icon: String? = null,
)
