package ru.jalreno.app.data.local.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import ru.jalreno.app.data.local.entity.CategoryEntity
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.local.entity.ListEntity
import ru.jalreno.app.data.local.entity.PendingOpEntity

@Dao
abstract class ListDao {
    @Query("SELECT * FROM lists")
    abstract suspend fun getAll(): List<ListEntity>

    @Query("DELETE FROM lists")
    abstract suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertAll(rows: List<ListEntity>)

    /** The cache becomes exactly the server's lists. */
    @Transaction
    open suspend fun replaceAll(rows: List<ListEntity>) {
        deleteAll()
        insertAll(rows)
    }
}

@Dao
abstract class ItemDao {
    @Query("SELECT * FROM items WHERE listId = :listId")
    abstract suspend fun getByList(listId: Int): List<ItemEntity>

    @Query("SELECT * FROM items WHERE id = :id")
    abstract suspend fun getById(id: Int): ItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(item: ItemEntity)

    @Query("UPDATE items SET checked = :checked WHERE id = :id")
    abstract suspend fun setChecked(id: Int, checked: Int)

    @Query("DELETE FROM items WHERE id = :id")
    abstract suspend fun deleteById(id: Int)

    @Query("DELETE FROM items WHERE listId = :listId")
    abstract suspend fun deleteByList(listId: Int)

    /** Only the rows of listId are replaced; other lists' items stay. */
    @Transaction
    open suspend fun replaceForList(listId: Int, rows: List<ItemEntity>) {
        deleteByList(listId)
        rows.forEach { insert(it) }
    }
}

@Dao
abstract class CategoryDao {
    @Query("SELECT * FROM categories")
    abstract suspend fun getAll(): List<CategoryEntity>

    @Query("DELETE FROM categories")
    abstract suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertAll(rows: List<CategoryEntity>)

    @Transaction
    open suspend fun replaceAll(rows: List<CategoryEntity>) {
        deleteAll()
        insertAll(rows)
    }
}

@Dao
interface PendingOpDao {
    /** Oldest first, so the queue is sent in the order it was made. */
    @Query("SELECT * FROM pending_ops ORDER BY id")
    suspend fun getAll(): List<PendingOpEntity>

    @Insert
    suspend fun insert(op: PendingOpEntity)

    @Delete
    suspend fun delete(op: PendingOpEntity)

    @Query("DELETE FROM pending_ops")
    suspend fun deleteAll()

    @Query("DELETE FROM pending_ops WHERE itemId = :itemId")
    suspend fun deleteByItemId(itemId: Int)

    @Query("SELECT COUNT(*) FROM pending_ops")
    suspend fun count(): Int
}
