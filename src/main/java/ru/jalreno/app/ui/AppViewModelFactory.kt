/*
 * Supplies the ViewModelProvider with AppViewModel instances, each given a new ShoppingRepository
 * over ApiClient.api plus the factory's session store, database and network monitor.
 */
package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.remote.ApiClient
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor

class AppViewModelFactory(
    private val sessionStore: SessionStore,
    private val db: AppDatabase,
    private val networkMonitor: NetworkMonitor,
) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted, so every request yields an AppViewModel cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AppViewModel(ShoppingRepository(ApiClient.api), sessionStore, db, networkMonitor) as T
}
