/*
 * Mutable holder for a project's name and referenced project names; the setter stores the given
 * array reference itself.
 */
package de.dorrevia.mtext.resource;

public class ProjectInfo {

	private String mName;
	private String[] mReferencedProjects;

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setReferencedProjects(String[] projects) {
		mReferencedProjects = projects;
	}

	public String[] getReferencedProjects() {
		return mReferencedProjects;
	}

}
