/*
 * Declares the PCL sequences that begin with the '(' parameter character. There is one group, 's',
 * whose only command handler is the character definition command. As in the other parameter
 * handlers, the group class extends this one to inherit '(' and passes itself as parent to the
 * command it builds.
 */
package de.dorrevia.mtext.fop.pcl.command.load;

import de.dorrevia.mtext.fop.pcl.command.PCLCharacterDefinition;
import de.dorrevia.mtext.fop.pcl.command.PCLCommand;

// special char parameter handler
public class PCLOpenBracketHandler extends PCLCommand implements PCLParameterHandler {

    public char getParameter() {
        return '(';
    }

    protected PCLOpenBracketHandler() {
        super();
    }

    public PCLOpenBracketHandler(PCLCommand parent) {
        super(parent);
    }

    public PCLGroupHandler[] getGroupHandlers() {
        return new PCLGroupHandler[]
                                   {
                                       new sHandler(this),
                                   };
    }

    /**
     * Because it extends the outer handler, calling getGroupHandlers on it returns a new array
     * holding another sHandler, parented to this one.
     */
    public static class sHandler extends PCLOpenBracketHandler implements PCLGroupHandler {

        public char getGroup() {
            return 's';
        }

        protected sHandler() {
            super();
        }

        protected sHandler(PCLCommand parent) {
            super(parent);
        }

        public PCLCommandHandler[] getCommandHandlers() {
            return new PCLCommandHandler[]
                                     {
                                         new PCLCharacterDefinition(this),
                                     };
        }
    }

}
