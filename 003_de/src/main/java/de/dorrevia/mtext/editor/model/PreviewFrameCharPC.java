package de.dorrevia.mtext.editor.model;

/**
 * This class defines the frame-characters used with fixed spaced fonts
 */
public final class PreviewFrameCharPC extends PreviewFrameChar
{

	/**
	 * Standard constructor - sets specific values.
	 **/
	public PreviewFrameCharPC()
	{
		// Codes are stored as negative signed ints; callers needing unsigned values must convert
		// them.
		BOXLI = -38;
		BOXRE = -65;
		BOXMI = -64;
		BOXLO = -38;
		BOXRO = -65;
		BOXMO = -60;
		BOXLU = -64;
		BOXRU = -39;
		BOXMU = -60;
		BOXLM = -61;
		BOXRM = -76;
		BOXMM = -59;
		BOXSE = -77;
		BOXWA = -60;
	}


}
