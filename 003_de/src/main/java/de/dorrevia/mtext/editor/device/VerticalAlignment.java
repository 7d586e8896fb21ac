/*
 * Fixed set of three vertical alignments built on the shared Enumeration base, each with an id and
 * a display name. The private constructor keeps TOP, CENTER and BOTTOM as the only instances.
 */
package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.util.Enumeration;

/** Defines the vertical alignment of text in a text area or table cell. 
 */
public final class VerticalAlignment extends Enumeration {

	private VerticalAlignment(int id,String name)
	{
		super(id,name);
	}

	/**
	 * Ids start at 1, not 0.
	 */
	public static final int TOP_ID = 1;
	public static final String TOP_NAME = "Top";
	public static final VerticalAlignment TOP = new VerticalAlignment(TOP_ID,TOP_NAME);
	
	public static final int CENTER_ID = 2;
	public static final String CENTER_NAME = "Centered";
	public static final VerticalAlignment CENTER  = new VerticalAlignment(CENTER_ID,CENTER_NAME);

	public static final int BOTTOM_ID = 3;
	public static final String BOTTOM_NAME = "Bottom";
	public static final VerticalAlignment BOTTOM = new VerticalAlignment(BOTTOM_ID,BOTTOM_NAME);
}
