/*
 * Tracks PCL colour state: the foreground colour and three pending colour components. It applies
 * colour commands that replace, edit, push or pop the active palette through the palette manager,
 * and sets the raster pixel encoding scheme. init must supply both managers before any command is
 * dispatched to the partial handler. Component commands only fill the pending array, and
 * assign-index writes that array into the palette and then clears it.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceDeviceCMY;
import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceDeviceRGB;
import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceSRGB;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.color.PCLPaletteManager;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalettes;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.raster.PCLRasterManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PCLColorManager implements PCLPartialStateManager {

    private static final Log mLog = LogFactory.getLog(PCLColorManager.class);

    public static final String KEY_FOREGROUND_COLOR = "foregroundColor";
    public static final String KEY_COLOR_COMPONENTS_TO_SET = "colorComponentsToSet";
    public final PartialRawHandler mPartialRawHandler;

    private PCLPaletteManager mPaletteManager;
    private PCLRasterManager mRasterManager;
    private java.awt.Color mForegroundColor = java.awt.Color.BLACK;
    /**
     * Always holds exactly three values, written by the component-one to component-three commands
     * and consumed by the assign-index command.
     */
    private float[] mColorComponentsToSet;

    public PCLColorManager() {
        mPartialRawHandler = new PartialRawHandler();
        mColorComponentsToSet = new float[3];
    }

    public void init(final PCLPaletteManager paletteManager, final PCLRasterManager rasterManager) {
        mPaletteManager = paletteManager;
        mRasterManager = rasterManager;
    }

    @Override
    public Map<String, Object> getState(final PCLStateful.PCLStateType stateType) {
        // Only these two state types are supported; any other type throws.
        switch (stateType) {
            case MODIFIED_PRINT_ENVIRONMENT:
            case DEBUG_ENVIRONMENT:
                // both state types share the same state
                break;
            default:
                throw new IllegalArgumentException("Not implemented yet.");
        }

        final Map<String, Object> state = new LinkedHashMap<>();

        state.put(
                KEY_FOREGROUND_COLOR,
                mForegroundColor
        );

        // The array is cloned, so later component commands do not alter a snapshot that has
        // already been taken.
        state.put(
                KEY_COLOR_COMPONENTS_TO_SET,
                mColorComponentsToSet.clone()
        );

        return state;
    }

    @Override
    public void setState(final Map<String, Object> state) throws IOException {
        if (state.containsKey(KEY_FOREGROUND_COLOR)) {
            mForegroundColor = (java.awt.Color)state.get(KEY_FOREGROUND_COLOR);
        }

        if (state.containsKey(KEY_COLOR_COMPONENTS_TO_SET)) {
            // copyOf to length 3 decouples the field from the map and pads a shorter array with
            // zeros.
            mColorComponentsToSet = Arrays.copyOf(
                    (float[])state.get(KEY_COLOR_COMPONENTS_TO_SET),
                    3
            );
        }
    }

    /**
     * The palette itself is left alone; only the foreground colour and the pending components
     * return to their defaults.
     */
    public void reset() {
        mForegroundColor = Color.BLACK;
        Arrays.fill(mColorComponentsToSet, 0f);
    }

    public void setForegroundColorIndex(final int index) {
        // The colour is looked up once and kept as an immutable Color, so later edits to that
        // palette entry do not change the foreground until an index is selected again.
        mForegroundColor = mPaletteManager.getActivePalette().getColor(index);
    }

    public Color getForegroundColor() {
        return mForegroundColor;
    }

    public final class PartialRawHandler {

        private PartialRawHandler() {
        }

        public void pclCommand(final PCLCommandName command,
                               final String value,
                               final byte[] data) throws IOException {

            // Commands not listed here are ignored by this handler.
            switch (command) {
                case SIMPLE_COLOR:
                    handleSimpleColor(value);
                    break;

                case CONFIGURE_IMAGE_DATA:
                    handleConfigureImageData(data);
                    break;

                case COLOR_COMPONENT_ONE:
                    mColorComponentsToSet[0] = PCLValues.parseFloat(value);
                    break;

                case COLOR_COMPONENT_TWO:
                    mColorComponentsToSet[1] = PCLValues.parseFloat(value);
                    break;

                case COLOR_COMPONENT_THREE:
                    mColorComponentsToSet[2] = PCLValues.parseFloat(value);
                    break;

                case ASSIGN_COLOR_INDEX:
                    handleAssignColorIndex(value);
                    break;

                case PUSH_POP_PALETTE:
                    handlePushPopPalette(value);
                    break;

                case FOREGROUND_COLOR:
                    handleForegroundColor(value);
                    break;
            }
        }

        /**
         * Selects a predefined palette by the selector value and sets pixel encoding scheme 1.
         */
        private void handleSimpleColor(final String value) throws IOException {
            final int paletteSelector = PCLValues.parseInt(value);
            final PCLPalette palette = PCLPalettes.getSimpleColorPalette(paletteSelector);
            mPaletteManager.setActivePalette(palette);

            mRasterManager.setPixelEncodingScheme(1);
        }

        private void handleConfigureImageData(final byte[] data) throws IOException {
            // The six required bytes are the colour space, the encoding scheme, the bits per index
            // and the bits for each of the three components; any extra bytes are ignored.
            if (data.length < 6) {
                throw new PCLDataException("Invalid CID arguments.");
            }

            // Java bytes are signed, so a byte above 127 arrives here as a negative number.
            final int colorSpaceSelector = data[0];
            final int pixelEncodingScheme = data[1];
            final int bitsPerIndex = data[2];
            final int[] bitsPerComponents = new int[] { data[3], data[4], data[5] };

            // The colour space is resolved before the encoding is checked, so an unknown selector
            // logs a warning even when the command is then ignored.
            final ColorSpace colorSpace = resolveCIDColorSpace(colorSpaceSelector);
            // An encoding scheme outside 0..3 ends the command with the palette and encoding
            // unchanged.
            if (pixelEncodingScheme < 0 || pixelEncodingScheme >= 4) {
                return;
            } else {
                if (pixelEncodingScheme == 2) {
                    if (bitsPerComponents[0] != 1
                            || bitsPerComponents[1] != 1
                            || bitsPerComponents[2] != 1) {

                        throw new PCLDataException(
                                "Invalid CID arguments: pixel encoding scheme = 2 and bits per component != 1"
                        );
                    }
                }
            }

            final PCLPalette palette = PCLPalettes.makeCIDPalette(colorSpace, bitsPerIndex, bitsPerComponents);
            mPaletteManager.setActivePalette(palette);

            mRasterManager.setPixelEncodingScheme(pixelEncodingScheme);
        }

        /**
         * An unknown selector keeps the colour space of the current active palette.
         */
        private ColorSpace resolveCIDColorSpace(final int colorSpaceSelector) throws PCLException {
            switch (colorSpaceSelector) {
                case 0:
                    return PCLColorSpaceDeviceRGB.INSTANCE;

                case 1:
                    return PCLColorSpaceDeviceCMY.INSTANCE;

                case 2:
                    return PCLColorSpaceSRGB.INSTANCE;

                default:
                    mLog.warn(String.format("Illegal color space selector: %s", colorSpaceSelector));
                    return mPaletteManager.getActivePalette().getColorSpace();
            }
        }

        /**
         * After the pending components are written to the given index they are zeroed, so the next
         * assignment uses 0,0,0 unless components are set again first.
         */
        private void handleAssignColorIndex(final String value) throws IOException {
            final int index = PCLValues.parseInt(value);
            mPaletteManager.getActivePalette().setComponents(index, mColorComponentsToSet);
            Arrays.fill(mColorComponentsToSet, 0f);
        }

        private void handlePushPopPalette(final String value) throws IOException {
            final int command = PCLValues.parseInt(value);
            // 0 pushes and 1 pops the palette; any other value does nothing.
            switch (command) {
                case 0:
                    mPaletteManager.pushPalette();
                    break;

                case 1:
                    mPaletteManager.popPalette();
                    break;
            }
        }

        private void handleForegroundColor(final String value) throws IOException {
            final int index = PCLValues.parseInt(value);
            setForegroundColorIndex(index);
        }
    }
}
