package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSet;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSetID;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSets;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPositionManager;
import de.dorrevia.mtext.pclbox.raw.HPGLMnemonics;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/** Manage font selection.
 * 
 * <p>The actual font selection is stored in two {@link de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager.PCLFontSelection}
 * objects, one for the primary and one for the secondary font set.
 * This class also manages font-related information or logic that is not part of the current font
 * selection.
 */
public final class PCLFontSelectionManager implements PCLPartialStateManager
{
    /** Font set key. */
    public enum PCLFontSetKey
    {
        /** Primary font set. */
        PRIMARY,
        
        /** Secondary font set. */
        SECONDARY;
    }

    /** Logger. */
    private static final Log mLog = LogFactory.getLog(PCLFontSelectionManager.class);
    
    /** RAW handler for PCL commands. */
    public final PartialRawHandlerPCL mPartialRawHandlerPCL = new PartialRawHandlerPCL();
    
    /** RAW handler for HPGL commands. */
    public final PartialRawHandlerHPGL mPartialRawHandlerHPGL = new PartialRawHandlerHPGL();

    /** Position manager. */
    private PCLPositionManager mPositionManager;
    
    /** Soft font manager. */
    private PCLSoftFontManager mSoftFontManager;
    
    /** Table of default font selection. */
    private final PCLFontSelectTable mFontSelectionDefaults;
    
    /** Font selection. */
    private final Map<PCLFontSetKey, PCLFontSelection> mSelections;
    
    /** Context. */
    private PCLPaintContext mContext;
    
    /** Constructor.
     * 
     * @param fontSelectionDefaults Table of default font selection.
     */
    public PCLFontSelectionManager(PCLFontSelectTable fontSelectionDefaults)
    {
        // The defaults are copied, so later changes to the caller's table do not affect them.
        mFontSelectionDefaults = new PCLFontSelectTable(fontSelectionDefaults);
        mSelections = new EnumMap<>(PCLFontSetKey.class);
        // mFontSelectionDefaults must be assigned first, because each PCLFontSelection copies it
        // in its constructor. Both keys are always present, which is why getSelection never
        // returns null.
        mSelections.put(PCLFontSetKey.PRIMARY, new PCLFontSelection());
        mSelections.put(PCLFontSetKey.SECONDARY, new PCLFontSelection());
    }
    
    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
    {
        return PCLStateUtil.getStateOfMap(mSelections, stateType);
    }
    
    @Override
    public void setState(Map<String, Object> state) throws IOException
    {
        PCLStateUtil.setStateOfMap(mSelections, state);
    }

    /** Init.
     * 
     * @param positionManager Position manager.
     * @param softFontManager Soft font manager.
     */
    public void init(PCLPositionManager positionManager, PCLSoftFontManager softFontManager)
    {
        // Must be called before any setter or font lookup, since those use both managers.
        mPositionManager = positionManager;
        mSoftFontManager = softFontManager;
    }
    
    /** Set context.
     * 
     * @param context Context.
     */
    public void setContext(PCLPaintContext context)
    {
        mContext = context;
    }
    
    /** Reset all font selections to the defaults. */
    public void reset()
    {
        // Reset font selection table.
        for (PCLFontSelection selection : mSelections.values())
        {
            selection.setFontSelectTable(mFontSelectionDefaults);
        }
    }
    
    /** Get font selection for the given font set key.
     * 
     * @param fontSetKey Font set key.
     * @return Font selection. Never <b>null</b>.
     */
    public PCLFontSelection getSelection(PCLFontSetKey fontSetKey)
    {
        return mSelections.get(fontSetKey);
    }
    
    /** Selection of a PCL font. */
    public final class PCLFontSelection implements PCLStateful
    {
        /** State key. */
        public static final String KEY_SYMBOL_SET_ID = "symbolSetID";
        
        /** State key. */
        public static final String KEY_FONT_SPACING = "fontSpacing";
        
        /** State key. */
        public static final String KEY_PITCH = "pitch";
        
        /** State key. */
        public static final String KEY_HEIGHT = "height";
        
        /** State key. */
        public static final String KEY_STYLE = "style";
        
        /** State key. */
        public static final String KEY_STROKE_WEIGHT = "strokeWeight";
        
        /** State key. */
        public static final String KEY_TYPEFACE = "typeface";
        
        /** State key. */
        public static final String KEY_FONT_ID = "fontID";

        /** Default symbol set. */
        private static final PCLSymbolSetID DEFAULT_SYMBOL_SET = PCLSymbolSetID.fromStringID("8U");

        /** Font select table. */
        private PCLFontSelectTable mFontSelectTable;

        /** Id of the font that was explicitly selected, or <b>-1</b> if the font is chosen by the
         * selection parameters. */
        public int mFontID;
        
        /** Constructor. */
        private PCLFontSelection()
        {
            // Init values with a copy of the defaults.
            mFontSelectTable = new PCLFontSelectTable(mFontSelectionDefaults);
            // -1 means the font is chosen by the selection parameters.
            mFontID = -1;
        }
        
