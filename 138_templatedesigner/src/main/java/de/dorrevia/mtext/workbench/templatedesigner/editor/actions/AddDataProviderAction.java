package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.dialogs.DataProviderDialog;
import de.dorrevia.mtext.workbench.templatedesigner.model.DesignerObjectFactory;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

import org.eclipse.jface.dialogs.Dialog;

/**
 * Defines a add data provider action.
 *
 */
public class AddDataProviderAction extends AbstractDataProviderAction {
	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		// Running a disabled action directly does nothing.
		if (isEnabled()) {
			final DataProviderDialog dlg = new DataProviderDialog(getShell(), getEditedFile(), getProject(), mDocumentTemplate, mHelper);
			dlg.setTitle(Messages.getString("TitleDataProviderAdd")); //$NON-NLS-1$
			// if not canceled, ... 
			if (dlg.open() == Dialog.OK) {
				// ... create the new data provider, save its values and ...
				final UsesObject dataProvider = (UsesObject) DesignerObjectFactory.createDesignerObject(mDocumentTemplate, UsesObject.class);
				dlg.save(dataProvider);
				onAfter(dataProvider);
			}
		}
	}
	
	/**
	 * Updates the source file after a new data provider has been added and notifies listeners.
	 */
	private void onAfter(UsesObject dataProvider) {
		// ... and finish work
		dataProvider.updateSourceCodePosition();
		// Listeners are notified after the source position is updated and before the data binding
		// buffer is rewritten.
		notifyActionExecuted(dataProvider, IContentActionListener.DesignerObjectChangeType.ADD);
		// update data binding file
		mHelper.updateDataBindingFileBuffer();
	}
	
	/**
	 * Adds a uses object.
	 * 
	 * @param mappingName The name of the mapping.
	 * @param dataModelFile The name of the data model for the mapping.
	 * @param dataModelPath The path of the data model.
	 */
	public void addUsesObject(final String mappingName, final String dataModelFile, final String dataModelPath) {
		final UsesObject dataProvider = (UsesObject) DesignerObjectFactory.createDesignerObject(mDocumentTemplate, UsesObject.class);
		// An empty model file name gives a null model; otherwise the data model extension is
		// removed. All three arguments must be non-null.
		final String dataModel = dataModelFile.length() > 0 ? DataMappingUtils.removeDataModelExtension(dataModelFile) : null;
		// An empty mapping name falls back to the model name, so the alias is null when both are
		// empty.
		final String alias = mappingName.length() > 0 ? mappingName : dataModel;
		dataProvider.setAlias(alias);
		dataProvider.setDataModelFile(dataModel);
		// An empty path is stored as null.
		dataProvider.setDataModelPath(dataModelPath.length() > 0 ? dataModelPath : null);
		onAfter(dataProvider);
	}
}
