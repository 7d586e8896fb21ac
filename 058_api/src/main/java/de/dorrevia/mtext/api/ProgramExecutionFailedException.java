package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting
 * while the &lt;&lt;execute&gt;&gt; replacement is handled.
 *
 */
public class ProgramExecutionFailedException extends ProgramExecutionException {
   /**
    * The exit code of the program named by getProgramName, returned as given.
    */
   private final int returnCode;
   
   public ProgramExecutionFailedException(String message,
                                          String modelName,
                                          FormattingErrorLocation[] formattingErrorLocations,
                                          String programName,
                                          String[] programParameters,
                                          int returnCode) {
      super(message, modelName, formattingErrorLocations, programName, programParameters);
      this.returnCode = returnCode;
   }
   /**
    * Returns the return code of the called program.
    * @return program return code
    */
   public int getReturnCode() {
      return returnCode;
   }
   
   /**
    * Returns exactly the superclass message; the return code does not appear in it.
    */
   @Override
   public String getMessage() {
      return super.getMessage();
   }
}
