package de.dorrevia.mtext.editor.model;

import java.util.HashSet;

/**
 * Read and write rights for a document field variable (e.g. for</for loops).
 */

public class FieldRights
{
	private final HashSet<String> mReadGroups = new HashSet<String>();
	private final HashSet<String> mWriteGroups = new HashSet<String>();
	private final HashSet<String> mDenyReadGroups = new HashSet<String>();
	private final HashSet<String> mDenyWriteGroups = new HashSet<String>();
	
	public FieldRights(String[] pRead, String[] pWrite, String[] pDenyRead, String[] pDenyWrite)
	{
		// Constructor arrays must not be null; pass empty arrays for no entries.
		for(int i = 0; i < pRead.length; i++) {
			mReadGroups.add(pRead[i]);
		}
		for(int i = 0; i < pWrite.length; i++) {
			// Read groups are filled first, so an empty read list stays empty and still means
			// unrestricted read.
			if(!mReadGroups.isEmpty())
				mReadGroups.add(pWrite[i]); // write permission automatically also grants read permission, if read permissions exist at all
			mWriteGroups.add(pWrite[i]);
		}
		for(int i = 0; i < pDenyWrite.length; i++) {
			mDenyWriteGroups.add(pDenyWrite[i]);
		}
		for(int i = 0; i < pDenyRead.length; i++) { // deny read permission automatically also denies write permission
			mDenyWriteGroups.add(pDenyRead[i]);
			mDenyReadGroups.add(pDenyRead[i]);
		}
	}

	/**
	 * Check if field is allowed for given groups.
	 * @param pGroups user groups
	 * @return <code>true</code> if read allowed
	 */
	public boolean canRead(String[] pGroups)
	{
		// Denials are checked before grants, so one denied group blocks access even if another
		// group is allowed.
		for(int i = 0; i < pGroups.length; i++) {
			if(mDenyReadGroups.contains(pGroups[i]))
				return false;
		}
		// No read groups listed means everyone not denied may read.
		if(mReadGroups.isEmpty())
			return true;
		
		for(int i = 0; i < pGroups.length; i++) {
			if(mReadGroups.contains(pGroups[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Check if field is allowed for given groups.
	 * @param pGroups user groups
	 * @return <code>true</code> if write allowed
	 */
	public boolean canWrite(String[] pGroups)
	{
		for(int i = 0; i < pGroups.length; i++) {
			if(mDenyWriteGroups.contains(pGroups[i]))
				return false;
		}
		// Without write groups, write follows read; e.g. read {A}, write {}: group A may write,
		// group B may not.
		if(mWriteGroups.isEmpty())
			return canRead(pGroups);
		
		for(int i = 0; i < pGroups.length; i++) {
			if(mWriteGroups.contains(pGroups[i]))
				return true;
		}
		return false;
	}
}
