package org.apache.fop.render.pdf.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlgraphics.image.loader.util.ImageURIUtil;
import org.apache.xmlgraphics.util.UUIDBuilder;

public class PDFPreloaderUtil
{
	private PDFPreloaderUtil()
	{
		// private constructor
	}
	
	/**
	 * Get a public ID document identification string, derived from
	 * a hash query parameter of the URI or else from the stream data.
	 * @param uri the uri to the resource to identify
	 * @param inputStream the input stream to the data to identify
	 * @return public document identification string
	 * @throws IOException in case of I/O operations with the input stream fail
	 */
	public static String getPublicIdForResource(String uri,
			InputStream inputStream) throws IOException
	{
    	// A hash query parameter in the URI takes precedence. Then the UUID is derived from it and
    	// the stream is not touched.
    	String publicId;
    	// check for a query param containing the hash
    	String queryPart = ImageURIUtil.getQueryPart(uri);
    	String hash = ImageURIUtil.getHashQueryParam(queryPart);
        publicId = hash == null ? null : new UUIDBuilder().append(hash).getUuidString();
    	if (publicId == null)
    	{
            // reset input stream
            inputStream.reset();
    		UUIDBuilder uuidBuilder = new UUIDBuilder();
    		uuidBuilder.appendHash(inputStream);
    		publicId = uuidBuilder.getUuidString();
    	}
        return publicId;
	}

}
