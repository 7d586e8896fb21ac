/*
 * Builds the content designer's tree of display objects from a document element tree.
 * createModelObjectTree starts a depth-first walk in createModelObject, which picks a wrapper
 * class by the element's runtime type, attaches annotations, comments and output settings, then
 * recurses into children in an order chosen per element type. Span items, inline labels, UI
 * contribution models and annotation message threads are walked by separate recursive helpers. The
 * same OperationExecutor and ContentDesigner are handed to each object created by the main walk.
 * As the walk goes, the referenced files of part references are recorded into the editor's shared
 * map of files to PartRefs.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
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
import de.dorrevia.mtext.tonic.dom.InlineLabelParent;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.MessagesHolder;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplateContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Holds only static methods and no fields, so all state lives in the arguments, mainly the editor
 * and its file-to-PartRef map.
 */
public class ObjectFactory {
	/**
	 * Entry point for a whole tree: the top element gets a null parent object. The returned object
	 * is null when the top element's type is not one of those recognised in createModelObject.
	 */
	public static AbstractElementObject createModelObjectTree(Element element, RootModel root, OperationExecutor executor,
			ContentDesigner editor) {
		return createModelObject(element, root, null, executor, editor);
	}

	/**
	 * Creates the display object for one element and its whole subtree, or returns null for an
	 * unrecognised type, in which case nothing below that element is built either. Children appear
	 * on the result in this order: annotations, comments, the output settings reference and inline
	 * output settings added by addChildren, then the type-specific children.
	 */
	@SuppressWarnings("unchecked")
	private static AbstractElementObject createModelObject(Element element, RootModel root, AbstractObject parent,
			OperationExecutor executor, ContentDesigner editor) {
		AbstractElementObject result = null;
		// Read before the type dispatch; for a Table these are the rows, which are placed between
		// the headers and the footers further down.
		ElementList children = element.getChildren();

		// The instanceof chain is tested top to bottom and the first match wins, so when one
		// element type extends another, the subtype's branch must come first to be chosen. An
		// element type with no branch here gets no object and does not appear in the tree.
		if (element instanceof Root) {
			// RootObject takes no parent, matching the null parent passed in from
			// createModelObjectTree.
			result = new RootObject((Root) element, editor);
		} else if (element instanceof RootPart) {
			result = new RootPartObject((RootPart) element, parent, editor);
		} else if (element instanceof Document) {
			result = new DocumentObject((Document) element, parent, editor);
		} else if (element instanceof Section) {
			result = new SectionObject((Section) element, parent, editor);
		} else if (element instanceof AttachmentSection) {
			result = new AttachmentSectionObject((AttachmentSection) element, parent, editor);
		} else if (element instanceof Container) {
			result = new ContainerObject((Container) element, parent, editor);
		} else if (element instanceof OptionalContainer) {
			result = new OptionalContainerObject((OptionalContainer) element, parent, editor);
		} else if (element instanceof StaticContainer) {
			result = new StaticContainerObject((StaticContainer) element, parent, editor);
		} else if (element instanceof Par) {
			result = new ParObject((Par) element, parent, editor);
		} else if (element instanceof Span) {
			result = new SpanObject((Span) element, parent, editor);

		} else if (element instanceof Table) {
			result = new TableObject((Table) element, parent, editor);
		} else if (element instanceof TableHeader) {
			result = new TableHeaderObject((TableHeader) element, parent, editor);
		} else if (element instanceof TableFooter) {
			result = new TableFooterObject((TableFooter) element, parent, editor);
		} else if (element instanceof Row) {
			result = new TableRowObject((Row) element, parent, editor);
		} else if (element instanceof Cell) {
			result = new TableCellObject((Cell) element, parent, editor);
		} else if (element instanceof Part) {
			// Parts go through createPartObject, which may return a DynamicPartObject instead of a
			// PartObject; the later Part branch checks for that.
			result = createPartObject((Part) element, parent, editor);
		} else if (element instanceof RootPartRef) {
			result = new RootPartRefObject((RootPartRef) element, parent, editor);
		} else if (element instanceof PartRef) {
			// The lock state is asked of the designer page controller at build time and passed
			// into the generic ModelObject wrapper.
			boolean elementLocked = editor.getDesignerPage().getController().isPartLocked((PartRef) element);
			result = new ModelObject<PartRef>((PartRef) element, parent, editor, elementLocked);
		} else if (element instanceof PartSelector) {
			result = new PartSelectorObject((PartSelector) element, parent, editor);
		} else if (element instanceof Image) {
			result = new ImageObject((Image) element, parent, editor);
		} else if (element instanceof Numbering) {
			result = new NumberingObject((Numbering) element, parent, editor);
		} else if (element instanceof Note) {
			result = new NoteObject((Note) element, parent, editor);
		} else if (element instanceof ContainerExtensionDef) {
			result = new ContainerExtensionDefObject((ContainerExtensionDef) element, parent, editor);
		} else if (element instanceof DocumentExtensionDef) {
			result = new DocumentExtensionDefObject((DocumentExtensionDef) element, parent, editor);
		} else if (element instanceof ParExtensionDef) {
			result = new ParExtensionDefObject((ParExtensionDef) element, parent, editor);
		} else if (element instanceof RowExtensionDef) {
			result = new RowExtensionDefObject((RowExtensionDef) element, parent, editor);
		} else if (element instanceof SectionExtensionDef) {
			result = new SectionExtensionDefObject((SectionExtensionDef) element, parent, editor);
		} else if (element instanceof TableExtensionDef) {
			result = new TableExtensionDefObject((TableExtensionDef) element, parent, editor);
		} else if (element instanceof Translation) {
			result = new TranslationObject((Translation) element, parent, editor);
		} else if (element instanceof Column) {
			result = new ColumnObject((Column) element, parent, editor);
		} else if (element instanceof PDFRadioGroup) {
			result = new PDFRadioGroupObject((PDFRadioGroup) element, parent, editor);
		} else if (element instanceof PDFFormEvents) {
			result = new PDFFormEventsObject((PDFFormEvents) element, parent, editor);
		} else if (element instanceof FootnoteContainer) {
			result = new FootnoteContainerObject((FootnoteContainer) element, parent, editor);
		} else if (element instanceof EndnoteContainer) {
			result = new EndnoteContainerObject((EndnoteContainer) element, parent, editor);
		}
		// Everything below depends on having a wrapper; for a null result the element's
		// annotations, comments and children are all skipped.
		if (result != null) {
			if (element instanceof AnnotatedElement) {
				Annotations annotations = ((AnnotatedElement) element).getAnnotations();
				if (annotations != null) {
					// Annotations are added before comments, so the annotations node comes first
					// among the result's children.
					createAnnotationsObject(annotations, (AnnotatedElement) element, result, editor);
				}
			}
			// display comments for all of the elements by default
			if (element instanceof AbstractElement) {
				for (Comment c : ((AbstractElement<?, ?, ?>) element).getComments()) {
					CommentObject commentObject = new CommentObject(c, result, editor);
					commentObject.setOperationExecutor(executor);
					result.addChild(commentObject);
				}
			}

			// The executor is set on the result after its comments are attached but before any
			// structural children are built.
			result.setOperationExecutor(executor);
			// The second dispatch chooses which child lists to walk; like the first, it takes the
			// first matching type, so only one branch runs per element.
			if (element instanceof Table) {
				// columns and headers
				if (!((Table) element).getColumns().isEmpty()) {
					ElementList<Column> columns = ((Table) element).getColumns();
					addChildren(root, executor, editor, result, columns);
				}
				if (!((Table) element).getHeaders().isEmpty()) {
					DefaultElementList<TableHeader> headers = ((Table) element).getHeaders();
					addChildren(root, executor, editor, result, headers);
				}
				// rows
				addChildren(root, executor, editor, result, children);
				// footers
				if (!((Table) element).getFooters().isEmpty()) {
					DefaultElementList<TableFooter> footers = ((Table) element).getFooters();
					addChildren(root, executor, editor, result, footers);
				}
			} else if (element instanceof Part) {
				// create UI Contribution
				createUIContributionObjectTree((Part) element, root, result, executor, editor);
				// referenced content
				if (result instanceof DynamicPartObject) {
					handleReferencedModelObject(result, editor.getFilePartRefMap());
				}
				addChildren(root, executor, editor, result, children);
			} else if (element instanceof Par) {
				// Para have also spanItems --> addChildren is necessary
				addChildren(root, executor, editor, result, children);
				Par par = (Par) element;
				ItemList<Translation> translations = par.getTranslations();
				if (!translations.isEmpty()) {
					createTranslationObjectsTree(root, executor, editor, result, translations);
				}
			} else if (element instanceof Span) {
				// A Span's content comes from its span items rather than from getChildren, so
				// addChildren, and with it the output settings checks, is not run for spans.
				createSpanItemObjects(root, (Span) element, result, executor, editor);
			} else if (element instanceof Section) {
				// Footnote and endnote containers are placed before the section's regular
				// children; each is skipped when the section has none.
				FootnoteContainer footnoteContainer = ((Section) element).getFootnoteContainer();
				if (footnoteContainer != null) {
					addChild(root, executor, editor, result, (Element) footnoteContainer);
				}
				EndnoteContainer endnoteContainer = ((Section) element).getEndnoteContainer();
				if (endnoteContainer != null) {
					addChild(root, executor, editor, result, (Element) endnoteContainer);
				}
				addChildren(root, executor, editor, result, children);
			} else if (element instanceof PartRef) {
				// When the wrapper reports a referenced file, this PartRef is appended to that
				// file's list in the editor's map before the reference's own children are built.
				handleReferencedModelObject(result, editor.getFilePartRefMap());
				addChildren(root, executor, editor, result, children);
			} else if (element instanceof ExtensionDef && result instanceof ExtensionDefObject) {
				// The template context is looked up from the global ContextRegistry; when it is
				// absent or inactive, extension definitions get their children like any other
				// element.
				ModelEditingTemplateContext modelEditingTemplateContext = ContextRegistry.getInstance()
						.get(ModelEditingTemplateContext.class);
				if (modelEditingTemplateContext != null && modelEditingTemplateContext.isActive()) {
					ExtensionDefObject extensionDefObject = (ExtensionDefObject) result;
					ExtensionDef extensionDef = extensionDefObject.getElement();
					Extension firstOriginalExtension = extensionDef.getFirstOriginalExtension();
					// prefer the original extension over the current one
					Extension extension = firstOriginalExtension != null ? firstOriginalExtension
							: extensionDef.getExtension();
					// Example: with an active context, if the chosen extension sits directly under
					// the PartRef being edited as a template, the definition object is returned
					// with no children. It is also returned childless when neither an original nor
					// a current extension exists.
					if (extension == null || extension.getParent().equals(modelEditingTemplateContext.getModelEditingTargetPartRef())) {
						return result;
					}
				}
				addChildren(root, executor, editor, result, children);
			} else {
				addChildren(root, executor, editor, result, children);
			}
		}
		return result;
	}

