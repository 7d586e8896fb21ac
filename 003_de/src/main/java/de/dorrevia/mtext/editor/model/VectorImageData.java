package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.graf.BoundingBox;
import de.dorrevia.mtext.editor.model.graf.FontUpdater;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;
import de.dorrevia.mtext.editor.model.graf.MGrafSerializationFailedException;
import de.dorrevia.mtext.editor.model.graf.MGrafSerializer;
import de.dorrevia.mtext.editor.model.graf.TextObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An image of a text field in *.grf format (containing the vector graphic
 * of a designed text field).
 */
public class VectorImageData extends ImageData
{
    /**
     * Root of the vector graphic; all size and component methods delegate to it.
     */
    private Group mContainer;
    private String[] mGrfLines;
    private String mGrfLinesEncoding = "UTF-8";
    private Map<String,String> mFontNameAliases;
    
    /** Used variables of the graphical object. If this list is not empty, the grf
     * lines are regenerated whenever they are requested.
     */
    private List<Variable> mUsedVariables = new ArrayList<Variable>();
    
    /** <code>true</code> if this image contains at least one variable with delayed content. */
    private boolean mContainsDelayedVariable = false;

    
    /** Creates an empty vector image data object. Both sizes default to zero
     * as long as this image has no content.
     */
    public VectorImageData() {
        mContainer = new Group();
    }
    
    /**
     * The extent is measured from the origin. With x from 10 to 50 the width is 50, not 40; from
     * -20 to 30 it is 50; from -50 to -10 it is 50. A missing corner counts as 0.
     */
    public int getWidth() {
        BoundingBox boundingBox = mContainer.getBoundingBox();
        if (boundingBox == null) return 0;
        Geometry.Vector2Dint max = boundingBox.getMax();
        Geometry.Vector2Dint min = boundingBox.getMin();
        int right = max == null ? 0 : max.x();
        int left  = min == null ? 0 : min.x();
        if (right >= 0) {
            if (left >= 0) {
                return Math.max(right, left);
            }
            return right - left;
        }
        if (left >= 0) return left - right;
        return Math.max(-right, -left);
    }

    /**
     * Same rule as getWidth, applied to y.
     */
    public int getHeight() {
        BoundingBox boundingBox = mContainer.getBoundingBox();
        if (boundingBox == null) return 0;
        Geometry.Vector2Dint max = boundingBox.getMax();
        Geometry.Vector2Dint min = boundingBox.getMin();
        int top = max == null ? 0 : max.y();
        int bottom = min == null ? 0 : min.y();
        if (top >= 0) {
            if (bottom >= 0) {
                return Math.max(top, bottom);
            }
            return top - bottom;
        }
        if (bottom >= 0) return bottom - top;
        return Math.max(-top, -bottom);
    }


    /**
     * Plain difference max minus min, e.g. 10 to 50 gives 40. The origin is not included.
     */
    public int getWidthCompatibility() {
    	if (mContainer.getBoundingBox() == null)
    		return 0;
    	Geometry.Vector2Dint max = mContainer.getBoundingBox().getMax();
    	Geometry.Vector2Dint min = mContainer.getBoundingBox().getMin();
    	int right = max == null ? 0 : max.x();
    	int left = min == null ? 0 : min.x();
    	return right - left;
    }

    public int getHeightCompatibility() {
    	if (mContainer.getBoundingBox() == null)
    		return 0;
    	Geometry.Vector2Dint max = mContainer.getBoundingBox().getMax();
    	Geometry.Vector2Dint min = mContainer.getBoundingBox().getMin();
    	int top = max == null ? 0 : max.y();
    	int bottom = min == null ? 0 : min.y();
    	return top - bottom;
    }


    /**
     * Recalculates the components bounding box.
     */
    public void refreshBoundingBox() {
        mContainer.refreshBoundingBox();
    }
    
    public BoundingBox getBoundingBox() {
        return mContainer.getBoundingBox();
    }
    
    public Group getComponentsAsGroup() {
        return mContainer;
    }

    public GrafObject getComponent(int index) {
        return mContainer.getComponent(index);
    }

    public int getComponentsCount() {
        return mContainer.getComponentsCount();
    }

    public void addComponent(GrafObject obj) {
        mContainer.addComponent(obj);
    }

    @Override
    public int getImageDataType() {
        return 2;
    }

    @Override
    public String toString() {
        return "<grf w=" + getWidth() + " h=" + getHeight() + "/>";
    }

    /**
     * While used variables exist, the lines are serialized again on each call, replacing anything
     * set through setGrfLines. A serialization failure leaves this getter as MTextFormatException.
     */
    public String[] getGrfLines() {
        if (!mUsedVariables.isEmpty()) generateGrfLines();
        return mGrfLines;
    }

    /** Stores the grf lines.
     * @param lines Grf markup lines
     */
    public void setGrfLines(String[] lines) {
        mGrfLines = lines;
    }

    /** Sets the encoding, with which the real grf lines have been serialized.
     * @param localEncoding Encoding to use for the grf text
     */
    public void setGrfLinesEncoding(String localEncoding) {
        mGrfLinesEncoding = localEncoding;
    }

