package com.priratix.priratix

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProviderResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.provider.ContactsContract
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Runs what is due on the main looper, after moving its clock on by the given time. */
fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Idles until the condition holds, for what other threads (the network) post to the main looper. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle(20)
    }
}

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Taps an item of the side drawer. */
fun MainActivity.select(itemId: Int) {
    val navigation = findViewById<NavigationView>(R.id.sideNavigationView)
    val titles = ArrayList<View>()
    navigation.findViewsWithText(titles, navigation.menu.findItem(itemId).title, View.FIND_VIEWS_WITH_TEXT)
    (titles.single().parent as View).performClick()
    idle()
}

fun MainActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Grants or denies what the activity last asked for and hands the answer back, as Android's dialog does. */
fun Activity.answerRequestedPermission(grant: Boolean = true) {
    val request = shadowOf(this).lastRequestedPermission
    nextStarted() // the dialog's own intent
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
}

/** Creates and binds the holder of one row, as the RecyclerView does when the row scrolls in. */
fun <T : RecyclerView.ViewHolder> RecyclerView.Adapter<T>.row(parent: RecyclerView, position: Int): T =
    createViewHolder(parent, getItemViewType(position)).also { bindViewHolder(it, position) }

/** The given name of the last contact that the app inserted into the contacts. */
fun lastInsertedContactName(): String? {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val operations = shadowOf(resolver).getContentProviderOperations(ContactsContract.AUTHORITY)
    val rawContact = operations.indexOfLast { it.uri == ContactsContract.RawContacts.CONTENT_URI }
    val backReference = arrayOf(ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")))
    return operations[rawContact + 1].resolveValueBackReferences(backReference, 1)
        .getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
}

fun clipboardText() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
    .primaryClip!!.getItemAt(0).text.toString()
