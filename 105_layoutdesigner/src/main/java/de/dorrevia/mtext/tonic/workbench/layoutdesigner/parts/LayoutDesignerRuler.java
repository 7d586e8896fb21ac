package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

/**
 * The model of one ruler of the layout designer: its orientation and its unit (a RulerProvider
 * unit constant). Written from its callers (LayoutDesignerGraphicalEditor, LayoutDesignerRulerProvider):
 * no part holds it.
 */
public class LayoutDesignerRuler {
	private final boolean mHorizontal;
	private int mUnit;

	public LayoutDesignerRuler(boolean horizontal, int unit) {
		mHorizontal = horizontal;
		mUnit = unit;
	}

	public boolean isHorizontal() {
		return mHorizontal;
	}

	public int getUnit() {
		return mUnit;
	}

	public void setUnit(int unit) {
		mUnit = unit;
	}
}
