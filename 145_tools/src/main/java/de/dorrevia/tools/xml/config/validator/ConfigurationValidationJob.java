/*
 * Finds the contributed validators whose version number differs from the one stored for them and
 * records the new numbers. It then touches every workspace file whose content type one of those
 * validators names. The numbers are kept as persistent properties on the workspace root, keyed by
 * validator id, and they are updated before any file is touched. When no validator changed, no
 * resource is visited.
 */
package de.dorrevia.tools.xml.config.validator;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.extension.ValidatorExtensionResolver;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.ide.IDE;

public class ConfigurationValidationJob extends WorkspaceJob {

	public ConfigurationValidationJob() {
		super(XMLEditorMessages.VALIDATE_CONFIGURATION_RESOURCES);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {

		if (monitor != null) {
			monitor.beginTask(XMLEditorMessages.VALIDATE_CONFIGURATION_RESOURCES, 1);
		}

		// An empty list skips the workspace visit entirely, but progress is still completed.
		final List<String> contentIds = getContentIdsOfModifiedValidators();

		if (!contentIds.isEmpty()) {

			IResourceVisitor visitor = new IResourceVisitor() {
				@Override
				public boolean visit(IResource resource) throws CoreException {
					if (resource instanceof IFile) {
						IFile file = (IFile) resource;

						// Files without a content type are skipped, and returning true keeps the
						// visit going.
						IContentType fileContentType = IDE.getContentType(file);
						if (fileContentType == null) {
							return true;
						}

						// The break stops at the first matching id, so each file is touched at
						// most once.
						for (String contentTypeId : contentIds) {
							if (contentTypeId.equals(fileContentType.getId())) {
								file.touch(monitor);

								break;
							}
						}
					}

					return true; // continue visiting resources in directory
				}
			};

			ResourcesPlugin.getWorkspace().getRoot().accept(visitor);
		}

		if (monitor != null) {
			monitor.worked(1);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Instantiates each extension's class and compares its getVersionNumber with the stored value.
	 * Example: stored "3" with current 4 stores "4" and reports the content type, while stored "4"
	 * with current 4 reports nothing. A missing stored value counts as changed, so on the first
	 * run every validator with a content type is reported. A CoreException is logged and the loop
	 * moves on.
	 */
	private List<String> getContentIdsOfModifiedValidators() {
		List<String> result = new ArrayList<>();

		List<IConfigurationElement> extensions = ValidatorExtensionResolver.getInstance().getExtensions();
		for (IConfigurationElement configurationElement : extensions) {
			try {
				IValidator validator = (IValidator) configurationElement.createExecutableExtension("class");

				String validatorId = configurationElement.getAttribute("id");

				String contentTypeId = configurationElement.getAttribute("contentTypeId");

				Integer storedVersionNumber = readValidatorVersionNumber(validatorId);
				int currentVersionNumber = validator.getVersionNumber();

				if (storedVersionNumber == null || currentVersionNumber != storedVersionNumber.intValue()) {
					storeValidatorVersionNumber(validatorId, currentVersionNumber);

					// A validator without a content type still gets its version stored but adds
					// nothing. A content type shared by several validators is listed once.
					if (!StringUtilities.isEmpty(contentTypeId) && !result.contains(contentTypeId)) {
						result.add(contentTypeId);
					}
				}
			} catch (CoreException e) {
				XMLConfigUIPlugin.logError(getClass(), "Unable to check modified configuration validators", e);
			}
		}

		return result;
	}

	private Integer readValidatorVersionNumber(String validatorId) throws CoreException {

		QualifiedName qualifiedName = new QualifiedName("de.dorrevia.tools.xml.config.ui", validatorId);

		try {
			String value = ResourcesPlugin.getWorkspace().getRoot().getPersistentProperty(qualifiedName);
			// A missing or non-numeric value reads as null, which the caller treats as a changed
			// version.
			return value == null ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void storeValidatorVersionNumber(String validatorId, int versionNumber) {

		QualifiedName qualifiedName = new QualifiedName("de.dorrevia.tools.xml.config.ui", validatorId);

		// A failed write is only logged, so the same validator is reported as changed again on the
		// next run.
		try {
			ResourcesPlugin.getWorkspace().getRoot().setPersistentProperty(qualifiedName, String.valueOf(versionNumber));
		} catch (CoreException e) {
			XMLConfigUIPlugin.logError(getClass(), "Unable to store configuration validator version", e);
		}
	}
}
