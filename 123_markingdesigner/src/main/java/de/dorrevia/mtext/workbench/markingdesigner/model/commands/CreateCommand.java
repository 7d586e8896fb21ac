/*
 * Adds a new designer object to a container, together with a fresh configuration wrapper. The
 * constructor corrects the requested bounds once through BoundsCalculator. Redo gives the object a
 * wrapper for its kind (marking format, image configuration or modification), sets its bounds and
 * adds it to the parent. For image objects, execute also opens a workspace file dialog limited to
 * images of the active editor's project and stores the chosen file name. Undo detaches a marking's
 * format wrapper from its parent and removes the object from the container.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.utils.BoundsCalculator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.LegacyResourceSupport;
import org.eclipse.ui.internal.Workbench;

public class CreateCommand extends Command {
  private final DesignerObjectContainer mParent;
  private Rectangle mBounds;
  private final AbstractDesignerObject mCreatedObject;
  private final MomsConfigurationHandler mHandler;
  
  public CreateCommand(final DesignerObjectContainer parent,
                       final AbstractDesignerObject createdObject,
                       final Rectangle bounds,
                       final MomsConfigurationHandler handler) {
    // The command's label comes from the message bundle.
    super(Messages.getString("CreateCommand.Title"));
    mParent = parent;
    mCreatedObject = createdObject;
    mHandler = handler;
    // Corrected only once, here; every redo reuses these bounds, except that modification objects
    // may widen them to a default size.
    mBounds = BoundsCalculator.correctBounds(mCreatedObject, mParent, bounds);
  }

  public void execute() {
    // The object is added before the dialog opens, so a cancelled dialog still leaves it in the
    // container.
    redo();
    if(mCreatedObject instanceof ImageDesignerObject){
      // The project can be null when there is no active editor or its input does not adapt to a
      // file.
      ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(getCurrentProject(), new WorkbenchResourceType[]{WorkbenchResourceType.IMAGE});
      WorkspaceFileDialog dialog = new WorkspaceFileDialog(null, filter, "", false, false);
      String fileName = null;
      if(dialog.open() == IDialogConstants.OK_ID){
        fileName = dialog.getResourceFileName(false); 
      }
      ((ImageDesignerObject)mCreatedObject).setFileName(fileName);
      // The event lets listeners pick up the new file name.
      mCreatedObject.fireModelEvent(new PropertyChangeEvent(mCreatedObject));
    }
  }

  /**
   * Finds the project of the file behind the active editor, or null when there is no active
   * editor, no input, no file class, or no file adapter for the input.
   */
  private static IProject getCurrentProject() {
    IWorkbench workbench = Workbench.getInstance();
    IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
    IEditorPart part = page.getActiveEditor();
    if (part != null) {
      IEditorInput input = part.getEditorInput();

      Class fileClass = LegacyResourceSupport.getFileClass();
      if (input != null && fileClass != null) {
        IFile file = (IFile)Adapters.adapt(input, fileClass, true);
        if (file == null) {
          return null;
        }
        IProject project = file.getProject();
        return project;
      }
    }
    return null;
  }
  
  public void redo() {
    // Each redo creates a new wrapper, so a redo after undo does not reuse the wrapper that undo
    // removed.
    if(mCreatedObject instanceof AbstractMarkingDesignerObject){
      ((AbstractMarkingDesignerObject) mCreatedObject).setMarkingFormatWrapper(MomsObjectFactory.createMarkingFormatWrapper(mCreatedObject.getClass(), MomsObjectFactory.createMarkingWrapper(mHandler), mHandler));    
    } else if(mCreatedObject instanceof ImageDesignerObject){
    ((ImageDesignerObject) mCreatedObject).setImageConfigurationWrapper(MomsObjectFactory.createImageConfigurationWrapper(mHandler));
    } else if(mCreatedObject instanceof AbstractModificationDesignerObject){
      ((AbstractModificationDesignerObject)mCreatedObject).setModificationWrapper(MomsObjectFactory.createModificationWrapper(mCreatedObject.getClass(), mHandler));
      // Only for modification objects, and only when both sides are non-positive: a click at
      // (10,20,0,0) becomes (10,20,50,50), while a 0-by-30 drag keeps its size.
      if(mBounds.width <= 0 && mBounds.height <= 0){
        mBounds = new Rectangle(mBounds.x, mBounds.y, 50,50);
      }
    }
    mCreatedObject.setBounds(mBounds, true, true, true);
    mParent.add(mCreatedObject);
  }
  
  public void undo() {
    // Only a marking's format wrapper is removed from its parent here; image and modification
    // wrappers are left as they are.
    if(mCreatedObject instanceof AbstractMarkingDesignerObject){
      AbstractMarkingDesignerObject obj = (AbstractMarkingDesignerObject) mCreatedObject;
      if(obj.getMarkingFormatWrapper() != null){
        if(obj.getMarkingFormatWrapper().getParent() != null){
          obj.getMarkingFormatWrapper().getParent().removeMarkingFormatWrapper(obj.getMarkingFormatWrapper());
        }
      }
    }
    mParent.remove(mCreatedObject);
  }
}
