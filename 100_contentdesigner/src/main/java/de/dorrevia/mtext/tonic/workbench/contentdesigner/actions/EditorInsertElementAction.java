/*
 * Inserts one kind of content at the caret of the content designer. What is inserted depends on
 * the action code given at construction and, for element, inline-field and data-node inserts, on
 * the class held in mElementClass. run() works inside a busy indicator. It first resolves the
 * language of the current element, falling back to the document language. It then either opens a
 * dialog (data, table, data-node inline field, comb field) or builds one instance through
 * getBuiltInstance and passes it to the controller's insert. An OperationFailedException thrown
 * inside that work is shown to the user as an error message and is not propagated.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.InsertCombFieldDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.InsertDataNodeInlineFieldDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewStyleHelper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * <p>Action for inserts.</p>
 */
public class EditorInsertElementAction extends AbstractEditorInsertElementAction {

  /**
   * Class of the content to insert. It also picks InlineField versus InlineRadioButton for
   * data-node fields, and it becomes the only allowed model when it is a PartRef type.
   */
  private Class mElementClass;

  /**
   * Constructor
   *
   * @param elementClass element class to insert
   * @param label label for action
   * @param contentDesigner The content designer.
   * @param code Action code.
   */
  public EditorInsertElementAction(Class elementClass, String label, ContentDesigner contentDesigner, InsertActionCode code) {
    super(label, contentDesigner, code);

    mElementClass = elementClass;
  }

  /**
   * Returns a one-entry list holding mElementClass only when that class is PartRef or a subtype of
   * it. For any other class the list is empty.
   */
  @Override
  protected List<Class> getAllowedModels() {
    // limit to match class (part ref)
    List<Class> allowedModels = new ArrayList<Class>();
    if(PartRef.class.isAssignableFrom(mElementClass))
      allowedModels.add(mElementClass);
    return allowedModels;
  }
  
