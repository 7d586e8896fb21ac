/*
 * Source of localized texts by key, either plain or formatted with string parameters.
 */
package de.dorrevia.mtext.tonic.ui.common;

public interface LocalizedStrings {
  public String getString(final String key);
  public String formatString(final String key, final String... params);
}
