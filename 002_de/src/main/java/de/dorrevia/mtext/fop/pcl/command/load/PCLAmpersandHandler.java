/*
 * Declares which PCL escape sequences starting with the '&' parameter character the loader
 * accepts, as a three-level tree. This handler lists group handlers for 'a', 'l' and 'n', and each
 * group lists the command handlers for its sequences. Each nested group class extends this one, so
 * it inherits the '&' parameter. Each group also passes itself as the parent argument of every
 * command it creates.
 */
package de.dorrevia.mtext.fop.pcl.command.load;

import de.dorrevia.mtext.fop.pcl.command.PCLAlphanumericIDCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLDuplexModeSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLNumOfCopiesSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLOutputTraySelection;
import de.dorrevia.mtext.fop.pcl.command.PCLPageSideSelection;
import de.dorrevia.mtext.fop.pcl.command.PCLPaperSourceSelection;

public class PCLAmpersandHandler extends PCLCommand implements PCLParameterHandler{

    /**
     * The int cast and the char cast cancel out, so the result is the same as the literal '&'.
     */
    public char getParameter() {
        return (char)((int)'&');
    }

    protected PCLAmpersandHandler() {
        super();
    }

    public PCLAmpersandHandler(PCLCommand parent) {
        super(parent);
    }

    /**
     * Every call builds a new array and new group objects, each with this handler as parent, so
     * callers never get the same instances twice.
     */
    public PCLGroupHandler[] getGroupHandlers() {
        return new PCLGroupHandler[]
                                   {
                                       new aHandler(this),
                                       new lHandler(this),
                                       new nHandler(this),
                                   };
    }

    /**
     * Group 'a' under '&'. It inherits getGroupHandlers from the outer class, so asking it for
     * groups returns a new set of 'a', 'l' and 'n' siblings parented to it, not the group itself.
     */
    public static class aHandler extends PCLAmpersandHandler implements PCLGroupHandler {

        public char getGroup() {
            return 'a';
        }

        protected aHandler() {
            super();
        }

        protected aHandler(PCLCommand parent) {
            super(parent);
        }

        public PCLCommandHandler[] getCommandHandlers() {
            return new PCLCommandHandler[]
                                         {
                                             new PCLPageSideSelection(this),
                                         };
        }
    }

    /**
     * Group 'l' is the busiest group here, with four commands under '&l', built anew on each call.
     */
    public static class lHandler extends PCLAmpersandHandler implements PCLGroupHandler {

        public char getGroup() {
            return 'l';
        }

        protected lHandler() {
            super();
        }

        protected lHandler(PCLCommand parent) {
            super(parent);
        }

        public PCLCommandHandler[] getCommandHandlers() {
            return new PCLCommandHandler[]
                                         {
                                             new PCLOutputTraySelection(this),
                                             new PCLPaperSourceSelection(this),
                                             new PCLDuplexModeSelection(this),
                                             new PCLNumOfCopiesSelection(this),
                                         };
        }
    }

    /**
     * Group 'n' has a single command, the alphanumeric ID.
     */
    public static class nHandler extends PCLAmpersandHandler implements PCLGroupHandler {

        public char getGroup() {
            return 'n';
        }

        protected nHandler() {
            super();
        }

        protected nHandler(PCLCommand parent) {
            super(parent);
        }

        public PCLCommandHandler[] getCommandHandlers() {
            return new PCLCommandHandler[]
                                         {
                                             new PCLAlphanumericIDCommand(this),
                                         };
        }
    }

}
