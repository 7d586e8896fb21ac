package de.dorrevia.mtext.fop.pcl.command.load;

// interface for command handlers
public interface PCLCommandHandler extends PCLGroupHandler {

    /**
     * Last character of the lookup, below parameter and group.
     */
    char getCommand();

    int getMinimalPCLVersion();

}
