/*
 * Holds the behaviour of a selection status dialog in a page object. The adapter that owns the
 * real dialog forwards its overridden calls here, and the page's defaults call back into the
 * adapter's super_ methods so the base SelectionStatusDialog behaviour still runs. The page keeps
 * its own result, message, title and initial selection. Subclasses supply the typed dialog result,
 * the result computation and the OK-button update.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is in charge for the basic dialog functionality
 */
public abstract class AbstractSelectionStatusDialogPage<T> implements IResultDialog<T>
{

    /**
     * Every delegating method dereferences this adapter, so the page cannot work without one.
     */
    private AbstractSelectionStatusDialogAdapter mDialog;

    private String mMessage;

    private String mTitle;

    private Object[] mResult;

    private List mInitialElementSelections;

    public AbstractSelectionStatusDialogPage(AbstractSelectionStatusDialogAdapter dialog)
    {
        mDialog = dialog;
    }

    public static void applyDialogFont(Control control)
    {
        Dialog.applyDialogFont(control);
    }

    @Override
    public abstract T getDialogResult();

    public abstract void computeResult();

    protected Control createDialogArea(Composite parent)
    {
        return mDialog.super_CreateDialogArea(parent);
    }

    protected Label createMessageArea(Composite composite)
    {
        return mDialog.super_CreateMessageArea(composite);
    }

    /**
     * Returns whatever the base dialog's close returns; a subclass override decides whether to
     * call this at all.
     */
    public boolean close()
    {
        return mDialog.super_Close();
    }

    protected void okPressed()
    {
        mDialog.super_OkPressed();
    }

    public Object[] getResult()
    {
        return mResult;
    }

    /**
     * The list is first stored in the base dialog and then read back into mResult. The adapter's
     * getResult is forwarded to this page, so without the read-back the dialog would report the
     * old value.
     */
    protected void setResult(List newResult)
    {
        mDialog.super_SetResult(newResult);
        mResult = mDialog.super_GetResult();
    }

    /**
     * Only the base dialog's result is set here; mResult, which getResult and getFirstResult read,
     * changes only through setResult.
     */
    protected void setSelectionResult(Object[] newResult)
    {
        mDialog.super_SetSelectionResult(newResult);
    }

    protected IDialogSettings getDialogBoundsSettings()
    {
        return mDialog.super_getDialogBoundsSettings();
    }

    protected void setDialogBoundsSettings(IDialogSettings settings, int strategy)
    {
        mDialog.super_setDialogBoundsSettings(settings, strategy);
    }

    protected int convertWidthInCharsToPixels(int chars)
    {
        return mDialog.super_convertWidthInCharsToPixels(chars);
    }

    protected int convertHeightInCharsToPixels(int chars)
    {
        return mDialog.super_convertHeightInCharsToPixels(chars);
    }

    /**
     * @return the dialog shell
     */
    protected final Shell getShell()
    {
        return mDialog.getShell();
    }

    public String getMessage()
    {
        return mMessage;
    }

    protected void setMessage(String message)
    {
        mMessage = message;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    protected void updateStatus(IStatus status)
    {
        mDialog.super_updateStatus(status);
    }

    /**
     * The page has no window of its own, so 0 is returned without opening anything.
     */
    @Override
    public int open()
    {
        return 0;
    }

    protected List getInitialElementSelections()
    {
        return mInitialElementSelections;
    }

    /**
     * Kept locally for getInitialElementSelections and also passed to the base dialog, so both see
     * the same list.
     */
    public void setInitialElementSelections(List initialElementSelections)
    {
        mInitialElementSelections = initialElementSelections;
        mDialog.super_setInitialElementSelections(initialElementSelections);

    }

    /**
     * Goes through getResult so a subclass override is respected. Null and empty results both give
     * null; a result {a, b} gives a.
     */
    public Object getFirstResult()
    {
        Object[] result = getResult();
        if (null == result)
        {
            return null;
        }

        if (0 == result.length)
        {
            return null;
        }
        return result[0];
    }
    
    public Button getOkButton()
    {
        return mDialog.getOkButton();
    }
    
    public abstract void updateOKStatus();
}
