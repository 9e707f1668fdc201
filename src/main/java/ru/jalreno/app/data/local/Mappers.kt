package ru.jalreno.app.data.local

import ru.jalreno.app.data.local.entity.CategoryEntity
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.local.entity.ListEntity
import ru.jalreno.app.data.model.CategoryDto
import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.ListDto

// Cache rows <-> server bodies; an item row also records the list it belongs to.

fun ListEntity.toDto() = ListDto(
    id = id,
    title = title,
    description = description,
    archived_at = archivedAt,
    category_id = categoryId,
    category_name = categoryName,
    category_color = categoryColor,
    category_icon = categoryIcon,
    owner_name = ownerName,
    access_role = accessRole,
)

fun ListDto.toEntity() = ListEntity(
    id = id,
    title = title,
    description = description,
    categoryId = category_id,
    categoryName = category_name,
    categoryColor = category_color,
    categoryIcon = category_icon,
    ownerName = owner_name,
    accessRole = access_role,
    archivedAt = archived_at,
)

fun CategoryEntity.toDto() = CategoryDto(id = id, name = name, color = color, icon = icon)

fun CategoryDto.toEntity() = CategoryEntity(id = id, name = name, color = color, icon = icon)

fun ItemEntity.toDto() = ItemDto(id = id, name = name, quantity = quantity, note = note, checked = checked)

fun ItemDto.toEntity(listId: Int) =
    ItemEntity(id = id, listId = listId, name = name, quantity = quantity, note = note, checked = checked)
