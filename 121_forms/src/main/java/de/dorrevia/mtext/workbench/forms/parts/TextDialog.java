package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.HelpIds;
import de.dorrevia.mtext.workbench.forms.Localizator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to edit the contents of a text chunk. It shows a multi line text
 * control with content assist.
 */
public class TextDialog extends Dialog
{
    /**
     * The localizator is looked up during field initialization, so the plugin default must exist
     * before a dialog is constructed.
     */
    Localizator mLocalizator = FormsEditorPlugin.getDefault().getLocalizator();

    /**
     * The text contents.
     */
    private String mText;

    /**
     * The TextField element holding the text fields content.
     */
    private Text mTextComponent;
    
    /**
     * The helper object for handling auto complete assistance for the
     * value text field.
     */
    private AutoCompleteTextHelper mTextHelper; 
    
    /**
     * The original property value. A client provides such a value with load(Object)
     * before the dialog will be run.
     */
    private AutoCompleteTextPropertyValue mValue;
    
    /**
     * sets whether to select the value
     */
    private boolean mSelectValue = true;

    /**
     * Constructor for the dialog.
     * @param parent The parent shell for the new dialog.
     */
    public TextDialog(Shell parent) {
        super(parent);
        // The dialog is resizable and blocks the whole application while it is open.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(mLocalizator.getString("TEXT_PROPERTY_LABEL"));
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        composite.setLayout(new FormLayout());
        HelpIds.setHelpContextId(composite, "ID_TextFieldContentsDialog");

        initialize(composite);
        // This must run after initialize(), which creates mTextComponent. If a value was loaded,
        // initialize() has already replaced mText with its text, so text given through setText()
        // is shown only when nothing was loaded.
        updateDialogFromValue(mText);

        return composite;
    }

    /**
     * Overridden to set the dialogs initial size 
     */
    protected Point getInitialSize() {
        // The 640x480 default is passed to DialogUtils to compute the size for this shell.
        return DialogUtils.computeDefaultSize(this.getShell(), new Point(640, 480));
    }

    /**
     * Initializes the dialog component creating its controls and layout
     * and initializing property values from the loaded value.
     * @param parent The parent composite.
     */
    private void initialize(Composite parent)
    {
        mTextHelper = new AutoCompleteTextHelper(parent, null, 
                                                 false, 
                                                 false, 
                                                 SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, 
                                                 false, 
                                                 new SyntaxElementContentProposalProviderFactory());
        mTextComponent = mTextHelper.getTextWidget();
        // Without load(), content assist is not connected to any element or file, and the control
        // starts with mText only.
        if (mValue != null)
        {
            ((SyntaxElementContentProposalProvider)mTextHelper.getProposalProvider()).connect(mValue.getElement(), 
                                                                                              mValue.getEditedFile(), 
                                                                                              SyntaxElementContentProposalProvider.VARIABLES | SyntaxElementContentProposalProvider.DATA_PROVIDERS,
                                                                                              true);

            mTextComponent.setText(mValue.getText());
            mText = mValue.getText();
        }
        FormData layoutData;

        layoutData = new FormData();
        // Each side is 10 pixels from the edge, so the text control grows and shrinks with the
        // dialog.
        layoutData.left = new FormAttachment(0, 10);
        layoutData.top = new FormAttachment(0, 10);
        layoutData.right = new FormAttachment(100, -10);
        layoutData.bottom = new FormAttachment(100, -10);

        // allow leaving the multi line text control with TAB and SHIFT+TAB
        mTextComponent.addTraverseListener(new TraverseListener()
        {
            public void keyTraversed(TraverseEvent e)
            {
                // Only TAB traversals are forced. Other traversals are left to the text control.
                if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
                {
                    e.doit = true;
                }
            }
        });

        mTextComponent.setLayoutData(layoutData);
        // mText is kept in sync on every edit, so getText() and getValue() still return the last
        // contents after the dialog is closed and the widget is disposed.
        mTextComponent.addModifyListener(new ModifyListener()
                                     {
                                         public void modifyText(ModifyEvent e)
                                         {
                                             if (mTextComponent != null)
                                             {
                                                 mText = mTextComponent.getText();
                                             }
                                         }
                });
    }

    private void updateDialogFromValue(String value)
    {
        if (value != null)
        {
            mTextComponent.setText(value);
            if (isSelectValue())
            {
                // Selecting the whole text means the first keystroke replaces it. Call
                // setSelectValue(false) before open() to keep the existing text unselected.
                mTextComponent.setSelection(0, value.length());
            }
        }
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        // This has an effect only if it is called before open(). After that, the modify listener
        // overwrites mText.
        mText = text;
    }


    /**
     * Load the given value into the dialog. This method must
     * be called before the dialog is opened. The values got by this method
     * are displayed in the dialogs control widgets.
     * 
     * @param value The property value provided by the calling editor.
     */
    public void load(AutoCompleteTextPropertyValue value)
    {
        mValue = value;
    }

    /**
     * This method creates a new AutoCompleteTextPropertyValue out of the state
     * of the dialog. Clients call this method in order to get the changed values
     * back after the dialog is closed.
     * 
     * @return The values got from the dialog as AutoCompleteTextPropertyValue object.
     */
    public AutoCompleteTextPropertyValue getValue()
    {
        // This needs a non-null value from load(). Element and file are taken from that value, and
        // only the text comes from the dialog.
        return new AutoCompleteTextPropertyValue(mText, mValue.getElement(), mValue.getEditedFile());
    }

    /**
	 * @return the mSelectValue
	 */
	public boolean isSelectValue()
	{
		return mSelectValue;
	}

	/**
	 * @param selectValue the mSelectValue to set
	 */
	public void setSelectValue(boolean selectValue)
	{
		mSelectValue = selectValue;
	}

    
    
}
