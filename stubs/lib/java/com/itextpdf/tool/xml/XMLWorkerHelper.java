// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml;

import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.lowagie.text.html.simpleparser.StyleSheet;

/**
 * Gives the default CSS resolver: an empty OpenPDF style sheet, so HTMLWorker's own defaults
 * and the inline styles apply.
 */
public class XMLWorkerHelper {
    private static final XMLWorkerHelper instance = new XMLWorkerHelper();

    public static XMLWorkerHelper getInstance() {
        return instance;
    }

    /**
     * HTMLWorker skips CSS it does not know in any case, so acceptUnknown changes nothing.
     */
    public CSSResolver getDefaultCssResolver(boolean acceptUnknown) {
        return new CSSResolver(new StyleSheet());
    }
}
