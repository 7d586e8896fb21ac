/*
 * A line command that places an inline image. execute runs the base execution, then formats the
 * image through FormatterUtils into the box given by the command's left, top, width and height,
 * and keeps the created view so that remove can delete it with its children. linePreAllocation can
 * narrow or widen the image's block width to the space remaining on the line. The width, progress
 * and spacing methods treat an image with WrapText.THROUGH as taking no horizontal room. Each of
 * them pushes a PartInstancePath for the command's instance onto the ContextRegistry while it
 * reads the style, and pops it in finally.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterImage;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.context.InlineImageCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.helper.InlineImageParentContentAware;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class InlineImageCommand extends AbstractLineContributionCommand<InlineImageCommandContext, SpanOffsetContext>
{
  /**
   * View from the last image formatting; null before execute and after remove.
   */
  private ImageBoxView mCreatedView;

  protected InlineImageCommand(InlineImageCommandContext contentContext)
  {
    super(contentContext);
  }

  @Override
  public void execute(LineExecutionContext context) throws CommandException
  {
    super.execute(context);

    imageFormatting(getContext().getImage(), context);
  }

  @Override
  public void remove(LineExecutionContext executionContext, ViewFactory viewFactory)
  {
    if (mCreatedView != null)
    {
      viewFactory.removeWithAllChildren(mCreatedView);
      // Cleared so that a second remove does nothing.
      mCreatedView = null;
    }
  }

  private void imageFormatting(InlineImage image, LineExecutionContext context) throws CommandException
  {
    Point imageTopLeft = Point.valueOf(getLeft(), getTop());
    DimensionsContainer dimensions = new DimensionsContainer(imageTopLeft, getWidth(), getHeight());
    PartialFormatterLine parentFormatter = context.getParentFormatter();
    // Installs an InlineImageParentContentAware dimension handler on the parent line formatter
    // before the image is formatted.
    parentFormatter.updateDimensionHandler(new InlineImageParentContentAware(parentFormatter));

    try
    {
      Span span = image.getParent();
      Script hyperlink = span.getHyperlinkScript();

      TonicFormatter formatter = context.getFormatter();
      try
      {
        mCreatedView = FormatterUtils.applyImageFormatter(image, formatter, parentFormatter, dimensions,
            getContext().getDimensions(), hyperlink, true);
      }
      finally
      {
        // Runs even when formatting throws. If an image formatter is on top of the formatter
        // stack, its first image view gets the token of the parent's last line position and the
        // image formatter is finished. An invalid element on top also marks the parent line
        // formatter invalid.
        AbstractPartialFormatter peekFormatter = formatter.peekPartialFormatter();
        if (peekFormatter instanceof PartialFormatterImage)
        {
          BoxView view = peekFormatter.getView();
          if (!view.isEmpty())
          {
            ((ImageView) view.getChild(0)).setFormattingToken(parentFormatter.getLastLinePosition().getToken());
          }

          ((PartialFormatterImage) peekFormatter).finishImageFormatter();
        }
        if (peekFormatter.isInvalidElement())
        {
          parentFormatter.setInvalidElementFlag();
        }
      }
    }
    catch (DOMVisitorException e)
    {
      // Only a SizeException at the root of the cause chain is tolerated and logged as a warning;
      // any other DOMVisitorException becomes a CommandException for this command.
      Throwable rootCause = Utils.getRootCause(e);
      if (rootCause instanceof SizeException)
      {
        // size problems are only logged
        StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage());
      }
      else
      {
        throw new CommandException(this, getClass().getSimpleName() + " formatting failed. " + e.getMessage(), e);
      }
    }
  }

  @Override
  public void linePreAllocation(CommandAllocationContext allocationContext)
  {
    InlineImageCommandContext context = getContext();
    ImageDimensionHandler dimensions = context.getDimensions();

    LineFormatterContext lineContext = allocationContext.getLineContext();
    // On an empty line the image must go here anyway, so its block width is clamped to what is
    // left. For example, with 300 available and a remaining MBP of 20, remaining is 280; an image
    // box width of 400 sets the block width to 280.
    if (lineContext.getCurrentLineCommands().isEmpty())
    {
      int remaining = lineContext.getAvailableSpaceHorizontal() - getRemainingHorizontalMBP(lineContext);
      if (remaining < dimensions.getImageBoxWidth(true, true))
      {
        context.getSpacingOperators().setBlockWidth(remaining);
      }
    }
    else if (!dimensions.isExplicitWidth() && dimensions.isFillContainerWidth())
    {
      // On a non-empty line, an image without explicit width that fills the container takes all
      // remaining space, but only if that space is at least the image box height. For example,
      // remaining 280 with height 100 sets 280; with height 300 nothing changes.
      int remaining = lineContext.getAvailableSpaceHorizontal() - getRemainingHorizontalMBP(lineContext);
      if (remaining >= dimensions.getImageBoxHeight(true, true))
      {
        // the image height is taken as the minimum width needed on the line
        context.getSpacingOperators().setBlockWidth(remaining);
      }
    }

    // Runs after the adjustments so the base allocation sees the new block width.
    super.linePreAllocation(allocationContext);
  }

  @Override
  public int getLineProgress()
  {
    AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();

    // The path makes the style lookup below resolve against this command's part instance.
    ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
    try
    {
      // An image with THROUGH wrapping does not advance the line.
      if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH)
      {
        return 0;
      }

      return super.getLineProgress();
    }
    finally
    {
      ContextRegistry.getInstance().pop(PartInstancePath.class);
    }
  }

  @Override
  public int getOverallBlockWidth()
  {
    AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();

    ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
    try
    {
      if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH)
      {
        return 0;
      }

      return super.getOverallBlockWidth();
    }
    finally
    {
      ContextRegistry.getInstance().pop(PartInstancePath.class);
    }
  }

  @Override
  void mergeSpacingOperators(HorizontalSpacingOperators operators)
  {
    AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();

    ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
    try
    {
      // For THROUGH wrapping, the block width in the command's own operators is set to 0, and this
      // change stays on the command. Those operators are then merged, so the image adds no width
      // to the merged total.
      if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH)
      {
        HorizontalSpacingOperators indexItemOperators = getContext().getSpacingOperators();
        indexItemOperators.setBlockWidth(0);

        operators.mergeWithOperators(indexItemOperators);
      }
      else
      {
        super.mergeSpacingOperators(operators);
      }
    }
    finally
    {
      ContextRegistry.getInstance().pop(PartInstancePath.class);
    }
  }

  @Override
  public String getLogInfo()
  {
    return "Inline image " + getContext().getImage().getImageUri();
  }

  @Override
  public String getLocalizedName()
  {
    String uri = getContext().getImage().getImageUri();
    // A URI over 35 characters keeps its first 10 and last 25 characters joined by "...", so a
    // 50-character URI becomes 38 characters.
    if (uri.length() > 35)
    {
      uri = uri.substring(0, 10) + "..." + uri.substring(uri.length() - 25);
    }
    return FormatterMessagesService.Instance.get().lineElementInlineImage(uri);
  }
}
