package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * {@link ResourceBundleStringPropertyCellEditor} for model tree folders
 * that shows validation errors in a tool tip below the text field.
 */
public class ModelTreeFolderResourceBundleStringPropertyCellEditor
        extends ResourceBundleStringPropertyCellEditor {
    /** Tool tip to display errors at the correct location of the cell editor */
    private DefaultToolTip mToolTip;
    
    /**
     * Constructor with internalization support for the property through
     * resource bundle entries.
     *
     * @param parent     Parent of the cell editor
     * @param translationKeyProvider Key provider for the currently edited model tree node
     */
    public ModelTreeFolderResourceBundleStringPropertyCellEditor(
            final Composite parent,
            final DocumentName modelName,
            final ModelTreeNodePropertyTranslationKeyProvider translationKeyProvider) {
        
        super(parent, modelName, translationKeyProvider);
    }
    
    /**
     * Constructor with internalization support for the property through
     * resource bundle entries.
     *
     * @param parent     Parent of the cell editor
     * @param translationKeyProvider Key provider for the currently edited model tree node
     */
    public ModelTreeFolderResourceBundleStringPropertyCellEditor(
            final Composite parent,
            final DocumentName modelName,
            final ModelTreeNodePropertyTranslationKeyProvider translationKeyProvider,
            final ICellEditorValidator validator) {
        
        super(parent, modelName, translationKeyProvider, validator);
    }
    
    /**
     * Switching nodes resets the cached resource key, so it is resolved again for the new node.
     */
    public void setCurrentNode(ModelTreeNode node) {
        ((ModelTreeNodePropertyTranslationKeyProvider) mTranslationKeyProvider).setCurrentNode(node);
        mResourceKey = null;
        // the tool tip is created again on demand for the text field
        if (mToolTip != null) {
            mToolTip.hide();
            mToolTip.deactivate();
        }
        mToolTip = null;
    }
    
    /**
     * validationError must not be null; an empty string means there is no error and clears the
     * message and tool tip.
     */
    protected void updateError(String validationError) {
        super.updateError(validationError);
        
        if (validationError.isEmpty()) {
            setErrorMessage(null);
            getToolTip().setText(null);
            getToolTip().hide();
        } else {
            getToolTip().setText(validationError);
            // the tool-tip is displayed below the caret of the text field
            getToolTip().show(new Point(
                    getTextControl().getCaretLocation().x,
                    getTextControl().getCaretLocation().y
                            + getTextControl().getSize().y));
        }
    }
    
    public void deactivate() {
        super.deactivate();
        
        // The null check avoids creating a tool tip only to hide it.
        if (mToolTip != null) {
            getToolTip().hide();
        }
    }

    private DefaultToolTip getToolTip() {
        if (mToolTip == null) {
            // With manual activation the tip appears only through show, never on mouse hover.
            mToolTip = new DefaultToolTip(getTextControl(), DefaultToolTip.RECREATE, true);
        }
        
        return mToolTip;
    }
}
