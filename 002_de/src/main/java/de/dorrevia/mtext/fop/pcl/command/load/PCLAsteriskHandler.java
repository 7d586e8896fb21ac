/*
 * Declares the PCL sequences that begin with the '*' parameter character. There is one group, 'c',
 * whose command handlers are the font ID command and the character code command. The group class
 * extends this handler, so it reports '*' as its parameter. Each getGroupHandlers or
 * getCommandHandlers call builds new handler objects with the caller as parent.
 */
package de.dorrevia.mtext.fop.pcl.command.load;

import de.dorrevia.mtext.fop.pcl.command.PCLCharacterCode;
import de.dorrevia.mtext.fop.pcl.command.PCLCommand;
import de.dorrevia.mtext.fop.pcl.command.PCLFontId;

public class PCLAsteriskHandler extends PCLCommand implements PCLParameterHandler {

    public char getParameter() {
        return '*';
    }

    protected PCLAsteriskHandler() {
        super();
    }

    public PCLAsteriskHandler(PCLCommand parent) {
        super(parent);
    }

    public PCLGroupHandler[] getGroupHandlers() {
        return new PCLGroupHandler[]
                                   {
                                       new cHandler(this),
                                   };
    }

    /**
     * The only group under '*'. Calling getGroupHandlers on it yields another cHandler whose
     * parent is this one.
     */
    public static class cHandler extends PCLAsteriskHandler implements PCLGroupHandler {

        public char getGroup() {
            return 'c';
        }

        protected cHandler() {
            super();
        }

        protected cHandler(PCLCommand parent) {
            super(parent);
        }

        public PCLCommandHandler[] getCommandHandlers() {
            return new PCLCommandHandler[]
                                         {
                                             new PCLFontId(this),
                                             new PCLCharacterCode(this),
                                         };
        }
    }

}
