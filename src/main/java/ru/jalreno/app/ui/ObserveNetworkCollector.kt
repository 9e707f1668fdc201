/*
 * Collects online flags into the view model's state, keeping every other field through copy. When
 * the flag turns from offline to online while a token is set, it launches drainAndSync on the IO
 * dispatcher in viewModelScope.
 */
package ru.jalreno.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class ObserveNetworkCollector(
    private val model: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Read before the write, so a repeated true emission does not start another sync.
        val wasOnline = model._state.value.isOnline
        model._state.value = model._state.value.copy(isOnline = value)
        // Sync pending changes when a logged-in user comes back online
        if (value && !wasOnline && model._state.value.token != null) {
            model.viewModelScope.launch(Dispatchers.IO) { model.drainAndSync() }
        }
    }
}