	/**
	 * Maintains the editor's map from a referenced file to the PartRefs that point at it. For a
	 * ModelObject the PartRef is its own element; for a DynamicPartObject it is the parent of the
	 * wrapped Part. Other wrapper types, or a null referenced file, leave the map unchanged.
	 */
	private static void handleReferencedModelObject(AbstractElementObject result, Map<IFile, List<PartRef>> filePartRefMap) {
		// there was a referenced files so update referencedFiles map
		IFile referencedFile = null;
		PartRef partRef = null;
		if (result instanceof ModelObject) {
			referencedFile = ((ModelObject) result).getReferencedFile();
			partRef = (PartRef) ((ModelObject) result).getElement();
		} else if (result instanceof DynamicPartObject) {
			referencedFile = ((DynamicPartObject) result).getReferencedFile();
			partRef = (PartRef) result.getElement().getParent();
		}

		if (referencedFile != null) {
			List<PartRef> valueList = filePartRefMap.get(referencedFile);
			// The list for a file is created on first use; later calls append, so the same PartRef
			// recorded twice appears twice.
			if (valueList == null) {
				valueList = new ArrayList<>();
				filePartRefMap.put(referencedFile, valueList);
			}
			valueList.add(partRef);
		}
	}

	/**
	 * Wraps all translations of a paragraph in one TranslationItemsObject attached to result. Each
	 * translation is then built through createModelObject with that container as parent, so each
	 * gets its own annotations, comments and children.
	 */
	protected static void createTranslationObjectsTree(RootModel root, OperationExecutor executor, ContentDesigner editor,
			AbstractElementObject result, ItemList<Translation> translations) {
		TranslationItemsObject translationsObject = new TranslationItemsObject(translations, result, editor);
		result.addChild(translationsObject);
		translations.forEach(t -> {
			AbstractElementObject translationObject = createModelObject((Element) t, root, translationsObject, executor,
					editor);
			translationsObject.addChild(translationObject);
		});
	}

