/*
 * Records the state-setting commands of an incoming PCL, HP-GL/2 and PJL stream so that the state
 * still in force can be written out again later. Each PCL or HP-GL command is wrapped once in a
 * RawCommandInSequence and filed under one or more key objects, each owned by a
 * PCLStateSequenceManager. A restart key begins a new sequence, and the old one is dropped unless
 * something still uses it. An append key extends the current sequence. A dependency key keeps its
 * current sequence alive as long as the new one is used. writePendingCommands writes, in arrival
 * order, only the commands that some sequence still holds.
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
     * Shared keys, so that several related commands replace one another, e.g. the three horizontal
     * cursor units all restart HOR_CURSOR_POS.
     */
    enum PCLCommandGroup {
        RAW_TEXT,
        HPGL_SEMI_DRAWING_COMMANDS,
        HOR_CURSOR_POS, VER_CURSOR_POS,
        HPGL_CURSOR,
        HOR_RECTANGLE_SIZE, VER_RECTANGLE_SIZE,
        MERGE_CONTROL,
        PALETTE,
        FONTS,
        PATTERN,
        USER_DEFINED_PATTERNS,
        HPGL_LABEL_DIRECTION, HPGL_CHARACTER_SIZE,
        HPGL_FONT_SET_KEY,
        HPGL_INPUT_P1_AND_P2
    }

    /**
     * Starts true and is cleared only by resetState, then set again by PRINTER_RESET; while true,
     * writePendingCommands writes a reset command before the recorded ones.
     */
    private boolean mReset = true;
    /**
     * Same pattern as mReset, but makes the output begin with a UEL followed by the recorded PJL
     * commands.
     */
    private boolean mUEL = true;
    /**
     * PJL is kept outside the sequence graph: printer reset, restarts and resetState leave it
     * alone, and only universalExitLanguage clears it.
     */
    private final List<PCLRawItem> mPJLCommands = new ArrayList<>();
    /**
     * Every recorded command in arrival order, including ones no sequence holds any more; writing
     * filters by isUsed, so relative order is preserved.
     */
    private final List<RawCommandInSequence> mCommands = new ArrayList<>();
    /**
     * Keys are matched by equals, so a PCLCommandGroup, a PCLCommandName and a String mnemonic are
     * distinct keys even when they share a name.
     */
    private final Map<Object, PCLStateSequenceManager> mSequences = new LinkedHashMap<>();

    public PCLStateHolder() {
    }

    /**
     * Counts recorded commands whether or not they are still used, and ignores PJL.
     */
    public boolean isEmpty() {
        return mCommands.isEmpty();
    }

    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        // Any command not matched below reaches default and is not recorded, so it is never
        // replayed.
        PCLCommandName command = PCLCommandName.fromRaw(group, termination);
        switch (command) {
            // A printer reset voids all earlier PCL state, so everything recorded is discarded and
            // the next write starts with a reset; PJL is kept.
            case PRINTER_RESET:
                mCommands.clear();
                mSequences.clear();
                mReset = true;
                break;

            case HORIZONTAL_CURSOR_POSITIONING_DECIPOINTS:
            case HORIZONTAL_CURSOR_POSITIONING_PCL_UNITS:
            case HORIZONTAL_CURSOR_POSITIONING_COLUMNS:
                // A signed value moves relative to the current position, so "+120" extends the
                // current sequence. "720" or a null value sets an absolute position and starts a
                // new sequence, letting earlier moves be dropped.
                if (value != null && (value.startsWith("+") || value.startsWith("-"))) {
                    pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).appendGroups(PCLCommandGroup.HOR_CURSOR_POS)
                            .build();
                } else {
                    pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(PCLCommandGroup.HOR_CURSOR_POS)
                            .build();
                }
                break;
            case VERTICAL_CURSOR_POSITIONING_DECIPOINTS:
            case VERTICAL_CURSOR_POSITIONING_PCL_UNITS:
            case VERTICAL_CURSOR_POSITIONING_ROWS:
                // Same relative-versus-absolute rule as the horizontal case, on the vertical key.
                if (value != null && (value.startsWith("+") || value.startsWith("-"))) {
                    pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).appendGroups(PCLCommandGroup.VER_CURSOR_POS)
                            .build();
                } else {
                    pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(PCLCommandGroup.VER_CURSOR_POS)
                            .build();
                }
                break;
            // Shares MERGE_CONTROL with HP-GL MC and IN, so whichever of them came last replaces
            // the others.
            case LOGICAL_OPERATION:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandGroup.MERGE_CONTROL).build();
                break;

            // No case here restarts PALETTE; HP-GL IN, SP, PC and NP only append to it. These
            // commands therefore stay until the map is cleared by reset, UEL or resetState.
            case PUSH_POP_PALETTE:
            case PALETTE_CONTROL_ID:
            case PALETTE_CONTROL:
            case COLOR_COMPONENT_ONE:
            case COLOR_COMPONENT_TWO:
            case COLOR_COMPONENT_THREE:
            case ASSIGN_COLOR_INDEX:
            case SIMPLE_COLOR:
            case CONFIGURE_IMAGE_DATA:
            case GAMMA_CORRECTION:
            case VIEWING_ILLUMINANT:
            case COLOR_LOOKUP_TABLES:
            case DOWNLOAD_DITHER_MATRIX:
            case RENDER_ALGORITHM:
            case MONOCHROME_PRINT_MODE:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).appendGroups(PCLCommandGroup.PALETTE)
                        .build();
                break;

            case FOREGROUND_COLOR:
                // The foreground color depends on the current palette.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandName.FOREGROUND_COLOR).dependencyGroups(PCLCommandGroup.PALETTE).build();
                break;


            // Each attribute restarts its own command-name key, so only its latest value is kept
            // unless earlier text still depends on an older one.
            case SYMBOL_SET:
            case SPACING:
            case PITCH:
            case HEIGHT:
            case STYLE:
            case STROKE_WEIGHT:
            case TYPEFACE_SELECTION:
            case FONT_SELECTION_BY_ID:
            case SELECT_DEFAULT_FONT:
            case TRANSPARENT_PRINT_DATA:
            case UNDERLINE:
            case UNDERLINE_OFF:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(command).build();
                break;
            // Font and symbol set downloads accumulate in FONTS; no case restarts that key, so
            // they are kept until the map is cleared.
            case FONT_ID:
            case FONT_CONTROL:
            case ALPHANUMERIC_ID:
            case SYMBOL_SET_ID_CODE:
            case DEFINE_SYMBOL_SET:
            case SYMBOL_SET_CONTROL:
            case FONT_DESCRIPTOR:
            case CHARACTER_CODE:
            case CHARACTER_DESCRIPTOR_DATA:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .appendGroups(PCLCommandGroup.FONTS).build();
                break;

            case PATTERN_ID:
                // Pattern/Shading
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(PCLCommandName.PATTERN_ID).build();
                break;
            // Depends on the current PATTERN_ID sequence, so the ID command stays written as long
            // as this selection is current.
            case SELECT_CURRENT_PATTERN:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandGroup.PATTERN).dependencyGroups(PCLCommandName.PATTERN_ID).build();
                break;
            case USER_DEFINED_PATTERN:
            case PATTERN_CONTROL:
                // Pattern downloads accumulate and are tied to the pattern ID in force when they
                // arrive.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).appendGroups(PCLCommandGroup.USER_DEFINED_PATTERNS)
                        .dependencyGroups(PCLCommandName.PATTERN_ID).build();
                break;
            case SET_PATTERN_REFERENCE_POINT:
                // Keyed by the raw group string rather than by an enum, and kept alive with the
                // cursor position it refers to.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).appendGroups(group)
                        .dependencyGroups(PCLCommandGroup.HOR_CURSOR_POS, PCLCommandGroup.VER_CURSOR_POS).build();
                break;

            // Raster Graphics
            case PATTERN_TRANSPARENCY_MODE:
            case SOURCE_TRANSPARENCY_MODE:
            case SOURCE_RASTER_WIDTH:
            case SOURCE_RASTER_HEIGHT:
            case RASTER_GRAPHICS_PRESENTATION_MODE:
            case RASTER_GRAPHICS_RESOLUTION:
            case DESTINATION_RASTER_WIDTH:
            case DESTINATION_RASTER_HEIGHT:
            case COMPRESSION_METHOD:
            case PRINT_DIRECTION:
            case CHARACTER_TEXT_PATH_DIRECTION:
            case TEXT_PARSING_METHOD:
            case LEFT_MARGIN:
            case RIGHT_MARGIN:
            case TOP_MARGIN:
            case HORIZONTAL_MOTION_INDEX:
            case VERTICAL_MOTION_INDEX:
            case LINE_SPACING:
            case TEXT_LENGTH:
            case PERFORATION_SKIP:
                // Each restarts the key of its own command name, so a later value of the same
                // command replaces the earlier one.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command)
                        .build();
                break;
            case CLEAR_HORIZONTAL_MARGINS:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandName.LEFT_MARGIN, PCLCommandName.RIGHT_MARGIN).build();
                break;

            case PAGE_ORIENTATION:
                // Also restarts HPGL_INPUT_P1_AND_P2, so an earlier IP or IR is dropped unless
                // something still depends on it.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2)
                        .build();
                break;

            case HORIZONTAL_RECTANGLE_SIZE_DECIPOINTS:
            case HORIZONTAL_RECTANGLE_SIZE_PCL_UNITS:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandGroup.HOR_RECTANGLE_SIZE).build();
                break;
            case VERTICAL_RECTANGLE_SIZE_DECIPOINTS:
            case VERTICAL_RECTANGLE_SIZE_PCL_UNITS:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data))
                        .restartGroups(PCLCommandGroup.VER_RECTANGLE_SIZE).build();
                break;

            case PAGE_LENGTH:
            case PAGE_SIZE:
            case UNIT_OF_MEASURE:
            case LINE_TERMINATION:
            case PAPER_SOURCE:
            case DUPLEX_PAGE_SIDE_SELECTION:
            case SIMPLEX_DUPLEX_PRINT:
            case TOP_OFFSET_REGISTRATION:
            case LEFT_OFFSET_REGISTRATION:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command)
                        .build();
                break;

            case HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS:
            case VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2)
                        .build();
                break;


            case HPGL_PLOT_VERTICAL_SIZE:
            case HPGL_PLOT_HORIZONTAL_SIZE:
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command)
                        .build();
                break;

            case PICTURE_FRAME_ANCHOR_POINT:
                // "RO" here is the same String key used by the HP-GL RO case, which links this PCL
                // command to the HP-GL rotation in force.
                pendingCommand(new PCLRawItem.PCLCommand(group, value, termination, data)).restartGroups(command, PCLCommandGroup.HPGL_INPUT_P1_AND_P2)
                        .dependencyGroups(PCLCommandGroup.HOR_CURSOR_POS, PCLCommandGroup.VER_CURSOR_POS,
                        PCLCommandName.TOP_MARGIN, "RO").build();
                break;

            default:
                break;
        }
    }

    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        // There is no default branch, so mnemonics not listed are silently not recorded.
        switch (mnemonic) {
            case "IN":
                // IN restarts merge control, rotation and P1/P2 in one step, but only appends to
                // PALETTE, so earlier palette setup is kept.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.MERGE_CONTROL, "RO", PCLCommandGroup.HPGL_INPUT_P1_AND_P2)
                                .appendGroups(PCLCommandGroup.PALETTE).build();
                break;
            case "PA":
                // Like the PCL cursor cases: PA restarts the pen position and PR appends to it;
                // both keep the current scaling ("SC") alive.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.HPGL_CURSOR).dependencyGroups("SC").build();
                break;
            case "PR":
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .appendGroups(PCLCommandGroup.HPGL_CURSOR).dependencyGroups("SC").build();
                break;

            case "MC":
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.MERGE_CONTROL).build();
                break;

            // Palette groups.
            case "SP": // Select Pen
            case "PC":
            case "NP": // Number of Pens
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .appendGroups(PCLCommandGroup.PALETTE).build();
                break;

            // Labels
            case "DI": // Absolute Direction
            case "DR": // Relative Direction
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.HPGL_LABEL_DIRECTION).build();
                break;
            case "SI": // Absolute Character Size
            case "SR": // Relative Character Size
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.HPGL_CHARACTER_SIZE).build();
                break;
            case "LA": // Line Attributes
            case "LT": // Line Type
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(mnemonic).build();
                break;
            case "UL": // User Defined Line Type
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .appendGroups(mnemonic).build();
                break;

            case "FT": // Fill Type
            case "TR": // Transparency Mode
            case "AC": // Anchor Corner
            case "CF": // Character Fill Mode
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(mnemonic).build();

                break;
            case "RF": // Raster Fill Definition
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .appendGroups(mnemonic).build();
                break;
            case "SD": // Standard Font Definition
            case "AD": // Alternate Font Definition
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .appendGroups(mnemonic).build();
                break;
            case "FI":
            case "FN":
            case "SS":
            case "SA":
                // Each restarts its own mnemonic key, so only the latest FI, FN, SS or SA is kept.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(mnemonic).build();
                break;

            case "IP": // Input P1 and P2
            case "IR": // Input Relative P1 and P2
                // P1/P2 depend on rotation and the picture frame, so those commands stay written
                // as long as this IP or IR is current.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(PCLCommandGroup.HPGL_INPUT_P1_AND_P2).dependencyGroups("RO",
                        PCLCommandName.HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS, PCLCommandName.VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS,
                        PCLCommandName.PICTURE_FRAME_ANCHOR_POINT).build();
                break;

            case "WU": // Pen Width Unit
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(mnemonic).build();
                break;
            case "PW": // Pen Width
                // Calling dependencyGroups before restartGroups is fine, because build reads all
                // three arrays together.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .dependencyGroups("WU")
                        .restartGroups(mnemonic).build();
                break;
            case "PU": // Pen Up
            case "PD": // Pen Down
                // PU and PD accumulate in one sequence, which only onPageEnd restarts.
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters)).appendGroups(PCLCommandGroup.HPGL_SEMI_DRAWING_COMMANDS)
                        .build();
                break;

            case "RO": // Rotation
            case "SC": // Scale
            case "IW":
            case "PP":
            case "DT":
            case "DV":
                pendingCommand(new PCLRawItem.HPGLCommand(mnemonic, parameters))
                        .restartGroups(mnemonic).build();
                break;
        }
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
        // Each text run keeps alive the cursor, motion index and font selection sequences current
        // when it arrives; since text only appends, those sequences survive until the RAW_TEXT
        // sequence is restarted.
        pendingCommand(new PCLRawItem.PCLRawText(data)).appendGroups(PCLCommandGroup.RAW_TEXT).dependencyGroups(
                // Cursor Move Positions
                PCLCommandGroup.HOR_CURSOR_POS, PCLCommandGroup.VER_CURSOR_POS, PCLCommandName.VERTICAL_MOTION_INDEX,
                PCLCommandName.HORIZONTAL_MOTION_INDEX,

                // Basic Font Selection
                PCLCommandName.SYMBOL_SET, PCLCommandName.SPACING, PCLCommandName.PITCH, PCLCommandName.HEIGHT,
                PCLCommandName.STYLE, PCLCommandName.STROKE_WEIGHT,
                PCLCommandName.TYPEFACE_SELECTION, PCLCommandName.FONT_SELECTION_BY_ID,
                PCLCommandName.SELECT_DEFAULT_FONT).build();
    }

    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String,String> options) throws IOException {
        // Stored as given, without grouping.
        mPJLCommands.add(new PCLRawItem.PJLCommand(command, words, commandModifier, modifierValue, options));
    }

    @Override
    public void rawBytes(byte[] data) throws IOException {
        throw new IllegalStateException("Not implemented yet");
    }

    @Override
    public void universalExitLanguage() throws IOException {
        // A UEL ends the PCL job, so both recorded PCL state and PJL are dropped, and the next
        // write starts with a UEL again.
        mCommands.clear();
        mSequences.clear();
        mPJLCommands.clear();
        mUEL = true;
    }

    @Override
    public void eof() throws IOException {
    }

    /**
     * Fluent collector for one command's keys; each setter replaces its array rather than adding
     * to it, and nothing is recorded until build is called.
     */
    private class PendingCommand {
        private PCLRawItem mCommand;
        private Object[] mAppendGroups = new Object[0];
        private Object[] mRestartGroups = new Object[0];
        private Object[] mDependencyGroups = new Object[0];

        private PendingCommand(PCLRawItem command) {
            mCommand = command;
        }

        PendingCommand appendGroups(Object... appendGroups) {
            mAppendGroups = appendGroups;
            return this;
        }

        PendingCommand restartGroups(Object... restartGroups) {
            mRestartGroups = restartGroups;
            return this;
        }

        PendingCommand dependencyGroups(Object... dependencyGroups) {
            mDependencyGroups = dependencyGroups;
            return this;
        }

        void build() {
            pendingCommand(mCommand, mAppendGroups, mRestartGroups, mDependencyGroups);
        }
    }

    private PendingCommand pendingCommand(PCLRawItem command) {
        return new PendingCommand(command);
    }

    private void pendingCommand(PCLRawItem command, Object[] appendGroups, Object[] restartGroups,
            Object[] dependencyGroups) {
        // A command with only dependency keys would never be registered in any sequence, so it
        // would never be written.
        if (appendGroups.length + restartGroups.length == 0) {
            throw new IllegalArgumentException();
        }
        // Dependencies are taken from each key's current sequence before this command's own
        // restarts run, and empty sequences are skipped; looking up a missing key still creates an
        // empty manager for it.
        PCLStateSequence[] dependencies = Arrays.stream(dependencyGroups)
                .map(this::getSequenceManager)
                .map(PCLStateSequenceManager::getLastSequence)
                .filter(s -> !s.isEmpty())
                .toArray(PCLStateSequence[]::new);

        // One wrapper is shared by all of this command's keys, so it is written once and stays
        // written while any of its sequences is used.
        RawCommandInSequence seqCommand = new RawCommandInSequence(command);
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
     * Creates a manager on first use, so any key object works without prior registration.
     */
    private PCLStateSequenceManager getSequenceManager(Object group) {
        PCLStateSequenceManager sequenceManager = mSequences.get(group);
        if (sequenceManager == null) {
            sequenceManager = new PCLStateSequenceManager();
            mSequences.put(group, sequenceManager);
        }
        return sequenceManager;
    }

    public void writePJL(PCLRawHandler handler) throws IOException {
        // A fresh context is used for the PJL replay, separate from the one writePendingCommands
        // uses for PCL.
        PCLRawItem.PCLRawItemContext context = new PCLRawItem.PCLRawItemContext();
        for (PCLRawItem pjlCommand : mPJLCommands) {
            pjlCommand.run(handler, context);
        }
    }

    /**
     * Output order is: UEL and PJL if flagged, then reset if flagged, then the still-used commands
     * in their original order.
     */
    public void writePendingCommands(PCLRawHandler handler) throws IOException {
        if (mUEL) {
            handler.universalExitLanguage();
            writePJL(handler);
        }
        if (mReset) {
            // The reset command, sent with no value, no termination character and no data.
            handler.pclCommand("E", null, (char) 0, null);
        }
        PCLRawItem.PCLRawItemContext rawItemContext = new PCLRawItem.PCLRawItemContext();
        for (RawCommandInSequence command : mCommands) {
            if (command.isUsed()) {
                command.write(handler, rawItemContext);
            }
        }
    }

    /**
     * Clears recorded PCL state and both flags, so the next write emits no UEL, PJL or reset
     * unless new reset or UEL events arrive; PJL itself is kept.
     */
    public void resetState() {
        mReset = false;
        mUEL = false;
        mCommands.clear();
        mSequences.clear();
    }

    void onPageEnd() {
        // Restart the raw text and drawing sequences, so their commands are dropped once no longer used.
        PCLStateSequenceManager rawTextSeq = mSequences.get(PCLCommandGroup.RAW_TEXT);
        // Either sequence may not exist yet; restarting an empty sequence does nothing.
        if (rawTextSeq != null) {
            rawTextSeq.restart();
        }
        PCLStateSequenceManager hpglSeq = mSequences.get(PCLCommandGroup.HPGL_SEMI_DRAWING_COMMANDS);
        if (hpglSeq != null) {
            hpglSeq.restart();
        }
    }

}
