/*
 * Defines a fixed set of five frame border styles with idents 1 to 5 and display names; the
 * private constructor limits instances to these constants.
 */
package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.util.Enumeration;

/**
 * Border style flags for frames.
 */
public final class BorderStyle extends Enumeration
{
	private BorderStyle( int ident, String name) 
	{
		super( ident, name);
	}

	public static final BorderStyle NONE = new BorderStyle( 1, "None");
	public static final BorderStyle LOWERED = new BorderStyle( 2, "Lowered");
	public static final BorderStyle RAISED = new BorderStyle( 3, "Raised");
	public static final BorderStyle SIMPLE = new BorderStyle( 4, "Simple");
	public static final BorderStyle ETCHED = new BorderStyle( 5, "Etched");
}
