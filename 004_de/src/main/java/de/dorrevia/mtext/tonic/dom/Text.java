package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * A text span item.
 */
public class Text extends AbstractSpanItem implements Undeletable<Text>
{
    private String mText;

    //-----------------------------------------------------------
    //
    //  Construction
    //
    //-----------------------------------------------------------

    protected Text()
    {
        // Starts as the empty string so length, getText(int) and replace work on a fresh instance.
        this("");
    }
    
    protected Text(String text)
    {
        mText = text;
    }

    //-----------------------------------------------------------
    //
    //  Properties
    //
    //-----------------------------------------------------------
    
    /** Get the text 
     * 
     * @return The text
     */
    public String getText()
    {
        return mText;
    }

    /** Get a sub string of the text 
     * 
     * @param offset Offset where to start
     * @return The sub-string
     */
    public String getText(int offset)
    {
        // Offset must lie in 0..length or substring throws. For example, "Hello" at offset 2 gives
        // "llo".
        return mText.substring(offset);
    }
    
    /** Change this element's text by replacing the old text (or a part of it) with new text
     * 
     * @param position Position where to change the text
     * @param remove Number of old characters to remove at given position
     * @param insert String to insert at given position (may be <code>null</code> for no new text)
     */
    public void replace(final int position, final int remove, final String insert)
    {
    	// Delete runs before insert so the new text lands where the old text started. For example,
    	// "abcdef" with replace(2, 3, "XY") deletes "cde" to give "abf", then inserts to give
    	// "abXYf". A remove of zero or less deletes nothing. A position past the end throws
    	// StringIndexOutOfBoundsException.
    	final StringBuilder result = new StringBuilder(mText);
    	if (remove > 0)
    		result.delete(position, position + remove);
    	if (insert != null)
    		result.insert(position, insert);
    	mText = result.toString();
    }
    
    //-----------------------------------------------------------
    //
    //  AbstractSpanItem implementation
    //
    //-----------------------------------------------------------

    @Override
    public int length(AbstractPartInstance instance, Language language)
    {
        return mText.length();
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language)
    {
        return mText;
    }

    //-----------------------------------------------------------
    //
    //  Undelete implementation
    //
    //-----------------------------------------------------------

    @Override
    public Undelete<Text> createUndelete()
    {
        // Only the string is kept. create ignores its dom argument and returns a new Text holding
        // that string.
        return new UndeleteImpl(mText);
    }

    //-----------------------------------------------------------
    //
    //  Object implementation
    //
    //-----------------------------------------------------------
    
    @Override
    public String toString()
    {
        return "Text(" + mText + ")";
    }
    
    //-----------------------------------------------------------
    //
    //  Builder
    //
    //-----------------------------------------------------------

    public static Builder builder(SpanItemParent parent)
    {
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent)
    {
    	return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent)
    {
    	// Copies through the builder so the copy is built under the new parent.
    	return builder(parent).copyFrom(this).build();
    }
    
    //-----------------------------------------------------------
    //
    //  Builder
    //
    //-----------------------------------------------------------

    public static class Builder extends Span.SpanItemBuilder<Text, Builder>
    {
        protected Builder(SpanItemParent parent)
        {
            super(parent);
        }

        @Override
        protected Text createInstance()
        {
            return new Text();
        }
        
        /**
         * The field is written directly with no check. Callers must pass non-null, because length,
         * getText(int) and replace dereference it.
         */
        public Builder setText(String text)
        {
            ((Text) getBuiltInstance()).mText = text;
            return this;
        }
        
        @Override
        public Builder copyFrom(Text instanceToCopy)
        {
            super.copyFrom(instanceToCopy);
            setText(instanceToCopy.getText());
            return this;
        }
    }

    //-----------------------------------------------------------
    //
    //  UndeleteImpl
    //
    //-----------------------------------------------------------

    static class UndeleteImpl implements Undelete<Text>
    {
        private final String mText;

        /** Constructor
         * 
         * @param text Original text
         */
        public UndeleteImpl(String text)
        {
            mText = text;
        }

		@Override
        public Text create(Element dom)
        {
            return new Text(mText);
        }
    }
}
