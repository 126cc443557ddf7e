package com.priratix.priratix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.priratix.priratix.helpers.GeneralHelper

/**
 * memberList must be non-null because init throws on null. filterList holds a copy of
 * the elements, while memberList keeps the caller's list, which resetFilter copies again.
 */
class MemberAdapter(context: Context?, memberList: ArrayList<CLCUser>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var context: Context? = null
    private val filterList = ArrayList<CLCUser>()
    private var memberList: List<CLCUser>? = null
    private var currentFilterString: String? = null

    init {
        this.context = context
        this.memberList = memberList
        filterList.addAll(memberList!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_members, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(vholder: RecyclerView.ViewHolder, position: Int) {
        val holder = vholder as ViewHolder
        //first reset view states
        holder.avatarImageView.setImageDrawable(null)
        holder.nameTextView.setText("")
        holder.companyTextView.setText("")
        holder.headerView.visibility = View.GONE
        holder.headerView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary))
        holder.sectionTextView.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.white))
        holder.countryImageView.setImageDrawable(null)
        holder.regionTextView.visibility = View.GONE
        val user = filterList[position]
        holder.nameTextView.setText(user.contactPerson)
        holder.companyTextView.setText(user.compayName)
        val region = user.region
        region?.let {
            holder.regionTextView.visibility = View.VISIBLE
            holder.regionTextView.setText(region)
        }
        val country = user.country
        // don't show header if country is null
        country?.let {
            // The header appears only when the country is non-null and showHeader is set for the
            // list shown. Both context lookups below require a non-null context.
            if (user.showHeader) {
                //if header is to be shown
                holder.headerView.visibility = View.VISIBLE
                holder.sectionTextView.setText(country)
                holder.countryImageView.setImageDrawable(GeneralHelper.findImageForCountry(this.context!!, country))
                //when a region is set, display the services instead of the country
                if (user.region != null) {
                    user.services?.let {
                        holder.sectionTextView.setText(it)
                    }
                    holder.headerView.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.colorAccent))
                    holder.sectionTextView.setTextColor(ContextCompat.getColor(this.context!!, R.color.colorPrimaryDark))
                }
            }
        }
        // Without a context the tap does nothing.
        holder.itemView.setOnClickListener() {
            this.context?.let {
                it.startActivity(DetailActivity.getIntent(it, user))
            }
        }
    }

    fun resetFilter() {
        filterList.clear()
        filterList.addAll(memberList!!)
        // Marks the first member of each run of equal countries as a header, so rows must be
        // grouped by country: countries A, A, B, A give headers on rows 1, 3 and 4. A null country
        // neither marks a header nor ends the run. This also clears the marks a filter left.
        var previousCountry = ""
        filterList.forEach { member ->
            member.country?.let { country ->
                member.showHeader = previousCountry != country
                previousCountry = country
            }
        }
        // Setting "All" makes isFilterAll return true.
        currentFilterString = ALL
        notifyDataSetChanged()
    }

    /**
     * This is a case-insensitive substring match on contactPerson. It leaves currentFilterString
     * unchanged, and members without a contactPerson never match.
     */
    fun filterByPerson(filterString: String?) {
        filterString?.let {
            filterList.clear()
            var previousCountry = ""
            memberList?.forEach { member ->
                member.contactPerson?.let {
                    if (member.contactPerson!!.toLowerCase().contains(filterString.toLowerCase())) {
                        val currentCountry = member.country
                        member.showHeader = false
                        //this if block is necessary to show section header for each country in group independently
                        if (currentCountry != null && previousCountry != currentCountry) {
                            member.showHeader = true
                            previousCountry = currentCountry
                        }
                        filterList.add(member)
                    }
                }
            }
            notifyDataSetChanged()
        } ?: resetFilter()/* a null filterString clears the filter */
    }

    val ALL = "All"

    fun filterByCountry(filterString: String?) {
        // This is set before the null check, so a null filter also makes isFilterAll return true.
        currentFilterString = filterString
        filterString?.let {
            filterList.clear()
            when (filterString) {
                // "All" is an exact, case-sensitive match that hands over to resetFilter.
                ALL -> { resetFilter() }
                else ->{
                    var previousCountry = ""
                    memberList?.forEach { member ->
                        member.country?.let { country ->
                            member.showHeader = false
                            val matchesFilter = country.toLowerCase().contains(filterString.toLowerCase())
                            if (matchesFilter) {
                                //this if block is necessary to show section header for each country in group independently
                                    if (previousCountry != country) {
                                        member.showHeader = true
                                        previousCountry = country
                                    }
                                filterList.add(member)
                            }
                            // If the filter contains any of these fragments, members whose country
                            // contains "ivory" are added as well. For example, "Côte d'Ivoire"
                            // contains "côte", so a country of "Ivory Coast" is included even
                            // though it does not contain the filter.
                            if (filterString.toLowerCase().contains("ivory") || filterString.toLowerCase().contains("coast") || filterString.toLowerCase().contains("cote") || filterString.toLowerCase().contains("cô") || filterString.toLowerCase().contains("cot") || filterString.toLowerCase().contains("côte") || filterString.toLowerCase().contains("ivoire")) {
                                // alternative spellings of Ivory Coast; members already matched above are not added again
                                if (!matchesFilter && country.toLowerCase().contains("ivory")) {
                                    //this if block is necessary to show section header for each country in group independently
                                    if (previousCountry != country) {
                                        member.showHeader = true
                                        previousCountry = country
                                    }
                                    filterList.add(member)
                                }
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }?:resetFilter() /* a null filterString clears the filter */
    }

    fun isFilterAll(): Boolean {
        // A null filter counts as showing all. Only filterByCountry and resetFilter change this
        // value.
        currentFilterString ?: return true
        return currentFilterString == ALL
    }

    /**
     * This is a case-insensitive substring match on services, and members without services never
     * match. Header flags follow the same country-run rule as filterByPerson.
     */
    fun filterByServices(filterString: String?) {
        filterString?.let {
            filterList.clear()
            when (filterString) {
                ALL -> { resetFilter() }
                else ->{
                    var previousCountry = ""
                    memberList?.forEach { member ->
                        member.services?.let { services ->
                            if (services.toLowerCase().contains(filterString.toLowerCase())) {
                                val currentCountry = member.country
                                member.showHeader = false
                                //this if block is necessary to show section header for each country in group independently
                                if (currentCountry != null && previousCountry != currentCountry) {
                                    member.showHeader = true
                                    previousCountry = currentCountry
                                }
                                filterList.add(member)
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }?:resetFilter()
    }

    /**
     * This is a case-insensitive substring match on compayName, and members without one never
     * match. It does not update currentFilterString.
     */
    fun filterByCompany(filterString: String?) {
        filterString?.let {
            filterList.clear()
            var previousCountry = ""
            memberList?.forEach { member ->
                member.compayName?.let { companyName ->
                    if (companyName.toLowerCase().contains(filterString.toLowerCase())) {
                        val currentCountry = member.country
                        member.showHeader = false
                        //this if block is necessary to show section header for each country in group independently
                        if (currentCountry != null && previousCountry != currentCountry) {
                            member.showHeader = true
                            previousCountry = currentCountry
                        }
                        filterList.add(member)
                    }
                }
            }
            notifyDataSetChanged()
        }?:resetFilter()/* a null filterString clears the filter */
    }


    /**
     * The view lookups happen once per holder instead of on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImageView = itemView.findViewById<ImageView>(R.id.avatarImageView)
        val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
        val companyTextView = itemView.findViewById<TextView>(R.id.companyTextView)
        val sectionTextView = itemView.findViewById<TextView>(R.id.sectionTextView)
        val countryImageView = itemView.findViewById<ImageView>(R.id.countryImageView)
        val headerView = itemView.findViewById<View>(R.id.headerView)
        val regionTextView = itemView.findViewById<TextView>(R.id.regionTextView)
    }
}
