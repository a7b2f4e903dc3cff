// Stand-in for iText XMLWorker (AGPL, not used here) that hands the work to OpenPDF.
package com.itextpdf.tool.xml.pipeline.html;

import com.itextpdf.text.Image;
import com.lowagie.text.DocListener;
import com.lowagie.text.html.simpleparser.ChainedProperties;
import com.lowagie.text.html.simpleparser.ImageProvider;

import java.util.HashMap;

/**
 * Answers OpenPDF's HTMLWorker for each img tag with the image retrieve gives for its src.
 * When retrieve gives null, HTMLWorker loads the src itself, relative to getImageRootPath.
 * The text-align of the enclosing blocks becomes the image's align, as in a browser; HTMLWorker
 * then places the image as a block of its own, where an inline one would overlap the lines above.
 */
public abstract class AbstractImageProvider implements ImageProvider {

    public abstract Image retrieve(String src);

    public abstract String getImageRootPath();

    @Override
    public com.lowagie.text.Image getImage(String src, HashMap attrs, ChainedProperties chain, DocListener doc) {
        attrs.put("align", chain.getProperty("align"));
        Image image = retrieve(src);
        return image != null ? image.image : null;
    }
}
