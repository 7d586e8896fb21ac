/*
 * Value object for one changed workspace file, as passed from ChangesWatcher to its listeners: the
 * project, the file and the kind of change. All three fields are final and set once in the
 * constructor. Equality and hash code use only the file and the project, never the change type. So
 * two records for the same file, one ADDED and one CHANGED, are equal and would collapse into one
 * entry of a hash-based set.
 */
package de.dorrevia.mtext.workbench.datadictionary.changeswatcher;

import de.dorrevia.mtext.workbench.common.nature.MTextCompiler.ChangeType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ChangedResourceInformation
{
    private final IProject mProject;
    
    private final IFile mFile;

    private final ChangeType mChangeType;
    
    public ChangedResourceInformation(IProject project, IFile file, ChangeType changeType)
    {
        mFile = file;
        mProject = project;
        mChangeType = changeType;
    }

    public IProject getProject()
    {
        return mProject;
    }

    public IFile getFile()
    {
        return mFile;
    }
    
    @Override
    public String toString()
    {
        return mProject + " : " + mFile;
    }

    /**
     * Hashes the file, then the project, with the usual multiplier 31 and null taken as 0, so it
     * agrees with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mFile == null) ? 0 : mFile.hashCode());
        result = prime * result + ((mProject == null) ? 0 : mProject.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChangedResourceInformation other = (ChangedResourceInformation)obj;
        if (mFile == null)
        {
            if (other.mFile != null)
                return false;
        }
        else if (!mFile.equals(other.mFile))
            return false;
        if (mProject == null)
        {
            if (other.mProject != null)
                return false;
        }
        else if (!mProject.equals(other.mProject))
            return false;
        return true;
    }

    public ChangeType getChangeType()
    {
        return mChangeType;
    }
}
