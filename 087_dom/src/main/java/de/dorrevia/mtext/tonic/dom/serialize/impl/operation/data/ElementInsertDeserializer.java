/*
 * Rebuilds an ElementInsert operation from serialized input by filling a set of named properties
 * and then building the object from them. deserializeAttributes reads the childIndex attribute
 * into the ChildIndex property. initChildElementProcessors registers one processor per accepted
 * nested element kind, and each processor stores the element it receives under the Value property.
 * createDeserializedObject then reads Inverted, Position, Instance, ChildIndex and Value back and
 * passes them to the ElementInsert constructor. The properties are the state these steps share, so
 * the final object holds meaningful values only once the attribute and child steps have stored
 * theirs.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtension;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtension;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtension;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Binds the base deserializer to ElementInsert so that createDeserializedObject's return type is
 * the operation type. Of the five properties read when the object is built, this class writes only
 * ChildIndex and Value. Inverted, Position and Instance are read at the end but are not written
 * anywhere in this class.
 */
public class ElementInsertDeserializer extends AbstractOperationDataDeserializer<ElementInsert>
{


    /**
     * Factory through which callers get ElementInsert readers without calling the constructor
     * themselves. It holds no fields, so one factory instance can be kept and reused for any
     * number of elements.
     */
    public static class Factory implements DeserializerFactory<ElementInsert>
    {
        @Override
        public ElementInsertDeserializer createDeserializer()
        {
            // Builds a new deserializer on every call. Properties stored by setProp belong to one
            // deserializer object, so no deserializer object is reused between two elements read
            // through the same factory.
            return new ElementInsertDeserializer();
        }
    }


    /**
     * Public no-argument constructor. The factory above uses it, and it leaves all configuration
     * to the base class and to the overridden hooks below.
     */
    public ElementInsertDeserializer()
    {
        // Passes the base class the name "ElementInsert", the same text as the type this reader
        // produces. Changing it changes the only name given to the base for this reader.
        super("ElementInsert");
    }


    /**
     * Reads the attributes of the ElementInsert element itself, before any nested element is
     * handled by the processors registered below.
     */
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // Lets the base class read its own attributes first. This override only adds childIndex,
        // so leaving out the super call would lose everything the base class reads at this step.
        super.deserializeAttributes(input, context);

