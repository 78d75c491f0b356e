/*
 * Shows the muted "Star a place to keep it here." hint that the places list puts under "My places"
 * when there are no favorites and it is collapsed; starHintItem wraps it as a lazy-item lambda.
 */
package cz.torrezo.weather

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun starHintItem(colors: AppColors): @Composable LazyItemScope.() -> Unit = { StarHintItem(colors) }

@Composable
fun LazyItemScope.StarHintItem(colors: AppColors) {
    Text(
        text = "Star a place to keep it here.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        style = appText(13.sp, color = colors.muted),
    )
}
