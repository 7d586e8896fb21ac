/*
 * Describes one folder in a tree of folders: a path, a project type, a git host type and a list of
 * child folders of the same type, all filled through setters with no checks. Equality and hashing
 * use the path alone, so sets and maps treat folders with the same path as duplicates.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.List;
import java.util.Objects;

public class ContentHubFolder {
    private GitHostType mGitHostType;
    /**
     * Child folders, which stay null until setFolders is called.
     */
    private List<ContentHubFolder> mFolders;
    private String mProjectType;
    private String mPath;

    public GitHostType getGitHostType() {
        return mGitHostType;
    }

    public void setGitHostType(GitHostType gitHostType) {
        mGitHostType = gitHostType;
    }

    public String getProjectType() {
        return mProjectType;
    }

    public void setProjectType(String projectType) {
        mProjectType = projectType;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public List<ContentHubFolder> getFolders() {
        return mFolders;
    }

    public void setFolders(List<ContentHubFolder> folders) {
        mFolders = folders;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ContentHubFolder that = (ContentHubFolder) obj;
        return Objects.equals(mPath, that.mPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPath);
    }
}
