/*
 * For the IConfigurationValidationService interface, creates a new service on each call; for any
 * other interface, returns null. The service runs every validation-framework validator registered
 * for a file and reduces their results to valid, warning or error.
 */
package de.dorrevia.tools.xml.config.validator;

import de.dorrevia.mtext.workbench.common.resource.IConfigurationValidationService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.wst.validation.ValidationFramework;
import org.eclipse.wst.validation.Validator;
import org.eclipse.wst.validation.ValidatorMessage;
import org.eclipse.wst.validation.internal.ValOperation;

public class ConfigurationValidatorServiceFactory extends AbstractServiceFactory {

	@Override
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {

		if (IConfigurationValidationService.class.equals(serviceInterface)) {
			return new ConfigurationValidationService();
		}

		return null;
	}

	private static class ConfigurationValidationService implements IConfigurationValidationService {

		@Override
		public ValidationResult validateResource(IFile resource) {

			ValidationFramework validationFramework = ValidationFramework.getDefault();

			Validator[] validators = validationFramework.getValidatorsFor(resource);

			// Starts at valid. The warning branches change it only while its ordinal is below
			// warning's, so they cannot replace a result ordered above warning.
			ValidationResult result = ValidationResult.valid;

			for (int i = 0; i < validators.length; i++) {
				Validator validator = validators[i];

				ValOperation op = new ValOperation();

				org.eclipse.wst.validation.ValidationResult validationResult = validator.validate(resource,
						IResourceDelta.CHANGED, op, new NullProgressMonitor());

				if (validationResult != null) {
					ValidatorMessage[] messages = validationResult.getMessages();

					for (ValidatorMessage msg : messages) {
						// A message without a severity reads as info and does not change the result.
						int severity = msg.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
						// An error message ends the scan of this validator's messages.
						if (severity >= IMarker.SEVERITY_ERROR) {
							result = ValidationResult.error;
							break;
						} else if (severity == IMarker.SEVERITY_WARNING
								&& result.ordinal() < ValidationResult.warning.ordinal()) {
							result = ValidationResult.warning;
						}
					}

					// The result's own error and warning counts are checked as well, so a
					// validator with an error count but only info messages still yields error.
					if (validationResult.getSeverityError() > 0) {
						result = ValidationResult.error;
					} else if (validationResult.getSeverityWarning() > 0
							&& result.ordinal() < ValidationResult.warning.ordinal()) {
						result = ValidationResult.warning;
					}
				}
			}

			return result;
		}

	}
}
