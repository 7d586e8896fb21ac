/*
 * Exposes each parameter expression of an element's output settings as a separate script
 * contribution. An edited expression is written back by replacing the whole parameter list. The
 * Factory creates one contributor when the holder has output settings and none otherwise. The
 * single-property hooks return null, contributions are listed one per parameter and keyed by
 * parameter name, and applyChanges rebuilds every parameter from its name and expression.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutputSettingsParamContributor extends OutputSettingsScriptContributor {
	
	public static class Factory extends OutputSettingsScriptContributor.Factory {
		@Override
		public List<? extends ScriptContributor> createContributor(OutputSettingsHolder element, int index, Element superiorElement) {
			OutputSettings outputSettings = element.getOutputSettings();
			if (outputSettings != null) {
				return Collections.singletonList(new OutputSettingsParamContributor(outputSettings));
			}
			return Collections.emptyList();
		}
	}
	
	protected OutputSettingsParamContributor(OutputSettings outputSettings) {
		super(outputSettings);
	}

	@Override
	public String getContributorDisplayId() {
		return null; 
	}

	@Override
	protected String getPropertyScript() {
		return null;
	}

	@Override
	public String getPropertyDescription() {
		return "ContentDesignerScriptEditor.Parameter"; //$NON-NLS-1$
	}
	
	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException {
		return null;
	}

	@Override
	public List<ScriptContribution> getContributions() {
		List<ScriptContribution> result = new ArrayList<ScriptContribution>();
		OutputSettings outputSettings = getOutputSettings();
		if (outputSettings != null) {
			// Each contribution records the output settings' parent element alongside the
			// parameter.
			Element parent = outputSettings.getParent();
			List<TargetParamDef> parameters = outputSettings.getParameters();			
			for (TargetParamDef param : parameters) {
				String expression = param.getExpression();
				ScriptContribution.IScriptContributionId propertyId = getPropertyId(param.getName(), null);
				result.add(new TargetParamDefScriptContribution(this, parent, param, propertyId, expression));
			}
			return result;
		}
		return result;
	}
	
	@Override
	public Object applyChanges(ScriptContribution contribution) throws OperationFailedException {		
        // The cast requires a contribution created by getContributions; the edited parameter is
        // read from its mTargetParamDef field.
        TargetParamDef param = ((TargetParamDefScriptContribution) contribution).mTargetParamDef;
	    OutputSettings outputSettings = (OutputSettings)getOutputSettings();	
	    List<TargetParamDef> list = new ArrayList<TargetParamDef>();
		// The whole parameter list is rebuilt and set again. Only the parameter whose name equals
		// the edited one receives the new expression.
		for (TargetParamDef p : outputSettings.getParameters()) {
			String name = p.getName();
			String expression = p.getExpression();
			// Every parameter with the edited name gets the new script. Example: [a:"1", b:"2"]
			// with b edited to "3" becomes [a:"1", b:"3"].
			if (name.equals(param.getName())) {
				expression = contribution.getScript();
			}
			// Each rebuilt parameter gets null as the third constructor argument, so only its name
			// and expression are taken from the old definition.
			list.add(new TargetParamDef(Script.fromString(name), Script.fromString(expression), null));
	    }
	    return outputSettings.setParameters(list);
	}
}
