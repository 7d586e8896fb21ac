/*
 * Declares the ')' parameter character, whose sole command is the soft font command, with no group
 * level in between.
 */
package de.dorrevia.mtext.fop.pcl.command.load;

import de.dorrevia.mtext.fop.pcl.command.PCLCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;

// special char parameter handler
public class PCLCloseBracketHandler extends PCLCommand implements PCLParameterHandler {

    public char getParameter() {
        return ')';
    }

    protected PCLCloseBracketHandler() {
        super();
    }

    public PCLCloseBracketHandler(PCLCommand parent) {
        super(parent);
    }

    /**
     * This compiles because PCLCommandHandler extends PCLGroupHandler. The array's runtime type
     * stays PCLCommandHandler[], so storing a plain group handler in it would throw
     * ArrayStoreException.
     */
    public PCLGroupHandler[] getGroupHandlers() {
        return getCommandHandlers();
    }

    public PCLCommandHandler[] getCommandHandlers() {
        return new PCLCommandHandler[]
                                     {
                                         new PCLSoftFont(this),
                                     };
    }

}
