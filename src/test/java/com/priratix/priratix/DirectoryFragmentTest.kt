/*
 * Exercises DirectoryFragment inside a launched MainActivity against the app's own member data:
 * seven forwarders and, under the providers item, four service providers. Rows are built through
 * the adapter's row helper rather than taken from laid-out children, so every position can be read
 * whatever the screen size. Search text, the two filter buttons, the filter popup and back presses
 * all change the adapter's filter, and the tests check the companies and section headers that
 * remain. The popup is read by reflection from the private field popupMenu, so renaming that field
 * breaks these tests.
 */
package com.priratix.priratix

import android.graphics.drawable.ColorDrawable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.SearchView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectoryFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a freshly launched main
     * screen.
     */
    private val main = launchMain()
    /**
     * The shown fragment changes after select or back, so it is looked up again at every use.
     */
    private val directory get() = main.shownFragment() as DirectoryFragment
    private val list get() = directory.requireView().findViewById<RecyclerView>(R.id.recylcerView)
    private val adapter get() = list.adapter as MemberAdapter
    private val searchItem get() = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
    private val filterContainer get() = directory.requireView().findViewById<View>(R.id.filterContainer)
    /**
     * Reflection on the private field "popupMenu"; the popup is read only after the filter item
     * has been clicked.
     */
    private val popup get() = DirectoryFragment::class.java.getDeclaredField("popupMenu").apply { isAccessible = true }.get(directory) as PopupMenu

    /**
     * Builds and binds the holder for that position directly, so the positions need not be on
     * screen.
     */
    private fun row(position: Int) = adapter.row(list, position) as MemberAdapter.ViewHolder

    private fun companies() = (0 until adapter.itemCount).map { row(it).companyTextView.text.toString() }

    /**
     * Expanding first attaches the SearchView; setQuery with submit false only fires the
     * text-change callback that filters.
     */
    private fun search(query: String) {
        searchItem.expandActionView()
        (searchItem.actionView as SearchView).setQuery(query, false)
    }

    private fun click(buttonId: Int) = directory.requireView().findViewById<Button>(buttonId).performClick()

    private fun popupTitles() = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }

    /**
     * The filter menu item fills and opens the popup, then the item with the matching title is
     * performed. first() throws if no title matches, which fails the test.
     */
    private fun choose(title: String) {
        shadowOf(main).clickMenuItem(R.id.menu_filter)
        val item: MenuItem = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        (popup.menu as MenuBuilder).performItemAction(item, 0)
    }

    /**
     * Tapping a row must start DetailActivity with the member as the "USER" extra; the intent is
     * consumed here.
     */
    private fun openedMember(position: Int): CLCUser {
        row(position).itemView.performClick()
        val intent = main.nextStarted()!!
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        return intent.getSerializableExtra("USER") as CLCUser
    }

    @Test
    fun forwardersListSearchFilterAndBack() {
        assertEquals(
            listOf("Nordic Freight ApS", "Baltic Lines A/S", "Rhein & Main Logistik GmbH", "Hansa Cargo KG",
                "Ganges Shipping Pvt Ltd", "Liberty Forwarding Inc", "Pacific Gateway LLC"), companies())
        // Members are grouped by country in list order: Denmark at 0–1, Germany at 2–3, India at 4
        // and the United States at 5–6. Only the first row of each run shows a header.
        assertEquals(listOf(0, 2, 4, 5), (0..6).filter { row(it).headerView.visibility == View.VISIBLE })
        assertEquals("Germany", row(2).sectionTextView.text.toString())
        assertNotNull(row(2).countryImageView.drawable)
        // The search-by buttons stay hidden until a search is open.
        assertEquals(View.GONE, filterContainer.visibility)

        val petra = openedMember(2)
        assertEquals("+49 170 5551234", petra.contactMobile)
        // An empty second landline stays an empty string rather than null.
        assertEquals("", petra.contactTel2)
        assertEquals("+49 170 5559876", petra.contactMobile2)

        search("an")
        assertEquals(View.VISIBLE, filterContainer.visibility)
        // By default "an" is matched in company names: "Hansa" and "Ganges" contain it, and no
        // other company does.
        assertEquals(listOf("Hansa Cargo KG", "Ganges Shipping Pvt Ltd"), companies())
        click(R.id.byPersonButton)
        // By person, a single member's contact name holds "an".
        assertEquals(listOf("Nordic Freight ApS"), companies())
        click(R.id.byCountryButton)
        // By country, "Germany" contains "an", and Denmark, India and United States do not, so
        // both German members are shown.
        assertEquals(listOf("Rhein & Main Logistik GmbH", "Hansa Cargo KG"), companies())

        // Back first collapses the search, which shows all again.
        main.onBackPressed()
        assertFalse(searchItem.isActionViewExpanded)
        assertEquals(View.GONE, filterContainer.visibility)
        // All seven members are back once the search closes.
        assertEquals(7, adapter.itemCount)

        // "All" comes first, then each country once, in the order it first appears in the list.
        assertEquals(listOf("All", "Denmark", "Germany", "India", "United States"), popupTitles())
        choose("India")
        assertEquals(listOf("Ganges Shipping Pvt Ltd"), companies())
        choose("All")
        assertEquals(7, adapter.itemCount)

        // The filter item collapses an open search before its popup opens.
        search("nordic")
        choose("United States")
        assertFalse(searchItem.isActionViewExpanded)
        assertEquals(listOf("Liberty Forwarding Inc", "Pacific Gateway LLC"), companies())

        // Then back clears the filter, and only then leaves.
        main.onBackPressed()
        assertEquals(7, adapter.itemCount)
        // The first back only cleared the filter; the activity is still running.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun searchAndBackLeaveOneHeaderPerCountry() {
        // Positions whose header is shown under the current filter.
        fun headers() = (0 until adapter.itemCount).filter { row(it).headerView.visibility == View.VISIBLE }
        search("hansa")
        // The only match gets a header even though it is second in its country, so headers are
        // worked out again on every filter.
        assertEquals(listOf(0), headers())
        (searchItem.actionView as SearchView).setQuery("", false)
        // Clearing the query puts back the original first-of-country headers.
        assertEquals(listOf(0, 2, 4, 5), headers())
        search("hansa")
        main.onBackPressed()
        assertEquals(listOf(0, 2, 4, 5), headers())
    }

    @Test
    fun serviceProvidersShowRegionsAndFilterByServices() {
        // The providers item shows the same fragment type in its non-forwarder mode.
        main.select(R.id.menu_providers)
        assertFalse(directory.isForwarder)
        assertEquals(listOf("Dutch Cargo Insurance BV", "Tulip Track & Trace", "Lion City Cover Pte Ltd", "Cape Customs Brokers"), companies())
        assertEquals("Europe", row(0).regionTextView.text.toString())
        assertEquals(View.VISIBLE, row(0).regionTextView.visibility)
        // For providers, sections follow services: Insurance at 0–1, Software at 2 and Customs
        // brokerage at 3.
        assertEquals(listOf(0, 2, 3), (0..3).filter { row(it).headerView.visibility == View.VISIBLE })
        assertEquals("Insurance", row(0).sectionTextView.text.toString())
        // Provider headers are drawn in colorAccent.
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), (row(0).headerView.background as ColorDrawable).color)

        val thabo = openedMember(3)
        assertEquals("South Africa", thabo.country)
        assertEquals("Customs brokerage", thabo.services)
        assertEquals("+27 21 555 4000", thabo.contactTel)
        assertEquals("", thabo.contactTel2)
        assertEquals("+27 82 555 4002", thabo.contactMobile2)

        // For providers, the country button is relabelled as services and filters on that field.
        assertEquals(main.getString(R.string.services), directory.requireView().findViewById<Button>(R.id.byCountryButton).text)
        search("insur")
        click(R.id.byCountryButton)
        assertEquals(listOf("Dutch Cargo Insurance BV", "Lion City Cover Pte Ltd"), companies())

        searchItem.collapseActionView()
        // The popup lists the services instead of countries, in the order they first appear.
        assertEquals(listOf("All", "Insurance", "Software", "Customs brokerage"), popupTitles())
        choose("Software")
        assertEquals(listOf("Tulip Track & Trace"), companies())

        // Back from the providers returns to the forwarders.
        main.onBackPressed()
        // Lets the fragment change from back finish before the check.
        idle()
        assertTrue(directory.isForwarder)
        // Back swaps the fragment and starts no activity.
        assertNull(main.nextStarted())
    }

    @Test
    fun memberFilterRules() {
        fun member(country: String?, company: String?) = CLCUser().also { it.country = country; it.compayName = company }
        val members = arrayListOf(member("Ivory Coast", "Abidjan Freight"), member("Cote d'Ivoire", null), member("Costa Rica", "San Jose Cargo"))
        // An adapter built directly over three members, bound against the test's list as parent,
        // to check the matching rules without assets.
        val memberAdapter = MemberAdapter(main, members)
        fun shown() = (0 until memberAdapter.itemCount).map { (memberAdapter.row(list, it) as MemberAdapter.ViewHolder).sectionTextView.text.toString() }

        // Any spelling of Ivory Coast also finds the members listed as Ivory Coast.
        memberAdapter.filterByCountry("COTE")
        // "COTE" matches regardless of case, and the Costa Rica member is left out.
        assertEquals(listOf("Ivory Coast", "Cote d'Ivoire"), shown())
        assertFalse(memberAdapter.isFilterAll())
        // Company and person filters keep the country filter's state for back.
        memberAdapter.filterByCompany("cargo")
        // "cargo" matches only "San Jose Cargo"; the member with a null company is simply not
        // matched.
        assertEquals(listOf("Costa Rica"), shown())
        assertFalse(memberAdapter.isFilterAll())
        memberAdapter.filterByCountry(null)
        assertEquals(3, memberAdapter.itemCount)
        // A null country resets to all three members and counts as the unfiltered state.
        assertTrue(memberAdapter.isFilterAll())
    }
}
