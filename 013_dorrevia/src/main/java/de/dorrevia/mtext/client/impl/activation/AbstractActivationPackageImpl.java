/*
 * Holds the descriptive data of an activation package: activation date, package type,
 * dependencies, name and version label, all fixed at construction. The dependencies are wrapped
 * once in an ActivationPackageDependeciesImpl view, and getDependencies returns that same view on
 * every call. getNameAndVersion joins the name and version with a single space, and toString
 * returns the same text.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageDependencies;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;

import java.util.Date;

public abstract class AbstractActivationPackageImpl implements ActivationPackage {

	protected final Date mActivationDate;
	protected final ActivationPackageType mType;
	protected final ActivationPackageDependeciesImpl mDependencies;
	protected final String mName;
	protected final String mVersionLabel;
	
	public AbstractActivationPackageImpl(Date activationDate, ActivationPackageType type,
			ProjectPackageDependencies dependencies, String name, String versionLabel) {
		mActivationDate = activationDate;
		mType = type;
		// This wraps rather than copies, since the view keeps a reference to the passed
		// ProjectPackageDependencies and reads it on each iteration.
		mDependencies = new ActivationPackageDependeciesImpl(dependencies);
		mName = name;
		mVersionLabel = versionLabel;
	}

	@Override
	public Date getActivationDate() {
		return mActivationDate;
	}

	@Override
	public ActivationPackageType getPackageType() {
		return mType;
	}

	@Override
	public ActivationPackageDependencies getDependencies() {
		return mDependencies;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getNameAndVersion() {
		// With name "Proj" and label "1.0" this gives "Proj 1.0". A null label gives "Proj null"
		// through string concatenation.
		return mName + " " + mVersionLabel;
	}

	@Override
	public String getVersion() {
		return mVersionLabel;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationPackage#toString()
	 */
	@Override
	public String toString() {
		return getNameAndVersion();
	}

	
}
