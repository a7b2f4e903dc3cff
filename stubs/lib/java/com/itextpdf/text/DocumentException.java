// Stand-in for iText 5 (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.text;

/**
 * The checked failure of building a PDF, carrying the OpenPDF exception that caused it.
 */
public class DocumentException extends Exception {
    public DocumentException(Exception cause) {
        super(cause);
    }
}
