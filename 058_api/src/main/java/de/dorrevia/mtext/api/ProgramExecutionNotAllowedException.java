package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting
 * when the execution of a program is not allowed.
 *
 */
public class ProgramExecutionNotAllowedException extends ProgramExecutionException {
   /**
    * Carries the same program name and parameters as a failed run, but has no return code because
    * the program was not run.
    */
   public ProgramExecutionNotAllowedException(String message,
                                              String modelName,
                                              FormattingErrorLocation[] formattingErrorLocations,
                                              String programName,
                                              String[] programParameters) {
      super(message, modelName, formattingErrorLocations, programName, programParameters);
   }
}
