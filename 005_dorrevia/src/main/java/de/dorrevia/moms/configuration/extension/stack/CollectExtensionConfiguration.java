/*
 * Configures collecting documents into a collect file. It covers the output file name prefix and
 * extension, runtime parameter names, and flags for setting document collect file ids, removing
 * parallel stack collect files and reserving resource id ranges for coverpages. It builds on
 * PrintfileCoverpageConfiguration, merges events 4, 2 and 5 with its parent's events, and never
 * runs in parallel. The three context parameter names below also serve as resource names in
 * getScopesOfRuntimeParameters when scopes are on.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CollectExtensionConfiguration extends PrintfileCoverpageConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public constants, used again below as the resource names in the collection scope.
     */
    public static final String STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE_ENTITY = "currentCollectFileEntity";
    public static final String STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE = "currentCollectFile";
    public static final String STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE_PATH_AND_NAME = "currentCollectFilePathAndName";

    /**
     * The output file name prefix and extension default to "dc" and "prn" until their setters are
     * called.
     */
    private String outputFilenamePrefix = "dc";
    private String outputFilenameExtension = "prn";
    private boolean setDocumentsCollectFileId;
    private boolean removeParallelStackCollectFiles;
    private String runtimeParameterNameForCollectFileName;
    /**
     * Starts as an empty string, not null.
     */
    private String collectFileParameterNamePrefix = "";
    /**
     * Starts true; the other flags here start false.
     */
    private boolean reserveResourceIdRangeForCoverpages = true;
    private boolean useResourceScopes;

    public String getOutputFilenamePrefix() {
        return outputFilenamePrefix;
    }

    public String getOutputFilenameExtension() {
        return outputFilenameExtension;
    }

    /**
     * This and removeParallelStackCollectFiles below read the same fields as
     * isSetDocumentsCollectFileId and isRemoveParallelStackCollectFiles, so the two spellings
     * always agree.
     */
    public boolean setDocumentsCollectFileId() {
        return setDocumentsCollectFileId;
    }

    public boolean removeParallelStackCollectFiles() {
        return removeParallelStackCollectFiles;
    }

    public boolean isSetDocumentsCollectFileId() {
        return setDocumentsCollectFileId;
    }

    public void setSetDocumentsCollectFileId(boolean setDocumentsCollectFileId) {
        this.setDocumentsCollectFileId = setDocumentsCollectFileId;
    }

    public boolean isRemoveParallelStackCollectFiles() {
        return removeParallelStackCollectFiles;
    }

    public void setRemoveParallelStackCollectFiles(boolean removeParallelStackCollectFiles) {
        this.removeParallelStackCollectFiles = removeParallelStackCollectFiles;
    }

    public void setOutputFilenamePrefix(String outputFilenamePrefix) {
        this.outputFilenamePrefix = outputFilenamePrefix;
    }

    public void setOutputFilenameExtension(String outputFilenameExtension) {
        this.outputFilenameExtension = outputFilenameExtension;
    }

	@Override
	public int[] getEventsToCall() {
		// These three event numbers go to mergeEventTypesToCall as the second argument; the
		// parent's events are passed first.
		int[] eventsToCall = { 4, 2, 5 };
		return mergeEventTypesToCall(super.getEventsToCall(), eventsToCall);
	}

	@Override
	public boolean canRunParallel() {
		// Overrides the parent with a constant false, and no setter can change it.
		return false;
	}

	public String getRuntimeParameterNameForCollectFileName() {
		return runtimeParameterNameForCollectFileName;
	}

	public void setRuntimeParameterNameForCollectFileName(String runtimeParameterNameForCollectFileName) {
		this.runtimeParameterNameForCollectFileName = runtimeParameterNameForCollectFileName;
	}

	public void setCollectFileParameterNamePrefix(String collectFileParameterNamePrefix) {
		this.collectFileParameterNamePrefix = collectFileParameterNamePrefix;
	}

	public String getCollectFileParameterNamePrefix() {
		return collectFileParameterNamePrefix;
	}

	public boolean isReserveResourceIdRangeForCoverpages() {
		return reserveResourceIdRangeForCoverpages;
	}

	public void setReserveResourceIdRangeForCoverpages(boolean reserveResourceIdRangeForCoverpages) {
		this.reserveResourceIdRangeForCoverpages = reserveResourceIdRangeForCoverpages;
	}

	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// With scopes off, the immutable empty map comes back, and nothing may be added to it.
		if (!useResourceScopes) {
			return Collections.EMPTY_MAP;
		}

		// Builds one collection scope holding the three context parameter names declared above.
		return new ResourceScopeBuilder().addCollectionScope()
				.addResourceName(STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE_ENTITY)
				.addResourceName(STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE)
				.addResourceName(STACK_EXT_CTX_PARAM_NAME_CURR_COLLECTFILE_PATH_AND_NAME).build();

	}

	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
}
