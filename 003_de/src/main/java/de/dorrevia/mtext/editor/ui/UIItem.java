package de.dorrevia.mtext.editor.ui;

/**
 * An immutable component description whose six values are set once in the constructor and exposed
 * through getters. The configuration builder creates one for each item element, setting visible to
 * true and placeholder to false when those attributes are absent. The other four values are raw
 * attribute strings that may be null.
 */
public class UIItem implements UIComponent
  {
    /**
     * The actionId attribute text, or null when absent.
     */
    protected final String  mActionId;
    protected final String  mCuaId;
    protected final boolean mVisible;
    /**
     * Kept as a string; no parsing happens here.
     */
    protected final String  mParameter;
    /**
     * Items that share a group id can be grouped by the code that reads the configuration.
     */
    protected final String  mGroupId;
    /**
     * The builder sets this to true only when the attribute reads "true" in any case.
     */
    protected final boolean mPlaceholder;

    //===========================================================================================
    public UIItem(String actionId, String cuaId, boolean visible, String parameter, String groupId, boolean placeholder)
      {
        super();
        mActionId = actionId;
        mCuaId = cuaId;
        mVisible = visible;
        mParameter = parameter;
        mGroupId = groupId;
        mPlaceholder = placeholder;
      }

    //===========================================================================================
    public String getActionId()
      {
        return mActionId;
      }

    //===========================================================================================
    public String getCuaId()
      {
        return mCuaId;
      }

    //===========================================================================================
    public boolean isVisible()
      {
        return mVisible;
      }

    //===========================================================================================
    public String getParameter()
      {
        return mParameter;
      }

    //===========================================================================================
    public String getGroupId()
      {
        return mGroupId;
      }

    //===========================================================================================
    public boolean isPlaceholder()
      {
        return mPlaceholder;
      }
  }
