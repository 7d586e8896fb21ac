package de.dorrevia.mtext.workbench.forms.parts;

/**
 * The model of one ruler of the forms designer: its orientation and its unit (a RulerProvider
 * unit constant). Written from its callers (FormsDesignerGraphicalEditor, DesignerRulerProvider).
 */
public class DesignerRuler {
	private final boolean mHorizontal;
	private int mUnit;

	public DesignerRuler(boolean horizontal, int unit) {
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
