/*
 * Represents a run of trailing spaces as a text command that is never pending, has no data
 * element, reports itself as not mergeable, and is drawn through a dedicated trailing-space view.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

public class TrailingSpacesCommand extends TextCommand {
    /**
     * Creates a command for trailing spaces.
     *
     * @param contentContext
     *            Element to evaluate the text from
     */
    TrailingSpacesCommand(WordCommandContext contentContext, int spanItemId) {
        super(contentContext, false, null, spanItemId);
    }

    @Override
    public boolean isMergeable() {
        return false;
    }

    @Override
    protected SpanView doCreateContentView(ViewFactory viewFactory, LineFormatterContext contextCtrl) {
        // Unlike TextCommand, this sets no invisible characters, forced line break or case
        // correction flag on the view.
        return viewFactory.appendTrailingSpaces(contextCtrl.getLineView(),
                getSpanContext(), isFormatterBasedContent(), getText(), getSpanItemId());
    }
}
