/*
 * Checks what a launcher start gives. The manifest's one launcher activity is MainActivity, which
 * starts SplashActivity once, shows the toolbar's drawer icon, opens the drawer and shows the
 * forwarders directory with its seven members. The static flag "splashHasShown" is reset by
 * reflection first, since an earlier test in the same process may have set it.
 */
package com.priratix.priratix

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsMainScreenWithDrawerDirectoryAndSplash() {
        // The splash is started once per process; this test stands for a new process.
        MainActivity::class.java.getDeclaredField("splashHasShown").apply { isAccessible = true }.setBoolean(null, false)
        val application = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val launcher = application.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, launcher.name)

        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Lets what MainActivity posted during setup run, such as the drawer opening and the list
        // layout.
        idle()

        assertEquals(SplashActivity::class.java.name, main.nextStarted()!!.component!!.className)
        assertNotNull(main.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START))
        val directory = main.shownFragment() as DirectoryFragment
        assertTrue(directory.isForwarder)
        val list = directory.requireView().findViewById<RecyclerView>(R.id.recylcerView)
        assertEquals(7, list.adapter!!.itemCount)
        // At least one row is laid out and visible, not just counted by the adapter.
        assertTrue(list.childCount > 0 && list.getChildAt(0).visibility == View.VISIBLE)

        // A second main screen in the same process starts no splash.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // The one splash intent was consumed by the first check, so null here means no further
        // splash was started.
        assertEquals(null, main.nextStarted())
    }
}
