package ru.jalreno.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.local.entity.PendingOpEntity
import ru.jalreno.app.data.sync.NetworkMonitor
import ru.jalreno.app.setOnline

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = AppDatabase.getInstance(context)

    @Before
    fun clean() = runBlocking {
        db.pendingOpDao().deleteAll()
        db.itemDao().deleteByList(1)
        db.itemDao().deleteByList(2)
    }

    @Test
    fun replaceForListReplacesOnlyThatListsItems() = runBlocking {
        val items = db.itemDao()
        items.insert(ItemEntity(id = 1, listId = 1, name = "Хлеб"))
        items.insert(ItemEntity(id = 2, listId = 1, name = "Соль"))
        items.insert(ItemEntity(id = 3, listId = 2, name = "Молоко"))

        items.replaceForList(1, listOf(ItemEntity(id = 4, listId = 1, name = "Сыр", checked = 1)))

        assertEquals(listOf("Сыр"), items.getByList(1).map { it.name })
        assertEquals(listOf("Молоко"), items.getByList(2).map { it.name })
        assertNull(items.getById(1))
        items.setChecked(4, 0)
        assertEquals(0, items.getById(4)!!.checked)
    }

    @Test
    fun pendingOpsAreQueuedInOrderCountedAndDeleted() = runBlocking {
        val ops = db.pendingOpDao()
        ops.insert(PendingOpEntity(type = "CREATE_ITEM", listId = 1, itemId = -5, payload = "{}"))
        ops.insert(PendingOpEntity(type = "TOGGLE_ITEM", listId = 1, itemId = -5, payload = "{}"))
        ops.insert(PendingOpEntity(type = "DELETE_ITEM", listId = 1, itemId = 7, payload = "{}"))
        assertEquals(3, ops.count())
        assertEquals(listOf("CREATE_ITEM", "TOGGLE_ITEM", "DELETE_ITEM"), ops.getAll().map { it.type })

        ops.delete(ops.getAll().last())
        assertEquals(2, ops.count())
        ops.deleteByItemId(-5)
        assertEquals(0, ops.count())
    }

    @Test
    fun networkMonitorReportsGoingOfflineAndOnline() = runBlocking {
        val monitor = NetworkMonitor(context)
        val seen = async(Dispatchers.Unconfined) { monitor.networkState.take(3).toList() }
        setOnline(false)
        assertEquals(false, monitor.isOnline())
        setOnline(true)
        assertEquals(listOf(true, false, true), seen.await())
        assertEquals(true, monitor.isOnline())
    }
}
