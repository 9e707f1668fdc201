package ru.jalreno.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Список.
 */
@Entity(tableName = "lists")
data class ListEntity(
    @PrimaryKey
    val id: Int,
    val title: String,
    val description: String? = null,
    val categoryId: Int? = null,
    // Денормализованная категория.
    val categoryName: String? = null,
    val categoryColor: String? = null,
    val categoryIcon: String? = null,
    // Владелец списка и роль доступа.
    val ownerName: String? = null,
    val accessRole: String? = null,
    val archivedAt: String? = null,
)
