package cz.torrezo.weather

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** Base for tests against the servers: the stand-in serves `weather.base` unless a test points it
 *  at a [mock]; everything is stopped and the property cleared after each test. */
abstract class Served {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var standIn: stubs.StandIn
    val standInUrl get() = "http://127.0.0.1:${standIn.port()}"
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mocks = mutableListOf<MockWebServer>()

    @Before fun serve() { standIn = stubs.StandIn.start(0); base(standInUrl) }

    @After fun stop() {
        System.clearProperty("weather.base")
        standIn.stop()
        mocks.forEach { it.shutdown() }
        scope.cancel()
    }

    fun base(url: String) { System.setProperty("weather.base", url) }

    fun http() = Http(tmp.newFolder())

    /** A MockWebServer answering with [answer], made the base. */
    fun mock(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        start(); mocks += this; base(url("/").toString())
    }

    fun status(code: Int, body: String = "") = MockResponse().setResponseCode(code).setBody(body)

    /** The stand-in's answer to the same request. */
    fun forward(r: RecordedRequest) = MockResponse().setBody(URL(standInUrl + r.path).readText())

    fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(60_000, block) }
}
