/*
 * Checks the scopes that stack extensions declare for resources, runtime parameters and user data
 * of one stack, and appends errors, warnings and summary infos to a collection supplied by the
 * caller. The single entry point validate() first walks each extension's declared scopes and
 * validates every name. Names that pass go into three maps of the form name to scope to
 * extensions. Those maps then drive the later checks: a name with several scopes, creation events
 * collected for scoped names only, creation events the switch rules treat as greater than the
 * scope, extensions that create a scoped name without declaring its scope, and clashes with
 * resources from the existing configuration. The step order in validate() matters because each
 * later check reads maps filled by earlier ones, and the instance flag currentResourceValidation
 * carries the pass or fail state of one name between helper calls.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.ResourceNames;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Validates the resource scopes.
 */
public class ResourceScopeValidator {

	/**
	 * The set of resource names of the old mechanism with document scope.
	 */
	public final static Set<String> RESOURCE_NAMES_OF_OLD_MECHANISM_SCOPE_DOCUMENT = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList(ResourceNames.RESOURCE_NAMES)));

	/**
	 * The set of resource names that are available at any document execution.
	 */
	private final static Set<String> RESOURCE_NAMES_AVAILABLE_AT_EACH_DOCUMENT = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList("ORIG_MCJ", "ORIG_DOC", "SPLITTER_MCJ",
					"STACK_MCJ", "PREV_OR_CURR_STACK_MCJ")));

	/**
	 * Filters all runtime parameters that belong to stacks.
	 */
	public static final Predicate<String> RUNTIME_PARAMETER_NAME_FILTER = parameterName -> StackRuntimeParameterNames.STACK_RUNTIME_PARAMETER_NAMES
			.contains(parameterName);

	/**
	 * Filters all resources from the old MechanismScope.document mechanism.
	 */
	public static final Predicate<String> RESOURCE_NAME_FILTER = resourceName -> RESOURCE_NAMES_OF_OLD_MECHANISM_SCOPE_DOCUMENT
			.contains(resourceName);

	/**
	 * Every error, warning and info of this class is appended here. The constructor replaces the
	 * initial empty list with the caller's collection, so results land directly in the caller's
	 * object and no method returns anything.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

	/**
	 * Supplies the stack, its grouped events and, per stage (before passes, cas passes, passes,
	 * after passes), what each extension puts by event. Every event-based check walks these
	 * stages.
	 */
	private StackValidatorExtensionContext stackValidatorExtensionContext;

	/**
	 * Turns a stack, extension or existing resource object into the location attached to a
	 * message. Every call in this class passes null as the second argument.
	 */
	private NodeResolver nodeResolver;

	/**
	 * Each entry pairs a stack extension with a validator whose getScopesOf... getters report the
	 * scopes that extension declares. validate() visits the entries in list order.
	 */
	private List<ExtensionAndValidator> extensionAndValidators;

	/**
	 * Read from the stack once, in the constructor, and used as the argument of every message
	 * header built from a stack name.
	 */
	private String stackName;

	/**
	 * Resources of the existing configuration, keyed by name, each with its scope or null for
	 * none. When the Optional is empty, the existing-resource check is skipped and the scope infos
	 * list only the scopes that extensions declare.
	 */
	private Optional<Map<String, ExistingResourceAndScope>> existingResourcesAndScopes;

	/**
	 * Data (user data, runtime parameter and resources) names (without stack
	 * namespaces) and their belonging scopes of stack extensions. Key: data name,
	 * value: scopes with extensions, containing this resource in this scope.
	 */
	Map<String, Map<ResourceScope, Set<StackExtension>>> userDataScopesExtensions = new HashMap<>();
	/**
	 * Same layout as the user data map above, for resources. A name is present only if at least
	 * one of its declarations passed the per-name checks, so a name whose declarations all failed
	 * counts as having no scope in every later check.
	 */
	Map<String, Map<ResourceScope, Set<StackExtension>>> resourcesScopesExtensions = new HashMap<>();
	/**
	 * Same layout for runtime parameters, filled under the same rule that only passing
	 * declarations are kept.
	 */
	Map<String, Map<ResourceScope, Set<StackExtension>>> runtimeParametersScopesExtensions = new HashMap<>();

	/**
	 * Data (user data, runtime parameter and resources) names (without stack
	 * namespaces) and their belonging events of stack extensions. Key: data name,
	 * Value: events with extensions, producing this resource in this event.
	 */
	Map<String, Map<StackEvent, Set<StackExtension>>> userDataEventsExtensions = new HashMap<>();
	/**
	 * Same layout as the user data events map above, for resources. collectDataEventsExtensions
	 * adds only names already present in resourcesScopesExtensions, and the event-versus-scope
	 * check relies on that.
	 */
	Map<String, Map<StackEvent, Set<StackExtension>>> resourcesEventsExtensions = new HashMap<>();
	/**
	 * Same layout for runtime parameters, restricted to names present in
	 * runtimeParametersScopesExtensions.
	 */
	Map<String, Map<StackEvent, Set<StackExtension>>> runtimeParametersEventsExtensions = new HashMap<>();

	/**
	 * Stores data names and the extensions that create this data without defining
	 * a scope for it. Key: data name, value: extensions creating the data without scope.
	 */
	private Map<String, Set<StackExtension>> resourcesExtensionsWithoutScopes = new HashMap<>();

	/**
	 * Package-private. The stack name is read from the context right away, so the context's stack
	 * must not be null at construction. Nothing is checked until validate() runs, and neither
	 * validate() nor any helper resets the maps or the flag.
	 */
	ResourceScopeValidator(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			StackValidatorExtensionContext stackValidatorExtensionContext, NodeResolver nodeResolver,
			List<ExtensionAndValidator> extensionAndValidators, Optional<Map<String, ExistingResourceAndScope>> existingResourcesAndScopes) {
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.stackValidatorExtensionContext = stackValidatorExtensionContext;
		this.nodeResolver = nodeResolver;
		this.extensionAndValidators = extensionAndValidators;
		this.stackName = stackValidatorExtensionContext.stack.getName();
		this.existingResourcesAndScopes = existingResourcesAndScopes;
	}

	/**
	 * Processes all validations of resource scopes and adds belonging validation
	 * errors to {@code invalidConfigurationInfos}.
	 */
	void validate() {
		// collects data scope extensions and analyzes scope of each data
		// all scopes and extensions are stored in appropriate data maps
		extensionAndValidators.forEach(extensionAndValidator -> validateAndCollectExtensionDataScopes(extensionAndValidator));

		// Runs only after every extension has been collected, because a name gets several scope
		// keys only through separate declarations, from one extension or several. Each kind is
		// checked on its own, so a resource and a user data key with the same name never clash
		// here.
		validateMulipleScopesForSameData(resourcesScopesExtensions);
		validateMulipleScopesForSameData(runtimeParametersScopesExtensions);
		validateMulipleScopesForSameData(userDataScopesExtensions);

		// collects data events and their extensions
		collectDataEventsExtensions();

		// Needs the events maps that collectDataEventsExtensions has just built. It reports data
		// that is created in the before-document-select event.
		validateInvalidDataCreationEvents(resourcesEventsExtensions);
		validateInvalidDataCreationEvents(runtimeParametersEventsExtensions);
		validateInvalidDataCreationEvents(userDataEventsExtensions);

		// warn if the data creation event is greater than the data scope
		validateDataEventScopeGreaterResourceScope(resourcesScopesExtensions, resourcesEventsExtensions);
		// Each scopes map is paired with the events map of the same kind. The helper looks names
		// up in the scopes map without a null check, which holds because an events map contains
		// only names that are present in the matching scopes map.
		validateDataEventScopeGreaterResourceScope(runtimeParametersScopesExtensions, runtimeParametersEventsExtensions);
		validateDataEventScopeGreaterResourceScope(userDataScopesExtensions, userDataEventsExtensions);

		// Must run before the existing-resource check, because it fills
		// resourcesExtensionsWithoutScopes, which that check reads.
		validateDataWithAndWithoutScope();
		// Compares the existing configuration with the final extension scopes and with the
		// extensions that create data without a scope.
		validateMultipleScopesForExistingResourcesAndExtension();

		// Runs last and adds INFO messages that summarize which names ended up under which scope.
		createScopesInfos();
	}

	/**
	 * Compares resources from the existing configuration with what extensions declared. An
	 * existing resource with a scope conflicts with extension scopes that differ from it, and with
	 * any extension that creates the name without a scope. An existing resource without a scope
	 * conflicts with any extension scope at all. Each conflict adds one ERROR placed at the
	 * existing resource.
	 */
	private void validateMultipleScopesForExistingResourcesAndExtension() {
		// if no existing resources scopes are provided then do not validate them
		if (existingResourcesAndScopes.isEmpty()) {
			return;
		}
		// check the following problems:
		// - existing resource with scope and extensions defining a different scope
		// for a resource with the same name
		// - existing resource with scope and extensions creating it without scope
		// - existing resource without scope but extensions defining scopes for it
		existingResourcesAndScopes.get().forEach((resourceName, existingResourceAndScope) -> {
			if (existingResourceAndScope.resourceScope != null) {
				// Null here means no extension declaration for this resource name passed
				// validation, so there is no extension scope to compare with.
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				// resourcesScopesExtensions contains only resources with scopes
				if (scopesExtensions != null) {
					// Example: the existing scope is S1 and extensions declared S1 and S2 for the
					// name. Only S2 remains, so the message lists the extensions behind S2 and not
					// those behind S1.
					List<ResourceScope> otherScopes = scopesExtensions.keySet().stream()
							.filter(scope -> !scope.equals(existingResourceAndScope.resourceScope))
							.collect(Collectors.toList());
					if (otherScopes.size() > 0) {
						// Collected into a set, so an extension behind several of the other scopes
						// is named only once.
						Collection<String> scopeDefiningExtensions = otherScopes.stream()
								.map(scope -> scopesExtensions.get(scope)).flatMap(stackExtensions -> stackExtensions.stream())
								.map(stackExtension -> stackExtension.getName()).collect(Collectors.toSet());
						// The error carries the resource name, the existing scope and the
						// conflicting extension names.
						invalidConfigurationInfos.add(
								new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName),
										Severity.ERROR, MessageFormat.format(
												Messages.getString("ResourceScopeValidator.existingResourceMultipleScopesForSameResource"),
												resourceName, existingResourceAndScope.resourceScope, scopeDefiningExtensions),
										nodeResolver.resolveNode(existingResourceAndScope.existingResource, null)));
					}
				}
				// This map is keyed by name alone and is filled for resources, runtime parameters
				// and user data alike. An extension that creates a runtime parameter or user data
				// key with the same name as the existing resource therefore matches here too.
				Set<StackExtension> stackExtensions = resourcesExtensionsWithoutScopes.get(resourceName);
				if (stackExtensions != null) {
					Collection<String> scopeDefiningExtensions = stackExtensions.stream()
							.map(stackExtension -> stackExtension.getName()).collect(Collectors.toSet());
					// One error per existing resource, listing every extension recorded as
					// creating that name without a scope.
					invalidConfigurationInfos.add(
							new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName),
									Severity.ERROR, MessageFormat.format(
											Messages.getString("ResourceScopeValidator.existingResourceWithAndWithoutScope"), resourceName,
											existingResourceAndScope.resourceScope, scopeDefiningExtensions),
									nodeResolver.resolveNode(existingResourceAndScope.existingResource, null)));
				}
			}
			// for all resources without scope defined check if extensions define any
			// scopes...
			else {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				if (scopesExtensions != null) {
					// Every extension scope counts here, since the existing resource declares
					// none.
					Collection<String> scopeDefiningExtensions = scopesExtensions.values().stream()
							.flatMap(stackExtensions -> stackExtensions.stream()).map(stackExtension -> stackExtension.getName()).collect(Collectors.toSet());
					// The error carries the resource name and all scope-defining extension names.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.ERROR, MessageFormat.format(
									Messages.getString("ResourceScopeValidator.existingResourceNoScopeButExtensions"), resourceName, scopeDefiningExtensions),
							nodeResolver.resolveNode(existingResourceAndScope.existingResource, null)));
				}
			}
		});
	}

	/**
	 * Builds up to three INFO messages, one per kind, each mapping a scope to the sorted names
	 * under it. TreeMap orders its keys by ResourceScope's natural ordering, so ResourceScope must
	 * be Comparable or the put throws.
	 */
	private void createScopesInfos() {
		// Add resources scopes infos
		Map<ResourceScope, Set<String>> scopesResourcesNames = new TreeMap<>();

		// Resources defined by extensions
		resourcesScopesExtensions.forEach((resourceName, scopesExtensions) -> {
			// The inner maps are never empty, because addToScopesExtensions creates an entry only
			// when it adds to it. The guard still keeps findFirst().get() from throwing.
			if (scopesExtensions.size() > 0) {
				// Takes only the first key of the inner HashMap. A name with several scopes, which
				// is already reported as an error, is listed under just one of them, chosen by
				// HashMap iteration order.
				addToScopesResourceNamesMap(scopesResourcesNames, scopesExtensions.keySet().stream().findFirst().get(), resourceName);
			}
		});

		// Resources defined in old configuration
		if (existingResourcesAndScopes.isPresent()) {
			// Existing resources with a scope are merged into the same resource summary. A name
			// that is also declared by an extension under another scope appears under both scopes.
			existingResourcesAndScopes.get().forEach((resourceName, existingResourceAndScope) -> {
				// resources with scope only
				if (existingResourceAndScope.resourceScope != null) {
					addToScopesResourceNamesMap(scopesResourcesNames, existingResourceAndScope.resourceScope, resourceName);
				}
			});
		}
		// No message is added when no resource has a scope.
		if (scopesResourcesNames.size() > 0) {
			// Attached to the stack, with the map's toString as the listing, for example {S1=[a,
			// b], S2=[c]}.
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.INFO,
							MessageFormat.format(Messages.getString("ResourceScopeValidator.scopeInfosResources"), stackName,
									scopesResourcesNames.toString()),
					nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
		}

		// Add runtime parameters infos
		Map<ResourceScope, Set<String>> scopesRutineParameterNames = new TreeMap<>();
		runtimeParametersScopesExtensions.forEach((resourceName, scopesExtensions) -> {
			if (scopesExtensions.size() > 0) {
				// Same first-key rule as for resources. Existing configuration entries are not
				// merged here, because they hold resources only.
				addToScopesResourceNamesMap(scopesRutineParameterNames, scopesExtensions.keySet().stream().findFirst().get(), resourceName);
			}
		});
		// No runtime parameter info when no parameter has a scope.
		if (scopesRutineParameterNames.size() > 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.INFO, MessageFormat
							.format(Messages.getString("ResourceScopeValidator.scopeInfosRuntimeParameters"), stackName, scopesRutineParameterNames.toString()),
					nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
		}

		// Add user data infos
		Map<ResourceScope, Set<String>> scopesUserDataKeys = new TreeMap<>();
		userDataScopesExtensions.forEach((resourceName, scopesExtensions) -> {
			if (scopesExtensions.size() > 0) {
				// Same first-key rule for user data keys.
				addToScopesResourceNamesMap(scopesUserDataKeys, scopesExtensions.keySet().stream().findFirst().get(), resourceName);
			}
		});
		// No user data info when no key has a scope.
		if (scopesUserDataKeys.size() > 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.INFO,
					MessageFormat.format(Messages.getString("ResourceScopeValidator.scopeInfosUserData"),
							stackName, scopesUserDataKeys.toString()),
					nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
		}
	}

	/**
	 * Get-or-create helper. Each scope's set is a TreeSet, so names print sorted and duplicates
	 * collapse: a name that comes from both an extension and the existing configuration under the
	 * same scope is listed once.
	 */
	private void addToScopesResourceNamesMap(Map<ResourceScope, Set<String>> scopesResourcesNames, ResourceScope resourceScope, String resourceName) {
		Set<String> resourceNames = scopesResourcesNames.get(resourceScope);
		if (resourceNames == null) {
			resourceNames = new TreeSet<>();
			scopesResourcesNames.put(resourceScope, resourceNames);
		}
		resourceNames.add(resourceName);
	}

	/**
	 * Handles one extension in a fixed kind order: resources, then runtime parameters, then user
	 * data. Each getter may return null when the extension declares nothing of that kind.
	 */
	private void validateAndCollectExtensionDataScopes(ExtensionAndValidator extensionAndValidator) {
		validateAndCollectExtensionsScopesOfResources(extensionAndValidator.stackExtension, extensionAndValidator.validator.getScopesOfResources());
		validateAndCollectExtensionsScopesOfRuntimeParameters(extensionAndValidator.stackExtension,
				extensionAndValidator.validator.getScopesOfRuntimeParameters());
		validateAndCollectExtensionsScopesOfUserData(extensionAndValidator.stackExtension, extensionAndValidator.validator.getScopesOfUserData());
	}

	/**
	 * Pass flag for the name being checked. Each collector sets it to true before the checks, any
	 * blocking check sets it to false, and the collector adds the name to its scopes map only if
	 * it is still true. The checks that only count creations never clear it.
	 */
	private boolean currentResourceValidation = true;

	private void validateAndCollectExtensionsScopesOfUserData(StackExtension stackExtension, Map<ResourceScope, Set<String>> scopesUserDataKeys) {
		// Null means the extension declares no user data scopes.
		if (scopesUserDataKeys == null) {
			return;
		}

		// Every key under every scope is validated and collected on its own, so one bad key does
		// not affect the others.
		scopesUserDataKeys.forEach((scope, userDataKeys) -> userDataKeys.forEach(userDataKey -> {
			// The reset is required because the flag is shared by all names and kinds. Without it,
			// one failed name would keep every later name out of the maps.
			currentResourceValidation = true;
			validateDataScope(stackExtension, scope, userDataKey);
			// For user data, only the group check and the creation-event check can block
			// collection. A key the extension never creates is reported but still collected.
			validateExtensionUserDataScope(stackExtension, scope, userDataKey);
			// if no validations, then add to map keeping all resource names for different
			// scopes during all validations...
			if (currentResourceValidation) {
				addToScopesExtensions(userDataScopesExtensions, scope, userDataKey, stackExtension);
			}
		}));
	}

	/**
	 * Same flow as the user data collector, with the checks specific to resources.
	 */
	private void validateAndCollectExtensionsScopesOfResources(StackExtension stackExtension, Map<ResourceScope, Set<String>> scopesResourceNames) {
		if (scopesResourceNames == null) {
			return;
		}

		scopesResourceNames.forEach((scope, resourceNames) -> resourceNames.forEach(resourceName -> {
			currentResourceValidation = true;
			validateDataScope(stackExtension, scope, resourceName);
			// Collection is blocked when a standard resource name has a non-DOCUMENT scope or when
			// the name is created in a type 6 event before the passes.
			validateExtensionResourceScope(stackExtension, scope, resourceName);
			// if no validations, then add to map keeping all resource names for different
			// scopes during all validations...
			if (currentResourceValidation) {
				// Only declarations that passed reach the map, and later checks see only those.
				addToScopesExtensions(resourcesScopesExtensions, scope, resourceName, stackExtension);
			}
		}));
	}

	/**
	 * Same flow for runtime parameters.
	 */
	private void validateAndCollectExtensionsScopesOfRuntimeParameters(StackExtension stackExtension,
			Map<ResourceScope, Set<String>> scopesRuntimeParametersNames) {
		if (scopesRuntimeParametersNames == null) {
			return;
		}

		scopesRuntimeParametersNames.forEach(
				(scope, runtimeParameterNames) -> runtimeParameterNames.forEach(runtimeParameterName -> {
					currentResourceValidation = true;
					validateDataScope(stackExtension, scope, runtimeParameterName);
					// Collection is blocked for any scope on a standard runtime parameter name, or
					// for a type 6 creation event before the passes.
					validateExtensionRuntimeParameterScope(stackExtension, scope, runtimeParameterName);
					// if no validations, then add to map keeping all resource names for different
					// scopes during all validations...
					if (currentResourceValidation) {
						addToScopesExtensions(runtimeParametersScopesExtensions, scope, runtimeParameterName,
								stackExtension);
					}
				}));
	}

	/**
	 * Validation of all data (resources, runtime parameters and user data) scopes
	 */
	private void validateDataScope(StackExtension stackExtension, ResourceScope scope, String resourceOrRuntimeParameterName) {
		// Only GROUP scopes are checked here; every other scope name passes unchanged. A GROUP
		// scope needs a non-blank group name that the stack can resolve with getGroupByName. A
		// whitespace-only group name therefore fails as not set, and a name with no matching group
		// fails as not existing.
		if (scope.getScopeName() == ResourceScope.ScopeName.GROUP) {
			if (scope.getGroupName() != null && !scope.getGroupName().isBlank()) {
				if (stackValidatorExtensionContext.stack.getGroupByName(scope.getGroupName()) == null) {
					invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ResourceScopeValidator.groupDoesNotExist"),
											scope.getGroupName(), resourceOrRuntimeParameterName),
									nodeResolver.resolveNode(stackExtension, null)));
					// Clearing the flag keeps this declaration out of the scopes map.
					currentResourceValidation = false;
				}
			} else {
				// Reached for a null or blank group name.
				invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
								Severity.ERROR, MessageFormat.format(Messages.getString("ResourceScopeValidator.groupNameNotSet"),
										resourceOrRuntimeParameterName),
								nodeResolver.resolveNode(stackExtension, null)));
				// Same effect as the unknown-group case: the declaration is not collected.
				currentResourceValidation = false;
			}
		}
	}

	/**
	 * Validations of the extensions coupled with resource scope.
	 */
	private void validateExtensionResourceScope(StackExtension stackExtension, ResourceScope scope, String resourceName) {
		// Names from the old document-scope mechanism may only be declared with DOCUMENT scope.
		// Any other scope is an error, and the flag is cleared.
		if (scope.getScopeName() != ResourceScope.ScopeName.DOCUMENT && RESOURCE_NAME_FILTER.test(resourceName)) {
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
									stackExtension.getName(), stackName),
							Severity.ERROR,
							MessageFormat.format(
									Messages.getString("ResourceScopeValidator.illegalScopeNameForStandardResource"),
									resourceName), nodeResolver.resolveNode(stackExtension, null)));
			currentResourceValidation = false;
		}

		// check the creation events of the resource in the extensions before the passes
		stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension).forEach(extensionResources -> {
					// Only the before-passes entries of this same extension instance are scanned,
					// matched by identity, for both persistent and transient puts.
					validateDataScopeIllegalCreationEvent(extensionResources.putPersistentResources, stackExtension, resourceName);
					validateDataScopeIllegalCreationEvent(extensionResources.putTransientResources, stackExtension, resourceName);
				});
		// check if for the given scope a resource has been created by this extension
		validateResourceCreatedByExtension(stackExtension, scope, resourceName);
	}

	/**
	 * Check if resource with name {@code resourceName} has been defined by stack extension {@code stackExtension}
	 * in any event at any stage (before / real / after)
	 */
	private void validateResourceCreatedByExtension(StackExtension stackExtension, ResourceScope scope, String resourceName) {
		// Counts how often this extension puts the name, persistent and transient, across all four
		// stages. Extensions are matched by identity, and each stage's put maps are flattened from
		// events to names. Only the comparison of the final total with zero is used, so any
		// positive total means the resource is created.
		long resourceProducedByExtensionCounter = 0;

		// a) persistent resources
		// before pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putPersistentResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// cas pass
		resourceProducedByExtensionCounter += stackValidatorExtensionContext.passesCas.stream()
				.flatMap(extensionResourcesList -> extensionResourcesList.stream())
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putPersistentResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.passes.stream()
				.flatMap(pass -> pass.extensions.stream()).filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putPersistentResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// after pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsAfterPasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putPersistentResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();

		// b) transient resources
		// before pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putTransientResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// cas pass
		resourceProducedByExtensionCounter += stackValidatorExtensionContext.passesCas.stream()
				.flatMap(extensionResourcesList -> extensionResourcesList.stream())
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putTransientResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.passes.stream()
				.flatMap(pass -> pass.extensions.stream()).filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putTransientResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();
		// after pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsAfterPasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putTransientResources.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(resourceName)).count();

		// Reports a declared scope for a name this extension never creates. The flag is not
		// touched, so the declaration is still collected.
		if (resourceProducedByExtensionCounter == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
					Severity.ERROR, MessageFormat.format(Messages.getString("ResourceScopeValidator.resourceOrParameterForScopeNotCreated"),
							resourceName, scope),
					nodeResolver.resolveNode(stackExtension, null)));
		}
	}

	/**
	 * Check if runtime parameter with name {@code runtimeParameterName} has been defined by stack extension 
	 * {@code stackExtension} in any event at any stage (before / real / after)
	 */
	private void validateRuntimeParameterCreatedByExtension(StackExtension stackExtension, ResourceScope scope, String runtimeParameterName) {
		// Same counting as for resources, over the putParameters maps of every stage. Only a total
		// of zero matters.
		long resourceProducedByExtensionCounter = 0;

		// before pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putParameters.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(runtimeParameterName)).count();
		// cas pass
		resourceProducedByExtensionCounter += stackValidatorExtensionContext.passesCas.stream()
				.flatMap(extensionResourcesList -> extensionResourcesList.stream())
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putParameters.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(runtimeParameterName)).count();
		// pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.passes.stream()
				.flatMap(pass -> pass.extensions.stream()).filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putParameters.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(runtimeParameterName)).count();
		// after pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsAfterPasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putParameters.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(runtimeParameterName)).count();

		// Same message key as for resources and user data; it names the parameter and the declared
		// scope.
		if (resourceProducedByExtensionCounter == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
					Severity.ERROR, MessageFormat.format(Messages.getString("ResourceScopeValidator.resourceOrParameterForScopeNotCreated"),
							runtimeParameterName, scope),
					nodeResolver.resolveNode(stackExtension, null)));
		}
	}

	/**
	 * Check if user data with name {@code userDataKey} has been defined by stack extension 
	 * {@code stackExtension} in any event at any stage (before / real / after)
	 */
	private void validateUserDataCreatedByExtension(StackExtension stackExtension, ResourceScope scope, String userDataKey) {
		// Same counting over the putUserData maps of every stage.
		long resourceProducedByExtensionCounter = 0;

		// before pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putUserData.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(userDataKey)).count();
		// cas pass
		resourceProducedByExtensionCounter += stackValidatorExtensionContext.passesCas.stream()
				.flatMap(extensionResourcesList -> extensionResourcesList.stream())
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putUserData.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(userDataKey)).count();
		// pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.passes.stream()
				.flatMap(pass -> pass.extensions.stream()).filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putUserData.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(userDataKey)).count();
		// after pass
		resourceProducedByExtensionCounter += resourceProducedByExtensionCounter += stackValidatorExtensionContext.extensionsAfterPasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.map(extensionResources -> extensionResources.putUserData.values())
				.flatMap(collectionOfSet -> collectionOfSet.stream())
				.flatMap(set -> set.stream()).filter(name -> name.equals(userDataKey)).count();

		// A zero count reports the key as not created for its scope, without blocking collection.
		if (resourceProducedByExtensionCounter == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
					Severity.ERROR, MessageFormat.format(Messages.getString("ResourceScopeValidator.resourceOrParameterForScopeNotCreated"), userDataKey,
							scope),
					nodeResolver.resolveNode(stackExtension, null)));
		}
	}

	/**
	 * User data has no standard-name rule, so only the type 6 check before the passes and the
	 * creation count apply.
	 */
	private void validateExtensionUserDataScope(StackExtension stackExtension, ResourceScope scope, String userDataKey) {
		// check the creation events of the user data in the extensions before the passes
		stackValidatorExtensionContext.extensionsBeforePasses.stream().filter(extensionResources -> extensionResources.stackExtension == stackExtension)
				.forEach(extensionResources -> 
				validateDataScopeIllegalCreationEvent(extensionResources.putUserData, stackExtension, userDataKey));

		// check if for the given scope a user data has been created by this extension
		validateUserDataCreatedByExtension(stackExtension, scope, userDataKey);
	}

	private void validateExtensionRuntimeParameterScope(StackExtension stackExtension, ResourceScope scope, String runtimeParameterName) {
		// Any declared scope on a name in StackRuntimeParameterNames is an error, whatever the
		// scope name. Resources differ: a DOCUMENT scope is allowed for standard resource names.
		if (RUNTIME_PARAMETER_NAME_FILTER.test(runtimeParameterName)) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
					Severity.ERROR, MessageFormat
							.format(Messages.getString("ResourceScopeValidator.illegalScopeNameForStandardRuntimeParameters"), runtimeParameterName),
					nodeResolver.resolveNode(stackExtension, null)));
			// Clearing the flag keeps the standard parameter out of
			// runtimeParametersScopesExtensions.
			currentResourceValidation = false;
		}

		// check the creation events of the runtime parameter in the extensions before the passes
		stackValidatorExtensionContext.extensionsBeforePasses.stream()
				.filter(extensionResources -> extensionResources.stackExtension == stackExtension).forEach(extensionResources -> 
				validateDataScopeIllegalCreationEvent(extensionResources.putParameters, stackExtension, runtimeParameterName));

		// check if for the given scope a runtime parameter has been created by this
		// extension
		validateRuntimeParameterCreatedByExtension(stackExtension, scope, runtimeParameterName);
	}

	/**
	 * Adds an error for each data with the name {@code rpName} that is created in an
	 * event of type 6.
	 * 
	 * @param putRP, map of Stack events and the belonging data names
	 * @param stackExtension
	 * @param rpName, name of runtime parameter
	 */
	private void validateDataScopeIllegalCreationEvent(Map<StackEvent, Set<String>> putRP, StackExtension stackExtension, String rpName) {
		// Adds one error for each type 6 event whose name set contains rpName. Because the names
		// form a Set, each such event gives at most one error. The callers pass only the
		// before-passes put maps of the declaring extension.
		putRP.forEach((stackEvent, resourceNames) -> {
			if (stackEvent.getEventType() == 6) {
				// if we have any rP created equal to scope rP name, the scope rP creation
				// event is illegal...
				resourceNames.stream().filter(candidateName -> rpName.equals(candidateName)).forEach(matchedName -> {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
							Severity.ERROR,
							MessageFormat.format(Messages.getString("ResourceScopeValidator.illegalEvent"), rpName),
							nodeResolver.resolveNode(stackExtension, null)));
					// The flag is cleared, so the name is not collected under this scope.
					currentResourceValidation = false;
				});
			}
		});
	}

	/**
	 * For every scoped name, every event that creates it and every scope declared for it, checks
	 * that event and scope pair. Example: a name created in two events and declared with two
	 * scopes gives four pair checks. The inner get needs no null check, because the events maps
	 * hold only names that have scopes.
	 */
	private void validateDataEventScopeGreaterResourceScope(Map<String, Map<ResourceScope, Set<StackExtension>>> rpScopesExtensions,
			Map<String, Map<StackEvent, Set<StackExtension>>> rpEventExtensions) {
		rpEventExtensions.forEach((rpName, eventsExtensions) ->
		// collect all events
		eventsExtensions.forEach((event, rpCreatingExtensions) ->
		// process all scopes of current data
		rpScopesExtensions.get(rpName).forEach(
				(scope, scopeDefiningExtensions) ->
				validateDataEventScopeGreaterResourceScope(rpCreatingExtensions, scopeDefiningExtensions, event, rpName, scope)))
		);
	}

	/**
	 * Decides for one event and scope pair whether to warn, based on the event type. The extension
	 * collections are used only for message text and for the group-not-found errors.
	 */
	private void validateDataEventScopeGreaterResourceScope(Collection<StackExtension> rpCreatingExtensions, Collection<StackExtension> scopeDefiningExtensions,
			StackEvent stackEvent, String resourceName, ResourceScope scope) {
		// ignore resources that are available at each document
		if (RESOURCE_NAMES_AVAILABLE_AT_EACH_DOCUMENT.contains(resourceName)) {
			// Names in RESOURCE_NAMES_AVAILABLE_AT_EACH_DOCUMENT never get this warning or the
			// group-not-found errors.
			return;
		}

		ResourceScope.ScopeName scopeName = scope.getScopeName();
		// Ordered list of the stack's group events. Positions in this list decide the group scope
		// case below.
		List<StackEvent> allStackEventsWithGroups = stackValidatorExtensionContext.getAllEventsWithGroups();

		// Stays false for every path that does not set it, so those paths add no warning.
		boolean resourceCreationEventGreaterResourceScope = false;
		// Event types 0, 4 and 7 can lead to a warning. Type 3 returns at once, and any other type
		// falls through with no warning.
		switch (stackEvent.getEventType()) {
		case 0:
			// collection scope is reported only if max parallel stacks is below 1 and
			// the collection size is limited, all other scopes are reported
			Stack stack = stackValidatorExtensionContext.stack;
			if (scopeName == ResourceScope.ScopeName.COLLECTION) {
				if (stack.getMaxParallelStacks() < 1 && stack.isDocumentCollectionSizeLimited()) {
					resourceCreationEventGreaterResourceScope = true;
				}
			} else {
				// For a type 0 event, every scope other than COLLECTION is flagged
				// unconditionally.
				resourceCreationEventGreaterResourceScope = true;
			}
			break;

		case 3:
			return;

		case 4:
			// A type 4 event flags GROUP and DOCUMENT scopes; every other scope name passes.
			resourceCreationEventGreaterResourceScope = scopeName == ResourceScope.ScopeName.GROUP || scopeName == ResourceScope.ScopeName.DOCUMENT ? true
					: false;
			break;

		// for group scope compare the position of the event group with the scope group
		case 7:
			// For a type 7 event, a DOCUMENT scope is always flagged, a GROUP scope depends on
			// group order, and any other scope name passes.
			if (scopeName == ResourceScope.ScopeName.DOCUMENT) {
				resourceCreationEventGreaterResourceScope = true;
			} else if (scopeName == ResourceScope.ScopeName.GROUP) {
				int indexOfEventGroup = allStackEventsWithGroups.indexOf(stackEvent);
				// The scope's group is located by building a type 7 event with that group name, so
				// the lookup relies on StackEvent equality.
				int indexOfScopeGroup = allStackEventsWithGroups.indexOf(new StackEvent(7, scope.getGroupName()));

				// check event stack group name is valid...
				if (indexOfEventGroup == -1) {
					// An event group missing from the list is reported as an ERROR naming the
					// creating extensions in sorted order, and that pair gets no warning.
					Collection<String> rpCreatingExtensionNamess = rpCreatingExtensions.stream()
							.map(rpCreatingExtension -> rpCreatingExtension.getName()).sorted().collect(Collectors.toList());
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.ERROR,
							MessageFormat.format(Messages.getString("ResourceScopeValidator.stackGroupNotFoundForEvent"), stackEvent.getGroupName(),
									resourceName, rpCreatingExtensionNamess),
							nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
					return;
				}
				// check scope stack group name is valid...
				else if (indexOfScopeGroup == -1) {
					// A scope group missing from the list is reported with the scope-defining
					// extensions. This is reached only when the event group was found, so at most
					// one of the two errors is added per pair.
					Collection<String> scopeDefiningExtensionNames = scopeDefiningExtensions.stream()
							.map(scopeDefiningExtension -> scopeDefiningExtension.getName()).sorted().collect(Collectors.toList());
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.ERROR,
							MessageFormat.format(Messages.getString("ResourceScopeValidator.stackGroupNotFoundForScope"), scope.getGroupName(),
									resourceName, scopeDefiningExtensionNames),
							nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
					return;
				}
				// Warns when the event's group comes before the scope's group. Example: event
				// group at index 0 and scope group at index 2 gives a warning; equal indexes or a
				// later event group give none.
				resourceCreationEventGreaterResourceScope = indexOfEventGroup < indexOfScopeGroup;
			}
			break;

		default:
			break;
		}

		// A flagged pair produces exactly one warning.
		if (resourceCreationEventGreaterResourceScope) {
			addInvalidConfigurationInfoForDataCreationEventGreaterResourceScope(rpCreatingExtensions, scopeDefiningExtensions, stackEvent, resourceName, scope);
		}
	}

	private void addInvalidConfigurationInfoForDataCreationEventGreaterResourceScope(Collection<StackExtension> rpCreatingExtensions,
			Collection<StackExtension> scopeDefiningExtensions, StackEvent stackEvent, String resourceName, ResourceScope scope) {
		// Both name lists are sorted, so the warning text does not depend on HashSet iteration
		// order.
		Collection<String> rpCreatingExtensionNamess = rpCreatingExtensions.stream()
				.map(rpCreatingExtension -> rpCreatingExtension.getName()).sorted().collect(Collectors.toList());

		Collection<String> scopeDefiningExtensionNames = scopeDefiningExtensions.stream()
				.map(scopeDefiningExtension -> scopeDefiningExtension.getName()).sorted().collect(Collectors.toList());

		// A WARNING, unlike the other per-name problems, attached to the stack. It names the
		// resource, event, scope, creating extensions and defining extensions.
		invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName),
						Severity.WARNING,
						MessageFormat.format(
								Messages.getString("ResourceScopeValidator.resourceCreationEventGreaterScope"), resourceName,
								stackEvent, scope, rpCreatingExtensionNamess, scopeDefiningExtensionNames),
						nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
	}

	/**
	 * Any name with more than one scope key is an ERROR at the stack. Extension names are
	 * deduplicated with distinct, because one extension may stand under several scopes. Scopes and
	 * names are both sorted for the message.
	 */
	private void validateMulipleScopesForSameData(Map<String, Map<ResourceScope, Set<StackExtension>>> source) {
		source.forEach((resourceName, scopesExtensions) -> {
			if (scopesExtensions.size() > 1) {
				Collection<String> extensionNames = scopesExtensions.values().stream()
						.flatMap(extensions -> extensions.stream()).distinct().map(extension -> extension.getName())
						.sorted().collect(Collectors.toList());
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName), Severity.ERROR,
								MessageFormat.format(Messages.getString("ResourceScopeValidator.multipleScopesForSameResource"),
										scopesExtensions.keySet().stream().sorted().collect(Collectors.toList()), resourceName, extensionNames),
								nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
			}
		});
	}

	/**
	 * Checking for every data and belonging extension if the definition happens in
	 * the StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT event. Adds an error if so.
	 * 
	 * @param source
	 */
	private void validateInvalidDataCreationEvents(Map<String, Map<StackEvent, Set<StackExtension>>> source) {
		source.forEach((resourceName, eventsExtensions) -> {
			// The lookup depends on StackEvent equality with the constant. Only names that have a
			// scope reach these maps, so unscoped data created in that event is not reported here.
			Set<StackExtension> extensions = eventsExtensions.get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			if (extensions != null) {
				// Sorted, so the message lists the creating extensions in a stable order.
				Collection<String> extensionNames = extensions.stream().map(extension -> extension.getName()).sorted()
						.collect(Collectors.toList());
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stackName),
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ResourceScopeValidator.invalidResourceCreationEvent"), resourceName,
								extensionNames),
						nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
			}
		});
	}

	/**
	 * Get-or-create helper for the scope maps. The HashSet keeps one entry per extension, so an
	 * extension that declares the same name and scope twice is stored once.
	 */
	private void addToScopesExtensions(Map<String, Map<ResourceScope, Set<StackExtension>>> target, ResourceScope scope,
			String resourceName, StackExtension extension) {
		Map<ResourceScope, Set<StackExtension>> scopesExtensions = target.get(resourceName);
		if (scopesExtensions == null) {
			scopesExtensions = new HashMap<>();
			target.put(resourceName, scopesExtensions);
		}
		Set<StackExtension> extensions = scopesExtensions.get(scope);
		if (extensions == null) {
			extensions = new HashSet<>();
			scopesExtensions.put(scope, extensions);
		}
		extensions.add(extension);
	}

	/**
	 * Iterates all data from all events from all stages of all extensions and
	 * checks for each data whether the creating extension defines its scope.
	 */
	private void validateDataWithAndWithoutScope() {
		// Four loops, one for each stage layout: before passes and after passes are flat lists,
		// cas passes are a list of lists, and passes keep their entries in pass.extensions. In
		// every stage, resources (transient and persistent) are looked up in
		// resourcesScopesExtensions, parameters in runtimeParametersScopesExtensions and user data
		// in userDataScopesExtensions.
		stackValidatorExtensionContext.extensionsBeforePasses.forEach(extensionResources -> {
			StackExtension extension = extensionResources.stackExtension;
			extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = runtimeParametersScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = userDataScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));
		});

		// Cas passes nest one level deeper, so each inner list is walked.
		stackValidatorExtensionContext.passesCas.forEach(extensions -> {
			extensions.forEach(extensionResources -> {
				StackExtension extension = extensionResources.stackExtension;
				extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = runtimeParametersScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = userDataScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));
			});
		});

		// Each pass contributes the entries held in its extensions list.
		stackValidatorExtensionContext.passes.forEach(pass -> {
			pass.extensions.forEach(extensionResources -> {
				StackExtension extension = extensionResources.stackExtension;
				extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = runtimeParametersScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));

				extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = userDataScopesExtensions.get(resourceName);
					checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
				}));
			});
		});

		// After-pass entries are handled exactly like the before-pass ones.
		stackValidatorExtensionContext.extensionsAfterPasses.forEach(extensionResources -> {
			StackExtension extension = extensionResources.stackExtension;
			extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = resourcesScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = runtimeParametersScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));

			extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.forEach(resourceName -> {
				Map<ResourceScope, Set<StackExtension>> scopesExtensions = userDataScopesExtensions.get(resourceName);
				checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(extension, event, resourceName, scopesExtensions);
			}));
		});
	}

	/**
	 * Looks for the given extension {@code extension} among the extensions defining
	 * a scope for the data. If scopes exist but the extension defines none of them,
	 * an error is added. In both this case and the case without any scopes the
	 * extension is collected as creating the data without scope.
	 * 
	 * @param extension
	 * @param event
	 * @param resourceName
	 * @param scopesExtensions all scopes and belonging scope defining extensions
	 */
	private void checkAndCollectAndCreateInvalidConfigurationInforForResourceWithAndWithoutScope(StackExtension extension, StackEvent event, String resourceName,
			Map<ResourceScope, Set<StackExtension>> scopesExtensions) {
		// Null means no declaration of this name and kind passed validation. The extension is then
		// only recorded as creating the name without a scope, and no error is added.
		if (scopesExtensions != null) {
			// There exist scopes with scope defining extensions for this data name...
			// Does this extension define the scope?
			if (scopesExtensions.values().stream().flatMap(stackExtensions -> stackExtensions.stream())
					.filter(extension2 -> extension2 == extension).findAny().isEmpty()) {
				// Extensions are compared by identity. This branch is reached when scopes exist
				// but this extension declares none of them: it is recorded, and an ERROR names the
				// event and the scope-defining extensions. The check runs once per put, so an
				// extension that creates the name in two events gets two errors.
				addToResourcesExtensionsWithoutScopes(resourceName, extension);

				// Collected into a list, not a set, so an extension that declares the name under
				// two scopes is named twice in the message.
				Collection<String> scopeDefiningExtensions = scopesExtensions.values().stream()
						.flatMap(stackExtensions -> stackExtensions.stream())
						.map(stackExtension -> stackExtension.getName()).collect(Collectors.toList());

				invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(
										Messages.getString("StackValidator.stackAndExtensionName"),
										extension.getName(), stackName),
								Severity.ERROR,
								MessageFormat.format(
										Messages.getString("ResourceScopeValidator.resourceWithAndWithoutScope"),
										extension.getName(), resourceName, event, scopeDefiningExtensions),
								nodeResolver.resolveNode(extension, null)));
			}
		} else {
			// The name has no passing scope of this kind, so the creator is only recorded.
			addToResourcesExtensionsWithoutScopes(resourceName, extension);
		}
	}

	/**
	 * Get-or-create helper. The map is keyed by name alone and is shared by resources, runtime
	 * parameters and user data.
	 */
	private void addToResourcesExtensionsWithoutScopes(String resourceName, StackExtension extension) {
		Set<StackExtension> stackExtensions = resourcesExtensionsWithoutScopes.get(resourceName);
		if (stackExtensions == null) {
			stackExtensions = new HashSet<>();
			resourcesExtensionsWithoutScopes.put(resourceName, stackExtensions);
		}
		stackExtensions.add(extension);
	}

	/**
	 * Collects data events and their extensions for all data (user data, runtime
	 * parameters and resources) that have a scope definition. Each data is related
	 * with the extensions creating this data in the given event.
	 */
	private void collectDataEventsExtensions() {
		// For each stage, a put is recorded as a name and event pair with its creating extension,
		// but only if the name has a scope of the matching kind. Unscoped names are dropped
		// because there is no scope to compare them with.
		stackValidatorExtensionContext.extensionsBeforePasses.forEach(extensionResources -> {
			// ignore resources without scopes - we collect only resources that may be
			// compared with their scope definition
			extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> runtimeParametersScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							runtimeParametersEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> userDataScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							userDataEventsExtensions, event, resourceName, extensionResources.stackExtension)));
		});

		// Cas passes nest one level deeper and are walked list by list.
		stackValidatorExtensionContext.passesCas.forEach(extensions -> {
			extensions.forEach(extensionResources -> {
				// ignore resources without scopes - we collect only resources that may be
				// compared with their scope definition
				extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> runtimeParametersScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								runtimeParametersEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> userDataScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								userDataEventsExtensions, event, resourceName, extensionResources.stackExtension)));
			});
		});

		// Entries come from each pass's extensions list.
		stackValidatorExtensionContext.passes.forEach(pass -> {
			pass.extensions.forEach(extensionResources -> {
				// ignore resources without scopes - we collect only resources that may be
				// compared with their scope definition
				extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> runtimeParametersScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								runtimeParametersEventsExtensions, event, resourceName, extensionResources.stackExtension)));

				extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.stream()
						.filter(resourceName -> userDataScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
								userDataEventsExtensions, event, resourceName, extensionResources.stackExtension)));
			});
		});

		// After-pass entries follow the same rules.
		stackValidatorExtensionContext.extensionsAfterPasses.forEach(extensionResources -> {
			// ignore resources without scopes - we collect only resources that may be
			// compared with their scope definition
			extensionResources.putTransientResources.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putPersistentResources.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> resourcesScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							resourcesEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putParameters.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> runtimeParametersScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							runtimeParametersEventsExtensions, event, resourceName, extensionResources.stackExtension)));

			extensionResources.putUserData.forEach((event, resourceNames) -> resourceNames.stream()
					.filter(resourceName -> userDataScopesExtensions.containsKey(resourceName)).forEach(resourceName -> addToEventsExtensions(
							userDataEventsExtensions, event, resourceName, extensionResources.stackExtension)));
		});
	}

	/**
	 * Get-or-create helper that mirrors addToScopesExtensions, keyed by event instead of by scope.
	 * Several extensions that create the same name in the same event share one set.
	 */
	private void addToEventsExtensions(Map<String, Map<StackEvent, Set<StackExtension>>> target, StackEvent event, String resourceName,
			StackExtension extension) {
		Map<StackEvent, Set<StackExtension>> eventExtensions = target.get(resourceName);
		if (eventExtensions == null) {
			eventExtensions = new HashMap<>();
			target.put(resourceName, eventExtensions);
		}

		Set<StackExtension> extensions = eventExtensions.get(event);
		if (extensions == null) {
			extensions = new HashSet<>();
			eventExtensions.put(event, extensions);
		}
		extensions.add(extension);
	}

}
