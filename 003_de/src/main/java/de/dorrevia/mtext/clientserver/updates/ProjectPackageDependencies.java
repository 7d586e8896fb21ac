package de.dorrevia.mtext.clientserver.updates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The ProjectPackageDependencies class represents the projects (with versions) a project package depends on.
 * 
 * The list is saved in a map keyed by project name, enabling a fast access.
 * 
 */
public class ProjectPackageDependencies {
	/**
	 * Delimiters between the dependencies in a dependency string. PROJECT_DEPENDENCIES_DELIMITER_OLD is the former
	 * delimiter.
	 */
	public static final String PROJECT_DEPENDENCIES_DELIMITER_OLD = ",";
	/**
	 * Used as a regex in split, so it is escaped there, since a bare | means alternation. Parsing
	 * splits only on this delimiter, not on the old one.
	 */
	public static final String PROJECT_DEPENDENCIES_DELIMITER = "|";
	/**
	 * Strings of this length or shorter parse to no dependencies, e.g. "Proj 1.0" with 8
	 * characters.
	 */
	public static final int MIN_DEPENDENCY_STRING_LENGTH = 9;	

	/**
	 * This is a collection of ProjectDependencies corresponding to the projects this ProjectPackageDependencies depends
	 * on.
	 */
	private final Map<String, ProjectDependency> mDependencyMap = new HashMap<>();

	/**
	 * This static class provides passive data-storage for single project dependencies.<br>
	 * Contains the project name and the version string of the dependent project.
	 */
	public static class ProjectDependency {
		/** The name of the dependent project. */
		private final String mProject;
		/** The version of the dependent project. */
		private final String mVersion;

		public ProjectDependency(String project, String version) {
			mProject = project;
			mVersion = version;
		}

		public String getProject() {
			return mProject;
		}

		public String getVersion() {
			return mVersion;
		}

		/**
		 * Method to return the string representation of a projectdependency in the form:
		 * 
		 * Example: "ProjectX 1.234"
		 * 
		 * @return String representing the current projectdependency.
		 */
		public String getDependencyString() {
			return mProject + " " + mVersion;
		}

		/**
		 * Method to return a string representation of the projectdependency.
		 * 
		 * @return A string representation of the projectdependency.
		 */
		@Override
		public String toString() {
			return getDependencyString();
		}
	}

	/** Creates a new dependency representation. */
	public ProjectPackageDependencies() {
	}

	/**
	 * Creates a new dependencies representation from the passed dependency string by parsing it to ProjectDependency
	 * elements, remembering them internally in the dependency structure.
	 * 
	 * @param dependenciesString
	 *            A string representing the dependencies. Example: "ProjectA 1.0|ProjectB 2.5|ProjectC 3.0"
	 * @throws DependencyException
	 *             If the dependencies string passed to the constructor was not valid, i.e. an entry contained no
	 *             blank between project name and version.
	 */
	public ProjectPackageDependencies(String dependenciesString) throws DependencyException {
		this();
		parseDependencyString(dependenciesString);
	}

	/**
	 * Adds the specified project and the corresponding version to the stored dependencies.
	 * 
	 * @param project
	 *            The project to add.
	 * @param version
	 *            The version of the project the ProjectPackageDependencies depend on.
	 * @return the newly created intance of ProjectDependency
	 */
	public ProjectDependency addDependency(String project, String version) {
		ProjectDependency result = new ProjectDependency(project, version);
		// Keyed by project name, so adding a project again replaces its version.
		mDependencyMap.put(project, result);
		return result;
	}

	/**
	 * Adds the specified project dependency to the stored dependencies.
	 * 
	 * @param dependency
	 *            the dependency to add
	 */
	public void addDependency(ProjectDependency dependency) {
		mDependencyMap.put(dependency.getProject(), dependency);
	}

	/**
	 * Removes a specified project from the stored dependencies.
	 * 
	 * @param project
	 *            The name of the project to remove.
	 */
	public void removeDependency(String project) {
		mDependencyMap.remove(project);
	}

	/**
	 * Returns the names of all dependent projects.
	 * 
	 * @return The set of the names of all dependent projects.
	 */
	public Set<String> getProjectNames() {
		// The key set is a live view of the map; removing a name from it removes that dependency.
		return mDependencyMap.keySet();
	}

	/**
	 * Method to get a projectdependency by its corresponding name.
	 * 
	 * @param project
	 *            The name of the project looked up.
	 * @return The ProjectDependency data to the corresponding projectname. Returns null, if the data are not available.
	 */
	public ProjectDependency getDependency(String project) {
		return mDependencyMap.get(project);
	}

	/**
	 * Method to generate a single string representation of all current dependencies, as they are stored in
	 * ProjectPackageInfo.
	 * 
	 * @return String containing all depencencies in a single "|"-separated string.
	 */
	public String getDependencyString() {
		StringBuffer dependencyString = new StringBuffer();
		boolean first = true;
		// Order follows the HashMap, not the order in which entries were parsed or added.
		for (ProjectDependency e : mDependencyMap.values()) {
			if (!first)
				dependencyString.append(PROJECT_DEPENDENCIES_DELIMITER);
			first = false;
			dependencyString.append(e.getProject());
			dependencyString.append(" ");
			dependencyString.append(e.getVersion());
		}
		return dependencyString.toString();
	}

