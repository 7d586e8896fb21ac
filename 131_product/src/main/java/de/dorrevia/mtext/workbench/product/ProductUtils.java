package de.dorrevia.mtext.workbench.product;

import java.io.File;

/**
 * The workbench's VCS checkout configuration: a properties file (type, url, user, password) named
 * by the environment argument {@link Product#ENVIROMENT_ARGUMENT_CHECKOUT_CONF}.
 */
public class ProductUtils
{
	private ProductUtils()
	{
	}

	/**
	 * @return the file name that the environment argument gives, or null without it
	 */
	public static String getCheckoutConfigurationFileName()
	{
		return System.getProperty(Product.ENVIROMENT_ARGUMENT_CHECKOUT_CONF);
	}

	/**
	 * @return whether the environment argument names an existing file
	 */
	public static boolean existsCheckoutConfigurationFile()
	{
		String fileName = getCheckoutConfigurationFileName();
		return fileName != null && new File(fileName).isFile();
	}
}
