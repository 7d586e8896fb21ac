/*
 * Holds the result of reading a mapping source: the root of its SourceModelNode tree, a namespace
 * prefix map, and flags telling whether the source is JSON and whether a root element was added to
 * it, automatically or by hand.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import java.util.HashMap;
import java.util.Map;

public class SourceModel {

    private SourceModelNode mRoot;
    private boolean mJsonSource = false;
    private boolean mJsonRootElementAdded;
    private boolean mJsonRootElementAddedManually;
    /**
     * getNamespaces returns this map directly, so callers fill and change it in place.
     */
    private final Map<String, String> mNamespaces = new HashMap<>();

    /** Default constructor: xml source is expected.
     */
    public SourceModel() {
        // Defaults to an XML source.
        this(false);
    }

    /**
     * @param jsonSource whether the source is json
     */
    public SourceModel(boolean jsonSource) {
        this.mJsonSource = jsonSource;
    }

    public SourceModelNode getRoot() {
        return this.mRoot;
    }

    public void setRoot(SourceModelNode root) {
        this.mRoot = root;
    }

    public Map<String, String> getNamespaces() {
        return this.mNamespaces;
    }

    public boolean isJsonRootElementAdded() {
        return this.mJsonRootElementAdded;
    }

    public void setJsonRootElementAdded(boolean rootElementAdded) {
        this.mJsonRootElementAdded = rootElementAdded;
    }

    public boolean isJsonRootElementAddedManually() {
        return this.mJsonRootElementAddedManually;
    }

    public void setJsonRootElementAddedManually(boolean jsonRootElementAddedManually) {
        this.mJsonRootElementAddedManually = jsonRootElementAddedManually;
    }

    public boolean isJsonSource() {
        return this.mJsonSource;
    }

    public void setJsonSource(boolean jsonSource) {
        this.mJsonSource = jsonSource;
    }

}
