/*
 * Maps each structure tree object class to a provider that fills a caller-supplied collection with
 * the classes that may be inserted at that object, in the order they are added. Each provider
 * appends its own entries, with Separator.class entries between groups, and most then pass the
 * same collection to a shared tail provider that may append UIContribution, Translation and, last
 * of all, a Comment entry. The FilterChildren value passed along decides which of the optional
 * entries appear. All providers and the lookup map are static, built once when the class is
 * initialized, and getInsertMenuProvider resolves a class by exact map lookup with a fallback for
 * element objects.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Data;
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
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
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
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ActionLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.EndnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.FootnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GroupObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GuideFolderObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlineLabelContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlinePushButtonObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlineRadioButtonObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlineSignatureObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OptionalContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RowExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SectionExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SpanObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.StaticContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableCellObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableFooterObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableHeaderObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Separator;

/**
 * Singleton class that is used to register the different insert menu providers, keyed by the
 * class of the structure tree object they serve.
 * 
 */
public class InsertMenuProviderRegistry {

    /**
     * Created during static initialization, before the provider fields below are assigned; the
     * constructor does nothing, so this early creation does not depend on those fields.
     */
    private static final InsertMenuProviderRegistry instance = new InsertMenuProviderRegistry();

    /**
     * Do not allow instantiation
     */
    private InsertMenuProviderRegistry() {
    }

    /**
     * 
     * @return Returns the single instance of the registry
     */
    public static InsertMenuProviderRegistry getInstance() {
        // The registry holds no instance state; every lookup goes to the static providers map, so
        // all callers share one mapping.
        return instance;
    }

