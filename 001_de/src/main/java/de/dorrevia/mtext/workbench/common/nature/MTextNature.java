package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.util.IPropertyStoreFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The nature class for mtext projects. It adds the mtext project builder to the
 * build spec and stores project specific options in the project preferences.
 */
public class MTextNature implements IProjectNature
{
  /**
   * The nature id.
   */
  public static final String NATURE_ID =
      "de.dorrevia.mtext.workbench.common.MTextNature";

  final public static String PROJECT_CONFIG_FILE =
      ".project.configuration";

  /**
   * The project to which this project nature applies.
   */
  private IProject mProject;

  /**
   * Both maps are empty, so setOptions stores nothing and getOptions returns an empty map. An
   * option must be a key of OPTION_NAMES to be stored, and it is encoded or decoded only if it
   * also has a factory.
   */
  private final static HashMap<String, String> OPTION_NAMES;
  private final static HashMap<String, IPropertyStoreFactory> OPTION_FACTORIES;
  static
  {
    // no nature options for the time being
    OPTION_NAMES = new HashMap<String, String>();

    OPTION_FACTORIES = new HashMap<String, IPropertyStoreFactory>();
  }

  @Override
  public void configure() throws CoreException
  {
    // This builder id must stay identical to the one used in setProject.
    addToBuildSpec("de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder");
  }

  /**
   * The builder stays in the build spec after the nature is removed.
   */
  @Override
  public void deconfigure() throws CoreException
  {
  }

  protected void addToBuildSpec(String builderID)
      throws CoreException
  {
    IProjectDescription description = this.getProject().getDescription();
    int commandIndex = this.getCommandIndex(description.getBuildSpec(),
        builderID);
    // Checking for the id first keeps the builder from being added twice.
    if (commandIndex == -1)
    {
      // Add the builder command to the build spec
      ICommand command = description.newCommand();
      command.setBuilderName(builderID);
      this.setCommand(description, command);
    }
  }

  /**
   *
   * @param description
   * @param newCommand
   * @throws CoreException
   */
  private void setCommand(IProjectDescription description,
      ICommand newCommand) throws CoreException
  {
    ICommand[] oldBuildSpec = description.getBuildSpec();
    // An existing entry is replaced at its current position. Otherwise the command is put first,
    // so this builder runs before all builders already present.
    int oldJavaCommandIndex = this.getCommandIndex(oldBuildSpec,
        newCommand.getBuilderName());
    ICommand[] newCommands;
    if (oldJavaCommandIndex == -1)
    {
      // Insert the command at the front of the build spec
      newCommands = new ICommand[oldBuildSpec.length + 1];
      System.arraycopy(oldBuildSpec, 0, newCommands, 1, oldBuildSpec.length);
      newCommands[0] = newCommand;
    }
    else
    {
      oldBuildSpec[oldJavaCommandIndex] = newCommand;
      newCommands = oldBuildSpec;
    }
    description.setBuildSpec(newCommands);
    this.getProject().setDescription(description, null);
  }

  private int getCommandIndex(ICommand[] buildSpec, String builderID)
  {
    for (int i = 0; i < buildSpec.length; i++)
    {
      // Exact, case-sensitive match. The first match wins.
      if (buildSpec[i].getBuilderName().equals(builderID))
      {
        return i;
      }
    }
    return -1;
  }

  @Override
  public IProject getProject()
  {
    return this.mProject;
  }

  @Override
  public void setProject(IProject project)
  {
    this.mProject = project;
    try
    {
      // Also adds the builder whenever the nature is attached to a project, so projects whose
      // build spec lacks it get it back.
      this.addToBuildSpec("de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder");
    }
    catch (CoreException e)
    {
      // the build spec stays unchanged
    }
  }

  public static boolean hasMTextNature(IProject project)
  {
    try
    {
      return project.hasNature(NATURE_ID);
    }
    catch (CoreException e)
    {
      return false;
    }
  }

