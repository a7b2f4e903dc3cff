// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.html;

import com.lowagie.text.html.simpleparser.HTMLWorker;

import java.util.Map;

/**
 * The HTML tags understood: those OpenPDF's HTMLWorker processes.
 */
public class Tags {
    public static Map<String, Object> getHtmlTagProcessorFactory() {
        return HTMLWorker.tagsSupported;
    }
}
