package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

/**
 * Field dialog interface.
 *
 */
public interface IFieldDialog extends IModalDialog {

    /**
     * Set position and contextual attributes of caret position.
     * @param position Caret position.
     * @param prevPara Previous paragraph or <code>null</code>.
     */
    void setPosition(int position, AbstractDocumentPart prevPara);

    /**
     * Set variables info for the currently selected variable.
     * @param info Variables info.
     */
    void setVariables(VariableValues info);

    /**
     * Set data for the tree. If <code>null</code>, the tree is cleared.
     * @param dataProviderManager Name to data provider node.
     */
    void setTreeContent(DataProviderManager  dataProviderManager);

    /**
     * Get selected variable names.
     * @return Selected variable names. The value may be <code>null</code>
     *   or an empty array.
     */
    VariableName[] getResult();
}
