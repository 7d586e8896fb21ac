package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to choose the language of a new translation. It offers the languages and countries that
 * translation files can be named after ("de", "de_CH"), without the given ones.
 */
public class SelectLanguageDialog extends Dialog {

    private final List<Locale> mLocales = new ArrayList<Locale>();
    private org.eclipse.swt.widgets.List mList;
    private Locale mResult;

    /**
     * @param parentShell the parent shell
     * @param excluded the locales not to offer, e.g. those that are translated already
     */
    public SelectLanguageDialog(Shell parentShell, Collection<Locale> excluded) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.toString().matches("[a-z]{2}(_[A-Z]{2})?") && !excluded.contains(locale)) { //$NON-NLS-1$
                mLocales.add(locale);
            }
        }
        mLocales.sort(Comparator.comparing((Locale l) -> l.getDisplayName()));
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("SelectLanguageDialog.title")); //$NON-NLS-1$
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite result = (Composite) super.createDialogArea(parent);
        mList = new org.eclipse.swt.widgets.List(result, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = mList.getItemHeight() * 15;
        mList.setLayoutData(data);
        for (Locale locale : mLocales) {
            mList.add(locale.getDisplayName() + " (" + locale + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        mList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                getButton(IDialogConstants.OK_ID).setEnabled(mList.getSelectionIndex() >= 0);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                okPressed();
            }
        });
        return result;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Enabled once a language is selected.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected void okPressed() {
        int index = mList.getSelectionIndex();
        mResult = index < 0 ? null : mLocales.get(index);
        super.okPressed();
    }

    /**
     * Returns the language chosen when the dialog was closed with OK, otherwise null.
     */
    public Locale getResult() {
        return mResult;
    }
}
