/*
 * Drives DetailActivity under Robolectric with hand-built CLCUser members and checks what it
 * shows, hides and starts. Each test opens the activity through its own getIntent, so the member
 * travels as a serialized extra. The tests then read views by id and tap them. Started intents,
 * permission requests, toasts, the clipboard and inserted contacts are read back through the
 * helpers in TestSupport. No permission is granted up front except in the second test, so a tap
 * that needs one starts its intent only after answerRequestedPermission.
 */
package com.priratix.priratix

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * The application context: permissions granted on it, as in the second test, hold for the
     * activity opened afterwards.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so every view is bound before a
     * test reads it.
     */
    private fun open(user: CLCUser) =
        Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.getIntent(context, user)).setup().get()

    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DetailActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun DetailActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun memberWithTwoContacts() {
        // Both contacts are filled but the second mobile is empty, so the hiding of a single field
        // can be checked while the second block stays shown.
        val detail = open(CLCUser().apply {
            country = "Netherlands"; region = "Europe"; services = "Insurance"; compayName = "Dutch Cargo Insurance BV"
            website = "https://dci.example.com"; contactPerson = "Sanne de Vries"; contactEmail = "sanne@dci.example.com"
            contactTel = "+31 20 555 1000"; contactMobile = "+31 6 5555 1001"; contactPerson2 = "Pieter Bakker"
            contactEmail2 = "pieter@dci.example.com"; contactTel2 = "+31 20 555 1002"; contactMobile2 = ""
        })
        // With services set, the title shows the services ("Insurance"); the second test leaves
        // services unset, and its title falls back to the country.
        assertEquals("Insurance", detail.text(R.id.titleTextView))
        assertNotNull(detail.findViewById<ImageView>(R.id.flagImageView).drawable)
        assertEquals("Europe", detail.text(R.id.regionTextView))
        assertEquals(View.VISIBLE, detail.visibility(R.id.regionTextView))
        assertEquals("Dutch Cargo Insurance BV", detail.text(R.id.companyTextView))
        assertEquals("Pieter Bakker", detail.text(R.id.nameTextView2))
        // An empty contactMobile2 hides both the value and its label, not just the text.
        assertEquals(View.GONE, detail.visibility(R.id.mobileTextView2))
        assertEquals(View.GONE, detail.visibility(R.id.mobile2LabelTextView))
        assertEquals(View.VISIBLE, detail.visibility(R.id.copyContainer2))

        detail.tap(R.id.websiteTextView)
        assertEquals("https://dci.example.com", detail.nextStarted()!!.dataString)
        detail.tap(R.id.emailTextView)
        detail.nextStarted()!!.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:sanne@dci.example.com", it.dataString) }

        detail.tap(R.id.telTextView2)
        // The first tap only asks for CALL_PHONE and starts nothing yet; the number to call must
        // be kept until the answer arrives.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).lastRequestedPermission.requestedPermissions.single())
        // A second tap while the dialog is up is answered at once with empty arrays.
        detail.tap(R.id.telTextView2)
        // The activity takes the empty answer as a refusal and shows the no-permission toast.
        assertEquals(context.getString(R.string.no_permission_call), ShadowToast.getTextOfLatestToast())
        detail.answerRequestedPermission()
        // Once the first request is granted, the call goes to the second contact's landline, the
        // number tapped before the dialog.
        detail.nextStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:+31 20 555 1002", it.dataString) }

        detail.tap(R.id.copyClipboardButton)
        // The expected text for the first contact has an empty line after the company and holds
        // both numbers. The second contact's text has no empty line and drops the empty mobile.
        assertEquals("Netherlands\nDutch Cargo Insurance BV\n\nSanne de Vries\nsanne@dci.example.com\n+31 20 555 1000\n+31 6 5555 1001", clipboardText())
        assertEquals(context.getString(R.string.contact_copy_clipboard), ShadowToast.getTextOfLatestToast())
        detail.tap(R.id.copyClipboardButton2)
        assertEquals("Netherlands\nDutch Cargo Insurance BV\nPieter Bakker\npieter@dci.example.com\n+31 20 555 1002", clipboardText())

        detail.tap(R.id.importContactsButton)
        // Refusing WRITE_CONTACTS ends in the toast, with no contact inserted.
        detail.answerRequestedPermission(grant = false)
        assertEquals(context.getString(R.string.no_permission_contacts), ShadowToast.getTextOfLatestToast())
        detail.tap(R.id.importContactsButton2)
        // The refusal was not stored as a grant, so the second contact's button asks again.
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(detail).lastRequestedPermission.requestedPermissions.single())
        detail.answerRequestedPermission()
        // The insert carries the second contact's name, from the button that asked.
        assertEquals("Pieter Bakker", lastInsertedContactName())
        assertEquals(context.getString(R.string.contact_imported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun memberWithOnlyFirstContactHidesWhatIsEmpty() {
        // Granted before the activity opens, so the later taps need no permission answer.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS)
        val detail = open(CLCUser().apply {
            country = "Germany"; compayName = "Hansa Cargo KG"; website = ""; contactPerson = "Uwe Stein"
            contactEmail = ""; contactTel = "+49 40 555 010"; contactMobile = ""
            contactPerson2 = ""; contactEmail2 = ""; contactTel2 = ""; contactMobile2 = ""
        })
        assertEquals("Germany", detail.text(R.id.titleTextView))
        // Each empty field is GONE together with its label, and the unset region too. An empty
        // second contact hides its whole block: name, phone, divider and copy buttons.
        for (id in listOf(R.id.regionTextView, R.id.websiteTextView, R.id.emailTextView, R.id.emailLabelTextView,
                R.id.mobileTextView, R.id.mobile1LabelTextView, R.id.nameTextView2, R.id.telTextView2, R.id.divider1, R.id.copyContainer2))
            assertEquals(View.GONE, detail.visibility(id))
        assertEquals(View.VISIBLE, detail.visibility(R.id.telTextView))

        // With the permissions granted before, nothing is asked.
        detail.tap(R.id.telTextView)
        // With CALL_PHONE already granted, the call starts at once.
        assertEquals("tel:+49 40 555 010", detail.nextStarted()!!.dataString)
        detail.tap(R.id.importContactsButton)
        assertEquals("Uwe Stein", lastInsertedContactName())
    }

    @Test
    fun bareDomainWebsiteOpensOverHttp() {
        // Only three fields are set; all the others stay null.
        val detail = open(CLCUser().apply { country = "Germany"; compayName = "Hansa Cargo KG"; website = "hansa-cargo.example.com" })
        detail.tap(R.id.websiteTextView)
        assertEquals("http://hansa-cargo.example.com", detail.nextStarted()!!.dataString)
    }
}
