/*
 * Wraps a ContentHubServerRequestInfo so that a Git-backed content hub request can travel as MText
 * task data. Each accessor delegates to the wrapped object, so the request info is this task's
 * only state apart from the inherited fields. On the stream, the parent's data is followed by the
 * whole request info encoded as one JSON string through JsonUtils. A Jackson
 * JsonProcessingException in either direction is rethrown as a StreamParserException.
 * setRequestTypeId additionally sets the inherited task id, so the request type and the task id
 * are written in step.
 */
package de.dorrevia.mtext.clientserver;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.dorrevia.mtext.contenthubsupport.JsonUtils;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubGitBranch;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.List;
import java.util.Map;

public class TaskContentHubOperationData extends MTextTaskData {

    /**
     * Created in both constructors and replaced wholesale on every read, so the accessors never
     * meet a null here unless a null is decoded from the JSON.
     */
    ContentHubServerRequestInfo mRequestInfo;

    /**
     * Uses exec id 120 and an empty request info; the other constructor lets a caller choose the
     * exec id.
     */
    public TaskContentHubOperationData() {
        super(120);
        mRequestInfo = new ContentHubServerRequestInfo();
    }

    public TaskContentHubOperationData(int aExId) {
        super(aExId);
        this.mRequestInfo = new ContentHubServerRequestInfo();
    }

    @Override
    public int getStreamParseableId() {
        return 1056;
    }

    /**
     * The JSON string follows the parent's fields; the decoded object replaces the current one, so
     * values set before reading are discarded.
     */
    @Override
    public void readFromStreamParser(StreamParser aParser) throws StreamParserException {
        super.readFromStreamParser(aParser);
        String json = aParser.readStringData();
        try {
            this.mRequestInfo = JsonUtils.readJson(json, ContentHubServerRequestInfo.class);
        } catch (JsonProcessingException e) {
            // The raw JSON is included in the message so the payload that failed to decode can be
            // inspected.
            throw new StreamParserException("Error reading JSON payload: \""+json, e);
        }
    }

    /**
     * Serializes the full request info at write time, so changes made through getRequestInfo or
     * any setter before this call are included.
     */
    @Override
    public void writeToStreamParser(StreamParser aParser) throws StreamParserException {
        super.writeToStreamParser(aParser);
        try {
            final String payload = JsonUtils.writeJson(mRequestInfo);
            aParser.writeStringData(payload);
        } catch (JsonProcessingException e) {
            throw new StreamParserException("Error preparing JSON payload", e);
        }
    }

    public boolean isOfflineMode() {
        return mRequestInfo.isOfflineMode();
    }

    public void setOfflineMode(boolean offlineMode){
        mRequestInfo.setOfflineMode(offlineMode);
    }

    /**
     * Returns whatever map the request info holds, keyed by repository name.
     */
    public Map<GitRepoFQN, String> getStaticTokens() {
        return mRequestInfo.getStaticTokens();
    }

    public void setStaticTokens(Map<GitRepoFQN, String> staticTokens) {
        mRequestInfo.setStaticTokens(staticTokens);
    }

    public boolean isWrongRequestPart() {
        return mRequestInfo.isWrongRequestPart();
    }

    public void setWrongRequestPart(boolean wrongRequestPart) {
        mRequestInfo.setWrongRequestPart(wrongRequestPart);
    }

    /**
     * Exposes the wrapped object itself; edits made through it change what this task later writes
     * to the stream.
     */
    public ContentHubServerRequestInfo getRequestInfo() {
        return mRequestInfo;
    }

    /**
     * Part number of a request split into several parts, read together with
     * getNumberOfRequestParts and isWrongRequestPart.
     */
    public int getRequestPart() {
        return mRequestInfo.getRequestPart();
    }

    public void setRequestPart(int requestPart) {
        mRequestInfo.setRequestPart(requestPart);
    }

    public int getNumberOfRequestParts() {
        return mRequestInfo.getNumberOfRequestParts();
    }

    public void setNumberOfRequestParts(int numberOfRequestParts) {
        mRequestInfo.setNumberOfRequestParts(numberOfRequestParts);
    }

    public String getGitHostId() {
        return mRequestInfo.getGitHostId();
    }

    /**
     * Branches are grouped first by Git host type, then by repository.
     */
    public Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> getAllBranches() {
        return mRequestInfo.getAllBranches();
    }

    public void setAllBranches(Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> allBranches) {
        mRequestInfo.setAllBranches(allBranches);
    }

    public void setGitHostId(String gitHostId) {
        mRequestInfo.setGitHostId(gitHostId);
    }

    public String getGitRepoId() {
        return mRequestInfo.getGitRepoId();
    }

    public void setGitRepoId(String gitRepoId) {
        mRequestInfo.setGitRepoId(gitRepoId);
    }

    public String getGitBranchId() {
        return mRequestInfo.getGitBranchId();
    }

    public void setGitBranchId(String gitBranchId) {
        mRequestInfo.setGitBranchId(gitBranchId);
    }

