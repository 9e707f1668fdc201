package ru.jalreno.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The fixed texts and icons of the app screen that its pieces read: the FAB icon (addIcon) and
 * the list menu's entries, a text and a leading icon each (shareText … deleteIcon).
 */
object AppScreenTexts {
    val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "Добавить") }
    val shareText: @Composable () -> Unit = { Text("Поделиться") }
    val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = null) }
    val editText: @Composable () -> Unit = { Text("Редактировать") }
    val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val archiveText: @Composable () -> Unit = { Text("В архив") }
    val archiveIcon: @Composable () -> Unit = { Icon(Icons.Default.Done, contentDescription = null) }
    val restoreText: @Composable () -> Unit = { Text("Восстановить") }
    val restoreIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = null) }
    val deleteText: @Composable () -> Unit = { Text("Удалить") }
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
}
