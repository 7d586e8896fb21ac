/*
 * Holds, as a serializable bean, the settings for writing output either to a file or to a stored
 * resource: store and file mode, output and group names, file name, character set, locale, format
 * template events and the events to call. Most members are plain accessors with no cross-checks,
 * and the collection getters hand out the field objects themselves, so callers fill those
 * collections in place. The event views (`_getEventsToCall` and the group start and end names) are
 * computed from `eventsToCall` on every call by static helpers. `getScopesOfResources` derives a
 * resource scope map, but only after `setUseResourceScopes(true)` and only for resource store
 * modes.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.EventExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.validator.stack.FormatTemplateEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileExtensionConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum StoreMode {TRANSIENT_RESOURCE, PERSISTENT_RESOURCE, FILE} ;
    public enum FileMode {DOCUMENT_COLLECTION, GROUP, DOCUMENT};

    /**
     * Has no setter; callers add to the list returned by `getFormatTemplateEvents`.
     */
    private List<FormatTemplateEvent> formatTemplateEvents = new ArrayList<FormatTemplateEvent>();
    private StoreMode storeMode;
    private boolean appendExistingFile;
    private String outputName;
    private DynamicValue fileName;
    private String outputType;
    private FileMode fileMode;
    private String groupName;
    private String formatUrl;
    private String charSet;
    private Locale locale;
    private List<String> namesOfMomsParametersToSelect = new ArrayList<String>();
    /**
     * As a `HashSet`, an event equal to one already present is not stored twice, and iteration
     * order is unspecified.
     */
    private Set<Event> eventsToCall = new HashSet<Event>();
    private Event stackEventToStoreFile;
    /**
     * Starts as true, unlike the other flags, which start as false.
     */
    private boolean canRunParallel = true;
    private boolean executeInNewPass;
    private boolean executeNextExtensionInNewPass;
    /**
     * Starts as false; while false, `getScopesOfResources` returns an empty map whatever the other
     * settings are.
     */
    private boolean useResourceScopes;

    public FileExtensionConfiguration() {
    }

    public StoreMode getStoreMode() {
        return storeMode;
    }

    public void setStoreMode(StoreMode storeMode) {
        this.storeMode = storeMode;
    }

    public String getFormatUrl() {
        return formatUrl;
    }

    public void setFormatUrl(String formatUrl) {
        this.formatUrl = formatUrl;
    }

    public List<FormatTemplateEvent> getFormatTemplateEvents() {
        return formatTemplateEvents;
    }

    public List<String> getNamesOfMomsParametersToSelect() {
         return namesOfMomsParametersToSelect;
    }

    public Set<Event> getEventsToCall() {
        return eventsToCall;
    }

    /**
     * Rebuilt from the current set on each call, so events added to the set after an earlier call
     * show up in the next result.
     */
    public int[] _getEventsToCall() {
        return EventExtensionConfiguration.getIntEventsToCall(eventsToCall);
    }

    public FileMode getFileMode() {
        return fileMode;
    }

    /**
     * Both group name views are computed from `eventsToCall` on each call, not cached.
     */
    public Collection<String> getGroupNamesForGroupStartEvents() {
        return StackEvent.getGroupNamesForGroupStartEvents(eventsToCall);
    }

    public Collection<String> getGroupNamesForGroupEndEvents() {
        return StackEvent.getGroupNamesForGroupEndEvents(eventsToCall);
    }

    public void setFileMode(FileMode fileMode) {
        this.fileMode = fileMode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getOuputName() {
        return outputName;
    }

    public void setOuputName(String outputName) {
        this.outputName = outputName;
    }

    public Event getStackEventToStoreFile() {
        return stackEventToStoreFile;
    }

    public void setStackEventToStoreFile(Event stackEventToStoreFile) {
        this.stackEventToStoreFile = stackEventToStoreFile;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public DynamicValue getFileName() {
        return fileName;
    }

    public void setFileName(DynamicValue fileName) {
        this.fileName = fileName;
    }

    public void setCanRunParallel(boolean canRunParallel) {
        this.canRunParallel = canRunParallel;
    }

    public boolean canRunParallel() {
        return canRunParallel;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean executeInNewPass() {
        return executeInNewPass;
    }

    public boolean executeNextExtensionInNewPass() {
        return executeNextExtensionInNewPass;
    }

    public void setExecuteNextExtensionInNewPass(boolean executeNextExtensionInNewPass) {
        this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
    }

    public void setExecuteInNewPass(boolean executeInNewPass) {
        this.executeInNewPass = executeInNewPass;
    }

    /**
     * Filled only through `addGroupNameOfFormatTemplateGroupEndEvents`, or through the live set
     * returned by its getter.
     */
    private Set<String> groupNamesOfFormatTemplateGroupEndEvents = new HashSet<String>();

    /**
     * Each group name is kept once; adding a name that is already present leaves the set
     * unchanged.
     */
    public void addGroupNameOfFormatTemplateGroupEndEvents(String groupName) {
        if (!groupNamesOfFormatTemplateGroupEndEvents.contains(groupName)) {
            groupNamesOfFormatTemplateGroupEndEvents.add(groupName);
        }
    }

    public Set<String> getGroupNamesOfFormatTemplateGroupEndEvents() {
        return groupNamesOfFormatTemplateGroupEndEvents;
    }

    public boolean isAppendExistingFile() {
        return appendExistingFile;
    }

    public void setAppendExistingFile(boolean appendExistingFile) {
        this.appendExistingFile = appendExistingFile;
    }

    /**
     * @return The scope details of the resource this stack extension creates, or an empty map if not applicable
     */
    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        // A non-empty map needs all of these: scoping enabled; store mode `TRANSIENT_RESOURCE` or
        // `PERSISTENT_RESOURCE`; file mode `DOCUMENT`, or `GROUP` with a non-null group name; and
        // a non-null output name. For example, `PERSISTENT_RESOURCE`, `GROUP`, group "g" and
        // output "out" gives a group scope for "g" naming resource "out". A store mode of `FILE`,
        // a file mode of `DOCUMENT_COLLECTION`, or a null output name gives the empty map.
        if (!useResourceScopes)
            return Collections.EMPTY_MAP;

        // We only store resources; file case not relevant
        if ((getStoreMode() != StoreMode.TRANSIENT_RESOURCE && getStoreMode() != StoreMode.PERSISTENT_RESOURCE) ||
            ((getFileMode() != FileMode.DOCUMENT && (getFileMode() != FileMode.GROUP || getGroupName() == null)) ||
                getOuputName() == null))
            return Collections.EMPTY_MAP;

        final ResourceScopeBuilder resourceScopeBuilder = new ResourceScopeBuilder();

        // Document file mode gets the document scope; otherwise the group scope applies
        switch (getFileMode()) {
        case DOCUMENT:
            resourceScopeBuilder.addDocumentScope();
            break;
        // The earlier check lets only `GROUP` mode with a non-null group name reach this branch.
        default:
            resourceScopeBuilder.addGroupScope(getGroupName());
        }

        // The output name is added after the scope in both branches, so every non-empty result
        // carries exactly that resource name.
        return resourceScopeBuilder.addResourceName(getOuputName()).build();
    }

    /**
     * Allows for resource scoping and therefore triggers additional consistency validations. Default is <code>false</code>.
     *
     * @param useResourceScopes <code>true</code> if scoping should be validated, <code>false</code> otherwise
     */
    public void setUseResourceScopes(boolean useResourceScopes) {
        this.useResourceScopes = useResourceScopes;
    }
}
