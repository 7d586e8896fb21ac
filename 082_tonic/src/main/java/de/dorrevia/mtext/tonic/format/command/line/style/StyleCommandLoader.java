package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

public class StyleCommandLoader {

	private StyleCommandLoader() {
	}

	/**
	 * Executes the style commands matching the font of the given command's view.
	 *
	 * @param command the command to style
	 * @param lineContext the line context
	 */
	public static void executeStyleCommands(AbstractLineCommand command, LineFormatterContext lineContext) {
		// A view without a font gets no style commands at all.
		Font font = ViewPropertiesHandler.getFont(command.getCreatedView());
		if (font == null) {
			return;
		}

		// Superscript and subscript exclude each other, and superscript wins. They run first, so
		// the underline and strikeout below use the already moved top.
		if (font.isSuperscript()) {
			new SuperscriptStyleCommand(command).execute(lineContext);
		} else if (font.isSubscript()) {
			new SubscriptStyleCommand(command).execute(lineContext);
		}

		if (font.isUnderlined()) {
			new UnderlineStyleCommand(command).execute(lineContext);
		}

		// Strikeout is never painted in end user editor mode; underline is painted in every mode.
		if (font.isStrikeOut() && !lineContext.getFormatterConfiguration().isEndUsersEditorMode()) {
			new StrikeoutStyleCommand(command).execute(lineContext);
		}
	}

}
