/*
 * Extends project information with the project's activation packages and project type. The package
 * list is fetched from the activation server by project name on first getPackages call and cached
 * as an unmodifiable list. refreshPackageList only clears that cache, so the next getPackages call
 * fetches it again.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.project.ProjectInformationImpl;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;
import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ExtendedProjectInformationImpl extends ProjectInformationImpl implements ExtendedProjectInformation {

    private List<ProjectActivationInformation> mPackages;
    private final MTextActivationServerImpl mMText;

    public ExtendedProjectInformationImpl(RuntimeProjectInformation project, MTextActivationServerImpl mText) {
        // Roles and locale are read from the server at construction and passed to the base class.
        super(project, mText.getRolesArray(), mText.getPrincipalLocale());
        mMText = mText;
    }

    private void loadPackages() {
        if (mPackages == null) {
            ArrayList<ProjectActivationInformation> packages = mMText.retrieveProjectActivationList(this.getName());
            mPackages = Collections.unmodifiableList(packages);
        }
    }

    @Override
    public Iterator<ProjectActivationInformation> getPackages() {
        loadPackages();
        return mPackages.iterator();
    }

    @Override
    public void refreshPackageList() {
        // Nulling the cache is enough; loadPackages refetches lazily on the next getPackages.
        mPackages = null;
    }

    @Override
    public ProjectType getProjectType() {
        // Delegates to the wrapped runtime project held by the base class.
        return getProject().getProjectType();
    }
}