        @Override
        public Map<String, Object> getState(PCLStateType stateType)
        {
            // Only the modified print environment and the debug state types are supported; any
            // other type throws IllegalArgumentException.
            if (stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateType.DEBUG_ENVIRONMENT)
            {
                throw new IllegalArgumentException("Not implemented yet.");
            }
            // Insertion order keeps the keys in a fixed sequence.
            Map<String, Object> state = new LinkedHashMap<>();
            
            state.put(KEY_SYMBOL_SET_ID, mFontSelectTable.mSymbolSetID);
            state.put(KEY_FONT_SPACING, mFontSelectTable.mFontSpacing);
            state.put(KEY_PITCH, mFontSelectTable.mPitch);
            state.put(KEY_HEIGHT, mFontSelectTable.mHeight);
            state.put(KEY_STYLE, mFontSelectTable.mStyle);
            state.put(KEY_STROKE_WEIGHT, mFontSelectTable.mStrokeWeight);
            state.put(KEY_TYPEFACE, mFontSelectTable.mTypeface);

            state.put(KEY_FONT_ID, mFontID);
            
            return state;
        }
        
        @Override
        public void setState(Map<String, Object> state) throws IOException
        {
            // Keys missing from the map leave the matching value unchanged. Values are cast
            // directly, so a wrong type throws ClassCastException. A null pitch, height, stroke
            // weight, typeface or font ID throws NullPointerException on unboxing. Nothing here
            // clamps values or recomputes the column width.
            if (state.containsKey(KEY_SYMBOL_SET_ID))
            {
                mFontSelectTable.mSymbolSetID = (PCLSymbolSetID)state.get(KEY_SYMBOL_SET_ID);
            }
            if (state.containsKey(KEY_FONT_SPACING))
            {
                mFontSelectTable.mFontSpacing = (PCLFontSpacing)state.get(KEY_FONT_SPACING);
            }
            if (state.containsKey(KEY_PITCH))
            {
                mFontSelectTable.mPitch = (Float)state.get(KEY_PITCH);
            }
            if (state.containsKey(KEY_HEIGHT))
            {
                mFontSelectTable.mHeight = (Float)state.get(KEY_HEIGHT);
            }
            if (state.containsKey(KEY_STYLE))
            {
                mFontSelectTable.mStyle = (PCLFontStyle)state.get(KEY_STYLE);
            }

            if (state.containsKey(KEY_STROKE_WEIGHT))
            {
                mFontSelectTable.mStrokeWeight = (Integer)state.get(KEY_STROKE_WEIGHT);
            }
            if (state.containsKey(KEY_TYPEFACE))
            {
                mFontSelectTable.mTypeface = (Integer)state.get(KEY_TYPEFACE);
            }
            if (state.containsKey(KEY_FONT_ID))
            {
                mFontID = (Integer)state.get(KEY_FONT_ID);
            }
        }
        
        /** Get a copy of the current font select table.
         * 
         * @return Current font select table. Never <b>null</b>.
         */
        public PCLFontSelectTable getFontSelectTable()
        {
            // Returns a copy, so callers cannot change the selection without going through the
            // setters.
            return new PCLFontSelectTable(mFontSelectTable);
        }
        
        /** Set the current font select table. The elements of the table are copied, not referenced.
         *
         * @param fontSelectTable Font select table.
         */
        public void setFontSelectTable(PCLFontSelectTable fontSelectTable)
        {
            // Clears any explicit font ID so that the copied parameters decide the font. Unlike
            // the single-field setters, this does not recompute the column width.
            mFontID = -1;
            mFontSelectTable.assignFrom(fontSelectTable);
        }
        
        /** Set symbol set ID to use.
         * 
         * @param symbolSetID Symbol set ID.
         * @throws IOException IO Exception
         */
        public void setSymbolSetID(PCLSymbolSetID symbolSetID) throws IOException
        {
            mFontID = -1;
            mFontSelectTable.mSymbolSetID = symbolSetID;
            updateHMI();
        }
        
        /** Set font spacing to use.
         * 
         * @param fontSpacing Font spacing.
         * @throws IOException IO Exception
         */
        public void setFontSpacing(PCLFontSpacing fontSpacing) throws IOException
        {
            mFontID = -1;
            mFontSelectTable.mFontSpacing = fontSpacing;
            updateHMI();
        }
        
        /** Set pitch to use.
         * 
         * @param pitch Pitch in characters per inch.
         * @throws IOException IO Exception
         */
        public void setPitch(float pitch) throws IOException
        {
            // An explicit font ID survives a pitch change only while the current font is scalable,
            // since such a font can follow the new pitch; otherwise selection falls back to the
            // parameters. The check runs before the pitch is stored, so it sees the font chosen by
            // the old values.
            if (!isCurrentFontScalable())
            {
                mFontID = -1;
            }
            mFontSelectTable.mPitch = pitch;
            updateHMI();
        }
        
        /** Set height to use.
         * 
         * @param height Height in typographical points.
         * @throws IOException IO Exception
         */
        public void setHeight(float height) throws IOException
        {
            // Same rule as in setPitch, applied to height.
            if (!isCurrentFontScalable())
            {
                mFontID = -1;
            }
            mFontSelectTable.mHeight = height;
            updateHMI();
        }
        
