package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting
 * while the &lt;&lt;execute&gt;&gt; replacement is handled.
 *
 */
public abstract class ProgramExecutionException extends FormattingFailedException
{
   private final String programName;
   private final String[] programParameters;
   
   public ProgramExecutionException(String message,
                                    String modelName,
                                    FormattingErrorLocation[] formattingErrorLocations,
                                    String programName,
                                    String[] programParameters) {
      super(message, modelName, formattingErrorLocations);
      this.programName = programName;
      // The parameter array is stored as passed and is returned by the same reference, so later
      // changes by the caller show through.
      this.programParameters = programParameters;
   }

   /**
    * Returns the name of the program that was started.
    * @return program name
    */
   public String getProgramName() {
      return programName;
   }
   
   /**
    * Returns the parameters passed to the program.
    * @return program parameters
    */
   public String[] getProgramParameters() {
      return programParameters;
   }
}
