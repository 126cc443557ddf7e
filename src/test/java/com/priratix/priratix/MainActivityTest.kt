/*
 * Checks MainActivity's side drawer. Its items open pages in WebActivity, outside addresses,
 * another app or that app's store page, or swap the shown fragment. Each test launches its own
 * main screen through launchMain. select taps the drawer row by its title and then idles, so
 * fragment changes complete before the checks. Started intents are popped one at a time with
 * nextStarted, so each assertion consumes the intent it checks.
 */
package com.priratix.priratix

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val main = launchMain()
    private val navigation = main.findViewById<NavigationView>(R.id.sideNavigationView)

    /**
     * as? gives null while another fragment is shown, so the check reads false rather than failing
     * with a cast error.
     */
    private fun forwardersShown() = (main.shownFragment() as? DirectoryFragment)?.isForwarder == true

    @Test
    fun webPagesOpenInWebActivity() {
        main.select(R.id.menu_newletter)
        // The newsletter is started for a result, so it is read from the for-result queue, not
        // from nextStarted.
        val newsletter = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WebActivity::class.java.name, newsletter.component!!.className)
        // Builds the web activity from that very intent, so its title and loaded URL come from the
        // extras.
        val web = Robolectric.buildActivity(WebActivity::class.java, newsletter).setup().get()
        assertEquals(main.getString(R.string.newsletter), web.title)
        assertEquals(main.getString(R.string.newsletter_url), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        shadowOf(web).clickMenuItem(android.R.id.home)
        assertTrue(web.isFinishing)

        // Coming back from the newsletter checks the first item again.
        assertFalse(navigation.menu.getItem(0).isChecked)
        // A cancelled result from the newsletter is what puts the check back on the first drawer
        // item.
        shadowOf(main).receiveResult(newsletter, Activity.RESULT_CANCELED, null)
        assertTrue(navigation.menu.getItem(0).isChecked)

        main.select(R.id.menu_conference_agenda)
        // The conference page is started plainly; only its extras are checked.
        val conference = main.nextStarted()!!
        assertEquals(main.getString(R.string.conference_url), conference.getStringExtra("URL"))
        assertEquals(main.getString(R.string.conference_information), conference.getStringExtra("TITLE"))
    }

    @Test
    fun outsideLinksOpenTheirAddressesOrTheApp() {
        main.select(R.id.menu_app_website)
        assertEquals(main.getString(R.string.clc_website), main.nextStarted()!!.dataString)
        main.select(R.id.menu_join_linkedin)
        assertEquals(main.getString(R.string.linkedin_follow_url), main.nextStarted()!!.dataString)

        main.select(R.id.menu_cargo_weekly)
        // While the other app is not installed, the item opens its store details page.
        assertEquals("market://details?id=com.priratix.pcw", main.nextStarted()!!.dataString)
        val cargoWeekly = ComponentName("com.priratix.pcw", "com.priratix.pcw.MainActivity")
        // Registers a launcher activity for that package, so the next tap opens the app instead of
        // the store.
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(cargoWeekly)
            addIntentFilterForActivity(cargoWeekly, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        main.select(R.id.menu_cargo_weekly)
        assertEquals(cargoWeekly, main.nextStarted()!!.component)
    }

    @Test
    fun drawerNavigationAndBack() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        // The drawer slides a step each frame that draws it.
        fun settle() = repeat(50) { idle(16); drawer.computeScroll() }
        // The drawer is open after launch, so the first home tap closes it and the second opens it
        // again.
        shadowOf(main).clickMenuItem(android.R.id.home)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        shadowOf(main).clickMenuItem(android.R.id.home)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // Each of these items leaves the forwarders directory; back must bring it back and
        // re-check the directory item.
        for (item in listOf(R.id.menu_providers, R.id.menu_project_management, R.id.menu_vacancies)) {
            main.select(item)
            assertFalse(forwardersShown())
            main.onBackPressed()
            idle()
            assertTrue(forwardersShown())
            assertEquals(R.id.menu_directory, navigation.checkedItem!!.itemId)
        }

        main.select(R.id.menu_vacancies)
        // Tapping the drawer header also returns to the forwarders directory.
        navigation.getHeaderView(0).performClick()
        idle()
        assertTrue(forwardersShown())
        main.select(R.id.menu_vacancies)
        main.select(R.id.menu_directory)
        assertTrue(forwardersShown())
    }
}
