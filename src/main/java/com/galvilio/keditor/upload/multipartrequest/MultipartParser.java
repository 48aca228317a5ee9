package com.galvilio.keditor.upload.multipartrequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads a multipart request body part by part, handing the parsing on to commons-fileupload's
 * streaming API. Nothing is buffered on disk: a file part's stream is the request body itself.
 */
public class MultipartParser {

    private HttpServletRequest hsRequest = null;
    private String strEncoding = null;
    private FileItemIterator itemIterator = null;

    /**
     * @param pRequest the multipart request
     * @param pBuffer taken for the callers' form; the streaming API reads the body as it goes
     * @param pLimitLength taken for the callers' form; the streaming API stops at the body's end
     * @param pEncoding charset of the part headers and of the field values
     */
    public MultipartParser(HttpServletRequest pRequest, boolean pBuffer, boolean pLimitLength, String pEncoding) {
        this.hsRequest = pRequest;
        this.strEncoding = pEncoding;
    }

    /**
     * @return the next part, or null once the parts end
     */
    public Part readNextPart() throws IOException {
        try {
            // The body is first read here, so the caller can copy the query-string parameters
            // before.
            if (itemIterator == null) {
                // A null encoding leaves commons-fileupload to its default header charset.
                ServletFileUpload upload = new ServletFileUpload();
                upload.setHeaderEncoding(strEncoding);
                itemIterator = upload.getItemIterator(hsRequest);
            }

            // Once the parts have ended, further calls keep returning null.
            if (!itemIterator.hasNext()) {
                return null;
            }

            // Moving to the next item makes the previous item's stream unreadable, which is why a
            // field's value is read into a string here at once.
            FileItemStream item = itemIterator.next();
            if (item.isFormField()) {
                return new ParamPart(item.getFieldName(), Streams.asString(item.openStream(), strEncoding));
            }
            return new FilePart(item.getFieldName(), item.openStream());
        } catch (FileUploadException ex) {
            // Parse failures surface as IOException with the cause kept, so callers handle one
            // exception type.
            throw new IOException(ex.toString(), ex);
        }
    }
}