    public boolean isProcessRelatedResources() {
        return mRequestInfo.isProcessRelatedResources();
    }

    public void setProcessRelatedResources(boolean processRelatedResources) {
        mRequestInfo.setProcessRelatedResources(processRelatedResources);

    }

    public void setOnlyGitContexts(boolean onlyGitContexts) {
        mRequestInfo.setOnlyGitContexts(onlyGitContexts);
    }

    public boolean isOnlyGitContexts() {
        return mRequestInfo.isOnlyGitContexts();
    }

    /**
     * Workflow state to set when modifying a resource.
     * @param state State
     */
    public void setState(State state) {
        mRequestInfo.setState(state);
    }

    public State getState() {
        return mRequestInfo.getState();
    }

    public String getResourceContentHash() {
        return mRequestInfo.getResourceContentHash();
    }

    public void setResourceContentHash(String resourceContentHash) {
        mRequestInfo.setResourceContentHash(resourceContentHash);
    }

    /**
     * Path of a single resource, kept apart from the folder path set by setFolder.
     */
    public void setResourcePath(String resourcePath) {
        mRequestInfo.setResourcePath(resourcePath);
    }

    public String getResourcePath() {
        return mRequestInfo.getResourcePath();
    }

    /**
     * Named differently from its field: it stores into the request info's folderPath, which
     * getFolderPath returns.
     */
    public void setFolder(String folderPath) {
        mRequestInfo.setFolderPath(folderPath);
    }

    /**
     * Also sets the task id to the decimal string of the type, e.g. type 7 gives task id "7";
     * changing only the request info's type would leave the two out of step.
     */
    public void setRequestTypeId(int type) {
        mRequestInfo.setRequestTypeId(type);
        setTaskId(String.valueOf(type));
    }

    /**
     * The parameter called loginId is stored as the MText user GUID.
     */
    public void setMTextUserGuid(String loginId) {
        mRequestInfo.setMTextUserGuid(loginId);
    }

    public String getFolderPath() {
        return mRequestInfo.getFolderPath();
    }

    public String getMTextUserGuid() {
        return mRequestInfo.getMTextUserGuid();
    }

    public long getResourceId() {
        return mRequestInfo.getResourceId();
    }

    public void setResourceId(long resourceId) {
        mRequestInfo.setResourceId(resourceId);
    }

    public long getResourceVersion() {
        return mRequestInfo.getResourceVersion();
    }

    public void setResourceVersion(long resourceVersion) {
        mRequestInfo.setResourceVersion(resourceVersion);
    }

    public int getRequestTypeId() {
        return mRequestInfo.getRequestTypeId();
    }

    /**
     * Raw content bytes; the hash accessors below are stored separately and are not computed from
     * these bytes here.
     */
    public byte[] getResourceContent() {
        return mRequestInfo.getResourceContent();
    }

    public void setResourceContent(byte[] resourceContent) {
        mRequestInfo.setResourceContent(resourceContent);
    }

    /**
     * Maps keyed by string with byte contents, kept as two separate collections for new and
     * existing imported resources.
     */
    public Map<String, byte[]> getNewImportedResources() {
        return mRequestInfo.getNewImportedResources();
    }

    public void setNewImportedResources(Map<String, byte[]> newImportedResources) {
        mRequestInfo.setNewImportedResources(newImportedResources);
    }

    public Map<String, byte[]> getExistingImportedResources() {
        return mRequestInfo.getExistingImportedResources();
    }

    public void setExistingImportedResources(Map<String, byte[]> existingImportedResources) {
        mRequestInfo.setExistingImportedResources(existingImportedResources);
    }

    public void setIncludeVersions(boolean includeVersions) {
        mRequestInfo.setIncludeVersions(includeVersions);
    }

    public boolean isIncludeVersions() {
        return mRequestInfo.isIncludeVersions();
    }

    public void setMTextServerGuid(String mTextServerGuid) {
        mRequestInfo.setMTextServerGuid(mTextServerGuid);
    }

    public String getMTextServerGuid() {
        return mRequestInfo.getMTextServerGuid();
    }

    /**
     * Cache and mirror clearing flags are plain booleans passed to the server inside the JSON
     * payload.
     */
    public boolean isClearRepoMirrors() {
        return mRequestInfo.isClearRepoMirrors();
    }

    public void setClearRepoMirrors(boolean clearRepoMirrors) {
        mRequestInfo.setClearRepoMirrors(clearRepoMirrors);
    }

    public boolean isClearRefSearchCache() {
        return mRequestInfo.isClearRefSearchCache();
    }

    public void setClearRefSearchCache(boolean clearRefSearchCache) {
        mRequestInfo.setClearRefSearchCache(clearRefSearchCache);
    }

    /**
     * Free-form workspace context string carried unchanged in the payload.
     */
    public void setWorkspaceContext(String workspaceContext) {
        mRequestInfo.setWorkspaceContext(workspaceContext);
    }

    public String getWorkspaceContext(){
        return mRequestInfo.getWorkspaceContext();
    }


}
