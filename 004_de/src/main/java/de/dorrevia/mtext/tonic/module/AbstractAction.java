/*
 * Defines the common base of UI actions: an enum code fixed at construction plus role, enabled,
 * visible, read-only and selected flags kept in the property store inherited from UIElement. The
 * typed getters fill in defaults when a flag was never set: BUTTON for role, true for enabled,
 * false for read-only and selected. The @Attribute getters return the raw Boolean, so an unset
 * flag reads as null there instead of its default.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

/**
 * C is the enum type of the action codes; the code is final, so it cannot change after
 * construction.
 */
public abstract class AbstractAction<C extends Enum> extends UIElement
{
	private final C	mActionCode;

    
	public enum Role 
	{
		BUTTON,
		TOGGLE,
		CHECKBOX,
		LIST,
		NUMBER,
		UNIT_VALUE,
		UNIT_VALUE_AND_RELATIVE,
		TABLE_INSERTION_TOOL,
		STYLE_BUTTON,
		COLOR_PICKER,
		IMAGE_PICKER,
		TEXTFIELD_SINGLE_LINE,
		TEXTFIELD_MULTI_LINE,
		SEPARATOR,
		GRID,
		DROPDOWN_BUTTON,
		MENU,
		TABLE_HEADER_MENU,
		BORDER_EDITOR,
		TREE,
		LABEL,
		INDENTS,
		LOCALIZABLE_TEXTFIELD;
	}
	
	public AbstractAction(C code)
	{
		super();
		
		mActionCode = code;
	}
	
	/**
	 * A null enabled or visible leaves that property unset, so isEnabled falls back to its default
	 * of true.
	 */
	public AbstractAction(Boolean optional, 
	  						 String  id,
	  						 C	 actionCode,
	  						 Role	 role,
                             Boolean enabled,
                             Boolean visible)
	{
		super(optional, id);
		
		mActionCode = actionCode;
		setRole(role);
		if (enabled != null)
		   setEnabled(enabled);

		if (visible != null)
			setProperty(VISIBLE, visible);
		   
	}

	/**
	 * Returns the same code as getCode, but typed as a plain Enum so that it can be serialized as
	 * the "code" attribute.
	 */
	@Attribute (name="code")
	public Enum getActionCode()
	{
		return mActionCode;
	}

	public C getCode()
	{
		return mActionCode;
	}
	
	/**
	 * BUTTON is returned whenever no role was stored.
	 */
	public Role getRole()
	{
		Role result = getProperty(ROLE);
		return (result == null ? Role.BUTTON : result);
	}
	
	public void setRole(Role role)
	{
		setProperty(ROLE, role);
	}
	
	public boolean isEnabled()
	{
        Boolean enabled = getProperty(ENABLED);
        return (enabled == null ? true : enabled.booleanValue());
	}
	
	public void setEnabled(boolean enabled)
	{
	    setProperty(ENABLED, Boolean.valueOf(enabled));	    
	}

	/**
	 * Unlike isEnabled, this returns null when the flag was never set, so an unset flag stays
	 * distinguishable from an explicit true.
	 */
	@Attribute
	public Boolean getEnabled()
	{
		return getProperty(ENABLED);
	}

	@Attribute
	public Boolean getVisible()
	{
		return getProperty(VISIBLE);
	}

	public boolean isReadOnly()
	{
		Boolean value = getProperty(READ_ONLY);

		return (value == null ? false : value.booleanValue());
	}

	public void setReadOnly(boolean readOnly)
	{
		setProperty(READ_ONLY, Boolean.valueOf(readOnly));
	}
	
	public boolean isSelected()
	{
		Boolean selected = getProperty(SELECTED);
		return (selected == null ? false : selected.booleanValue());
	}
	
	public void setSelected(boolean value)
	{
		setProperty(SELECTED, Boolean.valueOf(value));
	}


    /**
     * Shared keys into the inherited property store; each subclass instance reads and writes its
     * own values under them.
     */
    public static final Property<Boolean>		ENABLED					 = new Property<>("ENABLED");
    public static final Property<Boolean>		PERMANENTLY_DISABLED	 = new Property<>("PERMANENTLY_DISABLED"); 
    public static final Property<Boolean> 		READ_ONLY				 = new Property<>("READ_ONLY");	
    public static final Property<Boolean>		SELECTED				 = new Property<>("SELECTED");
    public static final	Property<Role>			ROLE					 = new Property<>("ROLE");
    
}
