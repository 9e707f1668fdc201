package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.toDto
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor

class AppViewModel(
    private val repo: ShoppingRepository,
    private val sessionStore: SessionStore,
    private val db: AppDatabase,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var webSocket: WebSocket? = null

    private var wsReconnectJob: Job? = null

    private var wsGeneration = 0
    private var wsListId: Int? = null

    /**
     * Milliseconds.
     */
    private var wsReconnectDelay = 2000L

    init {
        observeNetwork()
        restoreSession()
    }
    private fun observeNetwork() {
        viewModelScope.launch {
            networkMonitor.networkState.collect { isOnline ->
                val wasOffline = !_state.value.isOnline
                // Must stay after the previous flag is read above; written first, the
                // offline-to-online transition would never be detected.
                _state.value = _state.value.copy(isOnline = isOnline)
                if (isOnline && wasOffline) {
                    // Without a stored token, this emission ends here and nothing is synced.
                    val token = sessionStore.getAccessToken() ?: return@collect
                    _state.value = _state.value.copy(error = null)
                    syncFromServer()
                    // The socket is reopened only when a list detail is open; otherwise only the
                    // server sync runs.
                    val listId = _state.value.detail?.id ?: return@collect
                    syncOpen()
                    connectWebSocket(token, listId)
                }
                if (!isOnline) {
                    // The pending reconnect and the socket are dropped together while offline.
                    wsReconnectJob?.cancel()
                    wsReconnectJob = null
                    // 1000 is the WebSocket normal-closure code.
                    webSocket?.close(1000, "offline")
                    webSocket = null
                }
            }
        }
    }

    private fun restoreSession() {
        // A missing or whitespace-only token counts as no session, and nothing is restored.
        val token = sessionStore.getAccessToken()?.trim().orEmpty()
        if (token.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val cachedLists = db.listDao().getAll().map { it.toDto() }
            val cachedCategories = db.categoryDao().getAll().map { it.toDto() }
            val pendingCount = db.pendingOpDao().count()
            val hasCache = cachedLists.isNotEmpty()
            // Show the loading state only when there is nothing cached to display and the server can be reached.
            _state.value = _state.value.copy(
                loading = !hasCache && networkMonitor.isOnline(),
                token = token,
                user = sessionStore.getUser(),
                lists = cachedLists,
                categories = cachedCategories,
                isOnline = networkMonitor.isOnline(),
                pendingOpCount = pendingCount,
            )

            // Offline, the cached lists and the stored user stay as shown.
            if (!networkMonitor.isOnline()) return@launch
            // A failure here keeps the session when cached lists exist.
            runCatching { executeAuthorized { repo.fetchMe(it) } }
                .onSuccess { response ->
                    sessionStore.saveUser(response.user)
                    _state.value = _state.value.copy(user = response.user, loading = false)
                    syncFromServer()
                }
                .onFailure {
                    _state.value = _state.value.copy(loading = false)
                    // Without cached data there is nothing to show, so the session is dropped.
                    if (!hasCache) {
                        sessionStore.clear()
                        // Resets every field to its default, including token and user.
                        _state.value = UiState()
                    }
                }
        }
    }
}
