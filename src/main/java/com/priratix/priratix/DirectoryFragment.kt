/*
 * Shows a searchable contact directory loaded from one of two bundled CSV assets, chosen by the
 * isForwarder flag that the companion factories put in the arguments. onViewCreated reads that
 * flag, binds a MemberAdapter to the shared members list, wires the three filter buttons and
 * builds a popup menu, then loads the data and selects company filtering. The current FILTER mode
 * and the last query text are kept in fields, so a button press and each keystroke in the toolbar
 * SearchView both call the matching adapter filter with the same text. clearSearch steps back one
 * state per call: it collapses an open search, then resets a narrowed filter, then finishes the
 * activity.
 */
package com.priratix.priratix

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SearchView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.priratix.priratix.helpers.GeneralHelper
import com.opencsv.CSVReader

import java.io.IOException
import java.io.InputStreamReader

class DirectoryFragment : Fragment() {
    /**
     * Overwritten from the arguments in onViewCreated. True loads forwarders, and the first button
     * filters by country; false loads service providers, and that button filters by services.
     */
    var isForwarder: Boolean = false
    /**
     * The adapter holds this same list object, so it is refilled in place and never reassigned.
     */
    private val members: ArrayList<CLCUser> = ArrayList()
    private lateinit var adapter: MemberAdapter
    private lateinit var popupMenu: PopupMenu
    private var searchMenuItem: MenuItem? =null
    /**
     * Only the first button can set COUNTRY or SERVICES, and it picks between them by isForwarder,
     * so one instance uses only one of those two modes.
     */
    private var filter: FILTER = FILTER.COMPANY
    /**
     * Null until the user types; the button listeners reuse it so that switching mode keeps the
     * current query.
     */
    private var filterText: String? =null

    enum class FILTER {
        COUNTRY, COMPANY, PERSON, SERVICES
    }

    companion object {
        /**
         * Both factories set the flag in the arguments rather than on the field, because
         * onViewCreated reads it from there.
         */
        fun getServiceProviderInstance(): DirectoryFragment {
            val instance = DirectoryFragment()
            val params = Bundle()
            params.putBoolean("isForwarder", false)
            instance.arguments = params
            return instance
        }

        fun getForwardersInstance(): DirectoryFragment {
            val instance = DirectoryFragment()
            val params = Bundle()
            params.putBoolean("isForwarder", true)
            instance.arguments = params
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search and filter items never
        // appear.
        setHasOptionsMenu(true)
        activity?.setTitle(getString(R.string.app_name))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_directory, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            isForwarder = it.getBoolean("isForwarder")
        }
        adapter = MemberAdapter(context, members)
        requireView().findViewById<RecyclerView>(R.id.recylcerView).adapter = adapter
        // For service providers this button becomes the services filter, and loadData relabels it.
        requireView().findViewById<Button>(R.id.byCountryButton).setOnClickListener {
            clearFilterSelection()
            highlightButton(requireView().findViewById(R.id.byCountryButton))
            if (isForwarder){
                filter = FILTER.COUNTRY
                adapter.filterByCountry(filterText)
            }
            else {
                filter = FILTER.SERVICES
                adapter.filterByServices(filterText)
            }

        }
        requireView().findViewById<Button>(R.id.byCompantButton).setOnClickListener {
            clearFilterSelection()
            highlightButton(requireView().findViewById(R.id.byCompantButton))
            filter = FILTER.COMPANY
            adapter.filterByCompany(filterText)

        }
        requireView().findViewById<Button>(R.id.byPersonButton).setOnClickListener {
            clearFilterSelection()
            highlightButton(requireView().findViewById(R.id.byPersonButton))
            filter = FILTER.PERSON
            adapter.filterByPerson(filterText)

        }
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        // It must exist before loadData runs, because loadData adds the country or service entries
        // to this menu.
        popupMenu =
            PopupMenu(context!!, toolbar, Gravity.END)
        // The title of the chosen item, including "All", is passed as the filter text; the filter
        // and filterText fields are left unchanged here.
        popupMenu.setOnMenuItemClickListener {
            if (isForwarder) {
                adapter.filterByCountry(it.title.toString())
            } else {
                adapter.filterByServices(it.title.toString())
            }
            true
        }
        loadData(isForwarder)
        // The click runs the company listener, which sets COMPANY and highlights that button; the
        // container is then hidden and the filter reset, so the full list shows until search
        // opens.
        requireView().findViewById<Button>(R.id.byCompantButton).performClick()
        requireView().findViewById<LinearLayout>(R.id.filterContainer).visibility = View.GONE
        adapter.resetFilter()
    }

