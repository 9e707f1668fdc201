package ru.jalreno.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import retrofit2.HttpException
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.entity.PendingOpEntity
import ru.jalreno.app.data.remote.ApiClient
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor

class AppViewModel(app: Application) : ViewModel() {
    internal val repo = ShoppingRepository(app)
    private val sessionStore = SessionStore(app)
    private val db = AppDatabase.getInstance(app)
    private val networkMonitor = NetworkMonitor(app)

    internal val _state = MutableStateFlow(UiState(isOnline = networkMonitor.isOnline()))
    private var webSocket: WebSocket? = null
    internal var wsListId: Int? = null
    internal var wsReconnectDelay = 2_000L
    private var wsReconnectJob: Job? = null
    internal var wsGeneration = 0

        private suspend fun enqueuePendingOp(
        type: String,
        listId: Int,
        itemId: Int,
        payload: String
    ) {
        db.pendingOpDao().insert(
            PendingOpEntity(
                type = type,
                listId = listId,
                itemId = itemId,
                payload = payload
            )
        )
        // The counter goes up only after the insert succeeds.
        _state.value = _state.value.copy(pendingOpsCount = _state.value.pendingOpsCount + 1)
    }

        private fun connectRealtime(jwtToken: String, listId: Int) {
        // Already connected to this list, so keep the current socket and its backoff state.
        if (wsListId == listId && _state.value.rtStatus == "Connected") return
        wsReconnectJob?.cancel()
        wsReconnectDelay = 2_000L
        // Each connect gets a new generation. A pending reconnect from an older socket then fails
        // the check in scheduleReconnect and does nothing.
        val gen = ++wsGeneration
        webSocket?.close(1000, null)
        wsListId = null
        _state.value = _state.value.copy(rtStatus = "Connecting...")
        doConnect(jwtToken, listId, gen)
    }

        private fun doConnect(jwtToken: String, listId: Int, generation: Int) {
        val request = Request.Builder().url("wss://shoplist.example/ws").build()
        webSocket = ApiClient.wsClient.newWebSocket(request, ConnectListener(jwtToken, listId, generation, this))
    }

        internal fun scheduleReconnect(jwtToken: String, listId: Int, generation: Int) {
        wsReconnectJob = viewModelScope.launch(Dispatchers.IO) {
            delay(wsReconnectDelay)
            // Backoff doubles after each wait up to a 60 s cap: 2 s, 4 s, 8s … 32 s, then 60 s.
            // connectRealtime resets it to 2 s.
            wsReconnectDelay = (wsReconnectDelay * 2).coerceAtMost(60_000L)
            // Skip when a newer connect has started or the user has switched to another list.
            if (generation == wsGeneration && _state.value.selectedListId == listId) {
                // Не переподключаемся если нет сети
                if (_state.value.isOnline) {
                    doConnect(jwtToken, listId, generation)
                }
            }
        }
    }

        internal suspend fun <T> executeAuthorized(block: suspend (String) -> T): T {
        // Prefer the in-memory token. Fall back to the stored one and cache it in state.
        var authToken = _state.value.token?.trim().orEmpty()
        if (authToken.isBlank()) {
            authToken = sessionStore.getAccessToken()?.trim().orEmpty()
            if (authToken.isBlank()) error("Не выполнен вход")
            _state.value = _state.value.copy(token = authToken)
        }
        return try {
            block("Bearer $authToken")
        } catch (e: HttpException) {
            // Only a 401 triggers a refresh, with exactly one retry. A second 401, or any other
            // error, reaches the caller.
            if (e.code() != 401) throw e
            authToken = refreshAccessToken()
            block("Bearer $authToken")
        }
    }

        private suspend fun refreshAccessToken(): String {
        val refreshToken = sessionStore.getRefreshToken()?.trim().orEmpty()
        if (refreshToken.isBlank()) {
            sessionStore.clear()
            // Replace the whole state to log out. Only the online flag is kept.
            _state.value = UiState(
                isOnline = networkMonitor.isOnline(),
                errorMessage = "Сессия истекла. Войдите снова."
            )
            error("Нет refresh token")
        }

        val refreshed = repo.refresh(refreshToken)
        // Accept either access_token or token. Both the access and refresh tokens must be
        // non-blank, or the session is dropped.
        val accessToken = (refreshed.access_token ?: refreshed.token ?: "").trim()
        val refreshTokenNew = (refreshed.refresh_token ?: "").trim()
        if (accessToken.isBlank() || refreshTokenNew.isBlank()) {
            sessionStore.clear()
            _state.value = UiState(
                isOnline = networkMonitor.isOnline(),
                errorMessage = "Сессия истекла. Войдите снова."
            )
            error("Невалидный ответ refresh")
        }

        sessionStore.saveTokens(accessToken, refreshTokenNew)
        _state.value = _state.value.copy(token = accessToken)
        return accessToken
    }

        private fun auth(): String? = _state.value.token?.let { "Bearer $it" }

        // Returns null and shows the message when offline.
        private fun requireOnline(message: String): Unit? {
        if (_state.value.isOnline) return Unit
        _state.value = _state.value.copy(errorMessage = message)
        return null
    }

        private fun mutate(update: (UiState) -> UiState) {
        _state.value = update(_state.value)
    }

        private fun mapError(e: Throwable): String {
        return when (e) {
            is HttpException -> {
                val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                // Use the server's JSON "error" field when it parses; otherwise fall back to
                // "Ошибка <code>".
                runCatching { body?.let { JSONObject(it).getString("error") } }.getOrNull()
                    ?: "Ошибка ${e.code()}"
            }
            else -> e.message ?: "Неизвестная ошибка"
        }
    }

        override fun onCleared() {
        wsReconnectJob?.cancel()
        webSocket?.close(1000, null)
        super.onCleared()
    }
}
