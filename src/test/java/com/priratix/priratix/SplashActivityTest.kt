/*
 * Runs SplashActivity against a MockWebServer that listens on the port of base_url. A code and a
 * date are stored through SettingsHelper under "DFGN_32" and "DET". With a DET under three months
 * old, the splash finishes after a delay without calling out. Otherwise it fetches a code from
 * /app/v1/clc: an answer with a body shows four digit fields, and a refused answer closes the
 * splash after a delay. The answer arrives on another thread, so the tests use waitFor, which
 * sleeps in real time and idles the main looper in turn.
 */
package com.priratix.priratix

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import com.priratix.priratix.helpers.SettingsHelper
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new server for each test instance, started before and shut down after every test.
     */
    private val server = MockWebServer()

    @Before
    fun startServer() {
        // The web service's address is the app's setting: the test's server takes its port.
        server.start(InetAddress.getByName("localhost"), HttpUrl.get(context.getString(R.string.base_url)).port())
    }

    @After
    fun stopServer() = server.shutdown()

    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Counts in calendar months, so 2 and 4 fall on either side of the three-month limit.
     */
    private fun monthsAgo(months: Int) = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }.timeInMillis

    /**
     * zip stops at the shorter list, so fewer digits fill only the first fields; each setText
     * fires the field's text watcher.
     */
    private fun SplashActivity.type(vararg digits: String) =
        listOf(R.id.codeEditText, R.id.codeEditText2, R.id.codeEditText3, R.id.codeEditText4)
            .zip(digits).forEach { (id, digit) -> findViewById<EditText>(id).setText(digit) }

    @Test
    fun newCodeMustBeTypedAndIsThenStored() {
        server.enqueue(MockResponse().setBody("4711"))
        val splash = launch()
        assertEquals("/app/v1/clc", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        waitFor { splash.findViewById<View>(R.id.codeContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.codeDescription).visibility)

        // A wrong code (4712 for 4711) keeps the splash open and stores no date.
        splash.type("4", "7", "1", "2")
        assertFalse(splash.isFinishing)
        assertEquals(0L, SettingsHelper.getLong(context, "DET", 0))

        splash.type("4", "7", "1", "1")
        assertTrue(splash.isFinishing)
        // The matching code is stored as a number.
        assertEquals(4711, SettingsHelper.getInt(context, "DFGN_32", -1))
        // The date is taken at the time of acceptance, checked as within a minute of now.
        assertTrue(System.currentTimeMillis() - SettingsHelper.getLong(context, "DET", 0) < 60_000)
    }

    @Test
    fun refusedCallClosesAfterDelayWithoutStoringDate() {
        server.enqueue(MockResponse().setResponseCode(403))
        val splash = launch()
        server.takeRequest(5, TimeUnit.SECONDS)
        val asked = SystemClock.uptimeMillis()
        waitFor { splash.isFinishing }
        // The close comes 1.2 to 2 seconds after the request; the upper end leaves room for
        // waitFor's 20 ms steps.
        assertTrue(SystemClock.uptimeMillis() - asked in 1200..2000)
        assertEquals(0L, SettingsHelper.getLong(context, "DET", 0))
        // A refusal never shows the code fields.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.codeContainer).visibility)
    }

    @Test
    fun codeAcceptedWithinThreeMonthsNeedsNoCall() {
        SettingsHelper.setLong(context, "DET", monthsAgo(2))
        val splash = launch()
        // 1.2 seconds of looper time is enough for the splash's delay.
        idle(1200)
        assertTrue(splash.isFinishing)
        assertEquals(0, server.requestCount)

        // Three months on, the code is asked for again; the same code only renews the date.
        SettingsHelper.setInt(context, "DFGN_32", 4711)
        SettingsHelper.setLong(context, "DET", monthsAgo(4))
        // The server returns the code already stored, so no typing is needed.
        server.enqueue(MockResponse().setBody("4711"))
        val again = launch()
        waitFor { again.isFinishing }
        assertEquals(1, server.requestCount)
        // Only the date was renewed, to now.
        assertTrue(System.currentTimeMillis() - SettingsHelper.getLong(context, "DET", 0) < 60_000)
    }
}
