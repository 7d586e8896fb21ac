/*
 * Reports an invalid model parameter raised while building a model message; all four constructor
 * arguments go unchanged to the superclass.
 */
package de.dorrevia.mtext.api;

/**
 * Exception thrown by the static <code>message</code> methods of the
 * <code>Utility</code> model.
 *
 */
public class ModelMessageException extends InvalidModelParameterException {
   public ModelMessageException(String message,
                                String modelName,
                                FormattingErrorLocation[] formattingErrorLocations,
                                String parameter) {
      super(message, modelName, formattingErrorLocations, parameter);
   }
   
   @Override
   public String getMessage() {
      // Adds nothing: the superclass message is returned as is.
      return super.getMessage();
   }
}
