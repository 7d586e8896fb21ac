package de.dorrevia.mtext.workbench.databinding;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class Messages
{
	// message texts for the test data page
	public static final String DATA_BINDING_ADD_SCENARIO="DocumentDataBindingEditor.TestPage.TEST_DATA_ADD_SCENARIO";
	public static final String DATA_BINDING_ENTER_SCENARIO_NAME="DocumentDataBindingEditor.TestPage.TEST_DATA_ENTER_SCENARIO_NAME";
	public static final String DATA_BINDING_REMOVE_SCENARIO="DocumentDataBindingEditor.TestPage.TEST_DATA_REMOVE_SCENARIO";
	public static final String DATA_BINDING_EXECUTE_SCENARIO="DocumentDataBindingEditor.TestPage.TEST_DATA_EXECUTE_SCENARIO";
	public static final String DATA_BINDING_RENAME_SCENARIO="DocumentDataBindingEditor.TestPage.TEST_DATA_RENAME_SCENARIO";

	/**
	 * The bundle name is the lower-cased class name,
	 * "de.dorrevia.mtext.workbench.databinding.messages". PluginResourceHelper loads the same name.
	 */
	static final String BUNDLE_NAME = Messages.class.getName().toLowerCase();

	/**
	 * Loaded during class initialization, so a missing bundle makes every use of Messages fail
	 * with an initializer error.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {}

	/**
	 * Returns the translated text for the given key
	 */
	public static String getString(String key)
	{
		try
		{
			return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		}
		catch(MissingResourceException ex)
		{
			// A missing key comes back as "!key!" so untranslated text stands out without
			// throwing.
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the specified string, but optionally escape it to fit a MessageFormat.
	 * This means that all single quotes in {@code value} will be escaped using another single quote
	 *
	 *
	 * @param key The key to a translated String in the resource bundle
	 * @param escapeForMessageFormat
	 *         <code>true</code> if the value of {@code key} should be 'escaped' so that it will fit
	 *      MessageFormat,
	 *  	<code>false</code> if the value should be returned as is
	 */
	public static String getString(String key,boolean escapeForMessageFormat)
	{
		String result=getString(key);

		if(escapeForMessageFormat)
		{
			result=de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
		}

		return result;
	}

	/**
	 * Formats the string located at {@code key}
	 */
	public static String format(String key,Object... parameters)
	{
		// Always escaped because MessageFormat treats a single quote as a quote. Doubling it keeps
		// an apostrophe: "don''t" is printed as "don't".
		return MessageFormat.format(getString(key,true),parameters);
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * path relative to this class.
	 * @param imageFilePath classpath relative path to the image file
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String imageFilePath)
	{
		return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
	}
}
