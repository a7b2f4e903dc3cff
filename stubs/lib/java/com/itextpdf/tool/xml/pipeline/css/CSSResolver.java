// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.css;

import com.lowagie.text.html.simpleparser.StyleSheet;

/**
 * The style sheet OpenPDF's HTMLWorker applies besides the inline styles.
 */
public class CSSResolver {
    public final StyleSheet styleSheet;

    public CSSResolver(StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }
}
