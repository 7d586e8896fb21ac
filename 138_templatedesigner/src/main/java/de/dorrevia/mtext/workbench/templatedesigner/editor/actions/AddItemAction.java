/*
 * Adds new items to the designer tree, either inside the selected object or beside it. run first
 * gets the item type, either a preset value or the choice from a type dialog whose buttons follow
 * the allow flags. canContinue then asks for whatever that type needs: model or include resources,
 * or an insertion point rules file. For model and include items one object is created and notified
 * per chosen name, and every other type creates a single object. Each enabled run ends by clearing
 * the chosen names and the rules name, so the next run starts fresh.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ModelDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.dialogs.TemplateElementTypeDialog;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;

/**
 * Action for adding items to the document template.
 */
public class AddItemAction extends AbstractAddItemAction
{
    /**
     * Wizard offered in the resource dialog, but only when models are the single allowed type; see
     * getWizardId.
     */
    private static final String MODEL_WIZARD_ID = "de.dorrevia.tools.mtext.modeldesigner.wizards.ModelDesignerNewWizard";
    /**
     * Wizard offered in the insertion point rules dialog.
     */
    private static final String MIPR_WIZARD_ID  = "de.dorrevia.mtext.workbench.modeldesigner.InsertionPointRulesWizard";

    /**
     * Becomes true once getItemType took the type from its dialog; run then clears the type after
     * use, so the dialog opens again on the next run.
     */
    private boolean                   mItemTypeSet            = false;
    /**
     * Item type for the next run; when null, getItemType asks the user.
     */
    private DocumentTemplateItemType  mDocumentTemplateItemType;
    /**
     * Names chosen in canContinue for model and include items; run creates one object for each
     * entry.
     */
    private DocumentName[]            mDocumentNames;
    /**
     * These three flags and mIsSwitchObject are passed to the item type dialog to set up its
     * buttons.
     */
    private boolean                   mAllowInsertElseObject;
    private boolean                   mAllowInsertCaseObject;
    private boolean                   mAllowInsertCaseDefaultObject;
    private boolean                   mIsSwitchObject;

    /**
     * Gathers the input a type needs and reports whether run may create objects. Model items
     * accept only model resources, and include items accept models, documents and templates; both
     * need at least one chosen name. Insertion point items need a non-empty rules file name. Any
     * other type continues, except null, which getItemType returns when its dialog was cancelled.
     */
    protected boolean canContinue(DocumentTemplateItemType itemType)
    {
        if (DocumentTemplateItemType.MODEL.equals(itemType))
        {
            mDocumentNames = selectResource(new WorkbenchResourceType[] { WorkbenchResourceType.MODEL });
            if ((mDocumentNames != null) && (mDocumentNames.length > 0))
                return true;
            return false;
        }
        else if (DocumentTemplateItemType.INSERTION_POINT.equals(itemType))
        {
            mRulesResourceName = selectIPRulesResource();
            return !StringUtilities.isEmpty(mRulesResourceName);
        }
        else if (DocumentTemplateItemType.INCLUDE.equals(itemType))
        {
            mDocumentNames = selectResource(new WorkbenchResourceType[] { WorkbenchResourceType.MODEL, WorkbenchResourceType.DOCUMENT,
                    WorkbenchResourceType.TEMPLATE });
            if ((mDocumentNames != null) && (mDocumentNames.length > 0))
                return true;
            return false;
        }
        return (itemType != null);
    }

    /**
     * Lets the user pick an insertion point rules file from the edited file's project. The file
     * name is returned only when the dialog ends with OK and its first result is a resource. An
     * empty result or a cancel gives null, which canContinue treats as stop.
     */
    private String selectIPRulesResource()
    {
        IProject project = getEditedFile().getProject();
        ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(project, WorkbenchResourceType.INSERTION_POINT_RULES);
        WorkspaceFileDialog dialog = new WorkspaceFileDialog(getShell(), filter, "", false, false, MIPR_WIZARD_ID);
        if (dialog.open() == Window.OK)
        {
            Object[] selection = dialog.getResult();
            if ((selection.length > 0) && (selection[0] instanceof IResource))
                return dialog.getResourceFileName();
        }
        return null;
    }

    /**
     * Returns a preset type without showing a dialog; otherwise it opens the type dialog and keeps
     * the choice. Cancelling leaves the type null.
     */
    protected DocumentTemplateItemType getItemType()
    {
        if (mDocumentTemplateItemType == null)
        {
            TemplateElementTypeDialog dialog = new TemplateElementTypeDialog(getShell());
            dialog.setTitle(Messages.getString("TitleItemType"));
            dialog.setElseButtonEnabled(mAllowInsertElseObject);
            dialog.setCaseButtonEnabled(mAllowInsertCaseObject);
            dialog.setCaseDefaultButtonEnabled(mAllowInsertCaseDefaultObject);
            dialog.setIsSwitchObject(mIsSwitchObject);
            if (dialog.open() == Window.OK)
            {
                mDocumentTemplateItemType = dialog.getDocumentTemplateItemType();
                mItemTypeSet = true;
            }
        }
        return mDocumentTemplateItemType;
    }

    /**
     * Presets the type so that run skips the type dialog; this setter does not touch mItemTypeSet.
     */
    public void setDocumentTemplateItemType(DocumentTemplateItemType documentTemplateItemType)
    {
        mDocumentTemplateItemType = documentTemplateItemType;
    }

