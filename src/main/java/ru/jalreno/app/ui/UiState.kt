/*
 * Immutable snapshot the UI renders: session token and user, loaded lists, items, categories,
 * shares, invite, transient messages and sync status.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.CategoryDto
import ru.jalreno.app.data.model.InviteDto
import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.ListDto
import ru.jalreno.app.data.model.ShareDto
import ru.jalreno.app.data.model.UserPayload

/**
 * Defaults describe a signed-out empty screen with no queued operations, isOnline true yet
 * rtStatus reading Offline.
 */
data class UiState(
    val loading: Boolean = false,
    val token: String? = null,
    val user: UserPayload? = null,
    val lists: List<ListDto> = emptyList(),
    val selectedListId: Int? = null,
    val items: List<ItemDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val shares: List<ShareDto> = emptyList(),
    val invite: InviteDto? = null,
    val pendingJoinToken: String? = null,
    val error: String? = null,
    val success: String? = null,
    val rtStatus: String = "Offline",
    val isOnline: Boolean = true,
    val pendingOpsCount: Int = 0,
    val syncing: Boolean = false,
)
