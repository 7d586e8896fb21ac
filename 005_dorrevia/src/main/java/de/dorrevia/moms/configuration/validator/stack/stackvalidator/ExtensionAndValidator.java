package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.StackExtension;

/** Class will be used by a {@link StackValidatorExtensionContext} */
class ExtensionAndValidator
{
  StackExtension stackExtension;
  StackExtensionConfigurationValidator validator;
  /** The events this extension would be called at runtime */
  int[] eventsToCall;


  /**
   * The event list is read from the validator once, here. Later changes in what the validator
   * reports are not seen, and a null validator throws at once.
   */
  ExtensionAndValidator(StackExtension stackExtension, StackExtensionConfigurationValidator validator)
  {
    super();
    this.stackExtension = stackExtension;
    this.validator = validator;
    this.eventsToCall = validator.getEventsToCall();
  }
}
