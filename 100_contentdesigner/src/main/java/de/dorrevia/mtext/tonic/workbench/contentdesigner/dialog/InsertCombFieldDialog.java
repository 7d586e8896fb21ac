/*
 * Modal dialog that collects the settings for a comb inline field: a data node reference, an
 * optional parent comb style, a maximum length and optional zone positions. Every edit runs
 * validate, which resolves the typed reference against the controller's current extension
 * definition or part, parses the numbers into mMaxLength and mCombZones, and sets the dialog
 * status. On OK, collectResults builds an InlineField whose style is always a comb style. That
 * style either overrides only the changed values of the chosen parent style or carries every value
 * directly. An embedded InsertInlineLabelComposite fills label texts from the resolved node and
 * attaches them to the built field.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InsertCombFieldDialog extends StatusDialog {

    private DataNodeDialogObjectContainer mContainer;

    private Text mDataNodeEditor;

    private Text mMaxLengthText;

    private Text mZonePositionsText;

    /**
     * Parent comb style picked in the combo, or null while the blank first entry is selected.
     */
    private InlineFieldStyle mStyle;

    private InlineField mResult;

    private Integer mMaxLength;

    /**
     * Parsed zone positions, or null when the zone field is empty, in which case no zones of its
     * own are written.
     */
    private Integer[] mCombZones;

    /**
     * Set by every edit of the data node editor and cleared once validate has resolved that text,
     * so resolution runs once per edit rather than on each max-length or zone keystroke.
     */
    boolean mDataNodeChanged = false;

    /**
     * Last node resolved by validate; it keeps its value when the editor is emptied, because
     * resolution is skipped for empty text.
     */
    private DataNode mDataNode;

    /**
     * Sorted in place by name when the dialog area is built, so the caller's list is reordered as
     * well.
     */
    private List<InlineFieldStyle> mCurrentStyles;

    private ContentDesignerController mController;

    private Language mLanguage;

    InsertInlineLabelComposite mInlineLabelComposite;

    public InsertCombFieldDialog(Shell parent,
            DataNodeDialogObjectContainer container, List<InlineFieldStyle> currentStyles,
            ContentDesignerController controller, Language language)
    {
        super(parent);
        mController = controller;
        mContainer = container;
        mCurrentStyles = currentStyles;
        mLanguage = language;
        // Adds RESIZE to the inherited shell style so the dialog can be resized.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite comp = (Composite) super.createDialogArea(parent);
        comp.setLayout(new GridLayout(3, false));

        Label dataNodeLabel = new Label(comp, SWT.NONE);
        dataNodeLabel.setText(Messages.getString("InsertCombFieldDialog.DataNodeEditorLabel"));
        
        mDataNodeEditor = new Text(comp, SWT.BORDER);
        mDataNodeEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Button dialogButton = new Button(comp, SWT.PUSH);
        // Built once and reopened on each button press; the first selected entry's toString text
        // is written into the editor, which fires its modify listeners just like typing.
        final DataNodeSelectionDialog dialog = new DataNodeSelectionDialog(getShell(), mContainer, null, false);
        dialogButton.setText("...");
        
        dialogButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (dialog.open() == Window.OK)
                {
                    mDataNodeEditor.setText(dialog.getResult()[0].toString());
                }
                
            }

        });

        Label styleLabel = new Label(comp, SWT.NONE);
        styleLabel.setText(Messages.getString("InsertCombFieldDialog.CombFieldStyleComboLabel"));
        
        // Sorting must happen before the combo items are built, since combo index i maps to
        // mCurrentStyles.get(i - 1).
        mCurrentStyles.sort(new Comparator<InlineFieldStyle>()
        {
            @Override
            public int compare(InlineFieldStyle o1, InlineFieldStyle o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        // Slot 0 is a blank entry meaning no parent style; for styles named B and A the items
        // become "", A, B after sorting, and picking index 2 selects B.
        String[] styleItems = new String[mCurrentStyles.size() + 1];
        styleItems[0] = "";
        for (int i = 1; i < styleItems.length; i++) {
            styleItems[i] = mCurrentStyles.get(i - 1).getName();
        }

        final Combo styleCombo = new Combo(comp, SWT.READ_ONLY);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.minimumWidth = 350;
        gd2.horizontalSpan = 2;
        styleCombo.setLayoutData(gd2);
        styleCombo.setItems(styleItems);
        
        
        Label maxLengthLabel = new Label(comp, SWT.NONE);
        maxLengthLabel.setText(Messages.getString("InsertCombFieldDialog.MaximumLengthEditorLabel"));
        
        mMaxLengthText = new Text(comp, SWT.BORDER);
        GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
        gd3.minimumWidth = 350;
        gd3.horizontalSpan = 2;
        mMaxLengthText.setLayoutData(gd3);
        
        Label zonePositionsLabel = new Label(comp, SWT.NONE);
        zonePositionsLabel.setText(Messages.getString("InsertCombFieldDialog.ZonePositionsEditorLabel"));
        
        mZonePositionsText = new Text(comp, SWT.BORDER);
        GridData gd4 = new GridData(GridData.FILL_HORIZONTAL);
        gd4.minimumWidth = 350;
        gd4.horizontalSpan = 2;
        mZonePositionsText.setLayoutData(gd4);
        
        styleCombo.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e) {
                
                int styleIndex = styleCombo.getSelectionIndex();
                
                // Picking the blank entry clears the parent style but leaves the text fields as
                // they are, so their values are later written directly into the new style.
                if (styleIndex > 0)
                {
                    mStyle = mCurrentStyles.get(styleIndex - 1);
                    
                    // Setting these texts fires the modify listener, so validate already runs
                    // here; a style max length of 0 or less leaves the field empty, which validate
                    // reports as an error, and zones 3 and 7 are shown as [3,7].
                    mMaxLengthText.setText(mStyle.getMaxLength() > 0 ? mStyle.getMaxLength().toString() : "");
                    mZonePositionsText.setText(convertCombZones(mStyle.getCombZones()));
                    
                    validate();
                }
                else
                {
                    mStyle = null;
                }
                
            }

            
        
        });
        
        ModifyListener modifyListener = new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e) {
                
                validate();
                
            }
        
        
        };
        
        // Registered before the listener below; SWT notifies modify listeners in the order they
        // were added, so validate resolves mDataNode before the label composite receives it.
        this.mDataNodeEditor.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e) {
                
                mDataNodeChanged = true;
                validate();
                
            }
        });
        
        mMaxLengthText.addModifyListener(modifyListener);
        mZonePositionsText.addModifyListener(modifyListener);
        
        // Its own layout data spans three columns, so it takes a full row of this three-column
        // grid.
        mInlineLabelComposite = new InsertInlineLabelComposite(comp, mLanguage);
        this.mDataNodeEditor.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e) {
                mInlineLabelComposite.dataNodeChanged(mDataNode);
            }
        });

        return comp;

    }
    
    @Override
    public void create() {
        // validate calls getButton(OK_ID), which returns the button only after super.create() has
        // built the button bar, so validation must follow it; run here, it sets the initial error
        // status while the max length is still empty.
        super.create();
        getShell().setText(Messages.getString("InsertCombFieldDialog.DialogTitle"));
        validate();
    }



    @Override
    protected void okPressed() {
        
        // collectResults returns true in every path, so a press on OK always closes the dialog;
        // validate keeps OK disabled while a field is in error, so mMaxLength has been parsed by
        // the time this runs.
        if (this.collectResults())
        {
            super.okPressed();
        }
        
    }

    /**
     * Formats zones as a bracketed, comma-separated list without spaces, so zones 2 and 5 give
     * [2,5]; null or an empty array gives an empty string.
     */
    private String convertCombZones(Integer[] combZones)
    {
        if (combZones != null && combZones.length > 0)
        {
            StringBuilder builder = new StringBuilder("[");
            builder.append(combZones[0].toString());
            for (int i = 1; i < combZones.length; i++)
            {
                builder.append(',');
                builder.append(combZones[i]);
            }
            
            builder.append("]");
            
            return builder.toString();
        }
        
        return "";
        
        
    }
    
    private Integer[] convertCombZones(String combZonesString)
    {
        
        if (combZonesString.startsWith("["))
        {
            combZonesString = combZonesString.substring(1, Math.max(1, combZonesString.length() - 1));
        }
        
        String[] strZones = combZonesString.split(",");
        Integer[] result = new Integer[strZones.length];
        for (int i = 0; i < strZones.length; i++) 
        {
            result[i] = Integer.valueOf(strZones[i]);    
        }
        
        return result;
        
    }
    
    private void validate()
    {
        
        
        String dataNode = this.mDataNodeEditor.getText();
        // Resolution is skipped for empty text and when only the max-length or zone fields
        // changed.
        if (!dataNode.isEmpty() && mDataNodeChanged)
        {
            mDataNodeChanged = false;
            Element extensionElement = (Element) mController.getCurrentExtensionDefinition();
            // Not a extension definition so it has to be the part element.
            if (extensionElement == null) {
                extensionElement = (Element) mController.getCurrentInstance().getPart();
            }
            // A ContextExceptionCollector is pushed as the ContextExceptionHandler for the
            // duration of the lookup and popped in finally, so the registry stack stays balanced
            // even if resolution throws.
            ContextRegistry.getInstance().push(
                    ContextExceptionHandler.class,
                    new ContextExceptionCollector());
            try
            {
	            // The script ID is derived from the same element that the reference is resolved
	            // against.
	            String scriptID = AbstractElement.generateScriptID(extensionElement);
                mDataNode = this.mController.getCurrentInstance().getDataContainer().resolveDataNodeReference(dataNode, extensionElement, scriptID);
            }
            finally
            {
            	ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
        }
        
        // Each check stops at the first error and leaves that message as the status;
        // StatusDialog's updateStatus disables OK for an error status.
        if (this.mMaxLengthText.getText().isEmpty())
        {
            this.updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", Messages.getString("InsertCombFieldDialog.MaximumLengthEmptyErrorMessage")));
            return;
        }
        
        try
        {
            // A negative number gets the invalid-length message, 0 passes, and non-numeric text
            // such as 12a lands in the catch below.
            mMaxLength = Integer.valueOf(this.mMaxLengthText.getText());
            
            if (mMaxLength < 0)
            {
                this.updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", Messages.getString("InsertCombFieldDialog.InvalidMaximumLengthErrorMessage")));
                return;
            }
            
        }
        catch (NumberFormatException e)
        {
            this.updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", Messages.getString("InsertCombFieldDialog.InvalidMaximumLengthErrorMessage")));
            return;
        }
        
        // An empty zone field is valid and resets mCombZones to null, while mMaxLength keeps the
        // value parsed above.
        if (!mZonePositionsText.getText().isEmpty())
        {
            try
            {
                mCombZones = convertCombZones(mZonePositionsText.getText());
            }
            catch (NumberFormatException e)
            {
                this.updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", Messages.getString("InsertCombFieldDialog.InvalidZonePositionsErrorMessage")));
                return;
                
            }
        }
        else
        {
            mCombZones = null;
        }
                
        this.updateStatus(Status.OK_STATUS);
        getButton(IDialogConstants.OK_ID).setEnabled(true);
     
    }
    
    /**
     * Builds the field with no parent element and a comb style. With a parent style, only
     * differing values are written, so unchanged ones stay inherited: parent zones [2,5] and field
     * text [2,5] compare equal through Arrays.equals and are not copied, and an empty zone field
     * leaves the parent's zones in force. Without a parent, max length, any zones, transparency
     * and a 0.02 cm comb line width are set directly.
     */
    private boolean collectResults()
    {
        
        InlineField.Builder inlineBuilder = InlineField.builder(null);
        inlineBuilder.setDataNode(mDataNodeEditor.getText());
        
        InlineFieldStyle.Builder styleBuilder = InlineFieldStyle.builder();
        styleBuilder.setComb(CombType.COMB);
    
        if (mStyle != null)
        {
            styleBuilder.setParent(mStyle);
            
            // Only set new comb zones definition when zones has been changed.
            if (mCombZones != null && ! Arrays.equals(mCombZones, mStyle.getCombZones()))
            {
                styleBuilder.setCombZones(mCombZones);
            }
            
            // Only set new maxLength definition when maxLength value has been changed.
            if (! mMaxLength.equals(mStyle.getMaxLength()))
            {
                styleBuilder.setMaxLength(mMaxLength);
            }
        }
        else
        {
            // No parent style: define the comb properties directly.
            styleBuilder.setMaxLength(mMaxLength);
            
            if (mCombZones != null)
            {
                styleBuilder.setCombZones(mCombZones);
            }
            
            styleBuilder.setTransparent(true);
            styleBuilder.setCombLineWidth(UnitValue.valueOf(0.02d, UnitValue.Unit.CM));
        }
        
        inlineBuilder.setStyle(styleBuilder.build());
        
        mResult = inlineBuilder.build();
        
        // computeResult captures the checked label texts that appendResult then reads, so these
        // two calls must stay in this order.
        mInlineLabelComposite.computeResult();
        
        mInlineLabelComposite.appendResult(mResult);
        
        return true;
        
    }
    
    /**
     * Null until OK has completed.
     */
    public InlineField getResult()
    {
        return mResult;
    }
    
    /**
     * Null unless the text-before box was checked when OK was pressed.
     */
    public String getInsertDescTextBeforeField() {
        return mInlineLabelComposite.getInsertDescTextBeforeField();
    }

    public DataNode getDataNode() {
        return mDataNode;
    }


}
