/*
 * Shows the muted "Nothing by that name." message that the places list adds when a non-blank
 * filter matches no favorite; nothingByNameItem wraps it as a lazy-item lambda.
 */
package cz.torrezo.weather

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun nothingByNameItem(colors: AppColors): @Composable LazyItemScope.() -> Unit = { NothingByNameItem(colors) }

@Composable
fun LazyItemScope.NothingByNameItem(colors: AppColors) {
    Text(
        text = "Nothing by that name.",
        modifier = Modifier.padding(20.dp),
        style = appText(14.sp, color = colors.muted),
    )
}
