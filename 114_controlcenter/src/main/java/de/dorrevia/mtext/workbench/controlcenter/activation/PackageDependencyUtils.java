/*
 * Static helpers that resolve package dependencies between workspace package files and packages
 * held by an activation server. Server packages are indexed by their name-and-version string, and
 * a negative version marks a waiting package. addPackageDependencies uses that index either to
 * record a waiting package's activation date as a lower bound on a record, or to pull missing
 * dependencies from workspace "_activation" folders into the list. Other helpers collect
 * dependencies or dependents from such maps, check activation-date order by throwing
 * DependencyException, parse versioned package file names and build a project-reference map.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.clientserver.updates.DependencyException;
import de.dorrevia.mtext.clientserver.updates.InvalidPackageVersionNumberException;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.PackageVersionNumber;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies.ProjectDependency;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

public class PackageDependencyUtils {

  /**
   * Passed as the message argument of UpdatePackageContent.loadFromStream in getPackageInfo.
   */
  public static final String mMessageNoEntryFound = Messages.getString("PackageDependencyUtils.entryNotFound_Message"); //$NON-NLS-1$

  public static final String DEFAULT_DEPENDENCY_EXCEPTION_MESSAGE = Messages.getString("PackageDependencyUtils.defaultDependencyExceptionMessage"); //$NON-NLS-1$

  public static final String MISSING_DEPENDENCY_EXCEPTION_MESSAGE = Messages.getString("PackageDependencyUtils.missingDependencyExceptionMessage"); //$NON-NLS-1$

  public static final String ACTIVATION_DATE_LATE_DEPENDENCY_EXCEPTION_MESSAGE = Messages
      .getString("PackageDependencyUtils.lateActivationDateDependencyExceptionMessage"); //$NON-NLS-1$
  public static final String ACTIVATION_DATE_EARLY_DEPENDENCY_EXCEPTION_MESSAGE = Messages
      .getString("PackageDependencyUtils.earlyActivationDateDependencyExceptionMessage"); //$NON-NLS-1$

  ////////////////////////////////////////////////////
  // Package file name support for 4-part versions
  ////////////////////////////////////////////////////
  public static final int VERSION_PARTS_COUNT = 4;
  /**
   * Length of the version suffix of a package file base name, counted from its leading '_': one
   * underscore plus twelve characters holding four '_'-separated numbers.
   */
  public static final int VERSION_PARTS_LENGTH = 13;

  /**
   * Walks the records from startIndex on and checks each dependency of a record against the server
   * map first, then the list itself, then the workspace. Because the loop reads size() again on
   * every pass, records appended here are processed too, so dependencies of dependencies are
   * pulled in. A dependency found on the server only matters if it is waiting, and then it sets a
   * lower bound on the record's activation date. One already in the list needs nothing. A missing
   * one is loaded from a workspace file, or else raises DependencyException naming it.
   */
  public static void addPackageDependencies(String serverType, PackageFileRecordList packagesList, Map<String, ActivationPackageInformation> serverPackages,
      int startIndex) throws CoreException, SAXException, IOException, DependencyException {
    for (int i = startIndex; i < packagesList.size(); i++) {
      PackageFileRecord packageRecord = (PackageFileRecord) packagesList.get(i);
      PackageInfo info = packageRecord.getInfo();
      Iterator it = info.getDependencyStructure().iterator();
      while (it.hasNext()) {
        ProjectDependency dependency = (ProjectDependency) it.next();
        String name = dependency.getProject();
        String version = dependency.getVersion();
        String nameAndVersion = dependency.getDependencyString();
        // The lookup key is the dependency's name-and-version string, the same key
        // getServerPackages builds for each server package.
        ActivationPackageInformation onServer = findPackageOnServer(dependency, serverPackages);
        if (onServer != null) {
          if (getPackageState(onServer) < 0) {
            // Waiting package on server -
            // add package date as minimal activation date candidate.
            packageRecord.addMinimalDateCandidate(onServer.getActivationDate(), onServer.getNameAndVersion());
          }
        } else {
          if (packagesList.findRecord(nameAndVersion) < 0) {
            // The required dependency is not in the package list.
            IFile packageFile = findPackageFileInWorkspace(serverType, name, version);
            if (packageFile != null) {
              PackageInfo newInfo = PackageDependencyUtils.getPackageInfo(packageFile);
              // The file is accepted only if its declared name and version label equal the
              // requested ones; otherwise control falls through to the missing-dependency
              // exception.
              if (testProjectAndVersion(newInfo, name, version)) {
                packagesList.add(new PackageFileRecord(packageFile, nameAndVersion, newInfo));
                // Moves on to the record's next dependency and skips the throw below.
                continue;
              }
            }
            throw new DependencyException(MISSING_DEPENDENCY_EXCEPTION_MESSAGE + " (" + nameAndVersion + ").");
          }
        }
      }
    }
  }

  /**
   * Searches first the project named like the package, then every other workspace project in
   * order, and returns the first matching file. An unparsable version label yields null, which the
   * caller reports as a missing dependency.
   */
  private static IFile findPackageFileInWorkspace(String serverType, String name, String version) {
    IFile packageFile = null;
    PackageVersionNumber vn;
    try {
      vn = PackageVersionNumber.createFromLabel(name, version);
    } catch (InvalidPackageVersionNumberException e) {
      return null;
    }
    String fileName = vn.getPackageFileName();
    IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
    // getProject returns a handle even for a project that does not exist; the exists checks in
    // getPackageFileFromProject then just yield null.
    IProject project = wsRoot.getProject(name);
    packageFile = getPackageFileFromProject(serverType, project, fileName);
    if (packageFile == null) {
      IProject[] projects = wsRoot.getProjects();
      for (int i = 0; i < projects.length; i++) {
        IProject proj = projects[i];
        if (!proj.equals(project)) {
          packageFile = getPackageFileFromProject(serverType, proj, fileName);
          if (packageFile != null) {
            break;
          }
        }
      }
      return packageFile;
    }

    return packageFile;
  }

  /**
   * Looks for fileName in the project's "_activation" folder, or in its serverType subfolder when
   * serverType is non-empty, and returns null if the folder or the file does not exist.
   */
  public static IFile getPackageFileFromProject(String serverType, IProject project, String fileName) {
    IFolder folder = project.getFolder("_activation");
    if (serverType.length() > 0) {
      folder = folder.getFolder(serverType);
    }
    if (folder.exists()) {
      IFile packageFile = folder.getFile(fileName);
      if (packageFile.exists()) {
        return packageFile;
      }
    }
    return null;
  }


  public static String[] getNameAndVersionFromPackageFileName(String fileName) {
    String[] nameAndVersion = new String[2];
    int dotPos = fileName.lastIndexOf('.');
    // For a name without any dot, lastIndexOf returns -1 and substring then throws.
    fileName = fileName.substring(0, dotPos);
    int partIndex = fileName.length() - VERSION_PARTS_LENGTH;
    if (fileName.charAt(partIndex) != '_') {
      return null;
    }
    nameAndVersion[0] = fileName.substring(0, partIndex);
    String[] versionParts = fileName.substring(partIndex + 1).split("_");
    Integer[] versionNums = new Integer[VERSION_PARTS_COUNT];
    for (int i = 0; i < VERSION_PARTS_COUNT; i++) {
      // Integer.valueOf drops leading zeros, so "007" becomes 7. A non-numeric part throws
      // NumberFormatException, and fewer than four parts throw ArrayIndexOutOfBoundsException.
      versionNums[i] = Integer.valueOf(versionParts[i]);
    }
    nameAndVersion[1] = String.format("%1$d.%2$d.%3$d.%4$d", (Object[]) versionNums);
    return nameAndVersion;
  }

  private static boolean testProjectAndVersion(PackageInfo packageInfo, String name, String version) {
    if (packageInfo.getName().equals(name) && packageInfo.getVersionLabel().equals(version)) {
      return true;
    }
    return false;
  }

  private static ActivationPackageInformation findPackageOnServer(ProjectDependency dependency, Map<String, ActivationPackageInformation> serverPackages) {
    ActivationPackageInformation pack = serverPackages.get(dependency.getDependencyString());
    return pack;
  }

  /**
   * The server's version value also serves as a state: a negative value marks a package still
   * waiting for activation, as getWaitingPackages also assumes.
   */
  private static long getPackageState(ActivationPackageInformation pack) {
    long state = pack.getVersion();
    return state;
  }

  public static PackageInfo getPackageInfo(IFile packageFile) throws CoreException, SAXException, IOException {
    PackageInfo packageInfo = null;
    // Reads the file's contents and parses them with UpdatePackageContent; parse and resource
    // errors go back to the caller unchanged.
    InputStream stream = packageFile.getContents();

    packageInfo = UpdatePackageContent.loadFromStream(stream, mMessageNoEntryFound).getPackageInfo();

    return packageInfo;
  }

  public static MTextActivationServer getActiveServer() {
    ServerDescriptor descriptor;
    MTextActivationServer server;

    // Takes the registry's active descriptor and casts the object returned by getMText, so any
    // other type fails with ClassCastException.
    descriptor = ControlCenterPlugin.getDefault().getServerDescriptorRegistry().getActiveServerDescriptor();
    server = (MTextActivationServer) descriptor.getMText();
    return server;
  }

  /**
   * Flattens every package of every group into one map keyed by name-and-version; if two groups
   * hold the same key, the one iterated later wins.
   */
  public static Map<String, ActivationPackageInformation> getServerPackages(MTextActivationServer server) {
    Map<String, ActivationPackageInformation> infoMap = new HashMap<>();
    Iterator<ActivationPackageGroup> groupIt = server.getPackageGroups();

    while (groupIt.hasNext()) {
      ActivationPackageGroup group = groupIt.next();
      Iterator<ActivationPackageInformation> infoIt = group.getPackages();

      while (infoIt.hasNext()) {
        ActivationPackageInformation info = infoIt.next();
        infoMap.put(info.getNameAndVersion(), info);
      }
    }

    return infoMap;
  }

  /**
   * Same flattening as getServerPackages, except that only packages with a negative version,
   * meaning waiting ones, are kept.
   */
  public static Map<String, ActivationPackageInformation> getWaitingPackages(MTextActivationServer server) {
    Map<String, ActivationPackageInformation> waitMap = new HashMap<>();
    Iterator<ActivationPackageGroup> groupIt = server.getPackageGroups();

    while (groupIt.hasNext()) {
      ActivationPackageGroup group = groupIt.next();
      Iterator<ActivationPackageInformation> infoIt = group.getPackages();

      while (infoIt.hasNext()) {
        ActivationPackageInformation info = infoIt.next();
        if (info.getVersion() < 0) {
          waitMap.put(info.getNameAndVersion(), info);
        }
      }
    }

    return waitMap;
  }

  /**
   * Collects the dependencies named in a package's dependency string that are
   * contained in the given package map.
   * 
   * @param packageDependenciesString The dependency string of a package.
   * @param packageMap                A hash map relating a package name and version to its
   *                                  corresponding {@link ActivationPackageInformation} object.
   * @param result                    The list containing the result of the computation.
   * 
   * @throws DependencyException      if the dependency string cannot be processed.
   * 
   */
  public static void getPackageDependenciesFromList(String packageDependenciesString, Map<String, ActivationPackageInformation> packageMap,
      List<ActivationPackageInformation> result) throws DependencyException {
    String dependencyString;
    ActivationPackageInformation info;
    // Parses the dependency string and appends only the dependencies found in packageMap. Unknown
    // ones are skipped silently, and result is appended to, never cleared.
    ProjectPackageDependencies ppd = new ProjectPackageDependencies(packageDependenciesString);
    Iterator<ProjectDependency> it = ppd.iterator();

    while (it.hasNext()) {
      ProjectDependency dep = it.next();
      dependencyString = dep.getDependencyString();
      info = packageMap.get(dependencyString);
      if (info != null) {
        result.add(info);
      }
    }
  }

  /**
   * Returns a list of packages that depend on a certain package.
   * 
   * @param packageInfo     A package.
   * @param waitingPackages A map containing the waiting packages.
   * @param isDependencyOf  The result parameter. Contains a list of packages that
   *                        depend on packageInfo.
   */
  public static void getDependentPackagesFromList(ActivationPackageInformation packageInfo, Map<String, ActivationPackageInformation> waitingPackages,
      List<ActivationPackageInformation> isDependencyOf) throws DependencyException {

    // Tests each waiting package's own dependency label against the given package's name and
    // version; the result order follows the map's iteration order.
    for (ActivationPackageInformation srvPackageinfo : waitingPackages.values()) {
      ProjectPackageDependencies ppd = new ProjectPackageDependencies(srvPackageinfo.getDependsLabel());

      if (ppd.isDependent(packageInfo.getName(), packageInfo.getVersionLabel())) {
        isDependencyOf.add(srvPackageinfo);
      }
    }
  }

  /**
   * Each dependency package's activation date must not be later than a given
   * activation date.
   *
   * @param dependencyList The dependency List
   * @param activationDate The activation date.
   * @throws DependencyException if a dependency is activated later
   */
  public static void checkPreviousActivationDates(List<ActivationPackageInformation> dependencyList, Date activationDate) throws DependencyException {

    // A null list means there is nothing to check; a non-empty list with a null date fails at once
    // and names the first dependency.
    if (dependencyList == null)
      return;
    if (dependencyList.size() > 0 && activationDate == null) {
      throw new DependencyException(ACTIVATION_DATE_EARLY_DEPENDENCY_EXCEPTION_MESSAGE + " (" + ((ActivationPackageInformation) dependencyList.get(0)).getNameAndVersion() + ").");
    }
    for (ActivationPackageInformation packageInfo : dependencyList) {
      // Equal dates pass. For example, a dependency that activates at 10:00 fails against a date
      // of 09:00 but passes against 10:00.
      if (packageInfo.getActivationDate().after(activationDate))
        throw new DependencyException(ACTIVATION_DATE_EARLY_DEPENDENCY_EXCEPTION_MESSAGE + " (" + packageInfo.getNameAndVersion() + ").");
    }
  }

  /**
   * Each of the given packages in the dependency List must have an activation
   * date that is not earlier than a given date.
   * 
   * @param dependencyList The dependency List
   * @param activationDate The activation date.
   * @throws DependencyException if a package is activated earlier
   */
  public static void checkFurtherActivationDates(List<ActivationPackageInformation> dependencyList, Date activationDate) throws DependencyException {
    // A null date skips the check entirely, whereas checkPreviousActivationDates rejects a null
    // date when dependencies exist.
    if (activationDate == null)
      return;
    for (ActivationPackageInformation packageInfo : dependencyList) {
      if (packageInfo.getActivationDate().before(activationDate))
        throw new DependencyException(ACTIVATION_DATE_LATE_DEPENDENCY_EXCEPTION_MESSAGE + " (" + packageInfo.getNameAndVersion() + ").");
    }
  }

  /**
   * Stores each project's direct references in refProjectsMap and recurses into them, so the map
   * ends up covering the whole reference graph reachable from project. The entry is stored before
   * recursing, which stops cycles and repeated visits. A project already in the map returns at
   * once, and an inaccessible project gets an empty list.
   */
  public static void computeProjectReferences(IProject project, Map<IProject, List<IProject>> refProjectsMap) throws CoreException {
    List<IProject> projectList = refProjectsMap.get(project);
    if (projectList == null) {
      projectList = new ArrayList<>();
      refProjectsMap.put(project, projectList);
      if (project.isAccessible()) {
        IProject[] refProjects = project.getReferencedProjects();
        for (int i = 0; i < refProjects.length; i++) {
          IProject proj = refProjects[i];
          projectList.add(proj);
          computeProjectReferences(proj, refProjectsMap);
        }
      }
    }
  }

}
