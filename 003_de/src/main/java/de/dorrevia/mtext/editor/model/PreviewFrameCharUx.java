package de.dorrevia.mtext.editor.model;

/**
 * This class defines the frame-characters used with fixed spaced fonts
 */
public final class PreviewFrameCharUx extends PreviewFrameChar
{
	/**
	 * Standard constructor - sets specific values.
	 **/
	public PreviewFrameCharUx()
	{
		/* Plain ASCII characters are used for all frame characters */ 
		BOXLI = 42;
		// Every position shares one code except BOXSE and BOXWA, which get their own.
		BOXRE = 42;
		BOXMI = 42;
		BOXLO = 42;
		BOXRO = 42;
		BOXMO = 42;
		BOXLU = 42;
		BOXRU = 42;
		BOXMU = 42;
		BOXLM = 42;
		BOXRM = 42;
		BOXMM = 42;
		BOXSE = 33;
		BOXWA = 45;
	}
}
