/*
 * Models an executable action: an enum code and an optional parameter, with an ActionHandler that
 * receives the action itself when perform() is called. The long constructor copies each non-null
 * argument into a property. Title and description are kept both as Localizable sources and as
 * strings resolved for the language from LanguageContext, and localize later overwrites those
 * strings. Icon names are stored with an "mtx:" prefix; resolveCustomIcon starts a URL lookup
 * whose callback swaps the value for a "uri:" form. Equality and hashing look only at the code and
 * the PARAMETER property.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.resource.ResourceLoaderImageContext;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

public class Action<C extends Enum> extends AbstractAction<C>
{
    /**
     * The two-argument constructor and setActionHandler are the only places that assign the
     * handler. It must be set before perform() is called, because perform dereferences it.
     */
    private ActionHandler<C>	mHandler;
    
	public Action(ActionHandler<C> handler, C actionCode)
	{
		super(actionCode);
		
		mHandler = handler;
	}
	
	public Action(Boolean 	   optional, 
    				 String 	   id,
	  				 Enum 		   actionCode,
	  				 Role 		   role,
    				Boolean 	   enabled,
    				Boolean 	   visible,
    				Object 	   parameter,
    				Shortcut   shortcut,
    				Boolean 	   global,
    				String 	   script,
    				Localizable   title,
    				Localizable   description,
					Integer       toolbarPriority,
					String        icon,
					String        disabledIcon,
					String		  selectedIcon)
	{
		// The cast to C is unchecked: because of erasure, a code of another enum type is not
		// rejected here.
		super(optional, id, (C) actionCode, role, enabled, visible);
		
		if (parameter != null)
			setProperty(PARAMETER, parameter);
		if (script != null)
			setProperty(PARAMETER, script);
		if (shortcut != null)
			setProperty(SHORTCUT, shortcut);
		if (global != null)
			setProperty(GLOBAL, global);
		if (title != null)
		{
			setProperty(LOCALIZABLE_TITLE, title);
			// The string is resolved once, for the current LanguageContext language; the
			// Localizable is kept as well so that localize can resolve it again for another
			// language.
			setProperty(TITLE, title.getValue(LanguageContext.get()));
		}
		if (description != null)
		{
			setProperty(LOCALIZABLE_DESCRIPTION, description);
			setProperty(DESCRIPTION, description.getValue(LanguageContext.get()));
		}
		if (toolbarPriority != null)
			setProperty(TOOLBAR_PRIORITY, toolbarPriority);
			
		// The prefix marks a name that still needs resolving, e.g. icon "bold" is stored as
		// "mtx:bold"; getIcon strips it again and resolveCustomIcon looks for it.
		if (icon != null) {
			setProperty(SMALL_ICON, "mtx:" + icon);
		}
		
		if (disabledIcon != null) {
			setProperty(DISABLED_SMALL_ICON, "mtx:" + disabledIcon);
		}
		
		if (selectedIcon != null) {
			setProperty(SELECTED_SMALL_ICON, "mtx:" + selectedIcon);
		}
		
		// This check runs after super has applied the visible argument, so a null code or
		// EXECUTE_ACTION_LINK hides the action even when visible was passed as true.
		if (actionCode == null || actionCode == ActionCode.EXECUTE_ACTION_LINK)
		{
			setProperty(VISIBLE, Boolean.valueOf(false));
		}			
	}

	/**
	 * Builds a non-optional, non-global placeholder with code NULL, role SEPARATOR and toolbar
	 * priority 0; it has no handler, so it is meant for display only.
	 */
	public static Action newSeparator() {
		return new Action(Boolean.valueOf(false), null, ActionCode.NULL, AbstractAction.Role.SEPARATOR, null, null, null, null, Boolean.valueOf(false), null, null, null, Integer.valueOf(0), null, null, null);
	}
	
	public void setActionHandler(ActionHandler<C> handler) {
		mHandler = handler;
	}
	
	public void perform()
	{
		mHandler.performAction(this);
	}
	
	@Attribute
	public Object getParameter()
	{
		return getProperty(PARAMETER);
	}
	
	/**
	 * Returns the parameter only when it is a String; any other parameter type yields null.
	 */
	public String getScript() {
		Object result = getParameter();
		if (result instanceof String)
			return (String)result;
		return null;
	}
	
	@Attribute
    @MultiConverter(LocalizableConverter.class)
	public Localizable getTitle()
	{
		return getProperty(LOCALIZABLE_TITLE);
	}
	
	@Attribute
    @MultiConverter(LocalizableConverter.class)
	public Localizable getDescription()
	{
		return getProperty(LOCALIZABLE_DESCRIPTION);
	}

	
	/**
	 * Returns true if the title or the description got a value for the given language. When a
	 * Localizable has no value for that language, the previously resolved string is left as it
	 * was.
	 */
	@Override
	public boolean localize(Language language) {
		boolean result = false;		
		Localizable localizable;
		String	    value;
		
		localizable = getTitle();
		if (localizable != null)
		{
			value = localizable.getValue(language);
			if (value != null)
			{
				setProperty(TITLE, value);
				result = true;
			}
		}
		
		localizable = getDescription();
		if (localizable != null)
		{
			value = localizable.getValue(language);
			if (value != null)
			{
				setProperty(DESCRIPTION, value);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * The result only says that at least one lookup was started; the URLs arrive later through the
	 * callbacks.
	 */
	public boolean resolveCustomIcons()
	{
		boolean result;

		result = resolveCustomIcon(SMALL_ICON);
		if (resolveCustomIcon(DISABLED_SMALL_ICON))
			result = true;
		
		if (resolveCustomIcon(SMALL_ICON))
			result = true;
		if (resolveCustomIcon(DISABLED_SMALL_ICON))
			result = true;
		if (resolveCustomIcon(SELECTED_SMALL_ICON))
			result = true;

		return result;
	}
	
	/**
	 * Turns a name such as "mtx:toolbar/bold.png" into the resource "toolbar\bold.png" under the
	 * folder ui/icons. It hands the lookup the folder array: the base folder (when
	 * BaseContext.checkBase(null) yields one) first, then the Configuration project. It returns
	 * true as soon as the lookup has been issued, whether or not an icon is found. Values without
	 * the prefix, and values that are not strings, are left untouched.
	 */
	private boolean resolveCustomIcon(Property property)
	{
		Object 			icon;
		String 			name;
		
		icon = getProperty(property);
		if (icon instanceof String)
		{
			name = ((String)icon);
			if (name.startsWith("mtx:"))
			{
				
				ResourceLoaderImageContext context = ContextRegistry.getInstance().get(ResourceLoaderImageContext.class);
				DocumentName resourceName = new DocumentName(FolderName.fromPath("ui/icons"), 
						name.substring(4).replace('/', '\\'));
				FolderName	 base		  = BaseContext.checkBase(null);
				FolderName	 config		  = FolderName.fromProjectName("Configuration");
				// The callback may run after this method has returned. It replaces the property
				// with "uri:" plus the URL only when a URL was found; otherwise the "mtx:" value
				// stays.
				context.resolveIconURL(base == null ? new FolderName[] { config } : new FolderName[]{base, config}, resourceName.toReference(), uri ->
					 	{
							  if (uri != null)
								  setProperty(property, "uri:" + uri);
						}
				);
				
				return true;
			}
		}
		return false;
	}
	
	public void clearParameter() {
		clearProperty(PARAMETER);
	}
	
	@Attribute
	public Shortcut getShortcut()
	{
		return getProperty(SHORTCUT);
	}
	
	@Attribute
	public Boolean getGlobal()
	{
		return getProperty(GLOBAL);
	}
	
	public boolean isGlobal()
	{
		return Boolean.TRUE.equals(getGlobal());
	}
	
	@Attribute
	public Integer getToolbarPriority()
	{
		return getProperty(TOOLBAR_PRIORITY);
	}
	
	public String getIcon() {
		String property = getProperty(SMALL_ICON);
		// For example, "mtx:bold" gives "bold". Once an icon has been resolved to a "uri:" value,
		// or if none was set, this returns null.
		return property == null || !property.startsWith("mtx:") ? null : property.substring(4);
	}
	
	public String getDisabledIcon() {
		String property = getProperty(DISABLED_SMALL_ICON);
		return property == null || !property.startsWith("mtx:") ? null : property.substring(4);		
	}
	
	public String getSelectedIcon() {
		String property = getProperty(SELECTED_SMALL_ICON);
		return property == null || !property.startsWith("mtx:") ? null : property.substring(4);
	}
	
	/**
	 * For example, code NULL with parameter Integer 3 prints "NULL(3)"; without a parameter only
	 * the code name is printed.
	 */
	@Override
	public String toString()
	{
     	StringBuilder result = new StringBuilder();
    	Object param;
    	
    	result.append(getActionCode());
    	param = getParameter();
    	if (param != null)
    	{
    		result.append("(");
    		result.append(param);
    		result.append(")");
    	}
    	
		return result.toString();
	}
	
	/**
	 * Kept consistent with equals: only the code and the parameter are hashed. A null parameter
	 * adds nothing, giving 31 + h for a code hash h, or 31 * (31 + h) + p when the parameter
	 * hashes to p.
	 */
	@Override
	public int hashCode()
	{
		int result = 1;
		C code; 
		
		code = getCode();
		result = 31 * result + (code == null ? 0 : code.hashCode());
		Object parameter = getProperty(PARAMETER);
		if (parameter != null)
			result = 31 * result + parameter.hashCode();
		
		return result;
	}
	
	/**
	 * Two actions are equal when they have the same runtime class, the identical code (enum
	 * constants are singletons) and equal parameters, with two nulls counting as equal. Handler,
	 * role, title and icons are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		Action  other;
		Object  thisParameter;
		Object  otherParameter;
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		other = (Action)obj;
		if (getCode() != other.getCode())
			return false;
		thisParameter = getProperty(PARAMETER);
		otherParameter = other.getProperty(PARAMETER);
		if (thisParameter == null)
		{
			if (otherParameter == null)
				return true;
			else
				return false;
		}
		else
			return thisParameter.equals(otherParameter);
	}
	
	/**
	 * Checks the code with equals, then applies the parameter rule of equalParameter, so
	 * ANY_PARAMETER matches every parameter.
	 */
	public boolean equalAction(C code, Object parameter)
	{
		if (!getCode().equals(code))
			 return false;
		return equalParameter(parameter);
	}
	
	/**
	 * A sentinel compared by identity; passing it to equalParameter or equalAction matches any
	 * stored parameter, including none.
	 */
	public static final Object ANY_PARAMETER = new Object();
	
	public boolean equalParameter(Object parameter)
	{
		Object thisParameter;
		
		if (parameter == ANY_PARAMETER)
			return true;
		
		thisParameter = getProperty(PARAMETER); 
		if (thisParameter == null)
		{
			if (parameter == null)
				return true;
			else
				return false;
		}
		else
			return thisParameter.equals(parameter);
	}
	/**
	 * The parameter		 of the action displayed in the UI.
	 */
	public static final Property<Object>				PARAMETER 				    = new Property<>("PARAMETER");

	/**
	 * The shortcut			 for executing the action
	 */
	public static final Property<Shortcut>			SHORTCUT 				    = new Property<>("SHORTCUT");
	
	/**
	 * A custom shortcut description, or <code>null</code> if it should be generated from the <code>SHORTCUT</code> property before it is displayed.
	 */
	public static final Property<String>			SHORTCUT_DESCRIPTION		= new Property<>("SHORTCUT_DESCRIPTION"); 
	
	/**
	 * Indicates, that the action can be executed globally  
	 */
	public static final Property<Boolean>			GLOBAL					 	= new Property<>("GLOBAL");
	
	/**
	 * The title			 for the UI displayed in the UI.
	 */
	public static final Property<String>			TITLE					 	= new Property<>("TITLE");	
	
	/**
	 * The small icon		 for the UI displayed in the UI.
	 */
	public static final Property<String>			SMALL_ICON				 	= new Property<>("SMALL_ICON");
	
	/**
	 * Follows the same "mtx:" and "uri:" convention as SMALL_ICON.
	 */
	public static final Property<String>			DISABLED_SMALL_ICON		 	= new Property<>("DISABLED_SMALL_ICON");
	
	public static final Property<String>  			SELECTED_SMALL_ICON		 	= new Property<>("SELECTED_SMALL_ICON");
		
	/**
	 * The description		 for the UI displayed in the UI.
	 */
	public static final Property<String>			DESCRIPTION				 	= new Property<>("DESCRIPTION");
	
	/**
	 * The list of allowed values for the action value, if applicable.
	 */
	public static final Property<List<Object>>		VALUES					 	= new Property<>("VALUES");
	
	/**
	 * The style for the UI for the Action.
	 */
	public static final Property<Object>			STYLE					   	= new Property<>("STYLE");

	
	/**
	 * These keep the Localizable sources, while TITLE and DESCRIPTION hold the strings resolved
	 * from them.
	 */
	public static final Property<Localizable>									LOCALIZABLE_TITLE			= new Property<>("LOCALIZABLE_TITLE");
	public static final Property<Localizable> 									LOCALIZABLE_DESCRIPTION	    = new Property<>("LOCALIZABLE_DESCRIPTION");
	
	/**
	 * The key string is "PRIORITY", not the field name.
	 */
	public static final Property<Integer>											TOOLBAR_PRIORITY			= new Property<>("PRIORITY");
	
	/**
	 * Additional prefix for icons that are looked up by action code in UI layers.
	 */
	public static final Property<String> ICON_PREFIX = new Property<>("ICON_PREFIX");
}
