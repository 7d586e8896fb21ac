/*
 * Holds whether the content designer is editing a model editing template, along with the targeted
 * part reference and the template path, and answers questions about elements against that state.
 * activate sets all three fields and deactivate clears them, so the getters return null while the
 * context is inactive. Element checks walk parent links up to the targeted part reference.
 * Document names come from the nearest part that carries a URI, falling back to the template path.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ModelEditingTemplateContext implements Context
{
    private boolean mActive;

    private PartRef mPartRef;

    private String mTemplatePath;

    public ModelEditingTemplateContext()
    {
        mActive = false;
    }

    public boolean isActive()
    {
        return mActive;
    }

    public void activate(PartRef aPartRef, String aTemplatePath)
    {
        mActive = true;
        mPartRef = aPartRef;
        mTemplatePath = aTemplatePath;
    }

    public void deactivate()
    {
        mActive = false;
        mPartRef = null;
        mTemplatePath = null;
    }

    public PartRef getModelEditingTargetPartRef()
    {
        return mPartRef;
    }

    /**
     * Returns the path of the template to edit.
     */
    public String getTemplatePath()
    {
        return mTemplatePath;
    }

    public IFile getTemplateFile() {
        // The template path is turned into a workspace path, and the returned handle may point to
        // a file that does not exist yet.
        IPath filePath = PathUtil.fromDocumentName(mTemplatePath, null);
        return ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
    }

    public boolean isInsideModelEditingTemplate(Element aElement)
    {
        // Walks up the parents, adding one for each ExtensionDef and subtracting one for each
        // other PartRef. Reaching the targeted PartRef returns true only when the count is
        // positive. For example, an element under an ExtensionDef under the target gives 1 and
        // true, while an element directly under the target gives 0 and false.
        if (mActive)
        {
            int extensionLevel = 0;
            while (aElement != null)
            {
                AbstractElement parent = (AbstractElement)aElement.getParent();
                if (parent instanceof PartRef)
                {
                    if (parent.equals(mPartRef))
                    {
                        return extensionLevel > 0;
                    } else {
                        extensionLevel--;
                    }
                }
                if (parent instanceof ExtensionDef) {
                    extensionLevel++;
                }
                aElement = parent;
            }
            // An element with no targeted PartRef among its ancestors counts as inside the
            // template.
            return true;
        }

        return false;
    }

    public DocumentName getEditingTemplateName()
    {
        return DocumentName.fromPath(mTemplatePath);
    }

    public DocumentName getReferencedDocumentName(AbstractPart aPart)
    {
        while (aPart != null)
        {
            if (aPart instanceof PartRef)
            {
                String resolvedUri = ((PartRef)aPart).getUri();
                if (Utils.isNotEmpty(resolvedUri))
                {
                    return DocumentName.fromPath(resolvedUri);
                }
            }
            if (aPart instanceof Part)
            {
                String resolvedUri = ((Part)aPart).getResolvedUri();
                if (Utils.isNotEmpty(resolvedUri))
                {
                    return DocumentName.fromPath(resolvedUri);
                }
            }
            aPart = ElementFinder.getParentAbstractPart(aPart.getParent());
        }
        return getEditingTemplateName();
    }
}
