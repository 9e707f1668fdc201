package ru.jalreno.app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.remote.ApiClient
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor
import ru.jalreno.app.stub.StubBackend
import ru.jalreno.app.ui.AppViewModel
import ru.jalreno.app.ui.AppViewModelFactory

/** One stub backend for the test JVM; the app's backend setting points at it before ApiClient is built. */
object TestBackend {
    val stub: StubBackend = StubBackend().apply {
        start()
        System.setProperty("jalreno.backend", url)
    }
    val repo: ShoppingRepository by lazy { ShoppingRepository(ApiClient.api) }
    private val counter = AtomicInteger()

    /** Registers a new user on the stub and returns (email, password). */
    fun newUser(name: String = "Анна"): Pair<String, String> {
        val email = "user${counter.incrementAndGet()}-${System.nanoTime()}@example.test"
        runBlocking { repo.register(name, email, "secret1") }
        return email to "secret1"
    }

    /** "Bearer <token>" of a fresh login, for setting up data as another device would. */
    fun bearer(user: Pair<String, String>): String = runBlocking { "Bearer " + repo.login(user.first, user.second).access_token }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The view model as the app builds it: through AppViewModelFactory, owned by a store the test clears. */
fun newViewModel(store: ViewModelStore): AppViewModel {
    TestBackend.stub
    val factory = AppViewModelFactory(SessionStore(context), AppDatabase.getInstance(context), NetworkMonitor(context))
    return ViewModelProvider(store, factory)[AppViewModel::class.java]
}

/** Waits until the view model's own coroutines are done (its network observer runs on). */
fun AppViewModel.settle() = waitFor("the view model to settle") { viewModelScope.coroutineContext.job.children.count { it.isActive } <= 1 }

/** Runs the main looper and waits until the condition holds. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
