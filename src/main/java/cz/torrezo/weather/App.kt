package cz.torrezo.weather

import android.app.Application
import android.content.Context

class App : Application() {
    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before scheduling, which reads graph's settings.
        graph = Graph(this)
        // schedule the background job according to the loaded settings
        RefreshJob.schedule(this, graph.settings.settings.value.background)
    }
}

/**
 * Throws ClassCastException when the application class is not App.
 */
val Context.graph: Graph get() = (applicationContext as App).graph

