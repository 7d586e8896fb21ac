/*
 * Records a stream of PCL, HP-GL and PJL parse events so that the state in force at any point can
 * be replayed to another handler. Each PCL command, HP-GL command or text run becomes one
 * RawCommandInSequence, filed under one or more group keys. In each group it either starts a new
 * sequence, replacing earlier state, or extends the current one, and it is linked to the latest
 * non-empty sequences of the groups it depends on. PJL commands are kept in a separate list.
 * writePendingCommands emits a UEL with the PJL, then a reset, then the recorded commands whose
 * isUsed returns true, in arrival order.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.recorder.PCLRawItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PCLStateHolder implements PCLRawHandler {

	/**
	 * Starts true and is set again by a printer reset, so the next writePendingCommands emits the
	 * "E" command before anything else; only resetState clears it.
	 */
	private boolean mReset = true;
	/**
	 * Starts true and is set again by universalExitLanguage; while set, writePendingCommands first
	 * emits a UEL and the stored PJL commands.
	 */
	private boolean mUEL = true;

	/**
	 * Kept apart from the PCL state: a printer reset and resetState leave this list alone, and
	 * only a UEL clears it.
	 */
	private final List<PCLRawItem> mPJLCommands = new ArrayList<>();

	/**
	 * Every recorded command, in arrival order; output order comes from this list, not from the
	 * group map.
	 */
	private final List<RawCommandInSequence> mCommands = new ArrayList<>();
	/**
	 * Keys are of mixed types: PCLCommandName constants, PCLCommandGroup constants, HP-GL mnemonic
	 * strings such as "RO", and raw PCL group strings. Two commands share a sequence only when
	 * their keys are equal.
	 */
	private final Map<Object, PCLStateSequenceManager> mSequences = new LinkedHashMap<>();

	/**
	 * Counts only PCL/HP-GL/text commands; stored PJL commands do not make the holder non-empty.
	 */
	public boolean isEmpty() {
		return mCommands.isEmpty();
	}

	/**
	 * Sorts each PCL command into groups by its name. Commands of one kind that replace earlier
	 * state restart a group; commands that add to state append to one. Names with no case here are
	 * not recorded at all.
	 */
	@Override
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
		PCLCommandName command = PCLCommandName.fromRaw(group, termination);
		switch (command) {
			// Discards all recorded PCL state but keeps the PJL list, and marks that the replay
			// must begin with a reset.
			case PRINTER_RESET: {
				mCommands.clear();
				mSequences.clear();
				mReset = true;
			} break;

			// Clearing the margins replaces any earlier left or right margin, so it restarts those
			// two name keys rather than a key of its own.
			case CLEAR_HORIZONTAL_MARGINS: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandName.LEFT_MARGIN, PCLCommandName.RIGHT_MARGIN).build();
			} break;

			// Palette and colour setup accumulate: each appends to the current PALETTE sequence,
			// so earlier palette commands stay in it.
			case MONOCHROME_PRINT_MODE:
			case PUSH_POP_PALETTE:
			case PALETTE_CONTROL_ID:
			case PALETTE_CONTROL:
			case CONFIGURE_IMAGE_DATA:
			case COLOR_COMPONENT_ONE:
			case COLOR_COMPONENT_TWO:
			case COLOR_COMPONENT_THREE:
			case ASSIGN_COLOR_INDEX:
			case COLOR_LOOKUP_TABLES:
			case RENDER_ALGORITHM:
			case GAMMA_CORRECTION:
			case SIMPLE_COLOR:
			case DOWNLOAD_DITHER_MATRIX:
			case VIEWING_ILLUMINANT: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						appendGroups(PCLCommandGroup.PALETTE).build();
			} break;

			// Each of these restarts a sequence under its own name, so a later command of the same
			// name replaces the earlier one.
			case SIMPLEX_DUPLEX_PRINT:
			case LEFT_OFFSET_REGISTRATION:
			case TOP_OFFSET_REGISTRATION:
			case PAGE_SIZE:
			case PAGE_LENGTH:
			case PAPER_SOURCE:
			case DUPLEX_PAGE_SIDE_SELECTION:
			case UNIT_OF_MEASURE:
			case LINE_TERMINATION: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command).build();
			} break;

			// Orientation also restarts HPGL_INPUT_P1_AND_P2, so earlier IP/IR scaling points are
			// superseded.
			case PAGE_ORIENTATION: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2).build();
			} break;

			case TOP_MARGIN:
			case VERTICAL_MOTION_INDEX:
			case LINE_SPACING:
			case TEXT_LENGTH:
			case PERFORATION_SKIP:
			case PRINT_DIRECTION:
			case LEFT_MARGIN:
			case RIGHT_MARGIN:
			case CHARACTER_TEXT_PATH_DIRECTION:
			case TEXT_PARSING_METHOD:
			case HORIZONTAL_MOTION_INDEX:
			case SOURCE_TRANSPARENCY_MODE:
			case PATTERN_TRANSPARENCY_MODE:
			case RASTER_GRAPHICS_RESOLUTION:
			case DESTINATION_RASTER_WIDTH:
			case DESTINATION_RASTER_HEIGHT:
			case RASTER_GRAPHICS_PRESENTATION_MODE:
			case SOURCE_RASTER_HEIGHT:
			case SOURCE_RASTER_WIDTH:
			case COMPRESSION_METHOD: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command).build();
			} break;

			// A value starting with + or - is a relative move and is appended after the last
			// absolute one; any other value, null included, starts a new sequence. Example: "100",
			// then "+20", then "-5" form one sequence; a later "300" starts a new one.
			case HORIZONTAL_CURSOR_POSITIONING_COLUMNS:
			case HORIZONTAL_CURSOR_POSITIONING_DECIPOINTS:
			case HORIZONTAL_CURSOR_POSITIONING_PCL_UNITS: {
				if (value != null && (value.startsWith("+") || value.startsWith("-"))) {
					pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
							appendGroups(PCLCommandGroup.HOR_CURSOR_POS).build();
				} else {
					pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
							restartGroups(PCLCommandGroup.HOR_CURSOR_POS).build();
				}
			} break;

			case VERTICAL_CURSOR_POSITIONING_ROWS:
			case VERTICAL_CURSOR_POSITIONING_DECIPOINTS:
			case VERTICAL_CURSOR_POSITIONING_PCL_UNITS: {
				if (value != null && (value.startsWith("+") || value.startsWith("-"))) {
					pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
							appendGroups(PCLCommandGroup.VER_CURSOR_POS).build();
				} else {
					pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
							restartGroups(PCLCommandGroup.VER_CURSOR_POS).build();
				}
			} break;

			// Filed under the raw group string, not a PCLCommandName, so its key differs from
			// those of name-keyed commands; it depends on the current cursor position sequences.
			case SET_PATTERN_REFERENCE_POINT: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						appendGroups(group).
						dependencyGroups(PCLCommandGroup.HOR_CURSOR_POS, PCLCommandGroup.VER_CURSOR_POS).build();
			} break;

			case SYMBOL_SET:
			case FONT_SELECTION_BY_ID:
			case SELECT_DEFAULT_FONT:
			case SPACING:
			case PITCH:
			case HEIGHT:
			case STYLE:
			case STROKE_WEIGHT:
			case TYPEFACE_SELECTION:
			case TRANSPARENT_PRINT_DATA:
			case UNDERLINE:
			case UNDERLINE_OFF: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command).build();
			} break;

			// Font and symbol set downloads all append to FONTS, so every download stays in one
			// growing sequence.
			case FONT_DESCRIPTOR:
			case CHARACTER_DESCRIPTOR_DATA:
			case FONT_ID:
			case FONT_CONTROL:
			case SYMBOL_SET_ID_CODE:
			case SYMBOL_SET_CONTROL:
			case CHARACTER_CODE:
			case ALPHANUMERIC_ID:
			case DEFINE_SYMBOL_SET: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						appendGroups(PCLCommandGroup.FONTS).build();
			} break;

			case HORIZONTAL_RECTANGLE_SIZE_DECIPOINTS:
			case HORIZONTAL_RECTANGLE_SIZE_PCL_UNITS: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandGroup.HOR_RECTANGLE_SIZE).build();
			} break;

			case VERTICAL_RECTANGLE_SIZE_DECIPOINTS:
			case VERTICAL_RECTANGLE_SIZE_PCL_UNITS: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandGroup.VER_RECTANGLE_SIZE).build();
			} break;

			case PATTERN_ID: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandName.PATTERN_ID).build();
			} break;

			// Pattern data appends to USER_DEFINED_PATTERNS and is linked to the latest PATTERN_ID
			// sequence.
			case USER_DEFINED_PATTERN:
			case PATTERN_CONTROL: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						appendGroups(PCLCommandGroup.USER_DEFINED_PATTERNS).
						dependencyGroups(PCLCommandName.PATTERN_ID).build();
			} break;

			case HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS:
			case VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2).build();
			} break;

			// Depends on the cursor groups, the top margin and the HP-GL "RO" key, which the HP-GL
			// RO and IN commands fill.
			case PICTURE_FRAME_ANCHOR_POINT: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2).
						dependencyGroups(PCLCommandGroup.HOR_CURSOR_POS, PCLCommandGroup.VER_CURSOR_POS,
								PCLCommandName.TOP_MARGIN, "RO").build();
			} break;

			case HPGL_PLOT_HORIZONTAL_SIZE:
			case HPGL_PLOT_VERTICAL_SIZE: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(command).build();
			} break;

			// Selecting a pattern restarts PATTERN and links to the latest PATTERN_ID sequence.
			case SELECT_CURRENT_PATTERN: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandGroup.PATTERN).
						dependencyGroups(PCLCommandName.PATTERN_ID).build();
			} break;

			// Linked to the PALETTE sequence, since the colour index refers to it.
			case FOREGROUND_COLOR: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandName.FOREGROUND_COLOR).
						dependencyGroups(PCLCommandGroup.PALETTE).build();
			} break;

			// Shares MERGE_CONTROL with HP-GL MC and IN, so whichever comes last starts the
			// current sequence.
			case LOGICAL_OPERATION: {
				pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).
						restartGroups(PCLCommandGroup.MERGE_CONTROL).build();
			} break;
		}
	}

	/**
	 * Sorts HP-GL commands by mnemonic string; unlisted mnemonics are not recorded.
	 */
	@Override
	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
		switch (mnemonic) {
			// IN restarts merge control, rotation and the P1/P2 scaling group, and appends to
			// PALETTE.
			case "IN": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.MERGE_CONTROL, "RO", PCLCommandGroup.HPGL_INPUT_P1_AND_P2).
						appendGroups(PCLCommandGroup.PALETTE).build();
			} break;

			case "AC":
			case "CF":
			case "FT":
			case "TR": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(mnemonic).build();
			} break;

			case "FI":
			case "FN":
			case "SA":
			case "SS": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(mnemonic).build();
			} break;

			// SD and AD append under their own mnemonic instead of restarting.
			case "SD":
			case "AD": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(mnemonic).build();
			} break;

			case "LA":
			case "LT": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(mnemonic).build();
			} break;

			case "IW":
			case "DT":
			case "DV":
			case "PP":
			case "RO":
			case "SC": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(mnemonic).build();
			} break;

			case "WU": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(mnemonic).build();
			} break;

			case "NP":
			case "PC":
			case "SP": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(PCLCommandGroup.PALETTE).build();
			} break;

			case "UL": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(mnemonic).build();
			} break;

			// Absolute moves restart HPGL_CURSOR and relative PR moves append to it; both link to
			// the latest "SC" scaling sequence.
			case "PA": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.HPGL_CURSOR).
						dependencyGroups("SC").build();
			} break;

			case "PR": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(PCLCommandGroup.HPGL_CURSOR).
						dependencyGroups("SC").build();
			} break;

			// The order of the builder calls does not matter; build reads all three arrays
			// together.
			case "PW": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						dependencyGroups("WU").
						restartGroups(mnemonic).build();
			} break;

			case "RF": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(mnemonic).build();
			} break;

			case "DR":
			case "DI": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.HPGL_LABEL_DIRECTION).build();
			} break;

			// Pen up and down accumulate; onPageEnd restarts this group.
			case "PU":
			case "PD": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						appendGroups(PCLCommandGroup.HPGL_SEMI_DRAWING_COMMANDS).build();
			} break;

			// Scaling points link to rotation and to the three picture frame commands that set the
			// frame they refer to.
			case "IP":
			case "IR": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.HPGL_INPUT_P1_AND_P2).
						dependencyGroups("RO",
								PCLCommandName.HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS,
								PCLCommandName.VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS,
								PCLCommandName.PICTURE_FRAME_ANCHOR_POINT).build();
			} break;

			case "SR":
			case "SI": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.HPGL_CHARACTER_SIZE).build();
			} break;

			case "MC": {
				pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).
						restartGroups(PCLCommandGroup.MERGE_CONTROL).build();
			} break;
		}
	}

	/**
	 * Text appends to RAW_TEXT and links to the cursor, motion index and font selection sequences
	 * in force when it arrives.
	 */
	@Override
	public void pclRawText(byte[] data) throws IOException {
		pendingCommand(new PCLRawItem.PCLRawText(data)).
				appendGroups(PCLCommandGroup.RAW_TEXT).
				dependencyGroups(PCLCommandGroup.HOR_CURSOR_POS,
						PCLCommandGroup.VER_CURSOR_POS,
						PCLCommandName.VERTICAL_MOTION_INDEX,
						PCLCommandName.HORIZONTAL_MOTION_INDEX,
						PCLCommandName.SYMBOL_SET,
						PCLCommandName.SPACING,
						PCLCommandName.PITCH,
						PCLCommandName.HEIGHT,
						PCLCommandName.STYLE,
						PCLCommandName.STROKE_WEIGHT,
						PCLCommandName.TYPEFACE_SELECTION,
						PCLCommandName.FONT_SELECTION_BY_ID,
						PCLCommandName.SELECT_DEFAULT_FONT).build();
	}

	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException {
		mPJLCommands.add(new PCLRawItem.PJLCommand(command, words, commandModifier, modifierValue, options));
	}

	@Override
	public void rawBytes(byte[] data) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	/**
	 * Clears PJL as well as PCL state; mReset is left as it is.
	 */
	@Override
	public void universalExitLanguage() throws IOException {
		mCommands.clear();
		mSequences.clear();
		mPJLCommands.clear();
		mUEL = true;
	}

	@Override
	public void eof() throws IOException {
		// do nothing.
	}

	/**
	 * Starts a fluent PendingCommand; nothing is recorded until build is called.
	 */
	private PendingCommand pendingCommand(PCLRawItem command) {
		return new PendingCommand(command);
	}

	/**
	 * Throws if the command would land in no group. Dependencies are gathered before the command
	 * is filed, so a command always links to sequences that existed before it, and empty sequences
	 * are dropped.
	 */
	private void pendingCommand(PCLRawItem command, Object[] appendGroups, Object[] restartGroups, Object[] dependencyGroups) {
		if (appendGroups.length + restartGroups.length == 0) {
			throw new IllegalArgumentException();
		}

		// getSequenceManager creates a manager for a dependency key that is not there yet, so this
		// lookup may add map entries.
		final PCLStateSequence[] dependencies = Arrays.stream(dependencyGroups).
				map(this::getSequenceManager).
				map(PCLStateSequenceManager::getLastSequence).
				filter(s -> !s.isEmpty()).toArray(PCLStateSequence[]::new);

		// One object is shared by all of its groups, so it is listed once in mCommands and has a
		// single isUsed state.
		final RawCommandInSequence seqCommand = new RawCommandInSequence(command);
		for (Object group : appendGroups) {
			PCLStateSequenceManager sequenceManager = getSequenceManager(group);
			sequenceManager.appendLastSequence(seqCommand, dependencies);
		}

		for (Object group : restartGroups) {
			PCLStateSequenceManager sequenceManager = getSequenceManager(group);
			sequenceManager.startNewSequence(seqCommand, dependencies);
		}

		mCommands.add(seqCommand);
	}

	/**
	 * Creates and stores a manager on first use of a key, so callers never get null.
	 */
	private PCLStateSequenceManager getSequenceManager(Object group) {
		PCLStateSequenceManager sequenceManager = mSequences.get(group);
		if (sequenceManager == null) {
			sequenceManager = new PCLStateSequenceManager();
			mSequences.put(group, sequenceManager);
		}

		return sequenceManager;
	}

	/**
	 * Replays the stored PJL commands in order with a fresh item context.
	 */
	public void writePJL(PCLRawHandler handler) throws IOException {
		PCLRawItem.PCLRawItemContext context = new PCLRawItem.PCLRawItemContext();
		for (PCLRawItem pjlCommand : mPJLCommands) {
			pjlCommand.run(handler, context);
		}
	}

	/**
	 * Output order is UEL plus PJL (when mUEL is set), then the reset (when mReset is set), then
	 * the used commands.
	 */
	public void writePendingCommands(PCLRawHandler handler) throws IOException {
		if (mUEL) {
			handler.universalExitLanguage();
			writePJL(handler);
		}

		if (mReset) {
			handler.pclCommand("E", null, (char)0, null);
		}

		// One context is shared by all commands of this write and is new for each call.
		PCLRawItem.PCLRawItemContext rawItemContext = new PCLRawItem.PCLRawItemContext();
		for (RawCommandInSequence command : mCommands) {
			if (command.isUsed()) {
				command.write(handler, rawItemContext);
			}
		}
	}

	/**
	 * Clears the PCL state and both flags but keeps PJL, so a later write emits only commands
	 * recorded afterwards, with no UEL or reset unless new ones arrive.
	 */
	public void resetState() {
		mReset = false;
		mUEL = false;
		mCommands.clear();
		mSequences.clear();
	}

	/**
	 * Calls restart only on the text and HP-GL drawing managers, if they exist; other groups, such
	 * as fonts and cursor position, carry over to the next page.
	 */
	void onPageEnd() {
		PCLStateSequenceManager rawTextSeq = mSequences.get(PCLCommandGroup.RAW_TEXT);
		if (rawTextSeq != null) {
			rawTextSeq.restart();
		}

		PCLStateSequenceManager hpglSeq = mSequences.get(PCLCommandGroup.HPGL_SEMI_DRAWING_COMMANDS);
		if (hpglSeq != null) {
			hpglSeq.restart();
		}
	}

	/**
	 * Group keys for state that several command names share; they sit in the same map as name and
	 * mnemonic keys.
	 */
	enum PCLCommandGroup {
		RAW_TEXT,
		HPGL_SEMI_DRAWING_COMMANDS,
		HOR_CURSOR_POS,
		VER_CURSOR_POS,
		HPGL_CURSOR,
		HOR_RECTANGLE_SIZE,
		VER_RECTANGLE_SIZE,
		MERGE_CONTROL,
		PALETTE,
		FONTS,
		PATTERN,
		USER_DEFINED_PATTERNS,
		HPGL_LABEL_DIRECTION,
		HPGL_CHARACTER_SIZE,
		HPGL_FONT_SET_KEY,
		HPGL_INPUT_P1_AND_P2,
	}

	/**
	 * Each setter replaces its array rather than adding to it; groups that are never set stay
	 * empty.
	 */
	private class PendingCommand {
		private PCLRawItem mCommand;
		private Object[] mAppendGroups = new Object[0];
		private Object[] mRestartGroups = new Object[0];
		private Object[] mDependencyGroups = new Object[0];

		private PendingCommand(PCLRawItem command) {
			this.mCommand = command;
		}

		PendingCommand appendGroups(Object... appendGroups) {
			this.mAppendGroups = appendGroups;
			return this;
		}

		PendingCommand restartGroups(Object... restartGroups) {
			this.mRestartGroups = restartGroups;
			return this;
		}

		PendingCommand dependencyGroups(Object... dependencyGroups) {
			this.mDependencyGroups = dependencyGroups;
			return this;
		}

		void build() {
			pendingCommand(mCommand, mAppendGroups, mRestartGroups, mDependencyGroups);
		}
	}
}
