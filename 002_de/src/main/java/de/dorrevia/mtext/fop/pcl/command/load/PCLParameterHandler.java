package de.dorrevia.mtext.fop.pcl.command.load;

// interface for handler that contain subgroups
public interface PCLParameterHandler {

    /**
     * Top-level character of the lookup tree. Groups hang below it.
     */
    char getParameter();

    /**
     * May hold command handlers directly, as ')' does.
     */
    PCLGroupHandler[] getGroupHandlers();

}
