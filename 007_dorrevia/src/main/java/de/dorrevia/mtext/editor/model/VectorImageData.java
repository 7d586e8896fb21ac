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

/**
 * Holds a vector image as a Group of graf objects, together with the mgraf lines it was read from
 * or serialized to.
 */
public class VectorImageData extends ImageData {
	private Group mContainer;
	/**
	 * The lines of the mgraf-document (which is more or less like a XML-document).
	 */
	private String[] mGrfLines;

	/*
	 * Encoding of the original mgraf-file.
	 */
	private String mGrfLinesEncoding = "UTF-8";

	/*
	 * Mapping of font name aliases, passed on when the fonts of the
	 * graf-objects are updated.
	 */
	private Map<String, String> mFontNameAliases;

	/**
	 * Variables which are contained in the Mgraf-definition like ${kunde},
	 * ${hauptetikett.pos} or ${hauptetikett.gewicht}
	 */
	private List<Variable> mUsedVariables = new ArrayList<Variable>();
	
	private boolean mContainsDelayedVariable = false;
	
	public VectorImageData() {
		mContainer = new Group();
	}
	
	/**
	 * For x values on the same side of zero this is the larger absolute value, so the origin
	 * counts as inside the extent. For example, max 50 and min 10 give 50, and max 50 and min -10
	 * give 60. A missing bound counts as 0.
	 */
	public int getWidth() {
		BoundingBox bb = mContainer.getBoundingBox();
		if (bb == null) {
			return 0;
		}
		
		Geometry.Vector2Dint max = bb.getMax();
		Geometry.Vector2Dint min = bb.getMin();
		
		int maxX = max == null ? 0 : max.x();
		int minX = min == null ? 0 : min.x();
		
		// Both on the same side of zero: the larger distance from zero,
		// otherwise the distance between max and min.
		if (maxX >= 0) {
			return minX >= 0 ? Math.max(maxX, minX) : (maxX - minX);
		}
		else {
			return minX >= 0 ? (minX - maxX) : Math.max(-maxX, -minX);
		}
	}
	
	/**
	 * Same rule as getWidth, applied to y. For example, max -5 and min -20 give 20.
	 */
	public int getHeight() {
		BoundingBox bb = mContainer.getBoundingBox();
		if (bb == null) {
			return 0;
		}
		
		Geometry.Vector2Dint max = bb.getMax();
		Geometry.Vector2Dint min = bb.getMin();
		
		int maxY = max == null ? 0 : max.y();
		int minY = min == null ? 0 : min.y();
		if (maxY >= 0) {
			return minY >= 0 ? Math.max(maxY, minY) : (maxY - minY);
		}
		else {
			return minY >= 0 ? (minY - maxY) : Math.max(-maxY, -minY);
		}
	}
	
	
	/**
	 * Plain max minus min, so max 50 and min 10 give 40, where getWidth gives 50. The two methods
	 * differ whenever both bounds lie on the same side of zero.
	 */
	public int getWidthCompatibility() {
		if (mContainer.getBoundingBox() == null) {
			return 0;
		}
		Geometry.Vector2Dint max = mContainer.getBoundingBox().getMax();
		Geometry.Vector2Dint min = mContainer.getBoundingBox().getMin();
		int maxX = 0;
		if (max != null) maxX = max.x();
		int minX = 0;
		if (min != null) minX = min.x();
		
		return maxX - minX;
	}
	
	/**
	 * Plain max minus min on y; a missing bound counts as 0.
	 */
	public int getHeightCompatibility() {
		if (mContainer.getBoundingBox() == null) {
			return 0;
		}
		Geometry.Vector2Dint max = mContainer.getBoundingBox().getMax();
		Geometry.Vector2Dint min = mContainer.getBoundingBox().getMin();
		int maxY = 0;
		if (max != null) maxY = max.y();
		int minY = 0;
		if (min != null) minY = min.y();
		return maxY - minY;
	}	
	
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

	public void addComponent(GrafObject component) {
		mContainer.addComponent(component);
	}



	/**
	 * Set the lines of the mgraf-file.
	 * @param grfLines The lines of the mgraf-file.
	 */
	public void setGrfLines(String[] grfLines) {
		mGrfLines = grfLines;
	}


	public int getImageDataType() {
		return 2;
	}

