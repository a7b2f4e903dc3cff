// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.end;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.lowagie.text.Element;

import java.util.List;

/**
 * The end of the chain: adds the elements made from the HTML to the document, whose writer
 * (attached by PdfWriter.getInstance) puts them in the PDF.
 */
public class PdfWriterPipeline {
    private final Document document;

    public PdfWriterPipeline(Document document, PdfWriter writer) {
        this.document = document;
    }

    public void add(List<Element> elements) {
        for (Element element : elements) {
            document.document.add(element);
        }
    }
}
