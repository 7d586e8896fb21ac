/*
 * Tab stop described by a position, an alignment type and an underline style, built either
 * directly or through its builder. When the builder is given a Tabs collection as context, each
 * built tab is added to it during initialization. One builder run therefore both creates and
 * registers the stop. Equality and hashing cover all three fields.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class Tab
{
    private UnitValue mPosition;
    private TabType mTabType;
    private UnderlineStyle mUnderlineStyle;
    /**
     * Lazily created shared default; see getDefaultInstance.
     */
    private static Tab mDefaultInstance;
    
	/**
	 * Used only by the builder, which fills the fields through its setters.
	 */
	private Tab() {
        super();
    }

    public Tab(UnitValue position, TabType tabType, UnderlineStyle underlineStyle) {
        super();
        this.mPosition = position;
        this.mTabType = tabType;
        this.mUnderlineStyle = underlineStyle;
    }

    public UnitValue getPosition() {
        return mPosition;
    }

    public TabType getTabType() {
        return mTabType;
    }

    public UnderlineStyle getUnderlineStyle() {
        return mUnderlineStyle;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (this.getClass() != obj.getClass())
            return false;

        Tab other = (Tab)obj;

        // Position may be null if setPosition was never called or the constructor got null.
        if (this.mPosition == null ? other.mPosition != null : !this.mPosition.equals(other.mPosition))
        {
            return false;
        }

        // Enums compare by identity, which also treats two nulls as equal.
        if (this.mTabType != other.mTabType)
        {
            return false;
        }

        if (this.mUnderlineStyle != other.mUnderlineStyle)
        {
            return false;
        }   	
        
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());

        // Type and underline style are compared by identity in equals. Here they may be null.
        result = prime * result + ((mTabType == null) ? 0 : mTabType.hashCode());
        result = prime * result + ((mUnderlineStyle == null) ? 0 : mUnderlineStyle.hashCode());

        return result;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Tab> {

        /**
         * Collection that receives the built tab; stays null unless setContext is given a Tabs.
         */
        private Tabs mTabs;
        
        public Builder setPosition(UnitValue position) {
            // A null position becomes 0 cm, so a tab whose position was set through the builder
            // never has a null position.
            this.getBuiltInstance().mPosition = position == null ? new UnitValue(0.0, UnitValue.Unit.CM) : position;
            return this;
        }

        public Builder setTabType(TabType tabType) {
            this.getBuiltInstance().mTabType = tabType;
            return this;
        }

        public Builder setUnderlineStyle(UnderlineStyle underlineStyle) {
            this.getBuiltInstance().mUnderlineStyle = underlineStyle;
            return this;
        }

        @Override
        protected Tab createInstance() {
            return new Tab();
        }

        /**
         * Any context other than a Tabs is ignored.
         */
        public void setContext(Object context)
        {
            if (context instanceof Tabs)
                mTabs = (Tabs)context;
        }
        
        @Override
        protected void initialize(Tab builtInstance) {
            super.initialize(builtInstance);
            
            // Adds the finished tab to the context collection, if one was given.
            if (mTabs != null)
                mTabs.add(builtInstance);            
        }

        
    }
    
    /**
     * After the first call, returns the same 0 cm LEFT tab with the default underline style.
     */
    public static Tab getDefaultInstance()
    {
        if (mDefaultInstance == null)
            mDefaultInstance = new Tab(new UnitValue(0.0, UnitValue.Unit.CM), TabType.LEFT, UnderlineStyle.DEFAULT);
            
        return mDefaultInstance;
    }
}
