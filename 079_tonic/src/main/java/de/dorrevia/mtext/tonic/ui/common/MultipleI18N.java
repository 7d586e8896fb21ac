/*
 * Combines several I18N sources into one. A lookup tries the sources in the order they were added
 * and returns the first non-null text, or null when none has it.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.ArrayList;
import java.util.List;

public class MultipleI18N extends I18N {

  private final List<I18N> mI18Ns;

  public MultipleI18N(final I18N... i18ns) {
    // The base class gets no strings and no language. Every lookup and the language are
    // overridden, so those fields are never used.
    super(null, null);
    mI18Ns = new ArrayList<>();
    if (i18ns != null) {
      for (final I18N i18n : i18ns) {
        addI18N(i18n);
      }
    }
  }

  /**
   * Null sources are dropped, so the lookup loops never meet a null entry.
   */
  public void addI18N(final I18N i18n) {
    if (i18n != null) {
      mI18Ns.add(i18n);
    }
  }

  @Override
  public String getString(final String key) {
    for (final I18N i18n : mI18Ns) {
      final String value = i18n.getString(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  @Override
  public String formatString(final String key, final String... params) {
    for (final I18N i18n : mI18Ns) {
      final String value = i18n.formatString(key, params);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * The language of the first source counts as the language of the whole chain. It is null when
   * there are no sources.
   */
  @Override
  public Language getLanguage() {
    return mI18Ns.isEmpty() ? null : mI18Ns.get(0).getLanguage();
  }
}
