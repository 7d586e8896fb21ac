/*
 * Task result for content hub requests that keeps all its data in one ContentHubServerRequestInfo
 * and exposes it through getters, setters and add methods that forward to that object. On the
 * stream, the base fields are followed by a single string holding that object as JSON, written
 * with JsonUtils.writeJson and rebuilt with JsonUtils.readJson. Reading replaces the held object
 * instead of updating it. JSON failures in either direction are rethrown as StreamParserException
 * with the cause attached.
 */
package de.dorrevia.mtext.clientserver;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.dorrevia.mtext.contenthubsupport.JsonUtils;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.BackendMode;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubFolder;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubGitBranch;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResource;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResourceBlob;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * TaskResult carrying the answers of content hub operations, transferred as JSON
 */
public class TaskResultContentHubOperation extends TaskResult {

    /**
     * Created at construction, so every forwarding accessor works on a new result before any read;
     * readFromStreamParser swaps it for the deserialized instance.
     */
    private ContentHubServerRequestInfo mRequestInfo = new ContentHubServerRequestInfo();

    public TaskResultContentHubOperation(String sIdent) {
        super(sIdent);
    }

    /**
     * Getter for the mode the Contenthub is operating in
     */
    public BackendMode getBackendMode() {
        return mRequestInfo.getBackendMode();
    }

    public void setBackendMode(BackendMode backendMode) {
        mRequestInfo.setBackendMode(backendMode);
    }

    public ContentHubGitBranch getGitBranch() {
        return mRequestInfo.getGitBranch();
    }

    public String getGitHostId() {
        return mRequestInfo.getGitHostId();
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

    public boolean isAccessTokenAuthorization() {
        return mRequestInfo.isAccessTokenAuthorization();
    }

    public void setAccessTokenAuthorization(boolean accessTokenAuthorization) {
        mRequestInfo.setAccessTokenAuthorization(accessTokenAuthorization);
    }

    public void setGitBranch(ContentHubGitBranch gitBranch) {
        mRequestInfo.setGitBranch(gitBranch);
    }

    public List<GitRepoFQN> getGitRepos() {
        return mRequestInfo.getGitRepos();
    }

    public void setGitRepos(List<GitRepoFQN> gitRepos) {
        mRequestInfo.setGitRepos(gitRepos);
    }

    /**
     * The flag is only stored and transported here; nothing in this class evaluates it.
     */
    public boolean isWrongRequestPart() {
        return mRequestInfo.isWrongRequestPart();
    }

    public void setWrongRequestPart(boolean wrongRequestPart) {
        mRequestInfo.setWrongRequestPart(wrongRequestPart);
    }

    /**
     * The nested map groups branches first by host type and then by repository, as its declared
     * type shows.
     */
    public Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> getAllBranches() {
        return mRequestInfo.getAllBranches();
    }

    public void setAllBranches(Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> allBranches) {
        mRequestInfo.setAllBranches(allBranches);
    }

    public void setResourceContent(byte[] resourceContent) {
        mRequestInfo.setResourceContent(resourceContent);
    }

    public byte[] getResourceContent() {
        return mRequestInfo.getResourceContent();
    }

    public void setResourceBlob(ContentHubResourceBlob resourceBlob) {
        mRequestInfo.setResourceBlob(resourceBlob);
    }

    public ContentHubResourceBlob getResourceBlob() {
        return mRequestInfo.getResourceBlob();
    }

    public void setRequestErrorMessage(String requestErrorMessage) {
        mRequestInfo.setRequestErrorMessage(requestErrorMessage);
    }

    public String getRequestErrorMessage() {
        return mRequestInfo.getRequestErrorMessage();
    }

    public List<ContentHubResource> getResources() {
        return mRequestInfo.getResources();
    }

    public List<ContentHubFolder> getFolders() {
        return mRequestInfo.getFolders();
    }

    public void addFolders(Collection<ContentHubFolder> folders) {
        mRequestInfo.addFolders(folders);
    }

    public void addResource(ContentHubResource resource) {
        mRequestInfo.addResource(resource);
    }

    public void addResources(Collection<ContentHubResource> resources) {
        mRequestInfo.addResources(resources);
    }

    /**
     * Textual dump of the Contenthub status.
     */
    public String getContentHubDump() {
        return mRequestInfo.getContentHubDump();
    }

    public void setContentHubDump(String contentHubDump) {
        mRequestInfo.setContentHubDump(contentHubDump);
    }

    public void setMTextServerGuid(String guid) {
        mRequestInfo.setMTextServerGuid(guid);
    }

    public String getMTextServerGuid() {
        return mRequestInfo.getMTextServerGuid();
    }

    @Override
    public int getStreamParseableId() {
        return 3082;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        // The JSON string is read right after the base fields, matching where writeToStreamParser
        // places it.
        String json = parser.readStringData();
        try {
            mRequestInfo = JsonUtils.readJson(json, ContentHubServerRequestInfo.class);
        } catch (JsonProcessingException e) {
            // The message carries the raw JSON text after an opening quote, so the payload that
            // failed to parse appears in the exception.
            throw new StreamParserException("Error reading JSON payload: \""+json, e);
        }
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        try {
            // The object is converted before anything is written for the payload. If conversion
            // fails, the stream already holds the base fields but no JSON string.
            String json = JsonUtils.writeJson(mRequestInfo);
            parser.writeStringData(json);
        } catch (JsonProcessingException e) {
            throw new StreamParserException("Error preparing JSON payload", e);
        }
    }
}
