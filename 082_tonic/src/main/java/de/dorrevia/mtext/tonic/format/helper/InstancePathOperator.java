package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * The <code>InstancePathOperator</code> is an object used to manage a set of <code>PartInstancePath</code> and
 * <code>PartInstancePath.Backup</code> instances required to replace the current instance path by an new one.
 * <p>
 * Not thread safe since status information may be changed by instance methods.
 */
public class InstancePathOperator {

	private final PartInstancePath mPath;
	/**
	 * This is the state the path switches to in useNewInstancePath.
	 */
	private PartInstancePath.Backup mBackup;
	/**
	 * Set only by useNewInstancePath. Calling useOriginalInstancePath before it passes null to
	 * restore.
	 */
	private PartInstancePath.Backup mOriginalPathBackup;

	/**
	 * The path is changed in place, while the backup describes the state to switch to.
	 */
	public InstancePathOperator(PartInstancePath path, PartInstancePath.Backup backup) {
		mPath = path;
		mBackup = backup;
	}

	/**
	 * Returns a copy of the current part instance path.
	 * 
	 * @return a copy of the current part instance path.
	 */
	public static PartInstancePath getPartInstancePathCopy() {
		// Both static helpers read the path from the context registry and return null when none is
		// registered.
		PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
		return partInstancePath != null ? partInstancePath.copy() : null;
	}

	/**
	 * Returns a new backup of the current part instance path.
	 * 
	 * @return a new backup of the current part instance path.
	 */
	public static PartInstancePath.Backup getPartInstancePathBackup() {
		PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
		return partInstancePath != null ? partInstancePath.backup() : null;
	}

	/**
	 * Restores the new instance path from the stored backup and keeps a backup of the original path. This method is designed to get
	 * aligned with {@link #useOriginalInstancePath()}.
	 */
	public void useNewInstancePath() {
		// swap the backups
		mOriginalPathBackup = mPath.backupAndRestore(mBackup);
	}

	/**
	 * Restores the original instance path which was saved by {@link #useNewInstancePath()}.
	 */
	public void useOriginalInstancePath() {
		// restore the original instance path
		mPath.restore(mOriginalPathBackup);
	}
}