	/**
	 * Creates the Object related to the given Part, which can be one of the following:
	 * <ul>
	 * <li>PartObject - a basic part object with simple label</li>
	 * <li>DynamicPartObject - a part object to display parts that are based on referenced files referenced by a PartRef. These
	 * objects display the label of the referenced file and serve as parent to child object elements of that referenced file</li>
	 * </ul>
	 * 
	 * @param element
	 *            The Part of the TONIC model to get the object for
	 * @param parent
	 *            The parent object, for which to create the child
	 * @param editor
	 *            The ContentDesigner instance, used as context for the object
	 * @return The newly created object instances for the given Part
	 */
	protected static AbstractElementObject createPartObject(Part element, AbstractObject parent, ContentDesigner editor) {
		// Only a Part directly under a PartRef whose data URI is set can become dynamic. Any other
		// Part, including one whose index is not found or whose reference has no children, becomes
		// a plain PartObject.
		if (element.getParent() instanceof PartRef) {
			PartRef partRef = (PartRef) element.getParent();
			if (DataUri.hasUriSet(partRef.getDataUri())) {
				// -> dynamic part
				ElementList<? extends Part> dynamicParts = partRef.getChildren();
				if (!dynamicParts.isEmpty()) {
					// The part's position within the reference's child list selects the entry from
					// dynamicParts. For example, a Part that is the third child gives index 2 and
					// dynamicParts.get(2). An index of -1 means the element is not among the
					// children and falls through to PartObject.
					int index = partRef.getChildElementIndex((Element) element);
					if (index >= 0) {
						Part part = (Part) dynamicParts.get(index);
						// The lock state is computed for the original element, while the
						// DynamicPartObject wraps the part taken from the list.
						boolean elementLocked = editor.getDesignerPage().getController().isPartLocked(element);
						return new DynamicPartObject(part, parent, editor, elementLocked);
					}
				}
			}
		}
		return new PartObject(element, parent, editor);
	}

