package ru.jalreno.app.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.jalreno.app.data.local.entity.CategoryEntity
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.local.entity.ListEntity
import ru.jalreno.app.data.local.entity.PendingOpEntity

/**
 * The offline cache (lists, items, categories) and the queue of item changes made offline.
 */
@Database(
    entities = [ListEntity::class, ItemEntity::class, CategoryEntity::class, PendingOpEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun listDao(): ListDao
    abstract fun itemDao(): ItemDao
    abstract fun categoryDao(): CategoryDao
    abstract fun pendingOpDao(): PendingOpDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "shopping.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
