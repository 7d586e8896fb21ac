package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;

import java.io.IOException;
import java.util.Map;

/**
 * The preprocessor can be used if in a registered validation task you mark a parameter with annotation
 * {@link InjectAFPHelper} but can not provide the data for such an injection. (The data needed is not part of the OM.)
 */
public interface AFPValidationPreprocessor<T> {

  /**
   * The result should be an instance of getHelperType(), the type it provides for InjectAFPHelper
   * parameters.
   */
  T process(AFPObjectNode root, AFPValidationConfig config, Map<Class<?>, ?> helpers) throws IOException;

  Class<T> getHelperType();
}
