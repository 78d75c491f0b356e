/*
 * Shared building blocks for the screens: a round icon button, a title bar with a back button, a
 * bottom sheet shown in a dialog, and the title and action rows used inside sheets. Every one
 * takes its colours from LocalAppColors, so it follows whichever palette the caller's tree
 * provides. AppSheet runs its content in a ColumnScope, so SheetTitle and SheetRow stack
 * vertically inside it.
 */
package cz.torrezo.weather

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** A round icon button; [description] is what it says to accessibility. */
@Composable
fun AppIconButton(
    icon: ImageVector,
    description: String?,
    onClick: () -> Unit,
    size: Dp = 44.dp,
    tint: Color = LocalAppColors.current.text,
) {
    // The clip comes before clickable, so the press ripple is drawn inside the circle and not in
    // the square box.
    Box(
        Modifier.size(size).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the button's size: 22 dp in the default 44 dp button.
        Icon(icon, description, Modifier.size(size * 0.5f), tint)
    }
}

/** A screen's bar: a back button that closes it and the title. */
@Composable
fun TopBar(title: String, onClose: () -> Unit) {
    val c = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller decides what closing means. RadarScreen, for one, passes the onClose it was
        // given, which PlaceScreens sets to return to the forecast.
        AppIconButton(AppIcons.back, "Back", onClose)
        Text(
            title, style = appText(18.sp, FontWeight.SemiBold, c.textStrong),
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/** A sheet over the screen, at its bottom; a tap beside it dismisses it. */
@Composable
fun AppSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalAppColors.current
    // Without the platform default width, the dialog window can span the whole screen, so the box
    // below can fill it and the sheet can reach both edges.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // A full-screen layer behind the sheet that turns a tap outside the sheet into onDismiss.
        Box(
            Modifier.fillMaxSize().clickable(onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Clip comes before background, so the sheet's top corners are rounded.
            // navigationBarsPadding comes before the 20 dp padding, so content first clears the
            // system bar and then gets its own inset.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(c.sheet).clickable(enabled = false) {}
                    .navigationBarsPadding().padding(20.dp),
                content = content,
            )
        }
    }
}

@Composable
fun SheetTitle(text: String) {
    // The same size, weight and colour as TopBar's title, so sheet titles match screen titles.
    Text(text, style = appText(18.sp, FontWeight.SemiBold, LocalAppColors.current.textStrong))
}

/** One action of a sheet: its icon and what it does. */
@Composable
fun SheetRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // The 12 dp clip rounds the pressed highlight. Padding after clickable keeps the padding
    // inside the tap area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, since the text beside it already says what the row does.
        Icon(icon, null, Modifier.size(22.dp), c.iconSoft)
        // A 16 dp gap after the 22 dp icon.
        Text(text, style = appText(16.sp, color = c.text), modifier = Modifier.padding(start = 16.dp))
    }
}
