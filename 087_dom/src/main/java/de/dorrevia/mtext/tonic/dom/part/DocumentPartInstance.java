/*
 * Represents one instance of a document part in the tree, adding a lazily created list of output
 * settings instances and a published data scope to the shared part-instance behaviour. Visitors
 * are sent to document-part-specific start and end callbacks. Construction goes through the nested
 * Builder, and undelete recreates the element through a builder. The scope and its scriptable
 * exist only when isLogicalDocument resolves the underlying part, directly or through a reference,
 * to a logical document. Reuse drops the output settings, so each pass adds them afresh.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.dom.PublishedDataScopeElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentPartInstance extends AbstractPartInstance<DocumentPartInstance> implements OutputSettingsInstancesHolder,
        PublishedDataScopeElement
{
    // elements *
    private List<OutputSettingsInstance> mOutputSettingsInstances;

    // calculated properties
    private PublishedDataScopeScriptable mPublishedDataScopeScriptable;

    protected DocumentPartInstance(AbstractPartInstanceParent parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitDocumentPartInstanceStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitDocumentPartInstanceEnd(this, currentResult);
    }

    public static Builder builder(AbstractPartInstanceParent parent)
    {
        return new Builder(parent);
    }

    public static final class Builder extends AbstractPartInstance.Builder<DocumentPartInstance, Builder>
    {
        protected Builder(AbstractPartInstanceParent parent)
        {
            super(parent);
        }

        @Override
        protected DocumentPartInstance createInstance()
        {
            return new DocumentPartInstance(mParent);
        }

        public Builder addOutputSettingsInstance(OutputSettingsInstance value)
        {
            // Adds straight into the instance under construction, so the list is created lazily
            // just as for an add on a finished instance.
            getBuiltInstance().addOutputSettingsInstance(value);
            return this;
        }
    }

    @Override
    public Undelete<DocumentPartInstance> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    public static final class UndeleteImpl extends AbstractPartInstance.AbstractPartInstanceUndeleteImpl<DocumentPartInstance, Builder>
    {
        protected UndeleteImpl(DocumentPartInstance element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder gets no parent here; the parent reaches the undelete base class
            // separately through the constructor.
            return DocumentPartInstance.builder(null);
        }
    }

    @Override
    public List<OutputSettingsInstance> getOutputSettingsInstances()
    {
        // Returns null when nothing was added since creation, a clear or a reuse.
        return mOutputSettingsInstances;
    }

    @Override
    public void addOutputSettingsInstance(OutputSettingsInstance outputSettingsInstance)
    {
        if (mOutputSettingsInstances == null)
        {
            mOutputSettingsInstances = new ArrayList<OutputSettingsInstance>();
        }
        mOutputSettingsInstances.add(outputSettingsInstance);
    }

    @Override
    public void clearOutputSettingsInstances()
    {
        mOutputSettingsInstances = null;
    }

    @Override
    public void reuse(boolean fragmentsChanged, ItemList<AbstractPartInstance.InstanceParam> params, boolean isDelta,
            boolean publishedDataIteration, DataChangesRecord changes)
    {
        super.reuse(fragmentsChanged, params, isDelta, publishedDataIteration, changes);
        // Runs after the base reuse, so output settings from an earlier pass are dropped and must
        // be added again.
        mOutputSettingsInstances = null;
    }

    /**
     * A DocumentPart placed directly under a DocumentPartRef never counts. A DocumentPartRef
     * counts through the part it resolves for the current dynamic data index. Any other part type
     * never counts.
     */
    private boolean isLogicalDocument()
    {
        DocumentPart part;
        if (mPart instanceof DocumentPart)
        {
            part = (DocumentPart) mPart;
            if (part.getParent() instanceof DocumentPartRef)
            {
                return false;
            }
        }
        else if (mPart instanceof DocumentPartRef)
        {
            // The reference can resolve to no part for this index, which is treated as not a
            // logical document.
            part = ((DocumentPartRef) mPart).getPart(getDynamicDataIndex());
            if (part == null)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return part.isLogicalDocument();
    }

    @Override
    public PublishedDataScope[] getScopes()
    {
        // Only a logical document opens the LOGICALDOCUMENT scope; otherwise null, not an empty
        // array, is returned.
        if (isLogicalDocument())
        {
            return new PublishedDataScope[] { PublishedDataScope.LOGICALDOCUMENT };
        }
        return null;
    }

    @Override
    public PublishedDataScopeScriptable getScriptable()
    {
        // Returns null outside logical documents. The cached scriptable stays in the field, so a
        // later logical-document call gets the same object back.
        if (isLogicalDocument())
        {
            if (mPublishedDataScopeScriptable == null)
            {
                mPublishedDataScopeScriptable = new PublishedDataScopeScriptable();
            }
            return mPublishedDataScopeScriptable;
        }
        return null;
    }
}
