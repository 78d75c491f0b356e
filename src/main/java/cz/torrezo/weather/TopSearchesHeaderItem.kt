/*
 * Draws the muted "Top searches" header, padded like the Recent header, which the places list
 * shows when topSearches is non-empty or a query is typed; topSearchesHeaderItem wraps it as a
 * lazy-item lambda.
 */
package cz.torrezo.weather

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun topSearchesHeaderItem(colors: AppColors): @Composable LazyItemScope.() -> Unit = { TopSearchesHeaderItem(colors) }

@Composable
fun LazyItemScope.TopSearchesHeaderItem(colors: AppColors) {
    Text(
        text = "Top searches",
        modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp),
        style = appText(12.sp, color = colors.muted),
    )
}
