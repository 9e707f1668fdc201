package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.repository.ShoppingRepository

class AppViewModel(
    private val repo: ShoppingRepository,
    private val db: AppDatabase,
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())

    /**
     * Sends the queued offline operations to the server, drops the ones that went
     * through, stores the remaining count in the state and then syncs from the server.
     */
    private suspend fun drainAndSync() {
        val ops = db.pendingOpDao().getAll()
        if (ops.isNotEmpty()) {
            _state.value = _state.value.copy(isOfflineMode = true)
            for (op in ops) {
                // A failed op, such as a network error or a missing payload key, stays queued and
                // the loop moves on to the next one.
                val ok = runCatching {
                    when (op.type) {
                        "DELETE_ITEM" -> {
                            executeAuthorized { token ->
                                repo.deleteItem(token, op.listId, op.itemId)
                            }
                        }
                        "TOGGLE_ITEM" -> {
                            val json = org.json.JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.setChecked(token, op.listId, op.itemId, json.getBoolean("checked"))
                            }
                        }
                        "UPDATE_ITEM" -> {
                            // A missing or blank note is sent as null.
                            val json = org.json.JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.updateItem(token, op.listId, op.itemId, json.getString("name"), json.getInt("quantity"), json.optString("note").ifBlank { null })
                            }
                        }
                        "CREATE_ITEM" -> {
                            val json = org.json.JSONObject(op.payload)
                            executeAuthorized { token ->
                                repo.createItem(token, op.listId, json.getString("name"), json.getInt("quantity"), json.optString("note").ifBlank { null })
                            }
                            // The local copy is dropped only after the server accepts the create,
                            // and the server's item comes back in syncFromServer. If createItem
                            // throws, this is skipped and the op stays queued.
                            db.itemDao().deleteById(op.itemId)
                        }
                        else -> Unit
                    }
                }
                // Unknown op types fall through to else, count as success and are removed.
                if (ok.isSuccess) {
                    db.pendingOpDao().delete(op)
                }
            }
            val remaining = db.pendingOpDao().count()
            _state.value = _state.value.copy(pendingOpsCount = remaining, isOfflineMode = false)
        }

        // Runs even when the queue was empty.
        syncFromServer()
    }

}
