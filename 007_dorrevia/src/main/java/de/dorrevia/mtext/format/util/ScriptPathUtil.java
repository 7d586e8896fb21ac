package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A utility class related to script paths.
 * E.g. to get the path from a script resource name and vice versa.
 * Such a path a of a data node script looks as following:
 * 
 *     <model path>-/<node path>.js
 *     
 * Please note: all characters being not allowed in variable names are encoded
 * according to URI using "$" as lead char instead of "%".
 */
public class ScriptPathUtil
{
  public final static String DEFAULT_JAVASCRIPT_EXTENSION = ".js";
  
  public final static String TEMPORARY_SCRIPT_FILENAME_PREFIX = ".#";
  public final static String SCRIPTS_FOLDER_NAME = ".#scripts";
  
  /**
   * Returns the script path for the specified script resource name.
   * 
   * @param scriptName Name of script file
   * @return the script path for the specified script resource name
   */
  public static String getScriptPathAttributeFromScriptResourceName(
    String scriptName)
  {
  	String scriptFPattern = SCRIPTS_FOLDER_NAME + "/";
    int idx = scriptName.indexOf(scriptFPattern);
    if (idx >= 0)
    {
      // Once the folder segment is cut out, idx points at the first node path character. For
      // "p/.#scripts/a/b.js" this gives "p/a/b.js", node path "a.b.js" and model "p/a.datamodel",
      // so the first segment after the folder names the model.
      scriptName = StringUtilities.deleteSubstring(scriptName, idx, scriptFPattern.length());
      
      int idx2 = scriptName.indexOf("/", idx);
      // With no further '/', the model name is only the prefix before the scripts folder plus
      // ".datamodel".
      if (idx2 < 0)
        idx2 = idx;
      
      String nodePath = scriptName.substring(idx);
      
      nodePath = nodePath.replace('/', '.');
      
      String modelName;
      if (StringUtilities.startWithIgnoreCase(nodePath, "metadata."))
      	modelName = scriptName.substring(0, idx) + "project.metadata";
      else
        modelName = scriptName.substring(0, idx2) + ".datamodel";

      // we combine model and node in a unique script name
      // NOTE: the resource name is "escaped" according to URI afterwards
      scriptName = String.format("%s-/%s", modelName, nodePath);
    }

    // Names outside the scripts folder are escaped unchanged.
    return encodeScriptPath(scriptName);
  }

  /**
   * Returns the script resource name to be used for the specified script path attribute.
   * 
   * @param scriptPath the script path for which to create the resource name
   * @return the script resource name to be used for the specified script path attribute
   */
  public static String getScriptResourceNameFromScriptPath(String scriptPath)
  {
  	// NOTE: if the path contains URL escape characters decode them
  	scriptPath = decodeScriptPath(scriptPath);
  	
  	// The path must hold a hyphen accepted here, or substring below gets -1 and throws.
  	int idx = getValidHyphenPosition(scriptPath, '/');
  	
    String model = scriptPath.substring(0, idx);
    int idx2 = model.lastIndexOf("/");
    // For "p/a.datamodel-/a.b.js" the folder is "p/.#scripts" and the result is
    // "p/.#scripts/a/b.js". With no '/' in the model, idx2 is -1 and the folder name stands alone.
    String folder = model.substring(0, idx2+1) + SCRIPTS_FOLDER_NAME;
    
    // idx+2 skips the "-/" separator.
    String nodePath = scriptPath.substring(idx+2);
    nodePath = decodeNodeName(nodePath);

    return folder + "/" + nodePath;
  }
  
  /**
   * Assumes a three-character ".js" suffix. The extension is added back after the replace so its
   * dot stays a dot.
   */
  private static String decodeNodeName(String nodeName)
  {
  	// Remove the ".js" extension
  	nodeName = nodeName.substring(0, nodeName.length()-3);
  	
    nodeName = nodeName.replace('.', '/');
    
    return nodeName + DEFAULT_JAVASCRIPT_EXTENSION;
  }
  
  /**
   * Only the last character is checked, so at most one modifier is recognised.
   */
  public static DataModelNode.ScriptType getScriptType(String nodePath)
  {
    // Check for @ which indicates output format script functions...
    if (nodePath.endsWith("@"))
      return DataModelNode.ScriptType.OUTPUT_FORMAT;
    
    // Check for § which indicates input formatter script functions...
    if (nodePath.endsWith("§"))
      return DataModelNode.ScriptType.INPUT_FORMAT;

    // Check for # which indicates data node validation function...
    if (nodePath.endsWith("#"))      
      return DataModelNode.ScriptType.DATANODE_VALIDATION;

    return DataModelNode.ScriptType.NODE;
  }

  /**
   * Returns the input node path for a node path which might contain script type
   * modifiers (@, §, #).
   * 
   * @param nodePath The editing node path (might contain script type modifiers)
   * @return the path of the data node
   */
  public static String decodeNodePath(String nodePath)
  {
    // Strips exactly the one modifier character that getScriptType recognised.
    if (getScriptType(nodePath) != DataModelNode.ScriptType.NODE)
    {
      // The last character is the modifier
      nodePath = nodePath.substring(0, nodePath.length() - 1);
    }
    
    return nodePath;
  }
  
