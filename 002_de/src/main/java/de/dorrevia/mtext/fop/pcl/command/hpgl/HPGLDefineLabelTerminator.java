package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for define string-terminating label terminator.
 * 
 */
public class HPGLDefineLabelTerminator extends HPGLCommand {

	/** the default label terminator character. */
	public static final int DEFAULT_LABEL_TERMINATOR = 3;
	/** the label terminator character Grundwert = 0x03. */
	private int mLabelTerminator;

	/**
	 * Constructor for this class taking the label terminator character.
	 * @param labelTerminator the label terminator character.
	 */
	public HPGLDefineLabelTerminator(int labelTerminator) {
		mLabelTerminator = labelTerminator;
		// The terminator is appended as the character itself, e.g. the default 3 gives "DT\u0003".
		commandString = "DT" + (char) labelTerminator;
	}
	
	/**
	 * Default Konstruktor mit Default Label Terminator
	 */
	public HPGLDefineLabelTerminator(){
		this(DEFAULT_LABEL_TERMINATOR);
	}

	public void setTerminator(int terminator) {
		// Both the stored value and commandString take the new terminator.
		mLabelTerminator = terminator;
		commandString = "DT" + (char) terminator;
	}

	public int getTerminator() {
		return (mLabelTerminator);
	}
}