    private fun loadData(isForwarder: Boolean) {
        var userList: ArrayList<CLCUser>
        if (isForwarder) {
            userList = parseForwarders()

        } else {
            userList = parseServiceProviders()
            requireView().findViewById<Button>(R.id.byCountryButton).text = getString(R.string.services)
        }
        // Filled in place because the adapter was given this same list; resetFilter marks the
        // country headers.
        members.clear()
        members.addAll(userList)
        adapter.resetFilter()
        //dropdown menu
        if (!members.isEmpty()) {
            // A country is added only when it differs from the previous row's, so repeated entries
            // are avoided only if the CSV groups rows by country. Example: US, US, UK gives All,
            // US, UK, but US, UK, US gives All, US, UK, US.
            var lastCountry = "All"
            if (isForwarder){
                popupMenu.menu.add("All")
                for (f in members) {
                    if (lastCountry != f.country) {
                        // Rows with a null country add nothing and leave lastCountry unchanged.
                        f.country?.let{
                            popupMenu.menu.add(it)
                            lastCountry = it
                        }

                    }
                }
            }
            else{
                popupMenu.menu.add("All")
                // The contains check removes duplicates and keeps the order of first appearance:
                // services Audit, Tax, Audit give All, Audit, Tax.
                var services = ArrayList<String>()
                for (s in members){
                    if (s.services !=null && !services.contains(s.services!!)) services.add(s.services!!)
                }
                if (!services.isEmpty()){
                    for (s in services)
                        popupMenu.menu.add(s)
                }
            }

        }
    }