        /** Set style (posture, appearance width, structure) to use.
         * 
         * @param style Style.
         * @throws IOException IO Exception
         */
        public void setStyle(PCLFontStyle style) throws IOException
        {
            mFontID = -1;
            mFontSelectTable.mStyle = style;
            updateHMI();
        }
        
        /** Set stroke weight to use.
         * 
         * @param strokeWeight Stroke weight.
         * @throws IOException IO Exception
         */
        public void setStrokeWeight(int strokeWeight) throws IOException
        {
            mFontID = -1;
            // Values outside -7..+7 are clamped; for example, 9 becomes 7 and -10 becomes -7.
            mFontSelectTable.mStrokeWeight = Math.max(-7, Math.min(+7, strokeWeight));
            updateHMI();
        }
        
        /** Set typeface to use.
         * 
         * @param typeface Typeface family number {0..65535}.
         * @throws IOException IO Exception
         */
        public void setTypeface(int typeface) throws IOException
        {
            mFontID = -1;
            // Clamped to 0..65535; for example, -1 becomes 0.
            mFontSelectTable.mTypeface = Math.max(0, Math.min(65535, typeface));
            updateHMI();
        }
        
        /** Checks if current font is scalable.
         * 
         * @return <b>true</b> if the current font is scalable.
         * @throws IOException IO Exception
         */
        private boolean isCurrentFontScalable() throws IOException
        {
            PCLFont currentFont = getCurrentFont();
            if(currentFont == null)
            {
                return false;
            }
            PCLFontDescriptor fontDescriptor = currentFont.getFontDescriptor();
            return isFontScalable(fontDescriptor);
        }
        
        /** Select soft font by its ID and transfer the characteristics of the font into the
         * selection table. Unknown font IDs are ignored.
         * 
         * @param fontID Font ID to select.
         * @throws IOException IO Exception
         */
        public void selectFontByID(int fontID) throws IOException
        {
            // Requires init to have supplied the soft font manager. An unknown ID leaves both the
            // table and the explicit ID unchanged.
            PCLFont newFont = mSoftFontManager.getFont(fontID);
            if(newFont == null)
            {
                return;
            }
            
            // The ID is stored before the scalability check below, because that check goes through
            // getCurrentFont, which now returns this font.
            mFontID = fontID;
            
            // The font selection table needs to be updated dependent on the current font.
            PCLFontDescriptor fontDescriptor = newFont.getFontDescriptor();
            mFontSelectTable.mSymbolSetID = fontDescriptor.mSymbolSet;
            // Spacing must be copied before the branch below, which reads the new value.
            mFontSelectTable.mFontSpacing = fontDescriptor.mSpacing;
            // For a scalable font the requested pitch and height stay as they were; only bitmap
            // fonts carry a fixed size into the table.
            if (!isCurrentFontScalable())
            {
                AffineTransform fontTransform = fontDescriptor.getFontTransform(0);
                
                // Depending on the spacing, the height or pitch of the font descriptor (taking its transform into account) is used
                // for updating the font selection table.
                if(mFontSelectTable.mFontSpacing == PCLFontSpacing.FIXED)
                {
                    mFontSelectTable.mPitch = getPitchFromDescriptor(fontDescriptor, fontTransform);
                }
                else
                {
                    mFontSelectTable.mHeight = getHeightFromDescriptor(fontDescriptor, fontTransform);
                }
            }

            mFontSelectTable.mStyle = fontDescriptor.mStyle;
            mFontSelectTable.mStrokeWeight = fontDescriptor.mStrokeWeight;
            mFontSelectTable.mTypeface = fontDescriptor.mTypeface;
            
            updateHMI();
        }
        
        /** Update position manager HMI.
         * 
         * @throws IOException IO Exception
         */
        private void updateHMI() throws IOException
        {
            // This runs after every single-field setter, so the column width follows the font that
            // the new values select.
            PCLFont font = getCurrentFont();
            
            // Resolve the selected height for the font.
            double height = resolveSelectedHeight(font);
 
            // The transform is built for the resolved height, which for fixed spacing is derived
            // from the selected pitch.
            AffineTransform fontTransform = font.getFontDescriptor().getFontTransform((float)height);
            
            // The column width is derived from the pitch of the font descriptor in the scaled font.
            double columnWidth = 72.0 / getPitchFromDescriptor(font.getFontDescriptor(), fontTransform);
            // The column width is in points at 72 per inch; 10 CPI gives 72 / 10 = 7.2 points.
            mPositionManager.setColumnWidth(columnWidth);
        }
        
        /** Find the "best"-fitting font for the current font selection table.
         * 
         * @return Found font.
         * @throws IOException IO Exception
         */
        public PCLFont getCurrentFont() throws IOException
        {
            return getCurrentFont(mFontSelectTable.mPitch, mFontSelectTable.mHeight);
        }
        
