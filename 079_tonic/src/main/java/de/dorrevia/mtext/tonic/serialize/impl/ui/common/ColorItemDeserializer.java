/*
 * Reads a ColorItem element by converting its value attribute to a Color and its localized name to
 * a Localizable, storing both as props, then builds the ColorItem from them. The XML attribute is
 * named value while the prop key is Color. The key strings in deserializeAttributes and
 * createDeserializedObject must match each other, not the attribute name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;

public class ColorItemDeserializer extends AbstractPropDeserializer<ColorItem> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ColorItem> {
    @Override
    public ColorItemDeserializer createDeserializer() {
      return new ColorItemDeserializer();
    }
  }

  public ColorItemDeserializer() {
    super("ColorItem");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("Color", new ColorConverter().deconvert(input.getAttributeValue("value")));
    setProp("Name", new LocalizableConverter().deconvert("name", input));
  }

  @Override
  protected ColorItem createDeserializedObject() {
    // The casts assume ColorConverter yields a Color and LocalizableConverter a Localizable; any
    // other type fails here with ClassCastException.
    return new ColorItem((Color) getProp("Color"), (Localizable) getProp("Name"));
  }
}
