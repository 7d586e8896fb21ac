/*
 * A hyphen-minus symbol command whose visibility can be switched. While hidden it creates no view,
 * reports zero width and height, and is not executed.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

public class HyphenCommand extends SymbolCommand
{
  // null means visible (default)
  private Boolean mVisible;

  protected HyphenCommand(OffsetCommandContext contentContext, int spanItemId)
  {
    super(contentContext, Symbol.HYPHEN_MINUS, spanItemId);
  }

  @Override
  protected SymbolView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext)
  {
    if (isVisible())
    {
      return super.doCreateContentView(viewFactory, lineContext);
    }

    return null;
  }

  /**
   * A hidden hyphen takes no width, so it uses no space on the line.
   */
  @Override
  public int getWidth()
  {
    return isVisible() ? super.getWidth() : 0;
  }

  @Override
  public int getHeight()
  {
    return isVisible() ? super.getHeight() : 0;
  }

  @Override
  protected boolean shouldBeExecuted()
  {
    return isVisible();
  }

  @Override
  public boolean isSociable()
  {
    return true;
  }

  /**
   * A never-set flag counts as visible.
   */
  public boolean isVisible()
  {
    if (mVisible == null || mVisible)
    {
      return true;
    }

    return false;
  }

  public void setVisible(boolean visible)
  {
    mVisible = visible;
  }

  @Override
  public String getLogInfo()
  {
    return "Hyphen";
  }

  @Override
  public String getLocalizedName()
  {
    return FormatterMessagesService.Instance.get().lineElementHyphen();
  }
}
