/*
 * Holds a tree of named clipboard nodes, each with an ordered list of attributes, accumulated text
 * and ordered child nodes. The attribute list, text buffer and child list are created only on the
 * first add, so a node that never gets one keeps null there, and the count and text getters report
 * zero or an empty string instead. toString renders a node and its whole subtree recursively.
 */
package de.dorrevia.mtext.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClipboardObject implements Serializable
{
	private static final long serialVersionUID = 1234567890L;

	private final String mName;
	private ArrayList mAttributes = null;
	private StringBuffer mData = null;
	private ArrayList mChildren = null;
	
	
	public ClipboardObject(String name)
	{
		super();

		this.mName = name;
	}
	
	
	public String getName()
	{
		return mName;
	} // getName
	

	public int getAttributeCount()
	{
		return mAttributes == null ? 0 : mAttributes.size();
	} // getAttributeCount
	

	public Attribute getAttribute(int index)
	{
		if (mAttributes == null)
		{
			// With no attributes added yet, every index fails this way, as ArrayList.get would on
			// an empty list.
			throw new IndexOutOfBoundsException();
		} // if
		
		return (Attribute)mAttributes.get(index);
	} // getAttribute
	

	public void addAttribute(Attribute value)
	{
		if (mAttributes == null)
		{
			mAttributes = new ArrayList();
		} // if
		
		mAttributes.add(value);
	} // addAttribute
	
	
	/**
	 * A name and value pair; the value is kept as given and may be of any type.
	 */
	public static class Attribute implements Serializable
	{
		private static final long serialVersionUID = 1234567890L;

		private final String mName;
		private final Object mValue;

		public Attribute(String name, Object value)
		{
			super();

			mName = name;
			mValue = value;
		} // Attribute
		
		public String getName()
		{
			return mName;
		} // getName
		
		public Object getValue()
		{
			return mValue;
		} // getValue

	} // class

	
	public void appendText(char[] data)
	{
		if (mData == null)
		{
			mData = new StringBuffer();
		} // if
		
		mData.append(data);
	} // appendText


	public void appendText(char[] data, int offset, int length)
	{
		if (mData == null)
		{
			mData = new StringBuffer();
		} // if
		
		mData.append(data, offset, length);
	} // appendText


	public void appendText(String data)
	{
		if (mData == null)
		{
			mData = new StringBuffer();
		} // if
		
		mData.append(data);
	} // appendText

	
	public String getText()
	{
		return (mData == null ? "" : mData.toString());
	} // getText


	public int getTextLength()
	{
		return (mData == null ? 0 : mData.length());
	} // getTextLength
	
	
	public int getChildCount()
	{
		return (mChildren == null ? 0 : mChildren.size());
	} // getChildCount


	public void addChild(ClipboardObject value)
	{
		if (mChildren == null)
		{
			mChildren = new ArrayList();
		} // if

		mChildren.add(value);
	} // addChild


	public ClipboardObject getChild(int index)
	{
		if (mChildren == null)
		{
			throw new IndexOutOfBoundsException();
		} // if
		
		return (ClipboardObject)mChildren.get(index);
	} // getChild

	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append(mName);
		result.append("(");
		// A node that never got text prints null here, since StringBuilder appends a null object
		// as the text null; for example, node p with text ab and one child b without text renders
		// as p(ab)b(null).
		result.append(mData);
		result.append(")");

		final int childCount = getChildCount();
		
		if (childCount > 0)
		{
			for (int i = 0; i < childCount; i++)
			{
				// Each child goes through its own toString, so children follow the parent's
				// closing parenthesis directly, with no separator between them.
				result.append(getChild(i));
			} // for
		} // if
		
		return result.toString();
	} // toString

} // class