        /** Find the "best"-fitting font by browsing through fonts and checking various match criteria.
         * 
         * @param pitch Pitch in CPI.
         * @param height Height in typographical points.
         * @return Found font.
         * @throws IOException IO Exception
         */
        public PCLFont getCurrentFont(float pitch, float height) throws IOException
        {
            // Is direct selection by font ID is active?
            if(mFontID != -1)
            {
                // An explicit font ID takes precedence over every selection parameter. If that
                // soft font no longer exists, selection continues by parameters while the ID
                // itself stays set.
                PCLFont font = mSoftFontManager.getFont(mFontID);
                if(font != null)
                {
                    return font;
                }
            }
            
            // Collect all available fonts.
            List<PCLFont> fonts = new ArrayList<>();
            // Soft fonts are listed before printer fonts, so when several fonts survive every
            // filter, a soft font comes first. At least one soft or printer font must exist. With
            // an empty list every filter returns it unchanged and the final get(0) throws
            // IndexOutOfBoundsException.
            fonts.addAll(mSoftFontManager.getAllFonts());

            PCLSymbolSet symbolSet = PCLSymbolSets.SYMBOL_SETS.get(mFontSelectTable.mSymbolSetID);
            if(symbolSet == null)
            {
                mLog.warn(String.format("Symbol set %s not found.", mFontSelectTable.mSymbolSetID));
                // Only the binding of printer fonts falls back to the default. The table keeps the
                // requested ID, so the symbol set filter below still compares against it.
                symbolSet = PCLSymbolSets.SYMBOL_SETS.get(DEFAULT_SYMBOL_SET);
            }
            
            // Requires setContext to have been called. Every printer font is bound to the one
            // symbol set resolved above.
            for(PCLUnboundFont unboundFont : mContext.mPrinterFonts)
            {
                PCLFont font = unboundFont.bind(symbolSet);
                fonts.add(font);
            }
            
            // Calculate all corresponding transforms for all fonts.
            Map<PCLFontDescriptor, AffineTransform> fontTransforms = new HashMap<>();
            for (PCLFont font : fonts)
            {
                // Transforms are keyed by descriptor, so fonts with equal descriptors share one
                // entry. All transforms are computed for the requested height, also when pitch
                // decides the match.
                fontTransforms.put(font.getFontDescriptor(), font.getFontDescriptor().getFontTransform(height));
            }
            
            // Filter for symbol set
            fonts = filter(fonts, descriptor -> fitness(Objects.equals(descriptor.mSymbolSet, mFontSelectTable.mSymbolSetID)));

            // Filter for font spacing
            fonts = filter(fonts, descriptor -> fitness(descriptor.mSpacing == mFontSelectTable.mFontSpacing));

            // Fixed spacing is matched on pitch and never on height; proportional spacing is
            // matched on height only. The first pitch filter accepts only fonts at or above the
            // requested pitch and keeps the closest. Only when every font is below it does the
            // negated filter take effect, keeping the closest font from below. Example: requested
            // 10 with fonts of 8 and 12 keeps 12; with fonts of 6 and 8 the first filter keeps
            // both and the second keeps 8.
            if (mFontSelectTable.mFontSpacing == PCLFontSpacing.FIXED)
            {
                // Filter for pitch
                fonts = filter(fonts, descriptor -> calculatePitchDifference(descriptor, fontTransforms));

                // Filter for maximal pitch
                fonts = filter(fonts, descriptor -> -calculatePitchDifference(descriptor, fontTransforms));
            }
            else
            {
                // Filter for height
                fonts = filter(fonts, descriptor -> calculateHeightDifference(descriptor, height, fontTransforms));
            }

            // Filter for style
            fonts = filter(fonts, descriptor -> fitness(Objects.equals(descriptor.mStyle, mFontSelectTable.mStyle)));
            
            // Filter for stroke weight - exact match
            fonts = filter(fonts, descriptor -> calculateStrokeWeightDifference(descriptor));
            
            // Filter for stroke weight - maximal
            fonts = filter(fonts, descriptor -> -calculateStrokeWeightDifference(descriptor));

            // Filter for typeface - fitness
            fonts = filter(fonts, descriptor -> fitness((descriptor.mTypeface & 0x0FFF) == (mFontSelectTable.mTypeface & 0x0FFF)));
            
            // Filter for typeface - final
            fonts = filter(fonts, descriptor -> fitness(descriptor.mTypeface == mFontSelectTable.mTypeface));
            
            // Select first one.
            return fonts.get(0);
        }
        
        /** Fitness for a boolean match criterion.
         * 
         * @param value Value.
         * @return <b>0</b> if the given value is acceptable, otherwise <b>-1</b>.
         */
        private float  fitness(boolean value)
        {
            // With 0 for a match and -1 otherwise, filter keeps the matching fonts, or all fonts
            // if none matches.
            return value ? 0 : -1;
        }
        
        /** Calculate the stroke weight difference for the given font descriptor.
         * 
         * @param fontDescriptor Font descriptor.
         * @return Stroke weight difference. Value of <b>0</b> is best.
         */
        private int calculateStrokeWeightDifference(PCLFontDescriptor fontDescriptor)
        {
            // Positive means heavier than requested. The first stroke-weight filter rejects
            // negative values and the second negates them, so an exact match wins, then the
            // closest heavier font, and only when none is heavier the closest lighter one.
            // Example: requested 3 with fonts 0, 1 and 5 keeps 5; with fonts 0 and 1 it keeps 1.
            return fontDescriptor.mStrokeWeight - mFontSelectTable.mStrokeWeight;
        }
        
