/*
 * Supplies tree labels and icons for workspace resources in the variables view. A file is labelled
 * with its variable name, followed by " - " and the description when the dictionary indexer has a
 * nonempty description for it. Any other resource shows its plain name, and icons come from the
 * standard decorating workbench provider.
 */
package de.dorrevia.mtext.workbench.datadictionary.views;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * View label representation.<p/>
 *
 */
public class VariableLabelProvider extends LabelProvider {

    public String getText(Object o) {
        // The cast assumes every element is an IResource; anything else throws ClassCastException.
        IResource resource = (IResource) o;
        // replace name of var files with variable name
        if (resource instanceof IFile) {
            StringBuilder label = new StringBuilder();
            label.append(DataDictionaryClassic.getDefault().getVariableName((IFile) resource).toViewString());
            try {
                // An IOException from the index lookup is swallowed, and a null result adds
                // nothing, so the label falls back to the bare variable name. With the description
                // "Total", the label becomes the view string followed by " - Total".
                DictionaryVariableBase variable = DataDictionary.getDefault().getIndexer().findVariableDefinition((IFile) resource);
                if (variable != null) {
                    String description = variable.getDescription();
                    if (description != null && description.length() > 0) {
                        label.append(" - ");
                        label.append(description);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
            return label.toString();
        } else {            
            return resource.getName();
        }
    }    

    public Image getImage(Object o) {
        // Delegating to the shared decorating provider makes icons and decorations match other
        // resource views.
        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(o);        
    }
}
