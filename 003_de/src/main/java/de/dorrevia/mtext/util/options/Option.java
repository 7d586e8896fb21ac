package de.dorrevia.mtext.util.options;

/**
 * Name is immutable and <i>value</i> is writeable. The value can be stored in an named context section. A description text can be set to
 * describe the purpose of the option.
 */
public abstract class Option implements ConfigurationOption, Cloneable {
    private final String mName; /* mandatory name */
    private boolean mPersistent;
    private String mDescription; /* optional description */
    private String mLocalizedDescription; /* optional localized description */
    private final String[] mContextSection; /* optional context section name */
    private final String mContextKey; /* optional context key name */

    /**
     * Create a persistent option that is not stored in a {@link OptionStorage}.
     * 
     * @param name the option name
     * @param description the option description
     */
    protected Option(String name, String description) {
        this(name, description, true);
    }

    /**
     * Create an option that is not stored in a {@link OptionStorage}.
     * 
     * @param name the option name
     * @param description the option description
     * @param persistent persistent flag
     */
    protected Option(String name, String description, boolean persistent) {
        this(name, description, null, null, persistent);
    }

    /**
     * Create a persistent option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @param name the option name
     * @param description the option description
     * @param contextSection the context section name
     * @param contextKey the context key name
     * @see OptionStorage#loadOption(Option)
     */
    protected Option(String name, String description, String[] contextSection, String contextKey) {
        this(name, description, contextSection, contextKey, true);
    }

    /**
     * Create an option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @param name the option name
     * @param description the option description
     * @param contextSection the context section name
     * @param contextKey the context key name
     * @param persistent persistent flag
     * @see OptionStorage#loadOption(Option)
     */
    protected Option(String name, String description, String[] contextSection, String contextKey, boolean persistent) {
        mName = name;
        mDescription = description;
        // The section array is copied so later changes to the caller's array cannot move where the
        // option is stored.
        mContextSection = (contextSection == null) ? null : contextSection.clone();
        mContextKey = contextKey;
        mPersistent = persistent;
    }

    /**
     * Get name of option.
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Set the value of the option.
     */
    @Override
    public abstract void setValue(Object value);

    /**
     * Get value of option as object.
     */
    @Override
    public abstract Object getValueAsObject();

    @Override
    public String toString() {
        return (mDescription == null) ? mName : mDescription;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * Call {@link #loadFromContext(IContext, String[], String, boolean)} for both context sections.
     */
    protected void loadFromContext(OptionStorage storage, IContext context) {
        // The storage path is read first, with the option name as key. The extra context section
        // is read second, so a value found there overrides the first. The second read happens only
        // when both section and key are set.
        loadFromContext(context, storage.getFullPath(), getName(), true);
        if (mContextSection != null && mContextKey != null) loadFromContext(context, mContextSection, mContextKey, false);
    }

    /**
     * Load the option value from a context that is represented by the given context object.
     * 
     * @param optionContext context storing the option information
     * @param contextSection the section in which the given key is stored or <i>null</i> if the key is stored in the root section
     * @param contextKey the key of the string item to load as object value
     * @param defaultValue <i>true</i> when loading from the storage path, <i>false</i> for the additional context section
     */
    protected abstract void loadFromContext(IContext optionContext, String[] contextSection, String contextKey, boolean defaultValue);

    @Override
    public String getLocalizedDescription() {
        // A localized description, once set, takes precedence over the plain one.
        return (mLocalizedDescription == null) ? getDescription() : mLocalizedDescription;
    }

    @Override
    public void setLocalizedDescription(String localizedDescription) {
        mLocalizedDescription = localizedDescription;
    }

    public boolean isPersistent() {
        return mPersistent;
    }

    public void setPersistent(boolean value) {
        mPersistent = value;
    }

    /**
     * Hash and equality depend only on the class and the name, never on the value, so two options
     * of the same class and name are equal whatever they hold.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final Option other = (Option)obj;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        return true;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the name and the section array are shared. BooleanArrayOption copies
            // its BitSet after calling this.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Every subclass inherits Cloneable, so Object.clone does not throw and this branch is
            // not taken.
            return this;
        }
    }
}
