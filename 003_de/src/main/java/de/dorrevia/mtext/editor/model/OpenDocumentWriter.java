package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A model document writer to create OpenDocument text documents.
 *
 */
public class OpenDocumentWriter extends AbstractXmlWriter {
	
	/**
	 * The style to align text to the left.
	 */
	private final static String ATTR_ALIGN_LEFT = "start";
	
	/**
	 * The style to align text with justification.
	 */
	private final static String ATTR_ALIGN_JUSTIFY = "justify";
	
	/**
	 * The style to align text to the right.
	 */
	private final static String ATTR_ALIGN_RIGHT = "end";
	
	/**
	 * The style to align text to the center.
	 */
	private final static String ATTR_ALIGN_CENTER = "center";
	
	// manifest
	
	/**
	 * The manifest entry name.
	 */
	private final static String MANIFEST_MANIFEST = "manifest:manifest";
	
	/**
	 * The name for the full path in the manifest file.
	 */
	private final static String MANIFEST_FULL_PATH = "manifest:full-path";
	
	/**
	 * The name for the ODT media type.
	 */
	private final static String APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT = "application/vnd.oasis.opendocument.text";
	
	/**
	 * The name of the media type for XML documents.
	 */
	private final static String TEXT_XML = "text/xml";
	
	/**
	 * The parameter name for the media type.
	 */
	private final static String MANIFEST_MEDIA_TYPE = "manifest:media-type";
	
	/**
	 * The name of the file entry.
	 */
	private final static String MANIFEST_FILE_ENTRY = "manifest:file-entry";
	
	/**
	 * The attribute name for the manifest definition.
	 */
	private final static String XMLNS_MANIFEST = "xmlns:manifest";
	
	/**
	 * The encoding supported by this writer.
	 */
	private final static String UTF_8 = "UTF-8";
	
	// fo
	
	/**
	 * The tag/attribute name for text alignment.
	 */
	private final static String FO_TEXT_ALIGN = "fo:text-align";
	
	/**
	 * The tag/attribute name for indentation of first line.
	 */
	private final static String FO_TEXT_INDENT = "fo:text-indent";
	
	/**
	 * The tag/attribute name for indentation at the right (for non-first paragraphs
	 * and all paragraphs).
	 */
	private final static String FO_MARGIN_RIGHT = "fo:margin-right";
	
	/**
	 * The tag/attribute name for indentation at the left (for non-first paragraphs
	 * and all paragraphs).
	 */
	private final static String FO_MARGIN_LEFT = "fo:margin-left";
	
	// form
	
	/**
	 * The form attribute name for writer applying design mode.
	 */
	private final static String FORM_APPLY_DESIGN_MODE = "form:apply-design-mode";
	
	/**
	 * The form attribute name for writer automatic focus.
	 */
	private final static String FORM_AUTOMATIC_FOCUS = "form:automatic-focus";

	
	// meta
	
	/**
	 * The meta information name for the document generator (we) used.
	 */
	private final static String META_GENERATOR = "meta:generator";

	// office
	
	/**
	 * The office tag to define the automatic styles.
	 */
	private final static String OFFICE_AUTOMATIC_STYLES = "office:automatic-styles";

	/**
	 * The office tag to define the body.
	 */
	private final static String OFFICE_BODY = "office:body";

	/**
	 * The tag to define document content.
	 */
	private final static String OFFICE_DOCUMENT_CONTENT = "office:document-content";
	
	/**
	 * The tag to define the document meta information.
	 */
	private final static String OFFICE_DOCUMENT_META = "office:document-meta";

	/**
	 * The tag to define the additional local settings for the document.
	 */
	private final static String OFFICE_DOCUMENT_SETTINGS = "office:document-settings";

	/**
	 * The tag to define the document styles.
	 */
	private final static String OFFICE_DOCUMENT_STYLES = "office:document-styles";
	
	/**
	 * The tag to define the font declarations.
	 */
	private final static String OFFICE_FONT_FACE_DECLS = "office:font-face-decls";
	
	/**
	 * The office tag to define the form definitions.
	 */
	private final static String OFFICE_FORMS = "office:forms";
	
	/**
	 * The tag to define the meta information of an entry.
	 */
	private final static String OFFICE_META = "office:meta";
	
	/**
	 * The office tag to define the text information.
	 */
	private final static String OFFICE_TEXT = "office:text";
	
	/**
	 * The attribute for the document version.
	 */
	private final static String OFFICE_VERSION = "office:version";
	
	// STYLE
	
	/**
	 * The tag/attribute for paragraph properties.
	 */
	private final static String STYLE_PARAGRAPH_PROPERTIES = "style:paragraph-properties";
	
	/**
	 * The family of a style (e.g. text or paragraph).
	 */
	private final static String STYLE_FAMILY = "style:family";
	
