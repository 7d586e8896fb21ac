/*
 * Exposes a column's visibility script to the script editor. The nested factory accepts a part
 * only if it passes the inherited check and is a Column. For each such column it creates one
 * contributor bound to the VISIBLE_IF property. That contributor reads and writes the script
 * through the column's own visibleIf accessors. The contributor is identified by the column id.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

public abstract class ColumnScriptContributor extends ElementScriptContributor<Column>
{
  public static class Factory extends ElementScriptContributor.Factory<Column>
  {
    @Override
    public boolean matchesElement(Object part)
    {
      // The base factory's check runs first, so a Column that the base check rejects is still
      // never accepted.
      if (!super.matchesElement(part))
        return false;
      if (part instanceof Column)
        return true;
      return false;
    }

    @Override
    public List<? extends ScriptContributor> createContributor(Column column, int index, Element superiorElement)
    {
      List<ScriptContributor> result = new ArrayList<>();
      // Each column gets exactly one contributor, in a mutable list, always for VISIBLE_IF.
      result.add(new ColumnPropertyScriptContibutor(column, ScriptIdPostfix.VISIBLE_IF));
      return result;
    }
  }

  public ColumnScriptContributor(Column column)
  {
    super(column);
  }

  public Column getColumn()
  {
    return (Column)mElement;
  }

  @Override
  public String getContributorDisplayId()
  {
    return getColumn().getId();
  }
  
  @Override
  public String getObjectDescription()
  {
    return "AbstractElementLabel.Column";
  }
  
  private static class ColumnPropertyScriptContibutor extends ColumnScriptContributor
  {
    /**
     * Selects which column property the three switches below handle; only VISIBLE_IF has a branch,
     * and any other value makes each of them throw IllegalArgumentException.
     */
    private final ScriptIdPostfix mProperty;

    private ColumnPropertyScriptContibutor(Column part, ScriptIdPostfix property)
    {
      super(part);
      mProperty = property;
    }

    @Override
    protected String getPropertyScript()
    {
      switch(mProperty)
      {
      case VISIBLE_IF:
        return mElement.getVisibleIf();
      }
      throw new IllegalArgumentException("Unexpected property " + mProperty);
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
      switch(mProperty)
      {
      case VISIBLE_IF:
        // Returns whatever the column's setter returns; applyChanges in CommonScriptContributor
        // passes this result on to its caller.
        return mElement.setVisibleIf(script);
      }
      throw new IllegalArgumentException("Unexpected property " + mProperty);
    }

    @Override
    public String getPropertyDescription()
    {
      switch(mProperty)
      {
      case VISIBLE_IF:
        return "ContentDesignerScriptEditor.VisibleIf";
      }
      throw new IllegalArgumentException("Unexpected property " + mProperty);
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
      // Passes null as the path, so the id consists of the column and the property postfix.
      return new ScriptContribution.ElementScriptContributionId(mElement, null, mProperty);
    }
  }
}
