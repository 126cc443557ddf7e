/*
 * Opens the management page from the drawer and checks its texts and actions: the site link, email
 * compose, a call that needs CALL_PHONE, a contact insert that needs WRITE_CONTACTS, a clipboard
 * copy, and back to the forwarders. No permission is granted beforehand, so each first tap raises
 * a request on the host activity. answerRequestedPermission then grants it and hands the result
 * back, and only after that does the action run.
 */
package com.priratix.priratix

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PriraTixManagementFragmentTest {
    @Test
    fun pageShowsTheTeamAndItsActionsWork() {
        val main = launchMain()
        main.select(R.id.menu_project_management)
        val page = (main.shownFragment() as PriraTixManagementFragment).requireView()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        fun tap(id: Int) = page.findViewById<View>(id).performClick()

        // The version line is built from the app's version name and code.
        assertEquals("Version 1.0.88 (99)", text(R.id.versionTextView))
        assertEquals(main.getString(R.string.heidi_mobile), text(R.id.heidiMobileTextView))
        assertEquals("cody@network.example.com", text(R.id.codyEmailTextView))

        tap(R.id.clcSiteTextView)
        assertEquals(main.getString(R.string.clc_website), main.nextStarted()!!.dataString)
        tap(R.id.codyEmailTextView)
        main.nextStarted()!!.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:cody@network.example.com", it.dataString) }

        tap(R.id.boMobileTextView)
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.answerRequestedPermission()
        // The call starts only after the grant, for the number that was tapped.
        main.nextStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:+45 1234 5678", it.dataString) }

        tap(R.id.heidiContactsButton)
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.answerRequestedPermission()
        // The inserted contact's given name comes from the tapped button's person.
        assertEquals("Heidi Jensen", lastInsertedContactName())
        assertEquals(main.getString(R.string.contact_imported), ShadowToast.getTextOfLatestToast())

        tap(R.id.codyClipboardButton)
        // Copied as lines: network name, person, email, then the mobile from its string resource.
        assertEquals("Example Forwarders Network\nCody Tan\ncody@network.example.com\n" + main.getString(R.string.cody_mobile), clipboardText())

        main.onBackPressed()
        idle()
        assertTrue((main.shownFragment() as DirectoryFragment).isForwarder)
    }
}