	/**
	 * Walks the items of a span-like parent in order and attaches one object per recognised item
	 * to parent. It recurses into items that themselves hold span items or inline labels. Items of
	 * unrecognised types are skipped along with anything nested in them.
	 */
	private static void createSpanItemObjects(RootModel root, SpanItemParent element, AbstractObject parent,
			OperationExecutor executor, ContentDesigner editor) {
		for (SpanItem item : element.getItems()) {
			AbstractObject result = null;
			// in case of Marker -> only Marker object
			if (item instanceof Marker) {
				result = new MarkerObject((Marker) item, parent, editor);
			} else if (item instanceof MarkerRef) {
				result = new MarkerRefObject((MarkerRef) item, parent, editor);
			} else if (item instanceof MarkerPageRef) {
				result = new MarkerPageRefObject((MarkerPageRef) item, parent, editor);
			} else if (item instanceof MarkerNumberingRef) {
				result = new MarkerNumberingRefObject((MarkerNumberingRef) item, parent, editor);
			} else if (item instanceof InlineField) {
				result = new InlineFieldObject((InlineField) item, parent, editor);
			} else if (item instanceof InlinePushButton) {
				result = new InlinePushButtonObject((InlinePushButton) item, parent, editor);
			} else if (item instanceof InlineRadioButton) {
				result = new InlineRadioButtonObject((InlineRadioButton) item, parent, editor);
			} else if (item instanceof InlineSignature) {
				result = new InlineSignatureObject((InlineSignature) item, parent, editor);
			} else if (item instanceof Text) {
				// When a Span has exactly one item and it is Text, no Text node is shown. With
				// only that one item in the loop, returning here just ends the walk. Text under a
				// non-Span parent, or in a Span with several items, is shown.
				if (element instanceof Span && ((Span) element).getItemCount() == 1) {
					// nothing to do, because Text element must be hidden
					return;
				}
				result = new TextObject((Text) item, parent, editor);
			} else if (item instanceof PageCount) {
				result = new PageCountObject((PageCount) item, parent, editor);
			} else if (item instanceof PageNumber) {
				result = new PageNumberObject((PageNumber) item, parent, editor);
			} else if (item instanceof InlineImage) {
				result = new InlineImageObject((InlineImage) item, parent, editor);
			} else if (item instanceof Data) {
				result = new DataObject((Data) item, parent, editor);
			} else if (item instanceof NoteRef) {
				result = new NoteRefObject((NoteRef) item, parent, editor);
			}
			if (result != null) {
				// Unlike in createModelObject, span item objects get no annotation or comment
				// children here.
				result.setOperationExecutor(executor);
				parent.addChild(result);
				// check also children
				if (item instanceof SpanItemParent) {
					createSpanItemObjects(root, (SpanItemParent) item, result, executor, editor);
				} else if (item instanceof InlineLabelParent) {
					createInlineLabelObject(root, (InlineLabelParent) item, result, executor, editor);
				}
			}
		}
	}

