/*
 * Runs the Unicode bidirectional algorithm over a flat list of content views, then splits,
 * reorders and rewrites those views for display. Callers add views in logical order and then call
 * resolve; each character position is a global offset counted across the views in that order.
 * resolve stores one bidi class per position in an array shared by TextRuns and uses LevelStack to
 * group positions into runs by embedding level. It applies the weak, bracket and neutral rules per
 * isolating run sequence and splits runs where implicit levels differ. SplitHandler then sets view
 * directions, ReverseHandler reverses ranges level by level within each line, and MirrorHandler
 * mirrors brackets; each handler keeps a cursor over the view list, so its calls must come in
 * ascending position order.
 */
package de.dorrevia.mtext.tonic.format.bidi;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.bidi.BidiException;
import de.dorrevia.mtext.bidi.BracketPairs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.Direction;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TextView;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The views in mContent are changed in place by resolve: they are split at run borders, reordered
 * within lines, given a direction and have their text mirrored.
 */
public class BidiResolver {

	/**
	 * resolve inserts split pieces into this list and reorders slices of it as lines are reversed.
	 */
	private final ArrayList<ContentView> mContent;

	private final FontMetricsManager mFontManager;
	private final BoundariesRegister mBoundaries;
	private final FormatterEventListener mListener;

	/**
	 * Also serves as the level outside all runs when sos and eos are computed for a sequence at
	 * the edge of the text.
	 */
	private byte mDefaultLevel;

	/**
	 * Explicit levels must stay below this value; a push that would reach it counts as an overflow
	 * instead.
	 */
	private static final int MAX_DEPTH = 125;

	/**
	 * Per-entry override states stored in LevelStack.levelOverride; checkOverride turns LTR and
	 * RTL into the classes L and R.
	 */
	private static final byte OVERRIDE_NEUTRAL = 0;
	private static final byte OVERRIDE_LTR = 1;
	private static final byte OVERRIDE_RTL = 2;

	/**
	 * Byte flags for LevelStack.levelIsolate, marking entries pushed by an isolate initiator.
	 */
	private static final byte FALSE = 0;
	private static final byte TRUE = 1;

	/*
	 * mDefaultLevel valid values:
	 * 0: ltr
	 * 1: rtl
	 * >1: determine from content
	 */
	public BidiResolver(FontMetricsManager fontManager, BoundariesRegister boundaries, TextDirection rtl, FormatterEventListener listener) {

		mContent = new ArrayList<ContentView>();

		mFontManager = fontManager;
		mBoundaries = boundaries;
		mListener = listener;

		// Any direction other than LTR or RTL keeps 127, which resolve treats as automatic because
		// it is greater than 1.
		byte defaultLevel = 127;
		switch (rtl) {
			case LTR: defaultLevel = 0; break;
			case RTL: defaultLevel = 1; break;
			default: break;
		}
		
		mDefaultLevel = defaultLevel;
	}

	/**
	 * The order of calls fixes the logical order and therefore the global character offsets used
	 * by every later step.
	 */
	public void addContent(ContentView content) {
		mContent.add(content);
	}

	/**
	 * Only ContentView children are added; other children of the line take no character positions.
	 */
	public void addLine(LineView line) {
		for (int i=0; i<line.getChildCount(); i++) {
			ParentedView child = line.getChild(i);
			if (child instanceof ContentView) {
				addContent((ContentView) child);
			}
		}
	}

	/*
	 * The direction is taken from the first strong character.
	 *
	 * Returns true for rtl, false for ltr
	 */
	private boolean determineRtl(int contentStart, int charStart) {

		ContentView view;
		// Starts at character charStart of view contentStart and runs to the end of all content,
		// skipping views that are not TextView. Classes other than L, R and AL are passed over,
		// and false is returned when no strong character exists. Example: text of two digits and a
		// space followed by a Hebrew letter returns true.
		for (int contentIndex=contentStart; contentIndex < mContent.size(); contentIndex++) {
			view = mContent.get(contentIndex);
			if (view instanceof TextView) {
				String text = view.getValue(false);
				int len = text.length();
				int charIndex = charStart;
				while (charIndex < len) {
					char c = text.charAt(charIndex);
					byte charClass = BidiClass.getBidiClass(c);
		
					switch (charClass) {
						case BidiClass.L: {
							return false;
						}
						case BidiClass.AL:
						case BidiClass.R: {
							return true;
						}
						default: {
							charIndex++;
							continue;
						}
					}
				}
			}
			// Only the first view is entered mid-text; later views are scanned from their
			// beginning.
			charStart = 0;
		}
		
		return false;
	}
	
	/**
	 * Before resolve an automatic paragraph reports AUTO; after resolve mDefaultLevel is 0 or 1,
	 * so the detected direction is reported.
	 */
	public TextDirection getTextDirection() {
		switch (mDefaultLevel) {
			case 0: return TextDirection.LTR;
			case 1: return TextDirection.RTL;
			default: return TextDirection.AUTO;
		}
	}
	
	/**
	 * Lets resolve read LRI, RLI and PDI symbol views character by character like text, so their
	 * isolate classes reach LevelStack; other symbol views take the tab or ON branch instead.
	 */
	private boolean isExplicitDirectionView(ContentView view) {
		
		if (view instanceof SymbolView) {
			Symbol symbol = ((SymbolView) view).getSymbol();
			
			switch (symbol) {
				case LRI: return true;
				case RLI: return true;
				case PDI: return true;
				default: break;
			}
		}
		
		return false;
	}

