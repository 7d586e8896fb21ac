/*
 * Places an inline image inside a line of text and builds its graphical box. During line
 * allocation it can narrow the image's block width to the horizontal space left on the line. At
 * execution it runs the image formatter and keeps the resulting box view so that remove can later
 * delete it with all its children. Images whose wrap style is THROUGH report zero line progress
 * and zero block width, so following content flows over them. Errors whose root cause is a
 * SizeException are logged and the line continues; other formatting errors are raised as a
 * CommandException.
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

public class InlineImageCommand extends AbstractLineContributionCommand<InlineImageCommandContext, SpanOffsetContext> {
    /**
     * View produced by the last formatting run; it is null before execute and after remove, and
     * execute overwrites it without removing an earlier view.
     */
    private ImageBoxView mCreatedView;

    /**
     * @param contentContext the context of inline image command
     */
    protected InlineImageCommand(InlineImageCommandContext contentContext) {
        super(contentContext);
    }

    @Override
    public void execute(LineExecutionContext context) throws CommandException {
        super.execute(context);
        imageFormatting(getContext().getImage(), context);
    }

    @Override
    public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
        // The null check makes remove a no-op when no view was created or it was already removed,
        // and clearing the field stops a second call from deleting the view again.
        if (mCreatedView != null) {
            viewFactory.removeWithAllChildren(mCreatedView);
            mCreatedView = null;
        }
    }

    /**
     * Create box for inline image.
     */
    private void imageFormatting(InlineImage image, LineExecutionContext context) throws CommandException {
        // The image box starts at the command's own left and top and uses the width and height
        // allocated for it in the line.
        Point imageTopLeft = Point.valueOf(getLeft(), getTop());
        DimensionsContainer dimensions = new DimensionsContainer(imageTopLeft, getWidth(), getHeight());
        PartialFormatterLine parentFormatter = context.getParentFormatter();
        // The parent line formatter gets an InlineImageParentContentAware dimension handler before
        // the nested image formatting starts.
        parentFormatter.updateDimensionHandler(new InlineImageParentContentAware(parentFormatter));

        try {
            Span span = image.getParent();
            // The enclosing span's hyperlink script is passed along, so the image is formatted
            // with the same link as its span.
            Script hyperlink = span.getHyperlinkScript();
            TonicFormatter formatter = context.getFormatter();

            try {
                mCreatedView = FormatterUtils.applyImageFormatter(image, formatter, parentFormatter, dimensions,
                        getContext().getDimensions(), hyperlink, true);
            } finally {
                // In the finally block, the partial formatter on top of the formatter's stack is
                // still finished even when applyImageFormatter throws, and its invalid-element
                // flag is passed to the parent line.
                AbstractPartialFormatter peekFormatter = formatter.peekPartialFormatter();
                if (peekFormatter instanceof PartialFormatterImage) {
                    BoxView view = ((PartialFormatterImage) peekFormatter).getView();
                    // Only a non-empty image box is touched; its first child is cast to ImageView
                    // and given the token of the parent line's last position.
                    if (!view.isEmpty()) {
                        ((ImageView) view.getChild(0)).setFormattingToken(parentFormatter.getLastLinePosition().getToken());
                    }
                    ((PartialFormatterImage) peekFormatter).finishImageFormatter();
                }

                // This check runs for whatever partial formatter is on top, not only for image
                // formatters.
                if (peekFormatter.isInvalidElement()) {
                    parentFormatter.setInvalidElementFlag();
                }
            }
        } catch (DOMVisitorException e) {
            // The exception chain is unwrapped because a SizeException may be nested several
            // levels below the DOMVisitorException.
            Throwable rootCause = Utils.getRootCause(e);
            // Exclude exception if it occurs with current image definition. Continue with text flow.
            if (!(rootCause instanceof SizeException)) {
                // Any other failure is wrapped with the command's class name;
                // LineCompoundCommand.execute reports it for the paragraph and goes on with the
                // next command.
                throw new CommandException(this, getClass().getSimpleName() + " formatting failed. " + e.getMessage(), e);
            } else {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage());
            }
        }
    }

    @Override
    public void linePreAllocation(CommandAllocationContext allocationContext) {
        InlineImageCommandContext context = getContext();
        ImageDimensionHandler dimensions = context.getDimensions();
        LineFormatterContext lineContext = allocationContext.getLineContext();

        // An image that starts the line is always clamped to fit it. An image that follows other
        // content is widened only when it fills the container width and has no explicit width.
        if (lineContext.getCurrentLineCommands().isEmpty()) {
            // The image is the first element in a line.
            int remaining = lineContext.getAvailableSpaceHorizontal() - getRemainingHorizontalMBP(lineContext);
            // Example: 400 available minus 20 of remaining margin, border and padding gives 380; a
            // 500 wide image box then gets block width 380, while a 300 wide box is left
            // unchanged.
            if (remaining < dimensions.getImageBoxWidth(true, true)) {
                context.getSpacingOperators().setBlockWidth(remaining);
            }
        } else {
            // The image is NOT the first element in a line.
            if (!dimensions.isExplicitWidth() && dimensions.isFillContainerWidth()) {
                // Example: with 150 remaining and an image box height of 100 the block width
                // becomes 150; with 80 remaining nothing is set, so the image moves to the next
                // line.
                int remaining = lineContext.getAvailableSpaceHorizontal() - getRemainingHorizontalMBP(lineContext);
                // If the remaining width is too small to hold the image, then
                // don't allocate anything, so the image will move into the next line.
                if (remaining >= dimensions.getImageBoxHeight(true, true)) {
                    context.getSpacingOperators().setBlockWidth(remaining);
                }
            }
        }

        // The base allocation runs last, so any block width set above is already in place when it
        // is used.
        super.linePreAllocation(allocationContext);
    }

    @Override
    public int getLineProgress() {
        AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();
        // The part-instance path is pushed so that the style lookup below resolves against this
        // command's instance; the pop in finally keeps the registry balanced even if the lookup
        // throws.
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));

        try {
            if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH) {
                // A THROUGH image counts as zero characters of progress on the line.
                return 0;
            } else {
                return super.getLineProgress();
            }
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * Get overall block width to be used by parent box.
     */
    @Override
    public int getOverallBlockWidth() {
        AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));

        try {
            if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH) {
                // Zero width keeps the parent box from growing for an image that text flows
                // through.
                return 0;
            } else {
                return super.getOverallBlockWidth();
            }
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * Merge segmentation operators with index operators.
     */
    @Override
    void mergeSpacingOperators(HorizontalSpacingOperators operators) {
        AbstractPartInstance instance = getSpanContext().getFormatPosition().getInstance();
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));

        try {
            if (getContext().getImage().getStyle().getWrapText() == WrapText.THROUGH) {
                HorizontalSpacingOperators indexItemOperators = getContext().getSpacingOperators();
                // The command's own operators get block width zero before the merge, so the image
                // adds its other spacing but no width; the change stays on the context's
                // operators.
                indexItemOperators.setBlockWidth(0);
                operators.mergeWithOperators(indexItemOperators);
            } else {
                super.mergeSpacingOperators(operators);
            }
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * @see de.dorrevia.mtext.tonic.format.command.Command#getLogInfo()
     */
    @Override
    public String getLogInfo() {
        return "Inline image " + getContext().getImage().getImageUri();
    }

    @Override
    public String getLocalizedName() {
        // URIs longer than 35 characters keep their first 10 and last 25 characters around "...",
        // so a 50 character URI is shown as 38 characters.
        String uri = getContext().getImage().getImageUri();

        if (uri.length() > 35) {
            uri = uri.substring(0, 10) + "..." + uri.substring(uri.length() - 25);
        }

        return FormatterMessagesService.Instance.get().lineElementInlineImage(uri);
    }
}
