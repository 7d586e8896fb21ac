/*
 * Provides the GWT-platform ScriptIdGenerator, registered via @Service, which ignores the document
 * name and returns the given id unchanged.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class ScriptIdGeneratorGWT implements ScriptIdGenerator
{

  @Override
  @SuppressWarnings("unused")
  public String generateScriptId(DocumentName resourceName, String id)
  {
    return id;
  }

}
