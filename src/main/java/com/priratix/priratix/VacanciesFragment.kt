/*
 * Loads membership vacancies from a CSV asset and lists them with VacanciesAdapter. onCreate reads
 * the file once into vacancyList before any view exists. onCreateView then hands that same list to
 * the adapter, so rows appear in file order. The adapter's region headings show once per region
 * only when rows of one region are adjacent in the file.
 */
package com.priratix.priratix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.opencsv.CSVReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class VacanciesFragment : Fragment()
{
    private val vacancyList = arrayListOf<VacancyItem>()

    /**
     * Holds columns 0, 1 and 2 of a CSV row, in that order; flag is passed to the adapter's
     * drawable lookup.
     */
    data class VacancyItem(val region: String, val flag: String, val country: String)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        var inputStr: InputStream? = null

        context?.assets?.let {
            try
            {
                inputStr = it.open("membship_vaccancies.csv")
            }
            catch (e : Throwable)
            {
                e.printStackTrace()
            }
        }

        val input = InputStreamReader(inputStr)

        val reader = CSVReader(input)

        // Skip the header row
        reader.readNext()

        // Reads until readNext returns null at end of file. An IOException ends the loop early and
        // keeps the rows read so far.
        while(true)
        {
            try
            {
                val row = reader.readNext()

                if(row != null)
                {
                    // Each data row must have at least three columns.
                    vacancyList.add(
                        VacancyItem(
                            row[0],
                            row[1],
                            row[2]
                        ))
                }
                else
                    break
            }
            catch (e : IOException)
            {
                e.printStackTrace()
                break
            }
        }
        reader.close()

        activity?.title = getString(R.string.membership_vacancies)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_vacancy_list, container, false)

        // The adapter is set only when the inflated root is itself the RecyclerView.
        if (view is RecyclerView)
        {
            with(view)
            {
                layoutManager = LinearLayoutManager(context)
                adapter = VacanciesAdapter(vacancyList)
            }
        }
        return view
    }
}
