/*
 * Adds a new model object to a dialog container at the given bounds. When the container's root is
 * MTextDocumentSyntax, it also writes placeholder entries into every available translation file
 * for the translatable properties of the element and all of its children. execute updates the
 * object's local variable once and then calls redo. redo sets the bounds, adds the object, creates
 * translations and shows the property editor. undo only removes the object, so the translation
 * entries and assigned resource keys stay in place. selectAddedObject is a separate call that
 * selects the new edit part afterwards.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;

public class CreateCommand extends Command
{
    private final ModelDialogContainerObject mParent;
    private final Rectangle mBounds;
    private final AbstractModelObject mCreatedObject;
    /**
     * May be null, in which case the local-variable update in execute is skipped.
     */
    private final ModelDialogSyntax mDialogSyntax;
    
    public CreateCommand(ModelDialogContainerObject parent, AbstractModelObject createdObject, Rectangle bounds, ModelDialogSyntax dialogSyntax)
    {
        // The created object must be non-null because the label is built from its display name.
        super(Messages.format("CreateCommand.CAPTION", createdObject.getDisplayName()));
        mParent = parent;
        mCreatedObject = createdObject;
        mBounds = bounds;
        mDialogSyntax = dialogSyntax;
    }
    
    @Override
    public void execute()
    {
        if (mDialogSyntax != null)
        {
            // Done only in execute, not in redo, so a redo after undo keeps the variable chosen
            // the first time.
            mCreatedObject.updateLocalVariable(mDialogSyntax);
        }
        
        redo();
    }
    
    @Override
    public void redo()
    {
        mCreatedObject.setBounds(mBounds);
        mParent.add(mCreatedObject, true);
        // Runs on every redo. Properties that already carry a resource key keep it, and only keys
        // missing from a file get new entries.
        createDefaultTranslation();
        CommonPlugin.showAndFocusPropertyEditor();
    }    

    private void createDefaultTranslation()
    {
        ISyntaxElement element = mCreatedObject.getElement();
        IRootSyntaxElement rootSyntax = mParent.getRootSyntax();
        // Only models rooted in MTextDocumentSyntax get translations; the cast to that type in the
        // recursive overload depends on this check.
        if (rootSyntax instanceof MTextDocumentSyntax)
        {
            createDefaultTranslation((ISyntaxElement) element);
        }
    }
    @Override
    public void undo()
    {
        // Removes the object from its parent only; property values rewritten with resource keys
        // are left as they are.
        mParent.remove(mCreatedObject);
    }
    
    public void selectAddedObject(EditPartViewer viewer)
    {
        if (this.mCreatedObject == null || viewer == null)
            return;
        
        // The edit part is looked up by its model object; nothing is selected if it is absent or
        // not selectable.
        Object editpart = viewer.getEditPartRegistry().get(mCreatedObject);
        
        viewer.flush();
        if (editpart != null && editpart instanceof EditPart)
        {
            if (((EditPart) editpart).isSelectable())
            {
                viewer.select((EditPart) editpart);
            }
        }
    }
    
    private void createDefaultTranslation(ISyntaxElement element)
    {
        // Property names are registered per element class. A class without an entry skips the
        // translation work, but its children are still visited below.
        String[] properties = (String[]) CommonPlugin.TRANSLATABLE.get(element.getClass());
        IRootSyntaxElement rootSyntax = mParent.getRootSyntax();
        if (properties != null)
        {
            // Passed to every key allocation for this element, across all properties and locales.
            HashSet<String> addedKeys = new HashSet<String>();
            DocumentName modelName = ((MTextDocumentSyntax) rootSyntax).getDocumentName();
            List<Locale> translations;
            try
            {
                // If the translations cannot be listed, an error is shown and the method returns,
                // so this element's children are skipped too.
                translations = CommonPlugin.getInstance().getAvailableTranslations(modelName);
            }
            catch (CoreException e1)
            {
                CommonPlugin.errorMessage(this.getClass(), Messages
                        .getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"),
                        e1.getLocalizedMessage());
                return;
            }
            for (Locale locale : translations)
            {
                IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(modelName, locale);
                try
                {
                    InternationalLabelList list = new InternationalLabelList();
                    // A missing file starts from an empty list, and updateTranslationFile then
                    // writes the list to it.
                    if (file.exists())
                    {
                        ModelResourceBundle bundle = CommonPlugin.getInstance().readResourceBundle(file, locale);
                        list.load(bundle);
                    }
                    for (String property : properties)
                    {
                        Object value = element.getPropertyValue(property);
                        if (value != null)
                        {
                            InternationalLabel label = new InternationalLabel(value.toString());
                            String resourceKey = label.getResourceKey();
                            // A value without a resource key gets a new key, which is written back
                            // into the property. For example, the first locale assigns a key to
                            // "Name", and the second locale reads the updated value and reuses
                            // that key.
                            if (resourceKey == null)
                            {
                                resourceKey = CommonPlugin.getInstance().getFreeTranslationResourceKey(rootSyntax, addedKeys);
                                label.setResourceKey(resourceKey);
                                element.setPropertyValue(property, label.toString());
                            }
                            // Existing entries keep their translations; only a missing key gets
                            // the default text, formatted as still to be translated.
                            if (!list.containsKey(resourceKey))
                            {
                                list.add(new InternationalLabel(resourceKey, CommonPlugin.formatToBeTranslatedLabel(label
                                        .getDefaultValue())));
                            }
                        }
                    }
                    CommonPlugin.getInstance().updateTranslationFile(new NullProgressMonitor(), file, list);
                }
                catch (IOException e)
                {
                    CommonPlugin.errorMessage(this.getClass(), Messages
                            .getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"),
                            e.getLocalizedMessage());
                }
                catch (CoreException e)
                {
                    CommonPlugin.errorMessage(this.getClass(), Messages
                            .getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"),
                            e.getLocalizedMessage());
                }
            }
        }
        // Recurses into every child whether or not this element had translatable properties; each
        // child call re-reads the translation files.
        for (int i = 0; i < element.getChildCount(); i++)
        {
            createDefaultTranslation(element.getChild(i));
        }
    }
}
