package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting
 * if the nesting of model and text replacement calls is too deep.
 *
 */
public class ModelNestingException extends InternalLimitReachedException
{
   /**
    * Keep this value fixed so that serialized instances stay readable across builds.
    */
   private static final long serialVersionUID = 1568930536546241527L;
   
   private int mStackLevel;
   
   public ModelNestingException(String message,
                                String callingModelName,
                                FormattingErrorLocation[] modelLines,
                                int stackLevel) {
      super(message, callingModelName, modelLines);
      // The level at which the nesting limit was hit, for either a model call or a text
      // replacement.
      mStackLevel = stackLevel;
   }
   
   /**
    * Returns the stack level at which the limit was reached.
    * @return model or replacement stack level
    */
   public int getStackLevel() {
      return mStackLevel;
   }
}
