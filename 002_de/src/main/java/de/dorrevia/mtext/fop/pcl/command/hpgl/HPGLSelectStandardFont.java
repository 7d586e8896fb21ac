package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the Select Standard Font (SS) command.
 *
 */
public class HPGLSelectStandardFont extends HPGLCommand
{
    /**
     * Constructor for this class taking no parameters.
     */
    public HPGLSelectStandardFont()
    {
        commandString = "SS";
    }
}
