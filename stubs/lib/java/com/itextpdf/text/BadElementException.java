// Stand-in for iText 5 (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.text;

/**
 * An element, such as an image, that OpenPDF could not make.
 */
public class BadElementException extends DocumentException {
    public BadElementException(Exception cause) {
        super(cause);
    }
}
