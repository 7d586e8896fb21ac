package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Specifies a user-defined tab.
 */
public class Tab {

	/**
	 * Stays null when built through the builder until setPosition is called; equals and hashCode
	 * treat a null position as a value of its own.
	 */
	private UnitValue mPosition;

	private TabType mTabType;

	private UnderlineStyle mUnderlineStyle;
	
	private static Tab mDefaultInstance;

	private Tab() {
		// -- only build through builder
	}

	public Tab(UnitValue position, TabType tabType, UnderlineStyle underlineStyle) {
		mPosition = position;
		mTabType = tabType;
		mUnderlineStyle = underlineStyle;
	}

	/**
	 * Defines the offset of the tab from the left margin.
	 */
	public UnitValue getPosition() {
		return mPosition;
	}

	/**
	 * Specifies how text shall be aligned at tab position. 
	 */
	public TabType getTabType() {
		return mTabType;
	}

	/**
	 * Specifies the underline style which shall be rendered with the tab.
	 */
	public UnderlineStyle getUnderlineStyle() {
		return mUnderlineStyle;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final Tab other = (Tab) obj;
		if (this.mPosition == null ? other.mPosition != null : !this.mPosition.equals(other.mPosition))
			return false;
		if (this.mTabType != other.mTabType)
			return false;
		if (this.mUnderlineStyle != other.mUnderlineStyle)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + ((mPosition == null) ? 0 : mPosition.hashCode());
		result = 31 * result + ((mTabType == null) ? 0 : mTabType.hashCode());
		result = 31 * result + ((mUnderlineStyle == null) ? 0 : mUnderlineStyle.hashCode());
		return result;
	}

	// **********************************************
	// ** builder
	// **********************************************
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Tab> {

		private Tabs mTabs = null;

		public Builder setPosition(UnitValue position) {
			// A null position becomes 0 cm, the same position the default instance uses.
			getBuiltInstance().mPosition = position == null ? new UnitValue(0, UnitValue.Unit.CM) : position;
			return this;
		}

		public Builder setTabType(TabType tabType) {
			getBuiltInstance().mTabType = tabType;
			return this;
		}

		public Builder setUnderlineStyle(UnderlineStyle underlineStyle) {
			getBuiltInstance().mUnderlineStyle = underlineStyle;
			return this;
		}

		@Override
		protected Tab createInstance() {
			return new Tab();
		}

		/**
		 * Only a Tabs context is kept; any other object leaves the previous context in place.
		 */
		public void setContext(Object context) {
			if (context instanceof Tabs) {
				mTabs = (Tabs) context;
			}
		}

		@Override
		protected void initialize(Tab builtInstance) {
			super.initialize(builtInstance);
			// Every tab built with a Tabs context is appended to that Tabs, in build order.
			if (null != mTabs) {
				mTabs.add(builtInstance);
			}
		}
	}

	/**
	 * Created on first call and then shared: 0 cm, LEFT, DEFAULT underline.
	 */
	public static Tab getDefaultInstance() {
		if (null == mDefaultInstance) {
			mDefaultInstance = new Tab(new UnitValue(0, UnitValue.Unit.CM), TabType.LEFT, UnderlineStyle.DEFAULT);
		}
		return mDefaultInstance;
	}
}
