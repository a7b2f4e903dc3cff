// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.html;

import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;

import java.io.IOException;
import java.io.Reader;

/**
 * Turns the HTML into PDF elements with OpenPDF's HTMLWorker and passes them to the next
 * pipeline.
 */
public class HtmlPipeline {
    private final HtmlPipelineContext context;
    private final PdfWriterPipeline next;

    public HtmlPipeline(HtmlPipelineContext context, PdfWriterPipeline next) {
        this.context = context;
        this.next = next;
    }

    public void parse(Reader html, StyleSheet styleSheet) throws IOException {
        next.add(HTMLWorker.parseToList(html, styleSheet, context.properties));
    }
}
