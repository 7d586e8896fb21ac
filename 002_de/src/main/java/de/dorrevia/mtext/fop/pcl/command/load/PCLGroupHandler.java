package de.dorrevia.mtext.fop.pcl.command.load;

// interface for handler that contain subcommands
public interface PCLGroupHandler extends PCLParameterHandler {

    char getGroup();

    /**
     * Commands reachable under getGroup() within this handler's parameter.
     */
    PCLCommandHandler[] getCommandHandlers();

}
