/*
 * Collects the parameters an extension sets, each as a ParameterToSet that inherits its event and
 * group from SingleEventConfiguration, together with a list of parameter names and flags for
 * parallel runs and new passes. The constructor creates both lists empty and no setters replace
 * them, so callers fill them through the live lists the getters return. getEventsToCall and the
 * group-name queries read those entries to derive the distinct events and group names involved.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.dynval.MRPParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParameterSetterConfiguration implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * One parameter assignment: the target parameter, the dynamic value, a setOnlyIfNull flag and
	 * a separator string; its event and group name come from the superclass.
	 */
	public static class ParameterToSet extends SingleEventConfiguration implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private MRPParameter parameter;
		private DynamicValue dynamicValue;
		private boolean setOnlyIfNull;
		private String separator;
		
		public ParameterToSet() {
		}
		
		public void setParameter(MRPParameter parameter) {
			this.parameter = parameter;
		}
		
		public void setDynamicValue(DynamicValue dynamicValue) {
			this.dynamicValue = dynamicValue;
		}
		
		public MRPParameter getParameter() {
			return this.parameter;
		}
		
		public DynamicValue getDynamicValue() {
			return this.dynamicValue;
		}

		public boolean isSetOnlyIfNull() {
			return setOnlyIfNull;
		}

		public void setOnlyIfNull(boolean setOnlyIfNull) {
			this.setOnlyIfNull = setOnlyIfNull;
		}
		
		
		public String getSeparator() {
			return separator;
		}

		public void setSeparator(String separator) {
			this.separator = separator;
		}

	}
	
	private List<String> momsParameterNames;
	private List<ParameterToSet> parametersToSet;
	/**
	 * Defaults to true, while both pass flags below default to false.
	 */
	private boolean canRunParallel = true;
	
	private boolean executeInNewPass;
	private boolean executeNextExtensionInNewPass;
	
	public ParameterSetterConfiguration() {
		this.momsParameterNames = new ArrayList<String>();
		this.parametersToSet = new ArrayList<ParameterToSet>();
	}

	public int[] getEventsToCall() {
		
		// The set removes duplicate events, so entries on events 5, 5 and 7 yield a two-element
		// array whose order follows the set's iteration, not the list order.
		Set<Integer> eventsToCall = new HashSet<Integer>();
		for (ParameterToSet parameterToSet : this.parametersToSet) {
			eventsToCall.add(parameterToSet.getEvent());
		}
		
		int[] _eventsToCall = new int[eventsToCall.size()];
		int i = 0;
		for (Integer event : eventsToCall) {
			_eventsToCall[i++] = event.intValue();
		}
		return _eventsToCall;
	}
	
	public List<ParameterToSet> getParametersToSet() {
		return this.parametersToSet;
	}
	
	public List<String> getMomsParameterNames() {
		return this.momsParameterNames;
	}
	
	public boolean canRunParallel() {
		return this.canRunParallel;
	}

	public void setCanRunParallel(boolean canRunParallel) {
		this.canRunParallel = canRunParallel;
	}
	
	public Collection<String> getGroupNamesForGroupStartEvents() {
		// event type of the group start
		return getGroupNamesForGroupEvent(7);
	}
	
	public Collection<String> getGroupNamesForGroupEndEvents() {
		// event type of the group end
		return getGroupNamesForGroupEvent(8);
	}
	
	/**
	 * Returns distinct non-null group names of entries whose event equals eventType; entries
	 * without a group are skipped. Example: groups A on 7, A on 7 and B on 8 give {A} for group
	 * start and {B} for group end.
	 */
	private Collection<String> getGroupNamesForGroupEvent(int eventType) {
		Set<String> groupNames = new HashSet<String>();
		for (ParameterToSet parameterToSet : getParametersToSet()) {
			if (parameterToSet.getGroupName() != null && parameterToSet.getEvent() == eventType) {
				groupNames.add(parameterToSet.getGroupName());
			}
		}
		return groupNames;
	}
	
	public boolean executeInNewPass() {
		return executeInNewPass;
	}

	public void setExecuteInNewPass(boolean executeInNewPass) {
		this.executeInNewPass = executeInNewPass;
	}

	public boolean executeNextExtensionInNewPass() {
		return executeNextExtensionInNewPass;
	}

	public void setExecuteNextExtensionInNewPass(boolean executeNextExtensionInNewPass) {
		this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
	}

}
