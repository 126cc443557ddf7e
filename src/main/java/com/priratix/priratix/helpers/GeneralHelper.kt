/*
 * Stateless Android helpers: they map a country name to a drawable resource, hide the soft
 * keyboard, and convert dp to pixels. Each function gets its context or view as an argument and
 * keeps nothing between calls, so call order doesn't matter.
 */
package com.priratix.priratix.helpers

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import java.util.Locale

object GeneralHelper {

    fun findImageForCountry(context: Context, country: String): Drawable? {
        // Spaces and hyphens become underscores and the text is lowercased, e.g. "Ivory Coast"
        // becomes "ivory_coast"; dots are kept, which the "u.a.e." check relies on.
        var countryName = country.replace(" ", "_").replace("-", "_").lowercase(Locale.getDefault())

        // The first matching substring wins and folds variants into one name, e.g.
        // "congo_brazzaville" becomes "congo"; a name matching none keeps its normalized form.
        if (countryName.contains("brunei"))
            countryName = "brunei"
        else if (countryName.contains("china"))
            countryName = "china"
        else if (countryName.contains("congo"))
            countryName = "congo"
        else if (countryName.contains("cote_d") || countryName.contains("ivory_coast"))
            countryName = "cote_divoire"
        else if (countryName.contains("india"))
            countryName = "india"
        else if (countryName.contains("u.a.e."))
            countryName = "united_arab_emirates"
        else if (countryName.contains("united_states"))
            countryName = "united_states"
        else if (countryName.contains("macedonia"))
            countryName = "macedonia"
        else if (countryName.contains("zambia"))
            countryName = "zambia"
        else if (countryName.contains("south_africa"))
            countryName = "south_africa"
        else if (countryName.contains("tanzania"))
            countryName = "tanzania"

        // getIdentifier returns 0 when no drawable has this name; getDrawable then throws, and the
        // catch turns that into a logged null result.
        val resourceId: Int = context.resources.getIdentifier(countryName, "drawable", context.packageName)

        try {
            return ContextCompat.getDrawable(context, resourceId)
        } catch (ex: Exception) {
            Log.i("bertram", "not found " + countryName)
        }

        return null
    }

    fun closeKeyboard(view: View?) {
        if (view != null) {
            try {
                val imm: InputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (ignored: Throwable) {
            }
        }
    }

    fun closeKeyboard(context: Context?) {
        context?.apply {

            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Only an Activity context supplies a window token, taken from its decor view; any
            // other context passes null.
            inputManager.hideSoftInputFromWindow((this as? Activity)?.window?.decorView?.windowToken, 0)
        }
    }

    fun dpToPx(context: Context?, dp: Int): Int {

        val displayMetrics = context?.resources?.displayMetrics ?: return 0
        // Truncates rather than rounds: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (dp * (displayMetrics.density)).toInt()
    }
}
