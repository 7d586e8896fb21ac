/*
 * Tracks which content designer pages are in design mode and which are active, and answers
 * questions about DOM elements for the rendering layer through a DesignerContext pushed onto the
 * ContextRegistry. addContext registers that context and removeContext pops it, so the two calls
 * should be paired around the work that queries it. Each element query finds its page by comparing
 * root identity. Design-mode and forced-page-type questions search the design-mode set and may
 * fall back to a page with no root yet. Lock, read-only, source track and model-template questions
 * search only the active set, with no fallback.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplatesManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class DesignerSupport
{
    /**
     * Pages registered through setDesignModeEnabled. findDesigner searches only this set, which is
     * independent of mActiveDesigners, so a page can be in one set and not the other.
     */
    private final Set<ContentDesignerPage> mDesignModeEnabled;
    /**
     * Pages registered through activateDesigner. findActiveDesigner searches only this set, for
     * the lock, read-only, source track and model questions.
     */
    private final Set<ContentDesignerPage> mActiveDesigners;

    private boolean mIgnoreErrors;
    /**
     * Starts true, so the context reports compute-all until setNeedComputeAll(false) is called.
     */
    private boolean mNeedComputeAll = true;
    /**
     * A null or empty list means no restriction; see isRequestedOutputTargetMedium.
     */
    private List<String> mRequestedOutputTargetMedia;

    public DesignerSupport()
    {
        mDesignModeEnabled = new HashSet<>();
        mActiveDesigners = new HashSet<>();
    }
    
    /**
     * Every method of the pushed context delegates to this instance at call time, so later changes
     * to the sets and flags show up in its answers. Each call pushes a new context, and each
     * removeContext pops one.
     */
    public void addContext()
    {
        // Register hook to designer context
        ContextRegistry.getInstance().push(DesignerContext.class, new DesignerContext()
        {
            @Override
            public boolean isDesignModeEnabled(Element element)
            {
                return DesignerSupport.this.isDesignModeEnabled(element);
            }
            
            @Override
            public ImageMetadata getDataImagePlaceholderMetadata()
            {
                return new ImageMetadata(ContentDesignerPlugin.getNoImagePlaceholderURL(), 18, 18, 96.0, 96.0, true);
            }
    
            @Override
            public PageType getForcedPageType(Element element, int pageNumber)
            {
                return DesignerSupport.this.getForcedPageType(element, pageNumber);
            }
    
            @Override
            public boolean isElementLocked(Element element)
            {
                return DesignerSupport.this.isElementLocked(element);
            }
    
            @Override
            public boolean isReadOnly(Element element)
            {
                return DesignerSupport.this.isReadOnly(element);
            }
    
            @Override
            public SourceTrack getSourceTrack(Element element)
            {
                return DesignerSupport.this.getSourceTrack(element);
            }
    
            @Override
            public boolean insideModelDesigner(Element element)
            {
                return DesignerSupport.this.insideModelDesigner(element);
            }
    
            @Override
            public boolean isIgnoreErrors()
            {
                return DesignerSupport.this.isIgnoreErrors();
            }
            
            @Override
            public boolean needComputeAll()
            {
                return DesignerSupport.this.needComputeAll();
            }

            @Override
            public boolean isInsideModelEditingTemplate(Element element)
            {
                return DesignerSupport.this.isInsideModelEditingTemplate(element);
            }

            @Override
            public boolean isRequestedOutputTargetMedium(String outputTargetMedium)
            {
                return DesignerSupport.this.isRequestedOutputTargetMedium(outputTargetMedium);
            }
        });
    }
    
    protected boolean needComputeAll()
    {
        return mNeedComputeAll;
    }

    public void setNeedComputeAll(boolean needComputeAll)
    {
        mNeedComputeAll = needComputeAll;
    }

    protected boolean isIgnoreErrors()
    {
        return mIgnoreErrors;
    }
    
    public void setIgnoreErrors(boolean ignoreErrors)
    {
        mIgnoreErrors = ignoreErrors;
    }

    public boolean isRequestedOutputTargetMedium(String outputTargetMedium)
    {
        // Example: with the list [print], "print" gives true and "web" gives false; with a null or
        // empty list, any value gives true.
        return mRequestedOutputTargetMedia == null || mRequestedOutputTargetMedia.isEmpty()
            || mRequestedOutputTargetMedia.contains(outputTargetMedium);
    }

    /**
     * The list reference is stored as given, so changes the caller makes to it later affect the
     * answers.
     */
    public void setRequestedOutputTargetMedia(List<String> requestedOutputTargetMedia)
    {
        mRequestedOutputTargetMedia = requestedOutputTargetMedia;
    }
    
    public void removeContext()
    {
        ContextRegistry.getInstance().pop(DesignerContext.class);
    }

    /**
     * The page is kept in a set, so enabling it twice keeps one entry, and disabling a page that
     * is not present does nothing.
     */
    public void setDesignModeEnabled(ContentDesignerPage contentDesignerPage, boolean designModeEnabled)
    {
        if (designModeEnabled)
            mDesignModeEnabled.add(contentDesignerPage);
        else
            mDesignModeEnabled.remove(contentDesignerPage);
    }

    protected boolean isDesignModeEnabled(Element element)
    {
        // Returns early, without a search, when no page is in design mode.
        if (mDesignModeEnabled.isEmpty())
            return false;

        ContentDesignerPage designer = findDesigner(element);

        // The page's own flag is checked as well, so membership in the set alone does not make the
        // answer true.
        return designer != null && designer.isDesignModeEnabled();
    }

    /**
     * Roots are compared by identity. An exact match returns at once, even if a root-less page was
     * seen earlier. If no page matches and several pages have no root, the result is whichever of
     * them the HashSet iteration reaches last. The method returns null when there is neither a
     * match nor a root-less page.
     */
    private ContentDesignerPage findDesigner(Element element)
    {
        // A page whose root is not yet set is used if no page matches the element's root
        ContentDesignerPage fallback = null;

        for (ContentDesignerPage page : mDesignModeEnabled)
        {
            Root pageRoot = page.getRoot();

            if (pageRoot == element.getRoot())
                return page;

            if (pageRoot == null)
                fallback = page;
        }

        return fallback;
    }

    /**
     * Unlike findDesigner, this has no fallback for root-less pages, and a null element gives
     * null.
     */
    private ContentDesignerPage findActiveDesigner(Element element)
    {
        if (element != null)
        {
            for (ContentDesignerPage page : mActiveDesigners)
            {
                Root pageRoot = page.getRoot();

                if (pageRoot == element.getRoot())
                    return page;
            }
        }
        return null;
    }

    protected PageType getForcedPageType(Element element, int pageNumber)
    {
        if (mDesignModeEnabled.isEmpty())
            return null;

        ContentDesignerPage designer = findDesigner(element);

        // The forced type is looked up per page number by the matched page; without a matching
        // page there is no forced type.
        return designer == null ? null : designer.getForcedPageType(pageNumber);
    }

    public void activateDesigner(ContentDesignerPage contentDesignerPage)
    {
        mActiveDesigners.add(contentDesignerPage);
    }

    public void deactivateDesigner(ContentDesignerPage contentDesignerPage)
    {
        mActiveDesigners.remove(contentDesignerPage);
    }

    protected boolean isElementLocked(Element element)
    {
        ContentDesignerPage designer = findActiveDesigner(element);
        if (designer != null)
        {
            // The page's controller decides the lock per element; elements whose root has no
            // active page count as unlocked.
            return designer.getController().isElementLocked(element);
        }

        return false;
    }

    protected boolean isReadOnly(Element element)
    {
        ContentDesignerPage designer = findActiveDesigner(element);
        if (designer != null)
        {
            // Read-only is a property of the whole page; the element only selects which page is
            // asked.
            return designer.getController().isReadOnly();
        }

        return false;
    }

    protected SourceTrack getSourceTrack(Element element)
    {
        ContentDesignerPage designer = findActiveDesigner(element);
        // Null when no active page owns the element's root.
        return designer == null ? null : designer.getContentDesigner().getSourceTrack();
    }

    protected boolean insideModelDesigner(Element element)
    {
        ContentDesignerPage designer = findActiveDesigner(element);
        if (designer != null)
        {
            IFile file = designer.getController().getCurrentFile();
            try
            {
                // The file must both exist and be a model file; a CoreException from this check is
                // treated as not inside a model designer.
                return file.exists() && ContentDesigner.isModelFile(file);
            }
            catch (CoreException e)
            {
                return false;
            }
        }
        else
            return false;
    }

    public boolean isInsideModelEditingTemplate(Element element)
    {
        // The model-file check runs first, and the page is then looked up again to reach its
        // template manager; the null check covers a page deactivated between the two lookups.
        if (insideModelDesigner(element))
        {
            ContentDesignerPage designer = findActiveDesigner(element);
            if (designer != null)
            {
                ModelEditingTemplatesManager editManager = designer.getController().getModelEditingTemplatesManager();

                return editManager.isInsideModelEditingTemplate(element);
            }
        }

        return false;
    }
}
