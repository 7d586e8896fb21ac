package de.dorrevia.mtext.fop.pcl.command.load;

/**
 * Special command proxy that handles commands with data.
 */
public interface PCLExtendedCommandHandler extends PCLCommandHandler {

    /**
     * Data carried with the command, beyond its identifying characters.
     */
    byte[] getData();

}
