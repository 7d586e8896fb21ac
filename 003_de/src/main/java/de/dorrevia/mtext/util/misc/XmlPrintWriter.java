package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.XmlEscaper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Objects;

/**
 * This class allows to manually create an XML file by writing tags, attributes
 * and values to a print writer.
 */
public class XmlPrintWriter implements XmlBuilder
{
	/**
	 * Class is an implementation of the Xml fragment builder.
	 */
	private class FragmentBuilder implements XmlFragmentBuilder
	{
		/**
		 * For fragements this is the content writer used as temporary target.
		 */
		private StringWriter mContent;

		/**
		 * The underlying writer.
		 */
		PrintWriter mWriter;

    /**
     * True while "<name " has been written but not its closing '>'. This is the only time
     * attribute() may be called.
     */
    boolean mStartTagOpen;
    boolean mHasTextValue;

    /** The list of open tags */
    ArrayList mOpenTags;

    /** The indentation to use for this fragment builder. */
    int mStartingIndent;

    public FragmentBuilder()
    {
    	this(new StringWriter());
    }

    /**
     * Creates a fragment writer.
     * @param writer The string writer for the fragment content.
     */
    private FragmentBuilder(StringWriter writer)
    {
    	// PrintWriter over a Writer adds no buffer, so getString sees all text without a flush.
    	this(new PrintWriter(writer));
    	mContent = writer;
    }

    public FragmentBuilder(PrintWriter writer)
    {
      mOpenTags = new ArrayList();
      mWriter = writer;
    }

    /**
     * Retrieve the writer target content. This method is used by the
     * <code>appendFragment()</code> to fetch the underlying content. 
     * @return The string with the fragment content.
     */
    public String getString()
    {
      return mContent == null ? "" : mContent.toString();
    }

    PrintWriter getWriter()
    {
      return mWriter;
    }

    /* (non Javadoc)
     * @see de.dorrevia.mtext.util.misc.XmlFragmentBuilder#startTag(java.lang.String)
     */
    public void startTag(String name)
    {
      // The line break is needed only when this is the first child, since every end tag already
      // ends with one.
      boolean startTagWasOpen = mStartTagOpen;
      finishStartTag();

      if (startTagWasOpen)
        mWriter.println();

      printIndentantion(mOpenTags.size() + mStartingIndent);

      // The name is always followed by a blank, and so is each attribute, so a start tag ends in a
      // blank before '>'.
      mWriter.print("<" + getQualified(name) + " ");

      mStartTagOpen = true;
      mHasTextValue = false;

      // For the first tag with a defined namespace, we add the namespace.
      if (mOpenTags.size() == 0
          && mStartingIndent == 0
          && !StringUtilities.isEmpty(mNamespaceUri))
      {
        String namespaceAttr = "xmlns";
        if (!StringUtilities.isEmpty(mNamespacePrefix))
        {
          namespaceAttr += ":" + mNamespacePrefix;
        }
        attribute(namespaceAttr, mNamespaceUri);
      }

      mOpenTags.add(name);
    }

    /**
     * The main prefix applies to every element, not just the root.
     */
    private String getQualified(String name)
    {
			if (StringUtilities.isEmpty(mNamespacePrefix))
        return name;
      else
        return mNamespacePrefix + ":" + name;
    }

    /**
     * Finalizes the start tag by adding the closing char if a start tag
     * is still open.
     */
    protected void finishStartTag()
    {
      if (mStartTagOpen)
      {
        mWriter.print(">");
      }
      mStartTagOpen = false;
    }

    public void text(String value)
    {
      finishStartTag();
      mWriter.print(XmlEscaper.get().escape(value));
      // Makes the following end tag stay on the text's line, without indentation.
      mHasTextValue = true;
    }

    public void closeTag()
    {
      // Fails with IndexOutOfBoundsException when no tag is open.
      int idx = mOpenTags.size() - 1;
      String name = (String)mOpenTags.get(idx);
      closeTag(idx, name);
    }

    public void closeTag(String name)
    {
      int idx = mOpenTags.size() - 1;
      String tagName = (String)mOpenTags.get(idx);
      if (!Objects.equals(tagName, name))
      {
        throw new IllegalStateException("Unexpected tag name \"" +
                name + "\", expected \"" + tagName + "\"");
      }
      closeTag(idx, tagName);
    }

