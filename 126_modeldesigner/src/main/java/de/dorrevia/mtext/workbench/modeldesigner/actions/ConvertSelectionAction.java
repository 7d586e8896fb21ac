/*
 * Multi-selection action that converts the selected elements to the field type fixed at
 * construction, supplying a ConvertSelectionCommand for that type.
 */
package de.dorrevia.mtext.workbench.modeldesigner.actions;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.AbstractMultiSelectionCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.ConvertSelectionCommand;

import org.eclipse.ui.IWorkbenchPart;

public class ConvertSelectionAction extends AbstractMultiSelectionAction
{
    private final DialogFieldType mConvertTo;

    private static final String ACTION_ID_PREFIX = "CONVERT_TO_";

    /**
     * Text and id are set here rather than in init, because the superclass constructor calls init
     * before mConvertTo is assigned.
     */
    public ConvertSelectionAction(IWorkbenchPart part, DialogFieldType convertTo)
    {
        super(part);
        mConvertTo = convertTo;

        setText(ConvertSelectionCommand.getFieldNameLabel(mConvertTo));
        setId(getActionId(mConvertTo));
    }

    /**
     * For example, type LABEL gives CONVERT_TO_LABEL.
     */
    public static String getActionId(DialogFieldType type)
    {
        return ACTION_ID_PREFIX + type.name();
    }

    protected void init()
    {
        super.init();
        setEnabled(false);
    }

    protected AbstractMultiSelectionCommand createCommandInstance()
    {

        AbstractMultiSelectionCommand cmd = new ConvertSelectionCommand(mConvertTo);

        return cmd;
    }

}
