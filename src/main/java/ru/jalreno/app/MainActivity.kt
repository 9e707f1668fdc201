package ru.jalreno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.sync.NetworkMonitor
import ru.jalreno.app.ui.AppScreen
import ru.jalreno.app.ui.AppViewModel
import ru.jalreno.app.ui.AppViewModelFactory

/**
 * The app's one activity: builds the view model over the session, the cache and the network
 * monitor, hands an invite link it was opened with (…?join=TOKEN) to the view model, and shows
 * the app screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = AppViewModelFactory(SessionStore(this), AppDatabase.getInstance(this), NetworkMonitor(this))
        val vm = ViewModelProvider(this, factory)[AppViewModel::class.java]
        if (savedInstanceState == null) intent?.data?.let { vm.handleInviteToken(it.toString()) }
        setContent { AppScreen(vm) }
    }
}