	/**
	 * The tag to declare a font face.
	 */
	private final static String STYLE_FONT_FACE = "style:font-face";
	
	/**
	 * The tag to declare additional font help attributes.
	 */
	private final static String STYLE_FONT_PITCH  = "style:font-pitch";
	
	/**
	 * The tag/attribute to declare the name of a style.
	 */
	private final static String STYLE_NAME = "style:name";
	
	/**
	 * The tag/attribute to declare the parent style name of a style.
	 */
	private final static String STYLE_PARENT_STYLE_NAME = "style:parent-style-name";
	
	/**
	 * The tag to declare a style.
	 */
	private final static String STYLE_STYLE = "style:style";
	
	/**
	 * The tag/attribute to define text properties.
	 */
	private final static String STYLE_TEXT_PROPERTIES = "style:text-properties";

	/**
	 * The attribute to define a font family.
	 */
	private final static String SVG_FONT_FAMILY = "svg:font-family";
	
	// text
	
	/**
	 * The attribute to declare the outline level to display.
	 */
	private final static String TEXT_DISPLAY_OUTLINE_LEVEL = "text:display-outline-level";
	
	/**
	 * The attribute to declare the name of text element.
	 */
	private final static String TEXT_NAME = "text:name";
	
	/**
	 * The tag to define an office paragraph.
	 */
	private final static String TEXT_P = "text:p";
	
	/**
	 * The tag to declare a sequence.
	 */
	private final static String TEXT_SEQUENCE_DECL = "text:sequence-decl";

	/**
	 * The tag to define sequence declarations.
	 */
	private final static String TEXT_SEQUENCE_DECLS = "text:sequence-decls";
	
	/**
	 * The tag to define a span element.
	 */
	private final static String TEXT_SPAN = "text:span";
	
	/**
	 * The attribute name to declare a style name.
	 */
	private final static String TEXT_STYLE_NAME = "text:style-name";
	
	/**
	 * The tag to define a tabulation.
	 */
	private final static String TEXT_TAB = "text:tab";

	// xmlns
	/**
	 * The meta information for configuration.
	 */
	private final static String XMLNS_CONFIG = "xmlns:config";
	
	/**
	 * The meta information for additional elements.
	 */
	private final static String XMLNS_DC = "xmlns:dc";
	
	/**
	 * The meta information for DOM.
	 */
	private final static String XMLNS_DOM = "xmlns:dom";
	
	/**
	 * The meta information for 3d drawings.
	 */
	private final static String XMLNS_DR3D = "xmlns:dr3d";
	
	/**
	 * The meta information for drawing.
	 */
	private final static String XMLNS_DRAW = "xmlns:draw";
	
	/**
	 * The meta information for FO.
	 */
	private final static String XMLNS_FO = "xmlns:fo";
	
	/**
	 * The meta information for forms.
	 */
	private final static String XMLNS_FORM = "xmlns:form";
	
	/**
	 * The meta information for charts.
	 */
	private final static String XMLNS_CHART = "xmlns:chart";
	
	/**
	 * The meta information for MathML.
	 */
	private final static String XMLNS_MATH = "xmlns:math";

	/**
	 * The meta information for Meta.
	 */
	private final static String XMLNS_META = "xmlns:meta";

	/**
	 * The meta information for numbers.
	 */
	private final static String XMLNS_NUMBER = "xmlns:number";
	
	/**
	 * The meta information for office.
	 */
	private final static String XMLNS_OFFICE = "xmlns:office";
	
	/**
	 * The meta information for scripts.
	 */
	private final static String XMLNS_SCRIPT = "xmlns:script";
	
	/**
	 * The meta information for style.
	 */
	private final static String XMLNS_STYLE = "xmlns:style";
	
	/**
	 * The meta information for SVG.
	 */
	private final static String XMLNS_SVG = "xmlns:svg";

	/**
	 * The meta information for tables.
	 */
	private final static String XMLNS_TABLE = "xmlns:table";
	
	/**
	 * The meta information for text.
	 */
	private final static String XMLNS_TEXT = "xmlns:text";
	
	/**
	 * The meta information for XLink.
	 */
	private final static String XMLNS_XLINK = "xmlns:xlink";
	
	/**
	 * A map of all supported namespaces, mapping to the corresponding URLs.
	 */
	private final static HashMap NAMESPACES = new HashMap();
	
