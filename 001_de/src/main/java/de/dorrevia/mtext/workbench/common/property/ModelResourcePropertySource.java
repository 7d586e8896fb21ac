/*
 * Extends the standard file properties of a model file with the test document and description
 * entries of a ModelPropertySource built for the same file. The constructor loads that source's
 * properties once and logs any failure. Descriptors are the file ones followed by the model ones,
 * and values come from the model source first. Each edit to a model property is stored at once. If
 * storing fails, the old value is put back and an error dialog is shown.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.views.properties.FilePropertySource;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Property source for models with MTEXT extensions.
 */
public class ModelResourcePropertySource extends FilePropertySource {

	private final ModelPropertySource mModelProperties;

	public ModelResourcePropertySource(IFile file) {
		super(file);
		ModelProperties props = ModelProperties.getModelProperties(file);
		mModelProperties = new ModelPropertySource(file, props);
		try {
			mModelProperties.load(new NullProgressMonitor());
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Error loading model properties of " + file.toString(), e);
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "Error loading model properties of " + file.toString(), e);
		}
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] superDescriptors = super.getPropertyDescriptors();
		int superLength = superDescriptors.length;
		IPropertyDescriptor[] modelDescriptors = mModelProperties.getPropertyDescriptors();
		int modelLength = modelDescriptors.length;
		IPropertyDescriptor[] result = new IPropertyDescriptor[superLength + modelLength];
		System.arraycopy(superDescriptors, 0, result, 0, superLength);
		System.arraycopy(modelDescriptors, 0, result, superLength, modelLength);
		return result;
	}

	@Override
	public Object getPropertyValue(Object key) {
		// The description always yields at least the empty string, so its id never reaches the
		// superclass; a test document that is not set returns null and falls through.
		Object result = mModelProperties.getPropertyValue(key);
		if (result != null) {
			return result;
		}
		return super.getPropertyValue(key);
	}

	@Override
	public void setPropertyValue(Object name, Object value) {
		if (mModelProperties.isKnownProperty(name)) {
			// Read before the change so it can be restored if storing fails; for a description
			// that was never set this is the empty string.
			Object previousValue = mModelProperties.getPropertyValue(name);
			mModelProperties.setPropertyValue(name, value);
			try {
				// Each edit is written immediately rather than collected for a later save.
				mModelProperties.store(new NullProgressMonitor());
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error saving model properties", e);
				mModelProperties.setPropertyValue(name, previousValue);	// reset property value
				CommonPlugin.errorMessage(getClass(),
						Messages.getString("ModelResourcePropertySource.ERROR_MESSAGE_TITLE"),
						Messages.format("ModelResourcePropertySource.ERROR_SAVING_MODEL_PROPERTIES",
						e.getLocalizedMessage()));
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), "Error saving model properties", e);
				mModelProperties.setPropertyValue(name, previousValue);	// reset property value
				CommonPlugin.errorMessage(getClass(),
						Messages.getString("ModelResourcePropertySource.ERROR_MESSAGE_TITLE"),
						Messages.format("ModelResourcePropertySource.ERROR_SAVING_MODEL_PROPERTIES",
						e.getLocalizedMessage()));
			}
		}
		// Reached for every id, model properties included, after the model handling above.
		super.setPropertyValue(name, value);
	}

}