        /** Calculate the pitch difference for the given font descriptor and font transform.
         * 
         * @param fontDescriptor Font descriptor.
         * @param fontTransforms Font transforms for all available fonts.
         * @return Pitch difference. Value of <b>0</b> is best.
         */
        private float calculatePitchDifference(PCLFontDescriptor fontDescriptor, Map<PCLFontDescriptor, AffineTransform> fontTransforms)
        {
            // A scalable font can take any pitch, so it scores 0 and ties only with bitmap fonts
            // that match exactly.
            if(isFontScalable(fontDescriptor))
            {
                return 0.0f;
            }
        
            float pitch = getPitchFromDescriptor(fontDescriptor, fontTransforms.get(fontDescriptor));
            float requestedPitch = mFontSelectTable.mPitch;
            
            // Round to .01 to avoid cases where 2 different values differ by the (smallest) float resoluation.
            pitch = (float)(0.01 * Math.round(pitch * 100));
            requestedPitch = (float)(0.01 * Math.round(requestedPitch * 100));
            // Positive means the font has more characters per inch than requested. Example: a
            // computed pitch of 10.004 rounds to 10.00 and matches a requested 10.
            return pitch - requestedPitch;
        }
        
        /** Calculate the height difference for the given font descriptor and font transform.
         * 
         * @param fontDescriptor Font descriptor.
         * @param desiredHeight Desired height.
         * @param fontTransforms Font transforms for all available fonts, considering the height
         * of the currently selected font.
         * @return Height difference. Value of <b>0</b> is best.
         */
        private float calculateHeightDifference(PCLFontDescriptor fontDescriptor,
                                                  float desiredHeight,
                                                  Map<PCLFontDescriptor, AffineTransform> fontTransforms)
        {
            // As for pitch, a scalable font can take any height and scores 0.
            if(isFontScalable(fontDescriptor))
            {
                return 0.0f;
            }

            AffineTransform fontTransform = fontTransforms.get(fontDescriptor);
            float height = getHeightFromDescriptor(fontDescriptor, fontTransform);
            float step = (float)fontTransform.getScaleY();
            
            // Round to font descriptor resolution.
            height = step * Math.round(height / step);
            
            // Round desired height to font descriptor resolution.
            desiredHeight = step * Math.round(desiredHeight / step);
            
            // Both heights are snapped to multiples of the vertical scale before comparing. The
            // absolute value treats larger and smaller fonts alike. Example: with a step of 0.25,
            // a font height of 11.9 becomes 12.0 and a desired 12.1 also becomes 12.0, giving a
            // difference of 0.
            return Math.abs(height - desiredHeight);
        }
        
        /** Filter the given fonts for the given fitness value. Only the best fitting fonts will be returned.
         * Lower values are better; negative values are not acceptable. If no font is acceptable, the
         * given list is returned unchanged.
         * 
         * @param fonts Fonts to filter.
         * @param fitnessFunction Function to calculate fitness of the given font.
         * @return Filtered list of fonts with only the best fitting fonts returned.
         * @throws IOException IO Exception
         */
        private List<PCLFont> filter(List<PCLFont> fonts, ToDoubleFunction<PCLFontDescriptor> fitnessFunction) throws IOException
        {
            // This comparison ensures the fast return if a list containing just one font is passed.
            if(fonts.size() == 1)
            {
                // A single font is returned without evaluating the fitness, even if it would not
                // be acceptable; the same list instance is returned.
                return fonts;
            }
            
            List<PCLFont> filteredFonts = new ArrayList<>();
            // Starting at infinity lets the first acceptable font set the level.
            double currentFitness = Double.POSITIVE_INFINITY;
            for(PCLFont font : fonts)
            {
                PCLFontDescriptor descriptor = font.getFontDescriptor();
                double fitness = fitnessFunction.applyAsDouble(descriptor);
                // The condition is negated so that NaN, which fails every comparison, is skipped
                // like a negative value. A font is kept when its fitness is non-negative and no
                // worse than the best seen so far.
                if(!(fitness >= 0 && fitness <= currentFitness))
                {
                    continue;
                }
                else if(fitness < currentFitness)
                {
                    // A strictly better value drops all earlier ties, so the result holds only the
                    // fonts sharing the lowest fitness. Example: fitness values 2, 0, 3, 0 keep
                    // the second and fourth font.
                    filteredFonts.clear();
                    currentFitness = fitness;
                }

                filteredFonts.add(font);
            }
            
            // When no font is acceptable the input list is returned, so a filter never empties a
            // non-empty list, and a criterion that no font meets is simply skipped.
            return !filteredFonts.isEmpty() ? filteredFonts : fonts;
        }

        /** Get pitch of font select table.
         * 
         * @return Pitch.
         */
        public float getFontSelectTablePitch()
        {
            return mFontSelectTable.mPitch;
        }
        
        /** Get height of font select table.
         * 
         * @return Height.
         */
        public float getFontSelectTableHeight()
        {
            return mFontSelectTable.mHeight;
        }
        
