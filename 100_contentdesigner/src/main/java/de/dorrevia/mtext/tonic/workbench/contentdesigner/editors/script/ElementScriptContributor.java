/*
 * Base for script contributors tied to one document element, which it keeps and uses for the
 * source, the resource base and the edit permission. Subclasses supply the descriptions and the
 * property script. The process method turns the result of setting a script into an edit: a
 * returned Operation runs through the content designer controller, null means there is nothing to
 * run, and any other object is rejected. The nested factory matches any Element and offers a
 * lookup of the nearest enclosing Translation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

public abstract class ElementScriptContributor<E extends Element> extends CommonScriptContributor
{
    public static interface IContributorContext
    {
        boolean processedReference(String reference);

        void addProcessedReference(String reference);
    }

    protected final E mElement;

    public static abstract class Factory<E extends Element> implements CommonScriptContributor.Factory<E>
    {
        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof Element;
        }

        protected Translation getTranslation(Element element)
        {
            Element temp = element;

            // Walks up the parent chain and returns the first Translation it meets, which may be
            // the element itself. The loop stops at the first element without a parent without
            // testing it, so the root is never returned, and null comes back when no Translation
            // lies below the root.
            while (temp.getParent() != null)
            {
                if (temp instanceof Translation)
                {
                    return (Translation) temp;
                }

                temp = temp.getParent();
            }

            return null;
        }
    }

    protected ElementScriptContributor(E element)
    {
        mElement = element;
    }

    protected String getRef()
    {
        TonicDOMUtils.ElementOwner owner = TonicDOMUtils.getElementOwner(mElement);

        // A URI is returned only when an owner exists, it has a part reference and that reference
        // was resolved; in every other case the result is null.
        if (owner != null && owner.mPartRef != null && owner.mResolvedUri != null)
        {
            return owner.mResolvedUri;
        }

        return null;
    }

    @Override
    public Object getSource()
    {
        return mElement;
    }

    @Override
    public abstract String getObjectDescription();

    @Override
    public abstract String getContributorDisplayId();

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController, String jsNewContent)
            throws OperationFailedException
    {
        Object setScriptResult = scriptContribution.setScript(jsNewContent);

        // A null result means the contribution needed no operation of its own, so nothing is
        // executed.
        if (setScriptResult != null)
        {
            if (setScriptResult instanceof Operation)
            {
                Operation op = (Operation) setScriptResult;
                contentDesignerController.executeOperation(op);
            }
            else
            {
                throw new NotImplementedException("handling of setScriptResult object is not implemented",
                    "handling of setScriptResult object is not implemented");
            }
        }
    }

    @Override
    public FolderName getBase()
    {
        return mElement.getRoot().getBase();
    }

    @Override
    public boolean canBeEdited()
    {
        // The cast requires the element to be an AbstractElement, and the permission is checked
        // against the user roles of the current context.
        return ((AbstractElement) mElement).canBeEdited(UserRolesContext.getUserRolesFromContext());
    }

    public E getElement()
    {
        return mElement;
    }
}
