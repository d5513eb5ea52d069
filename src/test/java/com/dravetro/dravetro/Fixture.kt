package com.dravetro.dravetro

import android.os.Looper
import com.brabetor.core.api.Core
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Constants
import com.brabetor.core.common.Utils
import com.brabetor.core.epg.XmltvHandler
import io.realm.Realm
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the tests: an Xtream-style MockWebServer answering from src/test/resources/server (times
 * written as {t±minutes} (epoch seconds) or {x±minutes} (XMLTV) from the current minute), an empty
 * store, and helpers that log in, sync and load the guide as the app does.
 */
abstract class Fixture {
    val now = System.currentTimeMillis() / 60_000 * 60_000
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<String>()

    private fun text(name: String) = javaClass.getResourceAsStream("/server/$name")!!.reader().readText()
            .replace("{port}", server.port.toString())
            .replace(Regex("\\{([tx])([+-]\\d+)\\}")) {
                val t = now + it.groupValues[2].toLong() * 60_000
                if (it.groupValues[1] == "t") "${t / 1000}"
                else DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.UTC).print(t) + " +0000"
            }

    @Before
    fun startServer() {
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                requests.add(url.toString())
                val path = url.encodedPath()
                if (url.queryParameter("password") ?: "demo" != "demo" || path.contains("/demo/") && !path.contains("/demo/demo/"))
                    return if (path == "/player_api.php") MockResponse().setBody("""{"user_info":{"auth":0}}""") else MockResponse().setResponseCode(403)
                return when (path) {
                    "/player_api.php" -> MockResponse().setBody(text((url.queryParameter("action") ?: "login") + ".json"))
                    "/xmltv.php" -> MockResponse().setBody(text("xmltv.xml"))
                    else -> MockResponse().setHeader("X-Content-Duration", "60").setBody(Buffer().write(ByteArray(188)))
                }
            }
        }
        server.start()
    }

    @After
    fun stopServer() {
        Core.release()
        // A player's connection may still be closing; the test has already passed or failed.
        runCatching { server.shutdown() }
    }

    val serverUrl get() = server.url("/").toString()

    /** Saves the account as a login through LoginActivity would. */
    fun login() {
        val data = XCodesAdapter.create(serverUrl, "demo", "demo").login().blockingFirst()
        Utils.setServer(serverUrl)
        Utils.saveUserInfo(data.userInfo!!)
        Utils.saveServerInfo(data.serverInfo!!)
    }

    fun sync() {
        login()
        Core.syncData().blockingAwait()
        Utils.savePlaylistUpdateTime(System.currentTimeMillis())
    }

    fun loadGuide(timeshiftHours: Int = 0) {
        val s = Utils.getServerInfo()
        val u = Utils.getUserInfo()
        XmltvHandler(String.format(Constants.EPG_URL, s.url, s.port, u.username, u.password), timeshiftHours).parse().blockingAwait()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds (network answers arrive on io threads). */
    fun idleUntil(cond: () -> Boolean) {
        repeat(300) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }
}
