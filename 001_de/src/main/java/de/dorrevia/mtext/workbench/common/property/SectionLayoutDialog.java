package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that assigns a layout to each page occurrence of a section (first page, odd pages, ...).
 * An empty entry leaves the occurrence without a layout. For an empty back page the occurrences
 * of SectionLayoutOccurenceType.values(true) are offered.
 */
public class SectionLayoutDialog extends Dialog {

    private final String[] mLayoutNames;
    private final boolean mEmptyBackPage;
    private final SectionLayoutOccurenceType[] mTypes;
    private final Combo[] mCombos;
    private SectionLayoutProperty mSectionLayout;

    public SectionLayoutDialog(Shell parentShell, String[] layoutNames, boolean isEmptyBackPage) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        mLayoutNames = layoutNames == null ? new String[0] : layoutNames;
        mEmptyBackPage = isEmptyBackPage;
        mTypes = SectionLayoutOccurenceType.values(isEmptyBackPage);
        mCombos = new Combo[mTypes.length];
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("SectionLayoutDialog.title"));
    }

    /**
     * Sets the layouts shown when the dialog opens; null shows none.
     */
    public void setSectionLayout(SectionLayoutProperty layout) {
        mSectionLayout = layout;
    }

    /**
     * Returns the layouts chosen when the dialog was closed with OK, or null if no occurrence has a
     * layout.
     */
    public SectionLayoutProperty getSectionLayout() {
        return mSectionLayout;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite result = (Composite) super.createDialogArea(parent);
        ((GridLayout) result.getLayout()).numColumns = 2;
        for (int i = 0; i < mTypes.length; i++) {
            Label label = new Label(result, SWT.NONE);
            label.setText(mTypes[i].toMTextString());

            String current = mSectionLayout == null ? null : mSectionLayout.getLayoutName(mTypes[i]);
            List<String> items = new ArrayList<String>();
            items.add(""); //$NON-NLS-1$
            items.addAll(Arrays.asList(mLayoutNames));
            // A layout that the analysis did not find is kept as it is.
            if (current != null && !items.contains(current)) {
                items.add(current);
            }
            mCombos[i] = new Combo(result, SWT.DROP_DOWN | SWT.READ_ONLY);
            mCombos[i].setItems(items.toArray(new String[items.size()]));
            mCombos[i].select(current == null ? 0 : items.indexOf(current));
            mCombos[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        return result;
    }

    @Override
    protected void okPressed() {
        SectionLayoutProperty layout = new SectionLayoutProperty(mEmptyBackPage);
        boolean empty = true;
        for (int i = 0; i < mTypes.length; i++) {
            String name = mCombos[i].getText();
            if (name.length() > 0) {
                layout.putLayoutDefintion(mTypes[i], name);
                empty = false;
            }
        }
        mSectionLayout = empty ? null : layout;
        super.okPressed();
    }
}