	/**
	 * Returns if the current dependency structure is dependent from the specified project in a specific version.
	 * 
	 * @param project
	 *            The project to check.
	 * @param version
	 *            The version the dependency structure should be dependent of.
	 * @return If the current dependencystructure is really dependent of the project with the corresponding version.
	 */
	public boolean isDependent(String project, String version) {
		ProjectDependency prj = mDependencyMap.get(project);
		if (prj == null) {
			return false;
		}
		String ver = prj.getVersion();
		// Versions compare as exact strings.
		if (ver != null && ver.equals(version)) {
			return true;
		}
		return false;
	}

	/** return if this structure is empty. */
	public boolean isEmpty() {
		if (mDependencyMap.size() == 0) {
			return true;
		}
		return false;
	}

	public Iterator<ProjectDependency> iterator() {
		// Iterates over a snapshot: later changes to the map do not show, and remove is
		// unsupported.
		ArrayList<ProjectDependency> result = new ArrayList<ProjectDependency>();
		result.addAll(mDependencyMap.values());
		return Collections.unmodifiableList(result).iterator();
	}

	/**
	 * Regex for a literal dot; an unescaped "." would match every character.
	 */
	static final String DELIMITER = "\\.";

	/**
	 * Method to extract all dependencies from the Dependency String contained in the ProjectPackage Info.
	 * 
	 * @param dependencies
	 *            Dependency string as it is stored in ProjectPackageInfo.
	 * @throws DependencyException
	 *             If an entry contains no blank between project name and version.
	 */
	private void parseDependencyString(String dependencies) throws DependencyException {

		// Null yields an empty structure.
		if ((dependencies == null) || dependencies.length() <= MIN_DEPENDENCY_STRING_LENGTH) {
			return;
		}

		// Split into sequence of dependencies
		String[] deps = dependencies.split("\\" + PROJECT_DEPENDENCIES_DELIMITER);

		// Go through each element in the dependency string and check for existence of "'projectname' 'version'"
		for (int i = 0; i < deps.length; i++) {
			// split drops trailing empty entries, so "A 1.0|" gives one entry, but "A 1.0||B 2.0"
			// has an empty middle entry that fails below.
			String currentDep = deps[i];
			// We assume that the project name is "everything before the last found blank" and the version is the rest.
			// We do this, since the projectname could contain a blank, but no version contains one. And the last blank is
			// always between projectname and version
			int spaceIndex = currentDep.lastIndexOf(" ");
			// An entry without a blank aborts parsing, and entries already read stay in the map.
			if (spaceIndex < 0) {
				throw new DependencyException(currentDep);
			}
			String projectString = currentDep.substring(0, spaceIndex);
			String versionString = currentDep.substring(spaceIndex + 1);
			// A project named twice keeps the later version.
			mDependencyMap.put(projectString, new ProjectDependency(projectString, versionString));
		}
	}

	public ProjectDependency[] toArray() {
		// Same HashMap order as getDependencyString.
		return mDependencyMap.values().toArray(new ProjectDependency[mDependencyMap.size()]);
	}

	/**
	 * Create a copy of this dependencies structure
	 */
	public ProjectPackageDependencies copyDependencies() {
		// ProjectDependency has only final fields, so sharing instances is enough; adding or
		// removing on either structure leaves the other unchanged.
		ProjectPackageDependencies pp = new ProjectPackageDependencies();
		Iterator<ProjectDependency> it = this.iterator();
		while (it.hasNext()) {
			ProjectDependency pd = it.next();
			pp.addDependency(pd);
		}
		return pp;
	}

	/**
	 * compares to version strings, which may concist of multiple version values divided by ".". Starts to compare the
	 * values left to the ".", going rightwards until one is bigger then the other.
	 * 
	 * Assums that the ver1 and ver2 only consists out of number values divided by .
	 * 
	 * @return 0 if both strings have the same version, -1 if ver1 is smaller and 1 if ver1 is bigger.
	 */
	public static int compareVersions(String ver1, String ver2) {

		// Parts compare as numbers, so "1.10" is greater than "1.9".
		String[] tokens1 = ver1.split(DELIMITER);
		String[] tokens2 = ver2.split(DELIMITER);

		// Missing parts count as 0, so "1.2" and "1.2.0" return 0.
		for (int i = 0; i < Math.max(tokens1.length, tokens2.length); i++) {
			int el1 = 0;
			try {
				el1 = Integer.parseInt(tokens1[i]);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				// a non-numeric value counts as 0
			}
			int el2 = 0;
			try {
				el2 = Integer.parseInt(tokens2[i]);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				// a non-numeric value counts as 0
			}
			if (el1 > el2) {
				return 1;
			} else if (el1 < el2) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Reset this structure to "no dependencies".
	 */
	public void clear() {
		mDependencyMap.clear();
	}
}
