/*
 * Drives AppViewModel under Robolectric against the TestBackend repository, the AppDatabase from
 * context and SessionStore. The tests cover login, restoring from the cache, queued offline item
 * changes, actions that need the network, refreshing the token, joining by invite and the socket
 * listener. Each test creates its view models through newViewModel with this class's
 * ViewModelStore and calls settle() after an action before it reads vm.state. The assertions then
 * check the server through repo, and local storage through db and SessionStore, to confirm what
 * the view model has sent or saved.
 */
package ru.jalreno.app.ui

import androidx.lifecycle.ViewModelStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.jalreno.app.TestBackend
import ru.jalreno.app.context
import ru.jalreno.app.data.local.SessionStore
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.entity.ListEntity
import ru.jalreno.app.data.remote.Api
import ru.jalreno.app.data.repository.ShoppingRepository
import ru.jalreno.app.data.sync.NetworkMonitor
import ru.jalreno.app.newViewModel
import ru.jalreno.app.setOnline
import ru.jalreno.app.settle
import ru.jalreno.app.waitFor

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Every view model made by newViewModel is kept here, so store.clear() calls onCleared on all
     * of them, both after each test and in the middle of the restore test.
     */
    private val store = ViewModelStore()
    private val repo = TestBackend.repo
    private val db = AppDatabase.getInstance(context)

    @After
    fun clear() = store.clear()

    /**
     * The default argument registers a new account on each call, so two calls in one test give two
     * separate users, as in the owner and guest of the join test. The email assertion makes a test
     * fail at this point if login does not fill state.user.
     */
    private fun loggedIn(user: Pair<String, String> = TestBackend.newUser()): AppViewModel {
        val vm = newViewModel(store)
        vm.login(user.first, user.second)
        vm.settle()
        assertEquals(user.first, vm.state.value.user?.email)
        return vm
    }

    /**
     * The id is found as the first list whose title matches, so titles must be unique within one
     * account for this to return the list just created.
     */
    private fun AppViewModel.openNewList(title: String): Int {
        createList(title, null, null)
        settle()
        val id = state.value.lists.first { it.title == title }.id
        selectList(id)
        settle()
        return id
    }

    @Test
    fun loginStoresTheSessionAndDropsThePreviousAccountsCache() {
        // This seeds a cached list under an id the new account never gets. The final isEmpty check
        // then passes only if login cleared the list table.
        runBlocking { db.listDao().replaceAll(listOf(ListEntity(id = 999_999, title = "Чужой список"))) }
        val user = TestBackend.newUser("Борис")
        val vm = loggedIn(user)
        val session = SessionStore(context)
        assertEquals(user.first, session.getUser()!!.email)
        assertEquals(vm.state.value.token, session.getAccessToken())
        assertTrue(runBlocking { db.listDao().getAll() }.isEmpty())
    }

    @Test
    fun loginWithoutATokenInTheReplyIsAnError() {
        // The single queued reply is "{}", so the login response has no access_token field.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("{}")); start() }
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val api = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(MoshiConverterFactory.create(moshi))
            .build().create(Api::class.java)
        // This view model is built by hand so it talks to the MockWebServer and not to
        // TestBackend. It is not in store, so clear() never reaches it.
        val vm = AppViewModel(ShoppingRepository(api), SessionStore(context), db, NetworkMonitor(context))
        vm.login("a@example.test", "secret1")
        waitFor("error") { vm.state.value.error != null }
        assertEquals("Сервер не вернул токен", vm.state.value.error)
        // A login that failed must leave no access token behind in SessionStore.
        assertNull(SessionStore(context).getAccessToken())
        server.shutdown()
    }

    @Test
    fun restoreShowsTheCacheFirstThenSyncsWhenOnline() {
        val user = TestBackend.newUser()
        loggedIn(user).openNewList("Дача")
        // Clearing the store ends the first view model, so the restored one starts only from the
        // saved session and the cached lists.
        store.clear()
        // This list exists only on the server. The cache shows 1 list while offline and 2 once the
        // view model is online and has synced.
        runBlocking { repo.createList(TestBackend.bearer(user), "С другого телефона", null, null) }

        setOnline(false)
        val restored = newViewModel(store)
        restored.settle()
        assertEquals(listOf("Дача"), restored.state.value.lists.map { it.title })
        assertEquals(user.first, restored.state.value.user!!.email)

        setOnline(true)
        restored.settle()
        assertEquals(2, restored.state.value.lists.size)
    }

    @Test
    fun offlineItemChangesAreQueuedAndSentWhenBackOnline() {
        val user = TestBackend.newUser()
        val auth = TestBackend.bearer(user)
        val listId = runBlocking { repo.createList(auth, "Продукты", null, null).id }
        listOf("Молоко", "Хлеб", "Соль", "Чай").forEach { runBlocking { repo.createItem(auth, listId, it, 1, null) } }
        val vm = loggedIn(user)
        vm.selectList(listId)
        // Waiting for rtStatus "Connected" ensures that the server-side delete below reaches the
        // view model through the socket, and is not picked up by a reload.
        waitFor("items and socket") { vm.state.value.items.size == 4 && vm.state.value.rtStatus == "Connected" }
        val byName = vm.state.value.items.associateBy { it.name }
        // byName still holds the id of "Чай", so the fifth offline change updates an item the
        // server no longer has.
        runBlocking { repo.deleteItem(auth, listId, byName.getValue("Чай").id) }
        waitFor("live delete") { vm.state.value.items.size == 3 }
        vm.settle()

        setOnline(false)
        vm.settle()
        val offlineChanges = listOf(
            { vm.addItem("Сыр", 2, "твёрдый") },
            { vm.updateItem(byName.getValue("Молоко").id, "Молоко 2,5%", 1, null) },
            { vm.toggleChecked(byName.getValue("Хлеб"), true) },
            { vm.deleteItem(byName.getValue("Соль").id) },
            { vm.updateItem(byName.getValue("Чай").id, "Зелёный чай", 1, null) },
        )
        // Settling after each change makes every one of them reach the queue before the next one
        // starts.
        offlineChanges.forEach { it(); vm.settle() }
        assertEquals(5, vm.state.value.pendingOpsCount)
        // An item added offline gets a negative id until the server assigns a real one.
        assertTrue(vm.state.value.items.single { it.name == "Сыр" }.id < 0)
        // The server still has the 3 items left after the live delete, which shows that none of
        // the queued operations were sent.
        assertEquals(3, runBlocking { repo.items(auth, listId) }.items.size)

        setOnline(true)
        vm.settle()
        val server = runBlocking { repo.items(auth, listId) }.items
        // "Соль" is gone, "Молоко" is renamed and "Сыр" is added, so 4 of the 5 queued operations
        // were applied.
        assertEquals(setOf("Молоко 2,5%", "Хлеб", "Сыр"), server.map { it.name }.toSet())
        assertEquals(1, server.single { it.name == "Хлеб" }.checked)
        assertEquals(server.toSet(), vm.state.value.items.toSet())
        // The one operation left is the update of the deleted "Чай", since the other update to
        // "Молоко" did reach the server.
        assertEquals(1, vm.state.value.pendingOpsCount)
        assertEquals("UPDATE_ITEM", runBlocking { db.pendingOpDao().getAll() }.single().type)
    }

    @Test
    fun actionsThatNeedTheNetworkShowTheirMessageOfflineAndSendNothing() {
        val user = TestBackend.newUser()
        val vm = loggedIn(user)
        setOnline(false)
        vm.settle()
        vm.createList("Офлайн-список", null, null)
        // The error is checked without settle(), so the offline message must be set synchronously,
        // before any coroutine runs.
        assertEquals("Создание списка требует подключения к интернету", vm.state.value.error)
        vm.createCategory("Еда", "#EF4444", "🍎")
        assertEquals("Создание категории требует подключения к интернету", vm.state.value.error)
        val auth = TestBackend.bearer(user)
        // Both the list and the category must be missing on the server.
        assertTrue(runBlocking { repo.lists(auth).lists.isEmpty() && repo.categories(auth).categories.isEmpty() })
    }

    @Test
    fun aStaleAccessTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() {
        val vm = loggedIn()
        val firstToken = vm.state.value.token
        // This makes the stored access token stale. createList still succeeds, and the saved token
        // changes, so exactly one refresh happened.
        TestBackend.stub.expireAccessTokens()
        vm.createList("После обновления", null, null)
        vm.settle()
        assertEquals("Список создан", vm.state.value.success)
        val session = SessionStore(context)
        assertTrue(session.getAccessToken() != firstToken)

        TestBackend.stub.expireAccessTokens()
        // "revoked" is not a refresh token the backend issued, so the second refresh fails. The
        // view model must then clear its token, show the session message and empty SessionStore.
        session.saveTokens(session.getAccessToken()!!, "revoked")
        vm.loadLists()
        vm.settle()
        assertNull(vm.state.value.token)
        assertEquals("Сессия истекла. Войдите снова.", vm.state.value.error)
        assertNull(session.getAccessToken())
    }

    @Test
    fun joinTakesALinkOrABareTokenAndRejectsAnEmptyInput() {
        val owner = loggedIn()
        owner.openNewList("Общий")
        owner.createInvite("viewer")
        owner.settle()
        val link = owner.state.value.invite!!.url
        // The owner's first invite is used as a full link and the second as the bare token, so
        // both input forms are tested.
        assertTrue(link.contains("?join="))
        owner.openNewList("Второй")
        owner.createInvite("editor")
        owner.settle()
        val bareToken = owner.state.value.invite!!.token
        owner.logout()
        owner.settle()

        val guest = loggedIn()
        // Input that is only whitespace must be rejected at once, before any request, which is why
        // no settle() is needed.
        guest.joinByInvite("   ")
        assertEquals("Введите ссылку или токен", guest.state.value.error)
        guest.joinByInvite(link)
        guest.settle()
        assertEquals("Вы присоединились к списку «Общий»", guest.state.value.success)
        // After joining, the only list the guest has becomes the selected one.
        assertEquals(guest.state.value.lists.single().id, guest.state.value.selectedListId)
        guest.joinByInvite(bareToken)
        guest.settle()
        // The roles come from the two invites: "viewer" for "Общий" and "editor" for "Второй".
        assertEquals(setOf("viewer", "editor"), guest.state.value.lists.map { it.access_role }.toSet())
    }

    @Test
    fun aSocketItemEventReloadsItemsAndAnOlderConnectionIsIgnored() {
        val other = TestBackend.newUser()
        val vm = loggedIn()
        val listId = vm.openNewList("Вместе")
        vm.createShare(other.first, "editor")
        // Sharing the list with another user lets that user add an item, and waiting for
        // "Connected" lets that item arrive as a live event.
        waitFor("shared and connected") { vm.state.value.shares.isNotEmpty() && vm.state.value.rtStatus == "Connected" }

        runBlocking { repo.createItem(TestBackend.bearer(other), listId, "Кофе", 1, null) }
        waitFor("live item") { vm.state.value.items.any { it.name == "Кофе" } }

        // A listener whose generation is one behind vm.wsGeneration stands for an older
        // connection. Its error message must leave rtStatus unchanged.
        val staleListener = AppViewModelSocketListener("token", listId, vm.wsGeneration - 1, vm)
        staleListener.onMessage(NoSocket, """{"type":"error"}""")
        assertEquals("Connected", vm.state.value.rtStatus)
        // The same message from a listener with the current generation sets rtStatus to
        // "Disconnected".
        AppViewModelSocketListener("token", listId, vm.wsGeneration, vm).onMessage(NoSocket, """{"type":"error"}""")
        assertEquals("Disconnected", vm.state.value.rtStatus)
    }

    /**
     * A WebSocket that exists only to be passed to onMessage. The send and close calls report
     * false and do nothing, and request() throws.
     */
    private object NoSocket : WebSocket {
        override fun request() = throw UnsupportedOperationException()
        override fun queueSize() = 0L
        override fun send(text: String) = false
        override fun send(bytes: ByteString) = false
        override fun close(code: Int, reason: String?) = false
        override fun cancel() = Unit
    }
}
