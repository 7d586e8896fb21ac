/*
 * Marks a data node contribution as carrying an output-format script, adding nothing beyond
 * DataNodeDefScriptContribution; DataDefsOutputFormatScriptContributor creates these.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;

public class DataNodeDefOutputScriptContribution extends DataNodeDefScriptContribution
{
  public DataNodeDefOutputScriptContribution(PartDataDefsScriptContributor contributor,
    AbstractDataNodeDef dataNode, IScriptContributionId iD, String script, String ref, String path)
  {
    super(contributor, dataNode, iD, script, ref, path);
  }
}
