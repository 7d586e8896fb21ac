package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

/**
 *
 * Relative Position Info, containing the currently selected scripts Information about the script
 *
 */
public class ScriptRelativePositionInfo {

  private final int relativeLineNumber;
  private final String elementId;
  private final DocumentName resource;

  /**
   *
   * Returns the currently selected lines relative position to its DocumentFragment
   *
   */
  public int getRelativeLineNumber() {
    return relativeLineNumber;
  }

  /**
   *
   * Returns the containing DocumentFragments ID
   *
   */
  public String getId() {
    return elementId;
  }

  /**
   * The generator is looked up on every call, so it must be registered in the ServiceRegistry
   * before this is used. The id is built from the document name and the element id.
   */
  public String getScriptPath() {
    ScriptIdGenerator scriptIdGenerator = (ScriptIdGenerator) ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);
    return scriptIdGenerator.generateScriptId(resource, elementId);
  }

  /**
   * All three values are fixed here and never change afterwards.
   */
  public ScriptRelativePositionInfo(int relativeLineNumber, String elementId, DocumentName resource) {
    super();
    this.relativeLineNumber = relativeLineNumber;
    this.elementId = elementId;
    this.resource = resource;
  }

}
