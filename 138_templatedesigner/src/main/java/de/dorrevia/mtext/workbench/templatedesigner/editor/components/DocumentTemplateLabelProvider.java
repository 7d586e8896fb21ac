/*
 * Supplies tree icons and labels for template designer objects. getImage walks an instanceof chain
 * to pick a small or large icon path and loads it through the plugin, and it returns null for
 * types it does not know. getText labels the template root with the edited file's name and other
 * designer objects with their generated description, falling back to a localized caption for the
 * type. Listener registration is ignored and isLabelProperty is always false, so this provider
 * never itself asks a viewer to refresh labels.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseDefaultObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElseBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionThenBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.IncludeObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.InsertionPointObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.LoopObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SetObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SwitchObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.WithObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class DocumentTemplateLabelProvider implements ILabelProvider {

    /**
     * File whose name labels the DocumentTemplateObject root, whatever that object's description
     * is.
     */
    private IFile mEditedFile;
    private boolean mUseLargeIcons = false;
    
    public DocumentTemplateLabelProvider(IFile editedFile, boolean useLargeIcons) {
        mEditedFile = editedFile;
        mUseLargeIcons = useLargeIcons;
    }
    
    public Image getImage(Object element) {
        
        String imagePath = null;
        
        // The first matching branch wins, so if one of these types extends another, moving the
        // earlier check changes which icon the subtype gets.
        if ( element instanceof LoopObject )
        {
            imagePath = mUseLargeIcons ? "icons/loop_big.gif" : "icons/loop.gif" ;
        }
        else if ( element instanceof ConditionObject )
        {
            imagePath = mUseLargeIcons ? "icons/condition_big.gif" : "icons/condition.gif" ;
        }
        else if ( element instanceof SetObject )
        {
            imagePath = mUseLargeIcons ? "icons/setVar_big.gif" : "icons/setVar.gif" ;
        }
        else if ( element instanceof WithObject )
        {
            imagePath = mUseLargeIcons ? "icons/with_big.gif" : "icons/with.gif" ;
        }
        else if ( element instanceof ModelObject )
        {
            imagePath = mUseLargeIcons ? "icons/mtextModel_big.gif" : "icons/mtextModel.gif" ;
        }
        else if ( element instanceof DocumentTemplateObject )
        {
            imagePath = mUseLargeIcons ? "icons/dynamicDocumentTemplate_big.gif" : "icons/dynamicDocumentTemplate.gif" ;
        }
        else if ( element instanceof ConditionThenBlockObject )
        {
            imagePath = mUseLargeIcons ? "icons/condition_then_big.gif" : "icons/condition_then.gif" ;
        }
        else if ( element instanceof ConditionElseBlockObject )
        {
            imagePath = mUseLargeIcons ? "icons/condition_else_big.gif" : "icons/condition_else.gif" ;
        }
        else if ( element instanceof InsertionPointObject )
        {
            imagePath = mUseLargeIcons ? "icons/insertion_point_big.gif" : "icons/insertion_point.gif" ;
        }
        else if ( element instanceof IncludeObject )
        {
            // Includes of a model and of a document get different icons; this assumes
            // getIncludeFile() is not null.
            if ( ((IncludeObject)element).getIncludeFile().isModelName() ) {
                imagePath = mUseLargeIcons ? "icons/includedModel_big.gif" : "icons/includedModel.gif" ;
            }
            else {
                imagePath = mUseLargeIcons ? "icons/includedDocument_big.gif" : "icons/includedDocument.gif" ;
            }
        }
        else if ( element instanceof SwitchObject )
        {
            // Switch, case and default reuse the condition, then and else icons.
            imagePath = mUseLargeIcons ? "icons/condition_big.gif" : "icons/condition.gif" ;                        
        }
        else if ( element instanceof CaseObject )
        {
            imagePath = mUseLargeIcons ? "icons/condition_then_big.gif" : "icons/condition_then.gif" ;
        }
        else if ( element instanceof CaseDefaultObject )
        {
            imagePath = mUseLargeIcons ? "icons/condition_else_big.gif" : "icons/condition_else.gif" ;
        }
        
        // A null path means no icon, rather than a lookup for a missing image.
        return imagePath == null ? null : TemplateDesignerPlugin.getImage(imagePath);

    }

    public String getText(Object element) {
        
        if ( element instanceof DocumentTemplateObject )
        {
            // The root is always named after the edited file.
            String name = mEditedFile.getName().toString();
            return name;
        }
        else if ( element instanceof AbstractDesignerObject )
        {
            String description = ((AbstractDesignerObject)element).generateDescription();
            String elementCaption = "";
    
            if ( element instanceof LoopObject )
            {
                elementCaption = Messages.getString("ContentItemLoop");
            }
            else if ( element instanceof ConditionObject )
            {
                elementCaption = Messages.getString("ContentItemCondition");
            }
            else if ( element instanceof SetObject )
            {
                elementCaption = Messages.getString("ContentItemSet");
            }
            else if ( element instanceof WithObject )
            {
                elementCaption = Messages.getString("ContentItemWith");
            }
            else if ( element instanceof ModelObject )
    		{
            	elementCaption = Messages.getString("ContentItemModel");
    		}
            else if ( element instanceof ConditionElseBlockObject )
            {
                // The else, then and insertion point captions are lowercased; the other captions
                // are used as the messages return them.
                elementCaption = Messages.getString("ContentItemElse").toLowerCase();
            }
            else if ( element instanceof ConditionThenBlockObject )
            {
                elementCaption = Messages.getString("ContentItemThen").toLowerCase();
            }
            else if ( element instanceof InsertionPointObject )
            {
                elementCaption = Messages.getString("InsertionPoint").toLowerCase();
            }
            else if ( element instanceof IncludeObject)
            {
                elementCaption = Messages.getString("ContentItemInclude");
            }
            else if ( element instanceof SwitchObject)
            {
                elementCaption = Messages.getString("ContentItemSwitch");
            }
            else if ( element instanceof CaseObject )
            {
                elementCaption = Messages.getString("ContentItemCase");
            }
            else if ( element instanceof CaseDefaultObject)
            {
                elementCaption = Messages.getString("ContentItemCaseDefault");
            }

            // The description takes priority; for example, a LoopObject with an empty description
            // shows the "ContentItemLoop" message. A designer subtype matched by no branch and
            // having no description gets "".
            return StringUtilities.isEmpty(description) ? elementCaption : description;
            
        }
        else
        {
            // Elements that are not designer objects get an empty label rather than null.
            return "";
        }
        
    }

    /**
     * Listeners are not stored, so label change events are never fired.
     */
    public void addListener(ILabelProviderListener listener) {
        

    }

    /**
     * Holds no resources of its own to release.
     */
    public void dispose() {
        
    }

    /**
     * Property changes never require a relabel through this provider.
     */
    public boolean isLabelProperty(Object element, String property) {
        
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
        
        

    }

	public boolean isUseLargeIcons() {
		return mUseLargeIcons;
	}

}