	public String toString() {
		return "<grf w="+this.getWidth()+" h="+this.getHeight()+"/>";
	}

	/**
	 * Get the lines of the mgraf-definition.<br/>
	 * If there have been used variables in the mgraf-definiton the lines are generated
	 * again from the current components.
	 * @return The lines of the mgraf-definition.
	 */
	public String[] getGrfLines() {
		// Resolved variables can change the component texts, so the lines are re-serialized and
		// the stored lines are replaced.
		if (mUsedVariables.isEmpty() == false) {
			generateGrfLines();
		}
		return mGrfLines;
	}

	
	public void setGrfLinesEncoding(String localEncoding) {
		mGrfLinesEncoding = localEncoding;
	}
	
	public String getGrfLinesEncoding() {
		return mGrfLinesEncoding;
	}
	


	/**
	 * Search for all font updating graf-objects and set the font within these objects via the font manager.
	 */
	public void setFontManager(FontManager fontManager) {
		setFontManager(mContainer, fontManager);
		// Refreshed after the font update so that the bounds reflect the new fonts.
		mContainer.refreshBoundingBox();
	}

	/**
	 * The FontUpdater check comes first, so a Group that is also a FontUpdater is updated itself
	 * and its children are not visited.
	 */
	private void setFontManager(GrafObject go, FontManager fontManager) {
		if (go instanceof FontUpdater) {
			((FontUpdater) go).updateFont(fontManager, mFontNameAliases);
		}
		else if (go instanceof Group) {
			for (int i = 0; i < ((Group) go).getComponentsCount(); i++) {
				setFontManager(((Group) go).getComponent(i), fontManager);
			}
		}
	}

	/**
	 * Set the configured font name aliases.
	 * @param fontNameAliases The list with the font name aliases.
	 */
	public void setFontNameAliases(Map<String, String> fontNameAliases) {
		mFontNameAliases = fontNameAliases;
	}

	/**
	 * On serialization failure mGrfLines keeps its previous value, and the error is rethrown with
	 * type UNKNOWN.
	 */
	public void generateGrfLines() throws MTextFormatException {
		MGrafSerializer serializer = new MGrafSerializer();
		String[] lines;
		try {
			lines = serializer.serialize(mContainer);
		}
		catch (MGrafSerializationFailedException e) {
			throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
		}
		mGrfLines = lines;
	}

	public boolean isNeedResolveVariables() {
		return !mUsedVariables.isEmpty();
	}

	/**
	 * Duplicates are kept. Once any variable is added, getGrfLines regenerates on every call.
	 */
	public void addUsedVariables(List<Variable> usedVariables) {
		mUsedVariables.addAll(usedVariables);
	}
	
	/**
	 * The parent and offset are set before the texts are resolved, and the bounds are refreshed
	 * last because resolved texts can change the extent.
	 */
	public void updateUsedVariablesParent(AbstractDocumentPart parent) {
		for(Variable var : mUsedVariables) {
			var.setParent(parent);
			var.updateOffset(0, 0);
		}
		resolveVariablesInTexts(mContainer, false, 0, null);
		refreshBoundingBox();
	}
	
	/**
	 * Descends into groups and resolves only TextObjects; all other graf objects are left
	 * untouched.
	 */
	private void resolveVariablesInTexts(GrafObject grafObject, 
			                             boolean delayedVariables,
			                             int documentPosition,
			                             String delayedVariableName) {
		if (grafObject instanceof Group) {
			for (int i = 0; i < ((Group) grafObject).getComponentsCount(); i++) {
				resolveVariablesInTexts(((Group) grafObject).getComponent(i), delayedVariables, 
						                                   documentPosition, delayedVariableName);
			}
		}
		else if (grafObject instanceof TextObject) {
			if (delayedVariables) {
				((TextObject) grafObject).resolveDelayedVariables(documentPosition, delayedVariableName);
			}
			else {
				((TextObject) grafObject).resolveVariables();
			}
		}
		
	}

	public boolean isContainsDelayedVariable() {
		return mContainsDelayedVariable;
	}

	public void setContainsDelayedVariable(boolean containsDelayedVariable) {
		mContainsDelayedVariable = containsDelayedVariable;
	}

	/**
	 * True if either dimension is 0, for example for a purely horizontal line.
	 */
	public boolean isEmpty() {
		return getWidth() == 0 || getHeight() == 0; 
	}
	
}
