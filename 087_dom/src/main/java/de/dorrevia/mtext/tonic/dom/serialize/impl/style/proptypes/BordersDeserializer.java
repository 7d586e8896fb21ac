/*
 * Reads a Borders value from the child elements Left, Top, Right and Bottom, each deserialized as
 * a LineStyle. Each processor stores its value in the inherited property store under its side name
 * with setProp. createDeserializedObject then reads the four back with getProp and passes them to
 * the Borders constructor. The element names match those BordersSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer class for {@link Borders} instances.
 * 
 *
 */
public class BordersDeserializer extends AbstractPropDeserializer<Borders>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Borders>
    {
        @Override
        public BordersDeserializer createDeserializer()
        {
            return new BordersDeserializer();
        }
    }

    
    public BordersDeserializer()
    {
        super("Borders");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Inherited processors are registered before the four sides.
        super.initChildElementProcessors();
        
        // The key passed to setProp must match the one createDeserializedObject passes to getProp
        // exactly; a typo would store the side under a key that is never read.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("Left", LineStyle.class)
        {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                setProp("Left", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("Top", LineStyle.class)
        {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                setProp("Top", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("Right", LineStyle.class)
        {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                setProp("Right", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("Bottom", LineStyle.class)
        {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                setProp("Bottom", child);
            }
        });
    }

    @Override
    protected Borders createDeserializedObject()
    {
        // Arguments go in left, top, right, bottom order; all four are LineStyle, so swapping two
        // would still compile but mix up the sides.
        return new Borders((LineStyle) getProp("Left"), (LineStyle) getProp("Top"), (LineStyle) getProp("Right"), (LineStyle) getProp("Bottom"));
    }
}
