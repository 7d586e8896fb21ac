/*
 * Lists the PCL resource kinds as fixed constants with a private constructor; each carries its
 * configuration name.
 */
package de.dorrevia.mtext.fop.render.pcl;

/**
 * resource type for PCL printer
 */
public class PCLResourceType 
{
  public static final PCLResourceType MACRO = new PCLResourceType("macro");

  private final String mCfgName;

  private PCLResourceType(String cfgName)
  {
    mCfgName = cfgName;
  }

  public String getConfigurationName()
  {
    return mCfgName;
  }

}