	/**
	 * Each label container gets its comments first and is then attached to parent. Its element
	 * children are built through addChildren and thus through createModelObject, so a label can
	 * hold any element type the main dispatch recognises.
	 */
	private static void createInlineLabelObject(RootModel root, InlineLabelParent element, AbstractObject parent,
			OperationExecutor executor, ContentDesigner editor) {
		for (InlineLabelContainer item : element.getChildren()) {
			AbstractElementObject result = new InlineLabelContainerObject(item, parent, editor);
			for (Comment c : item.getComments()) {
				CommentObject commentObject = new CommentObject(c, result, editor);
				commentObject.setOperationExecutor(executor);
				result.addChild(commentObject);
			}
			parent.addChild(result);
			// show also the content of label container
			addChildren(root, executor, editor, result, item.getChildren());
			// The executor is applied to the container only after its comments and children have
			// been built.
			result.setOperationExecutor(executor);

		}
	}

	/**
	 * Every element child list goes through here, so output settings nodes are added to result
	 * ahead of its element children. children may be null, in which case only the output settings
	 * checks run. Any child that createModelObject cannot wrap is dropped by addChild.
	 */
	private static void addChildren(RootModel root, OperationExecutor executor, ContentDesigner editor,
			AbstractElementObject result, ElementList children) {
		checkOutputSettingsRefChild(result, editor, executor);
		checkNotAbstractPartChildren(result, editor, executor);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				addChild(root, executor, editor, result, (Element) children.get(i));
			}
		}
	}

	/**
	 * When the wrapped element holds an OutputSettingsRef, adds a reference node and lists under
	 * it the targets of the settings it points to. The node is attached to parent before its
	 * targets are added.
	 */
	private static void checkOutputSettingsRefChild(AbstractElementObject parent, ContentDesigner editor,
			OperationExecutor executor) {
		if (parent.getElement() instanceof OutputSettingsHolder) {
			OutputSettingsRef outputSettingsRef = ((OutputSettingsHolder) parent.getElement()).getOutputSettingsRef();
			if (outputSettingsRef != null) {
				OutputSettingsRefObject child = new OutputSettingsRefObject(outputSettingsRef, parent, editor);
				child.setOperationExecutor(executor);
				parent.addChild(child);
				addOutputSettingsTargets(child, editor, executor);
			}
		}
	}

	/**
	 * Adds the element's inline OutputSettings, if it is an OutputSettingsHolder and has any, as a
	 * separate child after the reference node.
	 */
	private static void checkNotAbstractPartChildren(AbstractElementObject result, ContentDesigner editor,
			OperationExecutor executor) {
		// add the inline output settings of the element, if any
		if (result.getElement() instanceof OutputSettingsHolder) {
			OutputSettings outputSettings = ((OutputSettingsHolder) result.getElement()).getOutputSettingsInline();
			if (outputSettings != null) {
				addOutputSettingsChild(outputSettings, result, editor, executor);
			}
		}
	}

	/**
	 * Shared by reference and inline nodes: a reference node reads its targets from the settings
	 * it resolves to, an inline node from its own element, and any other parent gets none. A null
	 * settings object or a null target list adds nothing.
	 */
	private static void addOutputSettingsTargets(AbstractObject parent, ContentDesigner editor, OperationExecutor executor) {
		OutputSettings element = null;
		if (parent instanceof OutputSettingsRefObject) {
			element = ((OutputSettingsRefObject) parent).getReferencedOutputSettings();
		} else if (parent instanceof OutputSettingsObject) {
			element = ((OutputSettingsObject) parent).getElement();
		} else {
			return;
		}
		if (element != null) {
			List<Target> targets = element.getTargets();
			if (targets != null) {
				for (Target target : targets) {
					TargetObject targetObject = new TargetObject(target, parent, editor);
					targetObject.setOperationExecutor(executor);
					parent.addChild(targetObject);
				}
			}
		}
	}

	private static void addOutputSettingsChild(OutputSettings element, AbstractObject parent, ContentDesigner editor,
			OperationExecutor executor) {
		// Targets are added to the new node before it is attached to parent, the reverse of the
		// order used in checkOutputSettingsRefChild.
		OutputSettingsObject child = new OutputSettingsObject(element, parent, editor);
		child.setOperationExecutor(executor);
		addOutputSettingsTargets(child, editor, executor);
		parent.addChild(child);
	}

	/**
	 * Builds one child subtree and attaches it. A null from createModelObject means the element
	 * type is unrecognised, and nothing is added. The footer parameter receives any element, not
	 * only footers.
	 */
	private static void addChild(RootModel root, OperationExecutor executor, ContentDesigner editor, AbstractElementObject result,
			Element footer) {
		AbstractObject model = createModelObject(footer, root, result, executor, editor);
		if (model != null) {
			result.addChild(model);
		}
	}

	/**
	 * Creates UI Contribution related objects for the given Part
	 *
	 * @param part
	 *            The Part of the TONIC model to get the object for
	 * @param root
	 *            The root model holding the UI contributions
	 * @param parent
	 *            The parent object, for which to create the child
	 * @param executor
	 *            The operation executor set on the created objects
	 * @param editor
	 *            The ContentDesigner instance, used as context for the object
	 * @return The newly created object instances for the given Part
	 */
	private static AbstractObject createUIContributionObjectTree(Part part, RootModel root, AbstractElementObject parent,
			OperationExecutor executor, ContentDesigner editor) {
		// The root model keeps the UI contribution trees under UICONTRIBUTIONROOTS. Only the first
		// whose part equals this part is built, and null is returned when the list is missing or
		// no entry matches.
		@SuppressWarnings("unchecked")
		List<UIContributionModel> list = (List<UIContributionModel>) root.get(RootProperties.UICONTRIBUTIONROOTS);
		if (list != null) {
			for (UIContributionModel uicm : list) {
				if (part.equals(uicm.getPart())) {
					AbstractObject uiContributionObject = createUIContributionModelObject(uicm, parent, executor, editor);
					if (uiContributionObject != null) {
						parent.addChild(uiContributionObject);
					}
					return uiContributionObject;
				}
			}
		}
		return null;
	}

	/**
	 * Recursively turns a UI contribution model and its nested models into display objects. Child
	 * models are first gathered into items and then built in that order, each attached to result.
	 * A type not listed here yields null, which callers drop, and none of its children are
	 * visited; a FieldModel has no nested items.
	 */
	@SuppressWarnings("unchecked")
	private static AbstractObject createUIContributionModelObject(Object element, AbstractObject parent,
			OperationExecutor executor, ContentDesigner editor) {
		AbstractObject result = null;
		List<BasicModel> items = new ArrayList<>();
		if (element instanceof UIContributionModel) {
			result = new UIContributionObject<UIContributionModel>((UIContributionModel) element, parent, editor);
			// Input area contributions are gathered before guide contributions, so they come first
			// among the children.
			for (BasicModel item : (List<? extends BasicModel>) ((UIContributionModel) element)
					.get(UIContributionProperties.INPUTAREACONTRIBUTIONS)) {
				items.add(item);
			}
			for (BasicModel item : (List<? extends BasicModel>) ((UIContributionModel) element)
					.get(UIContributionProperties.GUIDECONTRIBUTIONS)) {
				items.add(item);
			}
		} else if (element instanceof GroupModel) {
			result = new GroupObject((GroupModel) element, parent, editor);
			for (BasicModel item : (List<? extends BasicModel>) ((GroupModel) element).get(GroupProperties.INPUTAREACONTRIBUTIONS)) {
				items.add(item);
			}
		} else if (element instanceof FieldModel) {
			result = new FieldObject((FieldModel) element, parent, editor);
		} else if (element instanceof ContentLinkModel) {
			result = new ContentLinkObject((ContentLinkModel) element, parent, editor);
			for (BasicModel item : (List<? extends BasicModel>) ((ContentLinkModel) element)
					.get(GuideContributionProperties.GUIDECONTRIBUTIONS)) {
				items.add(item);
			}
		} else if (element instanceof GuideFolderModel) {
			result = new GuideFolderObject((GuideFolderModel) element, parent, editor);
			for (BasicModel item : (List<? extends BasicModel>) ((GuideFolderModel) element)
					.get(GuideContributionProperties.GUIDECONTRIBUTIONS)) {
				items.add(item);
			}
		} else if (element instanceof ActionLinkModel) {
			result = new ActionLinkObject((ActionLinkModel) element, parent, editor);
			for (BasicModel item : (List<? extends BasicModel>) ((ActionLinkModel) element)
					.get(GuideContributionProperties.GUIDECONTRIBUTIONS)) {
				items.add(item);
			}
		}

		if (result != null) {
			result.setOperationExecutor(executor);
		}
		// Child objects are built with result as their parent and attached only when non-null.
		if (result != null && !items.isEmpty()) {
			for (BasicModel iacm : items) {
				AbstractObject child = createUIContributionModelObject(iacm, result, executor, editor);
				if (child != null) {
					result.addChild(child);
				}
			}
		}
		return result;
	}

	/**
	 * Adds one AnnotationsObject under parent, then its start and end entries beneath it. Each
	 * annotation object is given the annotated element alongside its display parent.
	 */
	private static void createAnnotationsObject(Annotations annotations, AnnotatedElement annotatedElement,
			AbstractObject parent, ContentDesigner editor) {
		AnnotationsObject annotationsObject = new AnnotationsObject<>(annotations, annotatedElement, parent,
				editor);
		parent.addChild(annotationsObject);
		addAnnotations(annotations, annotatedElement, annotationsObject, editor);
	}

	private static void addAnnotations(Annotations annotations, AnnotatedElement annotatedElement, AnnotationsObject parent,
			ContentDesigner editor) {
		if (annotations != null) {
			List<Annotation> annotationsList = annotations.getAnnotations();
			for (Annotation annotation : annotationsList) {
				AnnotationObject annotationObject = null;
				// The two checks are separate ifs rather than an else-if chain; an annotation of
				// neither kind yields no object and is skipped. Start markers carry message
				// threads, while end markers get none.
				if (annotation instanceof AnnotationStart) {
					annotationObject = new AnnotationStartObject((AnnotationStart) annotation, annotatedElement, parent, editor);
					// add also messages
					addMessages((AnnotationStart) annotation, annotatedElement, (AnnotationStartObject) annotationObject, editor);
				}
				if (annotation instanceof AnnotationEnd) {
					annotationObject = new AnnotationEndObject((AnnotationEnd) annotation, annotatedElement, parent, editor);
				}
				if (annotationObject != null) {
					parent.addChild(annotationObject);
				}
			}
		}
	}

	/**
	 * Builds one MessageObject per message, with its replies already attached, and then adds it to
	 * parent. Together with addReplies this recurses through nested reply threads until a message
	 * has no Replies object; the Replies are passed back in as a MessagesHolder.
	 */
	private static void addMessages(MessagesHolder messagesHolder, AnnotatedElement annotatedElement, MessagesHolderObject parent,
			ContentDesigner editor) {
		List<Message> messages = messagesHolder.getMessages();
		for (Message message : messages) {
			MessageObject messageObject = new MessageObject(message, annotatedElement, parent, editor);
			// Replies are added before the message object is attached, so each message node is
			// complete when it joins the tree.
			addReplies(message, annotatedElement, messageObject, editor);
			((AbstractObject) parent).addChild(messageObject);
		}
	}

	private static void addReplies(Message message, AnnotatedElement annotatedElement, MessageObject parent,
			ContentDesigner editor) {
		// A null Replies ends the recursion for this message.
		Replies replies = message.getReplies();
		if (replies != null) {
			RepliesObject repliesObject = new RepliesObject(replies, annotatedElement, parent, editor);
			addMessages(replies, annotatedElement, repliesObject, editor);
			parent.addChild(repliesObject);
		}
	}
}
