/*
 * Binds the vacancy list to a RecyclerView and adds one extra row at the end. Each data row shows
 * a country name and a flag drawable looked up from the item's flag value. It also shows a region
 * heading when the region changes from the row above. The final row hides that content and instead
 * shows a contact link that opens an email composer.
 */
package com.priratix.priratix

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priratix.priratix.VacanciesFragment.VacancyItem
import com.priratix.priratix.helpers.GeneralHelper

class VacanciesAdapter(private val values: List<VacancyItem>) : RecyclerView.Adapter<VacanciesAdapter.ViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_vacancy_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // Holders are reused between the contact row and data rows. Every visibility and the click
        // listener are therefore reset before either kind of row is set up.
        holder.content.visibility = View.VISIBLE
        holder.contactUs.visibility = View.GONE
        holder.divider.visibility = View.VISIBLE
        holder.itemView.setOnClickListener(null)

        // Only the extra position added by getItemCount reaches this branch; values[position]
        // would be out of range here.
        if(position == values.size)
        {
            holder.content.visibility = View.GONE
            holder.regionTextView.visibility = View.GONE
            holder.divider.visibility = View.GONE

            holder.contactUs.visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                // ACTION_SENDTO with a mailto: URI is answered by email apps, and the address
                // comes from a string resource.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:" + holder.itemView.context.getString(R.string.heidi_email))
                // A device without an email app has nothing to handle the intent.
                try
                {
                    holder.itemView.context.startActivity(intent)
                }
                catch (e : ActivityNotFoundException)
                {
                    e.printStackTrace()
                }
            }

            return
        }

        val item = values[position]

        // The heading shows only when the region differs from the row above, whatever order rows
        // are bound in, so rows grouped by region get one heading each.
        val lastRegion = if(position == 0) "" else values[position - 1].region
        if(lastRegion != item.region)
        {
            holder.regionTextView.text = item.region
            holder.regionTextView.visibility = View.VISIBLE
        }
        else
            holder.regionTextView.visibility = View.GONE

        holder.countryTextView.text = item.country

        holder.countryImageView.setImageDrawable(null)
        holder.countryImageView.setImageDrawable(GeneralHelper.findImageForCountry(holder.countryImageView.context, item.flag))
    }

    /**
     * One more than the data, so the contact row always follows the last vacancy, even when the
     * list is empty.
     */
    override fun getItemCount(): Int = values.size + 1

    /**
     * Looks up the row's views once per holder, so binding reuses them instead of searching the
     * layout each time.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val regionTextView: TextView = view.findViewById(R.id.regionTextView)
        val countryTextView: TextView = view.findViewById(R.id.countryTextView)
        val countryImageView: ImageView = view.findViewById(R.id.countryImageView)
        val content : ViewGroup = view.findViewById(R.id.content)
        val contactUs : TextView = view.findViewById(R.id.contactUs)
        val divider : ViewGroup = view.findViewById(R.id.divider)
    }
}
