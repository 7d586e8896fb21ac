/*
 * A modal dialog that collects a name, a target resource file and an optional parent for a new
 * style or layout, with mElementsSelected choosing which. Picking a resource stores its path,
 * rebuilds the parent list and regenerates a default name that is unique within that resource, and
 * both of these query StylesProvider for every element. The "..." button adds a workspace file to
 * the resource list and enables OK, which starts disabled when no resources were passed in. After
 * the dialog closes, callers read getName, getFileName and getParentStyle, with the placeholder
 * "no parent" entry returned as null.
 */
package de.dorrevia.mtext.workbench.styles.dialogs;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.LayoutDesc;
import de.dorrevia.mtext.workbench.common.syntax.StyleDesc;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.styles.Messages;
import de.dorrevia.mtext.workbench.styles.views.StylesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class StyleLayoutCreationDialog extends Dialog {

   private List<String> mAvailableResources;

   private String mName;

   /**
    * Full workspace path of the chosen resource as an OS string. It is null when no parent was
    * given and nothing has been selected yet.
    */
   protected String mResourceName;

   /**
    * May hold the placeholder entry whose doc name is null. getParentStyle turns that entry into
    * null.
    */
   private SyntaxElementDesc mParentElement;

   private StylesProvider mStylesProvider;

   private ComboViewer mParentComboViewer;

   private IProject mSelectedProject;

   /**
    * True switches texts, placeholder type and name patterns to styles, and false to layouts.
    */
   private boolean mElementsSelected;

   private Button mOkButton;

   public StyleLayoutCreationDialog(Shell parentShell, ArrayList<String> usedDocumentNames, SyntaxElementDesc currentParent,
         StylesProvider stylesProvider, IProject selectedProject, boolean elementsSelected) {
      super(parentShell);

      // A given parent presets the resource to the file that describes it.
      IFile descFile = currentParent == null ? null : StylesProvider.getDescFile(currentParent);
      // The caller's list is kept by reference, so files added through "..." also show up in it.
      mAvailableResources = usedDocumentNames;
      mResourceName = descFile == null ? null : descFile.getFullPath().toOSString();
      mParentElement = currentParent;
      mStylesProvider = stylesProvider;
      mSelectedProject = selectedProject;
      mElementsSelected = elementsSelected;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite container = (Composite) super.createDialogArea(parent);
      // Three columns per row: a label, the input, and a third cell holding either an empty label
      // or the "..." button.
      container.setLayout(new GridLayout(3, false));

      Label lblParentStyle = new Label(container, SWT.NONE);
      lblParentStyle.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
      lblParentStyle.setText(mElementsSelected
            ? Messages.getString("StyleCreationDialog.ParentStyle") : Messages.getString("StyleCreationDialog.ParentLayout"));

      mParentComboViewer = new ComboViewer(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      mParentComboViewer.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            if (element instanceof SyntaxElementDesc) {
               SyntaxElementDesc syntaxElement = (SyntaxElementDesc) element;
               // The placeholder has no document, so it renders as an empty entry.
               if (syntaxElement.getDocName() == null) {
                  return "";
               }
               return ((SyntaxElementDesc) element).getName() + " - " + syntaxElement.getDocName().getName();
            }
            return "";
         };
      });
      mParentComboViewer.setContentProvider(new IStructuredContentProvider() {
         @Override
         public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
         }

         @Override
         public void dispose() {
         }

         @SuppressWarnings("unchecked")
         @Override
         public Object[] getElements(Object inputElement) {
            // The input is the ArrayList built in resetParentElements, and any other input shows
            // nothing.
            if (inputElement instanceof ArrayList) {
               return ((ArrayList<SyntaxElementDesc>) inputElement).toArray();
            }
            return new Object[0];
         }
      });
      mParentComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            // An empty selection gives a null first element, which clears the chosen parent.
            mParentElement = (SyntaxElementDesc) ((StructuredSelection) event.getSelection()).getFirstElement();
         }
      });

      mParentComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      // Filler for the third column, so the name row starts in the first column.
      new Label(container, SWT.NONE);

      Label lblNewLabel = new Label(container, SWT.NONE);
      lblNewLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
      lblNewLabel.setText(Messages.getString("StyleCreationDialog.Name"));

      Text name = new Text(container, SWT.BORDER);
      name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      name.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e) {
            Text source = (Text) e.getSource();
            // mName follows every change to the text, including the names set by
            // findUniqueStyleName through setText.
            mName = source.getText();
         }
      });

      new Label(container, SWT.NONE);

      Label lblResource = new Label(container, SWT.NONE);
      lblResource.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
      lblResource.setText(Messages.getString("StyleCreationDialog.Resource"));

      final Combo resourceCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      resourceCombo.setItems(mAvailableResources.toArray(new String[0]));
      resourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      resourceCombo.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e) {
            // The new path is stored first because resetParentElements and the uniqueness check
            // both read mResourceName.
            mResourceName = resourceCombo.getText();
            resetParentElements();
            findUniqueStyleName(name);
         }
      });
      // Runs before the combo has a selection, so uniqueness is checked against the preset
      // resource, and any name passes when there is none.
      findUniqueStyleName(name);

      // A preset resource that is in the list gets selected. Otherwise the parent list is built
      // from the preset path alone, and the first resource, if any, is selected.
      int indexOf = mAvailableResources.indexOf(mResourceName);
      if (indexOf >= 0) {
         resourceCombo.select(indexOf);
      } else {
         resetParentElements();
         if (mAvailableResources.size() > 0) {
            resourceCombo.select(0);
         }
      }

      Button btnSelectResourceButton = new Button(container, SWT.NONE);
      btnSelectResourceButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            IFile resource = openFileSelectionDialog();
            if (resource != null) {
               // The new path is appended, so it becomes the last item and index size-1 selects
               // it.
               mAvailableResources.add(resource.getFullPath().toOSString());
               resourceCombo.setItems(mAvailableResources.toArray(new String[0]));
               resourceCombo.select(mAvailableResources.size() - 1);
               mOkButton.setEnabled(true);
            }
         }

      });
      btnSelectResourceButton.setText("...");

      return container;
   }

   /**
    * Starts from the typed name, or from the localized "new" name when empty. While that candidate
    * clashes, it tries the numbered pattern with counters 1, 2, 3 and so on. A clashing typed name
    * is therefore replaced by pattern output rather than extended.
    */
   private void findUniqueStyleName(Text name) {
      String initialName = mName;
      if (initialName == null || initialName.length() == 0) {
         initialName = mElementsSelected
               ? Messages.getString("StyleCreationDialog.NewStyle") : Messages.getString("StyleCreationDialog.NewLayout");
      }
      Integer cnt = 1;
      String fmt = mElementsSelected ? Messages.getString("StyleCreationDialog.NewStyleNm")
            : Messages.getString("StyleCreationDialog.NewLayoutNm");
      while (!isNameUnique(initialName)) {
         initialName = String.format(fmt, cnt++);
      }
      name.setText(initialName);
   }

   /**
    * Compares case-insensitively, and only against elements of the same document. For example,
    * "Heading" clashes with "heading" in that resource but not with one in another file.
    */
   protected boolean isNameUnique(String name) {
      if (mResourceName == null) {
         return true;
      }
      DocumentName docName = PathUtil.toDocumentName(new Path(mResourceName));
      for (SyntaxElementDesc style : mStylesProvider.getAllElements(false)) {
         if (docName.equals(style.getDocName())) {
            if (name.equalsIgnoreCase(style.getName())) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Collects the resource's elements, then walks the growing list by index. Each element whose
    * parent lives in a document not yet searched pulls in all of that document's elements, and
    * those are checked in turn. Example: A's elements point into B, so B's elements are appended,
    * and a B parent in C then adds C. searchedDocs stops any document from being added twice.
    */
   protected void resetParentElements() {
      ArrayList<SyntaxElementDesc> result = new ArrayList<>();
      HashSet<DocumentName> searchedDocs = new HashSet<>();
      if (mResourceName != null) {
         // retrieve all elements for current resource
         DocumentName docName = PathUtil.toDocumentName(new Path(mResourceName));
         processCurrentDoc(docName, result);
         searchedDocs.add(docName);

         // also retrieve all elements from resources where current styles have some styles
         // defined as parents
         for (int i = 0; i < result.size(); i++) {
            SyntaxElementDesc parent = result.get(i).getParent();
            if (parent != null && !searchedDocs.contains(parent.getDocName())) {
               processCurrentDoc(parent.getDocName(), result);
               searchedDocs.add(parent.getDocName());
            }
         }
      }
      // add dummy element to allow user to select no parent element
      result.add(0, mElementsSelected ? new StyleDesc(null, null, null) : new LayoutDesc(null, null, null));
      // Index 0 now holds a placeholder with null name and document that stands for "no parent".
      mParentComboViewer.setInput(result);

      if (mParentElement != null) {
         // Reselects the previous parent so the choice survives a rebuild of the list.
         mParentComboViewer.setSelection(new StructuredSelection(mParentElement));
      }
   }

   private void processCurrentDoc(DocumentName documentName, ArrayList<SyntaxElementDesc> result) {
      for (SyntaxElementDesc syntaxElem : mStylesProvider.getAllElements(false)) {
         if (syntaxElem.getDocName() != null && syntaxElem.getDocName().equals(documentName)) {
            // For styles, an element named "default" in any letter case is left out. Layouts keep
            // every element.
            if (!mElementsSelected || !"default".equalsIgnoreCase(syntaxElem.getName())) {
               result.add(syntaxElem);
            }
         }
      }
   }

   public WorkbenchResourceType[] getAllowedResourceTypes() {
      return new WorkbenchResourceType[] { WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.MODEL,
            WorkbenchResourceType.TEMPLATE };
   }

   /**
    * Open a file selection dialog for selection of a file resource.
    * 
    * @return selected file or null if user cancelled the dialog.
    */
   IFile openFileSelectionDialog() {
      // Offers only documents, models and templates, scoped to the selected project.
      ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(mSelectedProject, getAllowedResourceTypes());
      WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, "", false, false);
      if (fileSelectionDialog.open() == Window.OK) {
         Object res = fileSelectionDialog.getFirstResult();
         // A result that is not a file is treated like a cancel.
         if (res instanceof IFile) {
            return (IFile) res;
         }
      }
      return null;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      mOkButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      // With no resources, OK stays disabled until "..." adds one.
      if (mAvailableResources.size() == 0) {
         mOkButton.setEnabled(false);
      }
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
   }

   @Override
   protected Point getInitialSize() {
      // 390 by 170 is the size handed to DialogUtils as the default.
      return DialogUtils.computeDefaultSize(getShell(), new Point(390, 170));
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText(mElementsSelected ? Messages.getString("StyleCreationDialog.CreateNewStyle")
            : Messages.getString("StyleCreationDialog.CreateNewLayout"));
   }

   public String getName() {
      return mName;
   }

   public SyntaxElementDesc getParentStyle() {
      // The placeholder is recognised by its null doc name and reported as having no parent.
      return mParentElement != null && mParentElement.getDocName() == null ? null : mParentElement;
   }

   public String getFileName() {
      return mResourceName;
   }

}
