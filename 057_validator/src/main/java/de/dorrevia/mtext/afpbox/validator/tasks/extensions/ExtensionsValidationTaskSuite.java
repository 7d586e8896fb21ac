/*
 * Supplies this suite's validation tasks as a read-only list of five task classes, in the order
 * FOCA, IOCA, GOCA, PTOCA, then data length.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExtensionsValidationTaskSuite implements AFPValidationTaskSuite {

  @Override
  public List<Class<?>> validationTasks() {
    // The unmodifiable wrapper makes any add, remove or set by a caller throw
    // UnsupportedOperationException.
    return Collections.unmodifiableList(
      Arrays.asList(
        ValidateFOCA.class,
        ValidateIOCA.class,
        ValidateGOCA.class,
        ValidatePTOCA.class,
        ValidateDataLength.class
      )
    );
  }

}