	/**
	 * Phase order matters: classes and explicit levels are collected first, then runs are pruned
	 * into isolating sequences, W1 to W7, N0 and N1/N2 rewrite classes in place, implicit levels
	 * split the runs, and only then are views split, reversed, and mirrored, each phase working on
	 * the views as the previous phase left them.
	 */
	public void resolve() throws BidiException, MissingFontException {

		TextRuns runs = new TextRuns();

		// Automatic direction is settled before the stack is built, so the base level and every
		// later sos/eos fallback use 0 or 1.
		if (mDefaultLevel > 1) {
			mDefaultLevel = (byte) (determineRtl(0, 0) ? 1 : 0);
		}
		LevelStack stack = new LevelStack(mDefaultLevel);

		// build a list of runs
		TextRuns.TextRun current = runs.append(stack.peekLevel());

		ContentView view;
		int contentIndex;

		// Each character appends one class to current, which is always the last run appended, so
		// the class array index equals the global character offset. A new run is opened whenever a
		// push or pop changes the stack level.
		for (contentIndex=0; contentIndex<mContent.size(); contentIndex++) {
			view = mContent.get(contentIndex);
			
			if (view instanceof TextView || isExplicitDirectionView(view)) {
				String text = view.getValue(false);
				int len = text.length();
				int charIndex = 0;
				while (charIndex < len) {
					char c = text.charAt(charIndex);
					byte charClass = BidiClass.getBidiClass(c);
	
					switch (charClass) {
						// The BN of an embedding initiator goes into the outer run before the
						// push, so it keeps the outer level; a failed push leaves current
						// unchanged.
						case BidiClass.LRE: {
							current.add(BidiClass.BN);
							if (stack.pushEmbedding(false, OVERRIDE_NEUTRAL)) {
								current = runs.append(stack.peekLevel());
							}
							break;
						}
						case BidiClass.RLE: {
							current.add(BidiClass.BN);
							if (stack.pushEmbedding(true, OVERRIDE_NEUTRAL)) {
								current = runs.append(stack.peekLevel());
							}
							break;
						}
						case BidiClass.LRO: {
							current.add(BidiClass.BN);
							if (stack.pushEmbedding(false, OVERRIDE_LTR)) {
								current = runs.append(stack.peekLevel());
							}
							break;
						}
						case BidiClass.RLO: {
							current.add(BidiClass.BN);
							if (stack.pushEmbedding(true, OVERRIDE_RTL)) {
								current = runs.append(stack.peekLevel());
							}
							break;
						}
						// PDF pops first and then adds its BN, so the BN lands in the run of the
						// restored outer level.
						case BidiClass.PDF: {
							if (stack.popEmbedding()) {
								current = runs.append(stack.peekLevel());
							}
							current.add(BidiClass.BN); 
							break;
						}
						// Isolate initiators keep the outer level: their class, subject to the
						// outer override, is added before pushIsolate opens the inner run. FSI
						// takes its direction from the first strong character after it.
						case BidiClass.LRI: 
						case BidiClass.RLI:
						case BidiClass.FSI: {
							boolean rtl = false;
							switch (charClass) {
								case BidiClass.RLI: {
									rtl = true;
									break;
								}
								case BidiClass.FSI: {
									rtl = determineRtl(contentIndex, charIndex+1);
									break;
								}
							}
							current.add(stack.checkOverride(charClass));
							if (stack.pushIsolate(rtl)) {
								current = runs.append(stack.peekLevel());
							}
							break;
						}
						// PDI pops back to the outer level before its class is added, so an
						// initiator and its matching PDI sit in runs of the same level, which
						// findIsolatedLevelRuns relies on to link them.
						case BidiClass.PDI: {
							if (stack.popIsolate()) {
								current = runs.append(stack.peekLevel());
							}
							current.add(stack.checkOverride(charClass));
							break;
						}
						default: {
							current.add(stack.checkOverride(charClass));
							break;
						}
					}
	
					charIndex++;
				}
			}
			else if (view instanceof TabSymbolView) {
				// a TAB is assigned the bidi-class WS
				current.add(BidiClass.WS);
			}
			else {
				// Other views add one neutral ON per character position so the offsets stay
				// aligned with view.length(false).
				for (int i=0; i<view.length(false); i++) {
					current.add(BidiClass.ON);
				}
			}
		}

		// Each sequence is processed on its own, but all rules rewrite the shared class array,
		// which the implicit level step reads afterwards.
		List<List<TextRuns.TextRun>> levelRuns = findIsolatedLevelRuns(runs);
		for (int i=0; i<levelRuns.size(); i++) {
			List<TextRuns.TextRun> runSequence = levelRuns.get(i);
			// sos follows from the higher of the sequence's level and the level before it, or the
			// paragraph level. Example: previous run at level 2, sequence at level 1 gives 2, so
			// sos is L.
			byte prevLevel = mDefaultLevel;
			
			TextRuns.TextRun startRun = runSequence.get(0);
			TextRuns.TextRun prevRun = runs.findPreviousRun(startRun);
			if (prevRun != null) {
				prevLevel = prevRun.getLevel();
			}
			byte level = startRun.getLevel();
			if (prevLevel > level) {
				level = prevLevel;
			}
			byte sos = level % 2 == 0 ? BidiClass.L : BidiClass.R;
			
			byte nextLevel;
			
			TextRuns.TextRun endRun = runSequence.get(runSequence.size()-1);
			
			TextRuns.TextRun nextRun = null;
			// When the last run ends with an isolate initiator, the next run lies inside the
			// isolate, so eos is computed against the paragraph level instead.
			if (!endRun.endsWithIsolate()) {
				nextRun = runs.findNextRun(endRun);
			}
			if (nextRun == null) {
				nextLevel = mDefaultLevel;
			}
			else {
				nextLevel = nextRun.getLevel();
			}
			level = endRun.getLevel();
			if (nextLevel > level) {
				level = nextLevel;
			}
			byte eos = level % 2 == 0 ? BidiClass.L : BidiClass.R;
			
			// Each rule carries its own state so the runs of one sequence act as one continuous
			// text; every perform method returns the state for the next run.
			byte prevW1, prevW2, prevW4, prevW5, prevW7;
			prevW1 = prevW2 = prevW4 = prevW5 = prevW7 = sos;
			
			// All rules run on run j before run j+1 is touched. The right-hand context for W4 and
			// W5 is the first non-BN class of the next run, or eos for the last run.
			for (int j=0; j<runSequence.size(); j++) {
				final TextRuns.TextRun r = runSequence.get(j);
				prevW1 = r.performW1(prevW1);
				prevW2 = r.performW2W3(prevW2);

				byte next = eos;
				if (j+1 < runSequence.size()) {
					TextRuns.TextRun nextRun2 = runSequence.get(j+1);
					next = nextRun2.firstNonBN(eos);
				}

				prevW4 = r.performW4(prevW4, next);
				prevW5 = r.performW5(prevW5, next);
				r.performW6();
				prevW7 = r.performW7(prevW7);
			}
			
			// BD16: Find the bracket pairs in the current isolating run sequence.
			BracketSearch search = new BracketSearch(mContent);
			// opening and closing are used below as indexes into the shared class array, so they
			// are global offsets.
			List<BracketSearch.BracketPairPosition> pairsPosition = search.findBrackets(runSequence);

			for (BracketSearch.BracketPairPosition bracket : pairsPosition) {
				int opening = bracket.getOpening();
				int closing = bracket.getClosing();

				// 0: no strong class found
				byte strongClass = 0;
				// After the loop these hold the directions of the last run visited; all runs of
				// one sequence share one level, so they equal the sequence's embedding and
				// opposite directions.
				byte embeddingDirection=0, oppositeDirection=0;
				int first = -1;
				
				// Runs starting at or after the closing bracket are skipped; first records the
				// first run overlapping the pair, where the backward search below starts.
				for (int j=0; j<runSequence.size(); j++) {
					final TextRuns.TextRun r = runSequence.get(j);
					embeddingDirection = r.getEmbeddingDirection();
					oppositeDirection = r.getOppositeDirection();

					if (r.mStart >= closing) {
						continue;
					}
					if (opening < r.mEnd) {
						if (first == -1) {
							first = j;
						}
						// Searches only the interior, from opening+1 to closing, clipped to this
						// run. The first run with a strong class sets strongClass, a later run with
						// the embedding direction replaces it, and the loop then stops.
						byte c = r.findStrongClass(r.mStart > opening ? r.mStart : opening+1, closing < r.mEnd ? closing : r.mEnd, embeddingDirection);
						if (strongClass == 0 || c == embeddingDirection) {
							strongClass = c;
						}
						if (strongClass == embeddingDirection) {
							break;
						}
					}
				}

				// N0 c) Otherwise, a bracket pair is processed as follows:
				if (strongClass != 0) {
					// A strong class matching the embedding direction sets both brackets to it.
					// Otherwise only the opposite direction occurs inside, and the context before
					// the opening bracket decides.
					if (strongClass == embeddingDirection) {
						runs.mCharClasses[opening] = embeddingDirection;
						runs.mCharClasses[closing] = embeddingDirection;
					}
					else {
						// Walks backward from the opening bracket through earlier runs for the
						// nearest L or R. Opposite context sets both brackets to the opposite
						// direction, embedding-direction context sets them to the embedding
						// direction, and with no strong character before them the brackets are
						// left unchanged.
						for (int j=first; j >= 0; j--) {
							final TextRuns.TextRun r = runSequence.get(j);
							// For the run holding the opening bracket the search stops just before
							// it; earlier runs end at or before opening, so they are searched
							// whole.
							byte precedingClass = r.findStrongClassBwd(r.mStart, opening < r.mEnd ? opening : r.mEnd);
							if (precedingClass != 0) {
								if (precedingClass == oppositeDirection) {
									runs.mCharClasses[opening] = oppositeDirection;
									runs.mCharClasses[closing] = oppositeDirection;
									break;
								}
								runs.mCharClasses[opening] = embeddingDirection;
								runs.mCharClasses[closing] = embeddingDirection;
								break;
							}
						}
					}
				}
			}
			
			// N1/N2 run last so they see the bracket classes set by N0; the final class of one run
			// becomes the left context of the next.
			byte prevN1 = sos;
			for (int j=0; j<runSequence.size(); j++) {
				final TextRuns.TextRun r = runSequence.get(j);
				prevN1 = r.performN1N2(prevN1, eos);
			}
		}

		// Implicit levels are applied by splitting runs so that each run has a single level.
		// runs.count() is read on every pass, so pieces inserted by splitRun are visited in turn.
		for (int i=0; i<runs.count(); i++) {
			TextRuns.TextRun r = runs.get(i);
			byte level = r.mLevel;
			boolean evenLevel = level % 2 == 0;
			for (int k=r.mStart; k < r.mEnd; k++) {
				byte charClass = r.getCharClassAt(k);
				byte newLevel = level;
				// L on odd levels, R on even levels and EN/AN raise the level; anything else keeps
				// it. Example: EN at level 0 gives 2, AN at level 1 gives 2.
				switch (charClass) {
					case BidiClass.L: {
						if (evenLevel) {
							newLevel = level;
						}
						else {
							newLevel = (byte) (level + 1);
						}
						break;
					}
					case BidiClass.R: {
						if (evenLevel) {
							newLevel = (byte) (level + 1);
						}
						else {
							newLevel = level;
						}
						break;
					}
					case BidiClass.AN: 
					case BidiClass.EN: {
						if (evenLevel) {
							newLevel = (byte) (level + 2);
						}
						else {
							newLevel = (byte) (level + 1);
						}
						break;
					}
				}
				// At the first character whose level differs, the run is cut and scanning of this
				// run stops. Example at level 0 with classes L L R R L: the first cut keeps [0,2)
				// at 0 and moves [2,5) to a new run; that run then yields [2,4) at 1 and [4,5),
				// which stays at 0.
				if (newLevel != level) {
					if (k > r.mStart) {
						// split run at position
						runs.splitRun(i, level, r.mStart, k);
					}
					else {
						// The raised piece covers only the following characters of the same class;
						// the rest stays at the original level and is examined next.
						int end = r.mEnd;
						for (int m=k+1; m < r.mEnd; m++) {
							byte nextClass = r.getCharClassAt(m);
							if (nextClass != charClass) {
								end = m;
								break;
							}
						}
						runs.splitRun(i, newLevel, k, end);
					}
					break;
				}
			}
		}

		// Runs are passed in ascending order, as the handler's cursor requires; each overlapping
		// view whose direction differs is split at the run borders and given the run's direction.
		SplitHandler split = new SplitHandler(mListener, mFontManager, mContent);
		for (int r=0; r < runs.count(); r++) {
			TextRuns.TextRun run = runs.get(r);
			split.setDirection(run.mStart, run.mEnd, run.mLevel % 2 == 0 ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT);
		}

		// L2: Starting at the highest level found in the text and working down to the lowest odd level,
		// reverse any contiguous sequence of characters that are at that level or higher.
		// <p>
		// But reverse them on a per line basis
		for (int level = runs.getMaxLevel(); level > 0; level--) {
			// A new handler per level restarts its cursor at the first view, because each level
			// scans the runs from the start.
			ReverseHandler reverse = new ReverseHandler(mListener, mFontManager, mBoundaries, mContent);
			
			// start and end span the current stretch of adjacent runs at or above this level; a
			// lower run closes and reverses it. Example with run levels 0, 2, 1, 0: at level 2
			// only the second run is reversed, at level 1 the second and third together.
			int start=-1, end=-1;

			for (int r=0; r < runs.count(); r++) {
				TextRuns.TextRun run = runs.get(r);
				if (!(run.getLevel() >= level)) {
					if (start > -1) {
						reverse.reverse(start, end);
						start = end = -1;
					}
					continue;
				}

				if (start == -1) {
					start = run.mStart;
				}
				end = run.mEnd;
			}

			// Reverses a stretch that reaches the last run.
			if (start > -1) {
				reverse.reverse(start, end);
			}
		}

		// reverse order of combining marks
		for (ContentView c : mContent) {
			// Directions were set on the views by SplitHandler, so only pieces inside
			// right-to-left runs have their combining marks reordered.
			if (c.getDirection() == Direction.RIGHT_TO_LEFT) {
				c.reverseOrderOfCombiningMarks();
			}
		}

		// L4: Mirror all characters that are in a right-to-left segment
		// <p> and are defined as "mirrored" in the Unicode Bidirectional Algorithm's "BidiMirroring" property file. 
		MirrorHandler mirror = new MirrorHandler(mContent);
		// One handler serves all runs in ascending order; runs at odd levels, whose embedding
		// direction is R, are mirrored.
		for (int r=0; r < runs.count(); r++) {
			TextRuns.TextRun run = runs.get(r);
			if (run.getEmbeddingDirection() == BidiClass.R) {
				mirror.mirror(run.mStart, run.mEnd);
			}
		}
	}
	
