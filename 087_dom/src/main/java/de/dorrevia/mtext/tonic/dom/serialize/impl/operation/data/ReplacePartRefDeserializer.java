/*
 * Reads a ReplacePartRef operation from serialized input. childIndex arrives as an attribute and
 * is converted to an Integer. The replacement part arrives as a child element of one of seven part
 * types. Both values go into the property map with the props handled by the base class, and
 * createDeserializedObject combines them once all input has been read.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplacePartRefDeserializer extends AbstractOperationDataDeserializer<ReplacePartRef>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ReplacePartRef>
    {
        public ReplacePartRefDeserializer createDeserializer()
        {
            return new ReplacePartRefDeserializer();
        }
    }

    public ReplacePartRefDeserializer()
    {
        super( "ReplacePartRef" );
    }

    /**
     * The super call comes first so the inherited attributes are read as well. IntegerConverter
     * turns the attribute text back into an Integer, the same converter type the serializer uses
     * to write childIndex; for example the text "3" becomes 3.
     */
    protected void deserializeAttributes( Input input, DeserializerContext context ) throws SerializationException
    {
        super.deserializeAttributes( input, context );

        setProp( "ChildIndex", new IntegerConverter().deconvert( input.getAttributeValue( "childIndex" ) ) );
    }

    /**
     * Uses the same seven-way dispatch as ReplaceParamDefDeserializer, but stores into
     * Replacement. The element name picks the class the part is deserialized as, and every type
     * lands in the one prop.
     */
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor( new ChildElementProcessor<ContainerPart>( "ContainerPart", ContainerPart.class )
        {
            public void processDeserializedChild( ContainerPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<DocumentPart>( "DocumentPart", DocumentPart.class )
        {
            public void processDeserializedChild( DocumentPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<ParPart>( "ParPart", ParPart.class )
        {
            public void processDeserializedChild( ParPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<RootPart>( "RootPart", RootPart.class )
        {
            public void processDeserializedChild( RootPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<RowPart>( "RowPart", RowPart.class )
        {
            public void processDeserializedChild( RowPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<SectionPart>( "SectionPart", SectionPart.class )
        {
            public void processDeserializedChild( SectionPart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<TablePart>( "TablePart", TablePart.class )
        {
            public void processDeserializedChild( TablePart child ) throws SerializationException
            {
                setProp( "Replacement", child );
            }
        } );
    }

    /**
     * Prop order must follow the ReplacePartRef constructor: Inverted, Position, Instance, then
     * Replacement and ChildIndex. ChildIndex is cast to a boxed Integer, which is what
     * IntegerConverter produced.
     */
    protected ReplacePartRef createDeserializedObject()
    {
        return new ReplacePartRef( (Boolean) getProp( "Inverted" ),
                                   (TreePosition) getProp( "Position" ),
                                   (TreePosition) getProp( "Instance" ),
                                   (Part) getProp( "Replacement" ),
                                   (Integer) getProp( "ChildIndex" ) );
    }
}
