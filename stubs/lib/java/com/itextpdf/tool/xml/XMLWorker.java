// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml;

import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;

import java.io.IOException;
import java.io.Reader;

/**
 * Feeds what the parser reads into the first pipeline. OpenPDF's HTMLWorker always reads its
 * input as HTML, so parseHtml changes nothing.
 */
public class XMLWorker {
    private final CssResolverPipeline pipeline;

    public XMLWorker(CssResolverPipeline pipeline, boolean parseHtml) {
        this.pipeline = pipeline;
    }

    public void parse(Reader html) throws IOException {
        pipeline.parse(html);
    }
}
