package de.dorrevia.mtext.client.impl.server;

import java.util.Properties;

/**
 * Allows to set a synchronization configuration.
 *
 */

public class SynchronizationConfiguration extends ConfigurationImpl {
  
  /**
   * Defines if a synchronization is to be run simulated.
   * @param value
   *          true if simulated
   */
  public void setTestRun(boolean value) {
    // Each flag is stored under a fixed key, and its getter reads the same literal. Renaming only
    // one side makes the flag always read its default, false.
    put("testRun", value);
  }
  
  /**
   * Defines if a synchronization is to be run simulated.
   * @return true if simulated
   */
  
  public boolean isTestRun() {
    return getBooleanValue("testRun", false);
  }
  
  /**
   * Defines if a whole project is to be packaged as one archive.
   * @param value
   *          true if packaged as one archive
   */
  
  public void setCompletePackageMode(boolean value) {
    put("completePackageMode", value);
  }
  
  /**
   * Defines if a whole project is to be packaged as one archive.
   * @return true if packaged as one archive
   */
  
  public boolean isCompletePackageMode() {
    return getBooleanValue("completePackageMode", false);
  }
  
  /**
   * Defines if a single project is to be removed from synchronized projects when the local one is not found.
   * @param value
   *          to be defined
   */
  
  public void setRemoteAutoCleanup(boolean value) {
    put("remoteAutoCleanup", value);
  }
  
  /**
   * Returns if a single project is to be removed from synchronized projects when the local one is not found.
   * @return if to be done
   */
  public boolean isRemoteAutoCleanup() {
    return getBooleanValue("remoteAutoCleanup", false);
  }
  
  /**
   * An unset value reads as false, like the other flags.
   */
  public void setMirrorProjectDeletions(boolean value) {
    put("mirrorProjectDeletions", value);
  }
  
  public boolean isMirrorProjectDeletions() {
    return getBooleanValue("mirrorProjectDeletions", false);
  }
  
  /**
   * Defines URI to the remote document store.
   * @param url
   *          URL to remote document store
   */
  
  public void setUrl(String url) {
    put("url", url);
  }
  
  /**
   * Retrieves the current URI to the remote document store.
   * @return current URI
   */
  
  public String getUrl() {
    // Returns null when no URL has been set.
    return getStringValue("url", null);
  }
  
  /**
   * Allows to set Properties to the server.
   * @param properties
   *          currently defined user-defined properties of the server configuration
   */
  public void setCustomProperties(Properties properties) {
    put("customProperties", properties);
  }
  
  /**
   * Allows to retrieve currently defined user-defined properties of the server.
   * @return currently defined user-defined properties of the server
   */
  public Properties getCustomProperties() {
    // A value of any other type under this key reads as null instead of failing the cast.
    Object value = get("customProperties");
    return value instanceof Properties ? (Properties) value : null;
  }
  
  /**
   * Sets the time threshold for outdated resource versions.
   * @param value
   *          number of days older than outdated resource version will be deleted
   */
  public void setRemoveOlderThan(Integer value) {
    put("removeResouceVersionsOlderThan", value);
  }
  
  /**
   * Returns the time threshold for outdated resource versions.
   * @return number of days older than outdated resource version will be deleted
   */
  public Integer getRemoveOlderThan() {
    // Returns null when unset. Unlike getCustomProperties, a non-Integer value under this key
    // throws ClassCastException.
    return (Integer) get("removeResouceVersionsOlderThan");
  }
}
