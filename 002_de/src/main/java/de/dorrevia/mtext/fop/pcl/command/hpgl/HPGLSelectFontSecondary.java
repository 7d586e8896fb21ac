package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the Select Secondary Font (FN) command.
 *
 */
public class HPGLSelectFontSecondary extends HPGLCommand
{
    /**
     * Constructor for this class taking one integer parameter. The 
     * parameter is appended to the command string. 
     */
    public HPGLSelectFontSecondary(int id)
    {
        // The id is appended in decimal with no separator, e.g. 5 gives "FN5".
        commandString = "FN" + id;
    }
}
