/*
 * Hyphenates a single TextCommand. For each call it builds a fresh InputContainer from the
 * command's text, span context, word-joiner position and invisible characters, evaluates it, and
 * lets the base HyphenationHandler decide the split and report whether hyphenation was used.
 * Hyphen positions come from the command only when it is a HyphenableTextCommand; otherwise they
 * stay null. The protected hooks all read the same input command, so the base class sees one
 * consistent text and span.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.command.line.HyphenableTextCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

public class TextHyphenationHandler extends HyphenationHandler {
	private final TextCommand mInputCommand;

	public TextHyphenationHandler(TextCommand command, CommandAllocationContext allocationContext, CharIndices hyphens) {
		super(command.getSpanContext(), allocationContext, hyphens);
		mInputCommand = command;
	}

	public static HyphenationHandler createHyphenationHandler(TextCommand command, CommandAllocationContext allocationContext) {
		CharIndices hyphens = null;
		// Plain text commands carry no hyphen positions, so the handler gets null.
		if (command instanceof HyphenableTextCommand) {
			hyphens = ((HyphenableTextCommand) command).getHyphens();
		}

		return new TextHyphenationHandler(command, allocationContext, hyphens);
	}

	@Override
	public boolean processHyphenation(int availableSpace) {
		InputContainer input = new InputContainer(availableSpace);
		input.setSpanContext(mInputCommand.getSpanContext());
		input.setCurrentTextItem(mInputCommand.getText());
		input.setWordJoinerPosition(mInputCommand.getWordJoinerPosition());
		// Invisible characters must be in the input before it is evaluated.
		this.initInvisibleChars(input);

		this.evaluateInputCommand(input);
		return this.processHyphenationInput(input);
	}

	@Override
	protected void initInvisibleChars(InputContainer input) {
		input.setInvisibleChars(mInputCommand.getInvisibleChars());
	}

	@Override
	protected CharSequence getTextForHyphenation() {
		return mInputCommand.getText();
	}

	@Override
	protected Data getDataElement() {
		return mInputCommand.getDataElement();
	}

	@Override
	protected SpanOffsetContext getGeneralSpanContext() {
		return mInputCommand.getSpanContext();
	}

	@Override
	protected int getCommandSpanItemId() {
		return mInputCommand.getSpanItemId();
	}
}
