/*
 * Describes the data formats the editor offers on the clipboard, each as an immutable MIME type,
 * subtype, transfer class, optional charset and description. Fixed instances are declared as
 * constants, and a static table keyed by their MIME strings lets parseMime turn a MIME string back
 * into a constant. Equality and hashing use only type, subtype and charset, so the transfer class
 * and description never tell two formats apart.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.io.Serializable;
import java.util.HashMap;

public class ClipboardFormat implements Serializable
{
	private static final long serialVersionUID = 176833637486688083L;

	private final String mType;
	private final String mSubtype;
	private final String mDescription;
	private final String mTransferClass;
	private final String mCharset;
	
	
	/**
	 * Leaves every field null, so getMime on such an instance yields null/null;class=null.
	 */
	ClipboardFormat()
	{
		this(null, null, null, null, null);
	} // ClipboardFormat


	private ClipboardFormat(String type, String subtype, String transferClass,
			String description)
	{
		// Formats built through this constructor have no charset, so getMime leaves out the
		// charset part.
		this(type, subtype, null, transferClass, description);
	} // ClipboardFormat
	
	
	private ClipboardFormat(String type, String subtype, String charset,
			String transferClass, String description)
	{
		super();

		mType = type;
		mSubtype = subtype;
		mCharset = charset;
		mTransferClass = transferClass;
		mDescription = description;
	} // ClipboardFormat


	/**
	 * Returns the description of this object or <code>null</code> if not set
	 * 
	 * @return Returns the mDescription.
	 */
	public String getDescription()
	{
		return mDescription;
	} // getDescription


	public String getTransferClass()
	{
		return mTransferClass;
	} // getTransferClass

	
	public String getType()
	{
		return mType;
	} // getType

	
	public String getSubtype()
	{
		return mSubtype;
	} // getSubtype

	
	public String getCharset()
	{
		return mCharset;
	} // getCharset
	

	public String getMime()
	{
		// Example: PLAIN_TEXT gives application/text;class=java.lang.String, and JEDI_HTML_STREAM
		// gives text/html;class=java.io.InputStream;charset = UTF-8, with spaces around the second
		// equals sign; parseMime matches this exact text.
		return mType + "/" + mSubtype + ";class=" + mTransferClass 
			+ (mCharset == null ? "" : ";charset = " + mCharset);
	} // getMime


	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return mType.hashCode() + mSubtype.hashCode()
				+ (mCharset == null ? 0 : mCharset.hashCode()); 
	} // hashCode


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{
		if (o instanceof ClipboardFormat)
		{
			ClipboardFormat other = (ClipboardFormat)o;
			
			// When this format has no charset the other charset is not compared, so a format
			// without charset equals any format with the same type and subtype.
			return mType.equals(other.mType)
					&& mSubtype.equals(other.mSubtype)
					&& (mCharset == null || mCharset.equals(other.mCharset));
		} // if
		else
		{
			return false;
		} // else
	} // equals


	public static ClipboardFormat parseMime(String mime)
	{
		// Returns null for any string not put in the table below, including the MIME strings of
		// IMAGE, JEDI_HTML_READER and SELECTION_INFO.
		return (ClipboardFormat)FORMATS_BY_MIME.get(mime);
	} // parseMime


	//--------------------------------------------------------------------------------------------------
	// Data definition
	//--------------------------------------------------------------------------------------------------
	
	public static final ClipboardFormat IMAGE = new ClipboardFormat(
			"image", "x-java-image", "java.awt.Image", "Image");

	public static final ClipboardFormat PLAIN_TEXT = new ClipboardFormat(
			"application", "text", "java.lang.String", "Plain text");

	public static final ClipboardFormat JEDI_XML = new ClipboardFormat(
			"application", "jedi-xml", "java.io.InputStream", "JEdi XML Clipboard Format");

	public static final ClipboardFormat JEDI_HTML_READER = new ClipboardFormat(
			"text", "html", "Unicode", "java.io.Reader", "JEdi HTML Clipboard Format");

	public static final ClipboardFormat JEDI_HTML_STREAM = new ClipboardFormat(
			"text", "html", "UTF-8", "java.io.InputStream", "JEdi HTML Clipboard Format");

	public static final ClipboardFormat JEDI_SERIALIZED = new ClipboardFormat(
			"application", "jedi-serialized", "java.io.InputStream", "JEdi Serialized Clipboard Format");

	public static final ClipboardFormat SELECTION_INFO = new ClipboardFormat(
			"application", "jedi-selection", Point.class.getName(), "JEdi selection info");

	/**
	 * Declared after the constants and before the static block, so both the constants and the map
	 * already exist when the block fills it.
	 */
	private static final HashMap FORMATS_BY_MIME = new HashMap();
	
	
	//--------------------------------------------------------------------------------------------------
	// Static initializer
	//--------------------------------------------------------------------------------------------------
	
	static
	{
		FORMATS_BY_MIME.put(PLAIN_TEXT.getMime(), PLAIN_TEXT);
		FORMATS_BY_MIME.put(JEDI_XML.getMime(), JEDI_XML);
		FORMATS_BY_MIME.put(JEDI_HTML_STREAM.getMime(), JEDI_HTML_STREAM);
		FORMATS_BY_MIME.put(JEDI_SERIALIZED.getMime(), JEDI_SERIALIZED);
	} // static

} // class
