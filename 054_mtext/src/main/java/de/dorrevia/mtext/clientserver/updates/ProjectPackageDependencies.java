/*
 * Keeps a project's dependencies, each a project name paired with a version string, in a map keyed
 * by project name, so adding a project again replaces its earlier entry. The dependencies can be
 * parsed from, and written back to, a string of "project version" entries joined by '|'. The
 * written string and the iterator both follow the HashMap's iteration order.
 */
package de.dorrevia.mtext.clientserver.updates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectPackageDependencies
{
  public final static String PROJECT_DEPENDENCIES_DELIMITER_OLD = ",";
  public final static String PROJECT_DEPENDENCIES_DELIMITER = "|";

  /**
   * The check in parseDependencyString is strictly greater, so a string of exactly nine characters
   * is also ignored.
   */
  public static final int MIN_DEPENDENCY_STRING_LENGTH = 9; // shorter strings are treated as containing no dependencies

  /**
   * Regex for a literal dot, used by compareVersions to split version strings.
   */
  static final String DELIMITER = "\\.";

  public static class ProjectDependency
  {
    private final String mProject;
    private final String mVersion;

    public ProjectDependency(String project, String version)
    {
      mProject = project;
      mVersion = version;
    }

    public String getProject()
    {
      return mProject;
    }

    public String getVersion()
    {
      return mVersion;
    }

    public String getDependencyString()
    {
      return mProject + " " + mVersion;
    }

    public String toString()
    {
      return getDependencyString();
    }
  }

  private final Map<String, ProjectDependency> mDependencyMap = new HashMap<String, ProjectDependency>();

  public ProjectPackageDependencies()
  {
  }

  public ProjectPackageDependencies(String dependenciesString)
    throws DependencyException
  {
    this();   
    parseDependencyString(dependenciesString);
  }

  public ProjectDependency addDependency(String project, String version)
  {
    ProjectDependency result = new ProjectDependency(project, version);
    mDependencyMap.put(project, result);
    return result;
  }

  public void addDependency(ProjectDependency dependency)
  {
    mDependencyMap.put(dependency.getProject(), dependency);
  }
  
  public void removeDependency(String project)
  {
    mDependencyMap.remove(project);
  }

  /**
   * Returns the map's live key view, so removing a name through it also removes that dependency.
   */
  public Set<String> getProjectNames()
  {
    return mDependencyMap.keySet();
  }

  public ProjectDependency getDependency(String project)
  {
    return mDependencyMap.get(project);
  }

  /**
   * {A 1.0, B 2.0} gives "A 1.0|B 2.0", in map order, and an empty map gives "".
   */
  public String getDependencyString()
  {
    StringBuffer dependencyString = new StringBuffer();
    boolean first = true;
    for (ProjectDependency e: mDependencyMap.values())
    {
      if (!first)
        dependencyString.append(PROJECT_DEPENDENCIES_DELIMITER);
      else
        first = false;
      dependencyString.append(e.getProject());
      dependencyString.append(" ");
      dependencyString.append(e.getVersion());
    }
    return dependencyString.toString();
  }

  /**
   * Uses exact string equality, so "1.2" does not match "1.2.0", unlike compareVersions.
   */
  public boolean isDependent(String project, String version)
  {
    ProjectDependency prj = mDependencyMap.get(project);
    if (prj == null)
      return false;
    else
    {
      String ver = prj.getVersion();
      return ver != null && ver.equals(version);  
    }
  }

  public boolean containsProject(String project)
  {
    return mDependencyMap.containsKey(project);
  }

  public boolean isEmpty()
  {
    return mDependencyMap.size() == 0;
  }

  /**
   * Iterates over a snapshot copy. Later map changes do not show up, and remove throws
   * UnsupportedOperationException.
   */
  public Iterator<ProjectDependency> iterator()
  {
    ArrayList<ProjectDependency> result = new ArrayList<ProjectDependency>();
    result.addAll(mDependencyMap.values());
    List<ProjectDependency> immutableCopy = Collections.unmodifiableList(result);
    return immutableCopy.iterator();
  }

  private void parseDependencyString(String dependencies)
    throws DependencyException
  {
    if (dependencies != null && dependencies.length() > MIN_DEPENDENCY_STRING_LENGTH)
    {
      // split takes a regex, so the pipe is escaped to match it literally.
      String[] deps = dependencies.split("\\" + PROJECT_DEPENDENCIES_DELIMITER);
      int i = 0;
      for (i = 0; i < deps.length; i++)
      {
        String currentDep = deps[i];
        // Splits at the last space so project names may contain spaces: "My Project 1.0" gives
        // project "My Project" and version "1.0". An entry with no space throws
        // DependencyException carrying that entry.
        int spaceIndex = currentDep.lastIndexOf(" ");
        if (spaceIndex < 0)
        {
          throw new DependencyException(currentDep);
        }
        else
        {
          String projectString = currentDep.substring(0, spaceIndex);
          String versionString = currentDep.substring(spaceIndex + 1);
          // When a project appears twice, the later entry wins.
          mDependencyMap.put(projectString, new ProjectDependency(projectString, versionString));
        }
      }
    }
  }

  public ProjectDependency[] toArray()
  {
	  return mDependencyMap.values().toArray(new ProjectDependency[mDependencyMap.size()]);
  }

  /**
   * The copy gets its own map but shares the ProjectDependency objects, whose fields are final.
   */
  public ProjectPackageDependencies copyDependencies()
  {
	  ProjectPackageDependencies pp = new ProjectPackageDependencies();
	  Iterator<ProjectDependency> it = iterator();
		while (it.hasNext())
		{
			ProjectDependency pd = it.next();
			pp.addDependency(pd);
		}
    return pp;
  }

  public static int compareVersions(String ver1, String ver2)
  {
		// Parts are compared as numbers, so "1.10" against "1.9" returns 1, although plain string
		// order would put it first.
		String[] tokens1 = ver1.split(DELIMITER);
		String[] tokens2 = ver2.split(DELIMITER);
    
		// Missing parts count as 0, so "1.2" equals "1.2.0". A non-numeric part also counts as 0.
		for (int i = 0; i < Math.max(tokens1.length, tokens2.length); i ++)
		{
			int el1 = 0, el2 = 0;
			try
			{
				el1 = Integer.parseInt(tokens1[i]);
			} // try
			catch (NumberFormatException nfe)
			{
				el1 = 0;
			} // catch
      catch (IndexOutOfBoundsException obe)
			{
				el1 = 0;
			} // catch
			try
			{
				el2 = Integer.parseInt(tokens2[i]);
			} // try
			catch (NumberFormatException nfe)
			{
				el2 = 0;
			} // catch
      catch (IndexOutOfBoundsException obe)
			{
				el2 = 0;
			} // catch
			if (el1 > el2)
				return 1;
			else if (el1 < el2)
				return -1;
		} // for
		return 0;
	}

  public void clear()
  {
    mDependencyMap.clear();
  }
}
