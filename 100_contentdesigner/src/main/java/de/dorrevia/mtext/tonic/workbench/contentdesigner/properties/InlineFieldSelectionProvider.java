/*
 * Selection provider for inline fields: it reports the structure tree provider's selection, and
 * counts as focused whenever the inline field manager has focus.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class InlineFieldSelectionProvider extends FocusedControlSelectionProvider
{
    private InlineFieldManager mInlineFieldManager;
    private StructureTreeSelectionProvider mStructureTreeSelectionProvider;

    public InlineFieldSelectionProvider(InlineFieldManager inlineFiledManager,
            StructureTreeSelectionProvider structureTreeSelectionProvider, ContentDesignerPage.PagePanel pagePanel)
    {
        // No control is passed up; focus is decided by the inline field manager instead.
        super(null, pagePanel);
        mInlineFieldManager = inlineFiledManager;
        mStructureTreeSelectionProvider = structureTreeSelectionProvider;
    }

    public ISelection getSelection()
    {
        if (mStructureTreeSelectionProvider != null)
            return mStructureTreeSelectionProvider.getSelection();
        // Without a structure tree provider, an empty selection is reported.
        return new StructuredSelection();
    }

    public boolean isFocusControl()
    {
        // The inline field manager must be non-null here.
        return mInlineFieldManager.hasFocus();
    }
}
