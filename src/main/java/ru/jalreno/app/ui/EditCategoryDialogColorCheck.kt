/*
 * Chip label that shows a check icon when the shared color state equals this chip's color string.
 * Otherwise it shows an empty spacer.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EditCategoryDialogColorCheck(private val c: String, private val color: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (color.value == c) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        } else {
            // The spacer matches the icon's 16 dp, so a chip keeps the same size whether it is
            // selected or not.
            Spacer(Modifier.size(16.dp))
        }
    }
}
