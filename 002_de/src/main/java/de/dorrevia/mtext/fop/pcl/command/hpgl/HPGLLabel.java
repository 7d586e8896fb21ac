package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the Label (LB) command.
 * 
 */
public class HPGLLabel extends HPGLCommand {
	/** the text of the label */
	private String m_text;

	/**
	 * Constructor for this class taking no parameters. Normally this constructor should not be used for text
	 * commands.
	 */
	public HPGLLabel() {
		commandString = "LB";
	}

	/**
	 * Constructor for this class taking a String parameter. The parameter is set as property of the instance.
	 * @param p_text the text of the LB command
	 */
	public HPGLLabel(String p_text) {
		this();
		m_text = p_text;
	}
	
	/**
	 * The text is not part of the command string, so equality and hash ignore it.
	 */
	public String getCommandAsString() {
		return (commandString);
	}

	public String getText() {
		return (m_text);
	}
}
