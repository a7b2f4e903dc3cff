/*
 * Renders an HTML string as a PDF written to the given stream, using iText's XMLWorker. The parser
 * feeds a chain of pipelines: CSS resolution first, then HTML tag handling, then writing to the
 * PDF document. The nested Base64ImageProvider turns img sources into iText images, decoding data
 * URIs such as those HTMLExporter embeds. Document and IO errors are logged and swallowed, so the
 * caller gets no signal of failure.
 */
package com.lansanex.prochrono.app.exporters;

import android.util.Log;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.codec.Base64;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.AbstractImageProvider;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

public class PDFExporter {

    public void exportHTML(String html, OutputStream outputStream){

        try {
            Document document = new Document();

            // The writer has to be bound to the document before open, so the content goes to the
            // output stream.
            PdfWriter writer = PdfWriter.getInstance(document, outputStream);

            document.open();

            //css
            CSSResolver cssResolver = XMLWorkerHelper.getInstance().getDefaultCssResolver(true);

            HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
            htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
            // Lets img tags with data URIs resolve without any file or network path.
            htmlContext.setImageProvider(new Base64ImageProvider());

            PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
            HtmlPipeline htmlPipeline = new HtmlPipeline(htmlContext, pdf);
            CssResolverPipeline css = new CssResolverPipeline(cssResolver, htmlPipeline);

            // Each pipeline passes its output to the one given to its constructor: CSS, then HTML,
            // then the PDF writer.
            XMLWorker worker = new XMLWorker(css, true);
            XMLParser p = new XMLParser(worker);
            p.parse(new StringReader(html));

            // Closing finishes the PDF and writes the remainder to the stream.
            document.close();

        }
        catch (DocumentException e){
            Log.e(this.getClass().getSimpleName(), "DocumentException thrown " + e.getMessage());
        }
        catch (IOException e){
            Log.e(this.getClass().getSimpleName(), "IOException thrown " + e.getMessage());
        }
    }

    class Base64ImageProvider extends AbstractImageProvider {

        @Override
        public Image retrieve(String src) {
            // pos + 7 skips the seven characters of "base64,"; for "data:image/jpeg;base64,AAAA"
            // pos is 16 and decoding starts at index 23.
            int pos = src.indexOf("base64,");
            try {
                if (src.startsWith("data") && pos > 0) {
                    byte[] img = Base64.decode(src.substring(pos + 7));
                    Image image = Image.getInstance(img);
                    // Shrinks or enlarges the image to fit a 250 by 250 box while keeping its
                    // aspect ratio.
                    image.scaleToFit(250, 250);
                    return image;
                }
                else {
                    // Any other source is handed to iText as a URL or path string.
                    return Image.getInstance(src);
                }
            } catch (BadElementException ex) {
                // A failed image load returns null instead of an image.
                return null;
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        public String getImageRootPath(){
            // No root path is given, so relative image sources are not resolved against any
            // directory.
            return null;
        }

    }

}
