package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the character fill mode (CF) command.
 * 
 */
public class HPGLCharacterFillMode extends HPGLCommand {
    /** the fill mode (<CODE>x</CODE>) parameter of the CF command */
    int fillMode;
    /** the edge pen (<CODE>y</CODE>) parameter of the CF command */
    int edgePen;

    /**
     * Constructor for this class taking no parameters. Normally this constructor should not be used for text
     * commands.
     */
    public HPGLCharacterFillMode() {
        commandString = "CF";
    }

    /**
     * Constructor for this class taking one integer parameter. The parameters are set as properties of the
     * instance.
     * @param fillMode the fill mode (<CODE>x</CODE>) parameter of the CF command
     */
    public HPGLCharacterFillMode(int fillMode) {
        // Edge pen 0 means "not given", so only the fill mode is written.
        this(fillMode, 0);
    }

    /**
     * Constructor for this class taking two integer parameters. The parameters are set as properties of the
     * instance.
     * @param fillMode the fill mode (<CODE>x</CODE>) parameter of the CF command
     * @param edgePen the edge pen (<CODE>y</CODE>) parameter of the CF command
     */
    public HPGLCharacterFillMode(int fillMode, int edgePen) {
        this();
        this.fillMode = fillMode;
        this.edgePen = edgePen;
    }

    /**
     * Returns the HPGL commands as a String
     * @return a String representation of this command
     * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
     */
	public String getCommandAsString() {
		// Integer values are widened to double just to share the number formatting.
		StringBuilder result =  new StringBuilder(commandString + formatDouble(fillMode));
		// Zero is treated as unset, so an explicit edge pen 0 can never be emitted; CF then
		// carries only the fill mode.
		if (edgePen != 0) {
			result.append("," + formatDouble(edgePen));
		}
		return (result.toString());
	}
}