        // Converts the childIndex attribute text with IntegerConverter and stores the result as
        // ChildIndex, which createDeserializedObject casts to Integer. For example, childIndex="3"
        // yields the value 3, which reaches the ElementInsert constructor as its fourth argument.
        // The attribute is spelled in lower camel case while the property key starts with a
        // capital letter; the two strings must stay as they are for reading and building to match.
        setProp("ChildIndex", new IntegerConverter().deconvert(input.getAttributeValue("childIndex")));
    }


    /**
     * Registers the nested elements an ElementInsert may contain. Each registration pairs the
     * element name expected in the input with the Java class the child is deserialized into, and
     * supplies a callback that receives the finished child.
     */
    protected void initChildElementProcessors()
    {
        // Keeps the processors the base class registers and adds to them. Without this call, any
        // nested elements handled by the base class would no longer be recognised.
        super.initChildElementProcessors();

        // First of a long run of identical processors. Each one stores its child under the same
        // Value key, so an ElementInsert carries exactly one inserted element, whatever its kind.
        // A second nested element would be written to that same key.
        registerChildElementProcessor(new ChildElementProcessor<Image>("Image", Image.class) {
            public void processDeserializedChild(Image child) throws SerializationException
            {
                // Stores the image as the element to insert. createDeserializedObject later casts
                // Value to AbstractElement, so every type registered here must be assignable to
                // AbstractElement or the build fails with a ClassCastException.
                setProp("Value", child);
            }
        });
        // Inline images are registered separately from Image because each processor is keyed by
        // both element name and class, even though the callback body is the same.
        registerChildElementProcessor(new ChildElementProcessor<InlineImage>("InlineImage", InlineImage.class) {
            public void processDeserializedChild(InlineImage child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // PDF form events take the same Value slot as document content, so the operation can
        // insert them as its element just like a paragraph or table.
        registerChildElementProcessor(new ChildElementProcessor<PDFFormEvents>("PDFFormEvents", PDFFormEvents.class) {
            public void processDeserializedChild(PDFFormEvents child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroup>("PDFRadioGroup", PDFRadioGroup.class) {
            public void processDeserializedChild(PDFRadioGroup child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // The processors from here through Header cover ordinary content elements such as spans,
        // columns, containers, notes, sections, form controls, tables, cells, documents,
        // paragraphs and rows.
        registerChildElementProcessor(new ChildElementProcessor<Span>("Span", Span.class) {
            public void processDeserializedChild(Span child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Adding a new insertable type means adding one more registration like this one: an
        // element name, its class and a callback that stores the child as Value.
        registerChildElementProcessor(new ChildElementProcessor<Column>("Column", Column.class) {
            public void processDeserializedChild(Column child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Numbering>("Numbering", Numbering.class) {
            public void processDeserializedChild(Numbering child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // The element name "Label" differs from the class name InlineLabelContainer. Input must
        // use "Label" for this type, so renaming the class does not change what is read, and the
        // string must match what is written for this element.
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainer>("Label", InlineLabelContainer.class) {
            public void processDeserializedChild(InlineLabelContainer child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Container and its variants below (optional, static, endnote and footnote containers) are
        // registered one by one. Each element name maps to one concrete class, so a subtype is
        // recognised only under its own name.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class) {
            public void processDeserializedChild(Container child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainer>("OptionalContainer", OptionalContainer.class) {
            public void processDeserializedChild(OptionalContainer child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<StaticContainer>("StaticContainer", StaticContainer.class) {
            public void processDeserializedChild(StaticContainer child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<EndnoteContainer>("EndnoteContainer", EndnoteContainer.class) {
            public void processDeserializedChild(EndnoteContainer child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<FootnoteContainer>("FootnoteContainer", FootnoteContainer.class) {
            public void processDeserializedChild(FootnoteContainer child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Note comes from the marker package rather than the main DOM package, but it is handled
        // exactly like the other children and becomes the Value.
        registerChildElementProcessor(new ChildElementProcessor<Note>("Note", Note.class) {
            public void processDeserializedChild(Note child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AttachmentSection>("AttachmentSection", AttachmentSection.class) {
            public void processDeserializedChild(AttachmentSection child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Section and AttachmentSection are separate registrations. An AttachmentSection element
        // is read through its own processor and class, not through this one.
        registerChildElementProcessor(new ChildElementProcessor<Section>("Section", Section.class) {
            public void processDeserializedChild(Section child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<InlinePushButton>("InlinePushButton", InlinePushButton.class) {
            public void processDeserializedChild(InlinePushButton child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<InlineRadioButton>("InlineRadioButton", InlineRadioButton.class) {
            public void processDeserializedChild(InlineRadioButton child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<InlineSignature>("InlineSignature", InlineSignature.class) {
            public void processDeserializedChild(InlineSignature child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<InlineField>("InlineField", InlineField.class) {
            public void processDeserializedChild(InlineField child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Table is registered alongside its pieces (Cell, Row, Footer, Header), so an insert can
        // carry a whole table or a single part of one.
        registerChildElementProcessor(new ChildElementProcessor<Table>("Table", Table.class) {
            public void processDeserializedChild(Table child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Cell>("Cell", Cell.class) {
            public void processDeserializedChild(Cell child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // A whole Document can be the inserted value. It passes through the same AbstractElement
        // cast as the smaller elements.
        registerChildElementProcessor(new ChildElementProcessor<Document>("Document", Document.class) {
            public void processDeserializedChild(Document child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Paragraphs are the case in the example above: an ElementInsert with childIndex="3" that
        // contains a Par ends up with ChildIndex 3 and that Par as Value.
        registerChildElementProcessor(new ChildElementProcessor<Par>("Par", Par.class) {
            public void processDeserializedChild(Par child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class) {
            public void processDeserializedChild(Row child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // The element name "Footer" maps to TableFooter. As with "Label", the name in the input is
        // not the class name and must be kept as written.
        registerChildElementProcessor(new ChildElementProcessor<TableFooter>("Footer", TableFooter.class) {
            public void processDeserializedChild(TableFooter child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // The element name "Header" maps to TableHeader. This is the third registration whose
        // element name differs from its class name.
        registerChildElementProcessor(new ChildElementProcessor<TableHeader>("Header", TableHeader.class) {
            public void processDeserializedChild(TableHeader child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // From here the processors cover part references, one for each part kind: container,
        // document, paragraph, root, row, section and table. Each reference is stored as the Value
        // like any content element.
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartRef>("ContainerPartRef", ContainerPartRef.class) {
            public void processDeserializedChild(ContainerPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentPartRef>("DocumentPartRef", DocumentPartRef.class) {
            public void processDeserializedChild(DocumentPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParPartRef>("ParPartRef", ParPartRef.class) {
            public void processDeserializedChild(ParPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RootPartRef>("RootPartRef", RootPartRef.class) {
            public void processDeserializedChild(RootPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowPartRef>("RowPartRef", RowPartRef.class) {
            public void processDeserializedChild(RowPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>("SectionPartRef", SectionPartRef.class) {
            public void processDeserializedChild(SectionPartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class) {
            public void processDeserializedChild(TablePartRef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Part definitions follow, with the same seven kinds as the references above. They are
        // handled the same way, and each kind has its own element name and class.
        registerChildElementProcessor(new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class) {
            public void processDeserializedChild(ContainerPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentPart>("DocumentPart", DocumentPart.class) {
            public void processDeserializedChild(DocumentPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParPart>("ParPart", ParPart.class) {
            public void processDeserializedChild(ParPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RootPart>("RootPart", RootPart.class) {
            public void processDeserializedChild(RootPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowPart>("RowPart", RowPart.class) {
            public void processDeserializedChild(RowPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart", SectionPart.class) {
            public void processDeserializedChild(SectionPart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class) {
            public void processDeserializedChild(TablePart child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Part selectors come next, for container, document, paragraph, row, section and table. No
        // root selector is registered, so an input element of that kind would not match any
        // processor here.
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector", ContainerPartSelector.class) {
            public void processDeserializedChild(ContainerPartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentPartSelector>("DocumentPartSelector", DocumentPartSelector.class) {
            public void processDeserializedChild(DocumentPartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParPartSelector>("ParPartSelector", ParPartSelector.class) {
            public void processDeserializedChild(ParPartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowPartSelector>("RowPartSelector", RowPartSelector.class) {
            public void processDeserializedChild(RowPartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>("SectionPartSelector", SectionPartSelector.class) {
            public void processDeserializedChild(SectionPartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class) {
            public void processDeserializedChild(TablePartSelector child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Extension definitions for six element kinds are registered here, in the same order as
        // the extensions that follow them.
        registerChildElementProcessor(new ChildElementProcessor<ContainerExtensionDef>("ContainerExtensionDef", ContainerExtensionDef.class) {
            public void processDeserializedChild(ContainerExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentExtensionDef>("DocumentExtensionDef", DocumentExtensionDef.class) {
            public void processDeserializedChild(DocumentExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParExtensionDef>("ParExtensionDef", ParExtensionDef.class) {
            public void processDeserializedChild(ParExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowExtensionDef>("RowExtensionDef", RowExtensionDef.class) {
            public void processDeserializedChild(RowExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionExtensionDef>("SectionExtensionDef", SectionExtensionDef.class) {
            public void processDeserializedChild(SectionExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class) {
            public void processDeserializedChild(TableExtensionDef child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Extensions themselves, one for each kind that has a definition above. Each is stored
        // directly as the inserted Value.
        registerChildElementProcessor(new ChildElementProcessor<ContainerExtension>("ContainerExtension", ContainerExtension.class) {
            public void processDeserializedChild(ContainerExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentExtension>("DocumentExtension", DocumentExtension.class) {
            public void processDeserializedChild(DocumentExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParExtension>("ParExtension", ParExtension.class) {
            public void processDeserializedChild(ParExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowExtension>("RowExtension", RowExtension.class) {
            public void processDeserializedChild(RowExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionExtension>("SectionExtension", SectionExtension.class) {
            public void processDeserializedChild(SectionExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TableExtension>("TableExtension", TableExtension.class) {
            public void processDeserializedChild(TableExtension child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // The Root element can itself be inserted. It is registered by its own name, separately
        // from RootPart and RootPartRef.
        registerChildElementProcessor(new ChildElementProcessor<Root>("Root", Root.class) {
            public void processDeserializedChild(Root child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Part instances follow, for the same seven kinds as the part definitions, root included.
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class) {
            public void processDeserializedChild(ContainerPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class) {
            public void processDeserializedChild(DocumentPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class) {
            public void processDeserializedChild(ParPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class) {
            public void processDeserializedChild(RootPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class) {
            public void processDeserializedChild(RowPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class) {
            public void processDeserializedChild(SectionPartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class) {
            public void processDeserializedChild(TablePartInstance child) throws SerializationException
            {
                setProp("Value", child);
            }
        });
        // Translation is the last registration. Like all the others, it writes Value and so takes
        // the single element slot.
        registerChildElementProcessor(new ChildElementProcessor<Translation>("Translation", Translation.class) {
            public void processDeserializedChild(Translation child) throws SerializationException
            {
                // The callback does nothing beyond storing the child. Any checks on the child are
                // left to the ElementInsert constructor and to the cast in
                // createDeserializedObject.
                setProp("Value", child);
            }
        });

    }


    /**
     * Builds the operation from the collected properties, and is meant to run once the attribute
     * and child steps have stored theirs. A property that was never set yields whatever getProp
     * returns for a missing key.
     */
    protected ElementInsert createDeserializedObject()
    {
        // Argument order is Inverted, Position, Instance, ChildIndex, Value. Position and Instance
        // are both cast to TreePosition, so swapping them would compile and run without error yet
        // give a different operation. Each cast throws ClassCastException if a stored value has
        // another type, for example if ChildIndex held a String instead of an Integer.
        return new ElementInsert(
                (Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"),
                (Integer) getProp("ChildIndex"),
                (AbstractElement) getProp("Value")
        );
    }


}
