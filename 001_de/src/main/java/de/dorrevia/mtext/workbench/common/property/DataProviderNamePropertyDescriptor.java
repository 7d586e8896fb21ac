/*
 * Property descriptor for a data provider name: it builds a cell editor with proposal assist for
 * the current syntax element and file, shows values through a cropping label provider, and
 * converts between the stored property value and the AutoCompleteTextPropertyValue wrapper the
 * editor works on. The syntax element and edited file kept in the fields are read only when
 * createPropertyEditor runs, so the setters must be called before the editor is created to take
 * effect. propertyToEditor does not use those fields; it takes the file from the active workbench
 * editor instead.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DataProviderNamePropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
  private ISyntaxElement mSyntaxElement;
  private IFile mEditedFile;

  public DataProviderNamePropertyDescriptor(Object id, String displayName, IFile editedFile, ISyntaxElement syntaxElement)
  {
    super(id, displayName);
    mEditedFile = editedFile;
    mSyntaxElement = syntaxElement;
  }
  
  ISyntaxElement getSyntaxElement()
  {
    return mSyntaxElement;
  }

  public void setSyntaxElement(ISyntaxElement syntaxElement)
  {
    mSyntaxElement = syntaxElement;
  }
  
  IFile getEditedFile()
  {
    return mEditedFile;
  }

  public void setEditedFile(IFile editedFile)
  {
    mEditedFile = editedFile;
  }

  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    DataProviderNameCellEditor editor = new DataProviderNameCellEditor(parent);
    // Proposal assist is bound to the field values at this moment; later setter calls do not reach
    // an editor that already exists.
    editor.connectProposalAssist(mSyntaxElement, mEditedFile);
    if (getValidator() != null)
    {
      editor.setValidator(getValidator());
    }
    return editor;
  }
  
  @Override
  public ILabelProvider getLabelProvider()
  {
    return new LabelProvider() {
      @Override
      public String getText(Object element)
      {
        // Wrapper values show their text after cropPropertyText; any other value shows its
        // toString().
        if (element instanceof AutoCompleteTextPropertyValue)
        {
          String result = ((AutoCompleteTextPropertyValue) element).getText();
          return AutoCompleteTextPropertyValue.cropPropertyText(result);
        }
        return element.toString();
      }
    };
  }

  @Override
  public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
  {
    // Each lookup step may yield null: with no active page or no active editor, editedFile stays
    // null and is passed on to the wrapper as null.
    IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
    IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
    IFile editedFile = activeEditor == null ? null : activeEditor.getEditorInput().getAdapter(IFile.class);
    // The wrapper gets the parent of the given element, not the element itself, and a null value
    // becomes empty text.
    return new AutoCompleteTextPropertyValue(value == null ? "" : value.toString(), syntaxElement.getParent(), editedFile);
  }

  @Override
  public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
  {
    // A wrapper with empty text maps to null as well, so clearing the field removes the property
    // rather than storing an empty string.
    if (value == null)
    {
      return null;
    }
    else if (value instanceof AutoCompleteTextPropertyValue
        && StringUtilities.isEmpty(((AutoCompleteTextPropertyValue) value).getText()))
    {
      return null;
    }
    else
    {
      // Any other value, including a wrapper with text, is stored as its toString().
      return value.toString();
    }
  }
}
