/*
 * Wraps each Api call in a suspend method that builds the request model from plain arguments, so
 * callers never construct request bodies. Optional free-text fields (description, note and the
 * profile fields) pass through takeIf(isNotBlank). That turns blank input into null, while
 * non-blank text is sent untrimmed, so " a " stays " a ". The repository holds no state and
 * catches nothing. The auth string goes straight to Api, and any HttpException or I/O error
 * reaches the caller.
 */
package ru.jalreno.app.data.repository

import ru.jalreno.app.data.model.AuthReq
import ru.jalreno.app.data.model.CreateCategoryReq
import ru.jalreno.app.data.model.CreateInviteReq
import ru.jalreno.app.data.model.CreateItemReq
import ru.jalreno.app.data.model.CreateListReq
import ru.jalreno.app.data.model.CreateShareReq
import ru.jalreno.app.data.model.JoinReq
import ru.jalreno.app.data.model.RefreshReq
import ru.jalreno.app.data.model.UpdateItemReq
import ru.jalreno.app.data.model.UpdateListReq
import ru.jalreno.app.data.model.UpdateProfileReq
import ru.jalreno.app.data.remote.Api

/**
 * The Api is injected, so the repository works over ApiClient.api or any other Api implementation.
 */
class ShoppingRepository(private val api: Api) {
    suspend fun login(email: String, password: String) = api.login(AuthReq(email, password))
    /**
     * AuthReq takes email, password, then name, so register reorders its arguments. Login leaves
     * name at its default.
     */
    suspend fun register(name: String, email: String, password: String) = api.register(AuthReq(email, password, name))
    suspend fun refresh(refreshToken: String) = api.refresh(RefreshReq(refreshToken))
    suspend fun logout(refreshToken: String) = api.logout(RefreshReq(refreshToken))
    suspend fun me(auth: String) = api.me(auth)
    // Пустые строки отправляем как null.
    suspend fun updateProfile(auth: String, name: String?, currentPassword: String?, newPassword: String?) =
        api.updateProfile(
            auth,
            UpdateProfileReq(
                name = name?.takeIf { it.isNotBlank() },
                current_password = currentPassword?.takeIf { it.isNotBlank() },
                new_password = newPassword?.takeIf { it.isNotBlank() },
            ),
        )

    suspend fun lists(auth: String) = api.lists(auth)
    /**
     * Only description is normalized here. A title of "  " is sent as given, while a description
     * of "  " becomes null.
     */
    suspend fun createList(auth: String, title: String, description: String?, categoryId: Int?) =
        api.createList(auth, CreateListReq(title = title, description = description?.takeIf { it.isNotBlank() }, category_id = categoryId))
    suspend fun updateList(auth: String, listId: Int, title: String, description: String?, categoryId: Int?) =
        api.updateList(auth, listId, UpdateListReq(title, description?.takeIf { it.isNotBlank() }, categoryId))
    suspend fun deleteList(auth: String, listId: Int) = api.deleteList(auth, listId)
    suspend fun archiveList(auth: String, listId: Int) = api.archiveList(auth, listId)
    suspend fun unarchiveList(auth: String, listId: Int) = api.unarchiveList(auth, listId)

    suspend fun items(auth: String, listId: Int) = api.items(auth, listId)
    /**
     * For example, name "Milk", qty 2 and note "" yield CreateItemReq(name="Milk", quantity=2,
     * note=null). qty is forwarded with no range check.
     */
    suspend fun createItem(auth: String, listId: Int, name: String, qty: Int, note: String?) =
        api.createItem(auth, listId, CreateItemReq(name = name, quantity = qty, note = note?.takeIf { it.isNotBlank() }))
    /**
     * A full edit leaves checked at UpdateItemReq's default, whereas setChecked sets only checked.
     */
    suspend fun updateItem(auth: String, listId: Int, itemId: Int, name: String, qty: Int, note: String?) =
        api.updateItem(auth, listId, itemId, UpdateItemReq(name = name, quantity = qty, note = note?.takeIf { it.isNotBlank() }))
    // Быстрое чекание — partial-update, пересылает только checked.
    suspend fun setChecked(auth: String, listId: Int, itemId: Int, checked: Boolean) =
        api.updateItem(auth, listId, itemId, UpdateItemReq(checked = checked))
    suspend fun deleteItem(auth: String, listId: Int, itemId: Int) = api.deleteItem(auth, listId, itemId)

    suspend fun categories(auth: String) = api.categories(auth)

    /**
     * Category fields are not filtered, so a blank name, color or icon reaches the server as
     * given.
     */
    suspend fun createCategory(auth: String, name: String, color: String, icon: String) =
        api.createCategory(auth, CreateCategoryReq(name, color, icon))
    suspend fun updateCategory(auth: String, categoryId: Int, name: String, color: String, icon: String) =
        api.updateCategory(auth, categoryId, CreateCategoryReq(name, color, icon))
    suspend fun deleteCategory(auth: String, categoryId: Int) = api.deleteCategory(auth, categoryId)

    suspend fun shares(auth: String, listId: Int) = api.shares(auth, listId)
    /**
     * role is forwarded as a free string; neither this method nor createInvite checks it against
     * any set of roles.
     */
    suspend fun createShare(auth: String, listId: Int, email: String, role: String) =
        api.createShare(auth, listId, CreateShareReq(email, role))
    suspend fun deleteShare(auth: String, listId: Int, shareId: Int) = api.deleteShare(auth, listId, shareId)

    suspend fun getInvite(auth: String, listId: Int) = api.getInvite(auth, listId)
    suspend fun createInvite(auth: String, listId: Int, role: String) = api.createInvite(auth, listId, CreateInviteReq(role))
    suspend fun revokeInvite(auth: String, listId: Int) = api.revokeInvite(auth, listId)
    /**
     * The invite token travels in the JSON body through JoinReq, never in the URL.
     */
    suspend fun joinByInvite(auth: String, token: String) = api.joinByInvite(auth, JoinReq(token))
}
