package de.dorrevia.mtext.api.databinding;

/**
 * An sub-interface of {@link DataProvider} which provides methods to save and get user data.
 */
public interface UserDataHolder extends DataProvider
{
    /**
     * Sets arbitrary data corresponding to this data provider.
     *
     * @param data One can pass some arbitrary objects like references to model objects, ...
     */
    public void setUserData(Object data);

    /**
     * Returns user data set before.
     */
    public Object getUserData();
}
