/*
 * Describes a UI modification that carries a localizable title for a property group. Instances are
 * made through the builder, which stores the title under the "title" key. The title can be read
 * whole or resolved for one language.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public class PropertyGroupModification extends AbstractUIModification {
  
  static final UIElement.Property<Localizable> TITLE = new UIElement.Property<>("title");

  public static Builder builder() { return new Builder(); }
  
  /**
   * createInstance supplies the object that setTitle writes into through getBuiltInstance.
   */
  public static class Builder extends AbstractUIModification.Builder<PropertyGroupModification> {
    @Override
    protected PropertyGroupModification createInstance() {
      return new PropertyGroupModification();
    }
    
    public void setTitle(final Localizable description) {
      getBuiltInstance().put(TITLE, description);
    }
  }
  
  /**
   * Serialised as an attribute through the localizable converter.
   */
  @Attribute
  @MultiConverter(LocalizableConverter.class)
  public Localizable getTitle() {
    return get(TITLE);
  }
  
  /**
   * Returns null when no title is set. Otherwise the Localizable resolves the text for the
   * language.
   */
  public String getTitle(final Language language) {
    final Localizable result = getTitle();
    return result == null ? null : result.getValue(language);
  }
}
