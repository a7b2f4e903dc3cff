// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.html;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings OpenPDF's HTMLWorker takes besides the style sheet (its interface properties).
 */
public class HtmlPipelineContext {
    public final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * HTMLWorker has no CSS appliers to set; the code passes null.
     */
    public HtmlPipelineContext(Object cssAppliers) {
    }

    /**
     * HTMLWorker processes its own fixed set of tags (Tags.getHtmlTagProcessorFactory), so there
     * is nothing to set.
     */
    public void setTagFactory(Map<String, Object> tagFactory) {
    }

    public void setImageProvider(AbstractImageProvider imageProvider) {
        properties.put("img_provider", imageProvider);
        properties.put("img_baseurl", imageProvider.getImageRootPath());
    }
}