  public IEclipsePreferences getEclipsePreferences()
  {
    // Returns null for projects without the nature, and also when hasNature throws.
    if (!hasMTextNature(this.mProject))
    {
      return null;
    }
    IScopeContext context = new ProjectScope(this.getProject());
    IEclipsePreferences eclipsePreferences = context.getNode("de.dorrevia.mtext.workbench.common");
    return eclipsePreferences;
  }

  /**
   * Sets the configuration map.
   * 
   * @param newOptions the new configuration map.
   */
  public void setOptions(Map newOptions)
  {
    IEclipsePreferences projectPreferences = this.getEclipsePreferences();
    if (projectPreferences == null)
    {
      /*
       * nobody using the preference setter should call it for non-natured
       * projects
       */
      return;
    }
    try
    {
      if (newOptions != null)
      {
        Iterator entries = newOptions.entrySet().iterator();
        while (entries.hasNext())
        {
          Map.Entry entry = (Map.Entry) entries.next();
          String key = (String) entry.getKey();
          if (!OPTION_NAMES.containsKey(key))
          {
            // skip options that are no MTextNature options
            continue;
          }
          // convert POJO values to Strings
          IPropertyStoreFactory factory = OPTION_FACTORIES.get(key);
          Object value = entry.getValue();
          if (factory != null)
          {
            projectPreferences.put(key, factory.encode(value));
          }
          else
          {
            projectPreferences.put(key, value.toString());
          }
        }
        // remove any Mtext options that are not in the configuration
        // (after all, the configuration is complete)
        String[] names = projectPreferences.keys();
        for (int i = 0; i < names.length; i++)
        {
          String key = names[i];
          if (!newOptions.containsKey(key))
          {
            projectPreferences.remove(key);
          }
        }
      }
      else
      {
        // A null map removes every key in this node.
        projectPreferences.clear();
      }
      // Writes the changes to the project preferences. A BackingStoreException is swallowed.
      projectPreferences.flush();
    }
    catch (BackingStoreException e)
    {
      // the options are left as they could be stored
    }
  }

  /**
   * Returns a table of the project specific options stored in the project
   * preferences.
   * 
   * @return a table of the current settings
   */
  public Map<String, Object> getOptions()
  {
    Map<String, Object> result = new HashMap<String, Object>();
    IEclipsePreferences projectPreferences = this.getEclipsePreferences();
    if (projectPreferences == null)
    {
      /*
       * nobody using the preference getter should call it for non-natured
       * projects
       */
      return result;
    }
    Iterator<String> it = MTextNature.getOptionNames();
    while (it.hasNext())
    {
      String key = it.next();
      String value = projectPreferences.get(key, null);
      IPropertyStoreFactory factory = OPTION_FACTORIES.get(key);
      // With a factory, decode also receives null for keys that were never stored. Without a
      // factory, missing keys are simply left out.
      if (factory != null)
      {
        // receive POJO values from strings
        result.put(key, factory.decode(value));
      }
      else
      {
        if (value != null)
        {
          result.put(key, value);
        }
      }
    }
    return result;
  }

  /**
   * get the factory for a given project specific property
   * 
   * @param propertyName the fully qualified name of the project specific
   *          property
   * @return a suitable PropertyStoreFactory, or null if none is registered for
   *         the propertyName
   */
  static IPropertyStoreFactory getPropertyStoreFactory(String propertyName)
  {
    return OPTION_FACTORIES.get(propertyName);
  }

  /**
   * get an iterator over all project specific property names
   *
   * @return the iterator over the String fully qualified names.
   */
  static Iterator<String> getOptionNames()
  {
    return OPTION_NAMES.keySet().iterator();
  }

  public static void addToProject(IProject project) throws CoreException
  {
    IProjectDescription dsc = project.getDescription();
    String[] previous = dsc.getNatureIds();
    String[] current = new String[previous.length + 1];
    // append the new nature at the end
    if (previous.length > 0)
    {
      System.arraycopy(previous, 0, current, 0, previous.length);
    }
    // The new id is appended, so existing natures keep their order. For example, ["a","b"] becomes
    // ["a","b",NATURE_ID].
    current[current.length - 1] = MTextNature.NATURE_ID;
    dsc.setNatureIds(current);
    project.setDescription(dsc, null);
  }
}
