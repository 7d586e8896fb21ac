/*
 * Collects the input-format scripts of a part's data node definitions. The factory keeps a context
 * set through setContext and hands it to each contributor it creates, so setContext must come
 * before createContributor, or the contributor gets null. getContributions walks the part's
 * serialized data definition in order. It emits one contribution per node that has an input
 * format. Each id is built from the part, the node name and INPUT_FORMAT.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataDefsInputFormatScriptContributor extends PartDataDefsScriptContributor
{
  public static class Factory extends PartDataDefsScriptContributor.Factory
  {
    /**
     * Shared by every contributor this factory instance creates afterwards; a later setContext
     * does not affect ones already built.
     */
    private ElementScriptContributor.IContributorContext mContext;

    @Override
    public List<? extends ScriptContributor> createContributor(Part element, int index, Element superiorElement)
    {
      // The index and superior element are not used; the contributor depends only on the part and
      // the context.
      return Collections.singletonList(new DataDefsInputFormatScriptContributor(element, mContext));
    }

    @Override
    public void setContext(ElementScriptContributor.IContributorContext context)
    {
      mContext = context;
    }
  }

  private DataDefsInputFormatScriptContributor(Part part, ElementScriptContributor.IContributorContext context)
  {
    super(part, context);
  }

  @Override
  public List<ScriptContribution> getContributions()
  {
    List<ScriptContribution> result = new ArrayList<>();
    ItemList<AbstractDataNodeDef> dataDefinition = mElement.getSerializedDataDefinition();
    for (AbstractDataNodeDef dataNodeDef : dataDefinition)
    {
      String name = dataNodeDef.getName();
      AbstractValueFormat inputFormat = dataNodeDef.getInputFormatValue();
      // Nodes without an input format contribute nothing, so a part with none yields an empty
      // list.
      if (inputFormat != null)
      {
        ScriptContribution.IScriptContributionId inputId = new ScriptContribution.ElementScriptContributionId(mElement,
          null, name, null, ScriptIdPostfix.INPUT_FORMAT);
        // The reference comes from getRefUri and the path is always empty.
        result.add(new DataNodeDefInputScriptContribution(this, dataNodeDef, inputId, inputFormat.getScript(),
          getRefUri(), ""));
      }
    }
    return result;
  }

  @Override
  public String getPropertyDescription()
  {
    return "ContentDesignerScriptEditor.DataNodeInputFormatScript";
  }
}
