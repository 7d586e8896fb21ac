/*
 * Keeps a per-project cache of data provisioning definitions, which are name-to-path pairs read
 * from each project's configuration XML, and serves the merged definitions of a project's
 * referenced projects. Lookups go through getDataProvisioningDefinitions, which loads and caches
 * any project not yet in mDefinitionsMap. A resource listener, registered in the constructor and
 * removed in stop, evicts a project's entry when its .project.configuration file changes, so the
 * next lookup reloads it. The shared instance is set by the constructor or created on demand by
 * getDefault.
 */
package de.dorrevia.mtext.tonic.workbench.dataprovisioning;

import de.dorrevia.mtext.tonic.workbench.core.Activator;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.project.wizard.ProjectConfigurationXmlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activator class controls the plug-in life cycle
 */
public class DataProvisioningPlugin extends Activator {

  // The plug-in ID
  public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.dataprovisioning";

  // The shared instance
  private static DataProvisioningPlugin plugin;

  /**
   * Filled by loadDataProvisioningDefinitions and cleared one project at a time by the change
   * listener.
   */
  private Map<IProject, DataProvisioningDefinitions> mDefinitionsMap = new HashMap<IProject, DataProvisioningDefinitions>();

  private final IResourceChangeListener mChangeListener = new ProjectConfigurationChangeListener();

  /**
   * The constructor
   */
  public DataProvisioningPlugin() {
    // The listener is registered as soon as any instance exists, including one created by
    // getDefault.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(mChangeListener);
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // Removing the listener before super.stop ends cache eviction callbacks once the bundle shuts
    // down.
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(mChangeListener);
    super.stop(context);
  }

  /**
   * Returns the shared instance
   *
   * @return the shared instance
   */
  public static DataProvisioningPlugin getDefault() {
    if (plugin == null) {
      plugin = new DataProvisioningPlugin();
    }

    return plugin;
  }

  /**
   * Reads each child of the data provisioning node; within a child, the last element named name or
   * path, matched case-insensitively, supplies the value. Children without a name are skipped, and
   * a missing path becomes an empty string: a definition holding only a name A yields A -> "". The
   * result replaces any cached entry for the project.
   */
  private DataProvisioningDefinitions loadDataProvisioningDefinitions(IProject project) {
    DataProvisioningDefinitions result = new DataProvisioningDefinitions();

    ProjectConfigurationXmlHelper helper = new ProjectConfigurationXmlHelper(project);
    Node dpNode = helper.getDataProvisioningNode();

    NodeList defs = dpNode.getChildNodes();

    for (int i = 0; i < defs.getLength(); i++) {
      Node def = defs.item(i);

      String name = null;
      String path = null;

      NodeList children = def.getChildNodes();
      for (int j = 0; j < children.getLength(); j++) {
        Node node = children.item(j);
        if ("name".equalsIgnoreCase(node.getNodeName())) {
          name = node.getTextContent();
        } else if ("path".equalsIgnoreCase(node.getNodeName())) {
          path = node.getTextContent();
        }
      }

      if (name != null) {
        result.addDefinition(name, (path == null) ? "" : path);
      }

    }

    mDefinitionsMap.put(project, result);

    return result;
  }

  /**
   * Merges the definitions of each project returned by getReferencedProjects, loading uncached
   * ones. Because addDefinitions uses putAll, a name defined in several projects keeps the path
   * from the last project in list order. If the reference lookup fails, the error is logged and
   * only the named project's own definitions are returned.
   */
  public DataProvisioningDefinitions getDataProvisioningDefinitions(String projectName) {
    DataProvisioningDefinitions result = new DataProvisioningDefinitions();

    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    List<IProject> projects;
    try {
      projects = WorkspaceResourceUtils.getReferencedProjects(project);
    } catch (CoreException e) {
      CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
      return loadDataProvisioningDefinitions(project);
    }

    for (int i = 0; i < projects.size(); i++) {
      DataProvisioningDefinitions definitions = mDefinitionsMap.get(projects.get(i));
      if (definitions == null) {
        definitions = loadDataProvisioningDefinitions(projects.get(i));
      }

      result.addDefinitions(definitions);
    }

    return result;
  }

  /**
   * This class holds the definitions for the data provisioning.
   */
  public static class DataProvisioningDefinitions extends HashMap<String, String> {

    public void addDefinition(String name, String path) {
      put(name, path);
    }

    public boolean supports(String name) {
      return containsKey(name);
    }

    public String getDefinitionPath(String definitionName) {
      return get(definitionName);
    }

    public void addDefinitions(DataProvisioningDefinitions definitions) {
      putAll(definitions);

    }
  }

  private class ProjectConfigurationChangeListener implements IResourceChangeListener {
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
      IResourceDelta delta = event.getDelta();
      if (delta != null) {
        try {
          delta.accept(new IResourceDeltaVisitor() {
            @Override
            public boolean visit(IResourceDelta child) throws CoreException {
              IResource resource = child.getResource();
              if (resource != null) {
                // Returning true only for the workspace root and projects descends one level into
                // each project, so only a configuration file directly under a project is visited;
                // files inside folders never trigger eviction.
                if ((resource instanceof IWorkspaceRoot) || (resource instanceof IProject)) {
                  return true;
                } else if (".project.configuration".equals(resource.getName())) {
                  // the project configuration changed
                  IProject project = resource.getProject();
                  // Only the cache entry is dropped; the next lookup that reaches this project
                  // re-reads its configuration.
                  mDefinitionsMap.remove(project);
                }
              }
              return false;
            }
          });

        } catch (CoreException e) {
          // ignore error
        }

      }
    }

  }

}
