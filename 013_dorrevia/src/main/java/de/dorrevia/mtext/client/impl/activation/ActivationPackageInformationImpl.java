/*
 * Holds the metadata of one activation package as the server reports it, with all scalar fields
 * fixed at construction. The public constructor unpacks a TaskResultPackageGroupInfo, converting
 * its stored package type through the server class. The package's projects, and the packages for
 * one project, are fetched lazily through the same server object and cached. The scheduler name
 * and the matching package group are looked up again on every call.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.TaskResultPackageGroupInfo;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class ActivationPackageInformationImpl implements ActivationPackageInformation
{
    private final long mIdent;
    private final Date mActivationDate;
    private final Date mCreationDate;
    private final String mCreatorGuid;
    private final String mCreatorName;
    private final String mDepends;
    private final String mDependsLabel;
    private final String mDescription;
    private final String mName;
    private final ActivationPackageType mPackageType;
    private final Date mScheduledDate;
    private final String mSchedulerGUID;
    private final String mVersionLabel;
    private final long mVersion;
    private final MTextActivationServerImpl mMText;
    /**
     * Null until the first getProjects call; nothing here resets it, so the first fetched list
     * stays for the object's lifetime.
     */
    private List<ExtendedProjectInformation> mProjects;
    /**
     * Holds packages for one project only; mProjectPackagesName records which project name,
     * possibly null, the list belongs to.
     */
    private List<ProjectActivationInformation> mProjectPackages;
    private String mProjectPackagesName;

    ActivationPackageInformationImpl(
            MTextActivationServerImpl mtext,
            long ident, long version, String versionLabel,
            Date activationDate, Date creationDate, String creatorGuid,
            String creatorName, String depends, String dependsLabel,
            String description, String name, ActivationPackageType packageType,
            Date scheduledDate, String schedulerGUID )
    {
        mMText = mtext;
        mIdent = ident;
        mVersion = version;
        mVersionLabel = versionLabel;
        mActivationDate = activationDate;
        mCreationDate = creationDate;
        mCreatorGuid = creatorGuid;
        mCreatorName = creatorName;
        mDepends = depends;
        mDependsLabel = dependsLabel;
        mDescription = description;
        mName = name;
        mPackageType = packageType;
        mScheduledDate = scheduledDate;
        mSchedulerGUID = schedulerGUID;
    }

    public ActivationPackageInformationImpl( MTextActivationServerImpl mtext,
                                             TaskResultPackageGroupInfo data )
    {
        // The raw package type value from the result is turned into an ActivationPackageType
        // before delegating to the full constructor.
        this( mtext, data.getIdent(), data.getVersion(), data.getVersionLabel(),
              data.getActivationDate(), data.getCreationDate(),
              data.getCreatorGuid(), data.getCreatorName(), data.getDepends(),
              data.getDependsLabel(), data.getDescription(), data.getName(),
              MTextActivationServerImpl.packageTypeFromDatabaseValue(
                      data.getPackageType() ), data.getScheduledDate(),
              data.getSchedulerGUID() );
    }

    public long getIdent()
    {
        return mIdent;
    }

    public String getVersionLabel()
    {
        return mVersionLabel;
    }

    public Date getActivationDate()
    {
        return mActivationDate;
    }

    public Date getCreationDate()
    {
        return mCreationDate;
    }

    public String getCreatorGUID()
    {
        return mCreatorGuid;
    }

    public String getCreatorName()
    {
        return mCreatorName;
    }

    public String getDepends()
    {
        return mDepends;
    }

    public String getDependsLabel()
    {
        return mDependsLabel;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getName()
    {
        return mName;
    }

    public String getNameAndVersion()
    {
        // Example: name "Invoices" and label "2.1" give "Invoices 2.1"; a null label is appended
        // as the text "null".
        return getName() + " " + getVersionLabel();
    }

    public ActivationPackageType getPackageType()
    {
        return mPackageType;
    }

    public Date getScheduledDate()
    {
        return mScheduledDate;
    }

    public String getSchedulerGUID()
    {
        return mSchedulerGUID;
    }

    public String getSchedulerName()
    {
        // With no scheduler GUID there is no one to resolve, so the server is not asked.
        if( mSchedulerGUID == null )
            return null;

        // falls back to the GUID if no principal is known for it
        Principal result = mMText.getPrincipal( mSchedulerGUID );
        return (result == null ? mSchedulerGUID : result.getName());
    }

    public ActivationPackageGroup getPackageGroup()
    {
        // Linear search over all groups on every call; the first group whose name equals this
        // package's name is returned, or null when none matches.
        Iterator<ActivationPackageGroup> it = mMText.getPackageGroups();
        while( it.hasNext() )
        {
            ActivationPackageGroup result = it.next();
            if( result.getName().equals( getName() ) )
            {
                return result;
            }
        }
        return null;
    }

    private void loadProjects()
    {
        if( mProjects == null )
        {
            ArrayList<ExtendedProjectInformation> projects =
                    mMText.retrieveProjectInformationList( mIdent );
            // Projects are fetched by the package ident, not by name or version.
            mProjects = Collections.unmodifiableList( projects );
        }
    }

    public Iterator<ExtendedProjectInformation> getProjects()
    {
        loadProjects();
        return mProjects.iterator();
    }

    public long getVersion()
    {
        return mVersion;
    }

    private void loadProjectPackages( String projectName )
    {
        // Objects.equals lets a null project name be compared. Asking for "A" twice reuses the
        // list, but alternating "A" and "B" refetches each time, since only the last project's
        // list is kept.
        if( mProjectPackages == null || !Objects.equals( projectName, mProjectPackagesName ) )
        {
            ArrayList<ProjectActivationInformation> projectPackages =
                    mMText.retrieveProjectPackagesList( mIdent, projectName );

            mProjectPackages = Collections.unmodifiableList( projectPackages );
            mProjectPackagesName = projectName;
        }
    }

    public Iterator<ProjectActivationInformation> getProjectPackages( String projectName )
    {
        loadProjectPackages( projectName );
        return mProjectPackages.iterator();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append( mName );
        result.append( " " );
        result.append( mVersionLabel );
        result.append( " " );
        // Example: name "Invoices", label "2.1" and version 7 give "Invoices 2.1 7".
        result.append( mVersion );
        return result.toString();
    }
}
