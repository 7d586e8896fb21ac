package de.dorrevia.moms.documentprocessor.operation.replace;

import java.io.Serializable;

public class ReplaceMetadata implements Serializable
{
	private static final long serialVersionUID = 1;
	
	/**
	 * Replace type for a plain insert. This is the default replace type.
	 */
	public final static int REPLACE_INSERT = 0;
	
	/**
	 * Replace type for overwriting the old text with the new text.
	 */ 
	public final static int REPLACE_OVERWRITE = 1;
	
	/**
	 * Replace type for a new text of the same length as the old text.
	 */
	public final static int REPLACE_EQ_LENGTH = 2;
	
	/**
	 * Defaults to REPLACE_INSERT. Neither the constructor nor the setter checks that a value is
	 * one of the three constants.
	 */
	private int replaceType = REPLACE_INSERT;
	private String oldText = null;
	private String newText = null;
	
	/**
	 * Default constructor.
	 */
	public ReplaceMetadata()
	{
		// nothing to do here (plain java bean)
	}
	
	/**
	 * Creates a new replace metadata entry.
	 * @param aOldText The original text which should be replaced.
	 * @param aNewText The text which should be inserted instead.
	 * @param aReplaceType The type of replacement which should occur, 
	 * see {@link #REPLACE_INSERT}, {@link #REPLACE_OVERWRITE} or {@link #REPLACE_EQ_LENGTH}.
	 */
	public ReplaceMetadata(String aOldText, String aNewText, int aReplaceType)
	{
		this.replaceType = aReplaceType;
		this.oldText = aOldText;
		this.newText = aNewText;
	}
	
	/** copy constructor */
	public ReplaceMetadata(ReplaceMetadata metadata)
	{
		// Copies field by field. Sharing the String references is harmless because strings are
		// immutable. A null argument throws NullPointerException.
		this.replaceType = metadata.replaceType;
		this.oldText = metadata.oldText;
		this.newText = metadata.newText;
	}

	/**
	 * Gets the type of the replacement.
	 * @return The replace type.
	 */
	public int getReplaceType() 
	{
		return replaceType;
	}

	/**
	 * Sets the type of the replacement.
	 * @param replaceType The replace type.
	 * @see #getReplaceType()
	 */
	public void setReplaceType(int replaceType) 
	{
		this.replaceType = replaceType;
	}

	/**
	 * Gets the old text which should be replaced.
	 * @return The old text.
	 */
	public String getOldText() 
	{
		return oldText;
	}

	/**
	 * Sets the old text which should be replaced.
	 * @param oldText The old text.
	 */
	public void setOldText(String oldText) 
	{
		this.oldText = oldText;
	}

	/**
	 * Gets the new text which should be inserted instead.
	 * @return The new text.
	 */
	public String getNewText() 
	{
		return newText;
	}

	/**
	 * Sets the new text which should be inserted instead.
	 * @param newText The new text.
	 */
	public void setNewText(String newText) 
	{
		this.newText = newText;
	}

	/** {@inheritDoc} */
	@Override
	public ReplaceMetadata clone()
	{
		// Built through the copy constructor instead of super.clone(), so Cloneable is not needed
		// and CloneNotSupportedException cannot arise. A subclass calling this gets a plain
		// ReplaceMetadata.
		return new ReplaceMetadata(this);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() 
	{
		return "ReplaceMetadata [replaceType=" + replaceType + ", oldText=" + oldText + ", newText=" + newText + "]";
	}
}
