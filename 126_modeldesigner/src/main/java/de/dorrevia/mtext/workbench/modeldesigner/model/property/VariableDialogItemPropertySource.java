/*
 * Exposes the editable properties of a variable-bound dialog field to a property sheet and reads
 * and writes them on the AbstractEditFieldSyntax element behind the model object. Those properties
 * are description, value checks, target variable, default value, global variable and bookmark.
 * setupPropertyDescriptors builds one descriptor per property, making the description read-only
 * and leaving out the checks when the item's variable is a data provider name. getPropertyValue
 * and setPropertyValue branch on the property id and pass unknown ids to the superclass. Most
 * writes fire a PropertyChangeEvent on the model object so listeners refresh. Changing the target
 * variable also rebuilds the descriptors, because the data-provider test decides which descriptors
 * exist.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.DefaultTextPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FieldValue;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariable;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactory;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactoryException;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.parts.DialogDropResourceFactory;

import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;

/**
 * Basis class for dialog items that can handle variables.
 */
public abstract class VariableDialogItemPropertySource extends AbstractModelObjectPropertySource
{
  public static final String PROPERTY_DESCRIPTION = "description";
  public static final String PROPERTY_CHECKING = "checking";
  public static final String PROPERTY_VARIABLE = "variable";

  protected static final String PROPERTY_DEFAULT_VALUE = "defaultvalue";
  protected static final String PROPERTY_GLOBAL_VARIABLE = "globalvariable";
  protected static final String PROPERTY_BOOKMARK = "bookmark";

  /**
   * Passed to the description's DefaultTextPropertyDescriptor, and used only when the variable is
   * not a data provider name.
   */
  private final boolean mDescriptionIsDefaultProperty;

  protected static final String PROPERTY_ATTRIBUTES = "atributtes";

  static
  {
    // The registered default is an entry with an empty name, no source resource and overwrite off;
    // setPropertyValue turns an empty name into a cleared global variable.
    defineDefaultValue(PROPERTY_GLOBAL_VARIABLE, new GlobalVariableEntry("", null, false));
  }

  /**
   * Creates a new property source. It will define the DESCRIPTION property as default property
   */
  public VariableDialogItemPropertySource(AbstractModelObject item)
  {
    // Passes true, so the description is the default property.
    this(item, true);
  }

  /**
   * Creates a new property source while you can define if DESCRIPTION is the default property
   */
  public VariableDialogItemPropertySource(AbstractModelObject item, boolean descriptionIsDefaultProperty)
  {
    super(item);
    mDescriptionIsDefaultProperty = descriptionIsDefaultProperty;
  }