    /**
     * End of every chain that reaches it: appends Comment, preceded by a Separator when the
     * collection already has entries, but only for AbstractElementObject targets, only for
     * ELEMENT_INTO and only if Comment is not yet present. Example: an empty collection becomes
     * just Comment; a collection holding span entries gains Separator then Comment. It is also the
     * fallback provider for unregistered element classes.
     */
    private static InsertMenuProvider baseInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            // The contains check stops a second pass over the same collection, as the extension
            // definition providers make, from adding another Separator and Comment.
            if (target instanceof AbstractElementObject && !result.contains(Comment.class)) {
                if (filterChildren.equals(FilterChildren.ELEMENT_INTO)) {
                    if (!result.isEmpty()) {
                        result.add(Separator.class);
                    }

                    result.add(Comment.class);
                }
            }
        }
    };

    /**
     * Shared tail for most providers: may append UIContribution and Translation, then delegates to
     * baseInsertMenuProvider, so any Comment entry lands after everything else.
     */
    private static InsertMenuProvider commonInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            // UIContribution is offered when StructureTreeUtils.canInsertUIContribution allows it
            // and the filter is anything but ELEMENT_ON_INDEX; the contains check avoids a
            // duplicate when the calling provider, such as the document one, has already added it.
            if (StructureTreeUtils.canInsertUIContribution(target) && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX) && !result.contains(UIContribution.class)) {
                result.add(UIContribution.class);
            }

            // Translation is never offered inside a TranslationObject and only for ELEMENT_INTO;
            // targets that are not AbstractElementObject get neither Translation nor Comment from
            // this chain.
            if (target instanceof AbstractElementObject && !(target instanceof TranslationObject) && !result.contains(Translation.class)) {
                if (filterChildren.equals(FilterChildren.ELEMENT_INTO)) {
                    result.add(Translation.class);
                }
            }

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Used for the root part: only Document is offered before the shared entries.
     */
    private static InsertMenuProvider rootPartInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Document.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Used for DocumentObject and DocumentPart keys and, when editable, document extension
     * definitions. Order: Section, optional UIContribution, the output settings group, then after
     * a Separator the document part classes, an optional DocumentExtensionDef and
     * AttachmentSection, before the shared tail.
     */
    private static InsertMenuProvider documentInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Section.class);

            // Added here without a contains check so it sits right after Section;
            // commonInsertMenuProvider later finds it present and skips its own copy.
            if (StructureTreeUtils.canInsertUIContribution(target) && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(UIContribution.class);
            }

            // The output settings entries depend on what target.getElement() returns implementing
            // OutputSettingsHolder, not on the class of the target itself.
            Object element = target.getElement();

            // Target, OutputSettings and OutputSettingsRef are offered together and never for
            // ELEMENT_ON_INDEX; the section and attachment section providers repeat this same
            // test.
            if (element instanceof OutputSettingsHolder && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(Target.class);
                result.add(OutputSettings.class);
                result.add(OutputSettingsRef.class);
            }

            // Splits the content entries above from the document part group below.
            result.add(Separator.class);

            result.add(DocumentPart.class);
            result.add(DocumentPartRef.class);
            result.add(DocumentPartSelector.class);

            // DocumentExtensionDef is only offered where
            // StructureTreeUtils.canBeExtensionDefInsertedInto allows it; the other structural
            // providers apply the same test to their own extension definition class.
            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(DocumentExtensionDef.class);
            }

            result.add(AttachmentSection.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Shared by SectionObject and SectionPart keys and, when editable, section extension
     * definitions. Groups in order: the three container kinds, note containers, output settings,
     * PDF form entries, then the section part classes.
     */
    private static InsertMenuProvider sectionInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Container.class);
            result.add(StaticContainer.class);
            result.add(OptionalContainer.class);

            // Footnote and endnote containers are tested independently, so a section may offer
            // either, both or neither; neither is offered for ELEMENT_ON_INDEX.
            if (StructureTreeUtils.canInsertNoteContainer(target, NoteType.FOOTNOTE) && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(FootnoteContainer.class);
            }

            if (StructureTreeUtils.canInsertNoteContainer(target, NoteType.ENDNOTE) && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(EndnoteContainer.class);
            }
 
            Object element = target.getElement();

            if (element instanceof OutputSettingsHolder && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(Target.class);
                result.add(OutputSettings.class);
                result.add(OutputSettingsRef.class);
            }

            // Two Separators bracket the PDF form entries so they form their own group whatever
            // was added before them.
            result.add(Separator.class);
            result.add(PDFFormEvents.class);
            result.add(PDFRadioGroup.class);
            result.add(Separator.class);

            result.add(SectionPart.class);
            result.add(SectionPartRef.class);
            result.add(SectionPartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(SectionExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Shared by OutputSettingsObject and OutputSettingsRefObject: only Target is offered besides
     * the shared entries.
     */
    private static InsertMenuProvider outputSettingsInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Target.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Attachment sections offer only StaticContainer among the container kinds, and unlike the
     * section provider place the output settings group after the section part group.
     */
    private static InsertMenuProvider attachmentSectionInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(StaticContainer.class);

            result.add(Separator.class);
            result.add(SectionPart.class);
            result.add(SectionPartRef.class);
            result.add(SectionPartSelector.class);

            Object element = target.getElement();

            if (element instanceof OutputSettingsHolder && !filterChildren.equals(FilterChildren.ELEMENT_ON_INDEX)) {
                result.add(Target.class);
                result.add(OutputSettings.class);
                result.add(OutputSettingsRef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Shared by all container-like objects, container parts, inline label containers and editable
     * container extension definitions. Container is listed first, so containers may nest inside
     * containers.
     */
    private static InsertMenuProvider containerInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Container.class);
            result.add(Image.class);
            result.add(Par.class);
            result.add(Table.class);

            result.add(Numbering.class);
            // The barcode entry is the nested class ContentDesignerPage.Barcode, not a DOM class.
            result.add(ContentDesignerPage.Barcode.class);
            
            result.add(Separator.class);

            result.add(ContainerPart.class);
            result.add(ContainerPartRef.class);
            result.add(ContainerPartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(ContainerExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Entries depend on filterChildren: HEADER_ON_INDEX yields only TableHeader and
     * FOOTER_ON_INDEX only TableFooter before the shared tail, while any other value yields rows,
     * the table part classes and an optional TableExtensionDef.
     */
    private static InsertMenuProvider tableInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            switch (filterChildren) {
            case HEADER_ON_INDEX:
                result.add(TableHeader.class);
                break;
            case FOOTER_ON_INDEX:
                result.add(TableFooter.class);
                break;
            default:
                // Header and footer appear in the default branch only for ELEMENT_INTO; for
                // ELEMENT_ON_INDEX the list starts with Row. Example: ELEMENT_INTO on a table
                // where canBeExtensionDefInsertedInto is true gives TableHeader, TableFooter, Row,
                // Separator, TablePart, TablePartRef, TablePartSelector, TableExtensionDef, then
                // the shared entries.
                if (filterChildren == FilterChildren.ELEMENT_INTO) {
                    result.add(TableHeader.class);
                    result.add(TableFooter.class);
                }

                result.add(Row.class);

                result.add(Separator.class);

                result.add(TablePart.class);
                result.add(TablePartRef.class);
                result.add(TablePartSelector.class);

                if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                    result.add(TableExtensionDef.class);
                }
                break;
            }

            // Runs after every switch branch, including the header and footer cases, so those can
            // still gain the shared entries the filter permits.
            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Shared by the four inline form element objects; each may hold only an InlineLabelContainer
     * besides the shared entries.
     */
    private static InsertMenuProvider inlineFieldsInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(InlineLabelContainer.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Used for TablePart keys: the default table branch without TableHeader, TableFooter or the
     * filter switch.
     */
    private static InsertMenuProvider tablePartInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Row.class);

            result.add(Separator.class);

            result.add(TablePart.class);
            result.add(TablePartRef.class);
            result.add(TablePartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(TableExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Serves both TableHeaderObject and TableFooterObject: rows and table part classes, with no
     * extension definition entry.
     */
    private static InsertMenuProvider tableHeaderInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Row.class);

            result.add(Separator.class);

            result.add(TablePart.class);
            result.add(TablePartRef.class);
            result.add(TablePartSelector.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Used for rows, RowPart keys and editable row extension definitions: Cell first, then the row
     * part group and an optional RowExtensionDef.
     */
    private static InsertMenuProvider tableRowInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Cell.class);

            result.add(Separator.class);

            result.add(RowPart.class);
            result.add(RowPartRef.class);
            result.add(RowPartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(RowExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * A cell offers only Container besides the shared entries, so this menu offers no other
     * content directly in a cell.
     */
    private static InsertMenuProvider tableCellInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Container.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Used for ParObject and ParPart keys and editable par extension definitions: Span first, then
     * the par part group.
     */
    private static InsertMenuProvider parInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Span.class);

            result.add(Separator.class);

            result.add(ParPart.class);
            result.add(ParPartRef.class);
            result.add(ParPartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(ParExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Offers the same entries as parInsertMenuProvider; the shared tail then leaves out
     * Translation because the target is a TranslationObject.
     */
    private static InsertMenuProvider translationInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Span.class);

            result.add(Separator.class);

            result.add(ParPart.class);
            result.add(ParPartRef.class);
            result.add(ParPartSelector.class);

            if (StructureTreeUtils.canBeExtensionDefInsertedInto(target)) {
                result.add(ParExtensionDef.class);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Inline content for spans in Separator-split groups: data, page number and count, marker
     * references, note reference, inline form elements and inline image.
     */
    private static InsertMenuProvider spanInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Data.class);

            result.add(Separator.class);
            result.add(PageNumber.class);
            result.add(PageCount.class);

            result.add(Separator.class);
            result.add(MarkerRef.class);
            result.add(MarkerPageRef.class);
            result.add(MarkerNumberingRef.class);

            result.add(Separator.class);
            result.add(NoteRef.class);

            result.add(Separator.class);
            result.add(InlineField.class);
            result.add(InlineRadioButton.class);
            result.add(InlinePushButton.class);
            result.add(InlineSignature.class);

            result.add(Separator.class);
            result.add(InlineImage.class);
            
            // This trailing Separator divides the inline entries from whatever the shared tail
            // appends; baseInsertMenuProvider still adds its own Separator before Comment because
            // the collection is not empty.
            result.add(Separator.class);

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Each extension definition provider follows one pattern: when
     * StructureTreeUtils.isEditableExtensionDef accepts the target for its object class, the
     * matching structural provider runs in full, shared tail included; the shared tail then runs
     * again. Because that tail checks for UIContribution, Translation and Comment before adding
     * them, the second pass adds nothing already present.
     */
    private static InsertMenuProvider containerExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, ContainerExtensionDefObject.class)) {
                containerInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            // Runs even for a definition that is not editable, which then gets only the shared
            // entries.
            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * An editable document extension definition gets the full document menu, AttachmentSection
     * included.
     */
    private static InsertMenuProvider documentExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, DocumentExtensionDefObject.class)) {
                documentInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same editable-then-shared pattern with the par entries.
     */
    private static InsertMenuProvider parExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, ParExtensionDefObject.class)) {
                parInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same pattern with the row entries.
     */
    private static InsertMenuProvider rowExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, RowExtensionDefObject.class)) {
                tableRowInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same pattern with the section entries, including the note container and output settings
     * tests.
     */
    private static InsertMenuProvider sectionExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, SectionExtensionDefObject.class)) {
                sectionInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Delegates to tableInsertMenuProvider, so the header and footer filter switch also applies to
     * editable table extension definitions.
     */
    private static InsertMenuProvider tableExtensionDefInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            if (StructureTreeUtils.isEditableExtensionDef(target, TableExtensionDefObject.class)) {
                tableInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
            }

            commonInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Part selectors offer only the part, ref and selector classes of their own level and chain
     * straight to baseInsertMenuProvider, so UIContribution and Translation are never offered
     * inside them while Comment still can be.
     */
    private static InsertMenuProvider documentPartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(DocumentPart.class);
            result.add(DocumentPartRef.class);
            result.add(DocumentPartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same selector pattern at section level.
     */
    private static InsertMenuProvider sectionPartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(SectionPart.class);
            result.add(SectionPartRef.class);
            result.add(SectionPartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same selector pattern at container level.
     */
    private static InsertMenuProvider containerPartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(ContainerPart.class);
            result.add(ContainerPartRef.class);
            result.add(ContainerPartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same selector pattern at par level.
     */
    private static InsertMenuProvider parPartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(ParPart.class);
            result.add(ParPartRef.class);
            result.add(ParPartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same selector pattern at table level.
     */
    private static InsertMenuProvider tablePartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(TablePart.class);
            result.add(TablePartRef.class);
            result.add(TablePartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * Same selector pattern at row level.
     */
    private static InsertMenuProvider rowPartSelectorInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(RowPart.class);
            result.add(RowPartRef.class);
            result.add(RowPartSelector.class);

            baseInsertMenuProvider.getInsertableClasses(target, result, filterChildren);
        }
    };

    /**
     * UI contribution objects offer the guide entries and the input area entries together and call
     * no other provider, so no Separator, Translation or Comment is added.
     */
    private static InsertMenuProvider uiContributionInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(ActionLink.class);
            result.add(ContentLink.class);
            result.add(GuideFolder.class);
            result.add(Field.class);
            result.add(Group.class);
        }
    };

    /**
     * Shared by action links, content links and guide folders: only ActionLink, ContentLink and
     * GuideFolder, with no shared tail.
     */
    private static InsertMenuProvider guideContributionInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(ActionLink.class);
            result.add(ContentLink.class);
            result.add(GuideFolder.class);
        }
    };

    /**
     * GroupObject targets may hold only Field and Group, with no shared tail.
     */
    private static InsertMenuProvider inputAreaContributionInsertMenuProvider = new InsertMenuProvider() {
        @Override
        public void getInsertableClasses(AbstractObject target, Collection<Class> result, FilterChildren filterChildren) {
            result.add(Field.class);
            result.add(Group.class);
        }
    };

    /**
     * Keys are exact classes; lookups do not walk superclasses. Static fields are initialized in
     * textual order, so each provider referenced here must be declared above this map or its entry
     * would be stored as null. Only reads follow in this class once the map is built.
     */
    private static Map<Class, InsertMenuProvider> providers = new HashMap<Class, InsertMenuProvider>() {
        {
            put(RootPartObject.class, rootPartInsertMenuProvider);
            put(DocumentObject.class, documentInsertMenuProvider);
            put(SectionObject.class, sectionInsertMenuProvider);
            put(OutputSettingsObject.class, outputSettingsInsertMenuProvider);
            // Settings and settings references share one provider.
            put(OutputSettingsRefObject.class, outputSettingsInsertMenuProvider);
            put(AttachmentSectionObject.class, attachmentSectionInsertMenuProvider);
            put(ContainerObject.class, containerInsertMenuProvider);
            put(StaticContainerObject.class, containerInsertMenuProvider);
            put(FootnoteContainerObject.class, containerInsertMenuProvider);
            put(EndnoteContainerObject.class, containerInsertMenuProvider);
            put(OptionalContainerObject.class, containerInsertMenuProvider);
            put(TableObject.class, tableInsertMenuProvider);
            put(TableHeaderObject.class, tableHeaderInsertMenuProvider);
            // Footers reuse the header provider, so both offer the same entries.
            put(TableFooterObject.class, tableHeaderInsertMenuProvider);
            put(TableRowObject.class, tableRowInsertMenuProvider);
            put(TableCellObject.class, tableCellInsertMenuProvider);
            put(ParObject.class, parInsertMenuProvider);
            put(TranslationObject.class, translationInsertMenuProvider);
            put(SpanObject.class, spanInsertMenuProvider);
            put(ContainerExtensionDefObject.class, containerExtensionDefInsertMenuProvider);
            put(DocumentExtensionDefObject.class, documentExtensionDefInsertMenuProvider);
            put(ParExtensionDefObject.class, parExtensionDefInsertMenuProvider);
            put(RowExtensionDefObject.class, rowExtensionDefInsertMenuProvider);
            put(SectionExtensionDefObject.class, sectionExtensionDefInsertMenuProvider);
            put(TableExtensionDefObject.class, tableExtensionDefInsertMenuProvider);
            // From here on some keys are DOM part and selector classes rather than model object
            // classes, mapped to the provider of the matching structural level.
            put(ContainerPart.class, containerInsertMenuProvider);
            put(DocumentPart.class, documentInsertMenuProvider);
            put(ParPart.class, parInsertMenuProvider);
            put(RowPart.class, tableRowInsertMenuProvider);
            put(SectionPart.class, sectionInsertMenuProvider);
            put(TablePart.class, tablePartInsertMenuProvider);
            put(ContainerPartSelector.class, containerPartSelectorInsertMenuProvider);
            put(DocumentPartSelector.class, documentPartSelectorInsertMenuProvider);
            put(ParPartSelector.class, parPartSelectorInsertMenuProvider);
            put(RowPartSelector.class, rowPartSelectorInsertMenuProvider);
            put(SectionPartSelector.class, sectionPartSelectorInsertMenuProvider);
            put(TablePartSelector.class, tablePartSelectorInsertMenuProvider);
            put(InlineFieldObject.class, inlineFieldsInsertMenuProvider);
            put(InlinePushButtonObject.class, inlineFieldsInsertMenuProvider);
            put(InlineRadioButtonObject.class, inlineFieldsInsertMenuProvider);
            put(InlineSignatureObject.class, inlineFieldsInsertMenuProvider);
            // An inline label container gets the same entries as any other container.
            put(InlineLabelContainerObject.class, containerInsertMenuProvider);
            put(UIContributionObject.class, uiContributionInsertMenuProvider);
            put(ActionLinkObject.class, guideContributionInsertMenuProvider);
            put(ContentLinkObject.class, guideContributionInsertMenuProvider);
            put(GuideFolderObject.class, guideContributionInsertMenuProvider);
            put(GroupObject.class, inputAreaContributionInsertMenuProvider);
        }
    };

    /**
     * Returns the provider registered for exactly this class; an unregistered
     * AbstractElementObject subclass falls back to baseInsertMenuProvider, which can add only
     * Comment, and any other unregistered class yields null, which callers must handle. type must
     * not be null: the lookup returns null and isAssignableFrom then throws NullPointerException.
     * A subclass of a registered class is not matched and gets the fallback or null.
     */
    public InsertMenuProvider getInsertMenuProvider(Class type) {
        InsertMenuProvider result = providers.get(type);

        if (result == null && AbstractElementObject.class.isAssignableFrom(type)) {
            result = baseInsertMenuProvider;
        }

        return result;
    }
}