	// BD13. Isolating run sequences
	List<List<TextRuns.TextRun>> findIsolatedLevelRuns(TextRuns runs) {

		// Pruning drops empty runs and merges a run with its neighbour when both have the same
		// level. Example: for 'a RLI b PDI c' at level 0 the runs are [a RLI] at 0, [b] at 1, [PDI
		// c] at 0, and the result is the sequence {run 0, run 2} followed by {run 1}.
		runs.prune();

		List<List<TextRuns.TextRun>> levelRuns = new ArrayList<List<TextRuns.TextRun>>();
		
		for (int i=0; i<runs.count(); i++) {
			TextRuns.TextRun start = runs.get(i);
			// BN-only runs belong to no sequence, and a run starting with PDI is skipped because
			// it is joined to the sequence of its isolate initiator.
			if (start.isBNOnly() || start.startsWith(BidiClass.PDI)) {
				continue;
			}

			List<TextRuns.TextRun> sequence = new ArrayList<TextRuns.TextRun>();

			// skip counts every run stepped over, BN-only ones included, so i moves past all of
			// them.
			int skip = runs.buildSameLevelSequence(sequence, i);
			
			if (sequence.size() == 0) {
				continue;
			}
			
			i += skip-1;

			levelRuns.add(sequence);
			
			int seqStart = i;

			byte startLevel = start.getLevel();

			// The sequence is extended only when its starting run ends with an isolate initiator.
			if (!start.endsWithIsolate()) {
				continue;
			}

			// Runs at other levels are the isolate's content and are passed over; the first later
			// run at the starting level is joined only if it begins with PDI, otherwise the search
			// stops. Joining continues while each joined part ends with another isolate initiator.
			for (int j=seqStart+1; j<runs.count(); j++) {
				TextRuns.TextRun textRun = runs.get(j);
				if (textRun.isBNOnly()) {
					continue;
				}
				if (startLevel != textRun.getLevel()) {
					continue;
				}
				if (!textRun.startsWith(BidiClass.PDI)) {
					break;
				}

				j += runs.buildSameLevelSequence(sequence, j) - 1;
				
				textRun = runs.get(j);
				if (!textRun.endsWithIsolate()) {
					break;
				}
			}
		}
		
		return levelRuns;
	}

