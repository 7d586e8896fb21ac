/*
 * Symbol command for a hyphen-minus whose visibility can be switched off. When it is invisible it
 * has zero width and zero height, creates no view and is not executed, so it stays in the line
 * without taking space. It reports itself sociable whatever its visibility.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

public class HyphenCommand extends SymbolCommand {

	/**
	 * This is null until setVisible is called, and null counts as visible, so a new hyphen is
	 * shown by default.
	 */
	private Boolean mVisible;

	/**
	 * Constructor with hyphen as default symbol.
	 * @param contentContext The content context.
	 * @param spanItemId The span item's identifier.
	 */
	protected HyphenCommand(OffsetCommandContext contentContext, int spanItemId) {
		super(contentContext, Symbol.HYPHEN_MINUS, spanItemId);
	}

	@Override
	protected SymbolView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
		if (isVisible()) {
			return super.doCreateContentView(viewFactory, lineContext);
		}
		return null;
	}

	@Override
	public int getWidth() {
		return isVisible() ? super.getWidth() : 0;
	}

	@Override
	public int getHeight() {
		return isVisible() ? super.getHeight() : 0;
	}

	@Override
	protected boolean shouldBeExecuted() {
		return isVisible();
	}

	@Override
	public boolean isSociable() {
		return true;
	}

	public boolean isVisible() {
		return mVisible == null || mVisible.booleanValue();
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	@Override
	public String getLogInfo() {
		return "Hyphen";
	}

	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementHyphen();
	}
}
