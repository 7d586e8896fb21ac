/*
 * Represents a .USES line that imports a model resource under a provider variable. The resource
 * can be narrowed by a path and can carry an instance kind and aliases. The constructor places the
 * element at the top of its snippet, and generateLine turns the five fields into text. Each of the
 * five setters, also reached by name via setPropertyValue, acts only when its null-safe change
 * check reports a difference. It then stores the value, marks the element modified, refreshes the
 * snippet and fires an event carrying the property name.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomUsesSyntax extends AtomMTextSyntax {

	private String mModelResourceName;
	private String mModelPath;
	private VariableName mProvider;
	private UsesInstance mKind;
	private WithAliases mAliases;

	public AtomUsesSyntax(ISyntaxElement parent, ISourceSnippet snippet, String modelResourceName, String modelPath, VariableName provider, UsesInstance kind, WithAliases aliases) {
		super(parent, snippet, MTextCommand.USES, "AtomUsesSyntax" + uniqueTagIdent());
		mModelResourceName = modelResourceName;
		mModelPath = modelPath;
		mProvider = provider;
		mKind = kind;
		mAliases = aliases;
		// This is set once in the constructor, so every .USES element asks for insertion at the
		// top of its snippet; none of the setters changes it.
		setInsertAt(InsertionPoint.SNIPPET_TOP);
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".USES ");
		// The resource name and, on the next line, the path both pass through formatResourceName.
		result.append(formatResourceName(mModelResourceName));
		// A path, when isSet accepts it, follows the formatted resource name after a colon, giving
		// the form name:path.
		result.append(isSet(mModelPath) ? ":" + formatResourceName(mModelPath) : "");
		result.append(" AS ");
		// The provider follows " AS " under its original name from getOriginalName.
		result.append(mProvider.getOriginalName());
		// A kind of REQUIRED writes nothing; any other kind, null included, is added through
		// appendProperty under the key "instance".
		if (mKind != UsesInstance.REQUIRED) { appendProperty(result, "instance", mKind); }
		// Aliases, when set, are appended after a space in their original MText form.
		result.append(isSet(mAliases) ? " " + mAliases.toOriginalMTextString() : "");
		return result.toString();
	}

	public String getModelResourceName() {
		return mModelResourceName;
	}

	public boolean isModelResourceNameChanged(String modelResourceName) {
		if (mModelResourceName == null && modelResourceName != null ||
			mModelResourceName != null && !mModelResourceName.equals(modelResourceName)) { return true; }
		return false;
	}

	public void setModelResourceName(String modelResourceName) {
		if (isModelResourceNameChanged(modelResourceName)) {
			mModelResourceName = modelResourceName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "modelResourceName");
		}
	}

	public String getModelPath() {
		return mModelPath;
	}

	public boolean isModelPathChanged(String modelPath) {
		if (mModelPath == null && modelPath != null ||
			mModelPath != null && !mModelPath.equals(modelPath)) { return true; }
		return false;
	}

	public void setModelPath(String modelPath) {
		if (isModelPathChanged(modelPath)) {
			mModelPath = modelPath;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "modelPath");
		}
	}

	public VariableName getProvider() {
		return mProvider;
	}

	public boolean isProviderChanged(VariableName provider) {
		if (mProvider == null && provider != null ||
			mProvider != null && !mProvider.equals(provider)) { return true; }
		return false;
	}

	public void setProvider(VariableName provider) {
		if (isProviderChanged(provider)) {
			mProvider = provider;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "provider");
		}
	}

	public UsesInstance getKind() {
		return mKind;
	}

	/**
	 * Compared with equals; null against null stays unchanged, and null on only one side counts as
	 * a change.
	 */
	public boolean isKindChanged(UsesInstance kind) {
		if (mKind == null && kind != null ||
			mKind != null && !mKind.equals(kind)) { return true; }
		return false;
	}

	public void setKind(UsesInstance kind) {
		if (isKindChanged(kind)) {
			mKind = kind;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "kind");
		}
	}

	public WithAliases getAliases() {
		return mAliases;
	}

	public boolean isAliasesChanged(WithAliases aliases) {
		if (mAliases == null && aliases != null ||
			mAliases != null && !mAliases.equals(aliases)) { return true; }
		return false;
	}

	public void setAliases(WithAliases aliases) {
		if (isAliasesChanged(aliases)) {
			mAliases = aliases;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "aliases");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("modelResourceName".equals(propertyName)) { return toObject(getModelResourceName()); }
		if ("modelPath".equals(propertyName)) { return toObject(getModelPath()); }
		if ("provider".equals(propertyName)) { return toObject(getProvider()); }
		if ("kind".equals(propertyName)) { return toObject(getKind()); }
		if ("aliases".equals(propertyName)) { return toObject(getAliases()); }
		return null;
	}

	/**
	 * Every name is tested in turn without returning early; because the names all differ, at most
	 * one setter runs, and an unknown name does nothing.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("modelResourceName".equals(propertyName)) { setModelResourceName((String)value); }
		if ("modelPath".equals(propertyName)) { setModelPath((String)value); }
		if ("provider".equals(propertyName)) { setProvider((VariableName)value); }
		// Each value is cast to the property's type, so a value of another type throws
		// ClassCastException before any field changes.
		if ("kind".equals(propertyName)) { setKind((UsesInstance)value); }
		if ("aliases".equals(propertyName)) { setAliases((WithAliases)value); }
	}

	private final static String[] PROPERTY_NAMES = {"modelResourceName","modelPath","provider","kind","aliases"};
	private final static String[] PROPERTY_CATEGORIES = new String[5];
	/**
	 * Parallel to PROPERTY_NAMES: the class at each index is the type of the property named at the
	 * same index.
	 */
	private final static Class[] PROPERTY_CLASSES = {String.class,String.class,VariableName.class,UsesInstance.class,WithAliases.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
