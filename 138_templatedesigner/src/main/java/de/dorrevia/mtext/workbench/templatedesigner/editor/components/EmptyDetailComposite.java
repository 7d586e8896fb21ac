/*
 * Details composite used when there is nothing to edit: a single label saying there are no
 * details, which the constructor can hide. Loading an object has no effect.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EmptyDetailComposite extends AbstractEditorComposite {

    private Label mLabel;

    public EmptyDetailComposite(Composite parent, TemplateDesignerContentEditor editor, boolean showMessage) {
        super(parent, editor);
        // mLabel is set only in createContent, so this line needs that method to have run during
        // super(...); giving the field an initializer would reset it to null after that.
        mLabel.setVisible(showMessage);
    }
    
    protected void createContent()
    {
        GridData layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.verticalAlignment = GridData.CENTER;
        mLabel = new Label(this, SWT.NONE);
        mLabel.setText(Messages.getString("LabelNoDetailsToDisplay"));
        mLabel.setLayoutData(layoutData);        
    }
    
    /**
     * Nothing to load, since the composite shows no object data.
     */
    protected void doLoad(AbstractDesignerObject deo) {
        
    }

}