    /**
     * Expects a header row, then data rows of at least 11 fields: country, company, website, then
     * person, email, phone and mobile for the first contact and the same four fields for the
     * second.
     */
    private fun parseForwarders(): ArrayList<CLCUser> {
        val list: ArrayList<CLCUser> = ArrayList()
        val am = context?.assets
        var input = try {
            am?.open("user_list_32.csv")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        val reader = CSVReader(InputStreamReader(input))
        var nextLine: Array<String>? = reader.readNext() // lets skip first line
        // The header read before the loop is discarded. Each pass reads one row, null marks the
        // end, and an IOException stops the loop but keeps the rows parsed so far.
        while (nextLine != null) {
            try {
                nextLine = reader.readNext()
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
            if (nextLine != null) {
                val u = CLCUser()
                u.country = nextLine[0]
                // Only "&amp;" is decoded; other entities stay as written.
                u.compayName = nextLine[1].replace("&amp;", "&")
                u.website = nextLine[2]
                u.contactPerson = nextLine[3]
                u.contactEmail = nextLine[4]
                var s = nextLine[5]
                // A non-empty number without a leading plus gets one, so "123" becomes "+123";
                // empty strings stay empty. The same rule is applied to all four phone fields.
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactTel = s


                s = nextLine[6]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactMobile = s

                u.contactPerson2 = nextLine[7]
                u.contactEmail2  = nextLine[8]
                s = nextLine[9]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactTel2= s
                s = nextLine[10]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactMobile2 = s
                list.add(u)
            }
        }
        // Closing the reader also closes the wrapped asset stream.
        reader.close()
        return list
    }

    /**
     * Data rows need at least 14 fields in a different order: avatar, company, country, region,
     * services, website, person, email, phone, mobile, second person, second email, second phone,
     * second mobile.
     */
    private fun parseServiceProviders(): ArrayList<CLCUser> {
        val list: ArrayList<CLCUser> = ArrayList()
        val am = context?.assets
        var input = try {
            am?.open("user_list_25.csv")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        val reader = CSVReader(InputStreamReader(input))
        var nextLine: Array<String>? = reader.readNext() // lets skip first line
        while (nextLine != null) {
            try {
                nextLine = reader.readNext()
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
            if (nextLine != null) {
                val u = CLCUser()
                u.country = nextLine[2]
                u.compayName = nextLine[1].replace("&amp;", "&")
                u.contactPerson = nextLine[6]
                u.contactEmail = nextLine[7]
                u.region = nextLine[3]
                u.services = nextLine[4]
                var s = nextLine[8]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactTel = s
                u.website = nextLine[5]
                s = nextLine[9]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactMobile = s
                u.contactPerson2 = nextLine[10]
                u.contactEmail2 = nextLine[11]
                // Field 13 is read before field 12, but each value still lands in its matching
                // field.
                s = nextLine[13]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactMobile2 = s
                s = nextLine[12]
                if (!s.startsWith("+") && s.length > 0) s = "+$s"
                u.contactTel2 = s
                u.avatar = nextLine[0]
                list.add(u)
            }
        }
        reader.close()
        return list
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_main, menu)
        searchMenuItem = menu.findItem(R.id.menu_search)
        // The cast relies on the menu item's action view being a SearchView.
        val searchView = searchMenuItem?.actionView as SearchView
        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener{
            // Expanding the search shows the filter buttons and opens the text field for typing.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                if (view!!.findViewById<LinearLayout>(R.id.filterContainer).visibility != View.VISIBLE)
                    view!!.findViewById<LinearLayout>(R.id.filterContainer).visibility = View.VISIBLE
                searchView.isIconified = false
                return true
            }

            // Collapsing hides the buttons, closes the keyboard and shows the full list, but
            // filter and filterText keep their values.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                if (requireView().findViewById<LinearLayout>(R.id.filterContainer).visibility != View.GONE)
                requireView().findViewById<LinearLayout>(R.id.filterContainer).visibility = View.GONE
                GeneralHelper.closeKeyboard(context)
                adapter.resetFilter()
                return true
            }

        })
        // The close button collapses the item, so clean-up runs through the collapse listener
        // above.
        searchView.setOnCloseListener {
            searchMenuItem?.collapseActionView()
            true
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView; filtering already happens on
                // every text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                filterText = newText
                // Routes the new text to the adapter filter that matches the mode last picked with
                // the buttons.
                when (filter) {
                    FILTER.COMPANY -> adapter.filterByCompany(filterText)
                    FILTER.COUNTRY -> adapter.filterByCountry(filterText)
                    FILTER.PERSON -> adapter.filterByPerson(filterText)
                    FILTER.SERVICES -> adapter.filterByServices(filterText)
                }
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_filter) {
            searchMenuItem?.let {
                // collapseActionView also fires the collapse listener, which already hides the
                // container and resets the filter; the next lines repeat that work and then close
                // the keyboard.
                if (it.isActionViewExpanded) {
                    it.collapseActionView()
                    requireView().findViewById<LinearLayout>(R.id.filterContainer).visibility = View.GONE
                    adapter.resetFilter()
                    GeneralHelper.closeKeyboard(context)
                }
            }
            popupMenu.show()
        }
        // Returns the superclass result even when the filter item was handled here.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Resets all three buttons to the unselected colours; the listeners call it before
     * highlightButton, so only one button looks selected.
     */
    private fun clearFilterSelection() {
        requireView().findViewById<Button>(R.id.byCountryButton).setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<Button>(R.id.byCountryButton)
            .setTextColor(ContextCompat.getColor(context!!, android.R.color.widget_edittext_dark))
        requireView().findViewById<Button>(R.id.byCompantButton)
            .setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<Button>(R.id.byCompantButton)
            .setTextColor(ContextCompat.getColor(context!!, android.R.color.widget_edittext_dark))
        requireView().findViewById<Button>(R.id.byPersonButton)
            .setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<Button>(R.id.byPersonButton)
            .setTextColor(ContextCompat.getColor(context!!, android.R.color.widget_edittext_dark))
    }


    /**
     * Marks the active filter button with the primary dark background and white text.
     */
    private fun highlightButton(button: Button) {
        button.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
        button.setTextColor(ContextCompat.getColor(context!!, android.R.color.white))
    }

    /**
     * The caller must invoke it only after the view exists, because it reads the adapter. Without
     * a search item it finishes the activity. Otherwise one call collapses an open search, or
     * resets a narrowed filter, or finishes the activity once the filter already shows everything.
     */
    fun clearSearch(){

        if (searchMenuItem != null){
            searchMenuItem?.let {
                if (it.isActionViewExpanded){
                    it.collapseActionView()
                }
                else{
                    if (!adapter.isFilterAll()) adapter.resetFilter() else activity?.finish()
                }
            }
        }
        else activity?.finish()


    }
}
