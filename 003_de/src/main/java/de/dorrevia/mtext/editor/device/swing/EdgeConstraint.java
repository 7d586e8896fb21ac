/*
 * Mutable attachment record for one edge. Its state uses the char constants RESET, VISITED and
 * DONE and starts at RESET; offset and attachment type start at zero.
 */
package de.dorrevia.mtext.editor.device.swing;

class EdgeConstraint
{
	int location;
	int attachmentType = 0;
	int offset = 0;
	int factor;
	FormComponent component = null;
	char state = RESET;
	boolean lowerContainerRelative;

	// values for state
	static final char RESET = 0;
	static final char VISITED = 1;
	static final char DONE = 2;

	EdgeConstraint(final int factor)
	{
		this.factor = factor;
		lowerContainerRelative = false;
	}
}
