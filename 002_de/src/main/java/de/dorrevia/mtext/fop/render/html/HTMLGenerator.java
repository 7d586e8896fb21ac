package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.fop.render.Generator;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.util.UnitConv;

public abstract class HTMLGenerator extends Generator {

	/** dpi value for rendering - browser default is 96 */
	public static final int DEFAULT_BROWSER_DPI = 96;

	private static final int ALT_MAX_LENGTH = 64;

	public HTMLGenerator(OutputStream out) throws IOException {
		super(out);
	}

	public abstract void close() throws IOException;

	public abstract String addImageResource(HTMLResourceProvider resourceProvider) throws IOException;

	/**
	 * Encodes some (often used) characters into html entities.
	 * 
	 * @param text
	 *            The text to encode.
	 */
	public static String escapeHTML(String text) {
		// Characters not listed are copied unchanged. A null text throws. 0xf020 is written as
		// &nbsp;, and a soft hyphen is written as a visible hyphen.
		StringBuffer sb = new StringBuffer();
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case 0x00a9:
				sb.append("&copy;");
				break;
			case 0x00ae:
				sb.append("&reg;");
				break;
			case 0x20ac:
				sb.append("&euro;");
				break;
			case 0xf020:
				sb.append("&nbsp;");
				break;
			case 0xAD:
				// discretionary line break
				sb.append("&#45;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Zero or negative sizes are clamped to 1.
	 */
	public int checkImageSize(int size) {
		return (size > 0) ? size : 1;
	}

	/**
	 * A null or data: source gives a fixed title. A query is cut only if '?' lies beyond index 10.
	 * Then only the last path segment is kept. A title over 64 characters becomes the first 32
	 * characters, "...", and the last 29 characters, for exactly 64 in total.
	 */
	protected String arrangeImageTitle(String originalTitle) {
		if ((originalTitle == null) || originalTitle.startsWith("data:")) {
			return "Embedded image";
		} else {
			String title = originalTitle;
			int pos = title.indexOf('?');
			if (pos > 10) {
				// keep at least 10 characters before the '?'
				title = title.substring(0, pos);
			}
			pos = title.lastIndexOf('/');
			if (pos >= 0) {
				title = title.substring(pos + 1);
			}
			int length = title.length();
			if (length > ALT_MAX_LENGTH) {
				StringBuffer sb = new StringBuffer();
				int firstPartLength = ALT_MAX_LENGTH / 2;
				sb.append(title.substring(0, firstPartLength));
				sb.append("...");
				sb.append(title.substring(length - firstPartLength + 3, length));
				title = sb.toString();
			}

			return title;
		}
	}

	/**
	 * Positions are in millipoints. Left and top are divided by 1000 to give pt. Width and height
	 * are converted to px at 96 dpi and rounded up, e.g. 72000 mpt gives 96 px.
	 */
	public void writeImageTag(HTMLRenderingContext htmlContext, Rectangle pos, String srcValue, String title)
			throws IOException {
		Point2D transPoint = htmlContext.transformedPoint(pos.x, pos.y);
		int imgWidth = (int) Math.ceil(UnitConv.mpt2px(pos.width, DEFAULT_BROWSER_DPI));
		int imgHeight = (int) Math.ceil(UnitConv.mpt2px(pos.height, DEFAULT_BROWSER_DPI));
		StringBuffer tag = new StringBuffer("<div style=\"position:absolute; left:");
		tag.append(transPoint.getX() / 1000);
		tag.append("pt; top:");
		tag.append(transPoint.getY() / 1000);
		tag.append("pt\"><img style=\"position:absolute; left:0; top:0\" width=\"");
		tag.append(imgWidth);
		tag.append("\" height=\"");
		tag.append(imgHeight);

		tag.append("\"  alt=\"");
		tag.append(escapeHTML(arrangeImageTitle(title)));
		tag.append("\"  src=\"");

		tag.append(srcValue);
		tag.append("\"></div>");
		writeln(tag.toString());
	}

	// ---------------------------------------------------------------------
	// inner classes
	// ---------------------------------------------------------------------

	/**
	 * Provider for binary data to be embedded or externalized in HTML.
	 */
	public interface HTMLResourceProvider {

		/** @return the key this resource in terms of key/value pair */
		String getUniqueResourceKey();

		/** @return file extension (without the dot) */
		String getFileExtension();

		/** @return the encoded MIME type for use in data URIs */
		String getEncodedMimeType();

		void writeResource(OutputStream out) throws IOException;
	}
}
