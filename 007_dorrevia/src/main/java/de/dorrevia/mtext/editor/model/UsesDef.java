/*
 * Holds one uses declaration: a model resource name, an optional model path, an alias, an instance
 * mode and an optional list of with-aliases. toMTextString renders it as a ".USES" line, which
 * toString also returns. getRootNode derives a dotted node name from the resource and the path.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.List;

public class UsesDef
{
  private final String mModelResourceName;
  private String mModelPath;
  private final VariableName mAlias;
  private final UsesInstance mInstance;
  private final List<WithAlias> mWithAliases;
  
  public UsesDef(String modelResourceName, String modelPath, 
                 VariableName alias,
                 UsesInstance instance,
                 List<WithAlias> withAliases)
  {
    mModelResourceName = modelResourceName;
    mModelPath = modelPath;
    mAlias = alias;
    mInstance = instance;
    mWithAliases = withAliases;
  }
  
  public String getModelResourceName()
  {
    return mModelResourceName;
  }

  public String getModelPath()
  {
    return mModelPath;
  }
  
  public VariableName getAlias()
  {
    return mAlias;
  }

  public UsesInstance getInstance()
  {
    return mInstance;
  }

  public List<WithAlias> getWithAliases()
  {
    return mWithAliases;
  }

  public String toMTextString()
  {
    StringBuffer result = new StringBuffer(".USES");
    result.append(" ");
    // A space in the resource name causes quoting, and the quotes enclose the path too, e.g.
    // resource "My Model", path "Orders" and alias X give ".USES 'My Model:Orders' AS X".
    boolean appos = mModelResourceName.indexOf(' ') > -1;
    if (appos)
      result.append('\'');
    result.append(mModelResourceName);
    result.append(StringUtilities.isEmpty(mModelPath) ? "" : ":" + mModelPath);
    if (appos)
      result.append('\'');
    result.append(" AS ");
    result.append(mAlias.getName());
    // A null or REQUIRED instance is omitted. Others use name(), so OPTIONAL is written in upper
    // case, not as the lowercase toString form.
    if (mInstance != null && mInstance != UsesInstance.REQUIRED)
      result.append(" instance=" + mInstance.name());
    if (mWithAliases != null && mWithAliases.size() > 0)
      result.append(" with=(" + getWithAliasesString() + ")");
    return result.toString();
  }

  private String getWithAliasesString()
  {
    StringBuilder result = new StringBuilder();
    for (int i=0;i<mWithAliases.size();i++)
    {
      if (i>0)
        result.append(", ");
      result.append(mWithAliases.get(i).toString());
    }
    return result.toString();
  }
  
  @Override
  public String toString()
  {
    return toMTextString();
  }
  
  /**
   * Drops a ".datamodel" suffix and anything up to the last backslash, then appends the path, e.g.
   * "models\Sales.datamodel" with path "Orders" gives "Sales.Orders". The path is skipped when the
   * full resource name equals "Metadata", ignoring case.
   */
  public String getRootNode()
  {
    StringBuilder result = new StringBuilder();
    String name = mModelResourceName; 
    if (name.endsWith(".datamodel"))
      name = name.substring(0, name.length()-".datamodel".length());
    int idx = name.lastIndexOf('\\');
    if (idx > -1)
      result.append(name.substring(idx + 1));
    else
      result.append(name);
    if (mModelPath != null && mModelPath.length()>0 && !"Metadata".equalsIgnoreCase(mModelResourceName))
    {
      result.append('.');
      result.append(mModelPath);
    }
    return result.toString();
  }
  
  /**
   * The new object reuses the same alias, instance and with-aliases list objects.
   */
  public UsesDef createCopy()
  {
    return new UsesDef(mModelResourceName, mModelPath, mAlias, mInstance, mWithAliases);
  }
}