	/**
	 * Character classes of the content, divided into runs of the same embedding level.
	 */
	static class TextRuns {
		/**
		 * One class per global character position, shared by all runs of this object and grown by
		 * 256 entries when full; the rules rewrite entries in place.
		 */
		byte[] mCharClasses = new byte[256];
		/**
		 * Number of classes written so far; the next appended run starts here.
		 */
		int mLength;
		ArrayList<TextRun> mRuns = new ArrayList<TextRun>();

		/**
		 * Highest level ever given to a run through init, used as the starting level for reversal.
		 */
		byte mMaxLevel;

		void grow() {
			mCharClasses = Arrays.copyOf(mCharClasses, mCharClasses.length + 256);
		}

		/**
		 * The new run is empty and starts at the current end; only this last run may receive add
		 * calls.
		 */
		TextRun append(byte level) {
			TextRun result = new TextRun(level, mLength);
			mRuns.add(result);
			return result;
		}

		void remove(int toRemove) {
			mRuns.remove(toRemove);
		}

		/**
		 * Narrows the run to [start,end) at level and inserts pieces before and after it that keep
		 * the old level, returning how many runs now cover the old range, 1 to 3. Example: run
		 * [0,10) split with level 1, 3, 6 leaves [0,3) at the old level, [3,6) at level 1 and
		 * [6,10) at the old level.
		 */
		int splitRun(int runIndex, byte level, int start, int end) {
			TextRun r = mRuns.get(runIndex);
			int count = 0;
			byte originalLevel = r.mLevel;
			if (start > r.mStart) {
				mRuns.add(runIndex, new TextRun(originalLevel, r.mStart, start));
				count++;
			}
			count++;
			if (end < r.mEnd) {
				mRuns.add(runIndex + count, new TextRun(originalLevel, end, r.mEnd));
				count++;
			}
			r.init(level, start, end);
			return count;
		}

		/**
		 * indexOf finds the run by identity, since TextRun does not override equals; the walk
		 * steps backward over BN-only runs and returns null near the start of the list.
		 */
		TextRun findPreviousRun(TextRun run) {
			int index = mRuns.indexOf(run);
			TextRun result;
			do {
				if (index <= 1) {
					return null;
				}
				index--;
				result = mRuns.get(index);
			} while (result.isBNOnly());

			return result;
		}

