/*
 * Renders the banner text as a padded label in the given color, packaged as an object that can be
 * passed wherever a content slot of type @Composable () -> Unit is expected.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AppScreenBannerContent(
    private val bannerText: String,
    private val bannerColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = bannerText,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = bannerColor,
        )
    }
}