        /** Resolve the height of the given font. For fixed-spacing fonts, the height is derived
         * from the selected pitch.
         * 
         * @param font Font.
         * @return Height for the given font.
         * @throws IOException IO Exception
         */
        public float resolveSelectedHeight(PCLFont font) throws IOException
        {
            PCLFontDescriptor fontDescriptor = font.getFontDescriptor();
            
            if(fontDescriptor.mSpacing == PCLFontSpacing.FIXED)
            {
                float scalingFactor = fontDescriptor.mHeight;
                // A descriptor height of 0 falls back to the descriptor's scale factor.
                if(scalingFactor == 0)
                {
                    scalingFactor = fontDescriptor.mScaleFactor;
                }
                // Example: a selected pitch of 10, descriptor height 100 and descriptor pitch 60
                // give 72 / 10 * 100 / 60 = 12.
                return 72.0f / mFontSelectTable.mPitch * scalingFactor / fontDescriptor.mPitch;
            }
            else
            {
                // For proportional fonts, the selected height is used.
                return mFontSelectTable.mHeight;
            }
        }
        
        /** Get pitch in CPI for the given font descriptor and font transform.
         * 
         * @param fontDescriptor Font descriptor.
         * @param fontTransform Affine Transform.
         * @return Pitch in CPI.
         */
        private float getPitchFromDescriptor(PCLFontDescriptor fontDescriptor, AffineTransform fontTransform)
        {
            // Example: a horizontal scale of 0.2 and a descriptor pitch of 36 give 72 / 7.2 = 10
            // CPI.
            return 72 / ((float)fontTransform.getScaleX() * fontDescriptor.mPitch);
        }
        
        /** Calculate the height for the given font descriptor in the vertical scale of the given affine transform.
         * 
         * @param fontDescriptor Font descriptor.
         * @param fontTransform Affine transform.
         * @return Transformed height.
         */
        private float getHeightFromDescriptor(PCLFontDescriptor fontDescriptor, AffineTransform fontTransform)
        {
            // Example: a vertical scale of 0.12 and a descriptor height of 100 give 12.
            return (float)fontTransform.getScaleY() * fontDescriptor.mHeight;
        }
        
        /** Checks if the font associated with the given font descriptor is scalable,
         * i.e. is not a bitmap font.
         * 
         * @param fontDescriptor Font descriptor.
         * @return <b>true</b> if the font associated with the given font descriptor is scalable.
         */
        private boolean isFontScalable(PCLFontDescriptor fontDescriptor)
        {
            // Every header format other than the two bitmap formats counts as scalable.
            return fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.PCL_BITMAP &&
                   fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP;
        }
    }
    
    /** Table of font selection parameters. */
    public static final class PCLFontSelectTable
    {
        /** Symbol set ID. */
        public PCLSymbolSetID mSymbolSetID;
        
        /** Font spacing. */
        public PCLFontSpacing mFontSpacing;
        
        /** Pitch. */
        public float mPitch;
        
        /** Height. */
        public float mHeight;
        
        /** Style. */
        public PCLFontStyle mStyle;
        
        /** Stroke weight in range {-7..+7}. */
        public int mStrokeWeight;
        
        /** Typeface in range {0..65535}. */
        public int mTypeface;

        /** Copy constructor.
         * 
         * @param p Object to copy.
         */
        public PCLFontSelectTable(PCLFontSelectTable p)
        {
            this.assignFrom(p);
        }
        
        /** Constructor.
         * 
         * @param symbolSetID Symbol set ID.
         * @param fontSpacing Font spacing.
         * @param pitch Pitch.
         * @param height Height.
         * @param style Style.
         * @param strokeWeight Stroke weight in range {-7..+7}.
         * @param typeface Typeface in range {0..65535}.
         */
        public PCLFontSelectTable(PCLSymbolSetID symbolSetID,
                                  PCLFontSpacing fontSpacing, 
                                  float pitch,
                                  float height,
                                  PCLFontStyle style,
                                  int strokeWeight,
                                  int typeface)
        {
            mSymbolSetID = symbolSetID;
            mFontSpacing = fontSpacing;
            mPitch = pitch;
            mHeight = height;
            mStyle = style;
            mStrokeWeight = strokeWeight;
            mTypeface = typeface;
        }
        
