/*
 * Shows a splash screen that either closes by itself or asks for a four-digit code before closing.
 * onCreate reads a stored timestamp under "DET". If there is none, or at least three whole months
 * have passed, checkFroCode asks WebserviceManager for a code; otherwise the screen closes after
 * 1200 ms. When the fetched code differs from the one stored under "DFGN_32", the logo moves up
 * and four digit fields appear, and their text watchers move focus along and call validate.
 * Closing on a match, or on an unchanged code, stores the current time under "DET", which restarts
 * the three-month wait.
 */
package com.priratix.priratix

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.priratix.priratix.helpers.GeneralHelper
import com.priratix.priratix.helpers.SettingsHelper
import com.priratix.priratix.networking.WebserviceManager
import kotlinx.android.synthetic.main.activity_splash.*
import java.util.Calendar
import java.util.Date

class SplashActivity : AppCompatActivity()
{
    /**
     * Code fetched by checkFroCode that the entered digits must equal; it stays -1 until a
     * differing code arrives.
     */
    private var code = -1
    /**
     * Becomes true once the fourth field gets text. From then on, an edit in any earlier field
     * also runs validate, so correcting one digit can complete a match.
     */
    var shouldValidate = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        codeContainer.visibility = View.GONE

        // The default of 0 means no timestamp has been stored, so a first launch goes straight to
        // the code check.
        val date = SettingsHelper.getLong(this, "DET", 0)
        if(date > 0)
        {
            val previousDate = Date(date)
            val currentDate = Date()

            val months = monthsBetween(previousDate, currentDate)
            // Fewer than three months since the last pass means the screen just closes after 1200
            // ms.
            if(months >= 3)
                checkFroCode()
            else
            {
                Handler().postDelayed(
                    {
                        finish()
                    }, 1200)
            }
        }
        else
            checkFroCode()
    }

    /**
     * Counts whole months between two dates given in either order. It steps a calendar forward one
     * month at a time from the earlier date until it reaches or passes the later one, then
     * subtracts one. Example: 1 Jan to 15 Mar steps to 1 Feb, 1 Mar and 1 Apr, counts 3, and
     * returns 2. Equal dates return -1.
     */
    private fun monthsBetween(from: Date, to: Date) : Int
    {
        val calendar = Calendar.getInstance()
        var dateMax: Date
        if (from.before(to)) {
            calendar.time = from
            dateMax = to
        } else {
            calendar.time = to
            dateMax = from
        }

        var result = 0
        while (calendar.time.before(dateMax)) {
            calendar.add(Calendar.MONTH, 1)
            result++
        }
        return result - 1
    }

    /**
     * Fetches the current code. On failure the screen closes after 1200 ms; a successful but null
     * code does nothing further.
     */
    private fun checkFroCode()
    {
        WebserviceManager.getCode { receivedCode, success ->
            if(success)
            {
                receivedCode?.let {
                    // A code equal to the stored one was already entered earlier, so the check
                    // passes without input.
                    if (it != SettingsHelper.getInt(this, "DFGN_32", -1))
                    {
                        code = it
                        logoImageView
                            .animate()
                            .translationY(-700f)
                            .scaleX(0.6f)
                            .scaleY(0.6f)
                            .setDuration(500)
                            .withEndAction {
                                // Tags 1 to 4 tell the shared watcher in addListener which field
                                // fired and which field takes focus next.
                                codeEditText.tag = 1
                                codeEditText2.tag = 2
                                codeEditText3.tag = 3
                                codeEditText4.tag = 4

                                addListener(codeEditText)
                                addListener(codeEditText2)
                                addListener(codeEditText3)
                                addListener(codeEditText4)

                                codeContainer.visibility = View.VISIBLE
                                codeDescription.visibility = View.VISIBLE
                            }
                    }
                    else
                    {
                        SettingsHelper.setLong(this, "DET", Date().time)
                        finish()
                    }
                }
            }
            else
            {
                Handler().postDelayed(
                    {
                        finish()
                    }, 1200)
            }
        }
    }

    /**
     * Left empty so the back button cannot dismiss the screen; it closes only through the finish
     * calls in this class.
     */
    override fun onBackPressed()
    {
    }

    /**
     * Makes a code field editable and attaches a watcher. Non-empty text in fields 1 to 3 moves
     * focus to the next field, and text in field 4 switches on shouldValidate and validates.
     */
    private fun addListener(editTextView: EditText)
    {
        editTextView.isFocusableInTouchMode = true
        editTextView.isFocusable = true
        // Selecting all on focus lets a newly typed digit replace the old one instead of being
        // appended.
        editTextView.setSelectAllOnFocus(true)

        editTextView.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                s?.let {
                    if(editTextView.tag == 1 && it.isNotEmpty())
                    {
                        codeEditText2.requestFocus()
                        if(shouldValidate)
                            validate()
                    }
                    else if(editTextView.tag == 2 && it.isNotEmpty())
                    {
                        codeEditText3.requestFocus()
                        if(shouldValidate)
                            validate()
                    }
                    else if(editTextView.tag == 3 && it.isNotEmpty())
                    {
                        codeEditText4.requestFocus()
                        if(shouldValidate)
                            validate()
                    }
                    else if(editTextView.tag == 4 && it.isNotEmpty())
                    {
                        shouldValidate = true
                        validate()
                    }
                }
            }
        })

        editTextView.setOnFocusChangeListener { _, _ ->
        }
    }

    /**
     * Does nothing until all four fields hold non-blank text. It then builds the number by place
     * value and compares it with code. Example: fields 1, 2, 3 and 4 give 1*1000 + 2*100 + 3*10 +
     * 4 = 1234.
     */
    fun validate()
    {
        if(codeEditText.text.toString().isNotBlank() &&
                codeEditText2.text.toString().isNotBlank() &&
                codeEditText3.text.toString().isNotBlank() &&
                codeEditText4.text.toString().isNotBlank())
        {
            val enteredCode = codeEditText.text.toString().toInt() * 1000 +
                    codeEditText2.text.toString().toInt() * 100 +
                    codeEditText3.text.toString().toInt() * 10 +
                    codeEditText4.text.toString().toInt()

            if(enteredCode == code)
            {
                GeneralHelper.closeKeyboard(codeEditText)
                GeneralHelper.closeKeyboard(codeEditText2)
                GeneralHelper.closeKeyboard(codeEditText3)
                GeneralHelper.closeKeyboard(codeEditText4)
                // Storing the matched code means a later check that fetches the same code closes
                // without asking again.
                SettingsHelper.setInt(this, "DFGN_32", code)
                SettingsHelper.setLong(this, "DET", Date().time)
                finish()
            }
        }
    }
}
