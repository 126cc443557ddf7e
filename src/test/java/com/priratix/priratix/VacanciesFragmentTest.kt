/*
 * Opens the vacancies screen in the main activity and reads every adapter row. It checks that a
 * region heading shows only on the first row of each region and that each country row has a name
 * and a flag. It then checks that the final contact row starts a mailto send intent and that going
 * back shows the directory fragment as forwarder.
 */
package com.priratix.priratix

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VacanciesFragmentTest {
    @Test
    fun vacanciesShowOneHeadingPerRegionAndEndWithContact() {
        val main = launchMain()
        main.select(R.id.menu_vacancies)
        assertEquals(main.getString(R.string.membership_vacancies), main.title)
        val list = (main.shownFragment() as VacanciesFragment).requireView() as RecyclerView
        val adapter = list.adapter as VacanciesAdapter
        val rows = (0 until adapter.itemCount).map { adapter.row(list, it) }

        // Six rows: five vacancies, then contact. A null means the heading is hidden, so Kenya and
        // Vietnam sit under the Africa and Asia headings.
        assertEquals(listOf("Africa", null, "Asia", null, "Europe", null),
            rows.map { row -> row.regionTextView.takeIf { it.visibility == View.VISIBLE }?.text?.toString() })
        // Scrolling back up binds a middle row of Asia after the last row of Europe.
        assertEquals(View.GONE, adapter.row(list, 3).regionTextView.visibility)
        // The last row is the contact entry, so dropping it leaves the five vacancies.
        val vacancies = rows.dropLast(1)
        assertEquals(listOf("Zambia", "Kenya", "India", "Vietnam", "Germany"), vacancies.map { it.countryTextView.text.toString() })
        assertTrue(vacancies.all { it.countryImageView.drawable != null })

        val contact = rows.last()
        assertEquals(View.VISIBLE, contact.contactUs.visibility)
        assertEquals(View.GONE, contact.content.visibility)
        contact.itemView.performClick()
        main.nextStarted()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:" + main.getString(R.string.heidi_email), it.dataString)
        }

        main.onBackPressed()
        idle()
        assertTrue((main.shownFragment() as DirectoryFragment).isForwarder)
    }
}
