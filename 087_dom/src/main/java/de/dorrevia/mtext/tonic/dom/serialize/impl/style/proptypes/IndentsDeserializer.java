/*
 * Reads an Indents element with four attributes, top, right, bottom and left. Each is parsed by
 * UnitValueConverter into a UnitValue prop. createDeserializedObject then builds the Indents from
 * those four props, so the attributes must be read before the object is created.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class IndentsDeserializer extends AbstractPropDeserializer<Indents> {

    public static class Factory implements DeserializerFactory<Indents> {

        public IndentsDeserializer createDeserializer(){
            return new IndentsDeserializer();
        }
    }
    
    public IndentsDeserializer() {
        super("Indents");
    }
    
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        
        // Each side is stored under its own key, so the order of these four calls does not affect
        // the result.
        setProp("Top", new UnitValueConverter().deconvert(input.getAttributeValue("top")));
        setProp("Right", new UnitValueConverter().deconvert(input.getAttributeValue("right")));
        setProp("Bottom", new UnitValueConverter().deconvert(input.getAttributeValue("bottom")));
        setProp("Left", new UnitValueConverter().deconvert(input.getAttributeValue("left")));
    }
    
    protected Indents createDeserializedObject(){
        // The constructor takes left first, then top, right and bottom, which differs from the
        // attribute order above. Keep this argument order or the sides will shift: a left indent
        // of 10 would end up as the top indent.
        return new Indents((UnitValue) getProp("Left"), (UnitValue) getProp("Top"), (UnitValue) getProp("Right"), (UnitValue) getProp("Bottom"));
    }
    
}
