/*
 * Builds the about screen from the layout's text, adding an app version line and this install's
 * Firebase instance ID, then makes two parts of that text clickable. A click on the ID line copies
 * the ID to the clipboard, and a click on the "Copy connection log" phrase copies the
 * chronograph's discovery log. Both regexes search the same SpannableString, and the TextView
 * needs LinkMovementMethod for the clicks to reach the spans. The options menu adds a help item
 * that is handled through SharedApplication.
 */
package com.lansanex.prochrono.app.AppFragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.lansanex.prochrono.app.R
import com.lansanex.prochrono.app.SharedApplication
import com.lansanex.prochrono.app.chronograph.chronographs.AutoConnectingBT2Chrono
import com.google.firebase.iid.FirebaseInstanceId
import kotlin.text.RegexOption
import kotlin.text.Regex

class AboutAppFragment : AppFragment() {
    override fun getTitle() = getString(R.string.about_app_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        updateTitle()
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true)

        val themedInflater = getThemedInflater(inflater)
        val rootView = themedInflater.inflate(R.layout.about_app, null)
        val aboutAppText = rootView.findViewById<TextView>(R.id.aboutAppText)
        val aboutStringBuilder = StringBuilder()
        aboutStringBuilder.append(aboutAppText.text)
        // The blank lines push the version and ID below the layout's own text.
        aboutStringBuilder.append("\n\n\n\n\n")
        aboutStringBuilder.append("App Version: 1.7.7.0")
        val iid = FirebaseInstanceId.getInstance()
        // The ID shown here is read again when the span is clicked rather than captured, so the
        // copied value comes from a fresh getInstance().id call.
        aboutStringBuilder.append("\nApp ID: " + iid.id)

        val spannableText = SpannableString(aboutStringBuilder.toString())
        val copyToClipboard = object: ClickableSpan() {
            override fun onClick(p0: View) {
                val context = context
                // If the fragment is detached, context is null, clipboard stays null and the safe
                // call skips setting the clip.
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

                val clip = ClipData.newPlainText("Digital Link App ID", FirebaseInstanceId.getInstance().id)
                clipboard?.primaryClip = clip

                Toast.makeText(this@AboutAppFragment.context,
                        "App ID copied to clipboard!", Toast.LENGTH_LONG).show()
            }
        }
        val copyLogToClipboard = object: ClickableSpan() {
            override fun onClick(p0: View) {
                val context = context
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                if (SharedApplication.getApplication().chronograph is AutoConnectingBT2Chrono) {
                    val clip = ClipData.newPlainText("Connection Log",
                            (SharedApplication.getApplication().chronograph as AutoConnectingBT2Chrono)
                                    .discoveryLogs.joinToString("\n"))
                    clipboard?.primaryClip = clip

                    Toast.makeText(this@AboutAppFragment.context,
                            "Connection log copied to clipboard.", Toast.LENGTH_LONG).show()
                }
            }
        }

        // MULTILINE makes $ match at the end of the ID line, so the match runs from "App ID: " to
        // that line's end rather than to the end of the whole text.
        val regex = Regex("App ID: (.*)\$", RegexOption.MULTILINE)
        regex.find(spannableText).let {
            // IntRange.last is inclusive while setSpan takes an exclusive end, hence the +1; a
            // match at 120..140 becomes a span from 120 to 141.
            spannableText.setSpan(copyToClipboard, it?.range?.first ?: 0,
                    (it?.range?.last ?: 0) + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // This phrase has to appear in the layout's aboutAppText string for the log span to land
        // on it.
        val logRegex = Regex("Copy connection log", RegexOption.MULTILINE)
        logRegex.find(spannableText).let {
            spannableText.setSpan(copyLogToClipboard, it?.range?.first ?: 0,
                    (it?.range?.last ?: 0) + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        aboutAppText.setLinksClickable(true)
        aboutAppText.text = spannableText
        // ClickableSpan.onClick is only dispatched when the TextView uses a LinkMovementMethod.
        aboutAppText.movementMethod = LinkMovementMethod()

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_about_app, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the help item is handled here; every other item falls through to the superclass.
        if (item.itemId == R.id.menu_help) {
            SharedApplication.getApplication().showHelp(activity)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun newInstance() = AboutAppFragment().apply { arguments = Bundle() }
    }
}
