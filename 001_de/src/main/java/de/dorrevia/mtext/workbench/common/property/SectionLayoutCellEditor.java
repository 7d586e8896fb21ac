package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.SectionLayoutProperty;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor that pops up a dialog for selecting a SectionLayout.
 */
public class SectionLayoutCellEditor extends DeletableDialogCellEditor {
    private final String[] mSectionLayoutsNames;
    private final boolean mIsEmptyBackPage;

    /**
     * Creates a new CellEditor for selecting a SectionLayout.
     *
     * @param parent
     *            Composite: the parent composite of the widget.
     * @param sectionLayouts
     *            String[]: the choices.
     * @param isEmptyBackPage
     *            passed on to the dialog
     */
    public SectionLayoutCellEditor(Composite parent, String[] sectionLayouts, boolean isEmptyBackPage) {
        super(parent);
        mSectionLayoutsNames = sectionLayouts;
        mIsEmptyBackPage = isEmptyBackPage;
    }

    /**
     * The dialog starts from the current cell value. On cancel null is returned, which a JFace
     * DialogCellEditor treats as no change.
     */
    protected Object openDialogBox(Control cellEditorWindow) {
        SectionLayoutDialog dlg = new SectionLayoutDialog(cellEditorWindow.getShell(),
                mSectionLayoutsNames, mIsEmptyBackPage);
        SectionLayoutProperty layout = (SectionLayoutProperty) getValue();
        dlg.setSectionLayout(layout);
        if (dlg.open() == Window.OK) {
            return dlg.getSectionLayout();
        }
        return null;
    }
}
