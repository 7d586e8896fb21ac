package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * This class is for handling a selection status dialog
 * Because a eclipse dialog calls the root dialog and not the page, a adapter is used to redirect the
 * dialog calls to the smal SelectionStatusDialogPage which handles more dialog pages in 
 * a central place.
 */
public abstract class AbstractSelectionStatusDialogAdapter<T> extends SelectionStatusDialog implements IResultDialog<T>
{

    public AbstractSelectionStatusDialogAdapter(Shell parent)
    {
        super(parent);
    }

    /**
     * Every overridden dialog call below is forwarded to this page, so it must be non-null
     * whenever the dialog runs; only close also works without one.
     */
    protected abstract AbstractSelectionStatusDialogPage<T> getActiveDialogPage();

    @Override
    public T getDialogResult()
    {
        AbstractSelectionStatusDialogPage<T> page = getActiveDialogPage();
        return page.getDialogResult();
    }
    
    /**
     * The super_ methods let the page reach the inherited SelectionStatusDialog behaviour
     * directly. Calling the overridden method instead would forward back to the page and recurse.
     */
    protected final Control super_CreateDialogArea(Composite parent)
    {
        return super.createDialogArea(parent);
    }
    
    /**
     * Forwarded to the page, which builds the result itself.
     */
    protected void computeResult()
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        page.computeResult();
    }
    
    @Override
    protected Label createMessageArea(Composite composite)
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        return page.createMessageArea(composite);
    }
    
    protected final Label super_CreateMessageArea(Composite composite)
    {
        return super.createMessageArea(composite);
    }
    
    /**
     * Closing is decided by the page. The page's default close calls super_Close. Without an
     * active page, as on a tab added as a plain control, the dialog closes as usual.
     */
    @Override
    public boolean close()
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        return page != null ? page.close() : super.close();
    }
    
    protected final boolean super_Close()
    {
        return super.close();
    }

    /**
     * Returns the page's cached result, not the inherited dialog field.
     */
    @Override
    public Object[] getResult()
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        return page.getResult();
    }
    
    protected final Object[] super_GetResult()
    {
        return super.getResult();
    }

    /**
     * The page stores the list on the dialog via super_SetResult and then caches the dialog's
     * array.
     */
    @Override
    public void setResult(List newResult)
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        page.setResult(newResult);
    }
    
    protected final void super_SetResult(List newResult)
    {
        super.setResult(newResult);
    }
    
    protected final void super_SetSelectionResult(Object[] newResult)
    {
        super.setSelectionResult(newResult);
    }
    
    @Override
    protected void okPressed()
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        page.okPressed();
    }

    protected final void super_OkPressed()
    {
        super.okPressed();
    }

    protected final IDialogSettings super_getDialogBoundsSettings()
    {
        return super.getDialogBoundsSettings();
    }

    protected final void super_setDialogBoundsSettings(IDialogSettings settings, int strategy)
    {
        super.setDialogBoundsSettings(settings, strategy);
    }

    protected final int super_convertWidthInCharsToPixels(int chars)
    {
        return super.convertWidthInCharsToPixels(chars);
    }
    
    protected final int super_convertHeightInCharsToPixels(int chars)
    {
        return super.convertHeightInCharsToPixels(chars);
    }
    
    @Override
    protected void updateStatus(IStatus status)
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        page.updateStatus(status);
    }
    
    protected final void super_updateStatus(IStatus status)
    {
        super.updateStatus(status);
    }
     
    /**
     * Forwarded so the page keeps its own copy besides the inherited selection list.
     */
    @Override
    public void setInitialElementSelections(List selectedElements)
    {
        AbstractSelectionStatusDialogPage page = getActiveDialogPage();
        page.setInitialElementSelections(selectedElements);
    }
    

    public final void super_setInitialElementSelections(List selectedElements)
    {
        super.setInitialElementSelections(selectedElements);
    }
}
