package cz.torrezo.weather

import android.content.Context

/**
 * Throws ClassCastException when the application class is not App.
 */
val Context.graph: Graph get() = (applicationContext as App).graph
