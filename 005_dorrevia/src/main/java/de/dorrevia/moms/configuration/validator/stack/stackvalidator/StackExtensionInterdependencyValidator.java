package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class StackExtensionInterdependencyValidator {

	protected static class Pass {
		protected boolean runParallel;
		protected List<ExtensionResources> extensions = new ArrayList<>();

		protected Pass( final boolean aRunParallel ) {
			runParallel = aRunParallel;
		}

	}

	/**
	 * Any type other than the three named cases, USER_DATA included, falls through to the user
	 * data map, so a null type fails in the switch and never reaches this default.
	 */
	static Map<StackEvent, Set<String>> getAvailableResources(
			final ResourceType aResourceType, final ExtensionResources aExtensionResources ) {
		switch ( aResourceType ) {
			case PARAMETERS:
				return aExtensionResources.avalableParameters;
			case PERSISTENT_RESOURCES:
				return aExtensionResources.availablePersistentResources;
			case TRANSIENT_RESOURCES:
				return aExtensionResources.availableTransientResources;
			default:
				return aExtensionResources.availableUserData;
		}
	}

	/**
	 * Same mapping as getAvailableResources: every type besides the three named cases gets the
	 * user data map.
	 */
	static Map<StackEvent, Set<String>> getPutResources(
			final ResourceType aResourceType, final ExtensionResources aExtensionResources ) {
		switch ( aResourceType ) {
			case PARAMETERS:
				return aExtensionResources.putParameters;
			case PERSISTENT_RESOURCES:
				return aExtensionResources.putPersistentResources;
			case TRANSIENT_RESOURCES:
				return aExtensionResources.putTransientResources;
			default:
				return aExtensionResources.putUserData;
		}
	}

	protected List<StackValidatorExtensionContext> stackValidatorExtensionContexts = new ArrayList<>();
	protected List<InvalidConfigurationInfo> invalidConfigurationInfos;
	protected NodeResolver nodeResolver;
	protected ResourceScopeValidator resourceScopeValidator;

	private void copyResources(
			final StackValidatorExtensionContext aStackValidatorExtensionContext,
			final StackValidatorExtensionContext anResourcesOfReprintOrigialStack ) {
		// Runs before any of the copy steps below, so the backup is taken from the context as it
		// stands on entry.
		if ( aStackValidatorExtensionContext.stack.isReprintStack()) {
			// reprint stacks back up the resources so they can be restored
			aStackValidatorExtensionContext.extensionResourcesBackup.backupRestoreResources();
		}

		copyPersistentResourcesPutByExtensions( aStackValidatorExtensionContext );
		copyTransientResourcesPutByExtensions( aStackValidatorExtensionContext, ResourceType.TRANSIENT_RESOURCES );

		addPersistentResourcesAlwaysAvailable( aStackValidatorExtensionContext );
		// add persistent resources of the original stack of a reprint
		if ( anResourcesOfReprintOrigialStack != null ) {
			// Set only when an original-stack context is passed; otherwise the field keeps
			// whatever value it already had.
			aStackValidatorExtensionContext.reprintOriginalStackName = anResourcesOfReprintOrigialStack.stack.getName();
			addPersistentResourcesOfReprintOriginalStack(
					aStackValidatorExtensionContext, anResourcesOfReprintOrigialStack );
		}

		addPersistentExistingResources( aStackValidatorExtensionContext );
		addAlternativeResources( aStackValidatorExtensionContext );

		copyParametersPutByExtensions( aStackValidatorExtensionContext );

		// User data goes through the same copy method as transient resources, differing only in
		// the resource type passed.
		copyTransientResourcesPutByExtensions( aStackValidatorExtensionContext, ResourceType.USER_DATA );

		// Debug output, turned on by the system property printResourceTable: "*" prints every
		// stack, any other value prints only the stack with exactly that name.
		if ( printResourceTable( aStackValidatorExtensionContext.stack.getName())) {
			System.out.println( aStackValidatorExtensionContext );
		}
	}

	private boolean printResourceTable( final String aStackName ) {
		String propertyValue = System.getProperty( "printResourceTable" );

		// An unset or empty property disables printing.
		if ( propertyValue == null || propertyValue.length() < 1 ) {
			return false;
		}

		if ( propertyValue.equals( "*" )) {
			return true;
		}

		// Case-sensitive exact match, so a value such as "a,b" matches no stack unless one has
		// that very name.
		boolean result = propertyValue.equals( aStackName );
		return result;
	}

	private interface ResourceAvailabilityByScopeFilter {
		boolean isAvailable(
				final String aResourceName,
				final Stack aStack,
				final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions );


		/**
		 * Null in gives null out rather than an empty set; otherwise a new set holding only the
		 * names isAvailable accepts, empty for empty input.
		 */
		default Set<String> filterResourceNames(
				final Set<String> aResourceNames,
				final Stack aStack,
				final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
			if ( aResourceNames == null ) {
				return null;
			}

			Set<String> result = aResourceNames.stream()
					.filter( rn -> isAvailable( rn, aStack, aResourcesScopesExtensions ))
					.collect( Collectors.toSet());

			return result;
		}
	};

	/**
	 * Any registered scope, whatever its name, makes the resource unavailable.
	 */
	private ResourceAvailabilityByScopeFilter transientResourceAndRuntimeParameterAvailabilityByScopeFilter_CAS_Passes =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					// available only if no scope is registered for the resource
					return aResourcesScopesExtensions.get( aPutResourceName ) == null;
				}
			};

	private ResourceAvailabilityByScopeFilter transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = aResourcesScopesExtensions.get( aPutResourceName );

					// A name with no scope entry counts as available.
					if ( scopesExtensions != null ) {
						// look for a group or document scope of the resource
						Optional<ResourceScope> availableScope = scopesExtensions.keySet().stream()
								.filter( scope -> scope.getScopeName() == ResourceScope.ScopeName.GROUP ||
										scope.getScopeName() == ResourceScope.ScopeName.DOCUMENT )
								.findAny();

						if ( availableScope.isPresent()) {
							// resources put in group or document scope are not available
							return false;
						}
					}

					// Only GROUP and DOCUMENT scopes block; any other scope leaves the name
					// available.
					return true;
				}
			};

	/**
	 * Same rule as the Pass_Fe filter: a GROUP or DOCUMENT scope hides the resource, anything else
	 * keeps it.
	 */
	private ResourceAvailabilityByScopeFilter resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = aResourcesScopesExtensions.get( aPutResourceName );

					if ( scopesExtensions != null ) {
						// look for a group or document scope of the resource
						Optional<ResourceScope> availableScope = scopesExtensions.keySet().stream()
								.filter( scope -> scope.getScopeName() == ResourceScope.ScopeName.GROUP ||
										scope.getScopeName() == ResourceScope.ScopeName.DOCUMENT )
								.findAny();

						if ( availableScope.isPresent()) {
							// resources put in group or document scope are not available
							return false;
						}
					}

					return true;
				}
			};
}
