/*
 * Writes XML text straight to a PrintWriter by delegating every builder call to a main
 * FragmentBuilder, which keeps a stack of open tag names and a flag telling whether the newest
 * start tag still lacks its '>'. While that flag is set, attributes are appended to the tag; text,
 * a new tag, a close or an appended fragment end it. Fragments from createFragment buffer into
 * their own StringWriter but read the outer indentation switch and namespace fields, and
 * appendFragment copies their buffered text into the main writer.
 */
package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.XmlEscaper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Class XMLPrintWriter - wraps an PrintWriter or a Writer and prints xml tags
 * and attributes.<br>
 * <p>
 * For {@link #setMainNamespace(String, String)}:
 * If the namespace was set and the next tag is added,
 * the namespace information will be added to this tag.<p>
 */
public class XmlPrintWriter implements XmlBuilder
{
    // Prints into its own writer; a fragment buffers into a StringWriter.
    private class FragmentBuilder implements XmlFragmentBuilder
    {
    	/**
    	 * Set only for buffered fragments; it stays null for the main builder, so getString
    	 * returns an empty string there.
    	 */
    	private StringWriter mContent;
        PrintWriter mWriter;
        boolean mStartTagOpen;
        boolean mHasTextValue;

        /**
         * Holds unqualified names, innermost last; its size is the nesting depth used for
         * indentation.
         */
        ArrayList mOpenTags = new ArrayList();
		/**
		 * Added to the stack depth when indenting; the main builder keeps zero.
		 */
		int mStartingIndent;

        public FragmentBuilder()
        {
        	this(new StringWriter());
        }
        
        private FragmentBuilder(StringWriter writer)
		{
        	this(new PrintWriter(writer));
        	// Assigned after the chained call, because the call to this(...) must come first in a
        	// constructor.
        	mContent = writer;
        }
        
		public FragmentBuilder(PrintWriter writer)
        {
            mWriter = writer;
        }
		
		public String getString()
		{
			return mContent == null ? "" : mContent.toString();
		}
		
        PrintWriter getWriter()
        {
            return mWriter;
        }

        private void printIndentation()
        {
            int size = mOpenTags.size();
            printIndentantion(mStartingIndent + size);
        }

        /**
         * Prints four spaces per level, only when the outer indentation switch is on; a depth of 3
         * gives twelve spaces.
         */
        private void printIndentantion(int size)
        {
            if (mIndentation) {
                for (int i = size; i > 0; i--) {
                    mWriter.print("    ");
                }
            }
        }

        /* (non-Javadoc)
         * @see XmlFragmentBuilder#startTag(java.lang.String)
         */
        @Override
        public void startTag(String name)
        {
            // If the parent's start tag was still open, its '>' and a line break are written
            // first, so each child starts on its own line.
            boolean startTagWasOpen = mStartTagOpen;
            finishStartTag();

            if (startTagWasOpen) {
                mWriter.println();
            }

            printIndentation();

            // The trailing space lets attributes follow directly; the closing '>' is printed later
            // by finishStartTag.
            mWriter.print("<" + getQualified(name) + " ");
            mStartTagOpen = true;
            mHasTextValue = false;

            // The namespace is declared on a tag opened at depth zero with zero starting indent;
            // with prefix "p" the attribute is named xmlns:p, with an empty prefix just xmlns.
            if ((mOpenTags.size() == 0) && (mStartingIndent == 0) && !StringUtilities.isEmpty(mNamespaceUri)) {
                String namespaceAttr = "xmlns";
                if (!StringUtilities.isEmpty(mNamespacePrefix)) {
                    namespaceAttr += ":" + mNamespacePrefix;
                }

                attribute(namespaceAttr, mNamespaceUri);
            }

            // Pushed after the namespace attribute, so the stack depth matches the indentation
            // just printed for this tag.
            mOpenTags.add(name);
        }

        private String getQualified(String name)
        {
            return StringUtilities.isEmpty(mNamespacePrefix) ? name : mNamespacePrefix + ":" + name;
        }

        /**
         * Safe to call repeatedly; it prints '>' only while a start tag is open.
         */
        protected void finishStartTag()
        {
            if (mStartTagOpen) {
                // No line break, so that text follows the start tag directly.
                mWriter.print(">");
            }
            mStartTagOpen = false;
        }

        /* (non-Javadoc)
         * @see XmlFragmentBuilder#text(java.lang.String)
         */
        @Override
        public void text(String value)
        {
            finishStartTag();
            mWriter.print(XmlEscaper.get().escape(value));
            mHasTextValue = true;
        }

        /* (non-Javadoc)
         * @see XmlFragmentBuilder#closeTag()
         */
        @Override
        public void closeTag()
        {
            // On an empty stack the index is -1 and ArrayList.get throws
            // IndexOutOfBoundsException.
            int idx = mOpenTags.size() - 1;

            String name = (String) mOpenTags.get(idx);
            closeTag(idx, name);
        }

        /* (non-Javadoc)
         * @see XmlFragmentBuilder#closeTag(java.lang.String)
         */
        @Override
        public void closeTag(String name)
        {
            int idx = mOpenTags.size() - 1;
            String tagName = (String) mOpenTags.get(idx);

            // Objects.equals also lets a null name match a null entry.
            if (!Objects.equals(tagName, name)) {
                throw new IllegalStateException("Unexpected tag name \"" + name + "\", expected \"" + tagName + "\"");
            }

            closeTag(idx, tagName);
        }

        private void closeTag(int idx, String name)
        {
            // Popped before indenting, so the end tag gets the same indentation as its start tag.
            mOpenTags.remove(idx);

            // An element with no text or children is written as a self-closing tag.
            if (mStartTagOpen) {
                mWriter.println("/>");
                mStartTagOpen = false;
            } else {
                // After text the end tag stays on the same line; after child elements it is
                // indented onto its own line.
                if (!mHasTextValue) {
                    printIndentation();
                }

                mWriter.println("</" + getQualified(name) + ">");
            }
            // Cleared so that when the parent closes, its end tag is indented rather than placed
            // after text.
            mHasTextValue = false;
        }

        /* (non-Javadoc)
         * @see XmlFragmentBuilder#attribute(java.lang.String, java.lang.String)
         */
        @Override
        public void attribute(String name, String value)
        {
            // Writes only name="value" plus a space, so it must be called right after startTag and
            // before text or a child tag.
            StringBuilder s = new StringBuilder(name);
            s.append("=\"");
            s.append(XmlEscaper.get().escape(value));
            s.append("\" ");

            mWriter.print(s);
        }
    }

    private final FragmentBuilder mMainFragment;

    /**
     * Package-visible so the inner builders, including fragments, read the same switch.
     */
    boolean mIndentation;
    
    private String mNamespaceUri;
    private String mNamespacePrefix;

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
        super();

        mMainFragment = new FragmentBuilder(writer);
        mIndentation = indentation;
    }

    /* (non-Javadoc)
     * @see XmlBuilder#header(java.lang.String)
     */
	@Override
    public void header(String encoding)
    {
        // Printed straight to the writer, so it lands first only when called before the first
        // startTag.
        mMainFragment.getWriter().println("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>");
    }

    public void close()
    {
    	// Closing the PrintWriter also closes the Writer it wraps.
    	mMainFragment.getWriter().close();
    }

    /* (non-Javadoc)
	 * @see XmlBuilder#setMainNamespace(java.lang.String, java.lang.String)
	 */
	@Override
	public void setMainNamespace(String uri, String prefix)
	{
		mNamespaceUri = uri;
		mNamespacePrefix = prefix;
	}

    /* (non-Javadoc)
     * @see XmlFragmentBuilder#startTag(java.lang.String)
     */
	@Override
    public void startTag(String name)
	{
		mMainFragment.startTag(name);
	}


    /* (non-Javadoc)
     * @see XmlFragmentBuilder#text(java.lang.String)
     */
	@Override
    public void text(String value)
	{
		mMainFragment.text(value);
	}

    /* (non-Javadoc)
     * @see XmlFragmentBuilder#attribute(java.lang.String, java.lang.String)
     */
	@Override
    public void attribute(String name, String value)
	{
		mMainFragment.attribute(name, value);
	}

    /* (non-Javadoc)
     * @see XmlFragmentBuilder#closeTag()
     */
	@Override
    public void closeTag()
	{
		mMainFragment.closeTag();
	}

    /* (non-Javadoc)
     * @see XmlFragmentBuilder#closeTag(java.lang.String)
     */
	@Override
    public void closeTag(String name) throws IllegalStateException
	{
		mMainFragment.closeTag(name);
	}

    /* (non-Javadoc)
	 * @see XmlBuilder#createFragment()
	 */
	@Override
    public XmlFragmentBuilder createFragment()
	{
		FragmentBuilder fragment = new FragmentBuilder();
		// With two tags open in the main builder, the fragment starts at indent 1, so its first
		// tag prints one level of indentation.
		fragment.mStartingIndent = mMainFragment.mOpenTags.size() - 1;
		return fragment;
	}

    /* (non-Javadoc)
	 * @see XmlBuilder#appendFragment(XmlFragmentBuilder)
	 */
	@Override
    public void appendFragment(XmlFragmentBuilder fragment)
	{
		// Only fragments from createFragment can be appended, since the buffered text is read
		// through getString.
		if (!(fragment instanceof FragmentBuilder))
			throw new IllegalArgumentException();
		
		// Closes a pending start tag so the fragment text falls inside that element; no line break
		// is added before it.
		mMainFragment.finishStartTag();

		// We simply use the nested writer to write the fragment.
		mMainFragment.getWriter().write(((FragmentBuilder)fragment).getString());
	}
	
}
