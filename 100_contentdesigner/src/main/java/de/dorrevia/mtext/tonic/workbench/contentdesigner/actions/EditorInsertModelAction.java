/*
 * Inserts content created from models by the insert helper, either at the current element (run())
 * or into a given parent and position (run(IFile, Element, int)). The allowed model classes are
 * supplied from outside through setAllowedModels. The action is enabled only when that list is
 * non-empty and the editor is not read-only. Failures are reported through a localized error
 * message.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * <p>Action that inserts models.</p>
 */
public class EditorInsertModelAction extends AbstractEditorInsertElementAction {

  /**
   * Command id bound to this action so that key bindings can reach it.
   */
  private static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertModel";
   
  /**
   * Null until setAllowedModels is called, and isEnabled treats null like an empty list.
   */
  private List<Class> mAllowedModels;
  
  /**
   * Constructor.
   * 
   * @param contentDesigner Associated content designer.
   */
  public EditorInsertModelAction(ContentDesigner contentDesigner) {
    // Always uses INSERT_ELEMENT; the models to insert come from the helper's builders.
    super(Messages.getString("EditorInsertModelAction.Label"), contentDesigner, InsertActionCode.INSERT_ELEMENT);
    setActionDefinitionId(ACTION_DEFINITION_ID);
  }

  @Override
  protected List<Class> getAllowedModels() {
    return mAllowedModels;
  }

  /**
   * Sets the allowed models.
   * 
   * @param allowedModels The model classes.
   */
  public void setAllowedModels(List<Class> allowedModels) {
    mAllowedModels = allowedModels;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      @Override
      public void run() {

        final InsertActionHelper insertActionHelper = getInsertActionHelper();
        try {
          final ContentDesignerController controller = getController();
          Element insertParent = controller.getCurrentElement();
          // A null list means the insert is not valid here, and nothing is inserted.
          List<Builder> builders = insertActionHelper.createModelBuilders(insertParent);

          List<PartRef> insertedPartRefs = new ArrayList<>();
          
          // check valid insert
          if(builders != null) {

            // Builders are inserted in list order. After each insert the caret returns to the
            // originally selected element, so every non-part-reference item is placed relative to
            // it.
            for(int i = 0; i < builders.size(); i++) {
              Builder builder = builders.get(i);
              Object newInstance = builder.getBuiltInstance();
              // setup insert position
              if(newInstance instanceof DocumentPartRef && !insertedPartRefs.isEmpty()) {

                // insert into last part that was inserted
                PartRef lastPartRef = insertedPartRefs.get(insertedPartRefs.size()-1);
                
                // set caret to last inserted part
                controller.setCaretPosition(new TreePosition(lastPartRef), true);
              }

              // execute insert
              controller.insert(newInstance);

              // set caret position back to selected element
              controller.setCaretPosition(new TreePosition(insertParent), true);

              // collect last inserted part reference
              if(newInstance instanceof DocumentPartRef) {
                // Only DocumentPartRef instances are recorded. A later part reference is therefore
                // inserted with the caret on the previous one: for references A, B, C, B goes at A
                // and C goes at B.
                insertedPartRefs.add((PartRef)newInstance);
              }
            }

          }
        } catch(OperationFailedException e) {
          CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
              Messages.getString("InsertElementAction.error"));
        }

      }
    });
  }

  /**
   * Inserts the specified model into the specified parent at the specified position.
   * 
   * @param modelFile The model file to insert or null to use the first available model.
   * @param parent The parent element to insert into.
   * @param index The index to insert at or -1.
   */
  public void run(final IFile modelFile, final Element parent, final int index) {
    // Inserts one model into an explicit parent, bypassing the caret position used by run().
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      @Override
      public void run() {
        final InsertActionHelper insertActionHelper = getInsertActionHelper();
        try {
          Builder builder;
          // An explicit file gets its own builder. Without a file, the first of the helper's
          // builders is used, or none if the list is null or empty.
          if(modelFile != null) {
            builder = insertActionHelper.createModelBuilder(parent, modelFile);
          }
          else {
            List<Builder> builders = insertActionHelper.createModelBuilders(parent);
            if(builders != null && builders.size() > 0) {
              builder = builders.get(0);
            }
            else {
              builder = null;
            }
          }
          // add model
          if(builder != null) {
            // The built instance is expected to be an Element because insertElement requires one.
            builder.build();
            Element newInstance = (Element)builder.getBuiltInstance();

            ContentDesignerController controller = getController();
            // An index of -1 uses the controller's insertElement without an index; any other value
            // is passed through as the insert position.
            if(index == -1) {
              controller.insertElement(newInstance, parent);
            }
            else {
              controller.insertElement(newInstance, parent, index);
            }
          }
        } catch(OperationFailedException e) {
          CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
              Messages.getString("InsertElementAction.error"));
        }
      }
    });
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled() {
    // A read-only editor disables the action regardless of the allowed models.
    if(isReadOnly()) {
      return false;
    }
    return mAllowedModels != null && !mAllowedModels.isEmpty();
  }
}