  @Override
  void setupPropertyDescriptors()
  {
    super.setupPropertyDescriptors();

    AbstractModelObject item = (AbstractModelObject) mModelObject;
    // Computed once per descriptor setup; a later change of variable kind is picked up only
    // through resetPropertyDescriptors in setPropertyValue.
    boolean isDataProviderName = isDataProviderVariable();

    if (isDataProviderName)
    {
      // variable decription cannot be set for data provider variables
      addPropertyDescriptor(PROPERTY_DESCRIPTION, CATEGORY_BASIC, new ReadOnlyPropertyDescriptor(
          PROPERTY_DESCRIPTION, mLocalizator.getString("DESCRIPTION")));
    }
    else
    {
      addPropertyDescriptor(PROPERTY_DESCRIPTION, CATEGORY_BASIC, new DefaultTextPropertyDescriptor(
          PROPERTY_DESCRIPTION, mLocalizator.getString("DESCRIPTION"), mDescriptionIsDefaultProperty));
    }

    // Memo fields get the checks editor without the maximum-length option.
    boolean showMaxLength = !(item.getElement() instanceof MemoFieldSyntax);
    if (!isDataProviderName)
    {
      // checkings are not offered for data provider variables
      addPropertyDescriptor(PROPERTY_CHECKING, CATEGORY_BASIC, new EditFieldCheckingsPropertyDescriptor(
          PROPERTY_CHECKING, mLocalizator.getString("CHECKING"), showMaxLength));
    }

    // The same file is handed to the variable and global-variable descriptors.
    IFile editedFile = item.getDialogFactoryProvider().getEditedFile();

    addPropertyDescriptor(PROPERTY_VARIABLE, CATEGORY_BASIC, new DialogItemVariablePropertyDescriptor(
        PROPERTY_VARIABLE, mLocalizator.getString("VARIABLE"), editedFile, item.getElement()));

    // The caption target connects the default-value editor to the element. setCaption writes the
    // default value straight onto the field, so it does not pass through the resource-bundle test
    // in setPropertyValue. getCaption reads the value back through getPropertyValue.
    IResourceBundleStringEditorHelper mHelper = new ModelTranslationKeyProvider(
                                                                               (SyntaxElement) mModelObject.getElement(),
                                                                               new IDefaultLanguageCaptionTarget()
                                                                               {

                                                                                 @Override
                                                                                 public void setCaption(String value)
                                                                                 {
                                                                                   AbstractEditFieldSyntax field = (AbstractEditFieldSyntax) mModelObject.getElement();
                                                                                   // An empty caption clears the default value (null);
                                                                                   // any other text is parsed with
                                                                                   // FieldValue.fromString.
                                                                                   FieldValue fieldValue = value.isEmpty() ? null
                                                                                                                          : FieldValue.fromString(value);

                                                                                   field.setDefaultValue(fieldValue);

                                                                                   mModelObject.fireModelEvent(new PropertyChangeEvent(
                                                                                                                                       mModelObject));
                                                                                 }

                                                                                 @Override
                                                                                 public String getCaption()
                                                                                 {
                                                                                   // Goes through the outer getPropertyValue so it sees
                                                                                   // exactly what the property sheet sees; with no
                                                                                   // default value it returns null instead of a string.
                                                                                   FieldValue value = (FieldValue) VariableDialogItemPropertySource.this.getPropertyValue(PROPERTY_DEFAULT_VALUE);
                                                                                   return value == null ? null
                                                                                                           : value.toFullString();
                                                                                 }
                                                                               },
                                                                               mModelObject.getDialogFactoryProvider().getResourceBundle());

    addPropertyDescriptor(PROPERTY_DEFAULT_VALUE, CATEGORY_BASIC, new DefaultValuePropertyDescriptor(
        PROPERTY_DEFAULT_VALUE, mLocalizator.getString("DEFAULT_VALUE"), mModelObject, mHelper));

    addPropertyDescriptor(PROPERTY_GLOBAL_VARIABLE, CATEGORY_BASIC, new GlobalVariablePropertyDescriptor(
        PROPERTY_GLOBAL_VARIABLE, mLocalizator.getString("GLOBAL_VARIABLE"), editedFile, item.getElement()));

    // false keeps the bookmark from becoming the default property.
    addPropertyDescriptor(PROPERTY_BOOKMARK, CATEGORY_BASIC, new DefaultTextPropertyDescriptor(PROPERTY_BOOKMARK,
        mLocalizator.getString("BOOKMARK"), false));
  }

