/*
 * Holds the shared settings of one edited model dialog: root syntax, image base, resource bundle,
 * edited file and field-type names. It builds objects from those settings on demand. The dialog
 * factory and the dialog syntax are created lazily on first access and then reused, so the values
 * they depend on must be set before that first call. Model objects created here receive the
 * provider itself, and registered listeners are notified each time the field-type list is
 * replaced. Subclasses supply only the test file path.
 */
package de.dorrevia.mtext.workbench.modeldesigner.dialogitem;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.IModelDialogSetup;
import de.dorrevia.mtext.editor.ui.ModelDialogFactory;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.BevelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ComboboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.DateEditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.EditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ImageObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.LabelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ListboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.MemoObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.PushButtonObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.RadioGroupObject;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public abstract class ModelDialogFactoryProvider
{
    private MTextDocumentSyntax mRootSyntax;
    private ModelDialogFactory mModelDialogFactory;
    private final IModelDialogSetup mModelDialogSetup;
    private ModelDialogSyntax mModelDialogSyntax;
    private FolderName mImageBase;
    private IFile mEditedFile;
    private ResourceBundle mResourceBundle;

    /**
     * Starts as an empty array, so callers get no field types rather than null before
     * setFieldTypes is called.
     */
    private String[] mFieldTypes = new String[0];
    private ArrayList<FieldTypesChangedListener> mFieldTypesListeners = new ArrayList<FieldTypesChangedListener>();

    public ModelDialogFactoryProvider(IModelDialogSetup modelDialogSetup)
    {
        mModelDialogSetup = modelDialogSetup;
    }

    public MTextDocumentSyntax getRootSyntax()
    {
        return mRootSyntax;
    }

    public void setRootSyntax(MTextDocumentSyntax rootSyntax)
    {
        mRootSyntax = rootSyntax;
    }

    public String[] getFieldTypes()
    {
        return mFieldTypes;
    }

    public void setFieldTypes(String[] fieldTypes)
    {
        mFieldTypes = fieldTypes;

        // Listeners are called in registration order on each set, even when the new array equals
        // the old; a listener added twice is called twice.
        for (int i = 0; i < mFieldTypesListeners.size(); i++)
            ((FieldTypesChangedListener)mFieldTypesListeners.get(i)).fieldTypesChanged();
    }

    public void addFieldTypesListener(FieldTypesChangedListener l)
    {
        mFieldTypesListeners.add(l);
    }

    public void removeFieldTypesListener(FieldTypesChangedListener l)
    {
        // Removes only the first matching registration.
        mFieldTypesListeners.remove(l);
    }

    public IModelDialogSetup getModelDialogSetup()
    {
        return mModelDialogSetup;
    }

    /**
     * The factory takes the image base and resource bundle current at the first call; a later
     * setImageBase does not reach an existing factory, whereas setResourceBundle forwards the new
     * bundle to it.
     */
    public ModelDialogFactory getModelDialogFactory()
    {
        if (mModelDialogFactory == null)
        {
            UI ui = UI.getInstance();
            mModelDialogFactory = new ModelDialogFactory(ui.getConfiguration(), ui.getBitmapResolver(), mImageBase, ui.getDefaultModelDialogFont(), ui.getLocale(), null, null, DialogLocation.ParentCenter);
            mModelDialogFactory.setResourceBundle(mResourceBundle);
        }
        return mModelDialogFactory;
    }

    public void setModelDialogSyntax(ModelDialogSyntax modelDialogSyntax)
    {
        mModelDialogSyntax = modelDialogSyntax;
    }

    /**
     * A syntax injected through setModelDialogSyntax is kept; otherwise one is created once, which
     * requires the root syntax to be set first.
     */
    public ModelDialogSyntax getModelDialogSyntax()
    {
        if (mModelDialogSyntax == null)
            mModelDialogSyntax = createDialogSyntax();
        return mModelDialogSyntax;
    }

    protected ModelDialogSyntax createDialogSyntax()
    {
        // The new syntax is built on the root syntax and its source code, so mRootSyntax must not
        // be null here.
        ModelDialogSyntax modelDialogSyntax = new ModelDialogSyntax(
                mRootSyntax, mRootSyntax.getSourceCode());
        modelDialogSyntax.insertEckCommand();
        return modelDialogSyntax;
    }

    public FolderName getImageBase()
    {
        return mImageBase;
    }

    public void setImageBase(FolderName imageBase)
    {
        mImageBase = imageBase;
    }

    /**
     * Looked up from the UI singleton on every call rather than stored.
     */
    public IResourceProvider getResourceResolver()
    {
        UI ui = UI.getInstance();
        return ui.getResourceProvider();
    }

    /**
     * Each supported type maps to its model class, constructed with this provider; types without a
     * case yield null, and a null type throws NullPointerException from the switch.
     */
    public AbstractModelObject createModelObject(DialogFieldType type)
    {
        switch (type)
        {
            case LABEL:
                return new LabelObject(this);

            case EDITFIELD:
                return new EditFieldObject(this);

            case LISTBOX:
                return new ListboxObject(this);

            case COMBOBOX:
                return new ComboboxObject(this);

            case CHECKBOX:
                return new CheckBoxObject(this);

            case RADIOGROUP:
                return new RadioGroupObject(this);

            case PUSHBUTTON:
                return new PushButtonObject(this);

            case IMAGE:
                return new ImageObject(this);

            case DATEFIELD:
                return new DateEditFieldObject(this);

            case BEVEL:
                return new BevelObject(this);

            case MEMOFIELD:
                return new MemoObject(this);
        }

        return null;
    }

    public ResourceBundle getResourceBundle()
    {
        return mResourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle)
    {
        mResourceBundle = resourceBundle;
        if (mModelDialogFactory != null)
            mModelDialogFactory.setResourceBundle(resourceBundle);
    }

    /**
     * Each concrete provider supplies this path; it is the only abstract member.
     */
    public abstract IPath getTestFileName();

    public IFile getEditedFile()
    {
        return mEditedFile;
    }

    public void setEditedFile(IFile editedFile)
    {
        mEditedFile = editedFile;
    }
}
