/*
 * A part instance for document parts. It is built through its Builder for a given parent and keeps
 * a lazily created list of output settings instances. Visitor start and end calls go to the
 * document-part hooks of the visitor. It takes part in published-data scoping only when its part
 * resolves to a logical document; in that case it reports the LOGICALDOCUMENT scope and a
 * scriptable that is created once and then reused. Calling reuse or clearOutputSettingsInstances
 * drops the output settings list, so callers must add entries again afterwards.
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

public class DocumentPartInstance extends AbstractPartInstance<DocumentPartInstance> implements
	OutputSettingsInstancesHolder, PublishedDataScopeElement
{
    /**
     * Restores a deleted document part instance. The builder it creates starts with a null parent,
     * and the parent passed to the constructor is handed to the superclass.
     */
    public static final class UndeleteImpl extends
	    AbstractPartInstanceUndeleteImpl<DocumentPartInstance, Builder>
    {

	protected UndeleteImpl(DocumentPartInstance element, Element parent)
	{
	    super(element, parent);
	}

	@Override
	protected Builder createBuilder()
	{
	    return DocumentPartInstance.builder(null);
	}

    }

    public static final class Builder extends AbstractPartInstance.Builder<DocumentPartInstance,
	    DocumentPartInstance.Builder>
    {

	protected Builder(AbstractPartInstanceParent parent)
	{
	    super(parent);
	}

	@Override
	protected DocumentPartInstance createInstance()
	{
	    return new DocumentPartInstance((AbstractPartInstanceParent) mParent);
	}

	/**
	 * Adds the entry straight to the instance under construction, so the list is filled before
	 * build finishes.
	 */
	public Builder addOutputSettingsInstance(OutputSettingsInstance value)
	{
	    this.getBuiltInstance().addOutputSettingsInstance(value);
	    return this;
	}

    }

    /**
     * Stays null until the first add, and is reset to null by clear and by reuse. Because of that,
     * getOutputSettingsInstances can return null rather than an empty list.
     */
    private List<OutputSettingsInstance> mOutputSettingsInstances;

    /**
     * Created on the first getScriptable call that finds a logical document, then returned on
     * every later such call.
     */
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
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
	    throws DOMVisitorException
    {
	return visitor.visitDocumentPartInstanceEnd(this, currentResult);
    }

    public static DocumentPartInstance.Builder builder(AbstractPartInstanceParent parent)
    {
	return new DocumentPartInstance.Builder(parent);
    }

    @Override
    public Undelete<DocumentPartInstance> createUndelete()
    {
	return new UndeleteImpl(this, getParent());
    }

    @Override
    public List<OutputSettingsInstance> getOutputSettingsInstances()
    {
	return mOutputSettingsInstances;
    }

    @Override
    public void addOutputSettingsInstance(OutputSettingsInstance outputSettingsInstance)
    {
	if (mOutputSettingsInstances == null)
	{
	    mOutputSettingsInstances = new ArrayList<>();
	}
	mOutputSettingsInstances.add(outputSettingsInstance);
    }

    @Override
    public void clearOutputSettingsInstances()
    {
	mOutputSettingsInstances = null;
    }

    @Override
    public void reuse(boolean fragmentsChanged, ItemList<InstanceParam> params, boolean isDelta,
	    boolean publishedDataIteration, DataChangesRecord changesRecord)
    {
	super.reuse(fragmentsChanged, params, isDelta, publishedDataIteration, changesRecord);
	// Runs after the base reuse. Output settings from the previous run are discarded and have to
	// be added again.
	mOutputSettingsInstances = null;
    }

    /**
     * The result depends on the part type. A DocumentPart that sits directly under a
     * DocumentPartRef gives false. A DocumentPartRef is resolved with this instance's dynamic data
     * index, and an unresolved reference gives false. Any other part type gives false. Otherwise
     * the resolved part decides.
     */
    private boolean isLogicalDocument()
    {
	DocumentPart part = null;
	Part tempPart = mPart;
	if (tempPart instanceof DocumentPart)
	{
	    part = (DocumentPart) tempPart;
	    if (part.getParent() instanceof DocumentPartRef)
	    {
		return false;
	    }
	}
	else if (tempPart instanceof DocumentPartRef)
	{
	    part = ((DocumentPartRef) tempPart).getPart(this.getDynamicDataIndex());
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
	// Returns null, not an empty array, when the part is not a logical document.
	if (isLogicalDocument())
	{
	    return new PublishedDataScope[] { PublishedDataScope.LOGICALDOCUMENT };
	}
	return null;
    }

    @Override
    public PublishedDataScopeScriptable getScriptable()
    {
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
