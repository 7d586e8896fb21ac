package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.ModelDialogSetupBuilderImpl;

import java.util.Iterator;
import java.util.Map;

/**
 * Integer.MIN_VALUE is reserved as the showWindow result for closing an edit tab, so command
 * values must not use it.
 */
public interface IModelDialogHandler
{
    /**
     * Shows the dialog.
     * 
     * @return the selected command item in the {@link ToolbarDescriptorCommand} class. If the edit tab X is pressed on
     *         a multi tab dialog Integer.MIN_VALUE is returned.
     * @throws NullPointerException
     *             if dialogSetupBuilder is null
     */
    int showWindow(ModelDialogSetupBuilderImpl dialogSetupBuilder, IResourceProvider resourceProvider);

    /**
     * Both maps are keyed by VariableName rather than plain strings.
     */
    Map<VariableName, String> getDataProviderValues();

    Map<VariableName, String> getLocalVariableValues();

    boolean executeHeadCommand();

    boolean canModifyVariableValues();

    void closeModelDialogCallback(String value);

    Iterator<LocalVariableValue> getUnboundLocalVariableValues();
}
