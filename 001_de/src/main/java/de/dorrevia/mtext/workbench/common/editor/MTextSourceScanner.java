package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.AbstractFontParserState;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.DocumentContentBuilder;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontParserState;
import de.dorrevia.mtext.editor.model.InvalidParameterValueException;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.editor.model.MissingAposException;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.widgets.Display;

class MTextSourceScanner implements IPartitionTokenScanner {

	/**
	 * Document being scanned; it is set only by setRange, and every other method reads it without
	 * a null check.
	 */
	private IDocument mDocument;

	/**
	 * Offset where the next call to nextToken starts; after each token it moves to that token's
	 * end.
	 */
	private int mOffset;

	/**
	 * Exclusive end of the scan range, computed as offset plus length in setRange.
	 */
	private int mEndOffset;

	private int mTokenOffset;

	private int mTokenLength;

	private DocumentEvent mLastEvent;

	private boolean mLastResult;

	/**
	 * Indent ranges ordered by offset, rebuilt in place by updateIndents and searched by
	 * findIndentLevel.
	 */
	private final List<IndentInfo> mIndents = new ArrayList<IndentInfo>();

	/**
	 * Immutable record saying that offsets from start to end (both inclusive) are shown at one
	 * indent level.
	 */
	private static class IndentInfo {

		private final int mStartOffset;

		private final int mEndOffset;

		private final int mLevel;

		IndentInfo(final int startOffset, final int endOffset, final int level) {
			mStartOffset = startOffset;
			mEndOffset = endOffset;
			mLevel = level;
		}

		public int getStartOffset() {
			return mStartOffset;
		}

		public int getEndOffset() {
			return mEndOffset;
		}

		public int getLevel() {
			return mLevel;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mEndOffset;
			result = prime * result + mLevel;
			result = prime * result + mStartOffset;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			IndentInfo other = (IndentInfo) obj;
			if (mEndOffset != other.mEndOffset) {
				return false;
			}
			if (mLevel != other.mLevel) {
				return false;
			}
			if (mStartOffset != other.mStartOffset) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "IndentInfo(" + mStartOffset + ", " + mEndOffset + ", "
					+ mLevel + ")";
		}

	}

	private final MTextDocumentSyntaxParser mParser;

	private final SyntaxHandler mHandler;

	private boolean mCanUppercase;

	private FontParserState mFakeFontParserState = new AbstractFontParserState(){

		@Override
		public FontData getCurrentFont() {
			return null;
		}

		@Override
		public FontData getDefinedFont(int nr) {
			return null;
		}

		@Override
		public char[] bytesToChars(byte[] bytes)
				throws UnsupportedEncodingException {
			return null;
		}

	};

