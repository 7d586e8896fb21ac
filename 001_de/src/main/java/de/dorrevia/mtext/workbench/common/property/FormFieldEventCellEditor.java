/*
 * Edits a form field event value that is either a reference to a .js script file or an action
 * string, through FormFieldEventDialog or by double-clicking the text. A double click on an empty
 * value, when an edited file is known, creates a new empty .js file beside that file, stores it as
 * an "mtx:" reference and opens it. A value starting with mailtofdf:, mailto:, sendpost: or goto:
 * opens the dialog. Any other value is resolved to a workspace file and opened in its default
 * editor, falling back to the dialog when that fails. doSetValue wraps strings and FormFieldEvent
 * objects into FormFieldEventValue, carrying over the context of the current value.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldEvent;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.Workbench;

public class FormFieldEventCellEditor extends EditableDialogCellEditor {

   /**
    * Stored by createButton once the editor's contents are built.
    */
   private Button mButton;

   /**
    * Constructor.
    * 
    * @param parent
    *           the parent control of this editor
    */
   // ------------------------------------------------------------------------------
   public FormFieldEventCellEditor(Composite parent) {
      super(parent);
   }

   // ------------------------------------------------------------------------------
   /**
    * Opens the dialog box to input the new value for this cell editor.
    * 
    * @param cellEditorWindow
    *           the cell control dialog box creation parameters
    * @return the new value, or the current value if the dialog was cancelled
    */
   protected Object openDialogBox(Control cellEditorWindow) {
      FormFieldEventValue value = (FormFieldEventValue) getValue();
      FormFieldEventDialog dialog = new FormFieldEventDialog(cellEditorWindow.getShell());
      dialog.load(value);
      // On cancel the current value is returned unchanged, and it can be null when no value was
      // set.
      if (dialog.open() == Dialog.OK) {
         value = dialog.getValue();
      }
      
      dialog.close();
      
      return value;
   }

   // ------------------------------------------------------------------------------
   /**
    * Creates the button that opens the dialog. Just remembers the button
    * created to have easy access to the button.
    * 
    * @param parent
    *           the button parent control
    * @return the created button
    */
   @Override
   protected Button createButton(Composite parent) {
      mButton = super.createButton(parent);
      return mButton;
   }
   
   // ------------------------------------------------------------------------------
   /**
    * Creates the contents of this cell editor. Adds a double click listener to
    * the text widget which opens the referenced script file, or creates a new
    * one if no value is set.
    * 
    * @param cell
    *           the cell widget for this editor
    * @return A control containing all widgets for this editor
    */
   @Override
   protected Control createContents(Composite cell) {
      super.createContents(cell);

      mText.addMouseListener(new MouseAdapter() {
         // Overridden interface method
         public void mouseDoubleClick(MouseEvent e) {
            FormFieldEventValue eventValue = (FormFieldEventValue)getValue();
            if (eventValue != null) {
               IFile editedFile = eventValue.getEditedFile();
               // With no edited file there is no project. An empty value then does nothing, and
               // relative paths are resolved against the workspace root.
               IProject project = editedFile == null ? null : eventValue.getEditedFile().getProject();
               
               if (StringUtilities.isEmpty(eventValue.getValue())) {
                  if (editedFile != null && project != null) {
                     String fileName = editedFile.getName();
                     // The base name is the edited file name without a leading '#' and without its
                     // last extension, plus "_" and getFunctionName's result. Example:
                     // "#Order.form" with a function name "amount_onBlur" gives
                     // "Order_amount_onBlur".
                     if (fileName.startsWith("#")) //$NON-NLS-1$
                        fileName = fileName.substring(1);
                     
                     int extIndex = fileName.lastIndexOf('.');
                     String resourceNameBase = extIndex == -1 ? 
                        fileName : 
                        fileName.substring(0, extIndex);
                     resourceNameBase = resourceNameBase + "_" + getFunctionName(eventValue); //$NON-NLS-1$
                     
                     // The new script goes into the same folder as the edited file, addressed
                     // relative to the project.
                     IPath path = editedFile.getProjectRelativePath().removeLastSegments(1);

                     // If the base name is taken, numbers from 1 upward are appended until one is
                     // free. With Order_amount_onBlur.js and Order_amount_onBlur1.js present, the
                     // new file becomes Order_amount_onBlur2.js.
                     int i = 1;
                     if (project.findMember(path.append(resourceNameBase + ".js")) != null) { //$NON-NLS-1$
                        while (project.findMember(path.append(resourceNameBase + i + ".js")) != null) i++; //$NON-NLS-1$
                        resourceNameBase = resourceNameBase + i;
                     }
                     
                     IFile file = project.getFile(path.append(resourceNameBase + ".js")); //$NON-NLS-1$
                     try {
                        // Creates an empty file. A CoreException from creating or storing it falls
                        // back to the dialog.
                        file.create(new ByteArrayInputStream(new byte[0]), true, null);
                        // The stored value becomes "mtx:" plus the project-relative path, keeping
                        // the edited file, model and event id. It is set before opening, so it
                        // stays even if no editor opens.
                        doSetValue(new FormFieldEventValue("mtx:" + file.getProjectRelativePath().toString(), //$NON-NLS-1$
                                                           editedFile, eventValue.getModel(), eventValue.getEventId()));
                        if (!tryOpenFileWithDefaultEditor(file, null)) {
                           doButtonClick();
                        }
                     }
                     catch (CoreException e1) {
                        doButtonClick();
                     }
                  }
               }
               else if (eventValue.getValue().toLowerCase().startsWith("mailtofdf:") //$NON-NLS-N$
                || eventValue.getValue().toLowerCase().startsWith("mailto:") //$NON-NLS-N$
                || eventValue.getValue().toLowerCase().startsWith("sendpost:") //$NON-NLS-N$
                || eventValue.getValue().toLowerCase().startsWith("goto:")) { //$NON-NLS-N$
                  // Values that are no file paths are edited in the dialog
                  doButtonClick();
               }
               else {
                  String value = eventValue.getValue();
                  // Both prefix checks ignore case. Example: "mtx:scripts/check.js#validate" gives
                  // the path scripts/check.js and the function name validate; only the text after
                  // the last '#' is split off.
                  if (value.toLowerCase().startsWith("mtx:")) { //$NON-NLS-N$
                     value = value.substring("mtx:".length()); //$NON-NLS-N$
                  }
                  
                  String functionName = null;
                  int idx = value.lastIndexOf('#');
                  if (idx != -1) {
                     functionName = value.substring(idx + 1);
                     value = value.substring(0, idx);
                  }
                  
                  IPath path = new Path(value);
                  IFile file;
                  // Relative paths are resolved within the edited file's project. Absolute paths,
                  // or any path when there is no project, go through the workspace root.
                  if (!path.isAbsolute() && project != null) {
                     file = project.getFile(path);
                  }
                  else {
                     file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                  }
                  if (!tryOpenFileWithDefaultEditor(file, functionName)) {
                     doButtonClick();
                  }
               }
            }
         }
      });

      return mText;
   }
   
   // ------------------------------------------------------------------------------
   private String getFunctionName(FormFieldEventValue eventValue) {
      // Appends an event suffix to the element's id; an event id not listed here leaves the bare
      // id. The model's element must be an IIdentifiableSyntax, or the cast fails.
      String name = ((IIdentifiableSyntax)eventValue.getModel().getElement()).getId(true);
      String id = eventValue.getEventId();
      if ("ON_BLUR_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onBlur"; //$NON-NLS-N$
      }
      else if ("ON_FOCUS_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onFocus"; //$NON-NLS-N$
      }
      else if ("ON_MODIFY_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onModify"; //$NON-NLS-N$
      }
      else if ("ON_MOUSE_PRESSED_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onMousePressed"; //$NON-NLS-N$
      }
      else if ("ON_MOUSE_RELEASED_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onMouseReleased"; //$NON-NLS-N$
      }
      else if ("ON_CLICK_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onClick"; //$NON-NLS-N$
      }
      else if ("ON_VALIDATE_PROPERTY".equals(id)) { //$NON-NLS-N$
         name = name + "_onValidate"; //$NON-NLS-N$
      }

      return name;
   }

   // ------------------------------------------------------------------------------
   protected boolean tryOpenFileWithDefaultEditor(IFile file, String functionName) {
      // Returns true only when the file exists and an editor opened on the active page of the
      // active workbench window. A PartInitException counts as failure, so the caller can fall
      // back to the dialog.
      if (file.exists()) {
         try {
            IDE.openEditor(Workbench.getInstance().getActiveWorkbenchWindow().getActivePage(), file);
            return true;
         }
         catch (PartInitException e) {
            return false;
         }
      }
      else {
         return false;
      }
   }

   // ------------------------------------------------------------------------------
   /**
    * Opens the dialog and applies the entered value.
    */
   protected void doButtonClick() {
      Object newValue = openDialogBox(mText.getParent());
      // A null result from the dialog leaves the editor untouched.
      if (newValue != null) {
         boolean newValidState = isCorrect(newValue);
         // Invalid values are not stored; the error message pattern gets the value's text as its
         // first argument. The apply event fires in both cases.
         if (newValidState) {
            markDirty();
            doSetValue(newValue);
         }
         else {
            setErrorMessage(MessageFormat.format(getErrorMessage(), new Object[] { newValue.toString() }));
         }
         fireApplyEditorValue();
      }
   }

   // ------------------------------------------------------------------------------
   /**
    * Wraps plain values into a FormFieldEventValue keeping the current context.
    */
   @Override
   protected void doSetValue(Object value) {
      // Strings and FormFieldEvent objects (through toString) are wrapped so that the edited file,
      // model and event id of the current value survive; with no current value those stay null.
      // Values of other types, including FormFieldEventValue, pass through as they are.
      if (value instanceof String) {
         FormFieldEventValue oldValue = (FormFieldEventValue) getValue();
         value = new FormFieldEventValue((String) value, 
                                         oldValue == null ? null : oldValue.getEditedFile(), 
                                         oldValue == null ? null : oldValue.getModel(), 
                                         oldValue == null ? null : oldValue.getEventId());
      }
      else if (value instanceof FormFieldEvent) {
         FormFieldEventValue oldValue = (FormFieldEventValue) getValue();
         String val = value.toString();
         value = new FormFieldEventValue(val, 
                                         oldValue == null ? null : oldValue.getEditedFile(), 
                                         oldValue == null ? null : oldValue.getModel(), 
                                         oldValue == null ? null : oldValue.getEventId());
      }

      super.doSetValue(value);
   }
   
   // ------------------------------------------------------------------------------
}
