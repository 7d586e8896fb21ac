/*
 * Lets the user choose a watermark model from the project, its left and top position and a layer,
 * and turns them into one Watermark result. createDialogArea lays the editors out in a two-column
 * grid and fills them from the current result via updateControls. Edits in the model and position
 * editors then call updateStatus, whose status shows the first error and gates the OK button.
 * Choosing the none entry empties and disables both position fields and makes their validators
 * accept anything. On OK, computeResult reads the editors back, turning the none label and the
 * layer combo index into model values.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class WatermarkDialog extends SelectionStatusDialog
{
    private final IProject mProject;
    private ResourceNameCellEditor mWatermarkEdit;
    private UnitValueCellEditor mLeftPositionEdit;
    private UnitValueCellEditor mTopPositionEdit;
    /**
     * Index 0 is the blank entry for no layer; indexes 1 to 3 are the three layer types.
     */
    private CCombo mLayerEdit;
    
    private static final String NONE_VALUE_LABEL = Messages.getString("WatermarkDialog.NoneValueLabel"); 
    
    private static final String SELECT_MODEL_LABEL = Messages.getString("WatermarkDialog.SelectWatermarkLabel");
    
    public WatermarkDialog(Shell parent, IProject project)
    {
        super(parent);
        setTitle(Messages.getString("WatermarkDialog.title"));
        mProject = project;
    }
    
    protected Control createDialogArea(Composite parent)
    {
        // The base class builds a GridLayout; two columns put each caption label left of its
        // editor.
        Composite result = (Composite)super.createDialogArea(parent);
        GridLayout layout = (GridLayout)result.getLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing =  10;
        
        // The watermark editor is built first and guards its hook against the position editors
        // that do not exist yet; updateControls must run last because it writes into all four.
        createWatermarkResourceEdit(result);
        createLeftPositionEdit(result);
        createTopPositionEdit(result);
        createLayerEdit(result);
        updateControls();
        
        return result;
    }
    
    /**
     * For example none becomes NONE_VALUE_LABEL, while any other name, null included, passes
     * through unchanged; delocalizeValue reverses this before the result is built.
     */
    private String localizeValue(String value)
    {
        return "none".equals(value) ? NONE_VALUE_LABEL : value;
    }
    
    private String delocalizeValue(String value)
    {
        return NONE_VALUE_LABEL.equals(value) ? "none" : value;
    }
    
    /**
     * A none model clears both positions and blanks the layer; otherwise positions become
     * internal-unit values and the combo gets ordinal plus one, so ordinal 0 selects index 1. With
     * no result every editor is blanked.
     */
    private void updateControls()
    {
        WatermarkDefinition watermark = (WatermarkDefinition)getFirstResult();

        if (watermark != null) 
        {
            String modelName = watermark.getModelName();
            mWatermarkEdit.setValue(localizeValue(modelName));

            if (isNoneSelected())
            {
                mLeftPositionEdit.setValue(null);
                mTopPositionEdit.setValue(null);
                mLayerEdit.select(0); // <empty>
            }
            else
            {
                mLeftPositionEdit.setValue(
                    new UnitValue(watermark.getLeft(), UnitValue.INTERNAL));
                mTopPositionEdit.setValue(
                    new UnitValue(watermark.getTop(), UnitValue.INTERNAL));
                mLayerEdit.select(
                    watermark.getLayer() != null ? (watermark.getLayer().ordinal() + 1) : 0);
            }
        }
        else 
        {
            mWatermarkEdit.setValue("");
            mLeftPositionEdit.setValue(null);
            mTopPositionEdit.setValue(null);
            mLayerEdit.select(0); // <empty>
        }
        
        updateStatus(true);
    }

    /**
     * Reports only the first error, checking watermark, left and top in that order, else posts an
     * OK status with an empty message; the layer combo is never checked. Hooks reacting to edits
     * pass false so focus stays in the field being edited.
     */
    private void updateStatus(boolean allowFocusChange)
    {
        if (checkErrorStatus(mWatermarkEdit, allowFocusChange))
            return;

        if (checkErrorStatus(mLeftPositionEdit, allowFocusChange))
            return;

        if (checkErrorStatus(mTopPositionEdit, allowFocusChange))
            return;
        
        updateStatus(new Status(IStatus.OK, 
            "de.dorrevia.mtext.workbench.common", ""));
    }
    
    /**
     * Focus moves to the failing editor only when allowed and it does not already hold it.
     */
    private boolean checkErrorStatus(final CellEditor editor, boolean allowFocusChange)
    {
        if (editor.getErrorMessage() != null)
        {
            updateStatus(new Status(IStatus.ERROR, 
                "de.dorrevia.mtext.workbench.common", editor.getErrorMessage()));
            if (allowFocusChange && !editor.getControl().isFocusControl())
                editor.setFocus();
            return true;
        }
        return false;
    }
    
    private void createWatermarkResourceEdit(Composite parent)
    {
        Label caption = new Label(parent, SWT.NONE);
        caption.setText(Messages.getString("WatermarkDialog.resourceNameLabel"));
        
        // The overrides tie this editor to the dialog: value changes rerun revalidate and
        // updateStatus, and a completed selection moves focus to the first empty position.
        mWatermarkEdit =
            new ResourceNameCellEditor(parent, mProject,
                WorkbenchResourceType.MODEL,
                new String[] { NONE_VALUE_LABEL, SELECT_MODEL_LABEL },
                SELECT_MODEL_LABEL, SWT.BORDER | SWT.READ_ONLY)
        {
            @Override
            protected void fireApplyEditorValue()
            {
                super.fireApplyEditorValue();
                updateStatus(false);
            }

            @Override
            protected void valueChanged(boolean oldValidState, boolean newValidState)
            {
                super.valueChanged(oldValidState, newValidState);
                
                // This editor exists before the position editors, so value changes during its
                // setup must not reach revalidate while they are null.
                if (mWatermarkEdit != null &&
                    mLeftPositionEdit != null && 
                    mTopPositionEdit != null)
                {
                    revalidate();
                    updateStatus(false);
                }
            }
            
            @Override
            protected void doSetValue(Object value)
            {
                super.doSetValue(value);
                
                // Keeps the position fields in step when a value is set from code, as
                // updateControls does.
                revalidate();
            }
            
            @Override
            protected Object openDialogBox(Control cellEditorWindow)
            {
                Object result = super.openDialogBox(cellEditorWindow);
                if (result == null)
                    return null;

                // Left is tried before top, so picking a model with both positions empty lands the
                // user in the left field.
                if (mLeftPositionEdit.getValue() == null)
                {
                    mLeftPositionEdit.getControl().setEnabled(true);
                    mLeftPositionEdit.setFocus();
                }
                else if (mTopPositionEdit.getValue() == null)
                {
                    mTopPositionEdit.getControl().setEnabled(true);
                    mTopPositionEdit.setFocus();
                }                
                return result;
            }
        };
        // A null or empty value is an error, keeping OK disabled until a model or the none entry
        // is chosen.
        mWatermarkEdit.setValidator(new ICellEditorValidator()
        {
            public String isValid(Object value)
            {
                if (value != null && value.toString().length() != 0)
                    return null;
                
                return Messages.getString("WatermarkDialog.missingResourceName");
            }
        });
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.widthHint = 400;
        mWatermarkEdit.getControl().setLayoutData(layoutData);
        mWatermarkEdit.getControl().setVisible(true);
    }
    
    private void createLayerEdit(Composite parent)
    {
        Label caption = new Label(parent, SWT.NONE);
        caption.setText(Messages.getString("WatermarkDialog.layerLabel"));
        
        mLayerEdit = new CCombo(parent, SWT.BORDER|SWT.READ_ONLY|SWT.SINGLE);
        mLayerEdit.add(Messages.getString(""));
        // Order must match computeResult, which maps indexes 1, 2 and 3 to BACKGROUND, BEHIND_TEXT
        // and ABOVE_TEXT.
        mLayerEdit.add(Messages.getString("WatermarkDialog.backgroundLayer"));
        mLayerEdit.add(Messages.getString("WatermarkDialog.behindTextLayer"));
        mLayerEdit.add(Messages.getString("WatermarkDialog.aboveTextLayer"));
    }
    
    private void createLeftPositionEdit(Composite parent)
    {
        mLeftPositionEdit = createPositionEdit(parent, 
            Messages.getString("WatermarkDialog.leftLabel"), 
            Messages.getString("WatermarkDialog.leftErrorMessageValue"));
    }

    private void createTopPositionEdit(Composite parent)
    {
        mTopPositionEdit = createPositionEdit(parent, 
            Messages.getString("WatermarkDialog.topLabel"), 
            Messages.getString("WatermarkDialog.topErrorMessageValue"));
    }

    private boolean isNoneSelected()
    {
        return NONE_VALUE_LABEL.equals(mWatermarkEdit.getValue());
    }

    private UnitValueCellEditor createPositionEdit(Composite parent, String caption, String propertyName)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setText(caption);
        
        UnitValueCellEditor result = new UnitValueCellEditor(parent, SWT.BORDER)
        {
            // The editor sits in the dialog for good, so the usual end-of-editing deactivation is
            // skipped and the field stays usable.
            @Override
            public void deactivate()
            {
                // Suppress deactivate.
            }

            @Override
            protected void valueChanged(boolean oldValidState, boolean newValidState)
            {
                super.valueChanged(oldValidState, newValidState);
                
                updateStatus(false);
            }
            
            @Override
            protected Control createControl(Composite parent)
            {
                Control textControl = super.createControl(parent);
                textControl.setBackground(textControl.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                return textControl;
            }
        };
        result.setValidator(new UnitValueCellEditorValidator(null, null, false, propertyName) {
            @Override
            public String isValid(Object value)
            {
                // With none selected the position is unused, so any value, null included, passes
                // and blocks nothing.
                if (isNoneSelected())
                    return null;

                return super.isValid(value);
            }
        });
        result.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return result;
    }
    
    /**
     * SelectionStatusDialog calls this on OK. A none model gives a watermark at 0, 0 with no
     * layer; otherwise both positions are converted to internal units and cast to int.
     */
    protected void computeResult()
    {
        String modelName = 
            delocalizeValue((String)mWatermarkEdit.getValue());
        
        Watermark watermark;
        if ("none".equals(modelName)) 
        {
            watermark = new Watermark(modelName, 0, 0, null);
        }
        else 
        {
            UnitValue left = (UnitValue)mLeftPositionEdit.getValue();
            UnitValue top = (UnitValue)mTopPositionEdit.getValue();
            
            WatermarkLayerType layer = null;
            // Index 0 and -1, which getSelectionIndex returns when nothing is selected, match no
            // case and leave layer null.
            switch(mLayerEdit.getSelectionIndex())
            {
            case 1:
                layer = WatermarkLayerType.BACKGROUND; 
                break;
            case 2:
                layer = WatermarkLayerType.BEHIND_TEXT; 
                break;
            case 3:
                layer = WatermarkLayerType.ABOVE_TEXT; 
                break;
            }
            
            watermark = new Watermark(modelName, 
                (int)left.getValue(UnitValue.INTERNAL), (int)top.getValue(UnitValue.INTERNAL), layer);
        }
        
        setResult(Collections.singletonList(watermark));
    }

    /**
     * Call before the dialog area is built, since only createDialogArea runs updateControls to
     * show the result.
     */
    void setWatermark(WatermarkDefinition watermark)
    {
        setResult(Collections.singletonList(watermark));
    }
    
    /**
     * Returns the set watermark, or the one computeResult built once OK was pressed.
     */
    WatermarkDefinition getWatermark()
    {
        return (WatermarkDefinition)getFirstResult();
    }
    
    /**
     * While none is selected both position fields are disabled and emptied; revalidating them
     * afterwards lets their validators clear or restore errors for the new state.
     */
    private void revalidate()
	{
        mLeftPositionEdit.getControl().setEnabled(!isNoneSelected());
		mTopPositionEdit.getControl().setEnabled(!isNoneSelected());
		if (isNoneSelected())
		{
			mLeftPositionEdit.setValue(null);
			mTopPositionEdit.setValue(null);	
		}
		
		mLeftPositionEdit.revalidate();
		mTopPositionEdit.revalidate();
	}
}
