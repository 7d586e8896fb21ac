/*
 * Adds two properties of a model file to the Eclipse Properties view: a test document name held in
 * the given ModelProperties, and a description text read through ModelDescriptionLookup when the
 * source is built. Test document edits go straight into ModelProperties. Description edits are
 * kept in a field and flagged as modified. store writes the ModelProperties and then, only when
 * flagged, writes the description back to the file. load refreshes only the ModelProperties.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Property source for external properties of a model.
 */
public class ModelPropertySource implements IPropertySource {

	private static final String MODEL_DESCRIPTION_PROPERTY_ID = "de.dorrevia.mtext.workbench.common.modelDescription";

	private final ModelProperties mProperties;
	/**
	 * Null when no description was found or the lookup failed; getPropertyValue shows null as the
	 * empty string.
	 */
	private String mDescription;
	/**
	 * Set when setPropertyValue changes the description and cleared by store, so an unchanged
	 * description is never written.
	 */
	private boolean mModified;
	private final IFile mModelFile;

	private static final PropertyDescriptor DESCRIPTION =
			new TextPropertyDescriptor(MODEL_DESCRIPTION_PROPERTY_ID,
					Messages.getString("ModelResourcePropertySource.DESCRIPTION_PROPERTY"));

	static {
		// False lets the description still show when several elements are selected at once.
		DESCRIPTION.setAlwaysIncompatible(false);
		DESCRIPTION.setCategory(Messages.getString("ModelResourcePropertySource.MTEXT_CATEGORY"));
	}

	public ModelPropertySource(IFile modelFile, ModelProperties properties) {
		mModelFile = modelFile;
		mProperties = properties;
		ModelDescriptionLookup lookup = new ModelDescriptionLookup();
		try {
			// A failing lookup is only logged and leaves the description null, so the view can
			// still be built.
			ModelDescriptionLookup.LookupResult description = lookup.findDescription(mModelFile);
			if (description != null && description.getDescription() != null) {
				mDescription = description.getDescription().getText();
			}
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), e.getMessage(), e);
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), e.getMessage(), e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the ModelProperties handle when this object is garbage-collected.
		mProperties.release();
	}

	/**
	 * Only these two ids belong to this source; ModelResourcePropertySource uses this check to
	 * decide which edits to route here and store.
	 */
	public boolean isKnownProperty(Object id) {
		if (MODEL_DESCRIPTION_PROPERTY_ID.equals(id)
				|| "testDocument".equals(id)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getEditableValue() {
		return null;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Built anew on each call, unlike the shared description descriptor; the picker offers
		// only document resources.
		FileDialogPropertyDescriptor testDocumentProperty = new FileDialogPropertyDescriptor(
				"testDocument",
				Messages.getString("ModelPropertySource.TEST_DOCUMENT_PROPERTY"), true,
				new WorkbenchResourceType[] { WorkbenchResourceType.DOCUMENT }, false);
		testDocumentProperty.setCategory(Messages.getString("ModelResourcePropertySource.MTEXT_CATEGORY"));
		return new IPropertyDescriptor[] { testDocumentProperty, DESCRIPTION};
	}

	@Override
	public Object getPropertyValue(Object id) {
		if (MODEL_DESCRIPTION_PROPERTY_ID.equals(id)) {
			return mDescription == null ? "" : mDescription;
		} else if ("testDocument".equals(id)) {
			DocumentName testDocument = mProperties.getTestDocumentName();
			// A missing test document yields null, which lets a wrapping source fall back to its
			// own value for this id.
			return testDocument == null ? null : testDocument.getFullName();
		} else {
			return null;
		}
	}

	@Override
	public boolean isPropertySet(Object id) {
		if ("testDocument".equals(id)) {
			if (mProperties.getTestDocumentName() != null) {
				return true;
			} else {
				return false;
			}
		} else if (MODEL_DESCRIPTION_PROPERTY_ID.equals(id)) {
			if (mDescription != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void resetPropertyValue(Object id) {
		// Only the test document can be reset; a reset request for the description is ignored.
		if ("testDocument".equals(id)) {
			mProperties.setTestDocument((DocumentName) null);
		}
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		if ("testDocument".equals(id)) {
			try {
				// The value must be a String; a failed cast or any exception from setTestDocument
				// is only logged.
				mProperties.setTestDocument((String) value);
			} catch (Exception e) {
				CommonPlugin.logError(getClass(), "Error setting " + id + " to " + value, e);
			}
		} else if (MODEL_DESCRIPTION_PROPERTY_ID.equals(id)) {
			// Equal text leaves mModified untouched, so entering the same description again causes
			// no write on store.
			if (mDescription == null || !mDescription.equals(value)) {
				mDescription = value.toString();
				mModified = true;
			}
		}
	}

	/**
	 * Stores the properties.
	 *
	 * @param progress  the progress monitor
	 * @throws CoreException error during store
	 * @throws IOException error during store
	 */
	void store(IProgressMonitor progress) throws CoreException, IOException {
		// If this throws, the description write below is skipped and mModified stays true, so a
		// later store writes it.
		mProperties.store(progress);
		if (mModified) {
			if (mDescription != null) {
				ModelDescriptionLookup lookup = new ModelDescriptionLookup();
				lookup.setDescription(mModelFile, mDescription, progress);
			}
			mModified = false;
		}
	}

	/**
	 * Only the ModelProperties are reloaded; the description keeps the value read in the
	 * constructor or set since.
	 */
	void load(IProgressMonitor progress) throws CoreException, IOException {
		mProperties.load(progress);
	}

}
