/*
 * Lets a user edit a list of per-column style names in a property cell through a dialog of
 * read-only combo boxes. The constructor collects the selectable style names once, and the
 * dialog's combo editor and cell modifier both share that array, translating between a style name
 * and its position in it. openDialogBox hands the current Values to ColumnStylesDialog and returns
 * either its result or the unchanged input. A list whose entries are all blank comes back as a
 * StringValues built from null.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.StringValues;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.Values;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class ColumnStylesCellEditor extends DeletableDialogCellEditor
{
    /**
     * Sorted, de-duplicated style choices, fixed at construction; combo indexes refer to positions
     * in this array.
     */
    private String[] mStyles;

    private ISyntaxElement mSyntaxElement;

    public ColumnStylesCellEditor(Composite parent, IProject project, ISyntaxElement modelRoot,
            MTextDocumentSyntax testDocument, ISyntaxElement syntaxElement)
    {
        super(parent);
        mStyles = getStyles(project, modelRoot, testDocument);
        mSyntaxElement = syntaxElement;
    }

    /**
     * With no test document there are no choices and the result is empty. Otherwise names from
     * both the model root and the test document go into one TreeSet, so a name defined in both
     * appears once. The empty string is added so a column can be left without a style.
     */
    private static String[] getStyles(IProject project, ISyntaxElement modelRoot, MTextDocumentSyntax testDocument)
    {
        if (testDocument == null)
        {
            return new String[0];
        }

        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        // The set is ordered by the UI lexical comparator, so the combo lists names in that order
        // rather than in the order they were found.
        Set<String> styles = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        styles.add("");
        helper.getStyleNames(project, modelRoot, null, styles);
        helper.getStyleNames(project, testDocument, null, styles);

        return styles.toArray(new String[styles.size()]);
    }
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // Cancelling returns this same object, so the property keeps its previous value.
        Values values = (Values)getValue();

        ColumnStylesDialog dialog = new ColumnStylesDialog(cellEditorWindow.getShell(), values, mSyntaxElement);

        if (dialog.open() == Window.OK)
        {
            return dialog.getResult();
        }
        else
        {
            return values;
        }
    }

    class ColumnStylesDialog extends ColumnValuesDialog
    {
        protected ColumnStylesDialog(Shell parentShell, Values input, ISyntaxElement syntaxElement)
        {
            super(parentShell, input, syntaxElement, 0);
        }

        /**
         * Checks whether any entry holds text; for example, entries "" and null give
         * StringValues(null), while "" and "bold" return the full list.
         */
        public Values getResult()
        {
            StringValues values = new StringValues(getInput());
            boolean isEmpty = true;
            for (int i = 0; i < values.size(); i++)
            {
                String s = values.getString(i);
                if (s != null && s.length() > 0)
                {
                    isEmpty = false;
                    break;
                }
            }

            return isEmpty ? new StringValues(null) : values;
        }
        public String getDialogTitle()
        {
            return Messages.getString("ColumnStylesDialog.dialog_title");
        }

        public ICellModifier getCellModifier()
        {
            return new ICellModifier()
            {
                // Every cell is editable; the property string is the column index.
                public boolean canModify(Object element, String property)
                {
                    return true;
                }

                // Converts a stored style name to its combo index. Index 0 is the fallback when
                // the element is not a String[] or the name is no longer among the choices.
                public Object getValue(Object element, String property)
                {
                    if (element instanceof String[])
                    {
                        int column = Integer.parseInt(property);
                        String style = ((String[])element)[column];
                        for (int i = 0; i < mStyles.length; i++)
                        {
                            if (style.equals(mStyles[i]))
                            {
                                return Integer.valueOf(i);
                            }
                        }
                    }
                    return Integer.valueOf(0);
                }

                // A negative index is ignored, leaving the cell unchanged. Otherwise the chosen
                // name is written into the input array at the column's position, and the table is
                // refreshed so the cell shows it.
                public void modify(Object element, String property, Object value)
                {
                    if (element instanceof TableItem)
                    {
                        Integer styleIndex = (Integer)value;
                        if (styleIndex.intValue() >= 0)
                        {
                            int column = Integer.parseInt(property);
                            getInput()[column] = mStyles[styleIndex.intValue()];
                            tableViewer.refresh();
                            tableViewer.setSelection(null);
                        }
                    }
                }
            };
        }

        public CellEditor getCellEditor(Composite parent)
        {
            return new ComboBoxCellEditor(parent, mStyles, SWT.DROP_DOWN | SWT.READ_ONLY);
        }

        /**
         * The input is typed as String[], which matches the String[] check in getValue.
         */
        public Object[] getInputTypeArray(int length)
        {
            return new String[length];
        }
        /**
         * New entries start blank, which getResult treats as no style.
         */
        public Object createNewValue(int i)
        {
            return "";
        }

    }

}
