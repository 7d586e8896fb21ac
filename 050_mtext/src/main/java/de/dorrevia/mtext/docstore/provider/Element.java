/*
 * Follows element nesting during parsing: each Element gathers the text for one known type. When
 * its final end arrives, it passes that text to the ElementProcessor and returns its parent as the
 * current element.
 */
package de.dorrevia.mtext.docstore.provider;

public class Element
{
	private final ElementType mElementType;
	private final Element mParent;
	private final ElementProcessor mProcessor;
	private final StringBuilder mText;
	private int mLevel;
	
	Element(ElementProcessor processor, ElementType elementType, Element parent)
	{
		mElementType = elementType;
		mParent = parent;
		mProcessor = processor;
		
		if (mElementType != ElementType.UNKNOWN)
			mText = new StringBuilder();
		else
			mText = null;
	}
	
	public ElementType getElementType()
	{
		return mElementType;
	}
	
	public void characters(char[] ch, int start, int length)
	{
		if (mText != null)
			mText.append(ch, start, length);
	}
	
	/**
	 * Nesting of the same type reuses the current element and only raises its level, so the text
	 * of all nested levels is processed once, when the outermost one ends.
	 */
	public static Element start(ElementProcessor processor, 
								ElementType elementType, Element current)
	{
		if (current == null || current.getElementType() != elementType)
			current = new Element(processor, elementType, current);
		
		current.mLevel++;
		return current;
	}
	
	public Element end()
	{
		return end(mText == null ? null : mText.toString());
	}
	
	public Element end(String text)
	{
		if (--mLevel == 0)
		{
			if (mElementType != ElementType.UNKNOWN)
				mProcessor.process(mElementType, text);
				
			return mParent;
		}
		
		return this;		
	}
}
