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
 * The fixed texts and icons of the app screen that its pieces read by these names: the FAB icon
 * (lambda_4) and the list menu's entries, a text and a leading icon each (lambda_11 … lambda_20).
 * It lives in its own file: the Compose compiler generates a class of this name for AppScreen.kt.
 */
@Suppress("ClassName", "ObjectPropertyName")
object `ComposableSingletons$AppScreenKt` {
    val lambda_4: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "Добавить") }
    val lambda_11: @Composable () -> Unit = { Text("Поделиться") }
    val lambda_12: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = null) }
    val lambda_13: @Composable () -> Unit = { Text("Редактировать") }
    val lambda_14: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val lambda_15: @Composable () -> Unit = { Text("В архив") }
    val lambda_16: @Composable () -> Unit = { Icon(Icons.Default.Done, contentDescription = null) }
    val lambda_17: @Composable () -> Unit = { Text("Восстановить") }
    val lambda_18: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = null) }
    val lambda_19: @Composable () -> Unit = { Text("Удалить") }
    val lambda_20: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
}
