/*
 * Tracks PCL soft fonts as they are downloaded. Font descriptor and character commands arrive
 * through the inner handler, which routes them to methods that keep one builder per font ID and a
 * set of IDs marked permanent. The current font ID and character code choose which builder
 * receives character data. Methods that change either selection, delete fonts or read fonts first
 * call flush on the current builder. Printer reset and language exit drop non-permanent fonts and
 * zero both selections, and getState/setState carry only the two selections.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PCLSoftFontManager implements PCLPartialStateManager {

    public static final String KEY_CURRENT_FONT_ID = "currentFontID";
    public static final String KEY_CURRENT_CODEPOINT = "currentCodepoint";

    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    /**
     * Builders keyed by font ID; a LinkedHashMap keeps the order of first definition, so
     * getAllFonts lists fonts in that order even after a descriptor is redefined under the same
     * ID.
     */
    private Map<Integer, PCLSoftFontBuilder> mSoftFontBuilders = new LinkedHashMap<>();
    /**
     * IDs marked permanent; an ID can sit here without a builder, because making the current font
     * permanent does not check for a descriptor, and a descriptor defined later under that ID then
     * survives deletion of temporary fonts.
     */
    private Set<Integer> mPermanentSoftFonts = new LinkedHashSet<>();

    private int mCurrentFontID;
    private int mCurrentCodepoint;

    public void init() throws IOException {
        reset();
    }

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT
                || stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put(KEY_CURRENT_FONT_ID, mCurrentFontID);
            state.put(KEY_CURRENT_CODEPOINT, mCurrentCodepoint);
            return state;
        } else {
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        // Both keys are optional and are applied through the setters, so each flushes the builder
        // of the font current at that moment; the font ID goes first, so the codepoint setter
        // flushes the newly selected font's builder; a value that is not an Integer fails the
        // cast.
        if (state.containsKey(KEY_CURRENT_FONT_ID)) {
            setCurrentFontID((Integer) state.get(KEY_CURRENT_FONT_ID));
        }
        if (state.containsKey(KEY_CURRENT_CODEPOINT)) {
            setCurrentCodepoint((Integer) state.get(KEY_CURRENT_CODEPOINT));
        }
    }

    /**
     * Permanent fonts are kept. The current builder is flushed through deleteAllTemporarySoftFonts
     * before temporary builders are removed and before the current font ID returns to 0.
     */
    public void reset() throws IOException {
        deleteAllTemporarySoftFonts();
        mCurrentFontID = 0;
        mCurrentCodepoint = 0;
    }

    public int getCurrentFontID() {
        return mCurrentFontID;
    }

    /**
     * Flushing before the ID changes is what gives the outgoing font's builder its flush; after
     * the assignment getCurrentFontBuilder would find the new font's builder instead.
     */
    public void setCurrentFontID(int fontID) throws IOException {
        flush();
        mCurrentFontID = fontID;
    }

    /**
     * Binds the parsed header to the current ID, replacing any builder already there; the
     * permanent mark of that ID is left as it was.
     */
    public void defineFontDescriptor(byte[] data) throws IOException {
        PCLSoftFontBuilder softFontBuilder = PCLSoftFontBuilder.parseHeader(data);
        mSoftFontBuilders.put(mCurrentFontID, softFontBuilder);
    }

    public void deleteAllSoftFonts() throws IOException {
        flush();
        mSoftFontBuilders.clear();
        mPermanentSoftFonts.clear();
    }

    public void deleteAllTemporarySoftFonts() throws IOException {
        flush();
        // Removing keys through the key set view removes their builders too: builders for IDs 1, 2
        // and 3 with permanent set {2} leave only the builder for 2.
        mSoftFontBuilders.keySet().retainAll(mPermanentSoftFonts);
    }

    public void deleteCurrentFont() throws IOException {
        flush();
        // The current ID itself is kept, so a following descriptor defines a new font under the
        // same ID.
        mSoftFontBuilders.remove(mCurrentFontID);
        mPermanentSoftFonts.remove(mCurrentFontID);
    }

    public int getCurrentCodepoint() {
        return mCurrentCodepoint;
    }

    public void setCurrentCodepoint(int codepoint) throws IOException {
        flush();
        mCurrentCodepoint = codepoint;
    }

    /**
     * Character data causes no flush; it goes to the current font at the current code, and throws
     * PCLDataException when no descriptor exists for the current ID.
     */
    public void addCharacterDefinition(byte[] data) throws IOException {
        PCLSoftFontBuilder softFontBuilder = getCurrentFontBuilder();
        if (softFontBuilder == null) {
            throw new PCLDataException("Missing font descriptor.");
        }
        softFontBuilder.addCharacterDefinition(mCurrentCodepoint, data);
    }

    /**
     * When the current ID has no builder, nothing happens beyond the flush.
     */
    public void deleteCurrentCharacter() throws IOException {
        flush();
        PCLSoftFontBuilder softFontBuilder = getCurrentFontBuilder();
        if (softFontBuilder != null) {
            softFontBuilder.removeCharacterDefinition(mCurrentCodepoint);
        }
    }

    public void makeCurrentSoftFontTemporary() throws IOException {
        flush();
        mPermanentSoftFonts.remove(mCurrentFontID);
    }

    public void makeCurrentSoftFontPermanent() throws IOException {
        flush();
        // Marks the ID even when no descriptor has been defined for it yet.
        mPermanentSoftFonts.add(mCurrentFontID);
    }

    public void flush() throws IOException {
        PCLSoftFontBuilder softFontBuilder = getCurrentFontBuilder();
        if (softFontBuilder != null) {
            softFontBuilder.flush();
        }
    }

    public PCLFont getCurrentFont() throws IOException {
        return getFont(mCurrentFontID);
    }

    /**
     * Collects the font object held by each builder, in the map's order, after flushing only the
     * current builder.
     */
    public List<PCLFont> getAllFonts() throws IOException {
        flush();
        List<PCLFont> fonts = new ArrayList<>();
        for (PCLSoftFontBuilder softFontBuilder : mSoftFontBuilders.values()) {
            fonts.add(softFontBuilder.mFont);
        }
        return fonts;
    }

    /**
     * Returns null for an ID with no descriptor; the flush goes to the current font's builder
     * whichever ID is asked for.
     */
    public PCLFont getFont(int fontID) throws IOException {
        flush();
        PCLSoftFontBuilder softFontBuilder = mSoftFontBuilders.get(fontID);
        if (softFontBuilder == null) {
            return null;
        } else {
            return softFontBuilder.mFont;
        }
    }

    private PCLSoftFontBuilder getCurrentFontBuilder() {
        return mSoftFontBuilders.get(mCurrentFontID);
    }

    public final class PartialRawHandler {

        PartialRawHandler() {
        }

        /**
         * Dispatches one parsed command; commands other than the six handled, and font-control
         * values outside 0 to 5, are ignored without error.
         */
        public void pclCommand(PCLCommandName command, String value, byte[] data) throws IOException {
            switch (command) {
                case PRINTER_RESET:
                    reset();
                    break;
                case FONT_CONTROL:
                    int fontControlCommand = PCLValues.parseInt(value);
                    switch (fontControlCommand) {
                        case 0:
                            // 0) delete all soft fonts
                            deleteAllSoftFonts();
                            break;
                        case 1:
                            // 1) delete all temporary fonts
                            deleteAllTemporarySoftFonts();
                            break;
                        case 2:
                            // 2) delete current font
                            deleteCurrentFont();
                            break;
                        case 3:
                            // 3) delete current character
                            deleteCurrentCharacter();
                            break;
                        case 4:
                            // 4) Make current font temporary
                            makeCurrentSoftFontTemporary();
                            break;
                        case 5:
                            // 5) Make current font permanent
                            makeCurrentSoftFontPermanent();
                            break;
                    }
                    break;
                case FONT_ID:
                    int fontID = PCLValues.parseInt(value);
                    setCurrentFontID(fontID);
                    break;
                case FONT_DESCRIPTOR:
                    defineFontDescriptor(data);
                    break;
                case CHARACTER_CODE:
                    int codepoint = PCLValues.parseInt(value);
                    setCurrentCodepoint(codepoint);
                    break;
                case CHARACTER_DESCRIPTOR_DATA:
                    addCharacterDefinition(data);
                    break;
                default:
                    break;
            }
        }

        /**
         * Leaving the PCL language discards temporary fonts and zeroes both selections, just as a
         * printer reset does.
         */
        public void universalExitLanguage() throws IOException {
            reset();
        }

    }

}
