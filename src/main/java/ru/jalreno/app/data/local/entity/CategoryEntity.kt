package ru.jalreno.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Категория для списков.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey
    val id: Int,
    val name: String,
    val color: String? = null,
    val icon: String? = null,
)
