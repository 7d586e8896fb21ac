/*
 * Lists the task classes of the miscellaneous validation suite; validationTasks returns the same
 * twenty classes on every call.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MiscValidationTaskSuite implements AFPValidationTaskSuite {

	@Override
	public List<Class<?>> validationTasks() {
		// A new list is built on each call and wrapped as unmodifiable, so callers cannot add or
		// remove tasks through the returned list.
		return Collections.unmodifiableList(Arrays.asList(
		    ValidateParsability.class,
		    ValidatePaintability.class,
			ValidateStructuredFieldSize.class, 
			ValidateResourcesUsage.class, 
			ValidateMapDataResourceUsage.class, 
			ValidateUniqueLIDs.class, 
			ValidateNames.class,
			ValidateMediumMapsUsage.class, 
			ValidateMediumModificationControl.class,
			ValidateFQNTriplets.class,
			ValidateOverlaysUsage.class,
			ValidateOverlaysMapping.class,
			ValidatePageSegmentsUsage.class,
			ValidatePageSegmentsMapping.class,
			ValidateImageObjectsUsage.class,
			ValidateGraphicsObjectsUsage.class,
			ValidateBarcodeObjectsUsage.class,
			ValidateContainerObjectsUsage.class,
			ValidatePGDAndPTDHaveSameDPI.class,
			ValidateTagLogicalElementUsage.class
		));
	}

}
