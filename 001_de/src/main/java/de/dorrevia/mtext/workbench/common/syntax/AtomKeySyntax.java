package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element with information about a .KEY definition.
 * <p>
 * Lexical Form:<br/>
 * .KEY {ValidFor=&lt;scope&gt;} &lt;aspect&gt;,&lt;descriptor&gt;
 */
public final class AtomKeySyntax extends AtomMTextSyntax {
	private String mAspect;
	private String mDescriptor;
	private KeyValuePair.KeyScope mScope;

	public AtomKeySyntax(ISyntaxElement parent, ISourceSnippet snippet, String aspect, String descriptor, KeyValuePair.KeyScope scope) {
		super(parent, snippet, MTextCommand.KEY, "AtomKeySyntax" + uniqueTagIdent());
		mAspect = aspect;
		mDescriptor = descriptor;
		mScope = scope;
	}

	@Override
	String generateLine() {
		// When isEmpty() holds, no line is generated and null is returned, so callers must accept
		// null here.
		if (isEmpty()) {
			return null;
		}

		StringBuffer result = new StringBuffer();
		result.append(".KEY");
		// ValidFor is written only when isSet(mScope) holds. For example, aspect "A" and
		// descriptor "D" with an unset scope give ".KEY A,D".
		result.append(isSet(mScope) ? (" ValidFor=" + mScope) : "");
		result.append(" ");
		result.append(mAspect);
		result.append(",");
		result.append(mDescriptor);

		return result.toString();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the aspect of this .KEY element.
	 * 
	 * @return The aspect of this .KEY element.
	 */
	public String getAspect() {
		return mAspect;
	}

	/**
	 * Checks whether the aspect of this .KEY element will change by calling
	 * {@link #setAspect(String)} with the specified string.
	 * 
	 * @param aspect The new aspect of the .KEY element.
	 * @return true if calling {@link #setAspect(String)} with the specified string would change the aspect.
	 */
	public boolean isAspectChanged(String aspect) {
		// This comparison handles null: two nulls count as unchanged, while null against a value
		// counts as a change in either direction.
		if ((mAspect == null && aspect != null) || (mAspect != null && !mAspect.equals(aspect))) {
			return true;
		}
		return false;
	}

	/**
	 * Changes the aspect of this .KEY element.
	 * <p>
	 * Does nothing if the aspect was not changed.
	 * 
	 * @param aspect The new aspect to set.
	 */
	public void setAspect(String aspect) {
		// The field is assigned before modified(), updateSnippet and the event, so that each of
		// them sees the new aspect. An equal value skips all three.
		if (isAspectChanged(aspect)) {
			mAspect = aspect;
			modified();
			updateSnippet(true);

			firePropertyChangeEvent(this, this, "aspect");
		}
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the descriptor of this .KEY element.
	 * 
	 * @return The descriptor of this .KEY element.
	 */
	public String getDescriptor() {
		return mDescriptor;
	}

	/**
	 * Checks whether the descriptor of this .KEY element will change by calling
	 * {@link #setDescriptor(String)} with the specified string.
	 * 
	 * @param descriptor The new descriptor of the .KEY element.
	 * @return true if calling {@link #setDescriptor(String)} with the specified string would change the descriptor.
	 */
	public boolean isDescriptorChanged(String descriptor) {
		if ((mDescriptor == null && descriptor != null) || (mDescriptor != null && !mDescriptor.equals(descriptor))) {
			return true;
		}
		return false;
	}

	/**
	 * Changes the descriptor of this .KEY element.
	 * <p>
	 * Does nothing if the descriptor was not changed.
	 * 
	 * @param descriptor The new descriptor to set.
	 */
	public void setDescriptor(String descriptor) {
		if (isDescriptorChanged(descriptor)) {
			mDescriptor = descriptor;
			modified();
			updateSnippet(true);

			firePropertyChangeEvent(this, this, "descriptor");
		}
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the scope of this .KEY element.
	 * 
	 * @return The scope of this .KEY element.
	 */
	public KeyValuePair.KeyScope getScope() {
		return mScope;
	}

	/**
	 * Checks whether the scope of this .KEY element will change by calling
	 * {@link #setScope(KeyValuePair.KeyScope)} with the specified value.
	 * 
	 * @param scope The new scope of the .KEY element.
	 * @return true if calling {@link #setScope(KeyValuePair.KeyScope)} with the specified value would change the scope.
	 */
	public boolean isScopeChanged(KeyValuePair.KeyScope scope) {
		// As with aspect and descriptor, a null scope equals only a null scope.
		if ((mScope == null && scope != null) || (mScope != null && !mScope.equals(scope))) {
			return true;
		}
		return false;
	}

	/**
	 * Changes the scope of this .KEY element.
	 * <p>
	 * Does nothing if the scope was not changed.
	 * 
	 * @param scope The new scope to set.
	 */
	public void setScope(KeyValuePair.KeyScope scope) {
		if (isScopeChanged(scope)) {
			mScope = scope;
			modified();
			updateSnippet(true);

			firePropertyChangeEvent(this, this, "scope");
		}
	}

	@Override
	boolean isGlobalValue() {
		return false;
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	public Object getPropertyValue(String propertyName) {
		// Names not listed in PROPERTY_NAMES yield null.
		if ("aspect".equals(propertyName)) {
			return toObject(getAspect());
		} else if ("descriptor".equals(propertyName)) {
			return toObject(getDescriptor());
		} else if ("scope".equals(propertyName)) {
			return toObject(getScope());
		} else {
			return null;
		}
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Separate ifs rather than else-if; at most one name can match, and unknown names are
		// ignored. A value of the wrong type throws ClassCastException at the cast.
		if ("aspect".equals(propertyName)) {
			setAspect((String) value);
		}
		if ("descriptor".equals(propertyName)) {
			setDescriptor((String) value);
		}
		if ("scope".equals(propertyName)) {
			setScope((KeyValuePair.KeyScope) value);
		}
	}

	/////////////////////////////////////////////////////////////////////////

	private static final String[] PROPERTY_NAMES = { "aspect", "descriptor", "scope" };
	/**
	 * Three null categories, one per entry in PROPERTY_NAMES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[3];
	/**
	 * Each entry is the type of the property at the same index in PROPERTY_NAMES, so the three
	 * arrays must stay in the same order and length.
	 */
	private static final Class[] PROPERTY_CLASSES = { String.class, String.class, KeyValuePair.KeyScope.class };

	@Override
	public String[] getPropertyNames() {
		// The shared static array is returned directly, so changing it changes the result for
		// every instance.
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
