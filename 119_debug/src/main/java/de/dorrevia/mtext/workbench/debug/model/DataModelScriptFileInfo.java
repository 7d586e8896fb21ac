package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Helper class to get locations of data model and script resources from a
 * strings representation of a script path.
 * <p>
 * This record holds the script resource of a script, the data model file and
 * the node path of the script in the model.
 * <p>
 * Additionally to establish the relationship between a script and an
 * {@link IResource}, this class makes an adapter between JSDT breakpoints and
 * script breakpoints by extracting the node path of a script from a JSDT
 * breakpoint.
 * 
 */
public class DataModelScriptFileInfo
{
  /**
   * The value of a marker's sourceId attribute that marks breakpoints in data model scripts.
   */
  public static String SOURCE_ID = "DataModelScript";

  /**
   * Path of MTEXT script in a string representation.
   */
  private String mScriptPathAttribute;

  public DataModelScriptFileInfo(IPath scriptResourcePath)
  {
    mScriptPathAttribute = ScriptPathUtil.getScriptPathAttributeFromScriptResourceName(scriptResourcePath
        .toString());
  }

  public DataModelScriptFileInfo(String scriptPathAttribute)
  {
    mScriptPathAttribute = scriptPathAttribute;
  }

  /**
   * Create an association, based on the given JSDT breakpoint (currently it is
   * a marker only). The breakpoint has to be a breakpoint in a MTEXT script.
   * <p>
   * If the given marker is not a breakpoint linked with a MTEXT script, the
   * object will not be initialized. In this case, file and script information
   * will be <code>null</code>. Checking nullability is not subject of this
   * method.
   * 
   * @param marker
   *          marker to create the assoziation from
   */
  public DataModelScriptFileInfo(IMarker marker)
  {
    // Only markers with this sourceId get a script path. For all others the path stays null, and
    // getDataModelFile and getScriptFile return null.
    String sourceId = marker.getAttribute("sourceId", null);

    if (SOURCE_ID.equals(sourceId))
      mScriptPathAttribute = marker.getAttribute(
          "org.eclipse.wst.jsdt.debug.core.script_path", null);
  }

  public String getScriptPathAttribute()
  {
    return mScriptPathAttribute;
  }

  public IFile getDataModelFile()
  {
    if (mScriptPathAttribute != null)
    {
      String modelPathFromScriptPath = ScriptPathUtil
          .getModelPathFromScriptPath(mScriptPathAttribute);
      // The default data model extension is appended unless the path already ends with
      // "project.metadata", ignoring case.
      if (! StringUtilities.endWithIgnoreCase(modelPathFromScriptPath, "project.metadata"))
        modelPathFromScriptPath = ResourceType.DATA_MODEL.appendDefaultExtension(modelPathFromScriptPath, false);

      // An empty model path or a file that does not exist yields null.
      IFile result = ! modelPathFromScriptPath.isEmpty() ? ResourcesPlugin.getWorkspace().getRoot()
          .getFile(new Path(modelPathFromScriptPath)) : null;
      return ((result != null) && (result.exists())) ? result : null;
    }
    else
      return null;
  }

  /**
   * The returned file may not exist. Callers check exists() themselves.
   */
  public IFile getScriptFile()
  {
    if (mScriptPathAttribute != null)
    {
      String scriptResourceNameFromScriptPath = ScriptPathUtil
          .getScriptResourceNameFromScriptPath(mScriptPathAttribute);
      return ResourcesPlugin.getWorkspace().getRoot()
          .getFile(new Path(scriptResourceNameFromScriptPath));
    }
    else
      return null;
  }

  public String getNodePath()
  {
    return ScriptPathUtil.getNodePathFromScriptPath(mScriptPathAttribute);
  }

  /**
   * Any exception while resolving the script path yields null.
   */
  public IEditorInput getScriptFileInput()
  {
    try
    {
      IFile file = ResourcesPlugin.getWorkspace()
          .getRoot()
          .getFile(
              new Path(ScriptPathUtil
                  .getScriptResourceNameFromScriptPath(mScriptPathAttribute)));
      return file != null ? new FileEditorInput(file) : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
