/*
 * Removes every character outside the 7-bit ASCII range, and can also turn spaces into HTML
 * non-breaking spaces.
 */
package com.lansanex.prochrono.app.formatters

class PrintableTextFormatter(val useHtmlSpaces: Boolean = false) {
    fun format(str: String): String {
        var value = str.replace("[^\\u0000-\\u007F]".toRegex(), "")

        if (useHtmlSpaces) {
            // This runs after the ASCII filter, so "a é b" becomes "a&nbsp;&nbsp;b".
            value = value.replace(" ".toRegex(), "&nbsp;")
        }

        return value
    }
}
