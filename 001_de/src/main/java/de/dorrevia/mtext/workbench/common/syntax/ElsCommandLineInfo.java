/*
 * Builds a CommandLineInfo whose line number, offsets, command and nesting flag are all copied
 * from an opening command's record.
 */
package de.dorrevia.mtext.workbench.common.syntax;

public class ElsCommandLineInfo extends CommandLineInfo
{
   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public ElsCommandLineInfo(CommandLineInfo openingCommand)
   {
      // A null openingCommand throws NullPointerException here.
      super(openingCommand.getLineNumber(), openingCommand.getStartOffset(), openingCommand.getEndOffset(), openingCommand.getCommand(),
         openingCommand.isSupportsNesting());
   }
}
