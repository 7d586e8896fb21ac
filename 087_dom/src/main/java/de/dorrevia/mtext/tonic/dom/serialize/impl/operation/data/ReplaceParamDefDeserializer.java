/*
 * Rebuilds a ReplaceParamDef operation from serialized input. Each overridden step calls its super
 * method first, so the base class can add its own attributes and child processors before this
 * class adds the param attribute, a Target part and the ResolvedParams list. Values collect in the
 * deserializer's property map while the input is read. createDeserializedObject then builds the
 * operation from that map. The Inverted, Position and Instance props it reads are not set by any
 * method shown in this class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef;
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
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplaceParamDefDeserializer extends AbstractOperationDataDeserializer<ReplaceParamDef>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ReplaceParamDef>
    {
        public ReplaceParamDefDeserializer createDeserializer()
        {
            return new ReplaceParamDefDeserializer();
        }
    }

    public ReplaceParamDefDeserializer()
    {
        super( "ReplaceParamDef" );
    }

    /**
     * Stores the raw param attribute text as Param with no converter, because ReplaceParamDef
     * takes the param as a String.
     */
    protected void deserializeAttributes( Input input, DeserializerContext context ) throws SerializationException
    {
        super.deserializeAttributes( input, context );

        setProp( "Param", input.getAttributeValue( "param" ) );
    }

    /**
     * Registers one processor for each of the seven part element names, ContainerPart through
     * TablePart. Every processor writes the same Target prop, so Target holds a single part of
     * whichever type was read, deserialized as the class paired with its element name.
     */
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor( new ChildElementProcessor<ContainerPart>( "ContainerPart", ContainerPart.class )
        {
            public void processDeserializedChild( ContainerPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<DocumentPart>( "DocumentPart", DocumentPart.class )
        {
            public void processDeserializedChild( DocumentPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<ParPart>( "ParPart", ParPart.class )
        {
            public void processDeserializedChild( ParPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<RootPart>( "RootPart", RootPart.class )
        {
            public void processDeserializedChild( RootPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<RowPart>( "RowPart", RowPart.class )
        {
            public void processDeserializedChild( RowPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<SectionPart>( "SectionPart", SectionPart.class )
        {
            public void processDeserializedChild( SectionPart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );
        registerChildElementProcessor( new ChildElementProcessor<TablePart>( "TablePart", TablePart.class )
        {
            public void processDeserializedChild( TablePart child ) throws SerializationException
            {
                setProp( "Target", child );
            }
        } );

        // ResolvedParam children sit inside a ResolvedParams wrapper element, which matches the
        // name ReplaceParamDefSerializer passes to serializeIterable. The inner processor uses
        // addProp instead of setProp, so each ResolvedParam is collected under one prop. That prop
        // is later cast to Iterable<ResolvedParam>.
        registerChildElementProcessor( new WrapperChildElementProcessor( "ResolvedParams" )
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor( new ChildElementProcessor<ResolvedParam>( "ResolvedParam", ResolvedParam.class )
                {
                    public void processDeserializedChild( ResolvedParam child ) throws SerializationException
                    {
                        addProp( "ResolvedParams", child );
                    }
                } );
            }
        } );
    }

    /**
     * Passes the props in the order of the ReplaceParamDef constructor parameters: the three
     * inherited fields first, then Target, Param and ResolvedParams. The casts take effect only
     * here, so a prop of the wrong type fails with a ClassCastException when the object is built,
     * not while the input is read. The Iterable cast is unchecked for its element type.
     */
    protected ReplaceParamDef createDeserializedObject()
    {
        return new ReplaceParamDef( (Boolean) getProp( "Inverted" ),
                                    (TreePosition) getProp( "Position" ),
                                    (TreePosition) getProp( "Instance" ),
                                    (Part) getProp( "Target" ),
                                    (String) getProp( "Param" ),
                                    (Iterable<ResolvedParam>) getProp( "ResolvedParams" ) );
    }
}
