/*
 * Replaces each selected dialog field with a new field of a target type and carries over its
 * position, size, variable, checks, default value, description and list items. execute builds one
 * DeleteCommand per original and then calls redo. redo creates each replacement at its original's
 * index in the parent, records a DeleteCommand for the replacement in mCreates, and finally
 * executes the deletes of the originals. undo undoes mDeletes and then redoes mCreates, so execute
 * must have run before undo. canExecute also refuses when every selected item already has the
 * target type.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IDialogItemSize;
import de.dorrevia.mtext.editor.model.IDialogMaxLength;
import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CheckboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DateEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.RadioGroupSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.gef.commands.CompoundCommand;

public class ConvertSelectionCommand extends AbstractMultiSelectionCommand
{
    /**
     * The field type every selected item is converted into; it is also used in canExecute to
     * detect a no-op conversion.
     */
    private final DialogFieldType mConvertTo;
    /**
     * Filled once in execute with one DeleteCommand per original and reused unchanged by every
     * redo and undo.
     */
    private final CompoundCommand mDeletes = new CompoundCommand();
    
    /**
     * Assigned only in redo, so undo requires execute or redo to have run first.
     */
    private CompoundCommand mCreates;

    /**
     * Maps each convertible field type to the message key of its caption; IMAGE and BEVEL have no
     * entry, matching canProcess.
     */
    private static final HashMap<DialogFieldType, String> LABEL_IDS;
    
    static
    {
        LABEL_IDS = new HashMap<DialogFieldType, String>();
        LABEL_IDS.put(DialogFieldType.CHECKBOX, "CheckBoxObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.COMBOBOX, "ComboboxObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.DATEFIELD, "DateFieldObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.EDITFIELD, "EditFieldObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.LISTBOX, "ListboxObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.MEMOFIELD, "MemoObject.CAPTION");
        LABEL_IDS.put(DialogFieldType.RADIOGROUP, "RadioGroupObject.CAPTION");
    }
    
    public ConvertSelectionCommand(DialogFieldType convertTo)
    {
        // Uses the static label lookup with the parameter because the command label is set before
        // mConvertTo is assigned.
        super(Messages.format("ConvertSelectionCommand.CAPTION", getFieldNameLabel(convertTo)));
        mConvertTo = convertTo;
    }

    @Override
    protected boolean canProcess(AbstractModelObject object)
    {
        // An object without a dialog item is rejected, which makes canExecute false for the whole
        // selection.
        IDialogItem item = object.getDialogItem();
        if (item == null)
        {
            return false;
        }
        return canProcess(item.getId());
    }

    private boolean canProcess(DialogFieldType type)
    {
        // images and bevels cannot be converted into another field type
        switch (type)
        {
            case IMAGE:
            case BEVEL:
                return false;

            default:
                return true;
        }
    }

    @Override
    public void execute()
    {
        Iterator<AbstractModelObject> it = elements();
        while (it.hasNext())
        {
            AbstractModelObject next = it.next();
            // The parent is cast to ModelDialogContainerObject, so every selected element must
            // live directly inside such a container.
            mDeletes.add(new DeleteCommand((ModelDialogContainerObject) next.getParent(), next));
        }
        redo();
    }

    @Override
    public void redo()
    {
        // A fresh compound is needed on each redo because convert creates brand-new replacement
        // objects each time, and the DeleteCommands must refer to those.
        mCreates = new CompoundCommand();
        
        Iterator<AbstractModelObject> it = elements();
        while (it.hasNext())
        {
            AbstractModelObject next = it.next();
            convert(next);
        }
        
        // Originals are deleted only after all replacements exist. Each replacement was added at
        // its original's index, so the new field ends up in the slot the original held.
        mDeletes.execute();
    }

    @Override
    public void undo()
    {
        // Runs in the reverse order of redo: the originals come back first, then the
        // DeleteCommands recorded for the replacements are redone.
        mDeletes.undo();
        mCreates.redo();
    }

    private void convert(AbstractModelObject object)
    {
        final IDialogItem item = object.getDialogItem();
        // The replacement type always comes from mConvertTo; the original item only supplies the
        // values to copy.
        final AbstractModelObject newObject = createModelObject(object.getDialogFactoryProvider(), mConvertTo, item);
        
        final ModelDialogContainerObject parent = (ModelDialogContainerObject) object.getParent();
        final int idx = parent.indexOf(object);
        
        parent.add(idx, newObject, false);
        
        mCreates.add(new DeleteCommand(parent, newObject));
    }

    /**
     * The factory's element is cast to the syntax class matching the type, so the factory must
     * produce that class for each listed type. BEVEL, IMAGE and any other type return the object
     * without copying anything.
     */
    public AbstractModelObject createModelObject(ModelDialogFactoryProvider factory, DialogFieldType type, IDialogItem original)
    {   
        final AbstractModelObject modelObject = factory.createModelObject(type);
        switch (type)
        {
            case CHECKBOX:
                final CheckboxFieldSyntax check = (CheckboxFieldSyntax) modelObject.getElement();
                setupAbstractEditField(check, original);
                // The caption is taken from the description copied just before; if the original
                // was not an edit field, it gets whatever description the factory set.
                check.setCaption(check.getDescription());
                break;

            case COMBOBOX:
                final ComboboxFieldSyntax combo = (ComboboxFieldSyntax) modelObject.getElement();
                setupAbstractEditField(combo, original);
                setupAbstractListField(combo, original);
                // A list-type source keeps its fixed choices, so the combo is not editable. A
                // source without a list, such as an edit field, becomes an editable combo.
                combo.setEditable(!(original instanceof AbstractListFieldSyntax));
                break;

            case DATEFIELD:
                final DateEditFieldSyntax date = (DateEditFieldSyntax) modelObject.getElement();
                setupAbstractEditField(date, original);
                break;

            case EDITFIELD:
                final EditFieldSyntax edit = (EditFieldSyntax) modelObject.getElement();
                setupAbstractEditField(edit, original);
                break;

            case LISTBOX:
                final ListboxFieldSyntax listbox = (ListboxFieldSyntax) modelObject.getElement();
                setupAbstractEditField(listbox, original);
                setupAbstractListField(listbox, original);
                // After the size has been copied, a height of one row or less is raised to four
                // rows. For example, a one-row edit field converted to a listbox becomes four rows
                // high.
                if (listbox.getHeight().getRows() <= 1)
                {
                    listbox.setHeight(new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth));
                }
                break;

            case MEMOFIELD:
                final MemoFieldSyntax memo = (MemoFieldSyntax) modelObject.getElement();
                setupAbstractEditField(memo, original);
                break;

            case RADIOGROUP:
                final RadioGroupSyntax radio = (RadioGroupSyntax) modelObject.getElement();
                setupAbstractEditField(radio, original);
                setupAbstractListField(radio, original);
                if (radio.getHeight().getRows() <= 1)
                {
                    radio.setHeight(new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth));
                }
                break;

            case BEVEL:
            case IMAGE:
            default:
                break;
        }

        return modelObject;
    }

    /**
     * Copies the items in order, plus the data source and sorted flag, only when the original is
     * itself a list field; otherwise the new field keeps the factory defaults.
     */
    private void setupAbstractListField(AbstractListFieldSyntax edit, IDialogItem original)
    {
        if (original instanceof AbstractListFieldSyntax)
        {
            final AbstractListFieldSyntax list = (AbstractListFieldSyntax) original;
            for (int i = 0; i < list.getItemCount(); i++)
            {
                edit.addItem(list.getItem(i));
            }
            edit.setDataSource(list.getDataSource());
            edit.setSorted(list.isSorted());
        }
    }

    /**
     * The position is always copied. Each other attribute is copied only when the original
     * implements the matching interface, and max length only when both sides support it.
     */
    private void setupAbstractEditField(AbstractEditFieldSyntax edit, IDialogItem original)
    {
        edit.setPosition(original.getPosition());
        if (original instanceof IDialogItemSize)
        {
            edit.setSize(((IDialogItemSize) original).getSize());
        }
        if (original instanceof IDialogVariableItem)
        {
            edit.setTargetVariable(((IDialogVariableItem) original).getVariable());
        }
        if (original instanceof AbstractEditFieldSyntax)
        {
            final AbstractEditFieldSyntax field = (AbstractEditFieldSyntax) original;
            edit.setCheckings(field.getCheckings());
            edit.setDefaultValue(field.getDefaultValue());
            edit.setDescription(field.getDescription());
            edit.setGlobalVariable(field.getGlobalVariable());
        }
        if (edit instanceof IDialogMaxLength && original instanceof IDialogMaxLength)
        {
            ((IDialogMaxLength) edit).setMaxLength(((IDialogMaxLength) original).getMaxLength());
        }
    }

    @Override
    public boolean canUndo()
    {
        return true;
    }

    @Override
    public boolean canExecute()
    {
        // Only after the base checks pass, so every element is known to have a non-null dialog
        // item for the type scan below.
        boolean result = super.canExecute();
        if (result)
        {
            DialogFieldType singleType = null;

            Iterator<AbstractModelObject> it = elements();
            while (it.hasNext())
            {
                AbstractModelObject next = it.next();
                DialogFieldType type = next.getDialogItem().getId();
                if (singleType == null)
                {
                    singleType = type;
                }
                else if (!singleType.equals(type))
                {
                    // Mixed types leave singleType null, so result stays true and the conversion
                    // is allowed.
                    singleType = null;
                    break;
                }
            }
            if (singleType != null)
            {
                // Example: three edit fields converted to EDITFIELD give false; the same selection
                // converted to MEMOFIELD gives true.
                result = !singleType.equals(mConvertTo);
            }
        }
        return result;
    }
    
    /**
     * Resolves the localized caption of a field type by passing its LABEL_IDS key to Messages.
     */
    public static String getFieldNameLabel(DialogFieldType type)
    {
        return Messages.getString(LABEL_IDS.get(type));
    }
}
