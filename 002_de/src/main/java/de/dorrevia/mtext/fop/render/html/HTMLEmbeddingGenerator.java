/*
 * Produces image src values as data URIs, so the image bytes end up inside the HTML instead of in
 * separate files. addImageResource caches each encoded string under the provider's key, and
 * makeSrcValue does the Base64 encoding.
 */
package de.dorrevia.mtext.fop.render.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.xmlgraphics.util.io.Base64EncodeStream;

/**
 * Dieser HTMLGenerator bettet Daten (Bilder) direkt in das HTML ein. Dazu muss
 * das HTML natürlich geschlossen sein, damit alles von Browsern dargestellt
 * werden kann.
 */
public class HTMLEmbeddingGenerator extends HTMLGenerator {

	/** zwischengespeicherte Daten */
	private Map<String, Map<String, String>> mImageSrcValues = new WeakHashMap<String, Map<String, String>>();

	/**
	 * Konstruktor.
	 * 
	 * @param output
	 *            Ausgabestream
	 * @throws IOException
	 *             falls Fehler aufgetreten sind
	 */
	public HTMLEmbeddingGenerator(OutputStream output) throws IOException {
		super(output);
	}

	/**
	 * Writes and releases nothing, because images are held inline as data URIs.
	 */
	@Override
	public void close() {
	}

	@Override
	public String addImageResource(HTMLResourceProvider resourceProvider) throws IOException {
		String key = resourceProvider.getUniqueResourceKey();

		// Without a key, the resource is encoded again on every call.
		if (key == null) {
			return makeSrcValue(resourceProvider);
		} else {
			// A repeated key returns the stored string without reading the resource again; as a
			// WeakHashMap, an entry can drop out once its key string is no longer referenced
			// elsewhere, and is then encoded anew.
			Map<String, String> srcValuesForThisImage = mImageSrcValues.get(key);
			if (srcValuesForThisImage == null) {
				srcValuesForThisImage = new HashMap<String, String>();
				mImageSrcValues.put(key, srcValuesForThisImage);
			}
			String srcValue = srcValuesForThisImage.get(key);
			if (srcValue == null) {
				srcValue = makeSrcValue(resourceProvider);
				srcValuesForThisImage.put(key, srcValue);
			}
			return srcValue;
		}
	}

	private String makeSrcValue(HTMLResourceProvider resourceProvider) throws IOException {
		try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				OutputStream filter = new NewLineRemoverOutputStream(buffer);
				OutputStream out = new Base64EncodeStream(filter)) {
			resourceProvider.writeResource(out);
			// Closed explicitly so that the Base64 stream writes its final block into the buffer
			// before the buffer is read; the try block closes the streams only after the return.
			out.close();
			StringBuffer source = new StringBuffer("data:");
			source.append(resourceProvider.getEncodedMimeType());
			source.append(";base64,");
			// Gives data: plus the MIME type plus ;base64, plus the encoded text; the Base64
			// output is ASCII, so ISO-8859-1 maps each byte to one character.
			source.append(buffer.toString(StandardCharsets.ISO_8859_1));
			return source.toString();
		}
	}
}
