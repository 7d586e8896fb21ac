/*
 * Binds a script contribution to a Param and an index. The parameter name is the param's name when
 * a param is present, otherwise the base class's.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.part.ref.Param;

public class DataParamScriptContribution extends ScriptContribution
{
  protected final Param mParam;
  /**
   * Boxed and returned as passed, so a null index given to the constructor comes back from
   * getIndex.
   */
  protected final Integer mIndex;

  public DataParamScriptContribution(ScriptContributor contributor, Param param, IScriptContributionId id, String script,
    Integer index)
  {
    super(contributor, id, script);
    mParam = param;
    mIndex = index;
  }

  public Param getParam()
  {
    return mParam;
  }

  @Override
  public String getParameterName()
  {
    return mParam != null ? mParam.getName() : super.getParameterName();
  }

  public Integer getIndex()
  {
    return mIndex;
  }
}