	static {
		NAMESPACES.put(XMLNS_OFFICE, "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
		NAMESPACES.put(XMLNS_STYLE, "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
		NAMESPACES.put(XMLNS_TEXT, "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
		NAMESPACES.put(XMLNS_TABLE, "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
		NAMESPACES.put(XMLNS_DRAW, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
		NAMESPACES.put(XMLNS_FO, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
		NAMESPACES.put(XMLNS_XLINK, "http://www.w3.org/1999/xlink");
		NAMESPACES.put(XMLNS_DC, "http://purl.org/dc/elements/1.1/");
		NAMESPACES.put(XMLNS_META, "urn:oasis:names:tc:opendocument:xmlns:meta:1.0");
		NAMESPACES.put(XMLNS_CONFIG, "urn:oasis:names:tc:opendocument:xmlns:config:1.0");
		NAMESPACES.put(XMLNS_NUMBER, "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0");
		NAMESPACES.put(XMLNS_SVG, "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
		NAMESPACES.put(XMLNS_CHART, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0");
		NAMESPACES.put(XMLNS_DR3D, "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0");
		NAMESPACES.put(XMLNS_MATH, "http://www.w3.org/1998/Math/MathML");
		NAMESPACES.put(XMLNS_FORM, "urn:oasis:names:tc:opendocument:xmlns:form:1.0");
		NAMESPACES.put(XMLNS_SCRIPT, "urn:oasis:names:tc:opendocument:xmlns:script:1.0");
		NAMESPACES.put(XMLNS_DOM, "http://www.w3.org/2001/xml-events");
	}
	
	/**
	 * The format to use for meta information time date.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Writes the given document as an OpenDocument text package.
	 * @param document the document to write
	 * @param formatter the paragraph formatter
	 * @param output the stream to write to
	 * @throws IOException in case of error
	 * @throws ModelVisitorException in case of visitor error
	 */
	public void write(Document document, IParagraphFormatter formatter,
			OutputStream output) throws IOException, ModelVisitorException {
		// The read lock is held across all entries, so every part is written from the same
		// document state. It is released even when writing fails.
		document.readLock();
		try {
			ZipOutputStream zip = new ZipOutputStream(output);
			writeMime(zip);
			writeEntry(document, zip, "content.xml", new ContentWriterVisitor());
			writeEntry(document, zip, "styles.xml", new StylesWriterVisitor());
			writeEntry(document, zip, "meta.xml", new MetaInfoWriterVisitor());
			writeEntry(document, zip, "settings.xml", new SettingsWriterVisitor());
			writeManifest(zip);
			// Closing the ZipOutputStream writes the archive directory and also closes the output
			// stream passed in.
			zip.close();
		} finally {
			document.readUnlock();
		}
	}

	/**
	 * Writes a single entry of the file (one of our XML files, usually).
	 * @param document the document to write
	 * @param zip the zip stream
	 * @param entryName the name of the entry
	 * @param writer the sub writer to write the entry content
	 * @throws IOException in case of error
	 * @throws ModelVisitorException in case of visitor error
	 */
	private void writeEntry(Document document, ZipOutputStream zip,
			String entryName, ModelVisitor writer) throws IOException, ModelVisitorException {
		zip.putNextEntry(new ZipEntry(entryName));
		try {
			// Runs once per entry, after putNextEntry has opened it.
			init(zip);
			try {
				document.visit(writer);
			} catch (ModelVisitorException e) {
				if (e.getCause() instanceof IOException) {
					// An I/O failure wrapped by the visitor is rethrown as the IOException itself,
					// so callers see one exception type for stream errors.
					throw (IOException) e.getCause();
				} else {
					throw e;
				}
			} finally {
				// Flushes buffered XML into the current entry before closeEntry, also after a
				// failure.
				flush();
			}
		} finally {
			zip.closeEntry();
		}
	}

	/**
	 * Writes the document's mimetype.
	 * @param zip the zip stream
	 * @throws IOException in case of error
	 */
	private void writeMime(ZipOutputStream zip) throws IOException {
		byte[] data = APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT.getBytes(UTF_8);
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("mimetype");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCompressedSize(data.length);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		try {
			zip.write(data);
		} finally {
			zip.closeEntry();
		}
	}
	
	/**
	 * Writes a manifest entry.
	 * @param writer the XML writer
	 * @param media the media type
	 * @param path the path
	 * @throws IOException in case of error
	 */
	private void writeManifestFileEntry(XmlWriter writer, String media, String path) throws IOException {
		writer.openTag(MANIFEST_FILE_ENTRY);
		try {
			writer.writeAttribute(MANIFEST_MEDIA_TYPE, media);
			writer.writeAttribute(MANIFEST_FULL_PATH, path);
		} finally {
			writer.closeTag(MANIFEST_FILE_ENTRY);
		}
	}
	
	/**
	 * Writes the document manifest.
	 * @param zip the zip stream
	 * @throws IOException in case of error
	 */
	private void writeManifest(ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
		try {
			OutputStreamWriter w = CharsetHelper.newOutputStreamWriter(zip, UTF_8);
			XmlWriter writer = new XmlWriter(w, true);
			writer.writeHeader(UTF_8);
			writer.openTag(MANIFEST_MANIFEST);
			try {
				writer.writeAttribute(XMLNS_MANIFEST, "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
				// The manifest paths must match the entry names used in write().
				writeManifestFileEntry(writer, APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT, "/");
				writeManifestFileEntry(writer, TEXT_XML, "content.xml");
				writeManifestFileEntry(writer, TEXT_XML, "styles.xml");
				writeManifestFileEntry(writer, TEXT_XML, "meta.xml");
				writeManifestFileEntry(writer, TEXT_XML, "settings.xml");
			} finally {
				writer.closeTag(MANIFEST_MANIFEST);
				// Flushed, not closed, for the same reason as in writeMime. The flush sits in the
				// finally block so the closing tag reaches the entry.
				writer.flush();
			}
		} finally {
			zip.closeEntry();
		}
	}

	/**
	 * Writes standard attributes for all xml files.
	 * @param namespaces a list of namespaces; if all known namespaces have
	 * to be written, this may be <code>null</code>
	 * @throws ModelVisitorException in case of visitor error
	 */
	private void writeStandardAttributes(String[] namespaces) throws ModelVisitorException {
		if (namespaces == null) {
			// With null, every known namespace is written, in HashMap iteration order.
			for (Iterator it = NAMESPACES.entrySet().iterator(); it.hasNext();) {
				Map.Entry next = (Map.Entry) it.next();
				writeAttribute((String) next.getKey(), (String) next.getValue());
			}
		} else {
			for (int i = 0; i < namespaces.length; i++) {
				// Each requested name must be a key of NAMESPACES for a URI to be found.
				String value = (String) NAMESPACES.get(namespaces[i]);
				writeAttribute(namespaces[i], value);
			}
		}
		// Written after the namespace declarations, on the same root element.
		writeAttribute(OFFICE_VERSION, "1.0");
	}

	/**
	 * Text style.
	 *
	 */
	private static class TextStyle extends Style {
		
		/**
		 * The font to use.
		 */
		private final FontData mFont;

		/**
		 * Initializes this object.
		 * @param font the font to use
		 */
		TextStyle(FontData font) {
			mFont = font;
		}
		
		/**
		 * Compares with the given values.
		 * @param font the font to compare
		 * @return <code>true</code> if all values are the same
		 */
		final boolean compareData(FontData font) {
			FontData myFont = getFont();
			if (myFont == null) {
				if (font != null) {
					return false;
				}
			} else if (!myFont.equals(font)) {
				return false;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The class check keeps a TextStyle from ever equalling a ParagraphStyle with the same
			// font.
			if (getClass() != obj.getClass())
				return false;
			final TextStyle other = (TextStyle) obj;
			if (mFont == null) {
				if (other.mFont != null)
					return false;
			} else if (!mFont.equals(other.mFont))
				return false;
			return true;
		}

		/**
		 * Gets the font to use.
		 * @return the font to use
		 */
		final FontData getFont() {
			return mFont;
		}

		/**
		 * {@inheritDoc}
		 */
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// Equality and hash both rest on mFont alone, so text styles with equal fonts share
			// one map entry and one T name.
			result = PRIME * result + ((mFont == null) ? 0 : mFont.hashCode());
			return result;
		}

		/**
		 * Writes the font attributes of this style.
		 * @param writer the writer
		 * @throws ModelVisitorException in case of visitor error
		 */
		void writeFontAttributes(AbstractXmlWriter writer)
			throws ModelVisitorException {
			// mFont must not be null; both callers check getFont() first.
			if (mFont.getFontName() != null)
				writer.writeAttribute("style:font-name", mFont.getFontName());
			// Sizes of zero or below leave the attribute out; a size of 12 gives "12pt".
			if (mFont.getPointSize() > 0)
				writer.writeAttribute("fo:font-size", mFont.getPointSize() + "pt");
			// Weight and style are always written, so "normal" is stated explicitly rather than
			// inherited.
			String weight = mFont.isBold() ? "bold" : "normal";
			writer.writeAttribute("fo:font-weight", weight);
			String style = mFont.isItalic() ? "italic" : "normal";
			writer.writeAttribute("fo:font-style", style);
		}

		/**
		 * {@inheritDoc}
		 */
		void writeStyle(String name, AbstractXmlWriter writer) throws ModelVisitorException {
			writer.openTag(STYLE_STYLE);
			try {
				writer.writeAttribute(STYLE_NAME, name);
				writer.writeAttribute(STYLE_FAMILY, "text");
				if (getFont() != null) {
					writer.openTag(STYLE_TEXT_PROPERTIES);
					try {
						writeFontAttributes(writer);
					} finally {
						writer.closeTag(STYLE_TEXT_PROPERTIES);
					}
				}
			} finally {
				writer.closeTag(STYLE_STYLE);
			}
		}
	}
	
	/**
	 * Paragraph style.
	 *
	 */
	private static class ParagraphStyle extends TextStyle {
		
		/**
		 * The align to use.
		 */
		private final ParagraphAlign mAlign;
		
		/**
		 * The properties to use.
		 */
		private final ParagraphProperties mProperties;
		
		/**
		 * A helper to compare property sets in a simple way.
		 */
		private final static String[] USED_PROPERTIES = {
			"INDENT_FIRST",
			"INDENT_LEFT", 
			"INDENT_RIGHT"
		};
		
		/**
		 * Initializes this object.
		 * @param align the align 
		 * @param properties the paragraph properties to use
		 * @param font the font
		 */
		ParagraphStyle(ParagraphAlign align, ParagraphProperties properties, FontData font) {
			super(font);
			mAlign = align;
			mProperties = properties;
		}

		/**
		 * Compares the given objects.
		 * @param o1 the first object
		 * @param o2 the second object
		 * @return <code>true</code> if the two objects have the same value
		 */
		private boolean compareObject(Object o1, Object o2) {
			// Two nulls count as equal; a null and a non-null never do.
			if (o1 == null) {
				if (o2 == null) {
					return true;
				}
			} else {
				return o1.equals(o2);
			}
			return false;
		}
		
		/**
		 * Compares with the given values.
		 * @param align the align to compare
		 * @param properties the properties to compare
		 * @param font the font to compare
		 * @return <code>true</code> if all values are the same
		 */
		final boolean compareData(ParagraphAlign align, ParagraphProperties properties, FontData font) {
			if (!compareData(font)) {
				return false;
			}
			if (mAlign == null) {
				if (align != null) {
					return false;
				}
			} else if (!mAlign.equals(align)) {
				return false;
			}
			if (mProperties != null) {
				if (properties == null) {
					return false;
				}
				// only the indentation properties are compared
				for (int i = 0; i < USED_PROPERTIES.length; i++) {
					if (!compareObject(mProperties.getPropertyValue(USED_PROPERTIES[i]), 
							properties.getPropertyValue(USED_PROPERTIES[i]))) {
						return false;
					}
				}
			} else if (properties != null) {
				return false;
			}
			
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final ParagraphStyle other = (ParagraphStyle) obj;
			// Equality follows compareData, so it ignores every property except the three
			// indentation values.
			return compareData(other.getAlign(), other.getProperties(), other.getFont());
		}

		/**
		 * {@inheritDoc}
		 */
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + ((mAlign == null) ? 0 : mAlign.hashCode());
			// Properties are left out of the hash. Styles that are equal under compareData still
			// have equal align and font, so equal objects keep equal hash codes.
			result = PRIME * result + super.hashCode();
			return result;
		}

		/**
		 * Writes a standard property.
		 * @param writer the writer
		 * @param attributeName the attribute name to set
		 * @param propertyName the property name to read
		 * @throws ModelVisitorException in case of visitor error
		 */
		private void writeTwipsProperty(AbstractXmlWriter writer,
				String attributeName, String propertyName)
				throws ModelVisitorException {
			// Each listed property must hold an Integer or be absent; an absent value leaves the
			// attribute out. mProperties must not be null here.
			Integer value = (Integer) mProperties.getPropertyValue(propertyName);
			if (value != null) {
				writer.writePointSizeAttribute(attributeName, value.intValue());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		void writeStyle(String name, AbstractXmlWriter writer) throws ModelVisitorException {
			writer.openTag(STYLE_STYLE);
			try {
				writer.writeAttribute(STYLE_NAME, name);
				writer.writeAttribute(STYLE_FAMILY, "paragraph");
				writer.writeAttribute(STYLE_PARENT_STYLE_NAME, "Standard");
				writer.openTag(STYLE_PARAGRAPH_PROPERTIES);
				try {
					String align = ATTR_ALIGN_LEFT;
					// mAlign must not be null here. Values outside 1 to 4 keep the default
					// "start".
					switch (mAlign.value()) {
					case 1:
						align = ATTR_ALIGN_LEFT;
						break;
					case 2:
						align = ATTR_ALIGN_JUSTIFY;
						break;
					case 3:
						align = ATTR_ALIGN_RIGHT;
						break;
					case 4:
						align = ATTR_ALIGN_CENTER;
						break;
					}
					writer.writeAttribute(FO_TEXT_ALIGN, align);
					
					writeTwipsProperty(writer, FO_MARGIN_LEFT, "INDENT_LEFT");
					writeTwipsProperty(writer, FO_MARGIN_RIGHT, "INDENT_RIGHT");
					writeTwipsProperty(writer, FO_TEXT_INDENT, "INDENT_FIRST");
				} finally {
					writer.closeTag(STYLE_PARAGRAPH_PROPERTIES);
				}
				if (getFont() != null) {
					writer.openTag(STYLE_TEXT_PROPERTIES);
					try {
						writeFontAttributes(writer);
					} finally {
						writer.closeTag(STYLE_TEXT_PROPERTIES);
					}
				}
			} finally {
				writer.closeTag(STYLE_STYLE);
			}
		}

		/**
		 * Gets the align to use.
		 * @return the align to use
		 */
		ParagraphAlign getAlign() {
			return mAlign;
		}

		/**
		 * Gets the properties to use.
		 * @return the properties to use
		 */
		ParagraphProperties getProperties() {
			return mProperties;
		}
	}

	/**
	 * A base style definition. 
	 *
	 */
	private static abstract class Style {
		
		/**
		 * Writes a style definition.
		 * @param name the style name
		 * @param writer the writer
		 * @throws ModelVisitorException in case of visitor error
		 */
		abstract void writeStyle(String name, AbstractXmlWriter writer) 
			throws ModelVisitorException;

	}

	/**
	 * A visitor to write content.xml.
	 *
	 */
	private class ContentWriterVisitor extends AbstractModelVisitor implements ModelVisitor
	{
		/**
		 * The paragraph styles.
		 */
		private HashMap mParagraphStyles;
		
		/**
		 * The text styles.
		 */
		private HashMap mTextStyles;
		
		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentEnd(
				Document element,
				ModelVisitorResult currentResult) throws ModelVisitorException {
			// Closes the elements opened in handleDocumentStart, in reverse order.
			closeTag(OFFICE_TEXT);
			closeTag(OFFICE_BODY);
			closeTag(OFFICE_DOCUMENT_CONTENT);
			return ModelVisitorResult.CONTINUE;
		}

		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException {
			openTag(OFFICE_DOCUMENT_CONTENT);
			writeStandardAttributes(null);
			// Runs a full first pass over the document before the body is opened. Font
			// declarations and automatic styles have to precede office:body, and every P or T name
			// a paragraph refers to must already be assigned when that paragraph is written.
			AutomaticStylesWriterVisitor stylesWriter = new AutomaticStylesWriterVisitor();
			element.visit(stylesWriter);
			// Font declarations are written before the automatic styles that refer to them by
			// name.
			stylesWriter.writeFontDecls();
			stylesWriter.writeAutomaticStyles();
			openTag(OFFICE_BODY);
			openTag(OFFICE_TEXT);
			openTag(OFFICE_FORMS);
			writeAttribute(FORM_AUTOMATIC_FOCUS, "false");
			writeAttribute(FORM_APPLY_DESIGN_MODE, "false");
			closeTag(OFFICE_FORMS);
			openTag(TEXT_SEQUENCE_DECLS);
			writeSequenceDecl("Illustration", "0");
			writeSequenceDecl("Table", "0");
			writeSequenceDecl("Text", "0");
			writeSequenceDecl("Drawing", "0");
			closeTag(TEXT_SEQUENCE_DECLS);
			// The collector's maps become the lookup tables for the body pass; this visitor only
			// reads names from them and never adds any.
			mParagraphStyles = stylesWriter.mParagraphStyles;
			mTextStyles = stylesWriter.mTextStyles;
			return ModelVisitorResult.CONTINUE;
		}

		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleParagraphEnd(
				Paragraph element,
				ModelVisitorResult currentResult) throws ModelVisitorException {
			closeTag(TEXT_P);
			return ModelVisitorResult.CONTINUE;
		}

		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleParagraphStart(Paragraph paragraph)
				throws ModelVisitorException {
			openTag(TEXT_P);
			ParagraphAlign align = paragraph.getAlign();
			FontData paragraphFont = paragraph.getFont();
			TextStyle currentStyle = new TextStyle(paragraphFont);
			// The lookup key is built like the collector's. ParagraphStyle equality covers align,
			// font and only the three indentation properties, so the paragraph itself serves as
			// the property set.
			String name = (String) mParagraphStyles.get(
					new ParagraphStyle(align, paragraph, paragraph.getFont()));
			writeAttribute(TEXT_STYLE_NAME, name);
			int cnt = paragraph.getChildCount();
			boolean spanOpened = false;
			try {
				for (int i = 0; i < cnt; i++) {
					Element v = paragraph.getChild(i);
					// Children that are not Letter instances produce no output.
					if (v instanceof Letter) {
						Letter l = (Letter) v;
						char c = l.getCharacter();
						switch (c) {
						// A tab becomes an empty text:tab element.
						case '\t':
							openTag(TEXT_TAB);
							closeTag(TEXT_TAB);
							break;
						// A carriage return is written as a line-feed character through
						// writeHexData.
						case '\r':
							writeHexData('\n');
							break;
						default:
							// A span opens only while the letter font differs from the paragraph
							// font, and a run of letters in the same font shares one span. For
							// paragraph font A and letters A A B B A, the output is AA, then a
							// span holding BB, then A.
							if (!currentStyle.compareData(l.getFont()))
							{
								if (spanOpened)
									closeTag(TEXT_SPAN);
								FontData font = l.getFont();
								currentStyle = new TextStyle(font);
								// paragraphFont must not be null here, since equals is called on
								// it. Returning to the paragraph font closes the span without
								// opening a new one.
								if (!paragraphFont.equals(font))
								{
									openTag(TEXT_SPAN);
									name = (String) mTextStyles.get(currentStyle);
									writeAttribute(TEXT_STYLE_NAME, name);
									spanOpened = true;
								}
								else
									spanOpened = false;
							}
							writeData(l.getCharacter());
							break;
						}
					}
				}
			} finally {
				// Closes a span left open by the last run, also when writing fails, so that text:p
				// can be closed cleanly in handleParagraphEnd.
				if (spanOpened)
					closeTag(TEXT_SPAN);
			}

			return ModelVisitorResult.CONTINUE;
		}
		
		/**
		 * Writes a sequence declaration.
		 * @param name the name to use
		 * @param level the display-outline-level to use
		 * @throws ModelVisitorException in case of visitor error
		 */
		private void writeSequenceDecl(String name, String level)
			throws ModelVisitorException {
			openTag(TEXT_SEQUENCE_DECL);
			writeAttribute(TEXT_NAME, name);
			writeAttribute(TEXT_DISPLAY_OUTLINE_LEVEL, level);
			closeTag(TEXT_SEQUENCE_DECL);
		}


	}
	
	/**
	 * A visitor to write styles.xml.
	 *
	 */
	private class StylesWriterVisitor extends AbstractModelVisitor implements ModelVisitor
	{
		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException {
			openTag(OFFICE_DOCUMENT_STYLES);
			try {
				writeStandardAttributes(null);
			} finally {
				closeTag(OFFICE_DOCUMENT_STYLES);
			}
			// Only the root element with its namespaces is written; skipping children keeps
			// paragraphs out of this entry.
			return ModelVisitorResult.SKIP_CHILDREN;
		}

	}

	/**
	 * A visitor to write meta.xml.
	 *
	 */
	private class MetaInfoWriterVisitor extends AbstractModelVisitor implements ModelVisitor
	{
		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException {
			openTag(OFFICE_DOCUMENT_META);
			try {
				// Only the namespaces this entry uses are declared.
				writeStandardAttributes(new String[] {
					XMLNS_OFFICE,
					XMLNS_XLINK,
					XMLNS_DC,
					XMLNS_META
				});
				openTag(OFFICE_META);
				try {
					writeMeta(META_GENERATOR, "JEdi for M/TEXT");
					// Local time in the JVM's default zone, to the second, with no zone offset.
					writeMeta("meta:creation-date", DATE_FORMAT.format(new Date()));
				} finally {
					closeTag(OFFICE_META);
				}
			} finally {
				closeTag(OFFICE_DOCUMENT_META);
			}
			return ModelVisitorResult.SKIP_CHILDREN;
		}
		
		/**
		 * Writes a meta information.
		 * @param name the name to write
		 * @param value the value to write
		 * @throws ModelVisitorException in case of visitor error
		 */
		private void writeMeta(String name, String value) throws ModelVisitorException {
			openTag(name);
			try {
				writeData(value);
			} finally {
				closeTag(name);
			}
		}
	}
	
	/**
	 * A visitor to write settings.xml.
	 *
	 */
	private class SettingsWriterVisitor extends AbstractModelVisitor implements ModelVisitor
	{
		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException {
			openTag(OFFICE_DOCUMENT_SETTINGS);
			try {
				writeStandardAttributes(new String[] {
					XMLNS_OFFICE,
					XMLNS_XLINK,
					XMLNS_CONFIG
				});
			} finally {
				closeTag(OFFICE_DOCUMENT_SETTINGS);
			}
			return ModelVisitorResult.SKIP_CHILDREN;
		}

	}
	
	/**
	 * A visitor to collect and write the automatic styles and font declarations of content.xml.
	 *
	 */
	private class AutomaticStylesWriterVisitor extends AbstractModelVisitor implements ModelVisitor
	{
		/**
		 * The paragraph style currently active.
		 */
		private ParagraphStyle mParagraphStyle = null;
		
		/**
		 * The paragraph styles.
		 */
		private final HashMap mParagraphStyles = new HashMap();
		
		/**
		 * The text styles.
		 */
		private final HashMap mTextStyles = new HashMap();
		
		/**
		 * Adds a paragraph style definition.
		 * @param style the style
		 */
		private void addParagraphStyle(ParagraphStyle style) {
			// Names run P0, P1, ... and are taken from the map size before the insert. Entries are
			// never removed, so each name is unique.
			mParagraphStyles.put(style, "P" + mParagraphStyles.size());
			mParagraphStyle = style;
		}
		
		/**
		 * Defines a paragraph style.
		 * @param align the align
		 * @param properties the properties
		 * @param font the font 
		 */
		private void defineParagraphStyle(ParagraphAlign align,
				ParagraphProperties properties, FontData font) {
			// mParagraphStyle tracks the style of the last paragraph. Comparing with it first skips
			// the map lookup when consecutive paragraphs share the same formatting.
			if (mParagraphStyle == null)
				addParagraphStyle(new ParagraphStyle(align, properties, font));
			else if (!mParagraphStyle.compareData(align, properties, font)) {
				ParagraphStyle style = new ParagraphStyle(align, properties, font);
				// An equal style already in the map keeps its existing name.
				if (mParagraphStyles.get(style) == null)
					addParagraphStyle(style);
				else
					mParagraphStyle = style;
			}

		}
		
		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleDocumentEnd(Document element,
				ModelVisitorResult currentResult) throws ModelVisitorException {
			return ModelVisitorResult.CONTINUE;
		}

		/**
		 * {@inheritDoc}
		 */
		public ModelVisitorResult handleParagraphStart(Paragraph paragraph)
				throws ModelVisitorException {
			int cnt = paragraph.getChildCount();
			ParagraphAlign align = paragraph.getAlign();
			defineParagraphStyle(align, paragraph, paragraph.getElementFont());
			// Tracks the font of the current run, so repeated letters in one font are not looked
			// up again.
			TextStyle current = new TextStyle(paragraph.getElementFont());
			for (int i = 0; i < cnt; i++) {
				Element v = paragraph.getChild(i);
				if (v instanceof Letter) {
					Letter l = (Letter) v;
					FontData font = l.getFont();
					// Letters that match the run's font or the font of mParagraphStyle get no text
					// style. Any other font is registered once, as T0, T1, ... in order of first
					// appearance.
					if (!current.compareData(font))
						if (!mParagraphStyle.compareData(font)) {
							current = new TextStyle(font);
							if (!mTextStyles.containsKey(current))
								mTextStyles.put(current, "T" + mTextStyles.size());
						}
				}
			}
			return ModelVisitorResult.CONTINUE;
		}
		
		/**
		 * Writes automatic styles.
		 * @throws ModelVisitorException in case of error
		 */
		void writeAutomaticStyles() throws ModelVisitorException {
			openTag(OFFICE_AUTOMATIC_STYLES);
			try {
				// All paragraph styles come before the text styles. Within each group, HashMap
				// iteration order decides the sequence.
				writeStyles(mParagraphStyles);
				writeStyles(mTextStyles);
			} finally {
				closeTag(OFFICE_AUTOMATIC_STYLES);
			}
		}

		/**
		 * Writes font declarations.
		 * @throws ModelVisitorException in case of error
		 */
		void writeFontDecls() throws ModelVisitorException {
			openTag(OFFICE_FONT_FACE_DECLS);
			try {
				// Shared by both calls, so a font used by both paragraph and text styles is
				// declared only once.
				HashMap defined = new HashMap();
				writeFontDecls(mParagraphStyles, defined);
				writeFontDecls(mTextStyles, defined);
			} finally {
				closeTag(OFFICE_FONT_FACE_DECLS);
			}
		}

		/**
		 * Writes font declarations.
		 * @param styles the styles to write
		 * @param defined the already defined font names
		 * @throws ModelVisitorException in case of visitor error
		 */
		void writeFontDecls(HashMap styles, HashMap defined)
				throws ModelVisitorException {
			for (Iterator it = styles.keySet().iterator(); it.hasNext();) {
				TextStyle style = (TextStyle) it.next();
				FontData font = style.getFont();
				// The style's font and its name must not be null here, because the name is used as
				// a map key and searched for a space.
				String fontName = font.getFontName();
				// Each font name is declared once across both style maps. The first style met with
				// that name decides the pitch.
				if (!defined.containsKey(fontName))
				{
					defined.put(fontName, fontName);
					openTag(STYLE_FONT_FACE);
					try {
						writeAttribute(STYLE_NAME, fontName);
						// Names with a space after the first character are quoted, e.g. Times New
						// Roman becomes 'Times New Roman'; Arial stays unquoted.
						String fontFamily = (fontName.indexOf(' ') > 0) ? 
								"'" + fontName + "'" : fontName;
						writeAttribute(SVG_FONT_FAMILY, fontFamily);
						String pitch = font.isFixedPitch() ? "fixed" : "variable";
						writeAttribute(STYLE_FONT_PITCH, pitch);
					} finally {
						closeTag(STYLE_FONT_FACE);
					}
				}
			}
		}

		/**
		 * Writes a set of styles.
		 * @param styles the styles to write
		 * @throws ModelVisitorException if the resulting stream could not be written
		 */
		void writeStyles(HashMap styles) throws ModelVisitorException {
			for (Iterator it = styles.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Style style = (Style) entry.getKey();
				String name = (String) entry.getValue();
				// The style classes are static, so the enclosing writer is passed in explicitly.
				style.writeStyle(name, OpenDocumentWriter.this);
			}
		}

	}
}
