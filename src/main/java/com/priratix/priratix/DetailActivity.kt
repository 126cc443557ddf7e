/*
 * Shows the details of one CLCUser passed in an intent extra, and lets the user open its website,
 * email, call, copy or import either of its two contacts. onCreate fills the header and website,
 * then fillContact and fillSecondContact bind the views and click listeners for each contact.
 * Calls and imports need a runtime permission. When it is missing, the click stores what the
 * action needs (numberToCall, or an importContact flag plus contactUser) and requests the
 * permission. onRequestPermissionsResult then finishes the action through phoneCall or
 * insertContact. insertContact writes one new contact with name, two phone numbers, email and
 * company in a single provider batch.
 */
package com.priratix.priratix

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.priratix.priratix.helpers.GeneralHelper
import kotlinx.android.synthetic.main.activity_detail.*
import java.util.ArrayList

class DetailActivity : AppCompatActivity() {
    /**
     * Kept from onCreate so that an import waiting for WRITE_CONTACTS can still reach the user
     * when the permission result arrives; it stays null when the USER extra is missing.
     */
    private var contactUser: CLCUser? = null
    /**
     * The first import button sets importContact1 and the second sets importContact2, each
     * clearing the other, only when WRITE_CONTACTS has to be requested. Neither flag is reset
     * after an import, so the last button that asked decides which contact a later grant inserts.
     */
    private var importContact1 = false
    private var importContact2 = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // The copy listeners read this lateinit field, and it is assigned here before either fill
        // method binds them.
        clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Without a USER extra the method returns here and leaves the layout unfilled with no
        // listeners bound, so no click can reach contactUser or numberToCall.
        val user = intent.getSerializableExtra("USER") as CLCUser? ?: return
        contactUser = user
        // With a country, the default title is cleared and the custom title view shows the country
        // beside its flag. A non-null services value then replaces only the text, and the flag
        // stays.
        if (user.country != null) {
            title = null
            titleTextView.text = user.country
            flagImageView.setImageDrawable(GeneralHelper.findImageForCountry(this, user.country!!))
            user.services?.let { titleTextView.text = it }
        }

        if (user.region != null) {
            regionTextView.text = user.region
            regionTextView.visibility = View.VISIBLE
        }

        companyTextView.text = user.compayName

        fillContact(user)

        fillSecondContact(user)

