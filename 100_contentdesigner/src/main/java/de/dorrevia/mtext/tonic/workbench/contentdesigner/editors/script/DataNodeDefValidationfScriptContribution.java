/*
 * Marks a data node contribution as a validation script; unlike its siblings, its constructor
 * accepts only a DataDefsValidationScriptContributor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;

public class DataNodeDefValidationfScriptContribution extends DataNodeDefScriptContribution
{
  public DataNodeDefValidationfScriptContribution(DataDefsValidationScriptContributor contributor,
    AbstractDataNodeDef dataNode, IScriptContributionId id, String script, String ref, String path)
  {
    super(contributor, dataNode, id, script, ref, path);
  }
}
