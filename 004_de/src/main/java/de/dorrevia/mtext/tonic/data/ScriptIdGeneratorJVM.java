/*
 * JVM service that builds a script id: given a document name, it lets ScriptPathUtil combine name
 * and id; without one, it returns the id unchanged.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.script.ScriptPathUtil;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.JVM)
public class ScriptIdGeneratorJVM implements ScriptIdGenerator {
  
  @Override
  public String generateScriptId(DocumentName resourceName, String id) {
    if (resourceName != null) {
      String scriptName = ScriptPathUtil.generateScriptName(resourceName, id);
      return scriptName;
    }
    return id;
  }

}
