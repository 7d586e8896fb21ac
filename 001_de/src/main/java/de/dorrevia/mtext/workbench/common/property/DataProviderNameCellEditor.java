package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;

/**
 * Cell editor for input of data provider names using content assist for easy input.
 * 
 */
public class DataProviderNameCellEditor extends EditableDialogCellEditor {
    private AutoCompleteTextHelper mTextHelper;
    private Text mEditor;
    private AutoCompleteTextPropertyValue mValue;
    private ISyntaxElement mSyntaxElement;

    public DataProviderNameCellEditor(Composite parent) {
        super(parent);

        // set the validator used by this cell editor
        setValidator(new ICellEditorValidator() {
            // Non-string values and blank text pass. Text starting with '$' must be consumed by
            // the resolver from index 1 up to its trimmed end and give a non-empty name, so
            // trailing text fails. Any other non-empty text is rejected.
            public String isValid(Object value) {
                if (value instanceof String) {
                    String v = (String) value;
                    v = v.trim();
                    if (v.startsWith("$")) {
                        // check, if the whole text is a resolvable data provider name
                        StringBuilder dp = new StringBuilder();
                        int pos = EditSet.resolveDataProviderName(v, 1, dp);
                        if (pos != v.length() || dp.length() == 0)
                            return MessageFormat.format(Messages.getString("DataProviderNameCellEditor_DataModelNotFound"), v);
                    } else if (v.length() > 0)
                        return Messages.getString("DataProviderNameCellEditor_NotADataModel");
                }
                return null;
            }
        });
    }

    @Override
    protected Control createContents( Composite parent ) {
        // The control from the superclass is cast to Text, which the content assist helper
        // attaches to.
        mEditor = (Text) super.createContents(parent);

        // attach content assist to the text box
        mTextHelper = new AutoCompleteTextHelper(parent, mEditor, null, false, false, 0, true,
                new SyntaxElementContentProposalProviderFactory());

        return mEditor;
    }

    /**
     * Connect this cell editor to the content assist provider. This call must be done in order to connect the cell
     * editor to a syntax element object that should be used to resolve the values as proposals.
     * 
     * @param element
     *            the element for which reference should be resolved.
     * @param editedFile
     *            the file in which the above syntax element is embedded.
     */
    public void connectProposalAssist( ISyntaxElement element, IFile editedFile ) {
        // mTextHelper is created in createContents, so this must run after the control has been
        // created.
        SyntaxElementContentProposalProvider provider = (SyntaxElementContentProposalProvider) mTextHelper
                .getProposalProvider();
        // Keeps the element's parent, not the element itself. It is the context for values built
        // in doSetValue when no earlier value exists.
        mSyntaxElement = element != null ? element.getParent() : null;
        provider.connect(element, editedFile, SyntaxElementContentProposalProvider.VARIABLES
                | SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
    }

    @Override
    protected void doSetValue( Object value ) {
        // Values of other types leave mValue unchanged, and mValue is still passed on.
        if (value instanceof AutoCompleteTextPropertyValue)
            mValue = (AutoCompleteTextPropertyValue) value;

        // A plain string is wrapped, keeping the element and file of the previous value. The first
        // time, it uses the stored syntax element and the active editor's file, which is null
        // without an active page or editor.
        if (value instanceof String) {
            if (mValue == null) {
                IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
                IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
                IFile editedFile = activeEditor == null ? null : activeEditor.getEditorInput().getAdapter(IFile.class);
                mValue = new AutoCompleteTextPropertyValue((String) value, mSyntaxElement, editedFile);
            } else
                mValue = new AutoCompleteTextPropertyValue((String) value, mValue.getElement(), mValue.getEditedFile());
        }

        super.doSetValue(mValue);
    }

    protected Object openDialogBox( Control cellEditorWindow ) {
        DataProviderNameSelectionDialog dlg = new DataProviderNameSelectionDialog(cellEditorWindow.getShell());
        dlg.create();
        // The dialog starts from the current value. Cancelling returns null.
        dlg.setValue((AutoCompleteTextPropertyValue) getValue());
        if (dlg.open() == Window.OK)
            return dlg.getValue();
        else
            return null;
    }
}
