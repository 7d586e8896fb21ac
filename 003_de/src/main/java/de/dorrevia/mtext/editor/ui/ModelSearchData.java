/*
 * Carries the parameters of a model search: a model name normalized to start with "#", an
 * occurrence index of at least 1, and one of three fixed result-selection values, all set once in
 * the constructor.
 */
package de.dorrevia.mtext.editor.ui;

public class ModelSearchData {
	public static final ResultSelection POSITION_BEFORE = new ResultSelection(0, "PositionBefore");
	public static final ResultSelection POSITION_AFTER = new ResultSelection(1, "PositionAfter");
	public static final ResultSelection SELECT_MODEL = new ResultSelection(2, "SelectModel");

	private final String mModelName;
	private final int mIndex;
	private final ResultSelection mResultSelection;
	
	public ModelSearchData(String modelName, int index, ResultSelection resultSelection) {
		// An empty name becomes null, and any other name gains a leading "#" unless it already has
		// one, so "chart" and "#chart" both end as "#chart".
		if (modelName != null) {
			if (modelName.length() == 0) {
				modelName = null;
			} else {
				if (!modelName.startsWith("#")) {
					modelName = "#" + modelName; 
				}
			}
		}
		// Indexes below 1 are clamped, so 0 or -5 both become 1.
		if (index < 1) {
			index = 1;
		}
		mModelName = modelName;
		mIndex = index;
		mResultSelection = resultSelection;
	}
	
	public String getModelName() {
		return mModelName;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public ResultSelection getResultSelection() {
		return mResultSelection;
	}
	
	public static class ResultSelection {
		private final int mValue;
		private final String mName;

		private ResultSelection(int value, String name) {
			mValue = value;
			mName = name;
		}

		public String name() {
			return mName;
		}

		public String toString() {
			return mName;
		}

		/**
		 * Equality and hashCode use only the number, so the name plays no part in comparing two
		 * values.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mValue;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResultSelection other = (ResultSelection) obj;
			if (mValue != other.mValue) {
				return false;
			}
			return true;
		}
	}
}
