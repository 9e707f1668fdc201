package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    fun deleteCategory(categoryId: Int) {
        requireOnline("Удаление категории требует подключения к интернету") ?: return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> deleteCategoryBlock(categoryId, bearer) }
            }.onSuccess {
                // Lists are refreshed as well as categories after the delete.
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
        // When offline or nothing is selected, existing shares are left unchanged; only a failed
        // load empties them.
        if (!_state.value.isOnline) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> loadSharesBlock(listId, bearer) }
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
        // The list id is read before launching, so the share goes to the list selected at call
        // time even if the selection changes meanwhile.
        val listId = _state.value.selectedListId ?: return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> createShareBlock(listId, email, role, bearer) }
            }.onSuccess {
                // This reloads for whatever list is selected now, which may differ from the listId
                // captured above.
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
                executeAuthorized { bearer -> deleteShareBlock(listId, shareId, bearer) }
            }.onSuccess {
                loadShares()
            }.onFailure { error ->
                _state.value = _state.value.copy(error = mapError(error))
            }
        }
    }

    fun loadInvite() {
        val listId = _state.value.selectedListId ?: return
        val selected = _state.value.lists.find { it.id == listId }
        // Only the owner of the list can fetch its invite, and only while online
        if (selected?.access_role != "owner" || !_state.value.isOnline) {
            // A selected id missing from lists also counts as not owner, so any earlier invite is
            // cleared here.
            _state.value = _state.value.copy(invite = null)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { bearer -> loadInviteBlock(listId, bearer) }
            }.onSuccess { inviteDto ->
                _state.value = _state.value.copy(invite = inviteDto)
            }.onFailure {
                // Unlike the other calls, a failed invite fetch only clears the invite and sets no
                // error.
                _state.value = _state.value.copy(invite = null)
            }
        }
    }
}