    private void closeTag(int idx, String name)
    {
      mOpenTags.remove(idx);
      // A start tag with no content becomes a self-closing tag.
      if (mStartTagOpen)
      {
        mWriter.println("/>");
        mStartTagOpen = false;
      }
      else
      {
        if (!mHasTextValue)
        {
          printIndentantion(idx + mStartingIndent);
        }

        mWriter.println("</" + getQualified(name) + ">");
      }
      mHasTextValue = false;
    }

    /**
     * Writes the attribute with its escaped value to the writer.
     * @param name The name of the attribute.
     * @param value The value for the attribute.
     */
    public void attribute(String name, String value)
    {
      // Writes straight to the output without checking state. Call it only right after startTag,
      // before any text or child tag.
      StringBuilder s = new StringBuilder(name);
      s.append("=\"");
      s.append(XmlEscaper.get().escape(value));
      s.append("\" ");
      mWriter.print(s);
    }

    private void printIndentantion(int size)
    {
      if (mIndentation)
      {
        // Writes four blanks per level, and none for a depth of zero or less.
        for (int i = size; i > 0; --i)
        {
          mWriter.print("    ");
        }
      }
    }
	}

  /**
   * Read by every fragment at write time, so it applies to fragments too.
   */
  boolean mIndentation;

  private String mNamespaceUri;
  private String mNamespacePrefix;

  /** The main root fragment used by this builder. */
  private final FragmentBuilder mMainFragment;
  
  public XmlPrintWriter(Writer writer)
  {
    this(new PrintWriter(writer));
  }

  public XmlPrintWriter(Writer writer, boolean indentation)
  {
    this(new PrintWriter(writer), indentation);
  }

  public XmlPrintWriter(PrintWriter writer)
  {
    this(writer, false);
  }

  public XmlPrintWriter(PrintWriter writer, boolean indentation)
  {
    mMainFragment = new FragmentBuilder(writer);
    mIndentation = indentation;
  }

  public void header(String encoding)
  {
    // The encoding is only declared; the bytes written depend on the Writer passed in.
    mMainFragment.getWriter().println("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>");
  }

  public void close()
  {
    // Closes the underlying writer too, and any open tags stay unclosed.
    mMainFragment.getWriter().close();
  }

  /**
   * Takes effect for tags started afterwards, and the xmlns attribute is written only if this is
   * set before the first tag.
   */
  public void setMainNamespace(String uri, String prefix)
  {
    mNamespaceUri = uri;
    mNamespacePrefix = prefix;
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#startTag(java.lang.String)
   */
  public void startTag(String name)
  {
    mMainFragment.startTag(name);
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#text(java.lang.String)
   */
  public void text(String value)
  {
    mMainFragment.text(value);
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#attribute(java.lang.String, java.lang.String)
   */
  public void attribute(String name, String value)
  {
    mMainFragment.attribute(name, value);
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#closeTag()
   */
  public void closeTag()
  {
    mMainFragment.closeTag();
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#closeTag(java.lang.String)
   */
  public void closeTag(String name)
          throws IllegalStateException
  {
    mMainFragment.closeTag(name);
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#createFragment()
   */
  public XmlFragmentBuilder createFragment()
  {
    FragmentBuilder fragment = new FragmentBuilder();
    // With three tags open in the main builder, the fragment's top-level tags are indented two
    // levels.
    fragment.mStartingIndent = mMainFragment.mOpenTags.size() - 1;
    return fragment;
  }

  /* (non Javadoc)
   * @see de.dorrevia.mtext.util.misc.XmlBuilder#appendFragment(de.dorrevia.mtext.util.misc.XmlFragmentBuilder)
   */
  public void appendFragment(XmlFragmentBuilder fragment)
  {
    // Only fragments made by createFragment are accepted.
    if (!(fragment instanceof FragmentBuilder))
      throw new IllegalArgumentException();
    // The fragment text is copied as is. The main builder's tag stack and open start tag are not
    // updated.
    mMainFragment.getWriter().write(((FragmentBuilder)fragment).getString());
  }
}