        // A null or blank website hides the view, so no click listener is attached to it.
        if (user.website.isNullOrBlank()) {
            websiteTextView.visibility = View.GONE
        } else {
            websiteTextView.text = user.website
            websiteTextView.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                // The website text is parsed as given, and a bare domain gets "http://" so that a
                // browser can handle ACTION_VIEW for it.
                intent.data = Uri.parse(websiteTextView.text.toString())
                if (intent.data?.scheme == null) intent.data = Uri.parse("http://" + websiteTextView.text)
                startActivity(intent)
            }
        }
    }

    /**
     * The name is set even when null. Each of email, phone and mobile is hidden together with its
     * label when null or blank; otherwise the text is shown and a tap opens an email app or places
     * a call.
     */
    private fun fillContact(clUser: CLCUser) {
        val activity = this
        nameTextView.text = clUser.contactPerson

        if (clUser.contactEmail.isNullOrBlank()) {
            emailTextView.visibility = View.GONE
            emailLabelTextView.visibility = View.GONE
        } else {
            emailTextView.text = clUser.contactEmail
            emailTextView.setOnClickListener {
                val intent = Intent(Intent.ACTION_SENDTO)
                // ACTION_SENDTO with a mailto URI is handled by email apps only, with the address
                // taken from the view text.
                intent.data = Uri.parse("mailto:" + emailTextView.text)
                startActivity(intent)
            }
        }

        if (clUser.contactTel.isNullOrBlank()) {
            telTextView.visibility = View.GONE
            tel1LabelTextView.visibility = View.GONE
        } else {
            telTextView.text = clUser.contactTel
            telTextView.setOnClickListener {
                // The number is stored before the permission check so that, if a request is made,
                // onRequestPermissionsResult can hand it to phoneCall. A tap on another number
                // view before the result arrives replaces it.
                numberToCall = clUser.contactTel!!
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneCall()
                } else {
                    val perms = arrayOf(Manifest.permission.CALL_PHONE)
                    ActivityCompat.requestPermissions(activity, perms, 123)
                }
            }
        }

        if (clUser.contactMobile.isNullOrBlank()) {
            mobileTextView.visibility = View.GONE
            mobile1LabelTextView.visibility = View.GONE
        } else {
            mobileTextView.text = clUser.contactMobile
            mobileTextView.setOnClickListener {
                numberToCall = clUser.contactMobile!!
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneCall()
                } else {
                    val perms = arrayOf(Manifest.permission.CALL_PHONE)
                    ActivityCompat.requestPermissions(activity, perms, 123)
                }
            }
        }

        // Builds country and company each followed by a newline, then each non-blank contact field
        // preceded by a newline. For country "A", company "B", person "C", a blank email and phone
        // "D", the text is "A\nB\n\nC\nD", with an empty line before the person.
        copyClipboardButton.setOnClickListener {
            val userStr = StringBuilder()
            userStr.append(clUser.country)
            userStr.append("\n")
            userStr.append(clUser.compayName)
            userStr.append("\n")

            clUser.contactPerson?.let {
                if (it.isNotBlank()) {
                    userStr.append("\n")
                    userStr.append(it)
                }
            }

            clUser.contactEmail?.let {
                if (it.isNotBlank()) {
                    userStr.append("\n")
                    userStr.append(it)
                }
            }

            clUser.contactTel?.let {
                if (it.isNotBlank()) {
                    userStr.append("\n")
                    userStr.append(it)
                }
            }

            clUser.contactMobile?.let {
                if (it.isNotBlank()) {
                    userStr.append("\n")
                    userStr.append(it)
                }
            }

            val clip = ClipData.newPlainText("contact", userStr.toString())
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, R.string.contact_copy_clipboard, Toast.LENGTH_SHORT).show()
        }

        // With WRITE_CONTACTS already granted, the first contact is inserted at once; otherwise
        // the insert waits for the 7853 result.
        importContactsButton.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                insertContact(clUser, false)
            } else {
                // This records that the first import button made the request, so the 7853 result
                // knows which contact to insert, and clears an earlier request of the second.
                importContact1 = true
                importContact2 = false
                val perms = arrayOf(Manifest.permission.WRITE_CONTACTS)
                ActivityCompat.requestPermissions(activity, perms, 7853)
            }
        }
    }

    /**
     * dataAvailable becomes true as soon as any of the four second-contact fields is non-blank.
     * Unlike the first contact, the name view is hidden alone because it has no label.
     */
    private fun fillSecondContact(clUser: CLCUser) {
        val activity = this

        var dataAvailable = false

        if (clUser.contactPerson2.isNullOrBlank()) {
            nameTextView2.visibility = View.GONE
        } else {
            dataAvailable = true
            nameTextView2.text = clUser.contactPerson2
        }

        if (clUser.contactEmail2.isNullOrBlank()) {
            emailTextView2.visibility = View.GONE
            email2LabelTextView.visibility = View.GONE
        } else {
            dataAvailable = true
            emailTextView2.text = clUser.contactEmail2
            emailTextView2.setOnClickListener {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:" + emailTextView2.text)
                startActivity(intent)
            }
        }

        if (clUser.contactTel2.isNullOrBlank()) {
            telTextView2.visibility = View.GONE
            tel2LabelTextView.visibility = View.GONE
        } else {
            dataAvailable = true
            telTextView2.text = clUser.contactTel2
            telTextView2.setOnClickListener {
                numberToCall = clUser.contactTel2!!
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneCall()
                } else {
                    val perms = arrayOf(Manifest.permission.CALL_PHONE)
                    ActivityCompat.requestPermissions(activity, perms, 123)
                }
            }
        }

        if (clUser.contactMobile2.isNullOrBlank()) {
            mobileTextView2.visibility = View.GONE
            mobile2LabelTextView.visibility = View.GONE
        } else {
            dataAvailable = true
            mobileTextView2.text = clUser.contactMobile2
            mobileTextView2.setOnClickListener {
                numberToCall = clUser.contactMobile2!!
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneCall()
                } else {
                    val perms = arrayOf(Manifest.permission.CALL_PHONE)
                    ActivityCompat.requestPermissions(activity, perms, 123)
                }
            }
        }

        // When all four fields are blank, the divider and the second copy container are hidden and
        // the copy and import listeners are never bound, so those buttons cannot act on an empty
        // contact.
        if (!dataAvailable) {
            divider1.visibility = View.GONE
            copyContainer2.visibility = View.GONE
        } else {
            copyClipboardButton2.setOnClickListener {
                // No newline follows the company here, so for country "A", company "B" and person
                // "C" the text is "A\nB\nC", with no empty line.
                val userStr = StringBuilder()
                userStr.append(clUser.country)
                userStr.append("\n")
                userStr.append(clUser.compayName)

                clUser.contactPerson2?.let {
                    if (it.isNotBlank()) {
                        userStr.append("\n")
                        userStr.append(it)
                    }
                }

                clUser.contactEmail2?.let {
                    if (it.isNotBlank()) {
                        userStr.append("\n")
                        userStr.append(it)
                    }
                }

                clUser.contactTel2?.let {
                    if (it.isNotBlank()) {
                        userStr.append("\n")
                        userStr.append(it)
                    }
                }

                clUser.contactMobile2?.let {
                    if (it.isNotBlank()) {
                        userStr.append("\n")
                        userStr.append(it)
                    }
                }

                val clip = ClipData.newPlainText("contact", userStr.toString())
                clipboard.setPrimaryClip(clip)

                Toast.makeText(this, R.string.contact_copy_clipboard, Toast.LENGTH_SHORT).show()
            }

            importContactsButton2.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // isContact2 = true makes insertContact read the second contact's fields.
                    insertContact(clUser, true)
                } else {
                    // This records that the second import button made the request, for the 7853
                    // result handler, and clears an earlier request of the first.
                    importContact2 = true
                    importContact1 = false
                    val perms = arrayOf(Manifest.permission.WRITE_CONTACTS)
                    ActivityCompat.requestPermissions(activity, perms, 7853)
                }
            }
        }
    }

    /**
     * The Up arrow finishes the activity, and super is still called for every item so that its
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // 123: phone call permission, 7853: write contacts permission
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 123 is shared by all four number views, and 7853 by both import buttons.
        // For 7853, the importContact flags tell which contact asked last. grantResults is empty
        // when the permission request is interrupted, so it is checked before index 0 is read.
        when (requestCode) {
            123 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                phoneCall()
            } else {
                Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_SHORT).show()
            }

            // If neither flag is set, a granted WRITE_CONTACTS result does nothing. The contact is
            // read from contactUser because the click's own clUser is not available here.
            7853 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (importContact1) {
                    contactUser?.let { insertContact(it, false) }
                } else if (importContact2) {
                    contactUser?.let { insertContact(it, true) }
                }
            } else {
                Toast.makeText(this, R.string.no_permission_contacts, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * ACTION_CALL needs CALL_PHONE, so the permission is checked again and the method returns
     * silently without it. The number is whatever the last tapped number view stored in
     * numberToCall.
     */
    private fun phoneCall() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$numberToCall")))
        }
    }

    /**
     * The four person fields come from the first or the second contact depending on isContact2,
     * while the company is the same for both.
     */
    private fun insertContact(clUser: CLCUser, isContact2: Boolean) {
        var contactPerson = clUser.contactPerson
        var contactMobile = clUser.contactMobile
        var contactTel = clUser.contactTel
        var contactEmail = clUser.contactEmail

        if (isContact2) {
            contactPerson = clUser.contactPerson2
            contactMobile = clUser.contactMobile2
            contactTel = clUser.contactTel2
            contactEmail = clUser.contactEmail2
        }

        // The order of operations matters. Operation 0 inserts the raw contact, and every data row
        // uses withValueBackReference(RAW_CONTACT_ID, 0) to take the ID produced by that first
        // result. Putting any other operation first would link the rows to the wrong result.
        val ops = ArrayList<ContentProviderOperation>()

        // The raw contact is inserted with null account type and name, so it is not tied to any
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build())

        // The whole contact person string goes into GIVEN_NAME; it is not split into given and
        // family names.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactPerson)
                .build())

        // The mobile number is stored as TYPE_WORK_MOBILE, and the next row stores the phone
        // number as TYPE_WORK.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactMobile)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                .build())

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactTel)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build())

        // The email row puts the address in Email.DATA and marks it as a work address.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, contactEmail)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build())

        // The company name comes from the CLCUser itself, so both contacts get the same
        // organization row.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, clUser.compayName)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .build())

        // applyBatch runs all six operations as one batch against the contacts provider. An
        // exception is printed, and no success toast is shown for it.
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // This line runs only when applyBatch returned without throwing.
        Toast.makeText(this, R.string.contact_imported, Toast.LENGTH_SHORT).show()
    }

    /**
     * The system clipboard service, assigned in onCreate and used by both copy buttons.
     */
    private lateinit var clipboard: ClipboardManager

    /**
     * Set by a number view's click handler, for phoneCall now or once CALL_PHONE is granted.
     */
    private var numberToCall = ""

    companion object {
        /**
         * Builds the intent that starts this screen. The extra key must match the "USER" key that
         * onCreate reads with getSerializableExtra, and the context is passed to the Intent
         * constructor as given, even when it is null.
         */
        fun getIntent(context: Context?, user: CLCUser): Intent {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("USER", user)
            return intent
        }
    }
}
