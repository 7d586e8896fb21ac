/*
 * Holds the reading logic shared by Part subtypes: it fills the builder in mBuilder from the
 * part's attributes and from a fixed set of child elements. Builder creation and parent checks are
 * left to subclasses such as ParPartDeserializer and RootPartDeserializer. Attribute and element
 * names mirror those PartSerializer writes, so renaming one side without the other breaks the
 * round trip. Data definitions arrive inside a DataDefinition wrapper. UI contribution, style,
 * modification rights and the switch and case scripts are direct children whose processors pass
 * the result straight to the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildDeserializer;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the class {@link Part}.
 */
public abstract class PartDeserializer<T extends Part<?, ?, ?>, B extends Part.Builder<T, B, ?>> extends PartSelectorChildDeserializer<T, B>
{
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // The base class reads its attributes first, and the values below are added to the same
        // builder afterwards.
        super.deserializeAttributes(input, context);

        // insertionPointRules and resolvedUri are handed to the builder as the raw attribute
        // strings, with no conversion.
        mBuilder.setInsertionPointRules(input.getAttributeValue("insertionPointRules"));
        // Title and description are localizable. LocalizableConverter reads them from the input by
        // attribute name rather than from one attribute value, matching the
        // serializeMultiAttribute calls in PartSerializer.
        mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
        mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
        // The attribute is named resolvedUri in the input but feeds setEditorResolvedUri.
        mBuilder.setEditorResolvedUri(input.getAttributeValue("resolvedUri"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Inside the DataDefinition wrapper, DataNodeDef and ParamDef children both go to
        // addSerializedDataDefinition. The builder therefore receives node and parameter
        // definitions through one method, one call per child.
        registerChildElementProcessor(new WrapperChildElementProcessor("DataDefinition")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class)
                {
                    @Override
                    public void processDeserializedChild(DataNodeDef dataNodeDef) throws SerializationException
                    {
                        mBuilder.addSerializedDataDefinition(dataNodeDef);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<ParamDef>("ParamDef", ParamDef.class)
                {
                    @Override
                    public void processDeserializedChild(ParamDef paramDef) throws SerializationException
                    {
                        mBuilder.addSerializedDataDefinition(paramDef);
                    }
                });
            }
        });
        // Each of these direct children calls a builder setter. If the input repeats such an
        // element, the setter is called again for each occurrence.
        registerChildElementProcessor(new ChildElementProcessor<UIContribution>("UIContribution", UIContribution.class)
        {
            @Override
            public void processDeserializedChild(UIContribution uiContribution) throws SerializationException
            {
                mBuilder.setUIContribution(uiContribution);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<StyleCollection>("Style", StyleCollection.class)
        {
            @Override
            public void processDeserializedChild(StyleCollection style) throws SerializationException
            {
                mBuilder.setStyle(style);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ModificationRights>("ModificationRights", ModificationRights.class)
        {
            @Override
            public void processDeserializedChild(ModificationRights modificationRights) throws SerializationException
            {
                mBuilder.setModificationRights(modificationRights);
            }
        });
        // Switch and Case both read a Script, and only the element name decides which setter
        // receives it.
        registerChildElementProcessor(new ChildElementProcessor<Script>("Switch", Script.class)
        {
            @Override
            public void processDeserializedChild(Script script) throws SerializationException
            {
                mBuilder.setSwitch(script);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Case", Script.class)
        {
            @Override
            public void processDeserializedChild(Script script) throws SerializationException
            {
                mBuilder.setCase(script);
            }
        });
    }

    /**
     * Concrete subclasses supply the name, for example "ParPart" or "RootPart", and it is passed
     * on unchanged.
     */
    protected PartDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }
}
