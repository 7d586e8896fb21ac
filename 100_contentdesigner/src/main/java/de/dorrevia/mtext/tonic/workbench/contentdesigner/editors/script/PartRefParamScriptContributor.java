/*
 * Provides one script contribution for each parameter of a part reference, rather than one for the
 * whole element. getContributions walks the reference's parameters. For each one it builds a
 * DataParamScriptContribution keyed by the parameter name and by the index from
 * AbstractPartInstance.PartRefParam. Edits arrive through process. It builds a
 * ParamExpressionChangeOperation with the new and old expression and the index, then runs it on
 * the controller. setPropertyScript and applyChanges both throw UnsupportedOperationException.
 * Whether editing is allowed depends on the reference's parent element and the current user roles.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartRefParamScriptContributor extends PartRefScriptContributor<PartRef>
{
	public static class Factory extends PartRefScriptContributor.Factory
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(
				PartRef element, int index, Element superiorElement)
		{
			return Collections.singletonList(new PartRefParamScriptContributor(element));
		}
	}

    /**
     * Private, so instances come only from the nested Factory.
     */
    private PartRefParamScriptContributor(PartRef part)
    {
        super(part);
    }

	@Override
	protected String getPropertyScript()
	{
		// The element-level script is empty because the real values live in the per-parameter
		// contributions.
		return "";
	}

	@Override
    protected TreePosition setPropertyScript(String script) throws OperationFailedException
    {
		throw new UnsupportedOperationException();
    }

	/**
	 * The name and index make each parameter's id distinct. The no-argument overload passes "" and
	 * null, which gives the id for the element as a whole.
	 */
	protected ScriptContribution.IScriptContributionId getPropertyId(String dataNodeName, Integer index)
    {
        return new ScriptContribution.ElementScriptContributionId(mElement, null, dataNodeName, index, ScriptIdPostfix.SCRIPT);
    }

	@Override
	public List<ScriptContribution> getContributions()
    {
	    List<ScriptContribution> result = new ArrayList<ScriptContribution>();
	    
	    // A reference without parameters gives an empty list.
	    ItemList<Param> params = mElement.getParams();
	    for (Param param : params)
	    {
	        String name = param.getName();
	        String valueExpression = param.getValueExpression();
	        
	        // The index is passed both to the id and to the contribution, so process can later set
	        // it on the change operation.
	        Integer paramIndex = new AbstractPartInstance.PartRefParam(param, mElement).getIndex();
 
	        ScriptContribution.IScriptContributionId propertyId = getPropertyId(name, paramIndex);

	        result.add(new DataParamScriptContribution(this, param, propertyId, 
	        		valueExpression, paramIndex));
	    }
	    
	    return result;
    }
	

	@Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
		return getPropertyId("", null);
    }

	@Override
    public Object applyChanges(ScriptContribution contribution) throws OperationFailedException
    {
		throw new UnsupportedOperationException();
    }

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.Parameter";
	}

    @Override
    public String getObjectDescription()
    {
    	String ref = getRef();
        return ref != null ? ref : "ContentDesignerScriptEditor.PartRef";
    }
    
    @Override
	public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController,
			String jsNewContent)
	{
		// Both casts require that the contribution came from this class's getContributions; any
		// other type throws ClassCastException.
		DataParamScriptContribution contr = (DataParamScriptContribution) scriptContribution;
		
		PartRefParamScriptContributor contributor = (PartRefParamScriptContributor) scriptContribution.getContributor();
		PartRef ref = (PartRef) contributor.getElement();
		
		// The old expression is read from the parameter kept in the contribution, which is the
		// value it had when the contribution was built.
		ParamExpressionChangeOperation op = new ParamExpressionChangeOperation(ref, contr.getParam().getName(),
				jsNewContent, contr.getParam().getValueExpression());
		op.setIndex(contr.getIndex());
		
		contentDesignerController.executeOperation(op);
	}
    
    @Override
	public boolean canBeEdited()
    {
    	// Permission is checked on the parent element, cast to AbstractElement, using the roles
    	// from the current user context.
    	return ((AbstractElement) mElement.getParent()).canBeEdited(UserRolesContext.getUserRolesFromContext());
    }
}
