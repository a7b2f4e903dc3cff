// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.parser;

import com.itextpdf.tool.xml.XMLWorker;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the HTML and hands it to the worker, which runs it through the pipelines into the PDF.
 */
public class XMLParser {
    private final XMLWorker worker;

    public XMLParser(XMLWorker worker) {
        this.worker = worker;
    }

    public void parse(Reader reader) throws IOException {
        worker.parse(reader);
    }
}
