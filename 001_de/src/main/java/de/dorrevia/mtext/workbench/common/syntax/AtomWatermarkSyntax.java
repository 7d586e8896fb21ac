/*
 * Represents a .WATERMARK line built from an optional model, optional horizontal and vertical
 * positions and an optional layer. generateLine writes the model, or "none" when it is not set,
 * followed by the positions and the layer as key=value pairs. Each setter, called directly or
 * through setPropertyValue, checks for a real change with a null-safe comparison. Only then does
 * it store the value, mark the element modified, refresh the snippet and notify listeners.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomWatermarkSyntax extends AtomMTextSyntax {

	private String mModel;
	/**
	 * In the generated line yPos is written as Top and xPos as Left.
	 */
	private UnitValue mYPos;
	private UnitValue mXPos;
	private WatermarkLayerType mLayer;

	public AtomWatermarkSyntax(ISyntaxElement parent, ISourceSnippet snippet, String model, UnitValue yPos, UnitValue xPos, WatermarkLayerType layer) {
		super(parent, snippet, MTextCommand.WATERMARK, "AtomWatermarkSyntax" + uniqueTagIdent());
		mModel = model;
		mYPos = yPos;
		mXPos = xPos;
		mLayer = layer;
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".WATERMARK ");
		// When isSet reports the model unset, the literal none takes its place, so a model is
		// never left out of the line.
		result.append(isSet(mModel) ? formatApposString(mModel) : "none");
		// xPos is written as Left before yPos as Top, the reverse of the constructor's yPos, xPos
		// parameter order; each is skipped when null, so with only xPos set the line gets " Left="
		// plus its toString.
		result.append(mXPos == null ? "" : " Left=" + mXPos.toString());
		result.append(mYPos == null ? "" : " Top=" + mYPos.toString());
		// The layer comes last through its toString, or is left out when null.
		result.append(mLayer == null ? "" : " Layer=" + mLayer.toString());
		return result.toString();
	}

	public String getModel() {
		return mModel;
	}

	public boolean isModelChanged(String model) {
		if (mModel == null && model != null ||
			mModel != null && !mModel.equals(model)) { return true; }
		return false;
	}

	public void setModel(String model) {
		if (isModelChanged(model)) {
			mModel = model;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "model");
		}
	}

	public UnitValue getYPos() {
		return mYPos;
	}

	/**
	 * Null-safe: a null stored position against a null argument counts as unchanged; a null on
	 * only one side counts as changed.
	 */
	public boolean isYPosChanged(UnitValue yPos) {
		if (mYPos == null && yPos != null ||
			mYPos != null && !mYPos.equals(yPos)) { return true; }
		return false;
	}

	public void setYPos(UnitValue yPos) {
		if (isYPosChanged(yPos)) {
			mYPos = yPos;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "yPos");
		}
	}

	public UnitValue getXPos() {
		return mXPos;
	}

	public boolean isXPosChanged(UnitValue xPos) {
		if (mXPos == null && xPos != null ||
			mXPos != null && !mXPos.equals(xPos)) { return true; }
		return false;
	}

	public void setXPos(UnitValue xPos) {
		if (isXPosChanged(xPos)) {
			mXPos = xPos;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "xPos");
		}
	}

	public WatermarkLayerType getLayer() {
		return mLayer;
	}

	public boolean isLayerChanged(WatermarkLayerType layer) {
		if (mLayer == null && layer != null ||
			mLayer != null && !mLayer.equals(layer)) { return true; }
		return false;
	}

	public void setLayer(WatermarkLayerType layer) {
		if (isLayerChanged(layer)) {
			mLayer = layer;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "layer");
		}
	}

	boolean isGlobalValue() { return false; }

	/**
	 * Names are matched exactly with equals, so "ypos" or "YPos" falls through to null.
	 */
	public Object getPropertyValue(String propertyName) {
		if ("model".equals(propertyName)) { return toObject(getModel()); }
		if ("yPos".equals(propertyName)) { return toObject(getYPos()); }
		if ("xPos".equals(propertyName)) { return toObject(getXPos()); }
		if ("layer".equals(propertyName)) { return toObject(getLayer()); }
		return null;
	}

	/**
	 * At most one branch can match, since the four names differ; a value of the wrong type makes
	 * the cast throw before any setter runs.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("model".equals(propertyName)) { setModel((String)value); }
		if ("yPos".equals(propertyName)) { setYPos((UnitValue)value); }
		if ("xPos".equals(propertyName)) { setXPos((UnitValue)value); }
		if ("layer".equals(propertyName)) { setLayer((WatermarkLayerType)value); }
	}

	/**
	 * Index i of PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES describes the same
	 * property; for example, index 1 is yPos of type UnitValue.
	 */
	private final static String[] PROPERTY_NAMES = {"model","yPos","xPos","layer"};
	/**
	 * Four null entries, one per property, so none of them has a category.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[4];
	private final static Class[] PROPERTY_CLASSES = {String.class,UnitValue.class,UnitValue.class,WatermarkLayerType.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
