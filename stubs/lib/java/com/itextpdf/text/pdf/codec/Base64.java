// Stand-in for iText 5 (AGPL, not used here); the JDK's decoder does the work.
package com.itextpdf.text.pdf.codec;

/**
 * Base64 decoding; like iText's, characters outside the alphabet (line breaks) are skipped.
 */
public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