  @Override
  public Object getPropertyValue(Object id)
  {
    AbstractEditFieldSyntax item = (AbstractEditFieldSyntax) mModelObject.getElement();
    Object value = null;
    if (PROPERTY_DESCRIPTION.equals(id))
    {
      value = item.getDescription();
    }
    else if (PROPERTY_CHECKING.equals(id))
    {
      // Data provider variables report no checks, matching the missing checks descriptor.
      value = isDataProviderVariable() ? null : item.getCheckings();
    }
    else if (PROPERTY_VARIABLE.equals(id))
    {
      String name = item.getTargetVariable().toOriginalMTextString();
      // The file here comes from the active editor's input, not from the dialog factory provider
      // used during setup; it becomes null when there is no active page or editor.
      IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
      IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
      IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);
      value = new AutoCompleteTextPropertyValue(name, item, editedFile);
    }
    else if (PROPERTY_DEFAULT_VALUE.equals(id))
    {
      value = item.getDefaultValue();
    }
    else if (PROPERTY_GLOBAL_VARIABLE.equals(id))
    {
      // Only the original name is wrapped; the source resource stays null and overwrite stays
      // false, so a value read here never triggers the dictionary copy in setPropertyValue.
      value = item.getGlobalVariable() != null ? new GlobalVariableEntry(item.getGlobalVariable().getOriginalName(),
          null, false) : null;
    }
    else if (PROPERTY_BOOKMARK.equals(id))
    {
      value = item.getBookmark();
    }
    else
    {
      value = super.getPropertyValue(id);
    }
    return value;
  }

  @Override
  public void setPropertyValue(Object id, Object value)
  {
    AbstractEditFieldSyntax item = (AbstractEditFieldSyntax) mModelObject.getElement();
    if (PROPERTY_DESCRIPTION.equals(id))
    {
      // For data provider variables the write is dropped silently and no event is fired.
      if (!isDataProviderVariable())
      {
        item.setDescription((String) value);
        // notify about change
        mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
      }
    }
    else if (PROPERTY_CHECKING.equals(id))
    {
      if (!isDataProviderVariable())
      {
        item.setCheckings((VariableValueCheckings) value);
        // notify about change
        mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
      }
    }
    else if (PROPERTY_VARIABLE.equals(id))
    {
      String variableName = ((AutoCompleteTextPropertyValue) value).getText();
      // A leading "$" selects a data provider name: "$customer" becomes
      // newDataProviderName("$customer"), while "customer" becomes newVariableName("customer",
      // "").
      if (variableName.startsWith("$"))
      {
        item.setTargetVariable(VariableName.newDataProviderName(variableName));
      }
      else
      {
        item.setTargetVariable(VariableName.newVariableName(variableName, ""));
      }
      // The variable kind may have changed, which alters the description and checks descriptors,
      // so they are rebuilt before listeners are notified.
      resetPropertyDescriptors();
      // notify about change
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_DEFAULT_VALUE.equals(id))
    {
      ResourceBundle bundle = mModelObject.getDialogFactoryProvider().getResourceBundle();
      // With a bundle present the value is discarded and no event fires; default values then
      // change only through the translation helper's setCaption.
      if (bundle != null)
      {
        // when a resource bundle is used for translations, then the default value can only be set there
      }
      else
      {
        // no resource bundle is defined, so set new value
        FieldValue defaultValue = (FieldValue) value;
        item.setDefaultValue(defaultValue);
        // notify about change
        mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
      }
    }
    else if (PROPERTY_GLOBAL_VARIABLE.equals(id))
    {
      GlobalVariableEntry varEntry = (GlobalVariableEntry) value;
      String variableName = varEntry.getVariableName();
      // An empty name clears the global variable; any other name is stored as a regular variable
      // name.
      item.setGlobalVariable(variableName.equals("") ? null : VariableName.newVariableName(variableName, ""));
      // Dictionary settings are copied onto the item only when overwrite is requested and a source
      // resource is given. If the variable cannot be loaded, only the name change takes effect.
      // The change event below fires in every case.
      if (varEntry.isOverwriteSettings() && varEntry.getSourceVariableResource() != null)
      {
        try
        {
          DictionaryVariable dictionaryVar = VariableFactory.getVariable(varEntry.getSourceVariableResource());
          DialogDropResourceFactory.setVariableDialogItemProperties(item, dictionaryVar);
        }
        catch (VariableFactoryException e)
        {
          // retrieval of dictionary variable failed, so we do nothing
        }
      }
      // notify about change
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_BOOKMARK.equals(id))
    {
      item.setBookmark((String) value);
      // notify about change
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else
    {
      super.setPropertyValue(id, value);
    }
  }

  private boolean isDataProviderVariable()
  {
    // Reads the variable from the dialog item, not from the element that setPropertyValue writes;
    // true only for a non-null data provider name.
    VariableName variable = ((IDialogVariableItem) mModelObject.getDialogItem()).getVariable();
    if (variable != null && variable.isDataProviderName())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