    public String getGrfLinesEncoding() {
        return mGrfLinesEncoding;
    }

    
    /** Sets a new font manager for all contained font dependent objects
     * and recalculates the bounding box.
     * @param fontManager New font manager
     */
    public void setFontManager(FontManager fontManager)
    {
        // The bounding box is refreshed only after every font has been updated, so it reflects the
        // new fonts.
        setFontManager(mContainer, fontManager);
        mContainer.refreshBoundingBox();
    }
    
    private void setFontManager(GrafObject obj, FontManager fontManager)
    {
        // FontUpdater is checked first; a Group that also implements it is not descended into. The
        // alias map is passed as null until setFontNameAliases is called.
        if (obj instanceof FontUpdater) {
            ((FontUpdater)obj).updateFont(fontManager, mFontNameAliases);
        } else if (obj instanceof Group) {
            Group group = (Group)obj;
            for (int i=0; i < group.getComponentsCount(); i++) {
                setFontManager(group.getComponent(i), fontManager);
            }
        }
    }

// FONT ALIASES
    
    /** Sets the font aliases used when updating fonts.
     * @param fontNameAliases Name aliases; the key is the current font name,
     * the value the substitution.
     */
    public void setFontNameAliases(Map<String,String> fontNameAliases)
    {
        // The map is stored by reference, not copied.
        mFontNameAliases = fontNameAliases;
    }
    
// HANDLING OF VARIABLES

    public void generateGrfLines() throws MTextFormatException
    {
        // Generate the grf lines from the current graphical structure
        MGrafSerializer serializer = new MGrafSerializer();
        String[] lines;
        try {
            lines = serializer.serialize(mContainer);
        } catch (MGrafSerializationFailedException ex) {
            // Serialization errors are reported as UNKNOWN formatting errors
            throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, 
                ex.getMessage(), ex.getLocalizedMessage(), ex);
        }
        // Lines are replaced only after serialization succeeds; on failure the previous lines
        // stay.
        mGrfLines = lines;
    }
    


    
    /** Tests if this object depends on variables that must be resolved.
     * @return <code>true</code> if used variables are present,
     * <code>false</code> otherwise.
     */
    public boolean isNeedResolveVariables()
    {
        return !mUsedVariables.isEmpty();
    }
    
    /** Adds the list of variables used within this image.
     * @param usedVariables Variables to add
     */
    public void addUsedVariables(List<Variable> usedVariables) 
    {
        // Duplicates are kept; a null list throws NullPointerException.
        mUsedVariables.addAll(usedVariables);
    }

    /** Sets the given parent on all used variables and resolves the
     * variables in all contained text objects.
     * @param parent Parent of this image data
     */
    public void updateUsedVariablesParent(AbstractDocumentPart parent)
    {
        for (Variable variable : mUsedVariables) {
            variable.setParent(parent);
            // Resets each variable's offset once it has been re-parented.
            variable.updateOffset(0, 0);
        }
        
        // Finally, do the same with all text objects contained here
        resolveVariablesInTexts(mContainer, false, 0, null);
        refreshBoundingBox();
    }
    
    
    /** Recursively goes through the components and resolves the
     * variables of all contained text objects.
     * @param grafObject Graphical structure to scan
     * @param delayedVariables Resolve delayed variables (<code>true</code>) or 
     * immediate variables (<code>false</code>)
     * @param documentPosition If delayed variables must be resolved: position
     * in the document at which the resolving must take place.
     * @param delayedVariableName Name of the delayed variable instance (including
     * a possible index). Only used if the <code>delayedVariables</code> flag is <code>true</code>.
     */
    private void resolveVariablesInTexts(GrafObject grafObject, boolean delayedVariables, int documentPosition, 
        String delayedVariableName)
    {
        if (grafObject instanceof Group) {
            for (int i=0; i < ((Group)grafObject).getComponentsCount(); i++) {
                resolveVariablesInTexts(((Group)grafObject).getComponent(i), delayedVariables, documentPosition,
                    delayedVariableName);
            }
        } else if (grafObject instanceof TextObject) {
            if (delayedVariables) {
                ((TextObject)grafObject).resolveDelayedVariables(documentPosition, delayedVariableName);
            } else {
                ((TextObject)grafObject).resolveVariables();
            }
        }
    }

// DELAYED VARIABLES HANDLING

    /** Tests if this image data contains at least one delayed variable.
     * @return <code>true</code> for an image with delayed variables,
     * <code>false</code> for a normal image.
     */
    public boolean isContainsDelayedVariable()
    {
        return mContainsDelayedVariable;
    }

    /** Sets the delayed variable flag for this image.
     * @param containsDelayedVariable <code>true</code> to set this flag, <code>false</code>
     * to remove it.
     */
    public void setContainsDelayedVariable(boolean containsDelayedVariable)
    {
        // Only set from outside; this class never derives the flag from its content.
        mContainsDelayedVariable = containsDelayedVariable;
    }
    
    public boolean isEmpty()
    {
        // Zero in either direction counts as empty, e.g. a horizontal line.
        if (getWidth() == 0 || getHeight() == 0) return true;
        return false;
    }
}