	/**
	 * Parser and handler are built once and reused for every line; the handler's description flag
	 * is reset before each parse.
	 */
	public MTextSourceScanner() {
		mHandler = createSyntaxHandler();
		mParser = new MTextDocumentSyntaxParser(mHandler,
				MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
	}

	/**
	 * Rewrites an existing indent list in place entry by entry, so unchanged ranges keep their
	 * objects. isChanged becomes true only when a level differs or the list grows. A change of
	 * offsets alone, or trimming in close, never sets it.
	 */
	private static class IndentRangeCollector {

		private final List<IndentInfo> mIndents;

		private int mIndex;

		private boolean mChanged;

		public IndentRangeCollector(final List<IndentInfo> indents) {
			mIndents = indents;
		}

		/**
		 * Compares against the entry at the running index; it replaces that entry when any of the
		 * three values differs and appends when the old list is exhausted. Ranges must arrive in
		 * document order.
		 */
		void addIndentRange(final int startOffset, final int endOffset,
				final int indentLevel) {
			if (mIndex >= mIndents.size()) {
				mChanged = true;
				mIndents.add(new IndentInfo(startOffset, endOffset, indentLevel));
			} else {
				IndentInfo current = mIndents.get(mIndex);
				if (current.getLevel() != indentLevel) {
					mChanged = true;
				}
				if (current.getLevel() != indentLevel
						|| current.getStartOffset() != startOffset
						|| current.getEndOffset() != endOffset) {
					mIndents.set(mIndex, new IndentInfo(startOffset, endOffset,
							indentLevel));
				}
			}
			++mIndex;
		}

		/**
		 * Drops leftover entries from a longer previous run. Call it after the last
		 * addIndentRange.
		 */
		void close() {
			while (mIndents.size() > mIndex) {
				mIndents.remove(mIndents.size() - 1);
			}
		}

		public boolean isChanged() {
			return mChanged;
		}

	}

	/**
	 * Content type and partition offset are ignored; a partial rescan behaves like a plain
	 * setRange.
	 */
	public void setPartialRange(IDocument document, int offset, int length,
			String contentType, int partitionOffset) {
		setRange(document, offset, length);
	}

	/**
	 * The last line has no delimiter, so this gives 0 there.
	 */
	private int getLineDelimiterLength(int lineNr)
			throws BadLocationException {
		String lineDel = mDocument.getLineDelimiter(lineNr);
		return lineDel == null ? 0 : lineDel.length();
	}

	/**
	 * Recomputes every indent range from the whole document and returns whether any level changed.
	 * A repeated call with the same event object returns the cached result without rescanning.
	 */
	boolean updateIndents(final DocumentEvent event) {
		if (mLastEvent == event) {
			return mLastResult;
		}
		mLastEvent = event;
		IndentRangeCollector collector = new IndentRangeCollector(mIndents);
		// Loop state: i is the current line's start offset, indentStartOffset is where the pending
		// range begins, and the stack holds levels saved by block openers.
		int length = mDocument.getLength();
		int i = 0;
		int indentStartOffset = 0;
		int indentLevel = 0;
		Stack<BlockIndentData> blockIndent = new Stack<BlockIndentData>();
		int linesCount = 0;
		// -1 means no table is open; descriptionEnd is -1 unless description lines directly follow
		// an opener.
		int tableIndentLevel = -1;
		MTextCommand tableStartCmd = null;
		int indentLevelBeforeTable = 0;
		int tableHeaderInc = 0;
		int frameLevel = 0;
		int descriptionEnd = -1;

		try {
			while (i < length) {
				int lineNr = linesCount;
				int lineLength = mDocument.getLineLength(lineNr);
				// Line text without its delimiter; only lines starting with '.' are looked up as
				// commands, and all others count as UNKNOWN.
				String line = mDocument.get(i, lineLength - getLineDelimiterLength(lineNr));

				MTextCommand cmd;
				if (line.length() > 0 && line.charAt(0) == '.') {
					cmd = MTextCommand.getCommand(line);
				} else {
					cmd = MTextCommand.UNKNOWN;
				}
				switch (cmd.getIdent()) {
				case 5:
				case 6:
				case 65:
				case 66:
					// If description lines directly follow the last opener, they count as part of
					// it, so a following opener is still treated as adjacent.
					int start = descriptionEnd < 0 ? indentStartOffset : descriptionEnd;
					// Content since the last opener, or level 0: the pending range, including this
					// line, keeps the current level and lines after it go one deeper.
					if (i > start || indentLevel == 0) {
						collector.addIndentRange(indentStartOffset, i + lineLength - 1, indentLevel);
						++indentLevel;
						indentStartOffset = i + lineLength;
						break;
					}
					// An opener directly after another opener does not nest again; from start to
					// this line it is shown one level out, and the level stays. Example: level 1,
					// previous opener ending at 40, this line at 40 gives a range from 40 at level
					// 0.
					if (indentLevel > 0) {
						collector.addIndentRange(start, i + lineLength - 1,
								indentLevel - 1);
					}
					indentStartOffset = i + lineLength;
					break;
				case 23:
					mHandler.setHadDescription(false);
					// Parses only to learn whether the line holds a description; parse errors are
					// ignored here.
					try {
						mParser.parseCommand(cmd, line);
					} catch (Exception e) {
						// Ignore this one.
					}
					if (!mHandler.isHadDescription()) {
						break;
					}
					// A description line that starts exactly where the pending range begins,
					// inside a block, extends the span that case 5 treats as the opener.
					start = descriptionEnd < 0 ? indentStartOffset : descriptionEnd;
					if (i == start && indentLevel > 0) {
						descriptionEnd = i + lineLength;
					} else {
						descriptionEnd = -1;
					}
					break;
				case 25:
					// Text before the closer keeps the inner level; the closer line itself starts
					// the next range at the restored level.
					if (indentLevel > -1) {
						if (i > indentStartOffset) {
							collector.addIndentRange(indentStartOffset, i - 1,
									indentLevel);
						}
						// Closes to the level saved by the matching opener and restores its table
						// level; with no saved opener it steps down one level, but not below 0.
						if (!blockIndent.isEmpty()) {
							BlockIndentData blockIndentData = blockIndent.pop();
							indentLevel = blockIndentData.blockIndent;
							if (blockIndentData.previousTableIndent >= 0) {
								tableIndentLevel = blockIndentData.previousTableIndent;
							}
						} else if (indentLevel > 0) {
							indentLevel = indentLevel - 1;
						}
						indentStartOffset = i;
					}
					// A close inside a table that drops below the level saved at table start
					// lowers that saved level, so the table end restores no deeper than this.
					if (tableStartCmd != null && indentLevel < indentLevelBeforeTable) {
						indentLevelBeforeTable = indentLevel;
					}
					break;
				case 27:
					if (i > indentStartOffset) {
						collector.addIndentRange(indentStartOffset, i - 1,
								indentLevel);
					}
					// Peeks without popping: this line is drawn at the level of the innermost open
					// block, and the lines after it go one deeper again.
					if (!blockIndent.isEmpty()) {
						BlockIndentData blockIndentData = blockIndent.peek();
						indentLevel = blockIndentData.blockIndent;
					}
					collector.addIndentRange(i, i + lineLength - 1,
							indentLevel);
					++indentLevel;
					indentStartOffset = i + lineLength;
					break;
				case 42:
				case 43:
				case 128:
				case 132:
				case 133:
				case 146:
					collector.addIndentRange(indentStartOffset, i
							+ lineLength - 1, indentLevel);
					// Saves the current level and table level so the matching case 25 can restore
					// both.
					BlockIndentData blockIndentData = new BlockIndentData(indentLevel, tableIndentLevel);
					blockIndent.push(blockIndentData);
					indentLevel = indentLevel + 1;
					indentStartOffset = i + lineLength;
					if (tableStartCmd != null) {
						++tableIndentLevel;
					}
					break;
				case 57:
				case 135:
					// Frame state is a toggle: an opener while closed adds one level, an end while
					// open removes one, and a repeated opener or end changes nothing. Example:
					// level 2 and closed; the opener gives level 3 with this line at 2, and the
					// later end gives level 2 with that line at 2.
					boolean isEnd = cmd.getIdent() == 135 ? checkParamEnd(line) : checkMovEnd(line);
					int expectedFrameLevel = isEnd ? 0 : 1;
					if (i > indentStartOffset) {
						collector.addIndentRange(indentStartOffset, i - 1, indentLevel);
					}

					indentLevel += expectedFrameLevel - frameLevel;
					collector.addIndentRange(i, i + lineLength - 1,
							isEnd ? indentLevel : indentLevel - 1);
					indentStartOffset = i + lineLength;
					frameLevel = expectedFrameLevel;
					break;
				case 117:
				case 118:
				case 119:
				case 123:
					if (i > indentStartOffset) {
						collector.addIndentRange(indentStartOffset, i - 1, indentLevel);
					}
					// Only a non-END table command starts a table, and only when none is open;
					// that command alone can end it.
					isEnd = checkParamEnd(line);
					if (!isEnd && tableStartCmd == null) {
						tableStartCmd = cmd;
						tableIndentLevel = indentLevel;
						indentLevelBeforeTable = indentLevel;
					}
					// Levels are derived from the table's base, never from the running level.
					// Example: base 1 gives level 1 for 117, 2 for a following 118 and 3 for 119,
					// each with content one deeper.
					int expectedTableLevel = 0;
					switch (cmd.getIdent()) {
					case 117:
						expectedTableLevel = tableIndentLevel > 0 ? tableIndentLevel : 0;
						tableHeaderInc = expectedTableLevel;
						break;
					case 118:
						expectedTableLevel = tableHeaderInc + 1;
						break;
					case 119:
						expectedTableLevel = tableHeaderInc + 2;
						break;
					case 123:
						expectedTableLevel = (tableIndentLevel > 0 ? tableIndentLevel : 0) + 1;
						tableHeaderInc = expectedTableLevel + (isEnd ? -1 : 0);
						break;
					default:
						break;
					}
					indentLevel = expectedTableLevel;
					collector.addIndentRange(i, i + lineLength - 1, indentLevel);
					indentStartOffset = i + lineLength;
					// An END line stays at its computed level; if it matches the command that
					// opened the table, the table state is cleared and the pre-table level is
					// restored.
					if (isEnd) {
						// At least we might have one end for table.
						if (isEnd && cmd.equals(tableStartCmd)) {
							tableStartCmd = null;
							tableIndentLevel = -1;
							indentLevel = indentLevelBeforeTable;
						}
						break;
					}
					++indentLevel;
					break;
				case 147:
				case 148:
					// The line is shown one level out (not below 0) and the following content
					// returns to the unchanged level.
					start = indentLevel > 0 ? indentLevel - 1 : 0;
					collector.addIndentRange(indentStartOffset, i - 1, indentLevel);
					collector.addIndentRange(i, i + lineLength - 1, start);
					indentStartOffset = i + lineLength;
					break;
				}
				if (!MTextCommand.DSC.equals(cmd)) {
					// Safe the multiple description arrangements.
					descriptionEnd = -1;
				}
				++linesCount;
				// Stops after the last line; this also ends the loop on an empty last line that
				// has no offset of its own to read.
				if (linesCount >= mDocument.getNumberOfLines()) {
					break;
				}
				i = mDocument.getLineOffset(linesCount);
			}
		} catch (BadLocationException e) {
			CommonPlugin.logError(getClass(), e.getMessage(), e);
		}
		// Text after the last recorded command forms one final range up to the document length.
		if (length > indentStartOffset) {
			collector.addIndentRange(indentStartOffset, length, indentLevel);
		}
		collector.close();
		mLastResult = collector.isChanged();
		return mLastResult;
	}

	/**
	 * True only when the text after the first space is exactly "END", ignoring case. Example: ".X
	 * end" gives true, and ".X end 1" or ".X" give false.
	 */
	private boolean checkParamEnd(String line) {
		boolean result = false;
		int pos = line.indexOf(' ');
		if (pos > -1 && pos + 1 < line.length() && "END".equalsIgnoreCase(line.substring(pos + 1))) {
			result = true;
		}
		return result;
	}

	/**
	 * True only for ".MOV" or ".MOV 0 0" after trimming and uppercasing, in either case.
	 */
	private boolean checkMovEnd(String line) {
		line = line.trim().toUpperCase();
		if (!".MOV".equals(line) && !".MOV 0 0".equals(line)) {
			return false;
		}
		return true;
	}

	/**
	 * Minimal handler for syntax checking: variables stay unresolved, and the only state is
	 * whether the last parse reported a description.
	 */
	private static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler
			implements MTextDocumentSyntaxHandler {

		private boolean mHadDescription;

		@Override
		public String resolveVariables(MTextCommand command, String name)
				throws MTextFormatException {
			return name;
		}

		@Override
		public NotImplementedException notImplemented(MTextCommand command,
				String name) {
			return null;
		}

		/**
		 * Sets the flag that updateIndents and nextToken read after each parse; callers reset it
		 * first.
		 */
		@Override
		public void handleDescription(String text) throws MTextFormatException {
			mHadDescription = true;
		}

		public boolean isHadDescription() {
			return mHadDescription;
		}

		public void setHadDescription(boolean hadDescription) {
			this.mHadDescription = hadDescription;
		}

	}

	private SyntaxHandler createSyntaxHandler() {
		return new SyntaxHandler();
	}

	@Override
	public int getTokenLength() {
		return mTokenLength;
	}

	@Override
	public int getTokenOffset() {
		return mTokenOffset;
	}

	/**
	 * Defers the edit to the UI thread because the scanner runs during document processing. The
	 * edit goes ahead only if the document's modification stamp still equals the one captured at
	 * scan time; for documents without stamps both values are -1.
	 */
	private void runReplace(final int offset, final String value,
			final long expectedModificationStamp) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					long modificationStamp = mDocument instanceof IDocumentExtension4
							? ((IDocumentExtension4) mDocument).getModificationStamp()
							: -1;
					if (expectedModificationStamp != modificationStamp) {
						return;
					}
					// Replaces exactly value.length() characters with a string of the same length,
					// so offsets after it do not shift.
					mDocument.replace(offset, value.length(), value);
				} catch (BadLocationException e) {
					// Something changed in document.
				}
			}
		});
	}

	/**
	 * Example: level 2 gives an indent of 42.
	 */
	private IToken getIndentedToken(final Token token,
			final int level) {
		// Each indent level shifts by 21.
		return new IndentedToken(token, level * 21);
	}

	/**
	 * Binary search over ranges whose start offsets do not decrease. It returns the level of the
	 * range whose start is at or before offset and whose end is at or after it, and 0 if there are
	 * no ranges or no range matches.
	 */
	private int findIndentLevel(int offset) {
		int first = 0;
		int last = mIndents.size();
		if (last == 0) {
			return 0;
		}
		while (first <= last) {
			int mid = (first + last) >> 1;
			// last starts at size rather than size - 1, so mid can reach size; that case yields
			// level 0.
			if (mid >= mIndents.size()) {
				return 0;
			}
			IndentInfo info = mIndents.get(mid);
			if (info.getStartOffset() > offset) {
				last = mid - 1;
			} else if (info.getEndOffset() >= offset) {
				return info.getLevel();
			} else {
				first = mid + 1;
			}
		}
		return 0;
	}

	/**
	 * Returns one token starting at mOffset and advances mOffset past it. At or beyond the end of
	 * the range it returns EOF with length 1.
	 */
	@Override
	public IToken nextToken() {
		int tmpOffset = mOffset;
		while (tmpOffset < mEndOffset) {
			try {
				// Classification uses the text of the whole line holding tmpOffset, even when the
				// scan starts mid-line.
				IRegion lineInfo = mDocument.getLineInformationOfOffset(tmpOffset);
				String line = mDocument.get(lineInfo.getOffset(), lineInfo.getLength());

				/*
				 * Handle model calls
				 */
				if (line.startsWith("#")) { //$NON-NLS-1$
					// A '#' line is one token, extended by its delimiter when that still lies
					// inside the range.
					updateTokenPosition(tmpOffset, lineInfo, lineInfo.getLength());
					mOffset = mTokenOffset + mTokenLength;
					return getIndentedToken(MTextSourceDocumentPartitioner.MODEL_CALL_TOKEN,
							findIndentLevel(lineInfo.getOffset()));
				}

				/*
				 * Handle mtext commands
				 */
				if (line.startsWith(".")) { //$NON-NLS-1$
					MTextCommand cmd = MTextCommand.getCommand(line);
					if (MTextCommand.UNKNOWN.equals(cmd)) {
						// A command found only after uppercasing is rewritten in the document
						// later when enabled; meanwhile the local line is patched so the parse
						// sees the uppercase form.
						cmd = MTextCommand.getCommand(line.toUpperCase());
						if (mCanUppercase && !MTextCommand.UNKNOWN.equals(cmd)) {
							// Set uppercase for command:
							long modificationStamp =  mDocument instanceof IDocumentExtension4
									? ((IDocumentExtension4) mDocument).getModificationStamp()
									: -1;
							String cmdUpper = cmd.getValue();
							runReplace(lineInfo.getOffset(), cmdUpper, modificationStamp);
							line = cmdUpper + line.substring(cmdUpper.length());
						}
					}
					if (!MTextCommand.UNKNOWN.equals(cmd)) {
						mHandler.setHadDescription(false);
						try {
							try {
								// A single wrapped error is rethrown alone so that it reaches the
								// specific catch below, not the multi-error branch.
								mParser.parseCommand(cmd, line);
							} catch (MultipleFormatExceptions e) {
								if (e.getErrors().size() == 1) {
									throw e.getErrors().get(0);
								} else {
									throw e;
								}
							}
						} catch (InvalidParameterValueException e1) {
							// Returns the invalid token only when the parameter cannot be repaired
							// by uppercasing; otherwise execution falls through to normal command
							// or comment coloring.
							IToken result = handleInvalidParameterException(lineInfo, line, cmd, e1);
							if (result != null) {
								return result;
							}
						} catch (MultipleFormatExceptions e1) {
							// The first non-null outcome wins: a repairable parameter error gives
							// null, and any other error type gives the invalid token.
							IToken result = null;
							for (MTextFormatException e2: e1.getErrors()) {
								if (e2 instanceof InvalidParameterValueException) {
									IToken tok = handleInvalidParameterException(lineInfo, line, cmd,
											(InvalidParameterValueException) e2);
									if (result == null) {
										result = tok;
									}
								} else if (result == null) {
									result = getIndentedToken(MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN,
											findIndentLevel(lineInfo.getOffset()));
								}
								// Stops at a missing apostrophe, since later errors on that line
								// are not examined.
								if (e2 instanceof MissingAposException) {
									break;
								}
							}
							if (result != null) {
								return result;
							}
						} catch (MTextFormatException e) {
							// Syntax is wrong.
							return getIndentedToken(MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN,
									findIndentLevel(lineInfo.getOffset()));
						} catch (RuntimeException e) {
							// Syntax is wrong.
							return getIndentedToken(MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN,
									findIndentLevel(lineInfo.getOffset()));
						} finally {
							// Runs on every path, including the early returns, so a command token
							// always spans the full line.
							updateTokenPosition(tmpOffset, lineInfo, lineInfo.getLength());
							mOffset = mTokenOffset + mTokenLength;
						}
						// A command that produced a description is colored as a comment.
						if (mHandler.isHadDescription()) {
							return getIndentedToken(MTextSourceDocumentPartitioner.COMMENT_TOKEN,
									findIndentLevel(lineInfo.getOffset()));
						}
						return getIndentedToken(MTextSourceDocumentPartitioner.COMMAND_TOKEN,
								findIndentLevel(lineInfo.getOffset()));
					}
				}

				/*
				 * Handle data providers, variables and inline commands
				 */
				String text = line;
				// Plain text is scanned from tmpOffset, so a line can be split into several tokens
				// over successive calls.
				int lineOffset = tmpOffset - lineInfo.getOffset();
				if (line.length() > lineOffset) {
					text = line.substring(lineOffset);
				}
				int variableEndOffset = -1;
				try {
					StringBuilder sb = new StringBuilder();
					// Stops at the first variable, data provider or inline tag. When it sits at
					// the start, that construct is the token; otherwise the text before it becomes
					// a TEXT token, and the construct is found on the next call.
					for (int i = 0; i < text.length(); ++i) {
						char c = text.charAt(i);
						switch (c) {
						case '*':
							try {
								int endOffset = EditSet.resolveVariableName(text, i, sb, sb);
								// A name that does not resolve is skipped and scanning moves to
								// the next character.
								if (endOffset <= i) {
									continue;
								}
								if (i == 0) {
									variableEndOffset = endOffset;
									return getIndentedToken(MTextSourceDocumentPartitioner.VARIABLE_TOKEN,
											findIndentLevel(lineInfo.getOffset()));
								}
								// Here the token length is i. Example: "ab *x*" gives TEXT of
								// length 3, and the next call begins at '*'.
								variableEndOffset = i;
								return getIndentedToken(MTextSourceDocumentPartitioner.TEXT_TOKEN,
										findIndentLevel(lineInfo.getOffset()));
							} catch (InvalidVariableNameException e) {
								// Ignore for now.
							}
							break;
						case '$':
							try {
								int endOffset = EditSet.resolveDataProviderName(text, i, sb);
								if (endOffset <= i) {
									continue;
								}
								if (i == 0) {
									variableEndOffset = endOffset;
									return getIndentedToken(MTextSourceDocumentPartitioner.DATA_PROVIDER_TOKEN,
											findIndentLevel(lineInfo.getOffset()));
								}
								variableEndOffset = i;
								return getIndentedToken(MTextSourceDocumentPartitioner.TEXT_TOKEN,
										findIndentLevel(lineInfo.getOffset()));
							} catch (EditSet.MissingRightBracketException e) {
								// Ignore this for now.
							}
							break;
						case '<':
							// Find end marker:
							int end = text.indexOf('>', i);
							if (end <= i) {
								continue;
							}
							// Only image and hyperlink tags get their parameters checked; an
							// invalid parameter can turn the token into an invalid command token
							// for the rest of the text.
							MTextInlineCommand icmd = MTextInlineCommand.getCommand(text, i);
							try {
								if (MTextInlineCommand.IMG.equals(icmd)) {
									DocumentContentBuilder.checkImgTag(mFakeFontParserState, i, text, new int[1]);
								} else if (MTextInlineCommand.LINK.equals(icmd)) {
									DocumentContentBuilder.checkHyperlinkTag(mFakeFontParserState, i, text, new int[1]);
								}
							} catch (MTextFormatException e) {
								InvalidParameterValueException ipve = null;
								if (e instanceof InvalidParameterValueException) {
									ipve = (InvalidParameterValueException) e;
								} else if (e instanceof MultipleFormatExceptions) {
									MultipleFormatExceptions mfe = (MultipleFormatExceptions) e;
									for (int j = 0; j < mfe.getErrors().size(); ++j) {
										MTextFormatException ex = mfe.getErrors().get(j);
										if (ex instanceof InvalidParameterValueException) {
											ipve = (InvalidParameterValueException) ex;
											break;
										}
									}
								}
								if (ipve != null) {
									IToken result = handleInvalidParameterException(lineInfo, line, MTextCommand.UNKNOWN, ipve);
									if (result != null) {
										return result;
									}
								}
							}
							if (MTextInlineCommand.UNKNOWN.equals(icmd)) {
								continue;
							}
							// A known tag at the start is a command token through its '>'
							// inclusive.
							if (i == 0) {
								variableEndOffset = end + 1;
								return getIndentedToken(MTextSourceDocumentPartitioner.COMMAND_TOKEN,
										findIndentLevel(lineInfo.getOffset()));
							}
							variableEndOffset = i;
							return getIndentedToken(MTextSourceDocumentPartitioner.TEXT_TOKEN,
									findIndentLevel(lineInfo.getOffset()));
						}
					}
					// No special character was found, so the rest of the line is text.
					return getIndentedToken(MTextSourceDocumentPartitioner.TEXT_TOKEN,
							findIndentLevel(lineInfo.getOffset()));
				} finally {
					// A length of -1 means the token runs to the end of the scanned text; the
					// finally block applies the length on every return path.
					if (variableEndOffset < 0) {
						variableEndOffset = text.length();
					}
					updateTokenPosition(tmpOffset, lineInfo, variableEndOffset);
					mOffset = mTokenOffset + mTokenLength;
				}
			} catch (BadLocationException e) {
				// When the offset cannot be mapped, the scan moves forward one character and tries
				// again until the range is exhausted.
				++tmpOffset;
			}
		}
		mTokenOffset = mOffset;
		mTokenLength = 1;
		return Token.EOF;
	}

	/**
	 * Returns the invalid token when the bad parameter cannot be fixed by uppercasing or still
	 * fails once uppercased. It returns null when the uppercased line parses, after scheduling the
	 * document edit if enabled. Other exception kinds also give null.
	 */
	private IToken handleInvalidParameterException(IRegion lineInfo, String line,
			MTextCommand cmd, InvalidParameterValueException e1) {
		if (MTextSyntaxCheckCompilator.isInvalidParameterValue(e1)) {
			int pos = e1.getPosition();
			String parameter = e1.getParameter();
			if (cannotReplace(line, e1, pos, parameter)) {
				return getIndentedToken(MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN,
						findIndentLevel(lineInfo.getOffset()));
			}
			// Replaces the parameter in place with its uppercase form at the same length, so pos
			// stays valid for the later document edit.
			line = line.substring(0, pos) + parameter.toUpperCase()
					+ line.substring(pos + parameter.length());
			try {
				mParser.parseCommand(cmd, line);
			} catch (Exception e) {
				return getIndentedToken(MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN,
						findIndentLevel(lineInfo.getOffset()));
			}
			if (mCanUppercase) {
				runReplace(lineInfo.getOffset() + pos, parameter.toUpperCase(),
						mDocument instanceof IDocumentExtension4
								? ((IDocumentExtension4) mDocument).getModificationStamp()
								: -1);
			}
		}
		return null;
	}

	/**
	 * True when uppercasing cannot help or cannot be applied: a missing apostrophe, an unknown
	 * command, an empty or out-of-range parameter, a parameter already in uppercase, or line text
	 * at pos that differs from the parameter.
	 */
	protected boolean cannotReplace(String line, InvalidParameterValueException e1, int pos, String parameter) {
		if (e1 instanceof MissingAposException) {
			return true;
		}
		if (MTextCommand.UNKNOWN.equals(e1.getCommand())) {
			return true;
		}
		if (pos < 0 || pos + parameter.length() > line.length()
				|| parameter.length() == 0) {
			return true;
		}
		if (parameter.toUpperCase().equals(parameter)) {
			return true;
		}
		if (!parameter.equals(line.substring(pos, pos + parameter.length()))) {
			// Cannot handle this.
			return true;
		}
		return false;
	}

	/**
	 * Sets the token to start at tmpOffset with the given length. When the token ends exactly at
	 * the line's text end and before the range end, the delimiter is added. Example: 10 characters
	 * followed by CRLF give length 12.
	 */
	private void updateTokenPosition(int tmpOffset, IRegion lineInfo,
			int textColoring) throws BadLocationException {
		int lineTextEnd = lineInfo.getOffset() + lineInfo.getLength();
		mTokenOffset = tmpOffset;
		mTokenLength = textColoring;
		int tokenEnd = mTokenOffset + mTokenLength;
		if (tokenEnd == lineTextEnd && tokenEnd < mEndOffset) {
			// Eat full line.
			int lineNr = mDocument.getLineOfOffset(tmpOffset);
			mTokenLength += mDocument.getLineLength(lineNr)
					- lineInfo.getLength();
		}
	}

	/**
	 * Indents are recomputed only when a different document object is given. A fresh event object
	 * makes sure the cache check in updateIndents misses.
	 */
	@Override
	public void setRange(IDocument document, int offset, int length) {
		boolean documentChanged =  mDocument == null
				|| !mDocument.equals(document);
		mDocument = document;
		mOffset = offset;
		mEndOffset = offset + length;
		if (documentChanged) {
			// Only update on new document.
			updateIndents(new DocumentEvent());
		}
	}

	/**
	 * Off by default; when on, nextToken and handleInvalidParameterException schedule uppercase
	 * rewrites of the document.
	 */
	public void setCanUppercase(boolean canUppercase) {
		mCanUppercase = canUppercase;
	}

	/**
	 * Level to return to when a block closes, plus the table level active when the block opened
	 * (-1 if none).
	 */
	private static class BlockIndentData {

		private Integer blockIndent;

		private Integer previousTableIndent;

		public BlockIndentData(Integer blockIndent, Integer previousTableIndent) {
			super();
			this.blockIndent = blockIndent;
			this.previousTableIndent = previousTableIndent;
		}

	}
}
