package de.dorrevia.mtext.editor.model;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

/**
 * Writes the contents of an MParaList as an XML document.
 */
public class XmlWriter implements ClipboardObjectWriter	
{
	/**
	 * Constructor using beautified output as default.
	 * 
	 * @param writer the writer to which the document should be written.
	 */
	public XmlWriter(Writer writer)
	{
		this(writer, true);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param writer the writer to which the document should be written.
	 * @param beautify beautify XML data, i.e. write a line break before each tag.
	 */
	public XmlWriter(Writer writer, boolean beautify)
	{
		mWriter = writer;
		mBeautify = beautify;
	}

	/**
	 * Writes the head of the XML document.
	 * @throws IOException 
	 */
	public void writeHeader(String encoding) throws IOException
	{
		// No line break follows the declaration. With beautify on, openTag writes the break before
		// each tag.
		mWriter.write("<?xml version=\"1.0\" encoding=\"");
		mWriter.write(encoding);
		mWriter.write("\"?>");
	}

	/**
	 * Output of a single tag. The tag should not be closed by a ">" character!
	 */
	public void openTag(String name) throws IOException
	{
		// The previous tag gains a child. Its start tag is pushed, and closed with ">" if it is
		// still unterminated.
		if (mTag != null)
		{
			mPreviousTags.push(mTag);
			if(mEmptyTag)
			{
				mWriter.write(">");
			}
		}
		// The new start tag stays unterminated until data, a child or closeTag decides between ">"
		// and "/>".
		mEmptyTag = true;
		mTag = name;
		
		if (mBeautify)
			mWriter.write((int)'\n');
		mWriter.write("<");
		mWriter.write(name);
	}

	/**
	 * Output data of this element (could be several tags or text data).
	 * @throws IOException 
	 */
	public void writeData(String data) throws IOException
	{
		// We filter each character to make sure that we provide tab and carriage return
		// as &#x09; and &#x0D; instead of the characters directly; otherwise
		// these characters will be interpreted as spaces (' ') by an XML reader.
		int len = data.length();
		// Goes through writeData(char) so that tab and CR are escaped per character.
		for (int i = 0; i < len; i++)
		{
			char c = data.charAt(i);
			writeData(c);
		}
	}

	/**
	 * Output a character as a hexadecimal value - e.g. &#x0D;
	 * 
	 * @param c the character to write.
	 */
	public void writeHexData(char c) throws IOException
	{	
		// Terminates the pending start tag before content; the same holds for every content
		// writer.
		if (mEmptyTag)
		{
			mWriter.write(">");
		}

		mWriter.write("&#x");
		// The hex form carries no leading zeros, e.g. '\r' is written as "&#xd;".
		mWriter.write(Integer.toHexString(c));
		mWriter.write(";");
		mEmptyTag = false;
	}
	
	/**
	 * Output a character
	 * @param c the character to write.
	 */
	public void writeData(char c) throws IOException
	{
		if (mEmptyTag)
		{
			mWriter.write(">");
		}

		switch (c)
		{
			case '&':
				mWriter.write("&amp;");
				break;
			case '\t':
				mWriter.write("&#x09;");
				break;
			case '\r':
				mWriter.write("&#x0D;");
				break;
			case '>':
				mWriter.write("&gt;");
				break;
			case '<':
				mWriter.write("&lt;");
				break;
			default:
				mWriter.write(c);
				break;
		}
		mEmptyTag = false;
	}
	
	/**
	 * Output a single attribute
	 */
	public void writeAttribute(String name, String value) throws IOException
	{
		// Writes straight into the open start tag. It must only follow openTag or another
		// attribute, before any data or child.
		mWriter.write((int)' ');
		mWriter.write(name);
		mWriter.write("=\"");
		value = filterString(value);
		mWriter.write(value);
		mWriter.write("\"");
	}
	
	/**
	 * Makes sure that the string has no invalid XML symbols
	 * left in it by replacing them by the equivalent XML character
	 * symbol.
	 */
	public String filterString(String input)
	{
		String result = input;
		// "&" must be replaced first; otherwise the "&" of entities added by later steps would be
		// escaped again.
		result = result.replaceAll("&", "&amp;");
		result = result.replaceAll("<", "&lt;");
		result = result.replaceAll(">", "&gt;");
		result = result.replaceAll("\"", "&quot;");
		result = result.replaceAll("'", "&#39;");

		return result;
		
	}


	/**
	 * Output a single attribute
	 */
	public void writeAttribute(String name, double doubleValue) throws IOException
	{
		String value = Double.toString(doubleValue);
		
		writeAttribute(name, value);
	}

	/**
	 * Output a single attribute
	 */
	public void writeAttribute(String name, int intValue) throws IOException
	{
		String value = Integer.toString(intValue);
		
		writeAttribute(name, value);
	}

	/**
	 * Output a single attribute
	 */
	public void writeAttribute(String name, boolean booleanValue) throws IOException
	{
		// Booleans are written as "1" or "0", not "true" or "false".
		writeAttribute(name, booleanValue ? "1" : "0");
	}

	/**
	 * Output of a single end tag
	 */
	public void closeTag() throws IOException
	{
		// Close the tag
		if (mEmptyTag)
		{
			// A tag with no content is self-closed, e.g. <a/>.
			mWriter.write("/>");
		}
		else
		{
			mWriter.write("</");
			mWriter.write(mTag);
			mWriter.write(">");
		}
		// Establish the next open tag:
		if (mPreviousTags.isEmpty())
		{
			mTag = null;
		}
		else
		{
			// The parent already holds this child, so its start tag was terminated; hence
			// mEmptyTag is false.
			mTag = (String)mPreviousTags.pop();
			mEmptyTag = false;
		}
	}

	/**
	 * Output of a single end tag. The closing tag has to match the open tag.
	 * 
	 * @param expectedTag the tag which has to match the open tag.
	 * @throws IOException
	 */
	public void closeTag(String expectedTag) throws IOException
	{
		if (!expectedTag.equals(mTag))
		{
			// Flushes before throwing so the output written so far reaches the writer.
			flush();
			throw new IOException("Unexpected close tag. Expected: " + expectedTag + " current: " + mTag);
		}
		closeTag();
	}
	
	/**
	 * Returns the last opened tag which was not yet terminated by
	 * a completing closeTag() call.
	 * 
	 * @return get the current tag.
	 */
	public String getCurrentTag()
	{
		return mTag;
	}
	
	/**
	 * Ensures that the data is written into the file - usually called after
	 * the document has been completed.
	 */
	public void flush() throws IOException
	{
		mWriter.flush();
	}
		
	/**
	 * Raw output. Any characters within XML tags are passed
	 * without preparation.
	 */
	public void writeDirect(String value) throws IOException
	{
		if (mEmptyTag)
		{
			mWriter.write(">");
		}
		// The value is written unescaped; it must already be valid XML for its position.
		mWriter.write(value);
		mEmptyTag = false;
	}
	
	/** Writer to which the XML output is written. */
	private final Writer mWriter;
	
	/** true as long as opened tag is an empty tag. */
	private boolean mEmptyTag;
	/** Currently open tag or null. */
	private String mTag = null;
	/** Stack of the previous open tag's. */
	private Stack mPreviousTags = new Stack();
	/** beautify xml */
	private final boolean mBeautify;
}
