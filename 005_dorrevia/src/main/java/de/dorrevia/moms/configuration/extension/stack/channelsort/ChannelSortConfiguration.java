/*
 * Configures a channel sort step on top of BasicFileConfiguration. It names the document
 * parameters that identify groups and channels and lists their values, and it holds the
 * collection-number settings and the sort parameter that causes a group change. Beyond accessors
 * it fixes events 2 and 4, reports false for parallel runs and for error documents, and, when
 * enabled, builds resource scopes from the channel identifier values.
 */
package de.dorrevia.moms.configuration.extension.stack.channelsort;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelSortConfiguration extends BasicFileConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Explicitly set to null, which is the same as the field default.
     */
    private String groupIdentifierDocumentParameterName = null;
    private List<String> channelDocumentParameterNames = new ArrayList<>();
    /**
     * Unlike the other lists, this one starts as null, so getGroupIdentifierValues returns null
     * until the setter is called.
     */
    private List<String> groupIdentifierValues;
    private String collectionNoDocParamName;
    private boolean setCollectionNo;
    private String channelIdentifierDocParamName;
    private List<String> channelIdentifierValues = new ArrayList<>();
    /**
     * Falls back to KW_INPUT_ID unless another name is set.
     */
    private String groupChangeCausingSortParameterName = "KW_INPUT_ID";
    private boolean useResourceScopes;

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration#getEventsToCall()
     */
    @Override
    public int[] getEventsToCall() {
        // Each call returns a new array, so changes a caller makes to it do not affect later
        // results.
        return new int[] {
                2,
                4
        };
    }

    public boolean getCallForErrorDocuments() {
        return false;
    }

    public boolean canRunParallel() {
        return false;
    }

    public String getGroupIdentifierDocumentParameterName() {
        return groupIdentifierDocumentParameterName;
    }

    public void setGroupIdentifierDocumentParameterName(String groupIdentifierDocumentParameterName) {
        this.groupIdentifierDocumentParameterName = groupIdentifierDocumentParameterName;
    }

    public List<String> getChannelDocumentParameterNames() {
        return channelDocumentParameterNames;
    }

    public void setChannelDocumentParameterNames(List<String> channelDocumentParameterNames) {
        this.channelDocumentParameterNames = channelDocumentParameterNames;
    }

    public List<String> getGroupIdentifierValues() {
        return this.groupIdentifierValues;
    }

    public void setGroupIdentifierValues(List<String> groupIdentifierValues) {
        this.groupIdentifierValues = groupIdentifierValues;
    }

	public String getCollectionNoDocParamName() {
		return this.collectionNoDocParamName;
	}
	
	public void setCollectionNoDocParamName(String collectionNoDocParamName) {
		this.collectionNoDocParamName = collectionNoDocParamName;
	}
	
	/**
	 * Returns the same field as getSetCollectionNo, so either accessor form reads one value.
	 */
	public boolean isSetCollectionNo() {
		return this.setCollectionNo;
	}
	
	public boolean getSetCollectionNo() {
		return this.setCollectionNo;
	}
	
	public void setSetCollectionNo(boolean setCollectionNo) {
		this.setCollectionNo = setCollectionNo;
	}

	public String getChannelIdentifierDocParamName() {
		return channelIdentifierDocParamName;
	}

	public void setChannelIdentifierDocParamName(String channelIdentifierDocParamName) {
		this.channelIdentifierDocParamName = channelIdentifierDocParamName;
	}

	public List<String> getChannelIdentifierValues() {
		return channelIdentifierValues;
	}

	public void setChannelIdentifierValues(List<String> channelIdentifierValues) {
		this.channelIdentifierValues = channelIdentifierValues;
	}

	public String getGroupChangeCausingSortParameterName() {
		return groupChangeCausingSortParameterName;
	}

	public void setGroupChangeCausingSortParameterName(String groupChangeCausingSortParameterName) {
		this.groupChangeCausingSortParameterName = groupChangeCausingSortParameterName;
	}

	/**
	 * Builds the scopes only when useResourceScopes is true. For example, with channel name CH and
	 * values [A, B], the result is a document scope with the names A and B added in list order. A
	 * null name or an empty list gives an empty map.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		if (!useResourceScopes) return Collections.emptyMap();

		// Calling size() on a null list throws NullPointerException. The check >= 1 simply means
		// the list is not empty.
		if (getChannelIdentifierDocParamName() != null && getChannelIdentifierValues().size() >= 1) {
			ResourceScopeBuilder resourceScopeBuilder = new ResourceScopeBuilder()
					.addDocumentScope();
			// Values are passed to the builder one by one as stored, duplicates included.
			getChannelIdentifierValues()
					.forEach(channelIdentifierValue -> resourceScopeBuilder.addResourceName(channelIdentifierValue));
			return resourceScopeBuilder.build();
		}

		return Collections.emptyMap();
	}

	/**
	 * Defaults to false, so getScopesOfRuntimeParameters returns an empty map until this is set to
	 * true.
	 */
	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
}