		/**
		 * Steps forward over BN-only runs; null when no later run qualifies.
		 */
		TextRun findNextRun(TextRun run) {
			int index = mRuns.indexOf(run);
			TextRun result;
			do {
				if (index + 1 >= count()) {
					return null;
				}
				index++;
				result = mRuns.get(index);
			} while (result.isBNOnly());

			return result;
		}

		/**
		 * Collects consecutive runs from startAt at its level, stepping over BN-only runs without
		 * adding them, and stops at the first run of another level. The return value counts all
		 * runs stepped over so the caller can advance its index.
		 */
		int buildSameLevelSequence(List<TextRun> result, int startAt) {
			// a sequence is at the same level
			int level = get(startAt).getLevel();
			int skip = 0;
			for (int i = startAt; i < count(); i++) {
				TextRun next = get(i);
				if (next.isBNOnly()) {
					skip++;
					continue;
				}
				if (next.getLevel() != level) {
					break;
				}

				result.add(next);
				skip++;
			}

			return skip;
		}

		int count() {
			return mRuns.size();
		}

		TextRun get(int index) {
			return mRuns.get(index);
		}

		class TextRun {

			/**
			 * Level of the run and its half-open range [mStart, mEnd) in the shared class array.
			 */
			byte mLevel;
			int mStart, mEnd;

			/**
			 * Creates an empty run at start.
			 */
			public TextRun(byte level, int start) {
				this(level, start, start);
			}

			/**
			 * Right-hand context for W4 and W5; deflt is returned for empty or BN-only runs.
			 */
			public byte firstNonBN(byte deflt) {
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					return next;
				}
				return deflt;
			}

			/**
			 * Same as firstNonBN but starting at from.
			 */
			public byte nextNonBN(int from, byte deflt) {
				for (int i = from; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					return next;
				}
				return deflt;
			}

			// W1. Examine each nonspacing mark (NSM) in the isolating run sequence
			public byte performW1(byte sos) {
				// The carried class is the last non-BN class; an NSM takes it, and after an
				// isolate initiator or PDI the carried class becomes ON so a following NSM turns
				// into ON.
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					if (next == BidiClass.NSM) {
						mCharClasses[i] = sos;
						next = sos;
					}

					sos = next;
					
					if (next == BidiClass.LRI || next == BidiClass.RLI || next == BidiClass.FSI || next == BidiClass.PDI) {
						sos = BidiClass.ON;
					}
				}
				return sos;
			}

