// Stand-in for iText 5 (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.text;

/**
 * A PDF document: wraps an OpenPDF document (A4, 36 point margins, as iText's default).
 */
public class Document {
    public final com.lowagie.text.Document document = new com.lowagie.text.Document();

    public void open() {
        document.open();
    }

    public void close() {
        document.close();
    }
}
