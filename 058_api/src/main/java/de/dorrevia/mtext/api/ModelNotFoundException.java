package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting
 * if an unknown model name was specified in the input document.
 *
 */
public class ModelNotFoundException extends FormattingFailedException {
   /**
    * The name of the model that could not be found. This differs from callingModelName, which
    * names the model that made the call.
    */
   private final String missingModelName;
   
   public ModelNotFoundException(String message,
                                 String callingModelName,
                                 FormattingErrorLocation[] formattingErrorLocations,
                                 String missingModel) {
      super(message, callingModelName, formattingErrorLocations);
      // The value is stored as given, with no null or empty check.
      this.missingModelName = missingModel;
   }

   /**
    * Returns the name of the model that was missing in the formatted document.
    * @return name of missing model
    */
   public String getMissingModelName() {
      return missingModelName;
   }
}