  @Override
  public void run() {
    // handle insertElement in BusyIndicator
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

      @Override
      public void run() {
        final InsertActionHelper insertActionHelper = getInsertActionHelper();
        try {

          // check current language
          final ContentDesignerController controller = getController();
          // The element's own language inside the current instance wins; null means none was
          // found, so the document language is used instead.
          Language language = ElementFinder.getElementLanguage(controller.getCurrentElement(), controller
              .getCurrentInstance());

          if(language == null) {
            language = controller.getDocumentLanguage();
          }

          // Action codes not listed here do nothing.
          switch(mCode) {
            case INSERT_DATA:
              // The helper handles the whole data insertion, including its dialog.
              insertActionHelper.showDataInsertionDialog();

              // ready
              break;
            case INSERT_TABLE:
              // Table creation goes through the controller's dialog, with the current caret
              // position as the insert target.
              controller.showDialog(DialogCode.INSERT_TABLE, controller.getCaretPosition());

              // ready
              break;
            case INSERT_ELEMENT:
            case INSERT_INLINE_FIELD: {
              // insert element
              Object instance;
              // Only the exact NoteRef class takes this path. The list handed to insert holds, in
              // order, the reference, a superscript span built around that same reference, and a
              // newly built Note.
              if(NoteRef.class.equals(mElementClass)) {
                instance = new ArrayList();
                NoteRef noteRef = (NoteRef)getBuiltInstance(mElementClass, controller, insertActionHelper);
                ((List)instance).add(noteRef);
                ((List)instance).add(getSpanBuilderInstance(noteRef));
                ((List)instance).add(getBuiltInstance(Note.class, controller, insertActionHelper));
              } else {
                // May be null when getBuiltInstance finds no builder or setupBuilder returns
                // false.
                instance = getBuiltInstance(mElementClass, controller, insertActionHelper);
              }
              controller.insert(instance);
            }
              break;
            // One dialog lets the user pick data nodes. Each chosen node contributes an optional
            // description text followed by a field, and all of them are inserted together at the
            // end.
            case INSERT_INLINE_DATANODE_FIELD: {
              List<SpanItem> instances = new ArrayList<SpanItem>();
              DataNodeDialogObjectContainer dialogObjectContainer = ContentDesignerUtils.createDialogObjectContainer(
                  getContentDesigner(), false);
              InsertDataNodeInlineFieldDialog dialog = new InsertDataNodeInlineFieldDialog(insertActionHelper.getShell(),
                  dialogObjectContainer, DataNodeDialogObjectFilter.createNotMultipleDataNodeFilter(), true, language);
              // Cancelling leaves the case without inserting anything. Otherwise every result is
              // taken as a data-node string.
              if(dialog.open() != InsertDataNodeInlineFieldDialog.CANCEL) {
                for(Object object : dialog.getResult()) {
                  String dataNode = (String)object;
                  AbstractPartInstance currentInstance = controller.getCurrentInstance();

                  Element part = (Element)controller.getCurrentExtensionDefinition();
                  if(part == null) {
                    part = (Element)currentInstance.getPart();
                  }

                  // The description is added before every field, so two chosen nodes with a
                  // description give text, field, text, field.
                  if(dialog.getInsertDescTextBeforeField() != null) {
                    Text.Builder textBuilder = Text.builder(null);
                    textBuilder.setText(dialog.getInsertDescTextBeforeField());
                    instances.add((SpanItem)textBuilder.build());
                  }

                  AbstractInlineField field = null;
                  // Only the exact InlineField class yields an InlineField; any other class in
                  // this case produces an InlineRadioButton.
                  if(mElementClass.equals(InlineField.class)) {
                    InlineField.Builder builder = InlineField.builder(null);
                    builder.setDataNode(dataNode);
                    field = (AbstractInlineField)builder.build();
                  } else {
                    InlineRadioButton.Builder builder = InlineRadioButton.builder(null);
                    builder.setDataNode(dataNode);
                    field = (AbstractInlineField)builder.build();
                  }

                  // The dialog adds its label settings to the field before the field is queued.
                  dialog.appendInlineFieldLabelResult(field);
                  instances.add(field);
                }
              } else {
                break;
              }
              // A single insert call for the whole list keeps the texts and fields in the order
              // they were built.
              controller.insert(instances);
              break;
            }
            // Collects the named inline-field styles that have comb type COMB and passes them to
            // the comb dialog. The styles come from the root part's default styles and from the
            // named styles of the element at the caret.
            case INSERT_INLINE_COMB_FIELD: {
              List<SpanItem> instances = new ArrayList<SpanItem>();
              DataNodeDialogObjectContainer dialogObjectContainer = ContentDesignerUtils.createDialogObjectContainer(
                  getContentDesigner(), false);
              // The document's parent is cast to RootPart to reach the default style collections.
              Iterable<StyleCollection> defaultStyles = ((RootPart)controller.getDocument().getParent()).getDefaultStyles();

              TreePosition currentCaretTreePosition = getController().getCaretPosition();
              Element currentElement = currentCaretTreePosition.resolve((Element)getController().getDocument());
              List<Style> currentElementFieldStyles = StyleViewStyleHelper.getNamedStyles((AbstractElement)currentElement,
                  InlineFieldStyle.class, null);

              List<StyleCollection> availableStyles = new ArrayList<StyleCollection>();
              availableStyles.addAll(StreamSupport.stream(defaultStyles.spliterator(), false).collect(Collectors.toList()));
              // The caret element's styles are wrapped in their own collection and appended last,
              // so the default styles are listed first.
              availableStyles.add(new StyleCollection(currentElementFieldStyles));

              List<InlineFieldStyle> currentFieldStyles = new ArrayList<InlineFieldStyle>();
              for(StyleCollection styleCollection : availableStyles) {
                List<InlineFieldStyle> fieldStyle = styleCollection.getNamedStyles(InlineFieldStyle.class);
                for(InlineFieldStyle style : fieldStyle) {
                  // A style already collected (by equals) is skipped, so a style found both in the
                  // defaults and on the element appears only once.
                  if(CombType.COMB.equals(style.getComb()) && !currentFieldStyles.contains(style)) {
                    currentFieldStyles.add(style);
                  }
                }
              }

              InsertCombFieldDialog dialog = new InsertCombFieldDialog(insertActionHelper.getShell(), dialogObjectContainer,
                  currentFieldStyles, controller, language);
              // Cancelling leaves without inserting; otherwise the dialog's field is queued,
              // optionally preceded by a description text.
              if(dialog.open() != InsertCombFieldDialog.CANCEL) {
                InlineField field = dialog.getResult();

                if(dialog.getInsertDescTextBeforeField() != null) {
                  Text.Builder textBuilder = Text.builder(null);
                  textBuilder.setText(dialog.getInsertDescTextBeforeField());
                  instances.add((SpanItem)textBuilder.build());
                }

                instances.add(field);
              } else {
                break;
              }
              controller.insert(instances);
              break;
            }
          }
        } catch(OperationFailedException e) {
          // Building or inserting failed; the user gets a localized error dialog instead of an
          // exception.
          CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
              Messages.getString("InsertElementAction.error"));
        }
      }

    });
  }

  /**
   * Builds a span styled with only the SUPERSCRIPT font style and adds the note reference as its
   * child.
   */
  private Span getSpanBuilderInstance(NoteRef noteRef) throws OperationFailedException {
    Span.Builder builder = Span.builder(null);
    builder.setStyle((Style)SpanStyle.builder().setFontStyle(new FontStyleValue(new FontStyle[] {FontStyle.SUPERSCRIPT})).build());
    Span span = (Span)builder.build();
    span.add(noteRef);
    return span;
  }

  /**
   * Picks a builder by type: element builders for AbstractElement subtypes, span-item builders for
   * AbstractSpanItem subtypes, and none otherwise. It returns null when there is no builder or
   * setupBuilder returns false. setupBuilder receives the span at the caret and the current
   * instance.
   */
  private Object getBuiltInstance(Class mClass, ContentDesignerController controller, InsertActionHelper insertActionHelper)
      throws OperationFailedException {
    Builder builder = null;
    if(AbstractElement.class.isAssignableFrom(mClass)) {
      builder = (Builder)ContentDesignerDOMUtils.createElementBuilder(mClass);
    } else if(AbstractSpanItem.class.isAssignableFrom(mClass)) {
      builder = (Builder)ContentDesignerDOMUtils.createSpanItemBuilder(mClass);
    }

    if(builder != null && insertActionHelper.setupBuilder(builder, null, controller.getSpanAtCaretPosition(), controller
        .getCurrentInstance())) {
      Object newInstance = null;
      builder.build();
      // The instance is read from the builder after build() rather than from build()'s return
      // value.
      newInstance = builder.getBuiltInstance();

      // Every built Element except a Table gets its children added by the helper.
      if(newInstance instanceof Element && !(newInstance instanceof Table)) {
        insertActionHelper.addChildren((Element)newInstance);
      }

      return newInstance;
    }

    return null;
  }

  /**
   * Returns the element class.
   * 
   * @return Element class.
   */
  public Class<? extends Object> getElementClass() {
    return this.mElementClass;
  }
}
