/*
 * Holds the whole screen state in one StateFlow and runs sign-in, lists, items, categories,
 * shares, invites and a realtime socket for the selected list. Most loads first read the Room
 * cache into the state, then, when online, call the server through executeAuthorized, write the
 * reply back to Room and publish it. Offline item edits are applied to Room and the state at once
 * and stored as pending operations. When the network returns, drainAndSync replays those
 * operations before syncing. The socket fields (webSocket, wsListId, wsGeneration,
 * wsReconnectDelay, wsReconnectJob) are shared by connectRealtime, scheduleReconnect, logout, the
 * offline handler and onCleared.
 */
package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import retrofit2.HttpException
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.local.entity.PendingOp
import ru.jalreno.app.data.local.entity.PendingOpEntity
import ru.jalreno.app.data.local.toDto
import ru.jalreno.app.data.local.toEntity
import ru.jalreno.app.data.model.AuthResp
import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.remote.ApiClient
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor

/**
 * repo, _state, wsGeneration, wsListId, wsReconnectDelay, scheduleReconnect and executeAuthorized
 * are internal, and the AppViewModel* helpers and the socket listener are handed this instance, so
 * they can reach these members.
 */
class AppViewModel(
    internal val repo: ShoppingRepository,
    private val sessionStore: SessionStore,
    private val db: AppDatabase,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {
    /**
     * Seeding isOnline from the monitor means the first state already reflects connectivity before
     * networkState emits. observeNetwork relies on this starting value to detect the first
     * offline-to-online change.
     */
    internal val _state = MutableStateFlow(UiState(isOnline = networkMonitor.isOnline()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * The single open realtime socket. doConnect replaces it, and it is closed on going offline,
     * on logout, when the selected list is deleted or archived, and in onCleared.
     */
    private var webSocket: WebSocket? = null

    /**
     * Delayed reconnect started by scheduleReconnect. It is cancelled before every fresh connect,
     * on going offline, on logout and in onCleared.
     */
    private var wsReconnectJob: Job? = null

    /**
     * Bumped by connectRealtime and logout. scheduleReconnect reconnects only while its captured
     * generation still equals this value, so a retry belonging to an older connection does
     * nothing.
     */
    internal var wsGeneration = 0
    /**
     * List the socket serves. connectRealtime skips reconnecting when this equals the requested
     * list and rtStatus is "Connected". Every code path here that closes the socket resets it to
     * null.
     */
    internal var wsListId: Int? = null

    /**
     * Backoff in milliseconds. Each scheduled wait doubles it up to 60000: 2000, 4000, 8000,
     * 16000, 32000, 60000, 60000. connectRealtime resets it to 2000.
     */
    internal var wsReconnectDelay = 2_000L

    /**
     * The network collector starts before the session restore, so a connectivity change during the
     * restore is already observed.
     */
    init {
        observeNetwork()
        restoreSession()
    }
    private fun observeNetwork() {
        viewModelScope.launch {
            networkMonitor.networkState.collect { isOnline ->
                val wasOffline = !_state.value.isOnline
                _state.update { it.copy(isOnline = isOnline) }
                if (isOnline && wasOffline) {
                    // return@collect skips only this emission, so collection goes on when no one
                    // is signed in.
                    val token = sessionStore.getAccessToken() ?: return@collect
                    _state.update { it.copy(error = null) }
                    // Launched, not awaited, so the next network change is seen at once. The queued
                    // offline changes are sent first; drainAndSync then syncs from the server.
                    viewModelScope.launch(Dispatchers.IO) {
                        drainAndSync()
                        // selectedListId is read after the drain, so a list chosen while the drain
                        // ran is the one connected.
                        val listId = _state.value.selectedListId ?: return@launch
                        connectRealtime(token, listId)
                    }
                }
                // Going offline stops any pending reconnect and closes the socket. rtStatus is not
                // changed here.
                if (!isOnline) {
                    wsReconnectJob?.cancel()
                    wsReconnectJob = null
                    webSocket?.close(1000, "offline")
                    webSocket = null
                }
            }
        }
    }

    private fun restoreSession() {
        // A stored token that trims to blank leaves the state as it is and does not touch the
        // cache.
        val token = sessionStore.getAccessToken()?.trim().orEmpty()
        if (token.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val cachedLists = db.listDao().getAll().map { it.toDto() }
            val cachedCategories = db.categoryDao().getAll().map { it.toDto() }
            val pendingCount = db.pendingOpDao().count()
            // Only cached lists decide hasCache. Categories and pending operations alone do not
            // count as cache.
            val hasCache = cachedLists.isNotEmpty()
            // Show the loading state only when there is nothing cached to display and the server can be reached.
            _state.update { it.copy(
                loading = !hasCache && networkMonitor.isOnline(),
                token = token,
                user = sessionStore.getUser(),
                lists = cachedLists,
                categories = cachedCategories,
                isOnline = networkMonitor.isOnline(),
                pendingOpsCount = pendingCount,
            ) }

            // When offline, the cached data stays on screen and the token is not checked against
            // the server.
            if (!networkMonitor.isOnline()) return@launch
            // executeAuthorized may refresh the tokens on a 401 before this call fails. It fails
            // only if the refresh also fails or the retry is rejected.
            runCatching { executeAuthorized { fetchRestoreMe(it) } }
                .onSuccess { response ->
                    sessionStore.saveUser(response.user)
                    _state.update { it.copy(user = response.user, loading = false) }
                    // syncFromServer runs inside this IO coroutine, so lists and categories are
                    // refreshed only after the user is saved.
                    syncFromServer()
                }
                .onFailure {
                    _state.update { it.copy(loading = false) }
                    // Without cached data there is nothing to show, so the session is dropped.
                    if (!hasCache) {
                        sessionStore.clear()
                        _state.value = UiState()
                    }
                }
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(loading = true, error = null, success = null)
            try {
                val resp = repo.login(email, password)
                // access_token is preferred, and the plain token field is the fallback.
                val access = resp.access_token ?: resp.token
                val refresh = resp.refresh_token

                val accessToken = access.orEmpty().trim()
                val refreshToken = refresh.orEmpty().trim()

                if (accessToken.isBlank()) {
                    _state.value = _state.value.copy(error = "Сервер не вернул токен", loading = false)
                    return@launch
                }

                if (refreshToken.isBlank()) {
                    _state.value = _state.value.copy(error = "Сервер не вернул refresh token", loading = false)
                    return@launch
                }

                // Tokens are stored before the profile call. Once state.token is blank,
                // executeAuthorized takes the token from sessionStore.
                sessionStore.saveTokens(accessToken, refreshToken)
                val me = executeAuthorized { token -> fetchLoginMe(token) }
                sessionStore.saveUser(me.user)

                // Drop data cached for the previous account
                db.listDao().deleteAll()
                db.itemDao().deleteByList(-1)
                db.categoryDao().deleteAll()
                db.pendingOpDao().deleteAll()

                // The new token reaches the state only after the cache wipe above.
                _state.value = _state.value.copy(
                    token = accessToken,
                    user = me.user,
                    loading = false,
                    error = null
                )
                // Any exception up to here, including a failed profile call, lands in the catch
                // and clears loading.
                syncFromServer()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = mapError(e), loading = false)
            }
        }
    }

    fun register(name: String, email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(loading = true, error = null, success = null)
            try {
                // Registration does not sign in. It only shows the server's message, or the fixed
                // text when the message is null.
                val resp = repo.register(name, email, password)
                _state.value = _state.value.copy(
                    loading = false,
                    success = resp.message ?: "Проверьте email и подтвердите регистрацию."
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = mapError(e), loading = false)
            }
        }
    }

    fun logout() {
        // The reconnect job is cancelled and the generation is bumped before closing, so a retry
        // already waiting cannot open a socket after logout.
        wsReconnectJob?.cancel()
        wsGeneration++
        webSocket?.close(1000, null)
        // The refresh token is read before sessionStore.clear() at the end of this method. The
        // server logout needs it after the store is emptied.
        val refreshToken = sessionStore.getRefreshToken()?.trim().orEmpty()
        if (refreshToken.isNotBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                // A failing server logout is ignored, and the local logout goes ahead.
                runCatching { repo.logout(refreshToken) }
            }
        }
        // The Room wipe runs in the background. The state reset below happens at once, without
        // waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            db.listDao().deleteAll()
            db.categoryDao().deleteAll()
            db.pendingOpDao().deleteAll()
        }
        sessionStore.clear()
        wsListId = null
        // The fresh state keeps only the current connectivity.
        _state.value = UiState(isOnline = networkMonitor.isOnline())
    }

    fun loadLists() {
        viewModelScope.launch(Dispatchers.IO) {
            val local = db.listDao().getAll().map { it.toDto() }
            // selectedListId survives only if the list still exists. For example, selection 5 with
            // cached lists 3 and 4 becomes null.
            _state.value = _state.value.let { s -> s.copy(lists = local, selectedListId = s.selectedListId?.takeIf { id -> local.any { it.id == id } }) }
            // Offline, the cached lists are the result.
            if (!_state.value.isOnline) return@launch
            runCatching {
                executeAuthorized { token -> fetchLists(token) }
            }.onSuccess { remote ->
                db.listDao().replaceAll(remote.map { it.toEntity() })
                _state.value = _state.value.let { s ->
                    s.copy(
                        lists = remote,
                        selectedListId = s.selectedListId?.takeIf { id -> remote.any { it.id == id } }
                    )
                }
                // Once the lists are fresh, the items of the still-selected list are re-fetched.
                _state.value.selectedListId?.let { syncItems(it) }
            }
        }
    }

    fun loadCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            val local = db.categoryDao().getAll().map { it.toDto() }
            _state.value = _state.value.copy(categories = local)
            if (!_state.value.isOnline) return@launch
            runCatching {
                // This two-word call takes a token argument, so it resolves to a one-parameter
                // loadCategories, not to this no-argument method. A failure leaves the cached
                // categories in the state.
                executeAuthorized { token -> loadCategories(token) }
            }.onSuccess { remote ->
                db.categoryDao().replaceAll(remote.map { it.toEntity() })
                _state.value = _state.value.copy(categories = remote)
            }
        }
    }

    fun createList(title: String, description: String?, categoryId: Int?) {
        // requireOnline returns null offline after setting the error, so the elvis exits.
        requireOnline("Создание списка требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized(createListRequest(title, description.orEmpty(), categoryId))
            }.onSuccess {
                // loadLists launches its own coroutine. The success message is set without waiting
                // for the reload.
                loadLists()
                _state.value = _state.value.copy(success = "Список создан")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun updateList(listId: Int, title: String, description: String?, categoryId: Int?) {
        requireOnline("Редактирование списка требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { token ->
                    AppViewModelUpdateList(this@AppViewModel, listId, title, description.orEmpty(), categoryId)(token)
                }
            }.onSuccess {
                loadLists()
                _state.value = _state.value.copy(success = "Список обновлён")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun deleteList(listId: Int) {
        // The same offline guard as above, written as an explicit null check.
        if (requireOnline("Удаление списка требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized {
                    // The two-argument deleteList is a different overload from this method.
                    deleteList(it, listId)
                }
            }.onSuccess {
                // If the deleted list was on screen, its socket is closed and the items are
                // cleared, so no updates arrive for a list that is gone.
                if (_state.value.selectedListId == listId) {
                    webSocket?.close(1000, null)
                    wsListId = null
                    _state.value = _state.value.copy(
                        selectedListId = null,
                        items = emptyList(),
                        rtStatus = "Offline"
                    )
                }
                loadLists()
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun archiveList(listId: Int) {
        if (requireOnline("Архивирование требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized(archiveListRequest(listId))
            }.onSuccess {
                // Archiving the open list deselects it the same way deletion does, but also shows
                // a success message.
                if (_state.value.selectedListId == listId) {
                    webSocket?.close(1000, null)
                    wsListId = null
                    _state.value = _state.value.copy(
                        selectedListId = null,
                        items = emptyList(),
                        success = "Список отправлен в архив",
                        rtStatus = "Offline"
                    )
                }
                loadLists()
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun unarchiveList(listId: Int) {
        if (requireOnline("Восстановление из архива требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized {
                    // After a successful call, the lists are reloaded, so the restored list
                    // appears again.
                    unarchiveListRequest(listId, it)
                }
            }.onSuccess {
                loadLists()
                _state.value = _state.value.copy(success = "Список восстановлен из архива")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun selectList(listId: Int) {
        // Clearing error here drops any message left from the previous list.
        _state.value = _state.value.copy(selectedListId = listId, error = null)
        loadItems()
        loadShares()
        // auth() adds the "Bearer " prefix, and connectRealtime needs the bare token, so the
        // prefix is stripped. With no token, no socket is opened.
        auth()?.let { connectRealtime(it.removePrefix("Bearer "), listId) }
    }

    fun loadItems() {
        // With nothing selected, no work is started.
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Show cached items first, then refresh from the server when online
            val dao = db.itemDao()
            val cached = dao.getByList(listId).map { it.toDto() }
            _state.value = _state.value.copy(items = cached)
            // Offline, the cached items are final.
            if (!_state.value.isOnline) return@launch

            runCatching {
                executeAuthorized {
                    fetchItems(listId, it)
                }
            }.onSuccess { serverItems ->
                dao.replaceForList(listId, serverItems.map { it.toEntity(listId) })
                _state.value = _state.value.copy(items = serverItems)
            }.onFailure {
                // A fetch error is shown only when there was nothing cached. Otherwise the cached
                // items stay without a message.
                if (cached.isEmpty()) {
                    _state.value = _state.value.copy(error = mapError(it))
                }
            }
        }
    }

    // Item actions save each change locally and send it to the server when online;
    // when offline the change is queued as a pending operation instead.
    fun addItem(name: String, qty: Int, note: String?) {
        // With no list selected, the item is dropped silently.
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            if (!_state.value.isOnline) {
                // Temporary negative id until the server assigns a real one
                val localId = -(System.currentTimeMillis() % 1_000_000).toInt() - 1
                db.itemDao().insert(
                    ItemEntity(
                        id = localId,
                        listId = listId,
                        name = name,
                        quantity = qty,
                        note = note,
                        checked = 0
                    )
                )
                _state.value = _state.value.copy(
                    items = _state.value.items + ItemDto(id = localId, name = name, quantity = qty, note = note, checked = 0)
                )
                // A null note is stored as an empty string. drainAndSync turns a blank note back
                // into null when replaying.
                enqueuePendingOp(
                    type = PendingOp.CREATE_ITEM,
                    listId = listId,
                    itemId = localId,
                    payload = JSONObject()
                        .put("name", name)
                        .put("quantity", qty)
                        .put("note", note ?: "")
                        .toString()
                )
                return@launch
            }
            runCatching {
                // The online path writes nothing locally. loadItems then pulls the server's copy,
                // with its real id.
                executeAuthorized(addItemRequest(listId, name, qty, note.orEmpty()))
            }.onSuccess {
                loadItems()
            }.onFailure { e ->
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun updateItem(itemId: Int, name: String, qty: Int, note: String?) {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The Room row is updated only if it exists. The state list is updated either way.
            db.itemDao().getById(itemId)?.let { db.itemDao().insert(it.copy(name = name, quantity = qty, note = note)) }
            _state.value = _state.value.copy(
                items = _state.value.items.map { if (it.id == itemId) it.copy(name = name, quantity = qty, note = note) else it }
            )
            // Items with a local (negative) id are not known to the server yet
            if (itemId < 0) return@launch
            // Offline edits of server items are queued with the full new values, so a later replay
            // does not depend on earlier queued updates.
            if (!_state.value.isOnline) {
                enqueuePendingOp(
                    type = PendingOp.UPDATE_ITEM,
                    listId = listId,
                    itemId = itemId,
                    payload = JSONObject()
                        .put("name", name)
                        .put("quantity", qty)
                        .put("note", note ?: "")
                        .toString()
                )
                return@launch
            }
            try {
                // A server failure shows an error but leaves the local edit in Room and the state.
                executeAuthorized { token -> AppViewModelUpdateItem(this@AppViewModel, listId, itemId, name, qty, note.orEmpty())(token) }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun toggleChecked(item: ItemDto, value: Boolean) {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // checked is kept as 1 or 0 in both Room and the DTO.
            db.itemDao().setChecked(item.id, if (value) 1 else 0)
            _state.value = _state.value.copy(items = _state.value.items.map { if (it.id == item.id) it.copy(checked = if (value) 1 else 0) else it })
            if (!_state.value.isOnline) {
                enqueuePendingOp(
                    type = PendingOp.TOGGLE_ITEM,
                    listId = listId,
                    itemId = item.id,
                    payload = JSONObject().put("checked", value).toString()
                )
                return@launch
            }
            runCatching {
                // Online failures are ignored here. The local value stays, and nothing is queued.
                executeAuthorized { token -> toggleCheckedRequest(listId, item, value, token) }
            }.onSuccess {
                loadLists()
            }
        }
    }

    fun deleteItem(itemId: Int) {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The row is removed locally first, whatever happens on the server.
            db.itemDao().deleteById(itemId)
            _state.value = _state.value.copy(items = _state.value.items.filter { it.id != itemId })
            
            if (itemId < 0) {
                // Negative id: drop the item's queued ops instead of calling the server
                db.pendingOpDao().deleteByItemId(itemId)
                // The count is re-read from Room rather than decremented, because an unknown
                // number of operations was just removed.
                _state.value = _state.value.copy(pendingOpsCount = db.pendingOpDao().count())
                return@launch
            }
            
            if (!_state.value.isOnline) {
                // A delete needs no fields, so the payload is an empty JSON object.
                enqueuePendingOp(type = PendingOp.DELETE_ITEM, listId = listId, itemId = itemId, payload = "{}")
                return@launch
            }
            
            runCatching {
                executeAuthorized { t -> deleteItem(t, listId, itemId) }
            }.onFailure { e ->
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun clearCheckedItems() {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The checked items are taken from the in-memory state, not from Room.
            val checkedItems = _state.value.items.filter { it.checked == 1 }
            if (checkedItems.isEmpty()) return@launch

            // Optimistic update in Room and State
            checkedItems.forEach { item ->
                db.itemDao().setChecked(item.id, 0)
            }
            // Mapping every item to checked=0 matches the rows changed above, since only checked
            // items differed.
            _state.value = _state.value.copy(
                items = _state.value.items.map { it.copy(checked = 0) }
            )

            if (!_state.value.isOnline) {
                // Offline mode - enqueue each toggle as uncheck
                checkedItems.forEach { item ->
                    enqueuePendingOp(
                        type = PendingOp.TOGGLE_ITEM,
                        listId = listId,
                        itemId = item.id,
                        payload = JSONObject().put("checked", false).toString()
                    )
                }
                return@launch
            }

            // coroutineScope suspends until the block and every coroutine it starts have finished,
            // so loadLists runs only after all server updates.
            coroutineScope(clearCheckedItemsAll(checkedItems, listId))
            loadLists()
        }
    }

    fun createCategory(name: String, color: String?, icon: String?) {
        requireOnline("Создание категории требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized(createCategoryRequest(name, color.orEmpty(), icon.orEmpty()))
            }
                .onSuccess {
                    // Both categories and lists are reloaded after a category change.
                    loadCategories()
                    loadLists()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun updateCategory(categoryId: Int, name: String, color: String?, icon: String?) {
        requireOnline("Редактирование категории требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { t -> AppViewModelUpdateCategory(this@AppViewModel, categoryId, name, color.orEmpty(), icon.orEmpty())(t) }
            }
                .onSuccess {
                    loadCategories()
                    loadLists()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun deleteCategory(categoryId: Int) {
        requireOnline("Удаление категории требует подключения к интернету") ?: return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> deleteCategory(bearer, categoryId) }
            }.onSuccess {
                loadCategories()
                loadLists()
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    error = mapError(error),
                )
            }
        }
    }

    fun loadShares() {
        val listId = _state.value.selectedListId ?: return
        // Offline, the shares already in the state are kept, and nothing is launched.
        if (!_state.value.isOnline) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> fetchShares(listId, bearer) }
            }.onSuccess { shares ->
                _state.value = _state.value.copy(
                    shares = shares,
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    error = mapError(error),
                    shares = emptyList(),
                )
            }
        }
    }

    fun createShare(email: String, role: String) {
        requireOnline("Управление доступом требует подключения к интернету") ?: return
        val listId = _state.value.selectedListId ?: return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // createShare with four arguments is an overload, not this method.
                executeAuthorized { bearer -> createShare(bearer, listId, email, role) }
            }.onSuccess {
                // On success the share list is re-fetched, instead of the reply being added
                // locally.
                loadShares()
            }.onFailure { error ->
                _state.value = _state.value.copy(error = mapError(error))
            }
        }
    }

    fun deleteShare(shareId: Int) {
        requireOnline("Управление доступом требует подключения к интернету") ?: return
        val listId = _state.value.selectedListId ?: return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> deleteShare(bearer, listId, shareId) }
            }.onSuccess {
                loadShares()
            }.onFailure { error ->
                _state.value = _state.value.copy(error = mapError(error))
            }
        }
    }

    fun loadInvite() {
        val listId = _state.value.selectedListId ?: return
        // A selected id missing from lists gives null here, which fails the owner check below and
        // clears the invite.
        val selected = _state.value.lists.find { it.id == listId }
        // Only the owner of the list can fetch its invite, and only while online
        if (selected?.access_role != "owner" || !_state.value.isOnline) {
            _state.value = _state.value.copy(invite = null)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> loadInvite(bearer, listId) }
            }.onSuccess { inviteDto ->
                _state.value = _state.value.copy(invite = inviteDto)
            }.onFailure {
                // Errors are not shown. The invite just becomes null.
                _state.value = _state.value.copy(invite = null)
            }
        }
    }

    fun createInvite(role: String) {
        requireOnline("Создание приглашения требует подключения к интернету") ?: return
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The reply is the new invite and replaces the one in the state.
            runCatching { executeAuthorized(createInviteRequest(listId, role)) }
                .onSuccess { invite ->
                    _state.value = _state.value.copy(
                        invite = invite,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun revokeInvite() {
        requireOnline("Отзыв приглашения требует подключения к интернету") ?: return
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { executeAuthorized { revokeInviteRequest(listId, it) } }
                .onSuccess {
                    _state.value = _state.value.copy(invite = null)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun handleInviteToken(token: String) {
        // Blank tokens are ignored without an error.
        if (token.isBlank()) return
        // Without a session token the invite is held in pendingJoinToken instead of being joined
        // now.
        if (_state.value.token == null) {
            // The held token stays until clearPendingJoinToken is called. Nothing here joins it
            // after sign-in.
            _state.value = _state.value.copy(pendingJoinToken = token)
            return
        }
        joinByInvite(token)
    }

    fun clearPendingJoinToken() {
        _state.value = _state.value.copy(pendingJoinToken = null)
    }

    fun joinByInvite(rawInput: String) {
        requireOnline("Вступление в список требует подключения к интернету") ?: return
        // Accepts a full invite link with a join= query parameter or a bare token.
        val token = runCatching {
            val uri = URL(rawInput)
            uri.query?.split("&")
                ?.firstOrNull { it.startsWith("join=") }
                ?.substringAfter("join=")
                ?: rawInput.trim()
        }.getOrElse { rawInput.trim() }

        // A link whose join= value is empty gives a blank token and this error.
        if (token.isBlank()) {
            _state.value = _state.value.copy(error = "Введите ссылку или токен")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The two-argument joinByInvite is an overload, not this method, so there is no
            // recursion.
            runCatching { executeAuthorized { joinByInvite(it, token) } }
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        success = "Вы присоединились к списку «${resp.list?.title.orEmpty()}»",
                    )
                    // Lists are synced before selecting the joined list, so selectList finds it in
                    // state.lists.
                    syncFromServer()
                    resp.list?.let { selectList(it.id) }
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun updateProfile(name: String?, currentPassword: String?, newPassword: String?) {
        requireOnline("Редактирование профиля требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Null fields are sent as empty strings.
            runCatching { executeAuthorized { AppViewModelUpdateProfile(this@AppViewModel, name.orEmpty(), currentPassword.orEmpty(), newPassword.orEmpty())(it) } }
                .onSuccess {
                    // The name is stored locally only when it is not blank after trimming. A
                    // password-only change keeps the old name.
                    val cleanName = name?.trim()?.takeIf { it.isNotBlank() }
                    if (cleanName != null) {
                        _state.value.user?.copy(name = cleanName)?.let {
                            sessionStore.saveUser(it)
                            _state.value = _state.value.copy(user = it, success = "Профиль обновлён")
                        }
                    } else {
                        _state.value = _state.value.copy(success = "Профиль обновлён")
                    }
                }
                .onFailure { e -> _state.value = _state.value.copy(error = mapError(e)) }
        }
    }

    /**
     * Pulls lists and categories from the server into the local database and the UI state,
     * then refreshes the items of the selected list. Failures are silently ignored.
     */
    private suspend fun syncFromServer() {
        // The steps run in order, and any failure stops the remaining ones without a message.
        // Lists and categories are separate authorized calls, and each may refresh the tokens.
        runCatching {
            val remoteLists = executeAuthorized { token -> repo.lists(token).lists }
            db.listDao().replaceAll(remoteLists.map { it.toEntity() })

            val remoteCategories = executeAuthorized { token -> repo.categories(token).categories }
            db.categoryDao().replaceAll(remoteCategories.map { it.toEntity() })
            _state.value = _state.value.copy(lists = remoteLists, categories = remoteCategories)

            // Items are fetched only for the list selected once the sync has finished.
            _state.value.selectedListId?.let { syncItems(it) }
        }
    }

    private suspend fun syncItems(listId: Int) {
        // Errors are swallowed, so the cached items stay in the state.
        runCatching {
            val remoteItems = executeAuthorized { token -> repo.items(token, listId).items }
            db.itemDao().replaceForList(listId, remoteItems.map { it.toEntity(listId) })
            _state.value = _state.value.copy(items = remoteItems)
        }
    }

    /**
     * Sends the queued offline operations to the server, drops the ones that went
     * through, stores the remaining count in the state and then syncs from the server.
     */
    internal suspend fun drainAndSync() {
        // Operations are replayed in the order getAll returns them.
        val ops = db.pendingOpDao().getAll()
        if (ops.isNotEmpty()) {
            // The syncing flag is set only when there is something to replay.
            _state.value = _state.value.copy(syncing = true)
            for (op in ops) {
                // Each operation has its own runCatching, so one failure does not stop the rest. A
                // failed operation stays queued for the next reconnect.
                val ok = runCatching {
                    when (op.type) {
                        PendingOp.DELETE_ITEM -> {
                            executeAuthorized { token ->
                                repo.deleteItem(token, op.listId, op.itemId)
                            }
                        }
                        PendingOp.TOGGLE_ITEM -> {
                            val json = JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.setChecked(token, op.listId, op.itemId, json.getBoolean("checked"))
                            }
                        }
                        PendingOp.UPDATE_ITEM -> {
                            val json = JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.updateItem(token, op.listId, op.itemId, json.getString("name"), json.getInt("quantity"), json.optString("note").ifBlank { null })
                            }
                        }
                        PendingOp.CREATE_ITEM -> {
                            val json = JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.createItem(token, op.listId, json.getString("name"), json.getInt("quantity"), json.optString("note").ifBlank { null })
                            }
                            // After the server creates the item, the row with the negative local
                            // id is deleted. The server copy arrives with the sync at the end.
                            db.itemDao().deleteById(op.itemId)
                        }
                        else -> Unit
                    }
                }
                if (ok.isSuccess) {
                    db.pendingOpDao().delete(op)
                }
            }
            // The remaining count is re-read from Room. For example, 3 queued and 1 failed gives
            // 1.
            val remaining = db.pendingOpDao().count()
            _state.value = _state.value.copy(pendingOpsCount = remaining, syncing = false)
        }

        // The server sync runs even when the queue was empty.
        syncFromServer()
    }

    private suspend fun enqueuePendingOp(
        type: String,
        listId: Int,
        itemId: Int,
        payload: String
    ) {
        // The operation gets no id here. Room assigns it, which lets delete(op) find the row
        // later.
        db.pendingOpDao().insert(
            PendingOpEntity(
                type = type,
                listId = listId,
                itemId = itemId,
                payload = payload
            )
        )
        // The counter is incremented in memory rather than re-read from Room.
        _state.value = _state.value.copy(pendingOpsCount = _state.value.pendingOpsCount + 1)
    }

    private fun connectRealtime(jwtToken: String, listId: Int) {
        // Asking again for the list already connected does nothing. Any other status, such as
        // "Connecting...", leads to a fresh connect.
        if (wsListId == listId && _state.value.rtStatus == "Connected") return
        wsReconnectJob?.cancel()
        wsReconnectDelay = 2_000L
        // The new generation is taken before the old socket is closed. Retries tied to the old
        // socket then see a stale generation.
        val gen = ++wsGeneration
        webSocket?.close(1000, null)
        // wsListId is cleared here. The check above only matches once it is set again for the new
        // socket.
        wsListId = null
        _state.value = _state.value.copy(rtStatus = "Connecting...")
        doConnect(jwtToken, listId, gen)
    }

    private fun doConnect(jwtToken: String, listId: Int, generation: Int) {
        val request = Request.Builder().url(ApiClient.wsUrl).build()
        // The listener receives the token, the list, the generation and this view model, so it can
        // report back and call scheduleReconnect.
        webSocket = ApiClient.wsClient.newWebSocket(request, AppViewModelSocketListener(jwtToken, listId, generation, this))
    }

    internal fun scheduleReconnect(jwtToken: String, listId: Int, generation: Int) {
        // Each call replaces the stored job. Only the latest one can be cancelled through
        // wsReconnectJob.
        wsReconnectJob = viewModelScope.launch(Dispatchers.IO) {
            delay(wsReconnectDelay)
            // The delay is doubled after the wait, so the next retry waits longer even if this one
            // is skipped.
            wsReconnectDelay = (wsReconnectDelay * 2).coerceAtMost(60_000L)
            // A retry is dropped when a newer connection exists or another list is selected.
            // Offline it is also dropped, and nothing reschedules it here.
            if (generation == wsGeneration && _state.value.selectedListId == listId) {
                // Не переподключаемся если нет сети
                if (_state.value.isOnline) {
                    doConnect(jwtToken, listId, generation)
                }
            }
        }
    }

    internal suspend fun <T> executeAuthorized(block: suspend (String) -> T): T {
        // The state token is preferred. A blank one falls back to the stored token, which is then
        // copied into the state for later calls.
        var authToken = _state.value.token?.trim().orEmpty()
        if (authToken.isBlank()) {
            authToken = sessionStore.getAccessToken()?.trim().orEmpty()
            if (authToken.isBlank()) error("Не выполнен вход")
            _state.value = _state.value.copy(token = authToken)
        }
        return try {
            // block always receives the "Bearer " prefix.
            block("Bearer $authToken")
        } catch (e: HttpException) {
            // Only a 401 leads to a refresh. Other HTTP errors and non-HTTP exceptions propagate
            // unchanged.
            if (e.code() != 401) throw e
            authToken = refreshAccessToken()
            // The retry happens exactly once. A second 401 propagates to the caller.
            block("Bearer $authToken")
        }
    }

    private suspend fun refreshAccessToken(): String {
        val refreshToken = sessionStore.getRefreshToken()?.trim().orEmpty()
        // With no refresh token, the session is cleared, the state is reset with an expiry
        // message, and the thrown error makes the caller's call fail.
        if (refreshToken.isBlank()) {
            sessionStore.clear()
            _state.value = UiState(
                isOnline = networkMonitor.isOnline(),
                error = "Сессия истекла. Войдите снова."
            )
            error("Нет refresh token")
        }

        // A refresh that the server refuses counts as a reply without tokens, unless another call
        // has refreshed meanwhile: the refresh token sent was then used up, and the new pair stands.
        val refreshed = try {
            repo.refresh(refreshToken)
        } catch (e: HttpException) {
            // If the stored refresh token differs from the one sent, another call refreshed in the
            // meantime, so its stored access token is returned instead of signing out.
            if (sessionStore.getRefreshToken() != refreshToken) return sessionStore.getAccessToken().orEmpty()
            // An empty AuthResp has blank tokens, so the check below clears the session.
            AuthResp()
        }
        // access_token is preferred, then token. A missing value counts as blank.
        val accessToken = (refreshed.access_token ?: refreshed.token ?: "").trim()
        val refreshTokenNew = (refreshed.refresh_token ?: "").trim()
        if (accessToken.isBlank() || refreshTokenNew.isBlank()) {
            sessionStore.clear()
            _state.value = UiState(
                isOnline = networkMonitor.isOnline(),
                error = "Сессия истекла. Войдите снова."
            )
            error("Невалидный ответ refresh")
        }

        // Both new tokens are stored before the state is updated, so a concurrent refresh can
        // detect the change at the comparison above.
        sessionStore.saveTokens(accessToken, refreshTokenNew)
        _state.value = _state.value.copy(token = accessToken)
        return accessToken
    }

    /**
     * Returns null when no one is signed in, and then no realtime connection is made.
     */
    private fun auth(): String? = _state.value.token?.let { "Bearer $it" }

    // Returns null and shows the message when offline.
    private fun requireOnline(message: String): Unit? {
        // The Unit? return type lets callers write `?: return` to leave when offline.
        if (_state.value.isOnline) return Unit
        _state.value = _state.value.copy(error = message)
        return null
    }

    private fun mutate(update: (UiState) -> UiState) {
        _state.value = update(_state.value)
    }

    private fun mapError(e: Throwable): String {
        return when (e) {
            is HttpException -> {
                // Reading the error body may fail or return null. In either case the code below
                // falls back to the status text.
                val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                // A JSON body with an "error" string gives that text. A non-JSON body or a missing
                // key gives "Ошибка" plus the status code, for example "Ошибка 500".
                runCatching { body?.let { JSONObject(it).getString("error") } }.getOrNull()
                    ?: "Ошибка ${e.code()}"
            }
            else -> e.message ?: "Неизвестная ошибка"
        }
    }

    override fun onCleared() {
        // The pending reconnect is cancelled and the socket closed before the scope is torn down,
        // so no socket stays open after the view model is gone.
        wsReconnectJob?.cancel()
        webSocket?.close(1000, null)
        super.onCleared()
    }
}
