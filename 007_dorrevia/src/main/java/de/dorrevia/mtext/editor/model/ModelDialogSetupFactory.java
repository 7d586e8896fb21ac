/*
 * Abstract factory that creates ModelDialogSetupBuilder instances, shows a model search dialog
 * over a folder, runs showDbBrowser with a builder and connection name, and has a dispose step.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Locale;

public abstract class ModelDialogSetupFactory {

    public abstract ModelDialogSetupBuilder newModelDialogBuilder();

    public abstract IResourceInfoList showModelSearchDialog(FolderName folder, Locale locale,
            String title, String[] filterNames) throws OperationFailedException;

    public abstract boolean showDbBrowser(ModelDialogSetupBuilder builder,
            String connectionName) throws OperationFailedException;

    public abstract void dispose();

}
