/*
 * Puts copies of the selected model objects on the GEF clipboard as sorted
 * ModelDesignerCopyPasteEntry items. Each entry carries the object together with the color and
 * font resolved from its element's font index in the dialog syntax. No model state is changed.
 * Undo is offered only when the copy serves a cut, and canProcess accepts everything, so
 * canExecute just needs a non-empty selection.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.IDialogFont;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.ui.actions.Clipboard;

public class CopyCommand extends AbstractMultiSelectionCommand
{
    /**
     * True when the copy is part of a cut; canUndo and isUndoable both report this flag.
     */
    private final boolean mForCut;

    public CopyCommand()
    {
        this(false);
    }

    public CopyCommand(boolean forCut)
    {
        mForCut = forCut;
    }

    @Override
    public void execute()
    {
        // With an empty selection nothing is written, and the clipboard keeps its previous
        // contents.
        if (canExecute())
        {
            List<ModelDesignerCopyPasteEntry> clipboardList = new ArrayList<ModelDesignerCopyPasteEntry>();

            Iterator<AbstractModelObject> it = elements();
            while (it.hasNext())
            {
                AbstractModelObject item = it.next();
                if (item == null)
                {
                    continue;
                }
                ModelDialogFactoryProvider dialogFactoryProvider = item.getDialogFactoryProvider();

                ModelDialogSyntax modelDialogSyntax = null;
                if (dialogFactoryProvider != null)
                {
                    modelDialogSyntax = dialogFactoryProvider.getModelDialogSyntax();
                }

                Color color = null;
                DialogFont font = null;
                // Color and font stay null when the element has no font or the provider or dialog
                // syntax is missing; the entry is still added.
                if (item.getElement() instanceof IDialogFont && modelDialogSyntax != null)
                {
                    IDialogFont element = (IDialogFont) item.getElement();
                    if (element != null)
                    {
                        color = modelDialogSyntax.getColor(element.getFontIndex());
                        font = modelDialogSyntax.getFontData(element.getFontIndex());
                    }
                }

                ModelDesignerCopyPasteEntry copyEntry = new ModelDesignerCopyPasteEntry(item, color, font);
                clipboardList.add(copyEntry);
            }

            // Entries are ordered by their natural ordering, so the clipboard order does not
            // depend on the selection order.
            Collections.sort(clipboardList);
            Clipboard.getDefault().setContents(clipboardList);
        }
    }

    @Override
    public boolean canUndo()
    {
        return mForCut;
    }

    @Override
    public boolean canProcess(AbstractModelObject model)
    {
        return true;
    }

    @Override
    public boolean isUndoable()
    {
        return mForCut;
    }
}
