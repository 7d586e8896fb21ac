/*
 * Resource whose content is exposed as a java.util ResourceBundle.
 */
package de.dorrevia.mtext.resource;

import java.util.ResourceBundle;

public interface ITranslationResource extends IResource {
	ResourceBundle getResourceBundle();
}
