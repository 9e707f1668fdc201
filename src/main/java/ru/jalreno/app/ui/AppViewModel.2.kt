package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor

class AppViewModel(
    private val repo: ShoppingRepository,
    private val sessionStore: SessionStore,
    private val db: AppDatabase,
    private val networkMonitor: NetworkMonitor
) : ViewModel() {

    private val _state = MutableStateFlow(UiState(isOnline = networkMonitor.isOnline()))

    private var webSocket: WebSocket? = null
    private var wsReconnectJob: Job? = null
    private var wsGeneration = 0
    private var wsListId: Int? = null

    fun login(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(isLoading = true, error = null, devVerifyLink = null)
            try {
                val resp = repo.login(email, password)
                // Falls back to the token field when access_token is absent; both values are
                // trimmed, so whitespace-only counts as missing.
                val access = resp.access_token ?: resp.token
                val refresh = resp.refresh_token

                val accessToken = access.orEmpty().trim()
                val refreshToken = refresh.orEmpty().trim()

                // Login fails without a usable access token and refresh token; nothing is stored
                // in that case.
                if (accessToken.isBlank()) {
                    _state.value = _state.value.copy(error = "Сервер не вернул токен", isLoading = false)
                    return@launch
                }

                if (refreshToken.isBlank()) {
                    _state.value = _state.value.copy(error = "Сервер не вернул refresh token", isLoading = false)
                    return@launch
                }

                sessionStore.saveTokens(accessToken, refreshToken)
                val me = executeAuthorized { token -> repo.me("Bearer $token") }
                sessionStore.saveUser(me.user)

                // Drop data cached for the previous account
                db.listDao().deleteAll()
                db.itemDao().deleteByList(-1)
                db.categoryDao().deleteAll()
                db.pendingOpDao().deleteAll()

                _state.value = _state.value.copy(
                    accessToken = accessToken,
                    currentUser = me.user,
                    isLoading = false,
                    error = null
                )
                syncFromServer()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = mapError(e), isLoading = false)
            }
        }
    }

    fun register(name: String, email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(isLoading = true, error = null, devVerifyLink = null)
            try {
                val resp = repo.register(name, email, password)
                _state.value = _state.value.copy(
                    isLoading = false,
                    devVerifyLink = resp.message ?: "Проверьте email и подтвердите регистрацию."
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = mapError(e), isLoading = false)
            }
        }
    }

    fun logout() {
        wsReconnectJob?.cancel()
        // Bumped together with cancelling the reconnect job, before the socket is closed.
        wsGeneration++
        webSocket?.close(1000, null)
        // Read the refresh token before clear() runs below, which would otherwise leave nothing to
        // revoke on the server.
        val refreshToken = sessionStore.getRefreshToken()?.trim().orEmpty()
        if (refreshToken.isNotBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                // Server logout is best-effort: any failure is swallowed, and local sign-out goes
                // ahead either way.
                runCatching { repo.logout(refreshToken) }
            }
        }
        // This runs on IO while sessionStore.clear() and the state reset happen at once, so they
        // can finish before these deletes do.
        viewModelScope.launch(Dispatchers.IO) {
            db.listDao().deleteAll()
            db.categoryDao().deleteAll()
            db.pendingOpDao().deleteAll()
        }
        sessionStore.clear()
        wsListId = null
        // Replaces the whole state, keeping only the current connectivity flag.
        _state.value = UiState(isOnline = networkMonitor.isOnline())
    }

}
