/*
 * Wraps an ExtensionDef element as a designer tree object and decides where it may be edited,
 * which children it accepts and which reference root it reports. isEditable looks for an enclosing
 * ModelObject, and both locking methods ask the reference root of the direct parent.
 * getReferencedRoot instead follows the extension back to its first original and resolves it
 * through the designer page's object tree. canBeEdited narrows the inherited answer while a
 * model-editing context is active.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplateContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class ExtensionDefObject extends AbstractElementObject<ExtensionDef> implements ILockableAbstractPartObject
{
    /**
     * Message key, not display text; getObjectName resolves it through Messages on each call.
     */
    private static final String OBJECT_LABEL = "ExtensionDef.Label";

    public ExtensionDefObject(ExtensionDef element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.ExtensionDefObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    protected String getObjectName()
    {
        return Messages.getString(OBJECT_LABEL);
    }
    
    /**
     * Climbs from the parent and stops at the nearest ModelObject; the result is true only if that
     * model has a parent itself, e.g. chain def -> model -> container gives true, def -> model
     * with no parent gives false, and no ModelObject ancestor at all gives false.
     */
    public boolean isEditable()
    {
        // extension def. can only be edited if we are in designer content...
        AbstractObject parent = getParent();
        while (parent != null)
        {
            if (parent instanceof ModelObject)
            {
                // ... but not if the model is the root
                if (parent.getParent() != null)
                    return true;
                else
                    return false;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // The ExtensionDef element makes the compatibility decision; if either element is missing,
        // or the child is null, the child is refused.
        if (getElement() != null && child != null && child.getElement() != null)
            return getElement().isChildCompatible(child.getElement());
        else
            return false;
    }

    @Override
    public IReferenceObject getReferencedRoot()
    {
        if (mElement.getExtension() != null)
        {
            // determine the original extension - from which this extension
            // def. has been inserted - and return the root element to which
            // this extension belongs
            Element originalExtension = (Element) mElement.getExtension().getFirstOriginalExtension();
            Element originalExtensionParent = originalExtension.getParent();
            // The original extension's parent is looked up as a tree object below the page root,
            // and the root is taken from that object's own parent, one level higher; any missing
            // link falls through to the inherited root.
            AbstractObject rootObject = mEditor.getDesignerPage().getRootObject();
            if (rootObject != null)
            {
                AbstractObject originalExtensionParentObject = rootObject.findByElement(originalExtensionParent);
                if (originalExtensionParentObject != null)
                {
                    AbstractObject parent = originalExtensionParentObject.getParent();
                    if (parent != null)
                    {
                        return parent.getReferencedRoot();
                    }
                }
            }
        }
        return super.getReferencedRoot();
    }

    /**
     * Returns the surrounding element reference object.
     * 
     * @return reference object, can be <code>null</code>.
     */
    private IReferenceObject getExtensionDefReferenceRoot()
    {
        // Unlike getReferencedRoot, this uses the direct parent's root without following the
        // original extension; both locking methods rely on it.
        AbstractObject parent = getParent();
        if (parent != null)
        {
            return parent.getReferencedRoot();
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isLocked()
    {
        // Locked only when the surrounding root is lockable, locked and not overriding locking
        // visibility; a non-lockable or null root counts as unlocked.
        IReferenceObject referencedRoot = getExtensionDefReferenceRoot();
        if (referencedRoot instanceof ILockableAbstractPartObject)
        {
            ILockableAbstractPartObject lockable = (ILockableAbstractPartObject) referencedRoot;
            if (lockable.isLocked() && !lockable.isLockingVisibilityOverride())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isLockingVisibilityOverride()
    {
        // Uses the same surrounding root as isLocked and defaults to false when that root is not
        // lockable.
        IReferenceObject referencedRoot = getExtensionDefReferenceRoot();
        if (referencedRoot instanceof ILockableAbstractPartObject)
        {
            return ((ILockableAbstractPartObject)referencedRoot).isLockingVisibilityOverride();
        }
        return false;
    }
    
    @Override
    public boolean canBeEdited()
    {
        // This can only turn an editable answer into false; a false from the superclass is
        // returned unchanged.
        boolean canBeEdited = super.canBeEdited();
        
        if (canBeEdited)
        {
            // The context is fetched from the ContextRegistry singleton on each call, so the
            // result follows the model-editing state registered at that moment.
            ModelEditingTemplateContext modelEditingTemplateContext = (ModelEditingTemplateContext) ContextRegistry.getInstance().get(ModelEditingTemplateContext.class);
            if (modelEditingTemplateContext != null && modelEditingTemplateContext.isActive())
            {
                // In model editing mode, an extension def. whose extension
                // belongs to the model editing target part cannot be edited.
                ExtensionDef extensionDef = getElement();
                Extension firstOriginalExtension = extensionDef.getFirstOriginalExtension();
                // The first original extension takes precedence over the directly attached one, so
                // an inserted def is judged by where its original lives.
                Extension extension = (firstOriginalExtension != null)?firstOriginalExtension:extensionDef.getExtension();
                if (extension != null && extension.getParent().equals(modelEditingTemplateContext.getModelEditingTargetPartRef()))
                {
                    canBeEdited = false;
                }
            }
        }
        return canBeEdited;
    }
}
