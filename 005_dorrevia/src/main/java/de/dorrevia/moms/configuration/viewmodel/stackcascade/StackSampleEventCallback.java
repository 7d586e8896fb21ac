/*
 * Builds the stack-cascade view of one configured stack by listening to a sequencer walk over that
 * stack's events and extensions. The sequencer is expected to call nextPass, then nextEvent, then
 * nextExtension for each extension. The pass number, parallel flag and current event held in
 * fields are therefore those in effect when a stack starter extension is reached. For each child
 * stack that extension starts for the current event, a StartParameter with its select conditions
 * and runtime parameters is appended to the cascade stack's child start list. setExtensionOrder
 * records extension names on the same cascade stack.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.RuntimeParameterName;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackStartParameter;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackStarterConfiguration;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackToStart;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import de.dorrevia.moms.configuration.validator.stack.stackstarter.StackStarterExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.PersistEvent;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackSampleEventSequenzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StackSampleEventCallback implements StackSampleEventSequenzer.Callback{
	
	/**
	 * The cascade node that receives the start parameters and extension names; configurationStack
	 * only supplies the parallel limits read by isStartedParallel.
	 */
	private CascadeStack stack;
	private Stack configurationStack;
	private boolean passRunsParallel;
	/**
	 * Counts nextPass calls from zero, so the first pass is numbered 1; the current value is
	 * copied into each StartParameter.
	 */
	private int passNo;
	private StackEvent stackEvent;
	
	StackSampleEventCallback(final CascadeStack stack, final Stack configurationStack) {
		this.stack = stack;
		this.configurationStack = configurationStack;
	}

	
	@Override
	public void nextPass(final boolean runParallel) {
		passNo++;
		passRunsParallel = runParallel;
	}
	
	
	@Override
	public void nextEvent(final StackEvent stackEvent) {
		this.stackEvent = stackEvent;
	}
	
	
	@Override
	public void nextExtension(final StackExtension stackExtension, 
							  final StackExtensionConfigurationValidator stackExtensionConfigurationValidator) {
		// Only the stack starter extension matters here, and the casts below rely on this check: a
		// validator arriving with this class name must be a StackStarterExtensionValidator whose
		// configuration object is a StackStarterConfiguration.
		if (!stackExtension.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.stackstarter.StackStarterExtension")) {
			return;
		}
	
		final StackStarterExtensionValidator stackStarterExtensionValidator = 
														(StackStarterExtensionValidator) stackExtensionConfigurationValidator;
		final StackStarterConfiguration stackStarterConfiguration = 
													(StackStarterConfiguration) stackStarterExtensionValidator.getConfigurationObject();
		// stackEvent is read without a null check, so nextEvent must have run before; the starters
		// are those configured for the current event's type.
		final List<StackToStart> listOfStackToStart = 
												stackStarterConfiguration.getStackStartersForEvent(stackEvent.getEventType());
		for (final StackToStart stackToStart : listOfStackToStart) {
			// For these two event types a starter with no group name is skipped, as is one naming
			// a different group.
			if (stackEvent.getEventType() == 7 || 
				stackEvent.getEventType() == 8) {
				// Bei den Gruppenevents muss, wenn konfiguriert, nur die zur Gruppe passende Kind-Stack gestartet werden
				if (stackToStart.getGroupName() == null || 
					!stackToStart.getGroupName().equals(stackEvent.getGroupName())) {
					continue;
				}
			}
			// The child is only a placeholder built from the configured stack name, which
			// StartParameter.setChildStack can replace later; the parameter is added to the list
			// before its select and runtime lists are attached, which works because the same
			// object is mutated afterwards.
			final StartParameter stackStartParameter = new StartParameter(stack, new IntermediateChildStack(stackToStart.getStackName()),
																		  stackEvent, passNo, isStartedParallel(),
																		  stackToStart.isRunSynchronously(),
																		  stackToStart.getSelect());
			stack.getChildStackStartParameters().add(stackStartParameter);

			if (stackToStart.getListOfStackStarterParameters() != null && 
				stackToStart.getListOfStackStarterParameters().size() > 0) {
				final List<PassedParameter> selectCondtionValues = new ArrayList<PassedParameter>();
				for (final StackStartParameter selectConditionValueConfiguration : stackToStart.getListOfStackStarterParameters()) {
					final PassedParameter.SourceParameterType parameterType = mapConfigurationParameterType(selectConditionValueConfiguration.getTypeOfParameter());
					// A constant passes its default value as the value itself; every other type
					// passes the name of the source parameter to read the value from.
					final String parameterNameOrValue = parameterType == PassedParameter.SourceParameterType.CONSTANT ?
														selectConditionValueConfiguration.getDefaultValue() : selectConditionValueConfiguration.getNameOfParameter();
					selectCondtionValues.add(new PassedParameter(selectConditionValueConfiguration.getConditionParameterName(), 
		    												     parameterType, parameterNameOrValue));
				}
				stackStartParameter.setSelectConditionValues(selectCondtionValues);
			}
			
			if (stackToStart.getRuntimeParameterNames() != null && stackToStart.getRuntimeParameterNames().size() > 0) {
		    	final List<PassedParameter> runtimeParameters = new ArrayList<PassedParameter>();
		    	for (final RuntimeParameterName runtimeParameterConfiguration : stackToStart.getRuntimeParameterNames()) {
		    		// Without an alias the parameter is read as a runtime parameter of the same
		    		// name, so name X gives (X, RUNTIME_PARAMETER, X); with an alias, the alias
		    		// type is mapped and the alias name is used as the source.
		    		runtimeParameters.add(new PassedParameter(runtimeParameterConfiguration.getName(),
		    			    				  runtimeParameterConfiguration.getAliasName() == null ? PassedParameter.SourceParameterType.RUNTIME_PARAMETER :
		    			    					  						   mapConfigurationParameterType(runtimeParameterConfiguration.getAliasType()),
		    			    					  runtimeParameterConfiguration.getAliasName() == null ? runtimeParameterConfiguration.getName() :
		    			    						  														 runtimeParameterConfiguration.getAliasName()));
		    	}
		    	stackStartParameter.setRuntimeParameters(runtimeParameters);
		    }
		}
	}
	
	/**
	 * Non-pass events never run parallel; a pass event does if its pass does, or otherwise if the
	 * configured stack limits document collection size and allows more than one parallel stack, so
	 * a sequential pass with the limit on and max 3 gives true, and with max 1 gives false.
	 */
	private boolean isStartedParallel() {
		if (!stackEvent.isPassEvent()) {
			return false;
		}
		if (passRunsParallel) {
			return true;
		}
		return stackEvent.isPassEvent() &&
			   configurationStack.isDocumentCollectionSizeLimited() && 
			   configurationStack.getMaxParallelStacks() > 1;
	}
	
	/**
	 * Any other string, including null, falls back to MOMS_PARAMETER; calling equals on the
	 * literals keeps a null type from throwing.
	 */
	private PassedParameter.SourceParameterType mapConfigurationParameterType(final String type) {
		if ("Constant-Parameter".equals(type)) {
			return PassedParameter.SourceParameterType.CONSTANT;
		}
		else if ("Runtime-Parameter".equals(type)) {
			return PassedParameter.SourceParameterType.RUNTIME_PARAMETER;
		}
		else {
			return PassedParameter.SourceParameterType.MOMS_PARAMETER;
		}
	}

	
	/**
	 * This resource callback and the following resource and persist callbacks have no effect on
	 * the cascade view.
	 */
	@Override
	public void setAvailableResources(final RequestedResourceType resourceType, final Set<String> resourceNames) {

	}

	
	@Override
	public void setProvidedResources(final ResourceType resourceType, final Set<String> resourceNames) {
		
	}

	
	@Override
	public void setRequestedResources(final RequestedResourceType resourceType, final Set<String> resourceNames) {
		
	}

	
	@Override
	public void setMissingResources(final RequestedResourceType resourceType, final Set<String> resourceNames) {
		
	}

	
	@Override
	public void setExtensionOrder(final List<StackExtension> stackExtensions) {
		// Replaces the stack's extension names with one entry per extension, in the given order,
		// pairing each name with its simple class name.
		final List<ExtensionName> stackExtensionNames = new ArrayList<ExtensionName>();
		for (final StackExtension stackExtension : stackExtensions) {
			stackExtensionNames.add(new ExtensionName(stackExtension._getName(), stackExtension.getSimpleClassName()));
		}
		stack.setExtensionNames(stackExtensionNames);
	}

	
	@Override
	public void setPersistEvent(final PersistEvent persistEvent) {
		
	}

}