        /** Assigns itself from the given object.
         * 
         * @param rhs Right-hand side object.
         */
        public void assignFrom(PCLFontSelectTable rhs)
        {
            // The copy is shallow: the symbol set ID and style objects are shared with rhs.
            mSymbolSetID = rhs.mSymbolSetID;
            mFontSpacing = rhs.mFontSpacing;
            mPitch = rhs.mPitch;
            mHeight = rhs.mHeight;
            mStyle = rhs.mStyle;
            mStrokeWeight = rhs.mStrokeWeight;
            mTypeface = rhs.mTypeface;
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mFontSpacing == null) ? 0 : mFontSpacing.hashCode());
            // floatToIntBits keeps hashCode consistent with equals for NaN and signed zero.
            result = prime * result + Float.floatToIntBits(mHeight);
            result = prime * result + Float.floatToIntBits(mPitch);
            result = prime * result + mStrokeWeight;
            result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
            result = prime * result + ((mSymbolSetID == null) ? 0 : mSymbolSetID.hashCode());
            result = prime * result + mTypeface;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            } 
            if (obj == null || getClass() != obj.getClass())
            {
                return false;
            }
            PCLFontSelectTable other = (PCLFontSelectTable)obj;
            // Floats are compared by bit pattern, matching hashCode: NaN equals NaN, while 0.0 and
            // -0.0 differ.
            if(    Objects.equals(mSymbolSetID, other.mSymbolSetID)
                && mFontSpacing == other.mFontSpacing
                && Float.floatToIntBits(mPitch) == Float.floatToIntBits(other.mPitch)
                && Float.floatToIntBits(mHeight) == Float.floatToIntBits(other.mHeight)
                && Objects.equals(mStyle, other.mStyle)
                && mStrokeWeight == other.mStrokeWeight
                && mTypeface == other.mTypeface)
            {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "PCLFontSelectTable [\n    symbolSetID=" + mSymbolSetID + ", \n    fontSpacing=" + mFontSpacing + ", \n    pitch=" + mPitch
                   + ", \n    height=" + mHeight + ", \n    style=" + mStyle + ", \n    strokeWeight=" + mStrokeWeight + ", \n    typeface=" + mTypeface + "\n" +
                   "]";
        }
        
        
    }
    
    /** Handler for partial PCL RAW data: font selection commands. */
    public final class PartialRawHandlerPCL
    {
        /** Constructor. */
        private PartialRawHandlerPCL()
        {
        }
        
        /** Handle PCL command. Commands with a group starting with "(" affect the primary font set,
         * all others the secondary font set.
         * 
         * @param command Command name.
         * @param group Group.
         * @param value Value.
         * @param termination Termination character.
         * @param data Data.
         * @throws IOException IO Exception
         */
        public void pclCommand(PCLCommandName command,
                               String group,
                               String value,
                               char termination,
                               byte[] data) throws IOException
        {
            PCLFontSetKey fontSetKey = group.startsWith("(") ? PCLFontSetKey.PRIMARY : PCLFontSetKey.SECONDARY;
            PCLFontSelection targetFontSelection = getSelection(fontSetKey);
            switch (command)
            {
                case FONT_SELECTION_BY_ID:
                    {
                        targetFontSelection.selectFontByID(PCLValues.parseInt(value));
                    }
                    break;
                case TYPEFACE_SELECTION:
                    {
                        targetFontSelection.setTypeface(PCLValues.parseInt(value));
                    }
                    break;
                case PITCH:
                    {
                        targetFontSelection.setPitch(PCLValues.parseFloat(value));
                    }
                    break;
                case HEIGHT:
                    {
                        targetFontSelection.setHeight(PCLValues.parseFloat(value));
                    }
                    break;
                case SPACING:
                    {
                        handleFontSpacing(targetFontSelection, value);
                    }
                    break;
                case STYLE:
                    {
                        handleStyle(targetFontSelection, value);
                    }
                    break;
                case STROKE_WEIGHT:
                    {
                        targetFontSelection.setStrokeWeight(PCLValues.parseInt(value));
                    }
                    break;
                case SYMBOL_SET:
                    {
                        handleSymbolSet(targetFontSelection, value, termination);
                    }
                    break;
                case SELECT_DEFAULT_FONT:
                    {
                        targetFontSelection.setFontSelectTable(mFontSelectionDefaults);
                    }
                    break;
                // Commands other than font selection are ignored here.
                default:
                    break;
            }
        }
        
        /** Handle the <i>Symbol Set</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @param termination Termination.
         * @throws IOException IO Exception
         */
        private void handleSymbolSet(PCLFontSelection targetFontSelection,
                                     String value,
                                     char termination) throws IOException
        {
            // The termination character is passed along with the number to form the ID.
            PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromEscapeSequence(PCLValues.parseInt(value), termination);
            targetFontSelection.setSymbolSetID(symbolSetID);
        }
        
        /** Handle the <i>Font Spacing</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @throws IOException IO Exception
         */
        private void handleFontSpacing(PCLFontSelection targetFontSelection, String value) throws IOException
        {
            int param = PCLValues.parseInt(value);
            // Only 0 and 1 are accepted; other values leave the spacing unchanged.
            if(param < 0 || param > 1)
            {
                return; // Invalid parameter.
            }

            targetFontSelection.setFontSpacing(PCLFontSpacing.fromCode(param));
        }
        
        /** Handle the <i>Style</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @throws IOException IO Exception
         */
        private void handleStyle(PCLFontSelection targetFontSelection, String value) throws IOException
        {
            // Clamped to 0..32767 before the style is built; a negative code becomes 0.
            int code = Math.max(0, Math.min(Short.MAX_VALUE, PCLValues.parseInt(value)));
            PCLFontStyle style = new PCLFontStyle(code);
            targetFontSelection.setStyle(style);
        }
    }
    
    /** Handler for partial HPGL RAW data: font definition and selection commands. */
    public final class PartialRawHandlerHPGL
    {
        /** Constructor. */
        private PartialRawHandlerHPGL()
        {
        }
        
        /** Handle HPGL command.
         * 
         * @param mnemonic Mnemonic.
         * @param parameters Parameter list.
         * @throws IOException IO Exception
         */
        public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
        {
            // SD and FI act on the primary font set, AD and FN on the secondary one; other
            // mnemonics are ignored.
            switch (mnemonic)
            {
                case "SD":
                    {
                        handleFontDefinition(mnemonic, parameters, PCLFontSetKey.PRIMARY);
                    }
                    break;
                case "AD":
                    {
                        handleFontDefinition(mnemonic, parameters, PCLFontSetKey.SECONDARY);
                    }
                    break;
                case "FI":
                    {
                        handleSelectFontByID(mnemonic, parameters, PCLFontSetKey.PRIMARY);
                    }
                    break;
                case "FN":
                    {
                        handleSelectFontByID(mnemonic, parameters, PCLFontSetKey.SECONDARY);
                    }
                    break;
                default:
                    break;
            }
        }
        
        /** Handle the <i>font definition</i> HPGL command. 
         * 
         * @param mnemonic Mnemonic.
         * @param parameters Parameter list.
         * @param fontSetKey Font set key.
         * @throws IOException IO Exception
         */
        private void handleFontDefinition(String mnemonic, List<byte[]> parameters, PCLFontSetKey fontSetKey) throws IOException
        {
            // Parameters come as pairs of parameter number and value. An odd count throws before
            // any value is applied.
            if(parameters.size() % 2 != 0)
            {
                throw new PCLDataException(String.format("%s: Number of parameters must be even.", HPGLMnemonics.getDescription(mnemonic))); // NOSONAR
            }
            
            PCLFontSelection targetFontSelection = getSelection(fontSetKey);
            
            for(int i = 0; i < parameters.size(); i += 2)
            {
                int parameterNumber = HPGLParameters.parseInt(parameters.get(i));
                // Values are parsed as float for every parameter number; integer parameters are
                // rounded when applied.
                float value = HPGLParameters.parseFloat(parameters.get(i + 1));
                
                switch (parameterNumber)
                {
                    case 1:
                        {
                            handleSymbolSet(targetFontSelection, value);
                        }
                        break;
                    case 2:
                        {
                            handleFontSpacing(targetFontSelection, value);
                        }
                        break;
                    case 3:
                        {
                            targetFontSelection.setPitch(value);
                        }
                        break;
                    case 4:
                        {
                            targetFontSelection.setHeight(value);
                        }
                        break;
                    case 5:
                        {
                            handlePosture(targetFontSelection, value);
                        }
                        break;
                    case 6:
                        {
                            // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2,
                            // before the setter clamps to -7..+7.
                            targetFontSelection.setStrokeWeight(Math.round(value));
                        }
                        break;
                    case 7:
                        {
                            targetFontSelection.setTypeface(Math.round(value));
                        }
                        break;
                    // Unknown parameter numbers are ignored. Each known pair is applied at once
                    // through its setter, which recomputes the column width and may clear an
                    // explicit font ID.
                    default:
                        break;
                }
            }
        }
        
        /** Handle the <i>Symbol Set</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @throws IOException IO Exception
         */
        private void handleSymbolSet(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromDescriptorSymbolSetID(Math.round(value));
            targetFontSelection.setSymbolSetID(symbolSetID);
        }
        
        /** Handle the <i>Font Spacing</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @throws IOException IO Exception
         */
        private void handleFontSpacing(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            int param = Math.round(value);
            // The value is rounded first, so 0.4 counts as 0 and 1.5 as 2, which is rejected.
            if(param < 0 || param > 1)
            {
                return; // Invalid parameter.
            }

            targetFontSelection.setFontSpacing(PCLFontSpacing.fromCode(param));
        }
        
        /** Handle the <i>posture</i> parameter. 
         * @param targetFontSelection Target font selection to modify.
         * @param value Value of parameter.
         * @throws IOException IO Exception
         */
        private void handlePosture(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            PCLFontStyle.PCLFontPosture posture = PCLFontStyle.PCLFontPosture.fromCode(Math.round(value));
            // Only the posture comes from the parameter; appearance width and structure are always
            // reset to normal and solid.
            PCLFontStyle style = new PCLFontStyle(posture,
                                                  PCLFontStyle.PCLFontAppearanceWidth.NORMAL,
                                                  PCLFontStyle.PCLFontStructure.SOLID);
            targetFontSelection.setStyle(style);
        }
        
        /** Handle the <i>select font by ID</i> HPGL command. 
         * 
         * @param mnemonic Mnemonic.
         * @param parameters Parameter list.
         * @param fontSetKey Font set key.
         * @throws IOException IO Exception
         */
        private void handleSelectFontByID(String mnemonic, List<byte[]> parameters, PCLFontSetKey fontSetKey) throws IOException
        {
            // The font ID is required; only the first parameter is used and any others are
            // ignored.
            if(parameters.size() < 1)
            {
                throw new PCLDataException(String.format("%s: Missing argument fontID.", HPGLMnemonics.getDescription(mnemonic)));
            }
            
            int fontID = HPGLParameters.parseInt(parameters.get(0));
            getSelection(fontSetKey).selectFontByID(fontID);
        }
    }
}
