package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.jalreno.app.data.local.SessionStore
import java.net.URL

class AppViewModel(
    private val sessionStore: SessionStore,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    fun createInvite(role: String) {
        // A null result stops the call before any request is made.
        requireOnline("Создание приглашения требует подключения к интернету") ?: return
        // With no list selected this does nothing and sets no error.
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { executeAuthorized { createInviteRequest(listId, role) } }
                .onSuccess { invite ->
                    _state.value = _state.value.copy(
                        inviteCreated = invite,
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
            runCatching { executeAuthorized { revokeInviteRequest(listId) } }
                .onSuccess {
                    // The invite is no longer valid after revoking, so it stops being shown.
                    _state.value = _state.value.copy(inviteCreated = null)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun handleInviteToken(token: String) {
        if (token.isBlank()) return
        // Without a session token the invite is held in pendingInviteToken instead of being joined
        // now.
        if (_state.value.token == null) {
            _state.value = _state.value.copy(pendingInviteToken = token)
            return
        }
        joinByInvite(token)
    }

    fun clearPendingJoinToken() {
        _state.value = _state.value.copy(pendingInviteToken = null)
    }

    fun joinByInvite(rawInput: String) {
        requireOnline("Вступление в список требует подключения к интернету") ?: return
        // Accepts a full invite link with a join= query parameter or a bare token.
        val token = runCatching {
            // A bare token makes URL() throw, so getOrElse falls back to the trimmed input. A link
            // without a join= parameter also yields the whole trimmed input. For a query
            // "a=1&join=abc" the token is "abc", taken as written with no decoding.
            val uri = URL(rawInput)
            uri.query?.split("&")
                ?.firstOrNull { it.startsWith("join=") }
                ?.substringAfter("join=")
                ?: rawInput.trim()
        }.getOrElse { rawInput.trim() }

        if (token.isBlank()) {
            _state.value = _state.value.copy(error = "Введите ссылку или токен")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching { executeAuthorized { joinInviteRequest(token) } }
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        info = "Вы присоединились к списку «${resp.list?.title.orEmpty()}»",
                    )
                    // The list is reloaded before it is selected, so the newly joined list is
                    // among the loaded lists.
                    loadLists()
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
            runCatching { executeAuthorized { updateProfileRequest(name, currentPassword, newPassword) } }
                .onSuccess {
                    // A blank name counts as no name change; the stored user is only rewritten
                    // when a real name was sent.
                    val cleanName = name?.trim()?.takeIf { it.isNotBlank() }
                    if (cleanName != null) {
                        _state.value.user?.copy(name = cleanName)?.let {
                            sessionStore.saveUser(it)
                            _state.value = _state.value.copy(user = it, info = "Профиль обновлён")
                        }
                    } else {
                        _state.value = _state.value.copy(info = "Профиль обновлён")
                    }
                }
                .onFailure { e -> _state.value = _state.value.copy(error = mapError(e)) }
        }
    }
}
