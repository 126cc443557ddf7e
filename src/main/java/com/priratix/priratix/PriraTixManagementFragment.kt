/*
 * Shows three people's contact details and a company website. Taps open the browser, the mail app
 * or a direct phone call, and buttons either copy a person's details to the clipboard or insert
 * them into the device contacts. Calling needs a runtime permission and so does inserting a
 * contact. When the permission is missing, the fragment stores the pending number or contact in
 * fields and requests the permission with its own code. onRequestPermissionsResult then resumes
 * the action from those fields once the permission is granted.
 */
package com.priratix.priratix

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

class PriraTixManagementFragment : Fragment() {

    /**
     * Set once in onCreate, so it is ready before any button tap reaches copyToClipboard.
     */
    private lateinit var clipboard: ClipboardManager
    /**
     * These three fields hold the contact while a WRITE_CONTACTS request is pending. The 7853
     * result branch reads them and uses them only when all three are non-null, and they are not
     * cleared afterwards.
     */
    private var _name: String? = null
    private var _email: String? = null
    private var _mobile: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_priratix_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The website string is opened through a VIEW intent, handled by whichever app the system
        // resolves for that URI.
        requireView().findViewById<TextView>(R.id.clcSiteTextView).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.clc_website))
            startActivity(intent)
        }

        // Phone views pass a string resource id rather than the text, because callNumber strips
        // labels from the resource text itself. Email views pass the resolved address.
        requireView().findViewById<TextView>(R.id.boMobileTextView).setOnClickListener { callNumber(R.string.bo_contact) }
        requireView().findViewById<TextView>(R.id.boEmailTextView).setOnClickListener { email(getString(R.string.bo_email)) }
        requireView().findViewById<TextView>(R.id.heidiMobileTextView).setOnClickListener { callNumber(R.string.heidi_mobile) }
        requireView().findViewById<TextView>(R.id.heidiEmailTextView).setOnClickListener { email(getString(R.string.heidi_email)) }
        requireView().findViewById<TextView>(R.id.codyMobileTextView).setOnClickListener { callNumber(R.string.cody_mobile) }
        requireView().findViewById<TextView>(R.id.codyEmailTextView).setOnClickListener { email(getString(R.string.cody_email)) }

        // Each button passes the person's name, email and phone resources in the same order that
        // addToContacts and copyToClipboard take them.
        requireView().findViewById<Button>(R.id.boContactsButton).setOnClickListener { addToContacts(getString(R.string.bo_drewsen), getString(R.string.bo_email), getString(R.string.bo_contact)) }
        requireView().findViewById<Button>(R.id.heidiContactsButton).setOnClickListener { addToContacts(getString(R.string.heidi), getString(R.string.heidi_email), getString(R.string.heidi_mobile)) }
        requireView().findViewById<Button>(R.id.codyContactsButton).setOnClickListener { addToContacts(getString(R.string.cody), getString(R.string.cody_email), getString(R.string.cody_mobile)) }

        requireView().findViewById<Button>(R.id.boClipboardButton).setOnClickListener { copyToClipboard(getString(R.string.bo_drewsen), getString(R.string.bo_email), getString(R.string.bo_contact)) }
        requireView().findViewById<Button>(R.id.heidiClipboardButton).setOnClickListener { copyToClipboard(getString(R.string.heidi), getString(R.string.heidi_email), getString(R.string.heidi_mobile)) }
        requireView().findViewById<Button>(R.id.codyClipboardButton).setOnClickListener { copyToClipboard(getString(R.string.cody), getString(R.string.cody_email), getString(R.string.cody_mobile)) }
        // The version label is built from a format string with the BuildConfig version name and
        // code.
        requireView().findViewById<TextView>(R.id.versionTextView).text = getString(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }

    private fun copyToClipboard(name: String, email: String, phone: String) {
        val companyName = getString(R.string.clc_company_name)
        val clip = ClipData.newPlainText("contact", "$companyName\n$name\n$email\n$phone")
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, R.string.contact_copy_clipboard, Toast.LENGTH_SHORT).show()
    }

    /**
     * callNumber sets this before any permission request. That lets phoneCall use it either
     * immediately or later from the permission callback.
     */
    private var numberToCall: String? = null
    private fun callNumber(numberStringResource: Int) {
        // For example, "Mobile +1 555 0100 (WhatsApp / Viber / Wechat)" becomes "+1 555 0100".
        // Text without these exact substrings is passed through unchanged.
        numberToCall = getString(numberStringResource).replace("Mobile ", "").replace(" (WhatsApp / Viber / Wechat)", "")

        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            phoneCall()
        } else {
            // The fragment's own requestPermissions is used, so the result arrives in this
            // fragment's onRequestPermissionsResult with code 123.
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 123)
        }
    }

    private fun email(email: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto URI limits the handlers to apps that send messages to that
        // address.
        intent.data = Uri.parse("mailto:$email")
        startActivity(intent)
    }

    /**
     * The permission is rechecked here because phoneCall is reached both directly and from the
     * permission callback. Without the grant it returns silently.
     */
    @SuppressLint("MissingPermission")
    private fun phoneCall() {
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$numberToCall"))
            startActivity(callIntent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The codes 123 and 7853 match those passed in callNumber and addToContacts; any other
        // code is ignored. Only the first grant result is checked, since each request asks for one
        // permission. An empty result array falls into the denial toast.
        when (requestCode) {
            123 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    phoneCall()
                } else {
                    Toast.makeText(context, R.string.no_permission_call, Toast.LENGTH_SHORT).show()
                }
            }
            7853 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (_name != null && _email != null && _mobile != null) {
                        addToContacts(_name!!, _email!!, _mobile!!)
                    }
                } else {
                    Toast.makeText(context, R.string.no_permission_contacts, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun addToContacts(name: String, email: String, mobile: String) {
        // With no attached activity the tap is dropped without any message.
        if (activity != null) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                insertToContacts(name, email, mobile)
            } else {
                // Remember the contact so it can be inserted once the permission is granted
                requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), 7853)
                // The fields are assigned after the request call. The result is delivered later,
                // so they are already set when the 7853 branch reads them.
                _name = name
                _email = email
                _mobile = mobile
            }
        }
    }

    private fun insertToContacts(name: String, email: String, mobile: String) {
        val ops = ArrayList<ContentProviderOperation>()

        // The first operation creates a raw contact with no account type or name. Its position at
        // index 0 is what the later back references point to.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build())

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name)
            .build())

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
            .build())

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
            .build())

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, context?.getString(R.string.clc_company_name))
            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
            .build())

        // Failures in the batch are caught and printed here, and the toast below shows only on
        // success.
        try {
            // All five inserts go in one batch through the contacts authority. If the context or
            // resolver is null, the call is skipped without an exception, and the toast below
            // still shows.
            context?.contentResolver?.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Toast.makeText(context, R.string.contact_imported, Toast.LENGTH_SHORT).show()
    }
}
