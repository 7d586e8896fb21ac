package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the Select primary Font (FI) command.
 * 
 */
public class HPGLSelectFontPrimary extends HPGLCommand {
    /**
     * Constructor for this class taking one integer parameter. The parameter is appended to the command string.
     */
    public HPGLSelectFontPrimary(int id) {
        // The id is appended in decimal with no separator, e.g. 5 gives "FI5".
        commandString = "FI" + id;
    }

}
