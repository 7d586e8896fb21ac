/*
 * Keeps two independent font selections, primary and secondary, for a PCL and HP-GL renderer, and
 * resolves each to a concrete font. PCL escape commands and HP-GL mnemonics come in through the
 * two partial handler instances, which pick a selection with getSelection and change fields of its
 * font select table or bind it to a font ID. Most setters then call updateHMI, which resolves the
 * current font and pushes a column width into the position manager. Font resolution gathers soft
 * fonts and printer fonts bound to the symbol set and narrows them by a chain of filters in
 * priority order. init and setContext must run before any command, because resolution reads the
 * soft font manager, the position manager and the context.
 */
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

public final class PCLFontSelectionManager implements PCLPartialStateManager 
{
    private static final Log mLog = LogFactory.getLog(PCLFontSelectionManager.class);
    
    
    /**
     * PCL groups starting with "(" and HP-GL SD and FI address PRIMARY; other PCL groups and HP-GL
     * AD and FN address SECONDARY.
     */
    public enum PCLFontSetKey
    {
        PRIMARY,
        SECONDARY;
    }
    
    /**
     * Mutable holder with public fields, copied by value through assignFrom; the symbol set ID and
     * style references are shared with the source, not cloned.
     */
    public static final class PCLFontSelectTable
    {
        public PCLSymbolSetID mSymbolSetID;
        public PCLFontSpacing mFontSpacing;
        public float mPitch;
        public float mHeight;
        public PCLFontStyle mStyle;
        public int mStrokeWeight;
        public int mTypeface;
        
        public PCLFontSelectTable(PCLFontSelectTable src)
        {
            assignFrom(src);
        }
        
        public PCLFontSelectTable(PCLSymbolSetID symbolSetID, PCLFontSpacing fontSpacing, float pitch, float height, PCLFontStyle style, 
                int strokeWeight, int typeface)
        {
            mSymbolSetID = symbolSetID;
            mFontSpacing = fontSpacing;
            mPitch = pitch;
            mHeight = height;
            mStyle = style;
            mStrokeWeight = strokeWeight;
            mTypeface = typeface;            
        }
        
        public void assignFrom(PCLFontSelectTable src)
        {
            mSymbolSetID = src.mSymbolSetID;
            mFontSpacing = src.mFontSpacing;
            mPitch = src.mPitch;
            mHeight = src.mHeight;
            mStyle = src.mStyle;
            mStrokeWeight = src.mStrokeWeight;
            mTypeface = src.mTypeface;
        }

