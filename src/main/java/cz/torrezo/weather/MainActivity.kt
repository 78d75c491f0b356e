/*
 * Shows the forecast UI: on creation, the activity turns on edge-to-edge drawing, then sets
 * ForecastScreen as its Compose content.
 */
package cz.torrezo.weather

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ForecastScreen() }
    }
}
