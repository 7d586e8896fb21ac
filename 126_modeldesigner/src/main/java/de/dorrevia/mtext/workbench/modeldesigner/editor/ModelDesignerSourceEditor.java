package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.classic.nature.MTextModelCompiler;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;

/**
 * The source editor for the model designer
 */
public class ModelDesignerSourceEditor extends MTextSourceEditor {

  /** Is live source editor editable ?*/
  private boolean mEditable;

  /**
   * Constructor.
   * Live source editor is not editable.
   */
  public ModelDesignerSourceEditor() {
    // Default is a read-only source view.
    this(false);
  }
  
  /**
   * Constructor.
   * @param isEditable Define if live source editor should be editable.
   */
  public ModelDesignerSourceEditor(boolean isEditable) {
    super(true);
    mEditable = isEditable;
  }
  
  @Override
  public void createPartControl(Composite parent) {
    super.createPartControl(parent);
    HelpIds.setHelpContextId(parent, "ID_ModelSourceCodeEditor");
  }
  
  /**
   * Is code editable
   * @return true only if the base editor is editable and this editor was created editable
   */
  @Override
  public boolean isEditable() {
     // Editable only when the base editor allows editing and this instance was created editable;
     // either being false is enough to refuse.
     if(super.isEditable() && mEditable) {
      return true;
    }
    return false;
  }

  /**
   * Output source of test metadata or null
   */
  public IFile getTestMetadataSource() {
    // The cast relies on createResourceProperties returning ModelProperties.
    ModelProperties properties = (ModelProperties)getResourceProperties();
    if (properties != null) {
      return MTextModelCompiler.getTestMetadataSource(getCurrentProject(), properties.getTestDocumentFile());
    }
    // No model properties means there is no test metadata source.
    return null;
  }

  /**
   * Get model properties
   */
  protected ResourceProperties createResourceProperties() {
    // Supplies ModelProperties for the current file, which getTestMetadataSource casts to.
    return ModelProperties.getModelProperties(getCurrentFile());
  }
}