			// W2. Search backwards from each instance of a European number until the first strong type (R, L, AL, or sos)
			// W3. Change all ALs to R
			public byte performW2W3(byte sos) {
				// The carried class tracks the last R, L or AL; an EN after AL becomes AN. AL is
				// recorded before being rewritten to R, so later numbers still see AL.
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					if (next == BidiClass.EN && sos == BidiClass.AL) {
						mCharClasses[i] = BidiClass.AN;
					}
					if (next == BidiClass.R || next == BidiClass.L || next == BidiClass.AL) {
						sos = next;
					}
					if (next == BidiClass.AL) {
						mCharClasses[i] = BidiClass.R;
					}
				}
				return sos;
			}

			// W4. A single European separator between two European numbers changes to a 
			// European number. A single common separator between two numbers of the same type changes to that type.
			public byte performW4(byte sos, byte eos) {
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					// Neighbours are the adjacent array entries, with the carried class or eos at
					// the run ends. Example: EN ES EN becomes EN EN EN and AN CS AN becomes AN AN
					// AN, while AN ES AN is left for W6.
					if (next == BidiClass.ES) {
						byte left = i > mStart ? mCharClasses[i - 1] : sos;
						byte right = i + 1 < mEnd ? mCharClasses[i + 1] : eos;
						if (left == BidiClass.EN && right == BidiClass.EN) {
							mCharClasses[i] = BidiClass.EN;
						}
					}
					if (next == BidiClass.CS) {
						byte left = i > mStart ? mCharClasses[i - 1] : sos;
						byte right = i + 1 < mEnd ? mCharClasses[i + 1] : eos;
						if (left == BidiClass.EN && right == BidiClass.EN) {
							mCharClasses[i] = BidiClass.EN;
						}
						if (left == BidiClass.AN && right == BidiClass.AN) {
							mCharClasses[i] = BidiClass.AN;
						}
					}
					// The carried value is the class read before this step changed it.
					sos = next;
				}
				return sos;
			}

			// W5. A sequence of European terminators adjacent to European numbers 
			// changes to EN.
			public byte performW5(byte sos, byte eos) {
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					// Example: EN ET ET becomes EN EN EN, because each converted ET carries EN
					// forward to the next one.
					if (next == BidiClass.ET) {
						// W5. If an ET follows or precedes an EN, change the ET to EN.
						if (sos == BidiClass.EN || nextNonBN(i + 1, eos) == BidiClass.EN) {
							mCharClasses[i] = BidiClass.EN;
							sos = BidiClass.EN;
							continue;
						}
					}
					sos = next;
				}
				return sos;
			}

			// W6. Otherwise change separators and terminators to other neutral 
			public void performW6() {
				// Runs after W4 and W5, so only separators and terminators that did not become
				// numbers turn into ON.
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					if (next == BidiClass.ET || next == BidiClass.ES || next == BidiClass.CS) {
						mCharClasses[i] = BidiClass.ON;
					}
				}
			}

			// W7. Search backwards from each instance of a European number until 
			// the first strong type (R, L, or sos)
			public byte performW7(byte sos) {
				// An EN after L, or after an L sos, becomes L; AL no longer occurs in this
				// sequence because W3 replaced it with R.
				for (int i = mStart; i < mEnd; i++) {
					byte next = mCharClasses[i];
					if (next == BidiClass.BN) {
						continue;
					}
					if (next == BidiClass.EN && sos == BidiClass.L) {
						mCharClasses[i] = BidiClass.L;
					}
					if (next == BidiClass.R || next == BidiClass.L || next == BidiClass.AL) {
						sos = next;
					}
				}
				return sos;
			}

			/**
			 * A neutral (WS or ON) looks left at the previous class as already resolved and right
			 * at the next non-neutral class in this run, or eos; EN and AN count as R on both
			 * sides. Equal strong sides give that class, otherwise the embedding direction.
			 * Example at level 0: R ON EN gives R R EN, and L ON R gives L L R.
			 */
			byte performN1N2(byte sos, byte eos) {
				byte prev = sos;
				for (int i = mStart; i < mEnd; i++) {

					byte c = mCharClasses[i];
					if (c == BidiClass.WS || c == BidiClass.ON) {

						byte next = findNonWs(i + 1, eos);

						boolean set = false;
						if (prev == BidiClass.AN || prev == BidiClass.EN) {
							prev = BidiClass.R;
						}
						if (next == BidiClass.AN || next == BidiClass.EN) {
							next = BidiClass.R;
						}
						if ((prev == BidiClass.R || prev == BidiClass.L) || (next == BidiClass.R || next == BidiClass.L)) {
							if (prev == next) {
								// N1. any number of characters that would normally be neutral (WS, B, S, and ON)
								mCharClasses[i] = prev;
								set = true;
							}
						}
						if (!set) {
							// N2. Any remaining neutrals take the embedding direction
							mCharClasses[i] = getEmbeddingDirection();
						}
					}
					prev = mCharClasses[i];
				}
				return prev;
			}

			/**
			 * Even levels give L, odd levels give R.
			 */
			byte getEmbeddingDirection() {
				return mLevel % 2 == 0 ? BidiClass.L : BidiClass.R;
			}

			byte getOppositeDirection() {
				return mLevel % 2 == 0 ? BidiClass.R : BidiClass.L;
			}
			
			/**
			 * Skips only WS and ON; the first other class, BN included, is returned.
			 */
			byte findNonWs(int start, byte eos) {
				for (int i = start; i < mEnd; i++) {
					if (mCharClasses[i] != BidiClass.WS && mCharClasses[i] != BidiClass.ON) {
						return mCharClasses[i];
					}
				}
				return eos;
			}

			/**
			 * Index of the first occurrence of search in [startAt, endPos), or -1.
			 */
			int findClass(int startAt, int endPos, byte search) {
				for (int i=startAt; i < endPos; i++) {
					if (mCharClasses[i] == search) {
						return i;
					}
				}
				return -1;
			}

			/**
			 * Returns preffered as soon as it occurs in [startAt, endPos), otherwise the last L or
			 * R seen, or 0 when none; AL need not be checked after W3.
			 */
			byte findStrongClass(int startAt, int endPos, byte preffered) {
				byte found = 0;
				for (int i=startAt; i < endPos; i++) {
					if (mCharClasses[i] == BidiClass.L || mCharClasses[i] == BidiClass.R) {
						found = mCharClasses[i];
						if (found == preffered) {
							break;
						}
					}
				}
				return found;
			}

			/**
			 * Nearest L or R before endPos, scanning down to startAt; 0 when none.
			 */
			byte findStrongClassBwd(int startAt, int endPos) {
				for (int i=endPos-1; i >= startAt; i--) {
					if (mCharClasses[i] == BidiClass.L || mCharClasses[i] == BidiClass.R) {
						return mCharClasses[i];
					}
				}
				return 0;
			}

			public TextRun(byte level, int start, int end) {
				init(level, start, end);
			}

			/**
			 * Also raises the shared mMaxLevel, so levels given by splitRun count for reversal.
			 */
			public void init(byte level, int start, int end) {
				mLevel = level;
				mStart = start;
				mEnd = end;

				if (level > mMaxLevel) {
					mMaxLevel = level;
				}
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append("L");
				result.append(mLevel);
				result.append(",");
				result.append("<");
				result.append(mStart);
				result.append(",");
				result.append(mEnd);
				result.append(">");
				result.append(",");
				result.append("(");
				for (int i = mStart; i < mEnd; i++) {
					if (i > mStart) {
						result.append(",");
					}
					result.append(mCharClasses[i]);
				}
				result.append(")");
				return result.toString();
			}

			/**
			 * Checks only the entry at mStart, not the first non-BN one.
			 */
			public boolean startsWith(byte charClass) {
				if (mCharClasses[mStart] == charClass) {
					return true;
				}
				return false;
			}

			/**
			 * Looks at the last non-BN class; true only for LRI, RLI or FSI.
			 */
			public boolean endsWithIsolate() {
				for (int i=mEnd-1; i >= 0; i--) {
					switch (mCharClasses[i]) {
						case BidiClass.BN: {
							continue;
						}
						case BidiClass.LRI:
						case BidiClass.RLI:
						case BidiClass.FSI: {
							return true;
						}
						default: {
							return false;
						}
					}
				}
				return false;
			}
			
			/**
			 * Writes at mEnd and grows the array when mLength reaches its length; this requires
			 * the run to be the most recently appended one, whose mEnd equals mLength.
			 */
			void add(byte charClass) {
				if (mLength == mCharClasses.length) {
					grow();
				}
				mCharClasses[mEnd] = charClass;
				mEnd++;
				mLength++;
			}
			
			byte getCharClassAt(int index) {
				return mCharClasses[index];
			}
			
			public byte getLevel() {
				return mLevel;
			}
			
			boolean isEmpty() {
				if (mStart == mEnd) {
					return true;
				}
				return false;
			}
			
			/**
			 * An empty run also counts as BN-only.
			 */
			boolean isBNOnly() {
				for (int i = mStart; i < mEnd; i++) {
					if (mCharClasses[i] != BidiClass.BN) {
						return false;
					}
				}
				return true;
			}
		}
		
		public int getMaxLevel() {
			return mMaxLevel;
		}

		/**
		 * Ranges are contiguous, so merging only extends mEnd; stepping back compares the merged
		 * run with its new neighbour. Example: runs at levels 0, 0, 1 become one level-0 run
		 * followed by the level-1 run.
		 */
		public void prune() {
			for (int i = 0; i < count(); i++) {
				TextRun r = get(i);
				if (r.isEmpty()) {
					remove(i);
					i--;
					continue;
				}
				if (i + 1 < count()) {
					TextRun next = get(i+1);
					if (r.getLevel() == next.getLevel()) {
						r.mEnd = next.mEnd;
						remove(i+1);
						i--;
						continue;
					}
				}
			}
		}
	}

	/**
	 * Directional stack for the explicit rules: each entry holds a level, an override state and an
	 * isolate flag, with counters for pushes that overflowed. Push and pop return true only when
	 * the top entry changed, which is when resolve opens a new run.
	 */
	private static class LevelStack {

		/**
		 * Each pushed level is above the one below and below MAX_DEPTH, so the stack cannot
		 * outgrow MAX_DEPTH+2 entries.
		 */
		byte[] levels = new byte[MAX_DEPTH+2];
		byte[] levelOverride = new byte[MAX_DEPTH+2];
		byte[] levelIsolate = new byte[MAX_DEPTH+2];
		/*
		 isolate overflow: number of over-flowed isolate initiators (LRI,RLI,FSI)
		                   when this count is positive all new embedding (LRE,RLE,LRO,RLO) are also not valid
		 embedding overflow: number of over-flowed embedding initiators (LRE,RLE,LRO,RLO)
		 valid isolate: amount of valid isolate entries (PDI must only match valid isolate entries)
		*/
		int overflowIsolate = 0;
		int overflowEmbedding = 0;
		int validIsolate = 0;
		
		/**
		 * Entries in use; the top is at stackSize-1 and entry 0, the paragraph level, is never
		 * popped.
		 */
		int stackSize;

		LevelStack(byte level) {
			levels[0] = level;
			levelOverride[0] = OVERRIDE_NEUTRAL;
			levelIsolate[0] = FALSE;
			stackSize = 1;
		}
		
		/**
		 * The new level is the next odd level for rtl and the next even level otherwise. Example:
		 * from 0, RLE gives 1 and LRE gives 2; from 1, RLE gives 3. A failed push counts as an
		 * embedding overflow only while no isolate has overflowed.
		 */
		boolean pushEmbedding(boolean rtl, byte override) {
			boolean currentRtl = levels[stackSize-1] % 2 == 1;
			byte newLevel = (byte) ( currentRtl == rtl ? levels[stackSize-1] + 2 : levels[stackSize-1] + 1 );
			if ((overflowIsolate == 0) && (overflowEmbedding == 0) && (newLevel < MAX_DEPTH)) {
				levels[stackSize] = newLevel;
				levelOverride[stackSize] = override;
				levelIsolate[stackSize] = FALSE;
				stackSize++;
				return true;
			}
			if (overflowIsolate == 0) {
				overflowEmbedding++;
			}
			return false;
		}

		/**
		 * With an overflowed isolate pending the PDF is ignored, an overflowed embedding is
		 * matched before any real entry, and an isolate entry or the base entry is never popped
		 * here.
		 */
		boolean popEmbedding() {
			if (overflowIsolate == 0) {
				if (overflowEmbedding > 0) {
					overflowEmbedding--;
				}
				else if ((peekIsolate() == FALSE) && (stackSize > 1)) {
					stackSize--;
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Same level computation as pushEmbedding, but the entry is flagged as an isolate and has
		 * no override; a failure raises the isolate overflow count, which blocks all pushes until
		 * matched.
		 */
		boolean pushIsolate(boolean rtl) {
			boolean currentRtl = levels[stackSize-1] % 2 == 1;
			byte newLevel = (byte) ( currentRtl == rtl ? levels[stackSize-1] + 2 : levels[stackSize-1] + 1 );
			if ((overflowIsolate == 0) && (overflowEmbedding == 0) && (newLevel < MAX_DEPTH)) {
				levels[stackSize] = newLevel;
				levelOverride[stackSize] = OVERRIDE_NEUTRAL;
				levelIsolate[stackSize] = TRUE;
				stackSize++;
				validIsolate++;
				return true;
			}
			overflowIsolate++;
			return false;
		}

		/**
		 * Matches an overflowed isolate first; otherwise, with a valid isolate open, clears
		 * embedding overflow and pops every embedding above the nearest isolate entry and that
		 * entry too. A PDI with no open isolate changes nothing.
		 */
		boolean popIsolate() {
			if (overflowIsolate > 0) {
				overflowIsolate--;
			}
			else if (validIsolate > 0) {
				overflowEmbedding = 0;
				while (peekIsolate() == FALSE) {
					stackSize--;
				}
				stackSize--;
				validIsolate--;
				return true;
			}
			return false;
		}

		public byte peekLevel() {
			return levels[stackSize-1];
		}
		
		byte peekIsolate() {
			return levelIsolate[stackSize-1];
		}
		
		/**
		 * Replaces the class with L or R when the top entry comes from LRO or RLO.
		 */
		byte checkOverride(byte current) {
			switch (levelOverride[stackSize-1]) {
			case OVERRIDE_LTR:
				return BidiClass.L;
			case OVERRIDE_RTL:
				return BidiClass.R;
			default:
				break;
			}
			return current;
		}
	}

	/**
	 * The cursor, mCurrent with mOffset as the global offset where that view begins, persists
	 * between calls, so ranges must be passed in ascending order.
	 */
	private static class SplitHandler {

		private final FormatterEventListener mListener;
		private final FontMetricsManager mFontManager;
		private final List<ContentView> mContent;
		
		private int mCurrent;
		private int mOffset;
		
		public SplitHandler(FormatterEventListener listener, FontMetricsManager fontMetrics, List<ContentView> content) {
			mListener = listener;
			mFontManager = fontMetrics;
			mContent = content;
		}

		/**
		 * Views wholly before from are skipped and the walk stops at a view starting at or after
		 * to. The code treats the view returned by split as the leading piece and inserts it
		 * before the current one.
		 */
		public void setDirection(int from, int to, Direction dir) throws BidiException, MissingFontException {

			while (mCurrent < mContent.size()) {
				ContentView view = mContent.get(mCurrent);
				int start = mOffset;
				int end = start + view.length(false);
				if (end <= from) {
					mOffset = end;
					mCurrent++;
					continue;
				}
				if (start >= to) {
					// finish
					return;
				}

				if (view.getDirection() != dir) {

					// The range starts inside this view: the leading piece keeps its old
					// direction, and the current view, now starting at from, takes dir.
					if (start < from) {
						ContentView added = view.split(mListener, mFontManager, from-mOffset);

						mContent.add(mCurrent, added);

						mCurrent++;

						mOffset = from;
					}
					else if (to < end) {
						// The range ends inside this view: the leading piece up to to is inserted
						// and given dir, and the cursor stays on it; the tail keeps its old
						// direction.
						view = view.split(mListener, mFontManager, to-mOffset);

						mContent.add(mCurrent, view);
						
						end = to;
					}

					view.setDirection(dir);
				}
				
				// Stop on the view holding the end of the range without advancing, since the next
				// range may start in it.
				if (to <= end) {
					// last view
					break;
				}

				mOffset = end;
				mCurrent++;
			}
		}
		
	}
	
	/**
	 * Reverses a range of global offsets one line at a time: it reverses the affected children of
	 * each parent line, the matching slice of mContent, and the characters within each view. The
	 * cursor persists across calls, so ranges within one level must come in ascending order.
	 */
	private static class ReverseHandler {

		private final List<ContentView> mContent;
		private final FontMetricsManager mFontManager;
		private final BoundariesRegister mBoundaries;
		private final FormatterEventListener mListener;
		
		private int mCurrent;
		private int mOffset;
		
		public ReverseHandler(FormatterEventListener listener, FontMetricsManager fontMetrics, BoundariesRegister boundaries, List<ContentView> content) {
			mListener = listener;
			mFontManager = fontMetrics;
			mBoundaries = boundaries;
			mContent = content;
		}

		/**
		 * lineFrom and lineTo are a half-open child index range in the current line, lineStart is
		 * the list index of its first view, and partialFrom is the offset in the first view where
		 * the range starts.
		 */
		public void reverse(int from, int to) throws BidiException, MissingFontException {

			int lineFrom = -1, lineTo = -1, lineStart = -1;
			int partialFrom = 0;

			BoxView line = null;
			ContentView view;

			try {
				while (mCurrent < mContent.size()) {
					view = mContent.get(mCurrent);
					int start = mOffset;
					int end = start + view.length(false);
					if (end <= from) {
						mOffset = end;
						mCurrent++;
						continue;
					}
					if (start >= to) {
						// finish without updating rest
						return;
					}

					// The first overlapping view fixes the line; a range starting mid-view is not
					// split yet.
					if (line == null) {
						// first view
						
						line = (BoxView) view.getParent();
						lineFrom = line.getChildIndex(view);
						lineTo = lineFrom;

						partialFrom = from - start;
						
						lineStart = mCurrent;
					}
					else if (view.getParent() != line) {
						// next line
						
						line.reverse(lineFrom, lineTo, mBoundaries);
						// The finished line's children and list slice are reversed before the next
						// line starts, so views are reordered only within their own line.
						reverseContent(lineStart, mCurrent);
						
						line = (BoxView) view.getParent();
						lineFrom = line.getChildIndex(view);
						lineTo = lineFrom;

						lineStart = mCurrent;
					}
					else {
						// next view of the same line
						
						// if the first view is a partial continue
						if (partialFrom > 0) {
							// A partial first view is split only once a second view on the same
							// line is reached; the leading piece, outside the range, is inserted
							// before it and all indices shift by one to exclude it.
							ContentView child = (ContentView) line.getChild(lineFrom);
							ContentView added = child.split(mListener, mFontManager, partialFrom);

							mContent.add(lineStart, added);

							lineStart++;
							lineFrom++;
							lineTo++;

							mCurrent++;

							partialFrom = 0;
						}

						// The range ends inside this view: the leading piece up to to is inserted
						// and reversed, and the tail is left for later.
						if (to < end) {
							view = view.split(mListener, mFontManager, to-mOffset);

							mContent.add(mCurrent, view);
							
							end = to;
						}
					}

					// start equals mOffset here, so the local bounds are from-mOffset clipped at 0
					// and to-mOffset clipped at the view length.
					view.reverse(Math.max(start - mOffset, from - mOffset), Math.min(end - mOffset, to - mOffset), mBoundaries);
					
					// One more child of the line now lies inside the range.
					lineTo++;

					// Only the first view of a line can still extend past to here, because later
					// views were split above; the cursor stays on it.
					if (to < end) {
						// last view
						break;
					}

					mOffset = end;
					mCurrent++;

					if (to == end) {
						break;
					}
				}
			}
			finally {
				// Reverses the last line on every exit, including the early return and exceptions,
				// so each line whose views were reversed also has its child order and list slice
				// reversed.
				if (line != null) {
					line.reverse(lineFrom, lineTo, mBoundaries);
					reverseContent(lineStart, mCurrent);
				}
			}
		}

		/**
		 * Swaps entries pairwise from both ends of the half-open range [from, to).
		 */
		private void reverseContent(int from, int to) {
			int i=from, k=to-1;
			while (i<to) {
				if (i >= k) {
					return;
				}

				ContentView first = mContent.get(i);
				ContentView last = mContent.get(k);

				mContent.set(i, last);
				mContent.set(k, first);
				
				i++;
				k--;
			}
		}
	}
	
	/**
	 * Handler for mirroring brackets.<p>
	 * L4: Mirror all characters that are in a right-to-left segment
	 */
	private static class MirrorHandler {

		private final List<ContentView> mContent;
		
		private int mCurrent;
		private int mOffset;
		
		public MirrorHandler(List<ContentView> content) {
			mContent = content;
		}

		/**
		 * Uses the same ascending cursor walk as SplitHandler, changing only TextView content.
		 * Each character in the overlap is replaced by its bracket partner, a zero result meaning
		 * none, and the text is written back only if something changed.
		 */
		public void mirror(int from, int to) throws BidiException, MissingFontException {

			while (mCurrent < mContent.size()) {
				ContentView view = mContent.get(mCurrent);
				int start = mOffset;
				int end = start + view.length(false);
				if (end <= from) {
					mOffset = end;
					mCurrent++;
					continue;
				}
				if (start >= to) {
					// finish
					return;
				}

				if (view instanceof TextView) {
					
					String text = view.getValue(false);
					StringBuilder modified = null;
					
					for (int i = Math.max(from, start) - mOffset; i < Math.min(end, to) - mOffset; i++) {
						char c = text.charAt(i);
						char mirror = BracketPairs.findBracketPair(c);
						if (mirror != 0) {
							if (modified == null) {
								modified = new StringBuilder(text);
							}
							modified.setCharAt(i, mirror);
						}
					}
					if (modified != null) {
						((TextView) view).setValue(modified.toString());
					}
				}
				
				// Stop without advancing so the next range can start in this view.
				if (to <= end) {
					// last view
					break;
				}

				mOffset = end;
				mCurrent++;
			}
		}
	}
}