        /**
         * Agrees with equals: both cover all seven fields and treat floats by bit pattern, so NaN
         * equals NaN while 0.0 and -0.0 differ.
         */
        @Override
        public int hashCode() 
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mFontSpacing == null) ? 0 : mFontSpacing.hashCode());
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
            if(this == obj)
                return true;
            if(obj == null || getClass() != obj.getClass())
                return false;
            
            PCLFontSelectTable other = (PCLFontSelectTable) obj;
            return Objects.equals(mSymbolSetID, other.mSymbolSetID) && mFontSpacing == other.mFontSpacing 
                    && Float.floatToIntBits(mPitch) == Float.floatToIntBits(other.mPitch) 
                    && Float.floatToIntBits(mHeight) == Float.floatToIntBits(other.mHeight) && Objects.equals(mStyle, other.mStyle) 
                    && mStrokeWeight == other.mStrokeWeight && mTypeface == other.mTypeface;             
        }

        @Override
        public String toString() 
        {
            return "PCLFontSelectTable [\n    symbolSetID=" + mSymbolSetID + ", \n    fontSpacing=" + mFontSpacing + ", \n    pitch=" + mPitch + 
                    ", \n    height=" + mHeight + ", \n    style=" + mStyle + ", \n    strokeWeight=" + mStrokeWeight + ", \n    typeface=" + 
                    mTypeface + "\n]";
        }        
    }
    
    /**
     * Inner class, so every instance reads the outer manager's defaults, soft font manager,
     * position manager and context.
     */
    public final class PCLFontSelection implements PCLStateful
    {
        public static final String KEY_SYMBOL_SET_ID = "symbolSetID";
        public static final String KEY_FONT_SPACING = "fontSpacing";
        public static final String KEY_PITCH = "pitch";
        public static final String KEY_HEIGHT = "height";
        public static final String KEY_STYLE = "style";
        public static final String KEY_STROKE_WEIGHT = "strokeWeight";
        public static final String KEY_TYPEFACE = "typeface";
        public static final String KEY_FONT_ID = "fontID";
        
        /**
         * Fallback used by getCurrentFont when the table's symbol set ID is not a key of
         * PCLSymbolSets.SYMBOL_SETS.
         */
        private static final PCLSymbolSetID DEFAULT_SYMBOL_SET = PCLSymbolSetID.fromStringID("8U");
        
        private PCLFontSelectTable mFontSelectTable;
        
        /**
         * -1 means no font is bound by ID, so the font is found by matching table attributes
         * instead.
         */
        public int mFontID;
        
        private PCLFontSelection()
        {
            // The outer mFontSelectionDefaults must already be assigned when this runs, or the
            // copy constructor fails on null.
            mFontSelectTable = new PCLFontSelectTable(mFontSelectionDefaults);
            mFontID = -1;
        }

        @Override
        public Map<String, Object> getState(PCLStateType stateType) 
        {
            // Only these two state types are supported; any other type throws before a map is
            // built.
            if(stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateType.DEBUG_ENVIRONMENT)
                throw new IllegalArgumentException("Not implemented yet.");
            
            // Keeps keys in insertion order. Pitch and height are boxed as Float and the other
            // numbers as Integer, which matches the casts setState applies on the way back.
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
            // Keys missing from the map leave their field unchanged. Fields are written directly,
            // so unlike the setters this neither clears the font ID nor recomputes the column
            // width.
            if(state.containsKey(KEY_SYMBOL_SET_ID))
                mFontSelectTable.mSymbolSetID = (PCLSymbolSetID) state.get(KEY_SYMBOL_SET_ID);
            if(state.containsKey(KEY_FONT_SPACING))
                mFontSelectTable.mFontSpacing = (PCLFontSpacing) state.get(KEY_FONT_SPACING);
            if(state.containsKey(KEY_PITCH))
                mFontSelectTable.mPitch = (Float) state.get(KEY_PITCH);
            if(state.containsKey(KEY_HEIGHT))
                mFontSelectTable.mHeight = (Float) state.get(KEY_HEIGHT);
            if(state.containsKey(KEY_STYLE))
                mFontSelectTable.mStyle = (PCLFontStyle) state.get(KEY_STYLE);
            if(state.containsKey(KEY_STROKE_WEIGHT))
                mFontSelectTable.mStrokeWeight = (int) state.get(KEY_STROKE_WEIGHT);
            if(state.containsKey(KEY_TYPEFACE))
                mFontSelectTable.mTypeface = (int) state.get(KEY_TYPEFACE);
            if(state.containsKey(KEY_FONT_ID))
                mFontID = (int) state.get(KEY_FONT_ID);
        }

        public PCLFontSelectTable getFontSelectTable()
        {
            // Returns a copy, so callers cannot change this selection's table through the result.
            return new PCLFontSelectTable(mFontSelectTable);
        }
        
        /**
         * Unbinds the font ID and copies every field, but does not call updateHMI, so the position
         * manager keeps its old column width until the next setter runs.
         */
        public void setFontSelectTable(PCLFontSelectTable fontSelectTable)
        {
            mFontID = -1;
            
            mFontSelectTable.assignFrom(fontSelectTable);
        }
        
        public void setSymbolSetID(PCLSymbolSetID symbolSetID) throws IOException
        {
            mFontID = -1;
            
            mFontSelectTable.mSymbolSetID = symbolSetID;
            updateHMI();            
        }
        
        public void setFontSpacing(PCLFontSpacing fontSpacing) throws IOException
        {
            mFontID = -1;
            
            mFontSelectTable.mFontSpacing = fontSpacing;
            updateHMI();
        }
        
        /**
         * The scalability check runs before the pitch changes and uses the still-bound font. A
         * scalable bound font stays bound and is simply sized to the new pitch; a bitmap font has
         * a fixed size, so the ID is dropped and the next resolution matches attributes again.
         */
        public void setPitch(float pitch) throws IOException
        {            
            if(!isCurrentFontScalable())
                mFontID = -1;
            
            mFontSelectTable.mPitch = pitch;
            updateHMI();
        }
        
        public void setHeight(float height) throws IOException
        {
            if(!isCurrentFontScalable())
                mFontID = -1;
            
            mFontSelectTable.mHeight = height;
            updateHMI();
        }
        
        public void setStyle(PCLFontStyle style) throws IOException
        {
            mFontID = -1;
            
            mFontSelectTable.mStyle = style;
            updateHMI();
        }
        
        public void setStrokeWeight(int strokeWeight) throws IOException
        {
            mFontID = -1;
            
            // Clamped to -7..7, so 9 becomes 7 and -12 becomes -7.
            mFontSelectTable.mStrokeWeight = Math.max(-7, Math.min(7, strokeWeight));
            updateHMI();
        }
        
        public void setTypeface(int typeface) throws IOException
        {
            mFontID = -1;
            
            // Clamped to 0..65535 before storing.
            mFontSelectTable.mTypeface = Math.max(0, Math.min(65535, typeface));
            updateHMI();
        }
        
        private boolean isCurrentFontScalable() throws IOException
        {
            PCLFont currentFont = getCurrentFont();
            if(currentFont == null)
                return false;
            
            PCLFontDescriptor fontDescriptor = currentFont.getFontDescriptor();
            return isFontScalable(fontDescriptor);
        }
        
        /**
         * An ID the soft font manager does not know changes nothing, not even mFontID. Otherwise
         * the table is overwritten from the font's descriptor so later attribute changes start
         * from the bound font.
         */
        public void selectFontByID(int fontID) throws IOException
        {
            PCLFont newFont = mSoftFontManager.getFont(fontID);
            
            if(newFont == null)
                return;
            
            mFontID = fontID;
            
            PCLFontDescriptor fontDescriptor = newFont.getFontDescriptor();
            
            mFontSelectTable.mSymbolSetID = fontDescriptor.mSymbolSet;
            mFontSelectTable.mFontSpacing = fontDescriptor.mSpacing;
            
            // mFontID already holds the new ID here, so this tests the newly bound font. Only a
            // bitmap font carries its own size: pitch is taken for fixed spacing, height
            // otherwise, both from the transform at height 0. A scalable font keeps the previously
            // requested pitch and height.
            if(!isCurrentFontScalable())
            {
                AffineTransform fontTransform = fontDescriptor.getFontTransform(0.0f);
                if(mFontSelectTable.mFontSpacing == PCLFontSpacing.FIXED)
                    mFontSelectTable.mPitch = getPitchFromDescriptor(fontDescriptor, fontTransform);
                else
                    mFontSelectTable.mHeight = getHeightFromDescriptor(fontDescriptor, fontTransform);
            }
            
            mFontSelectTable.mStyle = fontDescriptor.mStyle;
            mFontSelectTable.mStrokeWeight = fontDescriptor.mStrokeWeight;
            mFontSelectTable.mTypeface = fontDescriptor.mTypeface;
            
            updateHMI();
        }
        
        /**
         * Column width is 72 divided by the resolved font's pitch at the resolved height; a font
         * whose pitch works out to 10 gives a column width of 7.2.
         */
        private void updateHMI() throws IOException
        {
            PCLFont font = getCurrentFont();
            double height = resolveSelectedHeight(font);
            AffineTransform fontTransform = font.getFontDescriptor().getFontTransform((float) height);
            double columnWidth = 72.0 / getPitchFromDescriptor(font.getFontDescriptor(), fontTransform);
        
            mPositionManager.setColumnWidth(columnWidth);
        }
        
        public PCLFont getCurrentFont() throws IOException
        {
            return getCurrentFont(mFontSelectTable.mPitch, mFontSelectTable.mHeight);
        }
        
        /**
         * A bound ID still known to the soft font manager short-circuits the search and is
         * returned as is. Otherwise candidates are built and narrowed, and only the height
         * argument feeds the transforms used in scoring.
         */
        public PCLFont getCurrentFont(float pitch, float height) throws IOException
        {              
            if(mFontID != -1)
            {
                PCLFont font = mSoftFontManager.getFont(mFontID);
                if(font != null)
                    return font;
            }
            
            // Soft fonts come first and printer fonts after them, and this order decides the
            // winner among ties at the end.
            List<PCLFont> fonts = new ArrayList<>();
            fonts.addAll(mSoftFontManager.getAllFonts());
            
            PCLSymbolSet symbolSet = PCLSymbolSets.SYMBOL_SETS.get(mFontSelectTable.mSymbolSetID);
            // An unknown symbol set is logged and printer fonts are bound to the default set
            // instead, so resolution still has candidates.
            if(symbolSet == null)
            {
                mLog.warn(String.format("Symbol set %s not found.", mFontSelectTable.mSymbolSetID));
                symbolSet = PCLSymbolSets.SYMBOL_SETS.get(DEFAULT_SYMBOL_SET);
            }
            
            for(PCLUnboundFont unboundFont : mContext.mPrinterFonts)
            {
                PCLFont font = unboundFont.bind(symbolSet);
                fonts.add(font);
            }
            
            // Each descriptor's transform is computed once at the requested height and looked up
            // by the pitch and height scorers below.
            Map<PCLFontDescriptor, AffineTransform> fontTransforms = new HashMap<>();
            for(PCLFont font : fonts)
                fontTransforms.put(font.getFontDescriptor(), font.getFontDescriptor().getFontTransform(height));                
            
            // Each filter keeps only the candidates with the lowest non-negative score; if every
            // score is negative, the list passes through unchanged, so an unmet criterion never
            // empties it. Filter order is the priority: symbol set, spacing, pitch or height,
            // style, stroke weight, typeface.
            fonts = filter(fonts, f -> fitness(Objects.equals(f.mSymbolSet, mFontSelectTable.mSymbolSetID)));           
            fonts = filter(fonts, f -> fitness(f.mSpacing == mFontSelectTable.mFontSpacing));
            
            if(mFontSelectTable.mFontSpacing == PCLFontSpacing.FIXED)
            {
                // Two passes prefer the nearest pitch at or above the request, then the nearest
                // below. Requested 10 with candidates 8, 12 and 16.67: the first pass keeps 12.
                // With only 6 and 8: the first pass rejects both and leaves the list as is, the
                // second scores them 4 and 2 and keeps 8. Scalable fonts score 0 in both passes,
                // so they tie with exact matches.
                fonts = filter(fonts, f -> calculatePitchDifference(f, fontTransforms));
                fonts = filter(fonts, f -> -calculatePitchDifference(f, fontTransforms));
            }
            else
                fonts = filter(fonts, f -> calculateHeightDifference(f, height, fontTransforms));

            fonts = filter(fonts, f -> fitness(Objects.equals(f.mStyle, mFontSelectTable.mStyle)));            
            // Same two-pass scheme as pitch: requested 0 with weights -3, 3 and 5 keeps 3; with
            // only -3 and -5 it keeps -3.
            fonts = filter(fonts, f -> calculateStrokeWeightDifference(f));
            fonts = filter(fonts, f -> -calculateStrokeWeightDifference(f));
            // First prefers fonts whose typeface agrees in the low 12 bits, then among those an
            // exact match of the full value.
            fonts = filter(fonts, f -> fitness((f.mTypeface & 0xFFF) == (mFontSelectTable.mTypeface & 0xFFF)));
            fonts = filter(fonts, f -> fitness(f.mTypeface == mFontSelectTable.mTypeface));
            
            // Filters never shrink the list to nothing, so the first survivor is taken.
            return fonts.get(0);
        }        
        
        /**
         * Maps a criterion to 0 when met and -1 when not, and filter discards negative scores.
         */
        private float fitness(boolean value)
        {
            return value ? 0.0f : -1.0f;
        }
        
        private int calculateStrokeWeightDifference(PCLFontDescriptor fontDescriptor)
        {
            return fontDescriptor.mStrokeWeight - mFontSelectTable.mStrokeWeight;
        }
                
        private float calculatePitchDifference(PCLFontDescriptor fontDescriptor, Map<PCLFontDescriptor, AffineTransform> fontTransforms)
        {
            if(isFontScalable(fontDescriptor))
                return 0.0f;
            
            float pitchFromDescriptor = getPitchFromDescriptor(fontDescriptor, fontTransforms.get(fontDescriptor));
            float pitchFromFontSelectTable = mFontSelectTable.mPitch;
            // Both pitches are rounded to two decimals so float noise such as 10.0001 against 10.0
            // does not count as a difference.
            pitchFromDescriptor = (float) (0.01 * Math.round(pitchFromDescriptor * 100.0f));
            pitchFromFontSelectTable = (float) (0.01 * Math.round(pitchFromFontSelectTable * 100.0f));
            
            return pitchFromDescriptor - pitchFromFontSelectTable;
        }
        
        private float calculateHeightDifference(PCLFontDescriptor fontDescriptor, float desiredHeight, 
                Map<PCLFontDescriptor, AffineTransform> fontTransforms)
        {
            if(isFontScalable(fontDescriptor))
                return 0.0f;
            
            AffineTransform fontTransform = fontTransforms.get(fontDescriptor);
            float heightFromDescriptor = getHeightFromDescriptor(fontDescriptor, fontTransform);
            // Both heights snap to multiples of the transform's Y scale before comparing; with
            // scale 0.5, 12.2 becomes 12.0 and 12.3 becomes 12.5.
            float heightStep = (float) fontTransform.getScaleY();
            heightFromDescriptor = heightStep * Math.round(heightFromDescriptor / heightStep);
            desiredHeight = heightStep * Math.round(desiredHeight / heightStep);
            
            return Math.abs(heightFromDescriptor - desiredHeight);
        }
        
        /**
         * A single candidate returns at once without scoring. Equal best scores are all kept in
         * input order.
         */
        private List<PCLFont> filter(List<PCLFont> fonts, ToDoubleFunction<PCLFontDescriptor> fitnessFunction) throws IOException
        {
            if(fonts.size() == 1)
                return fonts;
            
            List<PCLFont> bestMatches = new ArrayList<>();
            double bestFitness = Double.POSITIVE_INFINITY;
            for(PCLFont font : fonts)
            {
                double fitness = fitnessFunction.applyAsDouble(font.getFontDescriptor());
                
                // A negative score marks the font as not matching, so it can never be among the
                // best matches.
                if(fitness < 0.0)
                    continue;
                else
                if(fitness > bestFitness)
                    continue;
                
                if(fitness < bestFitness)
                {
                    bestMatches.clear();
                    bestFitness = fitness;
                }
                
                bestMatches.add(font);
            }
            
            if(!bestMatches.isEmpty())
                return bestMatches;
            else
                return fonts;
        }
        
        public float getFontSelectTablePitch()
        {
            return mFontSelectTable.mPitch;
        }
        
        public float getFontSelectTableHeight()
        {
            return mFontSelectTable.mHeight;
        }
        
        /**
         * For fixed spacing the height follows the requested pitch, scaled by the descriptor's
         * height-to-pitch ratio: requested pitch 10 with descriptor height 12 and pitch 7.2 gives
         * 72 / 10 * 12 / 7.2 = 12. A zero descriptor height falls back to the scale factor.
         */
        public float resolveSelectedHeight(PCLFont font) throws IOException
        {
            PCLFontDescriptor fontDescriptor = font.getFontDescriptor();
            
            if(fontDescriptor.mSpacing == PCLFontSpacing.FIXED)
            {
                float fontDescriptorHeight = fontDescriptor.mHeight;
                if(fontDescriptorHeight == 0.0f)
                    fontDescriptorHeight = fontDescriptor.mScaleFactor;
                
                return 72.0f / mFontSelectTable.mPitch * fontDescriptorHeight / fontDescriptor.mPitch;
            }
            
            return mFontSelectTable.mHeight;
        }
        
        private float getPitchFromDescriptor(PCLFontDescriptor fontDescriptor, AffineTransform fontTransform)
        {
            // Characters per unit follow from the scaled descriptor pitch; scale 1 and descriptor
            // pitch 7.2 give 10.
            return 72.0f / ((float) fontTransform.getScaleX() * fontDescriptor.mPitch);
        }
        
        private float getHeightFromDescriptor(PCLFontDescriptor fontDescriptor, AffineTransform fontTransform)
        {
            return (float) fontTransform.getScaleY() * fontDescriptor.mHeight;
        }
        
        /**
         * Any header format other than the two bitmap formats counts as scalable.
         */
        private boolean isFontScalable(PCLFontDescriptor fontDescriptor)
        {
            return fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.PCL_BITMAP && 
                    fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP;
        }
    }
    
    /**
     * Routes PCL font selection commands to the selection named by the command's group character.
     */
    public final class PartialRawHandlerPCL
    {
        private PartialRawHandlerPCL()
        {
        }
        
        public void pclCommand(PCLCommandName command, String group, String value, char termination, byte[] data) throws IOException 
        {
            // Only a leading "(" selects primary; any other group, including an empty one, goes to
            // secondary.
            PCLFontSetKey fontSetKey = group.startsWith("(") ? PCLFontSetKey.PRIMARY : PCLFontSetKey.SECONDARY;
            
            PCLFontSelection targetFontSelection = getSelection(fontSetKey);
            
            switch(command)
            {
                case SYMBOL_SET:
                    handleSymbolSet(targetFontSelection, value, termination);
                    break;
                case SPACING:
                    handleFontSpacing(targetFontSelection, value);
                    break;
                case PITCH:
                    targetFontSelection.setPitch(PCLValues.parseFloat(value));
                    break;
                case HEIGHT:
                    targetFontSelection.setHeight(PCLValues.parseFloat(value));
                    break;
                case STYLE:
                    handleStyle(targetFontSelection, value);
                    break;
                case STROKE_WEIGHT:
                    targetFontSelection.setStrokeWeight(PCLValues.parseInt(value));
                    break;
                case TYPEFACE_SELECTION:
                    targetFontSelection.setTypeface(PCLValues.parseInt(value));
                    break;
                case FONT_SELECTION_BY_ID:
                    targetFontSelection.selectFontByID(PCLValues.parseInt(value));
                    break;
                case SELECT_DEFAULT_FONT:
                    // Restores the defaults and unbinds the font ID through setFontSelectTable,
                    // which leaves the column width untouched.
                    targetFontSelection.setFontSelectTable(mFontSelectionDefaults);
                    break;
                default:
                    // nothing to do
                    break;                    
            }   
        }
        
        private void handleSymbolSet(PCLFontSelection targetFontSelection, String value, char formatChar) throws IOException 
        {
            PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromEscapeSequence(PCLValues.parseInt(value), formatChar);
            targetFontSelection.setSymbolSetID(symbolSetID);
        }
        
        private void handleFontSpacing(PCLFontSelection targetFontSelection, String value) throws IOException 
        {
            int fontSpacingCode = PCLValues.parseInt(value);
            
            // Codes other than 0 and 1 are ignored and leave spacing and font binding unchanged.
            if(fontSpacingCode < 0 || fontSpacingCode > 1)
                return;
            
            targetFontSelection.setFontSpacing(PCLFontSpacing.fromCode(fontSpacingCode));
        }
        
        private void handleStyle(PCLFontSelection targetFontSelection, String value) throws IOException 
        {
            // The parsed style code is clamped to 0..0x7FFF before building the style.
            int styleCode = Math.max(0, Math.min(0x7FFF, PCLValues.parseInt(value)));
            PCLFontStyle style = new PCLFontStyle(styleCode);
            targetFontSelection.setStyle(style);
        }        
    }
    
    /**
     * Routes HP-GL font definition and font-by-ID mnemonics; all other mnemonics are ignored.
     */
    public final class PartialRawHandlerHPGL
    {
        private PartialRawHandlerHPGL()
        {
        }
        
        public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException 
        {
            switch(mnemonic)
            {
                case "SD":
                    handleFontDefinition(mnemonic, parameters, PCLFontSetKey.PRIMARY);
                    break;
                case "AD":
                    handleFontDefinition(mnemonic, parameters, PCLFontSetKey.SECONDARY);
                    break;
                case "FI":
                    handleSelectFontByID(mnemonic, parameters, PCLFontSetKey.PRIMARY);
                    break;
                case "FN":
                    handleSelectFontByID(mnemonic, parameters, PCLFontSetKey.SECONDARY);
                    break;
                default:
                    break;
            }
        }
        
        private void handleFontDefinition(String mnemonic, List<byte[]> parameters, PCLFontSetKey fontSetKey) throws IOException 
        {
            // Parameters come as kind and value pairs; an odd count throws before any field
            // changes.
            if(parameters.size() % 2 != 0)
                throw new PCLDataException(String.format("%s: Number of parameters must be even.", HPGLMnemonics.getDescription(mnemonic)));
            
            PCLFontSelection targetFontSelection = getSelection(fontSetKey);
            
            for(int i = 0; i < parameters.size(); i += 2)
            {
                int kind = HPGLParameters.parseInt(parameters.get(i));
                float value = HPGLParameters.parseFloat(parameters.get(i + 1));
                
                // Pairs apply in order, each through a setter that reruns updateHMI. Kinds outside
                // 1..7 are skipped silently.
                switch(kind)
                {
                    case 1:
                        handleSymbolSet(targetFontSelection, value);
                        break;
                    case 2:
                        handleFontSpacing(targetFontSelection, value);
                        break;
                    case 3:
                        targetFontSelection.setPitch(value);
                        break;
                    case 4:
                        targetFontSelection.setHeight(value);
                        break;
                    case 5:
                        handlePosture(targetFontSelection, value);
                        break;
                    case 6:
                        // Rounded first, then clamped by the setter, so 9.6 becomes 10 and then 7.
                        targetFontSelection.setStrokeWeight(Math.round(value));
                        break;
                    case 7:
                        targetFontSelection.setTypeface(Math.round(value));
                        break;
                }
            }            
        }
        
        private void handleSymbolSet(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromDescriptorSymbolSetID(Math.round(value));
            targetFontSelection.setSymbolSetID(symbolSetID);
        }
        
        private void handleFontSpacing(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            int fontSpacingCode = Math.round(value);
            
            if(fontSpacingCode < 0 || fontSpacingCode > 1)
                return;
            
            targetFontSelection.setFontSpacing(PCLFontSpacing.fromCode(fontSpacingCode));
        }
        
        private void handlePosture(PCLFontSelection targetFontSelection, float value) throws IOException
        {
            PCLFontStyle.PCLFontPosture posture = PCLFontStyle.PCLFontPosture.fromCode(Math.round(value));
            // Only posture comes from the parameter; width and structure are forced to normal and
            // solid, replacing the whole previous style.
            PCLFontStyle style = new PCLFontStyle(posture, PCLFontStyle.PCLFontAppearanceWidth.NORMAL, PCLFontStyle.PCLFontStructure.SOLID);
            
            targetFontSelection.setStyle(style);
        }
        
        private void handleSelectFontByID(String mnemonic, List<byte[]> parameters, PCLFontSetKey fontSetKey) throws IOException 
        {
            // An empty list throws; parameters after the first are ignored.
            if(parameters.size() < 1)
                throw new PCLDataException(String.format("%s: Missing argument fontID.", HPGLMnemonics.getDescription(mnemonic)));
            
            int fontID = HPGLParameters.parseInt(parameters.get(0));
            
            getSelection(fontSetKey).selectFontByID(fontID);
        }
    }

    public final PartialRawHandlerPCL mPartialRawHandlerPCL;
    
    public final PartialRawHandlerHPGL mPartialRawHandlerHPGL;

    /**
     * Set by init rather than the constructor, so it is null until init runs.
     */
    private PCLPositionManager mPositionManager;
    
    private PCLSoftFontManager mSoftFontManager;
    
    /**
     * Private copy of the defaults, used when selections are created, by reset, and by the PCL
     * default-font command.
     */
    private final PCLFontSelectTable mFontSelectionDefaults;    
    
    private final Map<PCLFontSetKey, PCLFontSelection> mSelections;    
    
    private PCLPaintContext mContext;
    
    public PCLFontSelectionManager(PCLFontSelectTable fontSelectionDefaults)
    {
        mPartialRawHandlerPCL = new PartialRawHandlerPCL();
        mPartialRawHandlerHPGL = new PartialRawHandlerHPGL();
        
        // Must be assigned before the selections below are created, because their constructor
        // copies it.
        mFontSelectionDefaults = new PCLFontSelectTable(fontSelectionDefaults);
        mSelections = new EnumMap<>(PCLFontSetKey.class);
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
    
    /**
     * Must run before any command reaches a selection, since updateHMI and font resolution use
     * both managers.
     */
    public void init(PCLPositionManager positionManager, PCLSoftFontManager softFontManager)
    {
        mPositionManager = positionManager;
        mSoftFontManager = softFontManager;
    }
    
    public void setContext(PCLPaintContext context)
    {
        mContext = context;
    }
    
    /**
     * Restores defaults and unbinds font IDs in both selections without recomputing the column
     * width.
     */
    public void reset()
    {
        for(PCLFontSelection selection : mSelections.values())
            selection.setFontSelectTable(mFontSelectionDefaults);
    }
    
    public PCLFontSelection getSelection(PCLFontSetKey fontSetKey)
    {
        return mSelections.get(fontSetKey);
    }
}