  /**
   * Returns the node path for the specified script path attribute.
   * 
   * @param path the script path attribute for which to return the node path
   * @return the node path for the specified script path attribute
   */
  public static String getNodePathFromScriptPath(String path)
  {
    if (path == null)
      return null;
    
    path = decodeScriptPath(path);
    int idx = getValidHyphenPosition(path, '/');
    if (idx != -1)
    {
      // Skips "-/" and the three-character extension, so "p/m.datamodel-/a.b.js" gives "/a/b".
      String result = path.substring(idx+2, path.length()-3);
      result = result.replace('.', '/');
      return "/" + result;
    }

    return path;
  }
  
  /**
   * Returns the model path for the specified script path attribute.
   * 
   * @param path the script path attribute for which to return the model path
   * @return the model path for the specified script path attribute
   */
  public static String getModelPathFromScriptPath(String path)
  {
  	// NOTE: if the path contains URL escape characters decode them
  	path = decodeScriptPath(path);
  	  
  	int idx = getValidHyphenPosition(path, '/');
  	if (idx == -1)
      return path;
  
    return path.substring(0, idx);
  }
  
  /**
   * Returns the last '-' only if the first delimiter comes before it or there is none, otherwise
   * -1. For "p/m.datamodel-/a.b.js" the hyphen at 13 follows the '/' at 1, so 13 is returned.
   */
  private static int getValidHyphenPosition(String scriptPath, char delim)
  {
  	int idx = scriptPath.lastIndexOf('-');
  	int idx2 = scriptPath.indexOf(delim);
  	
  	if (idx == -1)
  		return -1;
  	
  	// A hyphen only belongs to a script path if it is located BEFORE any delimiter.
  	return idx2 > idx ? -1 : idx;
  }
  
  /**
   * Will replace all "$" with "%" and then call URLDecoder.decode
   * @param scriptPath path to be decoded
   * @return decoded path
   */
  public static String decodeScriptPath(String scriptPath)
  {
  	// NOTE: We are using $ as lead char in the script path instead of %
  	String path = scriptPath.replace('$', '%');
    try
    {
  	  // Since '$' is first turned into '%', every '$' must start a two-digit hex escape. A '+'
  	  // also decodes to a space.
  	  return URLDecoder.decode(path, "UTF-8");
    }
  	catch (UnsupportedEncodingException e)
  	{
  		// UTF-8 is always supported, so this branch is not expected to run. It would return the
  		// path with '%' in place of '$'.
  		return path;
  	}
  }
  
  /**
   * Will call URIEscaper for escaping and then replace "%" with "$".
   * @param scriptPath path to be escaped
   * @return escaped path
   */
  public static String encodeScriptPath(String scriptPath)
  {
  	String result = URIEscaper.escape(scriptPath);

    result = result.replace('%', '$');
    
    return result;
  }

  /**
   * Returns the root-path to be used for a script of the specified data model node.
   * Such a path looks as following:
   * 
   *     <model path>-/<node path>.js
   * 
   * @param node the data model node for which to return the script path name
   * @param scriptType Type of script
   * @return the path to be used for a script of the specified data model node
   */
  public static String getScriptPathName(DataModelNode node, DataModelNode.ScriptType scriptType)
  {
  	DataModelNode rootNode = node.getRoot();
  	String path = rootNode instanceof MetaDataModel ?
  		((MetaDataModel)rootNode).getRealResourceName() : rootNode.getResourceName();
  	// Other resource names skip the path rebuild and are only escaped.
  	boolean isMetaModel = path.endsWith(".datamodel") || path.endsWith(".metadata");
  	if (isMetaModel)
  	{
      String modelName = path.substring(path.lastIndexOf('\\')+1);
      // Needs the last backslash at index 9 or later, or substring throws. Afterwards the path
      // holds only the folders, without the model name.
      path = path.substring(9, path.lastIndexOf('\\'));
      path = path.replace('\\', '/');
    
      // NOTE: Node paths start always with / so we remove it to avoid that the node name is empty.
      String nodePath = node.getScriptPath(scriptType).substring(1);
      nodePath = nodePath.replace('/', '.');
    
      // we add both model and node so we have unique script paths
      // NOTE: the resource name is "escaped" according to URI afterwards
      path = String.format("%s/%s-/%s.js", path, modelName, nodePath);
  	}
    
    return encodeScriptPath(path);
  }

  /**
   * Build the system ID for a script of some document.
   *
   * @param docName the name of the document
   * @return the system ID for a script of some document
   */
  public static String getScriptSystemId(DocumentName docName)
  {
  	// Drops the first two characters of the full name and turns backslashes into slashes before
  	// escaping.
  	String result = docName.getFullName(true).substring(2);
  	result = result.replace('\\', '/');
  	
  	return encodeScriptPath(result);
  }
}
