/*
 * Collects key parameters at three levels: job (a list set first and a list for all outputs),
 * group (a map of lists) and document (a list of page group entries). Two further lists hold MOMS
 * and runtime parameter names. Every collection is handed out live, so configuration code fills
 * them through the getters or through `addDocumentKeys`. `getEventsToCall` reports events only
 * when document, job or group keys exist.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Immutable triple linking a key name to the parameter and parameter type that supply its value.
   */
  public static class KeyParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String keyName;
    private String parameterName;
    private ParameterType parameterType;

    public KeyParameter(String keyName, String parameterName, ParameterType parameterType) {
      this.keyName = keyName;
      this.parameterName = parameterName;
      this.parameterType = parameterType;
    }

    public String getKeyName() {
      return keyName;
    }

    public String getParameterName() {
      return parameterName;
    }

    public ParameterType getParameterType() {
      return parameterType;
    }

    public String toString() {
      return "KeyParameter keyName: " + keyName + ", parameterName: " + parameterName + ", parameterType: " +parameterType;
    }
  }

  /**
   * Key parameters for one page group name; `setOnlyOneTime` is a flag stored alongside them.
   */
  public static class DocumentKeys implements Serializable {
    private String pageGroupName;
    private List<KeyParameter> keyParameters = new ArrayList<KeyParameter>();
    private boolean setOnlyOneTime;

    public DocumentKeys(String pageGroupName) {
      this.pageGroupName = pageGroupName;
    }

    public List<KeyParameter> getKeyParameters() {
      return keyParameters;
    }

    public void setPageGroupName(String pageGroupName) {
      this.pageGroupName = pageGroupName;
    }

    public String getPageGroupName() {
      return pageGroupName;
    }

    public boolean isSetOnlyOneTime() {
      return setOnlyOneTime;
    }

    public void setSetOnlyOneTime(boolean setOnlyOneTime) {
      this.setOnlyOneTime = setOnlyOneTime;
    }

    public String toString() {
      return "DocumentKeys pageGroupName: " + pageGroupName + " (setOnlyOneTime: "
          + setOnlyOneTime + "): " + keyParameters;
    }
  }

  private List<String> momsParameterNames = new ArrayList<String>();
  private List<String> runtimeParameterNames = new ArrayList<String>();
  private List<DocumentKeys> documentKeys = new ArrayList<DocumentKeys>();
  /**
   * Keyed by string, with a list of key parameters per key; entries are added through the returned
   * map.
   */
  private Map<String, List<KeyParameter>> groupKeyParameters = new HashMap<String, List<KeyParameter>>();
  private List<KeyParameter> jobKeyParameters = new ArrayList<KeyParameter>();
  private List<KeyParameter> jobKeyParametersForAllOutputs = new ArrayList<KeyParameter>();

  public KeyConfiguration() {
  }

  public String toString() {
    return "KeyConfiguration jobKeyParameters: " + jobKeyParameters + ", groupKeyParameters: "
        + groupKeyParameters + ", documentKeys: " + documentKeys + ", jobKeyParametersForAllOutputs: " + jobKeyParametersForAllOutputs;
  }

  /**
   * The job keys we set at the very first possibility
   * 
   * @return The job keys / parameters
   */
  public List<KeyParameter> getJobKeyParameters() {
    return jobKeyParameters;
  }

  /**
   * The job keys set for all outputs.
   * 
   * @return The job keys / parameters
   */
  public List<KeyParameter> getJobKeyParametersForAllOutputs() {
    return jobKeyParametersForAllOutputs;
  }

  public Map<String, List<KeyParameter>> getGroupKeyParameters() {
    return groupKeyParameters;
  }

  /**
   * Returns null, not an empty list, when no entry matches the page group name.
   */
  public List<KeyParameter> getDocumentKeyParameters(String pageGroupName) {
    DocumentKeys documentKeys = getDocumentKeys(pageGroupName);
    if (documentKeys != null) {
      return documentKeys.getKeyParameters();
    }
    return null;
  }

  /**
   * A null name is compared as "", so a null argument finds an entry created with either null or
   * "" as its name. The search is linear and returns the first match.
   */
  public DocumentKeys getDocumentKeys(String pageGroupName) {
    if (pageGroupName == null) {
      pageGroupName = "";
    }
    for (DocumentKeys _documentKeys : documentKeys) {
      String _pageGroupName = _documentKeys.getPageGroupName();
      if (_pageGroupName == null) {
        _pageGroupName = "";
      }
      if (_pageGroupName.equals(pageGroupName)) {
        return _documentKeys;
      }
    }
    return null;
  }

  /**
   * Always appends, even when an entry with the same name exists; because lookup returns the first
   * match, such a later entry is never found by `getDocumentKeys`.
   */
  public DocumentKeys addDocumentKeys(String pageGroupName) {
    DocumentKeys _documentKeys = new DocumentKeys(pageGroupName);
    documentKeys.add(_documentKeys);
    return _documentKeys;
  }

  public List<String> getMomsParameterNames() {
    return momsParameterNames;
  }

  public List<String> getRuntimeParameterNames() {
    return runtimeParameterNames;
  }

  /**
   * Document, job and group keys each count, but `jobKeyParametersForAllOutputs` is not checked.
   * When any of the three is non-empty, the result is a two-element array holding zeros, the
   * default values of a new `int` array.
   */
  public int[] getEventsToCall() {
    if (documentKeys.size() > 0 || jobKeyParameters.size() > 0 || groupKeyParameters.size() > 0) {
      return new int[2];
    }
    // An empty array signals that no events are requested.
    return new int[] {};
  }
}