    /**
     * Run the action.
     */
    @Override
    public void run()
    {
        if (isEnabled())
        {
            DocumentTemplateItemType itemType = getItemType();
            if (canContinue(itemType))
            {
                AbstractDesignerObject selectedObject = (AbstractDesignerObject)getSelectedObject();
                AbstractDesignerObject createdObject = null;
                // The class of the new object is looked up by item type in the inherited map.
                Class childClass = CONTENT_ELEMENT_CLASSES.get(itemType);
                // A selected object that can hold children receives the new item inside it.
                // Otherwise the item goes into the selected object's parent, beside it, and when
                // there is no parent nothing is created.
                if (selectedObject.canHaveChildren())
                {
                    if (DocumentTemplateItemType.MODEL.equals(itemType) || DocumentTemplateItemType.INCLUDE.equals(itemType))
                    {
                        // One object per chosen name, and the last argument is true only for the
                        // last one; for three names the calls pass false, false, true.
                        for (int i = 0; i < mDocumentNames.length; i++)
                        {
                            DocumentName name = mDocumentNames[i];
                            createdObject = createDesignerObject(selectedObject, childClass, null, false);
                            // The name is stored after its object is created and before that
                            // object's notification, then replaced in the next pass.
                            mCreatedDocumentName = name;
                            notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, i == (mDocumentNames.length - 1));
                        }
                    }
                    else
                    {
                        createdObject = createDesignerObject(selectedObject, childClass, null, false);
                        notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, true);
                    }
                }
                else
                {
                    AbstractDesignerObject parent = selectedObject.getParent();
                    if (parent != null)
                    {
                        if (DocumentTemplateItemType.MODEL.equals(itemType) || DocumentTemplateItemType.INCLUDE.equals(itemType))
                        {
                            for (int i = 0; i < mDocumentNames.length; i++)
                            {
                                DocumentName name = mDocumentNames[i];

                                createdObject = createDesignerObject(parent, childClass, selectedObject, false);
                                mCreatedDocumentName = name;
                                notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, i == (mDocumentNames.length - 1));
                                // The object just created becomes the sibling for the next one, so
                                // each new object is positioned relative to its predecessor rather
                                // than to the original selection.
                                selectedObject = createdObject;
                            }
                        }
                        else
                        {
                            createdObject = createDesignerObject(parent, childClass, selectedObject, false);
                            notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, true);
                        }
                    }
                }
            }
            // This reset runs even when canContinue refused, so a cancelled dialog leaves no names
            // or rules file for the next run.
            if (mItemTypeSet)
                mDocumentTemplateItemType = null;
            mDocumentNames = null;
            mCreatedDocumentName = null;
            mRulesResourceName = null;
        }
    }

    /**
     * @param allowInsertElseObject
     *            the allowInsertElseObject to set
     */
    public void setAllowInsertElseObject(boolean allowInsertElseObject)
    {
        mAllowInsertElseObject = allowInsertElseObject;
    }

    public boolean getAllowInsertElseObject()
    {
        return mAllowInsertElseObject;
    }

    public void setAllowInsertCaseObject(boolean allowInsertCaseObject)
    {
        mAllowInsertCaseObject = allowInsertCaseObject;
    }

    public boolean isAllowInsertCaseDefaultObject()
    {
        return mAllowInsertCaseDefaultObject;
    }

    public void setAllowInsertCaseDefaultObject(boolean allowInsertCaseDefaultObject)
    {
        mAllowInsertCaseDefaultObject = allowInsertCaseDefaultObject;
    }

    public boolean isAllowInsertCaseObject()
    {
        return mAllowInsertCaseObject;
    }

    public boolean isIsSwitchObject()
    {
        return mIsSwitchObject;
    }

    public void setIsSwitchObject(boolean isSwitchObject)
    {
        mIsSwitchObject = isSwitchObject;
    }

    /**
     * Selects the resources to be added.
     *
     * @param allowedResourceTypes
     *            allowed resource types (filter)
     * @return document names of the selected resources, or <code>null</code> if the dialog was cancelled
     */
    private DocumentName[] selectResource(WorkbenchResourceType[] allowedResourceTypes)
    {
        IFile editedFile = getEditedFile();
        IContainer editedFileContainer = editedFile.getParent();
        IProject project = getEditedFile().getProject();
        // The dialog starts in the edited file's folder and offers only the allowed types from the
        // project. It can return several names, and run makes a separate item for each.
        ResourceTypeFileDialogFilter filter = new ModelDialogFilter(project, false, allowedResourceTypes);
        String wizardId = getWizardId(allowedResourceTypes);
        WorkspaceFileDialog dialog = new WorkspaceFileDialog(getShell(), filter, "", false, true, wizardId, editedFileContainer);
        if (dialog.open() == Window.OK)
            return dialog.getResourceNames();
        return null;
    }

    /**
     * Only a single allowed type of MODEL yields a wizard id; the three-type include filter and
     * any other single type get null.
     */
    private String getWizardId(WorkbenchResourceType[] allowedTypes)
    {
        if (allowedTypes.length == 1)
        {
            switch (allowedTypes[0])
            {
                case MODEL:
                    return MODEL_WIZARD_ID;
                default:
                    break;
            }
        }
        return null;
    }
}
