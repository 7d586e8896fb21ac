package de.dorrevia.mtext.tonic.editor.favourite;

/**
 * Immutable class which stores a serialized DOM element.
 */
public class FavouriteData {

    /**
     * Both fields are assigned only in the constructor, and the class has no setters.
     */
    private String mSerializedDom;

    /**
     * Holds a simple class name; FavouritesManager maps it back to the class to read into.
     */
    private String mRootType;

    /**
     * Constructor.
     * 
     * @param serializedDom
     *            The serialized DOM.
     * @param rootType
     *            The class name of the root element of the DOM.
     */
    public FavouriteData(String serializedDom, String rootType) {
        mSerializedDom = serializedDom;
        mRootType = rootType;
    }

    /**
     * Get the serialized DOM.
     * 
     * @return The serialized DOM.
     */
    public String getSerializedDom() {
        return mSerializedDom;
    }

    /**
     * Returns the root type of the favourite.
     * 
     * @return The root type of the favourite.
     */
    public String getRootType() {
        return mRootType;
    }

}
