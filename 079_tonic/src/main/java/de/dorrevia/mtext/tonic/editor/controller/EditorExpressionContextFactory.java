package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.Untyped;

/**
 * This class provides access to the expression context (=scripting root namespace) for the UI. If a data container is passed to
 * {@link #createExpressionContext(DataContainer)}, the context is filled from it; the "ui" scriptable is always added.
 */
public class EditorExpressionContextFactory
  {
  private Untyped mI18nScriptable;

  private Untyped getI18nScriptable()
    {
    // Created once and reused for every context this factory builds.
    if (mI18nScriptable == null)
      {
      mI18nScriptable = new Untyped("");
      // currently an empty entry
      mI18nScriptable.set("i18n", "");
      }
    return mI18nScriptable;
    }

  public ExpressionContext createExpressionContext(DataContainer dataContainer)
    {
    ExpressionContext result = new ExpressionContext();
    if (dataContainer != null)
      {
      // With a null container the context holds only the "ui" scriptable.
      dataContainer.fillExpressionContext(result, dataContainer.getHost().getElement());
      }

    result.addScriptable("ui", getI18nScriptable());
    return result;
    }
  }
