/*
 * Holds the configuration of one stack as a serializable bean: limits for document collections,
 * parallel and online run settings, the statuses to set on split documents after errors,
 * interruptions or shutdown, and selection and sort options. Most members are getter/setter pairs.
 * Enum-valued settings are stored as enums, set from strings, and read back either as strings or,
 * through underscore-prefixed getters, as the enum itself. Derived checks such as
 * isDocumentCollectionSizeLimited, startsParallelStacks and isOnlineStack combine several fields.
 * The extension methods walk the inherited list of extensions and pack references, expand named
 * extension packs recursively, and replace pack extensions by same-named overrides. They report
 * unresolved packs, cycles and name clashes through an optional listener.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stack-level settings layered on top of StackBase, which supplies the raw list of extensions and
 * pack references that getStackExtensions expands.
 */
public class Stack extends StackBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
    public String toString() {
        // Prints the superclass text followed by a subset of this class's fields; for example the
        // split-document statuses, runtime parameters and commit interval are not included. The
        // usePreviousStackMcj value appears under the label providePreviousStackMcj.
        return super.toString() + ", removeStackRunMode: " + removeStackRunMode +
        		", maxDocumentCollectionSheetCount: " + maxDocumentCollectionSheetCount +
                ", maxDocumentCollectionDocumentCount: " + maxDocumentCollectionDocumentCount +
                ", maxFirstDocumentCollectionSheetCount: " + maxFirstDocumentCollectionSheetCount +
                ", maxFirstDocumentCollectionDocumentCount: " + maxFirstDocumentCollectionDocumentCount +
                ", documentDistributionMode: " + documentDistributionMode +
                ", tolerance: " + tolerance +
                ", maxParallelStacks: " + maxParallelStacks +
                ", processDocCollectionParallel: " + processDocCollectionParallel +
                ", onlineStackSleepSeconds: " + onlineStackSleepSeconds +
                ", select: " + select +
                ", sortParameters: " + sortParameters +
                ", isReprintStack: " + isReprintStack +
				", reprintStackNames: " + reprintStackNames +
				", stackGroup: " + stackGroup +
				", groups: " + groups +
				", displayNameRuntimeParameterName: " + displayNameRuntimeParameterName +
				", continueAbortedOnlineStack: " + continueAbortedOnlineStack + 
				", multipleInstancesAllowed: " + multipleInstancesAllowed +
				", callExtensionGroupEventsSeparately: " + callExtensionGroupEventsSeparately +
				", deleteParallelStacks: " + deleteParallelStacks + 
				", maxParallelStacksRuntimeParameterName: " + maxParallelStacksRuntimeParameterName +
				", providePreviousStackMcj: " + usePreviousStackMcj +
				", allowToUpdateDocuments: " + allowToUpdateDocuments + 
				", appendStatusConditionToDocumentSelection: " + appendStatusConditionToDocumentSelection +
				", persistenceConfiguration: " + persistenceConfiguration;
    }

    /**
     * getIsReprintStack and isReprintStack return the same field, so both accessor name styles
     * resolve to one property.
     */
    public boolean getIsReprintStack() {
        return isReprintStack;
    }

    public boolean isReprintStack() {
        return isReprintStack;
    }

    public void setIsReprintStack(boolean isReprintStack) {
        this.isReprintStack = isReprintStack;
    }

    public int getOnlineStackSleepSeconds() {

        return onlineStackSleepSeconds;
    }

    public void setOnlineStackSleepSeconds(int onlineStackSleepSeconds) {

        this.onlineStackSleepSeconds = onlineStackSleepSeconds;
    }

    public List<SortParameter> getSortParameters() {

        return sortParameters;
    }

    public void setSortParameters(List<SortParameter> sortParameters) {

        this.sortParameters = sortParameters;
    }

    public int getMaxParallelStacks() {

        return maxParallelStacks;
    }

    /**
     * Counts only the entries that are StackExtension instances directly in the inherited list;
     * pack references are neither expanded nor counted. For example, the list [extension, pack
     * reference, extension] gives 2.
     */
    @Deprecated
    public int getExtensionsCount() {
    	// TODO: Add param
    	
    	int count = 0;
    	// getStackExtensionsOrReferences comes from StackBase and is iterated without a null
    	// check, so it must return a list.
    	for(StackExtensionOrReference stackExtensionOrReference: getStackExtensionsOrReferences()) {
    		if(stackExtensionOrReference instanceof StackExtension) {
    			count++;
    		}
    	}
        return count;
    }

    public void setMaxParallelStacks(int maxParallelStacks) {

        this.maxParallelStacks = maxParallelStacks;
    }

    /**
     * FULL_REST is the default assigned at the field declaration below.
     */
    public enum DocumentDistributionMode {
    	FULL_REST, EQUAL
    }
    
    /**
     * Enum.valueOf is case-sensitive, so "equal" does not match EQUAL and stores null rather than
     * the FULL_REST default. A null argument makes valueOf throw NullPointerException, which this
     * catch does not handle.
     */
    public void setDocumentDistributionMode(String documentDistributionMode) {
    	try {
    		this.documentDistributionMode = DocumentDistributionMode.valueOf(documentDistributionMode);
    		
    	} catch (IllegalArgumentException ex) {
    		this.documentDistributionMode = null;
    	}
    }

    public void setDocumentDistributionMode(DocumentDistributionMode documentDistributionMode) {
    	this.documentDistributionMode = documentDistributionMode;
    }

    /**
     * String view of the mode for string-based readers; _getDocumentDistributionMode returns the
     * enum itself.
     */
    public String getDocumentDistributionMode() {
    	return documentDistributionMode == null ? null : documentDistributionMode.toString();
    }

    public DocumentDistributionMode _getDocumentDistributionMode() {
    	return documentDistributionMode;
    }
    
    /**
     * Selects how split-document statuses are handled after a stack run; FIN_STAT is the field
     * default set below.
     */
    public enum SplitDocStatModAfterStackIR {
		STOP_REASON, FIN_STAT, FIN_STAT_OF_FIN_COL
    }

    /**
     * The deprecated _get...() status getters still return values of this enum, parsed from the
     * stored status strings.
     */
    @Deprecated
    public enum SplitDocStatusAfterIR {
        STACK_ERROR, STACK_INTERRUPTED, WAIT_FOR_STACK_PROCESSING
    }

    /**
     * SINGLE_UPDATE_SELECT is the field default and also the fallback for unrecognised strings in
     * setDocumentSelectionMode.
     */
    public enum DocumentSelectionMode {
    	SINGLE_UPDATE_SELECT, MULTI_UPDATE_SELECT
    }

    public enum DocumentProcessingAbortingBehaviorAtServerShutdown {
    	CONTINUE, ABORT
    }

    /**
     * Becomes null, not FIN_STAT, once setSplitDocStatModAfterStackIR receives an unrecognised
     * string.
     */
    private SplitDocStatModAfterStackIR splitDocStatModAfterStackIR = SplitDocStatModAfterStackIR.FIN_STAT;
    public static final String SPLIT_DOC_STATUS_RESET_TO_ORIG_STATUS = "SET_ORIG_STATUS";
    /**
     * These statuses are kept as plain strings that default to SplitDocumentStatus names, so any
     * text can be configured. Only values that also name a SplitDocStatusAfterIR constant survive
     * the deprecated enum getters.
     */
    private String splitDocStatusAfterError = SplitDocumentStatus.STACK_ERROR.toString();
    private String splitDocStatusAfterInterruption = SplitDocumentStatus.STACK_INTERRUPTED.toString();
    private String splitDocStatusAfterUnexpectedInterruption = SplitDocumentStatus.STACK_ERROR.toString();
	private String splitDocStatusAfterServerShutdown = SplitDocumentStatus.STACK_ERROR.toString();
    private DocumentSelectionMode documentSelectionMode = DocumentSelectionMode.SINGLE_UPDATE_SELECT;
    /**
     * Defaults to 1 and is exposed unchanged through its getter; nothing in this class reads it.
     */
    private int commitIntervalForMultiUpdate = 1;

    /**
     * Zero means "no limit" for these four counts: isDocumentCollectionSizeLimited only counts a
     * limit when it is greater than zero.
     */
    private int maxDocumentCollectionSheetCount = 0;
    private int maxDocumentCollectionDocumentCount = 0;
    private int maxFirstDocumentCollectionSheetCount = 0;
    
    private int maxFirstDocumentCollectionDocumentCount = 0;
    
    /**
     * Null means unset; the setter trims the value and turns blank strings into null, so a
     * non-null value here is never empty.
     */
    private String groupNameToLimitDocumentCollection;
    
    private DocumentDistributionMode documentDistributionMode = DocumentDistributionMode.FULL_REST;
    /**
     * Initialised to null here, but the constructor replaces it with an empty list.
     */
    private List<SortParameter> sortParameters = null;
    /**
     * Has no initialiser here; the constructor sets it to 100.
     */
    private int tolerance;
    private int maxParallelStacks;
    private String maxParallelStacksRuntimeParameterName;
    private int minDocumentCountPerParallelStack;

    /**
     * Boxed so the setter can store null; it starts at 100.
     */
    private Integer maxParallelCollectionTolerance = 100;

    private boolean processDocCollectionParallel;
    private int onlineStackSleepSeconds;
    private String onlineStackCronPattern;
    private boolean isReprintStack;
    private List<ReprintStackName> reprintStackNames;
    /**
     * Defaults to an empty string, not null.
     */
    private String stackGroup = "";
    /**
     * getGroupByName iterates this list directly, so it must not be null when that method is
     * called; setGroups does not guard against null.
     */
    private List<GroupingExtensionConfiguration> groups = new ArrayList<GroupingExtensionConfiguration>();
    private List<PassedRuntimeParameter> runtimeParameters;

    public List<PassedRuntimeParameter> getRuntimeParameters() {
        return runtimeParameters;
    }

    public void setRuntimeParameters(List<PassedRuntimeParameter> runtimeParameters) {
        this.runtimeParameters = runtimeParameters;
    }

    /**
     * Field initialisers run before this body, so these assignments replace the null
     * sortParameters and give select, reprintStackNames and runtimeParameters non-null starting
     * values.
     */
    public Stack() {

        sortParameters = new ArrayList<SortParameter>();
        this.select = new Select();
        this.tolerance = 100;
        this.reprintStackNames = new ArrayList<ReprintStackName>();
        this.runtimeParameters = new ArrayList<PassedRuntimeParameter>();
    }

    /**
     * Declared after the constructor but still assigned by it; since it has no initialiser of its
     * own, the constructor's new Select() remains.
     */
    private Select select;

    public Select getSelect() {

        return select;
    }

    public void setSelect(Select select) {

        this.select = select;
    }

    public int getTolerance() {

        return tolerance;
    }

    public void setTolerance(int tolerance) {

        this.tolerance = tolerance;
    }

    public int getMaxDocumentCollectionSheetCount() {

        return maxDocumentCollectionSheetCount;
    }

    public void setMaxDocumentCollectionSheetCount(int maxDocumentCollectionSheetCount) {

        this.maxDocumentCollectionSheetCount = maxDocumentCollectionSheetCount;
    }

    public int getMaxDocumentCollectionDocumentCount() {

        return this.maxDocumentCollectionDocumentCount;
    }

    public void setMaxDocumentCollectionDocumentCount(int maxDocumentCollectionDocumentCount) {

        this.maxDocumentCollectionDocumentCount = maxDocumentCollectionDocumentCount;
    }

    public int getMaxFirstDocumentCollectionSheetCount() {
        return maxFirstDocumentCollectionSheetCount;
    }

    public void setMaxFirstDocumentCollectionSheetCount(int maxFirstDocumentCollectionSheetCount) {
        this.maxFirstDocumentCollectionSheetCount = maxFirstDocumentCollectionSheetCount;
    }

    public int getMaxFirstDocumentCollectionDocumentCount() {
        return this.maxFirstDocumentCollectionDocumentCount;
    }

    public void setMaxFirstDocumentCollectionDocumentCount(int maxFirstDocumentCollectionDocumentCount) {
        this.maxFirstDocumentCollectionDocumentCount = maxFirstDocumentCollectionDocumentCount;
    }

	/**
	 * Returns only the {@link StackExtension}s, while {@link ExtensionPackReference}s are filtered. 
	 * To get all configuration elements, use {@link StackBase#getStackExtensionsOrReferences()}
	 */
	@Deprecated
    public List<StackExtension> getStackExtensions() {
    	// TODO: Add param
    	List<StackExtension> stackExtensions = new ArrayList<StackExtension>();
    	// Same filter as getExtensionsCount, but it collects the extensions into a new list.
    	for(StackExtensionOrReference stackExtensionOrReference: getStackExtensionsOrReferences()) {
    		if(stackExtensionOrReference instanceof StackExtension) {
    			stackExtensions.add((StackExtension) stackExtensionOrReference);
    		}
    	}
        return stackExtensions;
    }

    /**
     * Pairs an extension with the pack it was read from. For nested packs this is the inner pack,
     * so listener callbacks can name the pack where the extension really lives.
     */
    private static class PackStackExtension {
    	StackExtension stackExtension;
    	ExtensionPack extensionPack;
    	private PackStackExtension(StackExtension stackExtension, ExtensionPack extensionPack) {
    		this.stackExtension = stackExtension;
    		this.extensionPack = extensionPack;
    	}
    }
	
    /**
     * Collects resolution problems and pack assignments. Every call site checks for a null
     * listener first, so passing null disables reporting without changing the returned list.
     */
    public interface ExtensionPackResolverListener {
    	
    	void addUnresolvedExtensionPack(ExtensionPackReferenceBase extensionPackReference);
    	void addUnresolvedExtensionOverride(StackExtension stackExtensionOverride);
    	void setExtensionPackForExtension(StackExtension stackExtension, ExtensionPack extensionPack);
    	void addMultipleOverrides(ExtensionPack extensionPack, StackExtension stackExtensionOverride);
    	void addExtensionOverrideNameCollision(StackExtension stackExtension);
    	void addCircularDependency(ExtensionPack reference, String dependencyChain);
    }
    
	/**
	 * Expands the inherited entries in order. Direct extensions are copied through, and each pack
	 * reference is resolved recursively, checked against its overrides, and then appended with
	 * overrides replacing same-named pack extensions. For example, [E1, ref to P] with P = [A, B]
	 * and an override named B gives [E1, A, override B].
	 */
	public List<StackExtension> getStackExtensions(List<ExtensionPack> extensionPacks,
			ExtensionPackResolverListener extensionPackResolverListener) {
		
		List<StackExtension> stackExtensions = new ArrayList<StackExtension>();
		for(StackExtensionOrReference stackExtensionOrReference: getStackExtensionsOrReferences()) {
			if(stackExtensionOrReference instanceof StackExtension) {
				stackExtensions.add((StackExtension) stackExtensionOrReference);
				
			} else if(stackExtensionOrReference instanceof ExtensionPackReference) {
				ExtensionPackReference extensionPackReference = (ExtensionPackReference) stackExtensionOrReference;
				// A null parent chain starts a fresh cycle-detection chain for each top-level
				// reference.
				List<PackStackExtension> packedStackExtensions = resolveInternalReferences(extensionPackReference, extensionPacks, 
						extensionPackResolverListener, null);
				// Validation runs on the fully flattened pack contents, so overrides can target
				// extensions from nested packs as well.
				checkExtensionPackOverridesExist(packedStackExtensions, extensionPackReference.getStackExtensionOverrides(), extensionPackResolverListener);
				// Appends to the shared result list, which keeps pack extensions at the position
				// of their reference.
				addExtensionsFromPackOrOverrides(stackExtensions, packedStackExtensions, extensionPackReference, extensionPackResolverListener);
				
				if(extensionPacks != null) {
					// TODO: Remove if loop
					for(ExtensionPack extensionPack : extensionPacks) {
						if(extensionPack.getName() != null && extensionPack.getName().length() > 0
								&& extensionPack.getName().equals(extensionPackReference.getExtensionPackName())) {
							break;
						}
					}
				}
				// Duplicate override names are reported separately from the override-existence
				// check above, so one override can be reported by both checks.
				checkUniqueExtensionOverrideNames(extensionPackReference, extensionPackResolverListener);
			}
		}
		return stackExtensions;
	}

	/**
	 * Returns the extensions of the named pack with nested references expanded depth-first, in
	 * declaration order. An empty list is returned when the reference is null or the pack is not
	 * found. Each level copies the chain, so sibling references do not see each other's names;
	 * only ancestors count as a cycle.
	 */
	private List<PackStackExtension> resolveInternalReferences(ExtensionPackReferenceBase extensionPackReference,
			List<ExtensionPack> extensionPacks, ExtensionPackResolverListener extensionPackResolverListener,
			List<String> parentReferenceChain) {
		
		List<PackStackExtension> packedStackExtensions = new ArrayList<PackStackExtension>();
		// Returns before any listener call, so a null reference is never reported as unresolved.
		if(extensionPackReference == null) {
			return packedStackExtensions;
			
		}
		
		String referencedExtensionPackName = extensionPackReference.getExtensionPackName();
		List<String> localReferenceChain = new ArrayList<String>();
		if(parentReferenceChain != null) {
			localReferenceChain.addAll(parentReferenceChain);
		}
		// The current name is added before scanning, so a pack that references itself is caught as
		// a cycle at the first nested level.
		localReferenceChain.add(referencedExtensionPackName);
		boolean extensionPackFound = false;
		if(extensionPacks != null) {
			for(ExtensionPack extensionPack: extensionPacks) {
				// Packs with a null or empty name never match. Only the first pack with the
				// requested name is used, because of the break after its contents are read.
				if(extensionPack.getName() != null && extensionPack.getName().length() > 0
						&& extensionPack.getName().equals(referencedExtensionPackName)) {
					
					extensionPackFound = true;
					for(StackExtensionOrReferenceBase stackExtensionOrReference: extensionPack.getStackExtensionOrReferences()) {
						if(stackExtensionOrReference instanceof StackExtension) {
							StackExtension stackExtension = (StackExtension) stackExtensionOrReference;
							packedStackExtensions.add(new PackStackExtension(stackExtension, extensionPack));
							
						} else if(stackExtensionOrReference instanceof NewPass || stackExtensionOrReference instanceof Persist) {
							// skipped
							
						} else {
							// Every other entry type is cast to a pack reference, so an unexpected
							// type ends in a ClassCastException.
							ExtensionPackReferenceBase reference = (ExtensionPackReferenceBase) stackExtensionOrReference;
							
							// A cycle is reported and that branch is not followed, which stops the
							// recursion. For example, A referencing B and B referencing A reports
							// the chain [A, B, A] against pack B.
							if(localReferenceChain.contains(reference.getExtensionPackName())) {
								List<String> dependencyChain = new ArrayList<String>(localReferenceChain);
								dependencyChain.add(reference.getExtensionPackName());
								if(extensionPackResolverListener != null) {
		    						extensionPackResolverListener.addCircularDependency(extensionPack, dependencyChain.toString());
								}

							} else {
								List<PackStackExtension> list = resolveInternalReferences(reference, extensionPacks, 
										extensionPackResolverListener, localReferenceChain);
								packedStackExtensions.addAll(list);
							}
						}
					}
					break;
				}
			}
		}
		// Reported only once the whole pack list has been searched; the result then stays empty.
		if(! extensionPackFound) {
			if(extensionPackResolverListener != null) {
				extensionPackResolverListener.addUnresolvedExtensionPack(extensionPackReference);
			}
		}
		return packedStackExtensions;
	}

	// TODO: Check for unresolved extensions with the same name in the whole list of return parameters of this method by calling checkUniqueExtensionOverrideNames()
	private void checkExtensionPackOverridesExist_XXX(ExtensionPack extensionPack, ExtensionPackReference extensionPackReference,
			ExtensionPackResolverListener extensionPackResolverListener) {

    	// Counts matches only among the pack's own getStackExtensions(), without expanding nested
    	// references; zero matches reports an unresolved override and more than one reports
    	// multiple overrides.
    	if(extensionPackResolverListener == null) {
    		return;
    	}

    	// Test overrides of ExtensionPackReference   	
    	for(StackExtension stackExtensionOverride: extensionPackReference.getStackExtensionOverrides()) {
    		int stackExtensionsToOverrideCount = 0;
    		for(StackExtension stackExtension : extensionPack.getStackExtensions()) {
    			if(stackExtensionOverride._getName() != null && stackExtensionOverride._getName().length() > 0
    					&& stackExtensionOverride._getName().equals(stackExtension._getName())) {
    				stackExtensionsToOverrideCount++;
    			}
    		}
    		if(stackExtensionsToOverrideCount == 0) {
    			extensionPackResolverListener.addUnresolvedExtensionOverride(stackExtensionOverride);
    			
    		} else if(stackExtensionsToOverrideCount > 1) {
    			extensionPackResolverListener.addMultipleOverrides(extensionPack, stackExtensionOverride);
    		}
    	}    	
	}
	
	/**
	 * For each override, counts the flattened pack extensions that share its name. Zero matches
	 * reports an unresolved override, and more than one reports multiple overrides against the
	 * pack of the first match. For example, override X against [X from P1, X from P2] is reported
	 * with P1.
	 */
	private void checkExtensionPackOverridesExist(List<PackStackExtension> packedStackExtensions,
			List<StackExtension> stackExtensionOverrides, ExtensionPackResolverListener extensionPackResolverListener) {

    	// Either null skips every check; the packed list itself is assumed non-null, and
    	// resolveInternalReferences never returns null.
    	if(extensionPackResolverListener == null || stackExtensionOverrides == null) {
    		return;
    	}

    	for(StackExtension stackExtensionOverride: stackExtensionOverrides) {
    		int stackExtensionsToOverrideCount = 0;
    		ExtensionPack matchedExtensionPack = null;
    		for(PackStackExtension packedStackExtension : packedStackExtensions) {
    			StackExtension stackExtension = packedStackExtension.stackExtension;
    			// An override with a null or empty name never matches, so it is always reported as
    			// unresolved.
    			if(stackExtensionOverride._getName() != null && stackExtensionOverride._getName().length() > 0
    					&& stackExtensionOverride._getName().equals(stackExtension._getName())) {
    				stackExtensionsToOverrideCount++;
    				if(matchedExtensionPack == null) {
    					matchedExtensionPack = packedStackExtension.extensionPack;
    				}
    			}
    		}
    		if(stackExtensionsToOverrideCount == 0) {
    			extensionPackResolverListener.addUnresolvedExtensionOverride(stackExtensionOverride);
    			
    		} else if(stackExtensionsToOverrideCount > 1) {
    			// TODO: Use registered extension pack name
    			extensionPackResolverListener.addMultipleOverrides(matchedExtensionPack, stackExtensionOverride);
    		}
    	}
	}

	/**
	 * Walks the pack extensions in order and adds either the first override with the same name or
	 * the pack extension itself. Overrides that match nothing are not added at all. If two pack
	 * extensions share the override's name, that one override object is added twice.
	 */
	private void addExtensionsFromPackOrOverrides(List<StackExtension> stackExtensions, List<PackStackExtension> packStackExtensions,
			ExtensionPackReference extensionPackReference, ExtensionPackResolverListener extensionPackResolverListener) {
		
		for(PackStackExtension packStackExtension: packStackExtensions) {
			StackExtension stackExtensionFromPack = packStackExtension.stackExtension;
			StackExtension stackExtensionFromOverride = null;
			// Iterated without a null check, so the reference must supply a non-null override list
			// here.
			for(StackExtension override: extensionPackReference.getStackExtensionOverrides()) {
				if(override._getName() != null && override._getName().length() > 0
						&& override._getName().equals(stackExtensionFromPack._getName())) {
					
					stackExtensionFromOverride = override;
					break;
				}
			}
			if(stackExtensionFromOverride != null) {
				stackExtensions.add(stackExtensionFromOverride);
			} else {
				stackExtensions.add(stackExtensionFromPack);
				
				// Only extensions taken from the pack are linked to their pack; overrides keep no
				// pack association.
				if(extensionPackResolverListener != null) {
					extensionPackResolverListener.setExtensionPackForExtension(stackExtensionFromPack, packStackExtension.extensionPack);
				}
			}
			
		}
		
	}

	/**
	 * Groups the override names of one reference and reports every member of each group that has
	 * more than one entry. With overrides [X, Y, X], both X objects are reported and Y is not.
	 * Null or empty names are ignored.
	 */
	private void checkUniqueExtensionOverrideNames(ExtensionPackReference extensionPackReference,
			ExtensionPackResolverListener extensionPackResolverListener) {
		
    	if(extensionPackResolverListener == null) {
    		return;
    	}

    	Map<String, List<StackExtension>> namesMap = new HashMap<String, List<StackExtension>>();
    	for(StackExtension stackExtension: extensionPackReference.getStackExtensionOverrides()) {
    		String name = stackExtension._getName();
    		if(name != null && name.length() > 0) {
    			List<StackExtension> stackExtensionList = namesMap.get(name);
    			if(stackExtensionList == null) {
    				stackExtensionList = new ArrayList<StackExtension>();
    				namesMap.put(name, stackExtensionList);
    			}
    			stackExtensionList.add(stackExtension);
    		}
    	}
    	// HashMap iteration order is unspecified, so the order of reports across different names
    	// can vary.
    	for(String name: namesMap.keySet()) {
    		List<StackExtension> stackExtensionList = namesMap.get(name);
    		if(stackExtensionList.size() > 1) {
    			for(StackExtension stackExtension: stackExtensionList) {
    				extensionPackResolverListener.addExtensionOverrideNameCollision(stackExtension);
    			}
    		}
    	}
	}

	public String getOnlineStackCronPattern() {
        // An empty pattern is treated like an unset one, which matters for isOnlineStack; the
        // setter stores the raw value, empty strings included.
        return onlineStackCronPattern == null ? null : onlineStackCronPattern.equals("") ? null : onlineStackCronPattern;
    }

    public void setOnlineStackCronPattern(String onlineStackCronPattern) {
        this.onlineStackCronPattern = onlineStackCronPattern;
    }

    public boolean isProcessDocCollectionParallel() {

        return processDocCollectionParallel;
    }

    public boolean getProcessDocCollectionParallel() {

        return processDocCollectionParallel;
    }

    public void setProcessDocCollectionParallel(boolean processDocCollectionParallel) {

        this.processDocCollectionParallel = processDocCollectionParallel;
    }

    /**
     * Starts as an empty list from the constructor; the setter may replace it with any list,
     * including null.
     */
    public List<ReprintStackName> getReprintStackNames() {

        return reprintStackNames;
    }

    public void setReprintStackNames(List<ReprintStackName> reprintStackNames) {

        this.reprintStackNames = reprintStackNames;
    }

    public String getStackGroup() {
		return stackGroup;
	}

	public void setStackGroup(String stackGroup) {
		this.stackGroup = stackGroup;
	}

	public List<GroupingExtensionConfiguration> getGroups() {
		return groups;
	}

	public void setGroups(List<GroupingExtensionConfiguration> groups) {
		this.groups = groups;
	}

	/**
	 * Returns the first group whose name equals the argument, or null. A null argument never
	 * matches, because equals(null) is false for every non-null name.
	 */
	public GroupingExtensionConfiguration getGroupByName(String groupName) {

		for (GroupingExtensionConfiguration currentGroup : groups) {
			if (currentGroup.getGroupName() != null && currentGroup.getGroupName().equals(groupName)) {
				return currentGroup;
			}
		}

		return null;
	}

	/**
	 * True when any of the four counts is positive or a limiting group name is set. For example,
	 * all counts at 0 and a group name of null gives false.
	 */
	public boolean isDocumentCollectionSizeLimited() {
	    return this.maxDocumentCollectionSheetCount > 0 || this.maxFirstDocumentCollectionSheetCount > 0 || this.maxDocumentCollectionDocumentCount > 0 ||
                this.maxFirstDocumentCollectionDocumentCount > 0 || this.groupNameToLimitDocumentCollection != null;
    }

    /**
     * Needs more than one allowed parallel stack plus either parallel collection processing or a
     * size limit. For example, maxParallelStacks 4, processDocCollectionParallel false and
     * maxDocumentCollectionSheetCount 500 gives true; maxParallelStacks 1 always gives false.
     */
    public boolean startsParallelStacks() {

        return this.getMaxParallelStacks() > 1
                && (this.getProcessDocCollectionParallel() || this.isDocumentCollectionSizeLimited());
    }

    public SplitDocStatModAfterStackIR _getSplitDocStatModAfterStackIR() {

        return splitDocStatModAfterStackIR;
    }

    public String getSplitDocStatModAfterStackIR() {

        return splitDocStatModAfterStackIR == null ? null : splitDocStatModAfterStackIR.toString();
    }

    /**
     * Unrecognised names store null instead of keeping FIN_STAT; a null argument throws
     * NullPointerException from valueOf, which is not caught here.
     */
    public void setSplitDocStatModAfterStackIR(String splitDocStatModAfterStackErr) {

        try {
            this.splitDocStatModAfterStackIR = SplitDocStatModAfterStackIR.valueOf(splitDocStatModAfterStackErr);

        } catch (IllegalArgumentException ex) {
            this.splitDocStatModAfterStackIR = null;
        }

        return;
    }

    /**
     * A stack is online if it either polls with a positive sleep interval or has a non-empty cron
     * pattern; the getter already maps "" to null.
     */
    public boolean isOnlineStack() {
        return this.getOnlineStackSleepSeconds() > 0 || this.getOnlineStackCronPattern() != null;
    }

    public DocumentSelectionMode _getDocumentSelectionMode() {
    	return this.documentSelectionMode;
    }
    
    public String getDocumentSelectionMode() {
        return this.documentSelectionMode == null ? null : this.documentSelectionMode.toString();
    }

    /**
     * Unlike the other enum setters, an unrecognised name falls back to SINGLE_UPDATE_SELECT
     * instead of null. Null still throws NullPointerException from valueOf.
     */
    public void setDocumentSelectionMode(String documentSelectionMode) {

        try {
            this.documentSelectionMode = DocumentSelectionMode.valueOf(documentSelectionMode);

        } catch (IllegalArgumentException ex) {
            this.documentSelectionMode = DocumentSelectionMode.SINGLE_UPDATE_SELECT;
        }
    }

    /** Use getSplitDocStatusAfterError() */
    @Deprecated
    public SplitDocStatusAfterIR _getSplitDocStatusAfterError() {
    	// Parses the stored string each time; a configured status that is not a
    	// SplitDocStatusAfterIR constant gives null.
    	return getSplitDocStatusAfterIRForString(splitDocStatusAfterError);
    }
    
    public String getSplitDocStatusAfterError() {
        return splitDocStatusAfterError;
    }

    public void setSplitDocStatusAfterError(String splitDocStatusAfterError) {
        this.splitDocStatusAfterError = splitDocStatusAfterError;
    }

    /** Use getSplitDocStatusAfterUnexpectedInterruption() */
    @Deprecated
    public SplitDocStatusAfterIR _getSplitDocStatusAfterUnexpectedInterruption() {
    	return getSplitDocStatusAfterIRForString(splitDocStatusAfterUnexpectedInterruption);
    }
    
    public String getSplitDocStatusAfterUnexpectedInterruption() {
        return splitDocStatusAfterUnexpectedInterruption;
    }

    public void setSplitDocStatusAfterUnexpectedInterruption(String splitDocStatusAfterUnexpectedInterruption) {
        this.splitDocStatusAfterUnexpectedInterruption = splitDocStatusAfterUnexpectedInterruption;
    }

    /** Use getSplitDocStatusAfterInterruption() */
    @Deprecated
    public SplitDocStatusAfterIR _getSplitDocStatusAfterInterruption() {
    	return getSplitDocStatusAfterIRForString(splitDocStatusAfterInterruption);
    }
    
    public String getSplitDocStatusAfterInterruption() {
        return splitDocStatusAfterInterruption;
    }

    public void setSplitDocStatusAfterInterruption(String splitDocStatusAfterInterruption) {
        this.splitDocStatusAfterInterruption = splitDocStatusAfterInterruption;
    }

	/**
	 * Null and unknown names both map to null, so callers cannot tell an unset status from a
	 * custom one.
	 */
	private SplitDocStatusAfterIR getSplitDocStatusAfterIRForString(String splitDocumentStatus) {
		
		if(splitDocumentStatus == null) {
			return null;
			
		} else {
			try {
				return SplitDocStatusAfterIR.valueOf(splitDocumentStatus);
			
			} catch(IllegalArgumentException ex) {
				return null;
			}
		}
	}

	public String getSplitDocStatusAfterServerShutdown() {
		return splitDocStatusAfterServerShutdown;
	}

	public void setSplitDocStatusAfterServerShutdown(String splitDocStatusAfterServerShutdown) {
		this.splitDocStatusAfterServerShutdown = splitDocStatusAfterServerShutdown;
	}

    public int getCommitIntervalForMultiUpdate() {
    	return commitIntervalForMultiUpdate;
    }
    
    public void setCommitIntervalForMultiUpdate(int commitIntervalForMultiUpdate) {
    	this.commitIntervalForMultiUpdate = commitIntervalForMultiUpdate;
    }

    public String getGroupNameToLimitDocumentCollection() {
    	return groupNameToLimitDocumentCollection;
    }
    
    public void setGroupNameToLimitDocumentCollection(String groupNameToLimitDocumentCollection) {
    	// Trims before testing length, and the inner assignment reuses the parameter to hold the
    	// trimmed value. For example, "  G1 " is stored as "G1", and "   " becomes null.
    	this.groupNameToLimitDocumentCollection = groupNameToLimitDocumentCollection == null ? null
    			: (groupNameToLimitDocumentCollection = groupNameToLimitDocumentCollection.trim()).length() < 1 ? null
    					: groupNameToLimitDocumentCollection;
    }

	/**
	 * KEEP is the default; REMOVE_EMPTY and KEEP correspond to the boolean strings "true" and
	 * "false" in the string setter and getter.
	 */
	public enum RemoveStackRunMode {
		KEEP, REMOVE_EMPTY, REMOVE_ALL
	}

	private RemoveStackRunMode removeStackRunMode = RemoveStackRunMode.KEEP;

    @Deprecated(since = "6.16", forRemoval = true)
	public boolean isRemoveStackRun() {
    	// Only REMOVE_EMPTY reads as true, so REMOVE_ALL and null both appear as false to callers
    	// of this boolean accessor.
    	return this._getRemoveStackRunMode() == RemoveStackRunMode.REMOVE_EMPTY;
    }

    @Deprecated(since = "6.16", forRemoval = true)
	public boolean getRemoveStackRun() {
    	return isRemoveStackRun();
    }

    @Deprecated(since = "6.16", forRemoval = true)
	public void setRemoveStackRun(boolean removeStackRun) {
    	// The boolean form can only select REMOVE_EMPTY or KEEP; REMOVE_ALL cannot be set this
    	// way.
    	this.removeStackRunMode = removeStackRun ? RemoveStackRunMode.REMOVE_EMPTY : RemoveStackRunMode.KEEP; 
    }

	public RemoveStackRunMode _getRemoveStackRunMode() {
		return removeStackRunMode;
	}
	
	/**
	 * Accepts the strings "true", "false" and "REMOVE_ALL", and maps null to KEEP. Every other
	 * string, including the enum names "KEEP" and "REMOVE_EMPTY", stores null.
	 */
	public void setRemoveStackRunMode(String removeStackRunMode) {
		
		if(removeStackRunMode == null) {
			this.removeStackRunMode = RemoveStackRunMode.KEEP;
			
		} else if(Boolean.TRUE.toString().equals(removeStackRunMode)) {
			this.removeStackRunMode = RemoveStackRunMode.REMOVE_EMPTY;
			
		} else if(Boolean.FALSE.toString().equals(removeStackRunMode)) {
			this.removeStackRunMode = RemoveStackRunMode.KEEP;
			
		} else if(RemoveStackRunMode.REMOVE_ALL.toString().equals(removeStackRunMode)) {
			this.removeStackRunMode = RemoveStackRunMode.REMOVE_ALL;
			
		} else {
			this.removeStackRunMode = null;
		}
	}

	/**
	 * The inverse of the string setter: KEEP gives "false", REMOVE_EMPTY gives "true" and
	 * REMOVE_ALL gives "REMOVE_ALL". Each value therefore survives a round trip through
	 * setRemoveStackRunMode.
	 */
	public String getRemoveStackRunMode() {

		return removeStackRunMode == null ? null
				: switch (removeStackRunMode) {
					case KEEP -> Boolean.FALSE.toString();
					case REMOVE_EMPTY -> Boolean.TRUE.toString();
					case REMOVE_ALL -> RemoveStackRunMode.REMOVE_ALL.toString();
				};
	}

	private boolean onlineStackProcessNewDocsAfterTimeout;
	public boolean isOnlineStackProcessNewDocsAfterTimeout() {
		return onlineStackProcessNewDocsAfterTimeout;
	}

	public boolean getOnlineStackProcessNewDocsAfterTimeout() {
		return onlineStackProcessNewDocsAfterTimeout;
	}

	public void setOnlineStackProcessNewDocsAfterTimeout(boolean onlineStackProcessNewDocsAfterTimeout) {
		this.onlineStackProcessNewDocsAfterTimeout = onlineStackProcessNewDocsAfterTimeout;
	}

	
	private String displayNameRuntimeParameterName;
	public String getDisplayNameRuntimeParameterName() {
		return displayNameRuntimeParameterName;
	}

	public void setDisplayNameRuntimeParameterName(String displayNameRuntimeParameterName) {
		this.displayNameRuntimeParameterName = displayNameRuntimeParameterName;
	}

	private boolean continueAbortedOnlineStack;
	public boolean isContinueAbortedOnlineStack() {
		return continueAbortedOnlineStack;
	}
	public boolean getContinueAbortedOnlineStack() {
		return continueAbortedOnlineStack;
	}
	public void setContinueAbortedOnlineStack(boolean continueAbortedOnlineStack) {
		this.continueAbortedOnlineStack = continueAbortedOnlineStack;
	}


	/**
	 * A Boolean so null can mean "not configured"; both getters return the raw value, null
	 * included.
	 */
	private Boolean continueOnlineStackAfterError;
	public Boolean isContinueOnlineStackAfterError() {
		return continueOnlineStackAfterError;
	}
	public Boolean getContinueOnlineStackAfterError() {
		return continueOnlineStackAfterError;
	}
	public void setContinueOnlineStackAfterError(Boolean continueOnlineStackAfterError) {
		this.continueOnlineStackAfterError = continueOnlineStackAfterError;
	}


	private boolean multipleInstancesAllowed;
	public boolean isMultipleInstancesAllowed() {
		return multipleInstancesAllowed;
	}
	public boolean getMultipleInstancesAllowed() {
		return multipleInstancesAllowed;
	}
	public void setMultipleInstancesAllowed(boolean multipleInstancesAllowed) {
		this.multipleInstancesAllowed = multipleInstancesAllowed;
	}


	private boolean callExtensionGroupEventsSeparately;
	public boolean isCallExtensionGroupEventsSeparately() {
		return callExtensionGroupEventsSeparately;
	}
	public boolean getCallExtensionGroupEventsSeparately() {
		return callExtensionGroupEventsSeparately;
	}
	public void setCallExtensionGroupEventsSeparately(boolean callExtensionGroupEventsSeparately) {
		this.callExtensionGroupEventsSeparately = callExtensionGroupEventsSeparately;
	}


	/**
	 * Defaults to true, unlike the other boolean flags in this class.
	 */
	private boolean deleteParallelStacks = true;
	public boolean isDeleteParallelStacks() {
		return deleteParallelStacks;
	}
	public boolean getDeleteParallelStacks() {
		return deleteParallelStacks;
	}
	public void setDeleteParallelStacks(boolean deleteParallelStacks) {
		this.deleteParallelStacks = deleteParallelStacks;
	}


	public int getMinDocumentCountPerParallelStack() {
		return minDocumentCountPerParallelStack;
	}

	public void setMinDocumentCountPerParallelStack(int minDocumentCountPerParallelStack) {
		this.minDocumentCountPerParallelStack = minDocumentCountPerParallelStack;
	}


	public String getMaxParallelStacksRuntimeParameterName() {
		return maxParallelStacksRuntimeParameterName;
	}

	public void setMaxParallelStacksRuntimeParameterName(String maxParallelStacksRuntimeParameterName) {
		this.maxParallelStacksRuntimeParameterName = maxParallelStacksRuntimeParameterName;
	}

	
	private boolean usePreviousStackMcj;
	public boolean isUsePreviousStackMcj() {
		return usePreviousStackMcj;
	}

	public void setUsePreviousStackMcj(boolean usePreviousStackMcj) {
		this.usePreviousStackMcj = usePreviousStackMcj;
	}

	
	/**
	 * Boxed so that "never set" can be told apart from false. The getter turns null into false,
	 * and isAllowToUpdateDocumentsConfigured reports whether any value was set.
	 */
	private Boolean allowToUpdateDocuments;
	@Deprecated
	public boolean getAllowToUpdateDocuments() {
		return allowToUpdateDocuments == null ? false : allowToUpdateDocuments;
	}

	public boolean isAllowToUpdateDocumentsConfigured() {
		return allowToUpdateDocuments != null;
	}

	public void setAllowToUpdateDocuments(boolean allowToUpdateDocuments) {
		this.allowToUpdateDocuments = allowToUpdateDocuments;
	}

	
	/**
	 * Null means unset. The Boolean getter returns it unchanged, while the boolean is-getter
	 * treats null as true.
	 */
	private Boolean appendStatusConditionToDocumentSelection;
	public Boolean getAppendStatusConditionToDocumentSelection() {
		return appendStatusConditionToDocumentSelection;
	}

	public boolean isAppendStatusConditionToDocumentSelection() {
		return appendStatusConditionToDocumentSelection == null ? true : appendStatusConditionToDocumentSelection;
	}

	public void setAppendStatusConditionToDocumentSelection(Boolean appendStatusConditionToDocumentSelection) {
		this.appendStatusConditionToDocumentSelection = appendStatusConditionToDocumentSelection;
	}
	

	private PersistenceConfiguration persistenceConfiguration;
	
	public PersistenceConfiguration getPersistenceConfiguration() {
		return persistenceConfiguration;
	}
	
	public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration) {
		this.persistenceConfiguration = persistenceConfiguration;
	}
	
	/**
	 * May return null if the setter stored null; otherwise it starts at 100.
	 */
	public Integer getMaxParallelCollectionTolerance() {
        return this.maxParallelCollectionTolerance;
    }

    public void setMaxParallelCollectionTolerance(Integer maxParallelCollectionTolerance) {
        this.maxParallelCollectionTolerance = maxParallelCollectionTolerance;
    }

    
    private boolean runParallelStacksOnLocalNodeOnly;
    public boolean isRunParallelStacksOnLocalNodeOnly() {
		return runParallelStacksOnLocalNodeOnly;
	}

	public void setRunParallelStacksOnLocalNodeOnly(boolean runParallelStacksOnLocalNodeOnly) {
		this.runParallelStacksOnLocalNodeOnly = runParallelStacksOnLocalNodeOnly;
	}


	/**
	 * CONTINUE is the default; the string setter replaces it with null for unrecognised names.
	 */
	private DocumentProcessingAbortingBehaviorAtServerShutdown documentProcessingAbortingBehaviorAtServerShutdown
			= DocumentProcessingAbortingBehaviorAtServerShutdown.CONTINUE;

	public DocumentProcessingAbortingBehaviorAtServerShutdown _getDocumentProcessingAbortingBehaviorAtServerShutdown() {
		return documentProcessingAbortingBehaviorAtServerShutdown;
	}

	public String getDocumentProcessingAbortingBehaviorAtServerShutdown() {
		return documentProcessingAbortingBehaviorAtServerShutdown == null ? null
				: documentProcessingAbortingBehaviorAtServerShutdown.toString();
	}

	/**
	 * Enum.valueOf is case-sensitive, and a null argument throws NullPointerException, which the
	 * IllegalArgumentException catch does not handle.
	 */
	public void setDocumentProcessingAbortingBehaviorAtServerShutdown(
			String documentProcessingAbortingBehaviorAtServerShutdown) {

		try {
			this.documentProcessingAbortingBehaviorAtServerShutdown
					= DocumentProcessingAbortingBehaviorAtServerShutdown.valueOf(
							documentProcessingAbortingBehaviorAtServerShutdown);
			
		} catch (IllegalArgumentException e) {
			this.documentProcessingAbortingBehaviorAtServerShutdown = null;
		}
	}
	
	
	/**
	 * These four initParameterKw flags all default to true and are only stored and returned here.
	 */
	private boolean initParameterKwErrorMsg = true;

	public boolean isInitParameterKwErrorMsg() {
		return initParameterKwErrorMsg;
	}

	public void setInitParameterKwErrorMsg(boolean initParameterKwErrorMsg) {
		this.initParameterKwErrorMsg = initParameterKwErrorMsg;
	}


	private boolean initParameterKwCollectfileId = true;

	public boolean isInitParameterKwCollectfileId() {
		return initParameterKwCollectfileId;
	}

	public void setInitParameterKwCollectfileId(boolean initParameterKwCollectfileId) {
		this.initParameterKwCollectfileId = initParameterKwCollectfileId;
	}


	private boolean initParameterKwStackPos = true;

	public boolean isInitParameterKwStackPos() {
		return initParameterKwStackPos;
	}

	public void setInitParameterKwStackPos(boolean initParameterKwStackPos) {
		this.initParameterKwStackPos = initParameterKwStackPos;
	}


	private boolean initParameterKwOnlineStackRunId = true;

	public boolean isInitParameterKwOnlineStackRunId() {
		return initParameterKwOnlineStackRunId;
	}

	public void setInitParameterKwOnlineStackRunId(boolean initParameterKwOnlineStackRunId) {
		this.initParameterKwOnlineStackRunId = initParameterKwOnlineStackRunId;
	}


	/**
	 * Only the name of a runtime parameter is kept here; its value is not looked up in this class.
	 */
	private String maxDocumentCountRuntimeParameterName;

	public String getMaxDocumentCountRuntimeParameterName() {
		return maxDocumentCountRuntimeParameterName;
	}

	public void setMaxDocumentCountRuntimeParameterName(String maxDocumentCountRuntimeParameterName) {
		this.maxDocumentCountRuntimeParameterName = maxDocumentCountRuntimeParameterName;
	}


	private String maxSheetCountRuntimeParameterName;

	public String getMaxSheetCountRuntimeParameterName() {
		return maxSheetCountRuntimeParameterName;
	}

	public void setMaxSheetCountRuntimeParameterName(String maxSheetCountRuntimeParameterName) {
		this.maxSheetCountRuntimeParameterName = maxSheetCountRuntimeParameterName;
	}
}
