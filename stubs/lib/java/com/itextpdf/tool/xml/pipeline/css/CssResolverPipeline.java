// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.css;

import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;

import java.io.IOException;
import java.io.Reader;

/**
 * The start of the chain: hands the HTML and the resolver's style sheet to the HTML pipeline.
 */
public class CssResolverPipeline {
    private final CSSResolver resolver;
    private final HtmlPipeline next;

    public CssResolverPipeline(CSSResolver resolver, HtmlPipeline next) {
        this.resolver = resolver;
        this.next = next;
    }

    public void parse(Reader html) throws IOException {
        next.parse(html, resolver.styleSheet);
    }
}
