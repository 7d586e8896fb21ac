package de.dorrevia.mtext.workbench.databinding;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Loads strings from a resource bundle with the given name. Icons and other
 * resources are loaded relative to the class of the same name.
 */
public class Localizator
{
	ResourceBundle mBundle;

	/** The class that owns the resource bundle (used for loading resources) */
	private final Class<?> mBundleClass;

	Localizator(ResourceBundle bundle,Class<?> bundleClass)
	{
		mBundle=bundle;
		mBundleClass=bundleClass;
	}


	/**
	 * Shared by all callers and never cleared, so each bundle name is loaded once. The map is not
	 * synchronized.
	 */
	private static final HashMap<String,Localizator> mCached = new HashMap<String,Localizator>();

	/** All icon entries need to end on this text */
	public static final String ICON_SUFFIX="_icon";
	/** All large icon entries need to end on this text */
	public static final String LARGE_ICON_SUFFIX="_largeIcon";
	/** All label entries need to end on this text */
	public static final String LABEL_SUFFIX="_label";
	/** All hint entries (used for tooltips) need to end on this text */
	public static final String HINT_SUFFIX="_hint";
	/** All extra entries (used for addition text outside action - within view) need to end on this text */
	public static final String EXTRA_SUFFIX="_extra";
	/** All mnemonic entries need to end on this text */
	public static final String MNEMONIC_SUFFIX="_mnemonic";
	/** All shortcut entries need to end on this text */
	public static final String SHORTCUT_SUFFIX="_shortcut";
	/** All action entries have this prefix */
	public static final String ACTION_PREFIX="ac_";


	public static Localizator getInstance(String name)
	{
		Localizator result=mCached.get(name);

		if(result==null)
		{
			Class<?> bundleClass=null;

			try
			{
				// The name must be a fully qualified class name visible to this class loader. That
				// class becomes the anchor for relative icon paths.
				bundleClass=Localizator.class.getClassLoader().loadClass(name);
			}
			catch(ClassNotFoundException e)
			{
				// Turns the checked exception into an Error, so getInstance declares no exception.
				throw new NoClassDefFoundError(e.getMessage());
			}

			// The locale is fixed at first lookup. A cached instance keeps that locale even if the
			// default changes later.
			result=new Localizator(ResourceBundle.getBundle(name, Locale.getDefault()),bundleClass);
			mCached.put(name,result);
		}
		return result;
	}

	private String getIconPath(String id,String suffix)
	{
		// The suffix is appended only when absent, so "save" and "save_icon" both read key
		// "save_icon".
		if(!id.endsWith(suffix))
		{
			id=id+suffix;
		}
		// A null default means a missing key yields no icon instead of a path made from the key.
		return getString(id,null,false);
	}

	public ImageDescriptor getSmallIcon(String id)
	{
		String path=getIconPath(id,ICON_SUFFIX);
		if(path==null)
		{
			return null;
		}
		else
		{
			return ImageDescriptor.createFromFile(mBundleClass,path);
		}
	}

	public ImageDescriptor getLargeIcon(String id)
	{
		String path=getIconPath(id,LARGE_ICON_SUFFIX);
		if(path==null)
		{
			return null;
		}
		else
		{
			return ImageDescriptor.createFromFile(mBundleClass,path);
		}
	}

	public String getMnemonicString(String id)
	{
		return getString(id+MNEMONIC_SUFFIX,null,false);
	}

	public String getExtraString(String id)
	{
		return getString(id+EXTRA_SUFFIX,null,false);
	}

	public String getShortcutString(String id)
	{
		return getString(id+SHORTCUT_SUFFIX,null,false);
	}

	public char getMnemonicChar(String resourceName)
	{
		// Here resourceName is the full key and no suffix is added. A missing or empty value
		// yields '\0'.
		String result=getString(resourceName,"",false);
		if(result!=null&&result.length()>0)
		{
			return result.charAt(0);
		}

		return '\0';
	}

	public String getLabel(String id)
	{
		return getString(id+ LABEL_SUFFIX,null,false);
	}

	public String getHint(String id)
	{
		return getString(id+ HINT_SUFFIX,null,false);
	}


	private String getString(String id,String defaultValue,boolean escapeForMessageFormat)
	{
		try
		{
			String result=de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(mBundle.getString(id));
			if(escapeForMessageFormat)
			{
				result=de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
			}
			return result;
		}
		catch(MissingResourceException e)
		{
			return defaultValue;
		}
	}

	public String getString(String id)
	{
		// A missing key returns the id itself, so the gap shows in the UI instead of causing a
		// failure.
		return getString(id,id,false);
	}

	public String formatString(String id,Object[] params)
	{
		// Escaping happens before formatting, so single quotes in translations stay literal
		// instead of opening a quoted section.
		return MessageFormat.format(getString(id,id,true), params);

	}

	public String formatString(String id,Object param)
	{
		return formatString(id,new Object[]{param});
	}

	public URL getResourceUrl(String id)
	{
		// try to find the resources in the same directory using the bundle class
		URL url=mBundleClass.getResource(id);

		// if that does not work, try the class of the resource bundle
		if(url==null)
		{
			// Falls back to the bundle's own implementation class as the anchor for the resource
			// path.
			url=mBundle.getClass().getResource(id);
		}

		return url;
	}

	/**
	 * This will setup the action description, label, icons using the action id with ac_ prefix and
	 * the standard postfixes
	 *
	 * @param id The action id
	 * @param action The action that should be localized
	 */
	public void setupAction(String id,IAction action)
	{
		// Example: id "save" reads keys "ac_save_label", "ac_save_hint" and "ac_save_icon".
		id=Localizator.ACTION_PREFIX+id;

		action.setText(getLabel(id));
		// The hint is used for both the tooltip and the description.
		action.setToolTipText(getHint(id));

		action.setDescription(getHint(id));
		action.setImageDescriptor(getSmallIcon(id));
	}
}
