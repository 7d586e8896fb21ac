/*
 * Configures collecting print output into a collect file on top of
 * PrintfileCoverpageRendererConfiguration. It covers the file name prefix and extension, a
 * resource name, a runtime parameter name and a flag for setting document collect file ids. It
 * merges events 4, 2 and 5 with its parent's events, never runs in parallel, and can report its
 * runtime parameters as a collection scope.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CollectPrnExtensionConfiguration extends PrintfileCoverpageRendererConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String outputFilenamePrefix = "dc";
    private String outputFilenameExtension = "prn";
	/**
	 * Defaults to "STACK_PRN" until setPrnResourceName is called; the prefix and extension default
	 * to "dc" and "prn".
	 */
	private String prnResourceName = "STACK_PRN";
	private boolean setDocumentsCollectFileId;
	private String runtimeParameterNameForCollectFileName;
	private boolean useResourceScopes;

	
    public String getOutputFilenamePrefix() {
        return outputFilenamePrefix;
    }

    public String getOutputFilenameExtension() {
        return outputFilenameExtension;
    }

    public void setOutputFilenamePrefix(String outputFilenamePrefix) {
        this.outputFilenamePrefix = outputFilenamePrefix;
    }

    public void setOutputFilenameExtension(String outputFilenameExtension) {
        this.outputFilenameExtension = outputFilenameExtension;
    }

	@Override
	public int[] getEventsToCall() {
		int[] eventsToCall = { 4, 2, 5 };
		// Here this class's own events are passed first to mergeEventTypesToCall and the parent's
		// second.
		return mergeEventTypesToCall(eventsToCall, super.getEventsToCall());
	}
	
	@Override
	public boolean canRunParallel() {
		// A constant false; no setter can change it.
		return false;
	}

	public String getPrnResourceName() {
		return prnResourceName;
	}

	public void setPrnResourceName(String prnResourceName) {
		this.prnResourceName = prnResourceName;
	}
	
	public boolean isSetDocumentsCollectFileId() {
		return setDocumentsCollectFileId;
	}
	
	public void setSetDocumentsCollectFileId(boolean setDocumentCollectFileId) {
		setDocumentsCollectFileId = setDocumentCollectFileId;
	}

	public String getRuntimeParameterNameForCollectFileName() {
		return runtimeParameterNameForCollectFileName;
	}

	public void setRuntimeParameterNameForCollectFileName(String runtimeParameterNameForCollectFileName) {
		this.runtimeParameterNameForCollectFileName = runtimeParameterNameForCollectFileName;
	}

	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		if (!useResourceScopes) {
			return Collections.EMPTY_MAP;
		}

		// These three literals match the context parameter names that
		// CollectExtensionConfiguration keeps as constants. They are written out here as text, so
		// renaming those constants does not change this list.
		return new ResourceScopeBuilder().addCollectionScope()
				.addResourceName("currentCollectFileEntity")
				.addResourceName("currentCollectFile")
				.addResourceName("currentCollectFilePathAndName").build();

	}

	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
}
