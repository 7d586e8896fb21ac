/*
 * Prepares element builders before the content designer inserts them. Values that need the user
 * are collected through workspace file, data URI and data node dialogs, and other values are
 * derived from the document, such as ids, marker names, placeholders and note ids. setupBuilder
 * looks at the first builder of a list and sends it to a type-specific setup, which returns false
 * when the user cancels so the caller can skip building. Part reference builders are built here
 * inside pushed parent contexts and a ParentContext, all popped in finally blocks. A model chosen
 * through createModelBuilders or createModelBuilder is held in mModelResourceName so the part ref
 * setup skips its own dialog, and buildPartRef consumes it. The helper also seeds new spans,
 * paragraphs, containers, cells and tables with default children, and gathers data node
 * definitions from enclosing parts.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.NumberingOperator;
import de.dorrevia.mtext.tonic.dom.element.PartRefContextHelper;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.SpanInfo;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.WorkspaceFileOrDataUriDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.WorkspaceFileOrDataUriDialog.ResultData;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.InsertDataNodeInlineFieldDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner.ElementClassDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DataNodeInsertDataDialog;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Shell;

/**
 * Keeps mutable state between calls: the pending model resource name and the note id pair. Both
 * only work as intended when the same instance handles consecutive inserts.
 */
public class InsertActionHelper {

  private final static String INSERT_IMAGE_SETTINGS_PREFIX = "InsertImage";

  /**
   * Inline data given to every new barcode image instead of asking for an image file. The string
   * is built from concatenated literals into a single XML fragment.
   */
  private static String DEFAULT_BARCODE_DATA =
      new String("<Barcode>\n<Code>CODE128</Code>\n<Input>123456789" + "</Input>\n<TilesizeX>1</TilesizeX>" + "\n<TilesizeY>30</TilesizeY>\n" + "</Barcode>");

  // The content designer that is required by this action helper
  private ContentDesigner mContentDesigner;

  // The current editor shell in which dialogs are to be opened
  private Shell mShell;

  // The list of all allowed model classes
  private List<Class> mAllowedModelClasses;

  // The resource name of the model to be included, after selection in the
  // "Insert Model" dialog in the method createModelBuilders
  private String mModelResourceName;

  // The id of the current note array -- it changes after every two
  // insert note references
  private String mNoteId;

  // Flag for generating new note id
  private boolean mIdUsed = true;

  /**
   * The allowed model classes are consulted by the model dialog filter through contains(). A null
   * list would therefore fail as soon as a file passes the resource type check.
   */
  public InsertActionHelper(ContentDesigner contentDesigner, Shell shell, List<Class> allowedModelClasses) {
    mContentDesigner = contentDesigner;
    mShell = shell;
    mAllowedModelClasses = allowedModelClasses;
  }

  /**
   * Restricts both the model file dialogs and the resource name lookup in
   * internalCreateModelBuilder to the model resource type.
   */
  private static final WorkbenchResourceType[] ALLOWED_RESOURCE_TYPES = new WorkbenchResourceType[] {
  WorkbenchResourceType.TONIC_MODEL };

  /**
   * Asks the user to select one more models and creates for each model selected
   * a builder.
   * 
   * @param parent
   *          The parent element to which the builders will be added
   * 
   * @return a list of created builders
   * @throws OperationFailedException
   */
  public List<Builder> createModelBuilders(Element parent) throws OperationFailedException {

    // Get initial dialog settings
    IDialogSettings dialogSettings = DialogUtils.getDialogSettings("InsertImage", getCurrentProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

    // The dialog title
    String dialogTitle = Messages.getString("InsertActionHelper.PartRefBuilder.SelectFileOrDataUri.TITLE");

    // Select the model file
    ResultData resultData = this.selectFileOrDataUri(dialogSettings, this.createModelDialogFilter(), dialogTitle, false, false, false, true);

    // resultData is null when the dialog was not closed with OK. The method then returns null
    // rather than an empty list.
    if (resultData != null) {
      List<Builder> builders = new ArrayList<Builder>();

      // The dialog was opened with file multi-select enabled, so this list may contain several
      // model files.
      List<IFile> files = resultData.getUriFiles();

      // Setup the builders
      if (setupPartRefBuildersFromUriFiles(parent, builders, files)) {
        // The list is returned even when some files mapped to no element class and were skipped.
        // If none of them mapped, the list is empty.
        return builders;
      }
    }

    // Reached on cancel or when the dialog returned no files.
    return null;

  }

  /**
   * Before the builder is created, the file's project is added as a referenced project of the root
   * project, so models from other projects can be resolved. A failure is logged and shown to the
   * user, but builder creation still goes ahead.
   */
  public Builder createModelBuilder(Element parent, IFile file) throws OperationFailedException {
    try {
      WorkspaceResourceUtils.addReferencedFileProject(getRootProject(), file);
    }
    catch (CoreException e) {
      CommonPlugin.logError(getClass(), "Adding new referenced project failed.", e);
      CommonPlugin.errorMessage(this.getClass(), "Error", e.getLocalizedMessage());
    }
    return internalCreateModelBuilder(parent, file);
  }

  /**
   * Maps the file's content type to an element class descriptor and creates a builder of its part
   * ref class. A file with no descriptor yields null.
   */
  private Builder internalCreateModelBuilder(Element parent, IFile file) throws OperationFailedException {
    // Get the class to be instantiated
    ElementClassDescriptor classDesc = ContentDesigner.getClassByContentType(file);
    if (classDesc != null) {

      // Stores the model's resource name relative to the root project. setupBuilder below reaches
      // setupPartRefBuilder for part ref builders, which finds this non-null name and uses it
      // instead of opening a dialog. buildPartRef then clears it again.
      mModelResourceName = PathUtil.getResourceFileName(getRootProject(), file.getFullPath().toString(), Arrays.asList(ALLOWED_RESOURCE_TYPES), true);

      // Create the Builder
      Builder builder = ContentDesignerDOMUtils.createElementBuilder(classDesc.mPartRefClass);

      // The designer page supplies the fallback parent and the current part instance used for
      // building.
      ContentDesignerPage designerPage = mContentDesigner.getDesignerPage();

      // If the parent is not set yet, we try to set it ourselves
      if (parent == null) {
        // Falls back first to the element selected in the controller, then to the document of the
        // root part. This way part ref parameters are always generated against some parent.
        parent = designerPage.getController().getCurrentElement();
        if (parent == null) {
          parent = (Element) designerPage.getRoot().getRootPart().getDocument();
        }
      }

      // Setup the builder
      setupBuilder(builder, parent, null, designerPage.getController().getCurrentInstance());
      // setupBuilder's result is not checked. For a part ref builder the URI path has already
      // built the instance by the time this returns.
      return builder;
    }
    else {
      // Cleared so a name left over from an earlier file cannot be taken by a later part ref
      // setup.
      mModelResourceName = null;
      return null;
    }

  }

  /**
   * Sets up the given builder, i.e. it does to ask the user for the required
   * parameters and sets the retrieved parameters at the given builder. The
   * builder can now be built by calling {@link Builder#build()} to add the
   * instance described by the builder at the parent.
   * <p>
   * Note that only builders who require user input are handled. The respective
   * information is extracted from the editor.
   * </p>
   * 
   * @param builder
   *          The builder to be setup (shall be built with the value <tt>true</tt>
   *          was returned)
   * @param parent
   *          The parent of the instance to be built
   * 
   * @return <tt>true</tt> is returned when the builder has been setup and
   *         <tt>false</tt> when the setup has been canceled by the user
   * 
   * @throws OperationFailedException
   * 
   */
  public boolean setupBuilder(Builder builder, Element parent, Span currentSpan, AbstractPartInstance currentInstance) throws OperationFailedException {

    // For trivial builder create a list and determine it's type
    List<Builder> builders = new ArrayList<Builder>();
    // Wraps the single builder into a one-element list so both overloads share one dispatch.
    builders.add(builder);

    return setupBuilder(parent, currentSpan, currentInstance, builders);
  }

  /**
   * Only the type of the first builder selects the branch. Setups that take the list may read or
   * append further builders. A null or empty list, or a builder type that needs no input, falls
   * through and counts as set up.
   */
  public boolean setupBuilder(Element parent, Span currentSpan, AbstractPartInstance currentInstance, List<Builder> builders) throws OperationFailedException {

    // Check for all supported instances
    if (builders != null && builders.size() > 0) {
      Builder builder = builders.get(0);

      if (builder instanceof AbstractImage.Builder) {
        return setupImageBuilder((AbstractImage.Builder) builder, parent);
      }
      else if (builder instanceof AttachmentSection.Builder) {
        return setupAttachmentBuilder((AttachmentSection.Builder) builder, parent);
      }

      else if (builder instanceof PartRef.Builder) {
        return setupPartRefBuilder(builders, parent, currentInstance);
      }

      else if (builder instanceof MarkerRef.Builder) {
        return setupMarkerRefBuilder((MarkerRef.Builder) builder, currentSpan, currentInstance);
      }

      else if (builder instanceof MarkerPageRef.Builder) {
        return setupMarkerPageRefBuilder((MarkerPageRef.Builder) builder, currentSpan, currentInstance);

      }

      else if (builder instanceof MarkerNumberingRef.Builder) {
        return setupMarkerNumberingRefBuilder((MarkerNumberingRef.Builder) builder, currentSpan, currentInstance);

      }
      else if (builder instanceof Target.Builder) {
        return setupTargetBuilder((Target.Builder) builder, parent);
      }
      else if (builder instanceof NoteRef.Builder) {
        return setupNoteRefBuilder((NoteRef.Builder) builder, currentSpan);
      }
      else if (builder instanceof Note.Builder) {
        return setupNoteBuilder((Note.Builder) builder, currentSpan);
      }
      else if (builder instanceof Numbering.Builder) {
        return setupNumberingBuilder((Numbering.Builder) builder, parent);
      }
      else if (builder instanceof OutputSettingsRef.Builder) {
        return setupOutputSettingsRefBuilder((OutputSettingsRef.Builder) builder, parent);
      }
      else if (builder instanceof ExtensionDef.Builder) {
        return setupExtensionDefBuilder((ExtensionDef.Builder) builder, parent);
      }
      else if (builder instanceof PartSelector.Builder) {
        return setupPartSelectorBuilder((PartSelector.Builder) builder, parent);
      }
      else if (builder instanceof Part.Builder) {
        return setupPartBuilder((Part.Builder) builder, parent);
      }
      else if (builder instanceof InlineLabelContainer.Builder) {
        return setupInlineLabelContainerBuilder((InlineLabelContainer.Builder) builder, parent);
      }

      else if (builder instanceof Data.Builder) {
        return setupSpanItemDataBuilder(builders, parent);
      }

      // InlineField or InlineRadioButton
      else if ((builder instanceof InlineField.Builder) || (builder instanceof InlineRadioButton.Builder)) {
        return setupAbstractInlineFieldBuilder(builders, parent);
      }

    }
    // Builder types not handled above need no input and are reported as ready to build.
    return true;
  }

  /**
   * The id is generated from the parent. A null id makes the setup report false, the same result
   * as a user cancel.
   */
  private boolean setupExtensionDefBuilder(ExtensionDef.Builder builder, Element parent) {
    // Create a new ID for the ExtensionDef
    String newId = ExtensionDef.Builder.generateNewId(parent);
    if (newId != null) {
      builder.setId(newId);
      return true;
    }
    return false;
  }

  /**
   * Lets the user pick an output settings file from the current project. A cancel, an empty
   * selection or a non-file selection yields null and aborts the setup.
   */
  private boolean setupOutputSettingsRefBuilder(OutputSettingsRef.Builder builder, Element parent) {

    // Get initial dialog settings
    IDialogSettings dialogSettings = DialogUtils.getDialogSettings("ChooseOutputSettings", getCurrentProject(),
        ContentDesignerPlugin.getDefault().getDialogSettings());

    String resourceName = this.selectFile(dialogSettings, this.createOutputSettingsDialogFilter(), false);
    if (resourceName == null) {
      return false;
    }

    builder.setUri(resourceName);
    return true;

  }

  /**
   * Numbering ids are generated from the parent without user input, so this setup always succeeds.
   */
  private boolean setupNumberingBuilder(Numbering.Builder builder, Element parent) {

    String id = NumberingOperator.generateNewNumberingID(parent);
    builder.setId(id);
    return true;

  }

  /**
   * The parent must be an OutputSettingsHolder. Any other parent makes this cast throw
   * ClassCastException.
   */
  private boolean setupTargetBuilder(Target.Builder builder, Element parent) {
    builder.setContext(((OutputSettingsHolder) parent).getOutputSettingsInline());
    return true;
  }

  /*
   * Setup for MarkerRef builder.
   */
  private boolean setupMarkerRefBuilder(MarkerRef.Builder builder, Span currentSpan, AbstractPartInstance currentInstance) {
    // Inside a part that has a for-each marker, the reference sums the first occurrence within the
    // loop, and its placeholder is taken from the loop iterations. Otherwise it sums all earlier
    // occurrences in the logical document, and its placeholder comes from the closest marker.
    AbstractPart part = ElementFinder.getParentAbstractPartWithForEachMarker(currentSpan);
    if (part != null) {
      builder.setOperation(MarkerOperation.SUM);
      builder.setOccurrence(MarkerOccurrence.FIRST);
      builder.setScope(MarkerScope.LOOP);

      resolveLoopMarker(builder, currentSpan, currentInstance);

    }
    else {
      builder.setOperation(MarkerOperation.SUM);
      builder.setOccurrence(MarkerOccurrence.ALL_BEFORE);
      builder.setScope(MarkerScope.LOGICALDOCUMENT);

      resolveMarker(builder, currentSpan, currentInstance);

    }
    return true;

  }

  /**
   * The loop case matches MarkerRef. Outside a loop only occurrence PREVIOUS and the logical
   * document scope are set; the operation is left at the builder's default.
   */
  private boolean setupMarkerPageRefBuilder(MarkerPageRef.Builder builder, Span currentSpan, AbstractPartInstance currentInstance) {

    AbstractPart part = ElementFinder.getParentAbstractPartWithForEachMarker(currentSpan);
    if (part != null) {
      builder.setOperation(MarkerOperation.SUM);
      builder.setOccurrence(MarkerOccurrence.FIRST);
      builder.setScope(MarkerScope.LOOP);

      resolveLoopMarker(builder, currentSpan, currentInstance);

    }
    else {
      builder.setOccurrence(MarkerOccurrence.PREVIOUS);
      builder.setScope(MarkerScope.LOGICALDOCUMENT);

      resolveMarker(builder, currentSpan, currentInstance);

    }

    return true;
  }

  /**
   * Occurrence is always FIRST, and only the scope depends on being inside a for-each part. Unlike
   * the other marker refs, the name and placeholder always come from the closest marker, even
   * within a loop.
   */
  private boolean setupMarkerNumberingRefBuilder(MarkerNumberingRef.Builder builder, Span currentSpan, AbstractPartInstance currentInstance) {

    AbstractPart part = ElementFinder.getParentAbstractPartWithForEachMarker(currentSpan);
    MarkerScope scope = (part != null) ? MarkerScope.LOOP : MarkerScope.LOGICALDOCUMENT;

    builder.setOccurrence(MarkerOccurrence.FIRST);
    builder.setScope(scope);

    resolveMarker(builder, currentSpan, currentInstance);

    return true;
  }

  /**
   * A selector nested directly in another selector is marked as not being the default choice.
   */
  private boolean setupPartSelectorBuilder(PartSelector.Builder builder, Element parent) {
    builder.setConstraint(PartSelectorConstraint.ANY_OF);
    if (parent != null && parent instanceof PartSelector) {
      builder.setSelectorDefault(PartSelectorDefault.FALSE);
    }
    return true;

  }

  /**
   * Gives the container a style that places the label under its content.
   */
  private boolean setupInlineLabelContainerBuilder(InlineLabelContainer.Builder builder, Element parent) {
    // Create a default style
    builder.setStyle((Style) InlineLabelContainerStyle.builder().setPosition(InlineLabelPosition.UNDER).build());

    // Now create a Par/Span/Text pair
    builder.build();
    // The built instance serves as the parent for a Par, which gets a Span holding an empty Text.
    // The new label therefore has a text item the user can edit.
    ContainerElement containerElement = (ContainerElement) builder.build();
    Par par = (Par) Par.builder(containerElement).build();

    // Create the Span
    Span spanInLabel = (Span) Span.builder(par).build();

    Text.builder(spanInLabel).setText("").build();

    return true;

  }

  /**
   * A part placed directly in a PartSelector is marked as not the default choice.
   */
  private boolean setupPartBuilder(Part.Builder builder, Element parent) {
    if (parent != null && parent instanceof PartSelector) {
      builder.setSelectorDefault(PartSelectorDefault.FALSE);
    }
    return true;

  }

  /**
   * Returns null for a null span. Otherwise it returns a ClosestMarker whose marker is null when
   * the document has no marker at all.
   */
  private ClosestMarker findClosestMarker(Span currentSpan) {

    if (currentSpan != null) {

      // Find the last marker located before the current span
      MarkerSearch search = new MarkerSearch(currentSpan);

      try {
        // The visit runs over the whole document from its root. It stops at the target span only
        // if a marker has been seen by then. If no marker precedes the span, the traversal
        // continues and a marker after the span can be returned.
        currentSpan.getRoot().accept(search, null);
      } // This won't happen
      catch (DOMVisitorException e) {
      }

      // Pairs the marker with the part instance that was current when it was visited, so its text
      // can be resolved for that instance.
      return new ClosestMarker(search.getLastFound(), search.getLastFoundInstance());

    }
    return null;
  }

  /**
   * currentSpan must be non-null here, because findClosestMarker returns null for a null span.
   * When no marker is found, the builder's name and placeholder are left untouched.
   */
  private void resolveMarker(AbstractMarkerRef.AbstractMarkerRefBuilder builder, Span currentSpan, AbstractPartInstance currentInstance) {

    ClosestMarker closestMarker = findClosestMarker(currentSpan);

    Marker marker = closestMarker.getMarker();
    if (marker != null) {

      builder.setName(marker.getName());

      // Resolve the marker placeholder
      String placeholder = marker.resolveText(closestMarker.getMarkerInstance(), ((SpanStyle) marker.getSpan().getStyle()).getLanguage());

      builder.setPlaceholder(placeholder);

    }

  }

  /**
   * Climbs from the current instance through parent part instances until one carries a marker.
   * Reaching a parent that is not a part instance ends the search with null.
   */
  private void resolveLoopMarker(AbstractMarkerRef.AbstractMarkerRefBuilder builder, Span currentSpan, AbstractPartInstance currentInstance) {

    AbstractPartInstance loopInstance = currentInstance;
    while (loopInstance != null && loopInstance.getMarker() == null) {
      if (loopInstance.getParent() instanceof AbstractPartInstance) {
        loopInstance = (AbstractPartInstance) loopInstance.getParent();

      }
      else {
        loopInstance = null;
      }

    }

    // The loop instance's parent must itself be a part instance, because its children are the
    // loop's iterations. Otherwise name and placeholder stay unset.
    if (loopInstance != null && loopInstance.getParent() instanceof AbstractPartInstance) {
      Marker marker = loopInstance.getMarker();
      builder.setName(marker.getName());

      // The placeholder is the longest resolved marker text over all iterations, which reserves
      // room for the widest value. For texts "7", "12" and "3" it becomes "12"; if none resolve,
      // it stays "".
      if (builder instanceof MarkerRef.Builder) {
        // Use the longest marker text of all loop instances as place holder
        AbstractPartInstance parentPart = (AbstractPartInstance) loopInstance.getParent();
        ElementList<AbstractPartInstance> instances = parentPart.getChildren();
        String placeHolder = "";
        for (AbstractPartInstance instance : instances) {
          Marker containerMarker = instance.getMarker();
          AbstractPartInstance markerInstance = instance.getMarkerInstance();
          if (containerMarker != null && markerInstance != null) {
            String text = containerMarker.resolveText(markerInstance, ((SpanStyle) containerMarker.getSpan().getStyle()).getLanguage());

            // Get the longest string
            if ((text != null) && (text.length() > placeHolder.length())) {
              placeHolder = text;
            }
          }
        }
        builder.setPlaceholder(placeHolder);
      }
      else if (builder instanceof MarkerPageRef.Builder) {
        // Find the last container marker and set it's place holder
        AbstractPartInstance parentPart = (AbstractPartInstance) loopInstance.getParent();
        ElementList<AbstractPartInstance> instances = parentPart.getChildren();

        AbstractPartInstance lastContainerLoopInstance = instances.get(instances.size() - 1);

        Marker lastMarker = lastContainerLoopInstance.getMarker();

        // Resolve the marker as list to resolve the page view
        ItemList<SpanItem> items = marker.getItems();
        if (Utils.isNotEmpty(items)) {
          SpanItem item = items.get(0);
          SpanInfo spanInfo = mContentDesigner.getDesignerPage().getController().resolveSpanInfo(lastMarker.getSpan());
          List<ContentView> spanItemViews = spanInfo.getSpanViewsByItemId(item.getSpanItemId());

          PageView lastPageView = null;
          DocumentView rootView = mContentDesigner.getDesignerPage().getController().getDocumentView();
          // Keeps the page with the highest child index in the document view. For views on pages
          // with indexes 2, 5 and 3, the result is the page at index 5.
          for (ContentView view : spanItemViews) {
            PageView pageView = ViewFinder.getParentView(view, PageView.class);
            if (lastPageView != null && rootView.getChildIndex(lastPageView) < rootView.getChildIndex(pageView)) {
              lastPageView = pageView;
            }
            if (lastPageView == null) {
              lastPageView = pageView;
            }
          }

          if (lastPageView != null) {
            // The child index is zero-based, so index 4 gives the placeholder "5".
            String placeHolder = String.valueOf(rootView.getChildIndex(lastPageView) + 1);
            builder.setPlaceholder(placeHolder);
          }
          else {
            // Used when no rendered view of the item is found on any page.
            builder.setPlaceholder("00");
          }
        }
      }
    }

  }

  /**
   * Uses the same id generator as setupNoteBuilder, so a reference and the note set up right after
   * it receive the same id.
   */
  private boolean setupNoteRefBuilder(NoteRef.Builder builder, Span currentSpan) {
    // A note and its reference share the same id
    builder.setId(getNoteId());
    return true;

  }

  private boolean setupNoteBuilder(Note.Builder builder, Span currentSpan) {
    // A note and its reference share the same id
    builder.setId(getNoteId());
    // New notes are always created as footnotes.
    builder.setType(NoteType.FOOTNOTE);
    return true;

  }

  /**
   * Hands out each id exactly twice. mIdUsed starts true, so call 1 creates id A and clears the
   * flag, call 2 returns A again and sets it, and call 3 creates id B. Calls pair up as 1 and 2,
   * then 3 and 4, but only on the same helper instance.
   */
  private String getNoteId() {
    if (mNoteId == null || mIdUsed) {
      // A new id is created on every second call
      mNoteId = "Note" + UUID.uuid();
    }
    mIdUsed = !mIdUsed;
    return mNoteId;
  }

  private boolean setupImageBuilder(AbstractImage.Builder builder, Element parent) {
    // The image type comes from the instance the builder will produce. This lets a barcode be
    // recognised before any dialog is shown.
    String imageType = ((AbstractImage) builder.getBuiltInstance()).getType();

    if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.barcode")) {

      // Barcodes get the default inline data and need no file selection.
      builder.setInlineImageData(new ForeignNamespaceObject(DEFAULT_BARCODE_DATA));
    }
    else {

      // Get initial dialog settings
      IDialogSettings dialogSettings = DialogUtils.getDialogSettings("InsertImage", getCurrentProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

      // The dialog title
      String dialogTitle = Messages.getString("InsertActionHelper.ImageBuilder.SelectFileOrDataUri.TITLE");

      // The dialog allows data URIs and URLs but no data content, with single file selection.
      ResultData fileOrDataUriData = selectFileOrDataUri(dialogSettings, createImageDialogFilter(), dialogTitle, false, true, true, false);

      if (fileOrDataUriData == null) {
        return false;
      }

      // Other result types leave the builder unchanged but still count as set up.
      switch (fileOrDataUriData.getType()) {
        case DATA_URI: {
          DataUri dataUri = fileOrDataUriData.getDataUri();
          builder.setDataUri(dataUri);
          break;
        }
        case URI: {
          String uri = fileOrDataUriData.getUri();

          // URLs are kept as they are. A workspace resource name gets the "mtx:" prefix with
          // backslashes turned into slashes, so "img\\logo.png" becomes "mtx:img/logo.png".
          if (EclipseUtils.isUrl(uri)) {
            builder.setUri(uri);
          }
          else {
            uri = "mtx:" + uri.replace('\\', '/');
            builder.setUri(uri);
          }
          break;
        }

      }

    }
    return true;

  }

  /**
   * Uses the image filter and dialog settings key. Unlike images, the last argument allows the
   * user to confirm with no resource at all.
   */
  private boolean setupAttachmentBuilder(AttachmentSection.Builder builder, Element parent) {

    // Get initial dialog settings
    IDialogSettings dialogSettings = DialogUtils.getDialogSettings("InsertImage", getCurrentProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

    // The dialog title
    String dialogTitle = Messages.getString("InsertActionHelper.AttachmentSectionBuilder.SelectFileOrDataUri.TITLE");

    ResultData fileOrDataUriData = selectFileOrDataUri(dialogSettings, createImageDialogFilter(), dialogTitle, false, true, false, false, true);
    if (fileOrDataUriData != null) {
      switch (fileOrDataUriData.getType()) {
        case DATA_URI: {
          DataUri dataUri = fileOrDataUriData.getDataUri();
          builder.setDataUri(dataUri);
          break;
        }
        case URI: {
          String resourceName = fileOrDataUriData.getUri();

          // An empty selection stores a null URL, so the attachment has no file. Otherwise the
          // name gets the same "mtx:" prefix and slash conversion as images.
          String url = Utils.isEmpty(resourceName) ? null : "mtx:" + resourceName.replace('\\', '/');
          builder.setURL(url);

          break;
        }

      }

      return true;
    }
    return false;

  }

  /**
   * Uses the first builder of the list. The URI path may add more builders when several models
   * were selected.
   */
  private boolean setupPartRefBuilder(final List<Builder> builders, Element parent, AbstractPartInstance currentInstance) throws OperationFailedException {
    // Get the first builder

    PartRef.Builder builder = (PartRef.Builder) builders.get(0);

    // Used for Part selector
    if (parent != null && parent instanceof PartSelector) {
      // A part ref directly in a PartSelector is not the default choice.
      builder.setSelectorDefault(PartSelectorDefault.FALSE);
    }

    // A name left by internalCreateModelBuilder is taken instead of asking the user again.
    String resourceName = mModelResourceName;
    final ResultData dialogData;
    if (resourceName == null) {

      // Get initial dialog settings
      IDialogSettings dialogSettings = DialogUtils.getDialogSettings("InsertImage", getCurrentProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

      // The dialog title
      String dialogTitle = Messages.getString("InsertActionHelper.PartRefBuilder.SelectFileOrDataUri.TITLE");

      // data content is only allowed for Container and Par
      boolean allowDataContent = (builder instanceof ContainerPartRef.Builder || builder instanceof ParPartRef.Builder);

      // File multi-select is enabled, so a URI result can name several models separated by ", ".
      // setupPartRefBuilderFromUri splits these.
      dialogData = this.selectFileOrDataUri(dialogSettings, this.createModelDialogFilter(), dialogTitle, allowDataContent, true, false, true);
    }

    else {
      // Wraps the pending name as if the user had picked it, so it takes the same URI path.
      dialogData = ResultData.createURI(resourceName);
    }

    if (dialogData == null) {
      return false;
    }

    switch (dialogData.getType()) {
      case DATA_URI: {
        DataUri dataUri = dialogData.getDataUri();
        return setupPartRefBuilderFromDataUri(builder, parent, currentInstance, dataUri);
      }
      case URI: {
        String uri = dialogData.getUri();
        return setupPartRefBuilderFromUri(builders, parent, currentInstance, uri);
      }
      case DATA_CONTENT: {
        String dataContent = dialogData.getDataContent();
        return setupPartRefBuilderFromDataContent(builder, parent, currentInstance, dataContent);
      }
    }

    // A result type not handled above leaves the builder unbuilt and reports false.
    return false;

  }

  /**
   * Each resource name is built immediately through buildPartRef. The method does not return the
   * builders for later building.
   */
  private boolean setupPartRefBuilderFromUri(List<Builder> builders, Element parent, AbstractPartInstance currentInstance, String resourceName) throws OperationFailedException {
    if (resourceName == null) {
      return false;
    }

    // Get the first builder
    PartRef.Builder<?, ?, ?> builder = (PartRef.Builder) builders.get(0);

    // If the name contains ",", we have more than one resource
    if (resourceName.contains(", ")) {

      // Splitting on ", " can cut a name that itself contains ", ". parseResources rejoins the
      // fragments at each ".model" ending.
      List<String> resourceNames = parseResources(java.util.Arrays.asList(resourceName.split(", ")));

      for (int i = 0; i < resourceNames.size(); i++) {
        // Names beyond the existing builders get a new builder of the same element class. For
        // "a.model, b.model" with one builder, the first builder gets a.model and a new builder
        // appended to the list gets b.model.
        if (i >= builders.size()) {
          // we don't have a builder for the resource name
          if (builder.getBuiltInstance() instanceof AbstractElement) {
            // just copy the last part ref of the list
            PartRef.Builder newBuilder = (PartRef.Builder) ContentDesignerDOMUtils.createElementBuilder(builder.getBuiltInstance().getClass());
            builders.add(newBuilder);
            builder = newBuilder;
          }
        }

        // Names are trimmed because fragments can carry surrounding spaces.
        buildPartRef(builder, parent, currentInstance, resourceNames.get(i).trim());
      }
      return true;
    }

    buildPartRef(builder, parent, currentInstance, resourceName);
    return true;
  }

  protected boolean setupAbstractInlineFieldBuilder(List<Builder> builders, Element parentElement) {

    // The built instance is needed to tell an inline field from a radio button and to attach the
    // label result.
    AbstractInlineField.Builder builder = (AbstractInlineField.Builder) builders.get(0);
    AbstractInlineField builtInstance = (AbstractInlineField) builder.getBuiltInstance();

    ContentDesignerPage designerPage = mContentDesigner.getDesignerPage();

    // The language is taken from the parent element in the current instance, and falls back to the
    // document language. The dialog uses it for its texts.
    Language language = ElementFinder.getElementLanguage(parentElement, designerPage.getController().getCurrentInstance());
    if (language == null)
      language = designerPage.getController().getDocumentLanguage();

    DataNodeDialogObjectContainer dialogObjectContainer = ContentDesignerUtils.createDialogObjectContainer(mContentDesigner, false);
    InsertDataNodeInlineFieldDialog insertInlineFieldDialog = new InsertDataNodeInlineFieldDialog(this.getShell(), dialogObjectContainer, DataNodeDialogObjectFilter
        .createNotMultipleDataNodeFilter(), false, language);

    // The dialog filter excludes data nodes that can occur multiple times.
    if (insertInlineFieldDialog.open() == Dialog.CANCEL) {
      return false;
    }
    Object result[] = insertInlineFieldDialog.getResult();
    if (result == null) {
      return false;
    }

    // Only the first selected data node is used. It is expected to be a String and is cast as
    // such.
    Object object = Arrays.asList(result).get(0);

    // An optional description text builder is inserted before the last builder in the list. For a
    // one-element list [field] the list becomes [text, field], so the text is built ahead of the
    // field.
    if (insertInlineFieldDialog.getInsertDescTextBeforeField() != null) {
      Text.Builder insertTextBuilder = Text.builder(null);
      insertTextBuilder.setText(insertInlineFieldDialog.getInsertDescTextBeforeField());
      builders.add(builders.size() - 1, insertTextBuilder);
    }

    // Both field kinds take a data node, but through different builder classes, so the concrete
    // type decides the cast. Any other kind reports false.
    if (builtInstance instanceof InlineField) {
      ((InlineField.Builder) builder).setDataNode((String) object);
    }
    else if (builtInstance instanceof InlineRadioButton) {
      ((InlineRadioButton.Builder) builder).setDataNode((String) object);
    }
    else {
      return false;
    }
    // Adds any label chosen in the dialog to the instance being built.
    insertInlineFieldDialog.appendInlineFieldLabelResult(builtInstance);

    return true;

  }

  /**
   * Only the first builder gets the expression. The result must be a String, otherwise the cast
   * fails.
   */
  protected boolean setupSpanItemDataBuilder(List<Builder> builders, Element parent) {
    // Get the first builder
    Data.Builder builder = (Data.Builder) builders.get(0);

    DataNodeDialogObjectContainer dialogObjectContainer = ContentDesignerUtils.createDialogObjectContainer(mContentDesigner, false);

    DataNodeInsertDataDialog dataNodeInsertDataDialog = new DataNodeInsertDataDialog(this.getShell(), dialogObjectContainer, mContentDesigner);

    if (dataNodeInsertDataDialog.open() == Dialog.CANCEL) {
      return false;
    }
    Object dialogResult = dataNodeInsertDataDialog.getDialogResult();

    builder.setExpression((String) dialogResult);

    return true;

  }

  /**
   * Rebuilds model names from fragments split on ", ". Fragments are joined until one ends with
   * ".model". For "x, y.model, z.model" the result is "x, y.model" and "z.model". Trailing
   * fragments without that ending are dropped.
   */
  private List<String> parseResources(List<String> parts) {
    List<String> resourceNames = new ArrayList<String>();

    // if names are separated by a ", " we need to rebuild the names by
    // looking at the ".model" ending
    StringBuilder resourceName = new StringBuilder();
    for (String nameFragment : parts) {
      if (nameFragment.endsWith(".model")) {
        resourceName.append(nameFragment);
        resourceNames.add(resourceName.toString());
        resourceName = new StringBuilder();
        continue;
      }
      resourceName.append(nameFragment);
      resourceName.append(", ");
    }

    return resourceNames;
  }

  /**
   * Returns false only when there are no files. Files that map to no element class are skipped,
   * yet the result is still true.
   */
  private boolean setupPartRefBuildersFromUriFiles(Element parent, List<Builder> builders, List<IFile> files) throws OperationFailedException {
    if ((files == null) || (files.size() == 0)) {
      return false;
    }

    for (IFile f : files) {
      Builder newBuilder = internalCreateModelBuilder(parent, f);

      if (newBuilder != null) {
        builders.add(newBuilder);
      }
    }

    return true;

  }

  /**
   * Builds one part ref from a resource name. It loads the model to generate missing parameters,
   * and pushes the contexts that generation and building read.
   */
  private void buildPartRef(PartRef.Builder<?, ?, ?> builder, Element parent, AbstractPartInstance currentInstance, String resourceName) throws OperationFailedException {

    // Consumes the pending model name up front, so it is used for only one insert even when
    // building fails.
    mModelResourceName = null;

    String modelUri = resourceName;

    // If a parent is given, we push a managed context for it to allow
    // part ref generate default parameters in the correct context
    List<Class<? extends Context>> pushedContexts = null;
    if (parent != null) {
      // The contexts pushed for the parent are remembered so exactly those can be popped in the
      // outer finally block.
      pushedContexts = PartRefContextHelper.pushContexts(parent);
    }

    // Now we create the missing parameters
    ResourceLoaderContext resourceLoaderContext = (ResourceLoaderContext) ContextRegistry.getInstance().get(ResourceLoaderContext.class);

    Part part = null;
    if (resourceLoaderContext != null) {

      // The model is loaded through the registered resource loader context. Without one, the part
      // stays null and no parameters are generated.
      DocumentName documentName = DocumentName.fromResourceName(modelUri);

      try {
        Resource resource = resourceLoaderContext.loadResource(null, documentName);
        // The representation key of the part ref being built selects which representation of the
        // loaded resource is used as the Part.
        part = (Part) resource.getRepresentation(((PartRef) builder.getBuiltInstance()).getRepresentationKey());

      }
      catch (ResourceLoaderException e1) {
        // The part stays unresolved and no parameters are generated
      }

    }

    try {

      // The ParentContext names the part ref being built while its URI is set, its parameters are
      // generated and it is built. It is popped before the parent contexts, in reverse order of
      // pushing.
      ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(builder.getBuiltInstance()));

      try {
        builder.setUri(modelUri);
        if (part != null) {
          // Parameters are generated only when the model could be loaded. An unresolved model
          // still gets built with its URI alone.
          builder.generateMissingParams(currentInstance, parent, part);
        }
        builder.build(currentInstance);
      }
      finally {

        // Pop the context
        ContextRegistry.getInstance().pop(ParentContext.class);

      }
    }
    finally {

      // Finally pop all pushed context
      if (pushedContexts != null) {
        PartRefContextHelper.popContexts(pushedContexts);
      }
    }

  }

  /**
   * Builds a part ref whose content comes from a data URI. No model is loaded, so no parameters
   * are generated, but the same contexts are pushed and popped.
   */
  private boolean setupPartRefBuilderFromDataUri(PartRef.Builder<?, ?, ?> builder, Element parent, AbstractPartInstance currentInstance, DataUri dataUri) throws OperationFailedException {

    // If a parent is given, we push a managed context for it to allow
    // part ref generate default parameters in the correct context
    List<Class<? extends Context>> pushedContexts = null;
    if (parent != null) {
      pushedContexts = PartRefContextHelper.pushContexts(parent);
    }

    try {

      ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(builder.getBuiltInstance()));

      try {

        builder.setDataUri(dataUri);
        builder.build(currentInstance);
      }
      finally {

        ContextRegistry.getInstance().pop(ParentContext.class);

      }
    }
    finally {

      if (pushedContexts != null) {
        PartRefContextHelper.popContexts(pushedContexts);
      }
    }

    return true;
  }

  /**
   * Only container and paragraph part refs accept data content, matching the dialog's
   * allowDataContent flag. Other builders are built without it.
   */
  private boolean setupPartRefBuilderFromDataContent(PartRef.Builder<?, ?, ?> builder, Element parent, AbstractPartInstance currentInstance, String dataContent) throws OperationFailedException {

    // If a parent is given, we push a managed context for it to allow
    // part ref generate default parameters in the correct context
    List<Class<? extends Context>> pushedContexts = null;
    if (parent != null) {
      pushedContexts = PartRefContextHelper.pushContexts(parent);
    }

    try {

      ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(builder.getBuiltInstance()));

      try {

        if (builder instanceof ContainerPartRef.Builder) {
          ((ContainerPartRef.Builder) builder).setDataContent(dataContent);
        }
        else if (builder instanceof ParPartRef.Builder) {
          ((ParPartRef.Builder) builder).setDataContent(dataContent);
        }
        builder.build(currentInstance);
      }
      finally {

        ContextRegistry.getInstance().pop(ParentContext.class);

      }
    }
    finally {

      if (pushedContexts != null) {
        PartRefContextHelper.popContexts(pushedContexts);
      }
    }

    return true;
  }

  /**
   * Returns the root project of the model to be edited
   * 
   * @return the root project of the model or <tt>null</tt> when the path cannot
   *         be found
   */
  private IProject getRootProject() {

    // The project of the file open in the designer, or null when the designer has no current file.
    IFile currentFile = mContentDesigner.getCurrentFile();
    return currentFile == null ? null : currentFile.getProject();

  }

  /**
   * Creates the file filter used for showing the Insert Model dialog.
   */
  public ResourceTypeFileDialogFilter createModelDialogFilter() {
    IProject rootProject = getRootProject();
    return createModelDialogFilter(rootProject);
  }

  private ResourceTypeFileDialogFilter createModelDialogFilter(IProject rootProject) {
    return createModelDialogFilter(rootProject, mAllowedModelClasses);
  }

  /**
   * Accepts a file only when it passes the model resource type check and its content type maps to
   * a part ref class in the allowed list.
   */
  public static ResourceTypeFileDialogFilter createModelDialogFilter(IProject rootProject, final List<Class> allowedModelClasses) {
    ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(rootProject, ALLOWED_RESOURCE_TYPES) {
      @Override
      public boolean accept(IFile file) {
        boolean accepted = super.accept(file);
        if (accepted) {
          ElementClassDescriptor classDesc = ContentDesigner.getClassByContentType(file);
          if (classDesc != null && allowedModelClasses.contains(classDesc.mPartRefClass)) {

            return true;
          }
          return false;
        }
        else {
          return false;
        }
      }

    };
    return filter;
  }

  /**
   * Filters the dialog to output settings resources in the current project.
   */
  private IFileDialogFilter createOutputSettingsDialogFilter() {
    IFileDialogFilter fileDialogFilter = new ResourceTypeFileDialogFilter(getCurrentProject(), new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_OUTPUT_SETTINGS });
    return fileDialogFilter;
  }

  private String selectFile(IDialogSettings dialogSettings, IFileDialogFilter filter, boolean allowRelativePath) {
    // Settings are loaded into the dialog before it opens. They are saved in the finally block
    // even on cancel, so the dialog state persists either way.
    WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(mShell, filter, "", false, false);

    DialogUtils.loadDialogSettings(dialogSettings, fileSelectionDialog);

    try {

      // Open the dialog to select the file
      int ret = fileSelectionDialog.open();
      if (ret != Dialog.OK) {
        return null;
      }

      Object[] selection = fileSelectionDialog.getResult();
      // The resource name is returned only when the first selected entry is a file. Other
      // selections fall through to null.
      if (selection.length > 0 && selection[0] instanceof IFile) {
        return fileSelectionDialog.getResourceFileName(allowRelativePath);
      }

    }
    finally {
      DialogUtils.saveDialogSettings(dialogSettings, fileSelectionDialog);
    }
    return null;
  }

  private ResultData selectFileOrDataUri(IDialogSettings dialogSettings, IFileDialogFilter filter, String dialogTitle, boolean allowDataContent, boolean allowDataUri, boolean allowUrl,
      boolean fileMultiSelect) {
    return selectFileOrDataUri(dialogSettings, filter, dialogTitle, allowDataContent, allowDataUri, allowUrl, fileMultiSelect, false);
  }

  /**
   * Returns the dialog's ResultData, which tells a URI, a data URI or data content apart, or null
   * when the dialog was not confirmed.
   */
  private ResultData selectFileOrDataUri(IDialogSettings dialogSettings, IFileDialogFilter filter, String dialogTitle, boolean allowDataContent, boolean allowDataUri, boolean allowUrl,
      boolean fileMultiSelect, boolean allowNone) {
    // Build the data node container for the dialog
    DataNodeDialogObjectContainer dialogObjectContainer = ContentDesignerUtils.createDialogObjectContainer(mContentDesigner, false);
    WorkspaceFileOrDataUriDialog fileSelectionDialog = new WorkspaceFileOrDataUriDialog(mShell, filter, true, dialogObjectContainer, null, false, allowDataContent, allowDataUri,
        allowUrl, fileMultiSelect, allowNone);

    // set the dialog title
    if (!StringUtilities.isEmpty(dialogTitle)) {
      fileSelectionDialog.setTitle(dialogTitle);
    }

    // load the dialog settings into the file page
    fileSelectionDialog.create();
    WorkspaceFileDialogPage filePage = fileSelectionDialog.getFilePage();
    DialogUtils.loadDialogSettings(dialogSettings, filePage);

    try {

      // Open the dialog to select the file
      int ret = fileSelectionDialog.open();
      if (ret != Dialog.OK) {
        return null;
      }

      ResultData result = (ResultData) fileSelectionDialog.getDialogResult();

      return result;

    }
    finally {
      // The file page settings are saved on both OK and cancel.
      DialogUtils.saveDialogSettings(dialogSettings, filePage);
    }
  }

  /**
   * Returns the project of the file currently edited
   * 
   * @return the project of the current file
   */
  private IProject getCurrentProject() {
    IFile currentFile = mContentDesigner.getCurrentFile();

    return currentFile == null ? null : currentFile.getProject();

  }

  /**
   * Image dialogs show only image resources of the current project.
   */
  private IFileDialogFilter createImageDialogFilter() {
    IProject currentProject = getCurrentProject();
    return new ResourceTypeFileDialogFilter(currentProject, new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE });

  }

  // ******************************************************
  // Insert container builders
  // ******************************************************

  /**
   * Adds all valid children to the given parent depending on the tonic model:
   * Text into Span, Span into Par, Par into Container
   * 
   * @param parent
   *          the parent
   */
  public void addChildren(Element parent) {
    // The type checks are not exclusive, so each matching branch adds its default content.
    if (parent instanceof Span) {
      addEmptyText((Span) parent);
    }
    if (parent instanceof Cell) {
      addContainer((Cell) parent);
    }
    if (parent instanceof Par) {
      addSpan((Par) parent);
    }
    if (parent instanceof Table) {
      // A new table gets a header row, one body row and a footer row, with three cells each. Every
      // cell is filled through addChildren.
      addHeader((Table) parent, 3);
      addRows((Table) parent, 1, 3);
      addFooter((Table) parent, 3);
    }

    // First add an empty paragraph
    if (parent instanceof Container || parent instanceof OptionalContainer) {
      // Both container kinds are treated as AbstractSectionContainer and get a Par holding a Span
      // with empty Text.
      addPar((AbstractSectionContainer) parent);
    }

    // First add an empty container
    if (parent instanceof Section) {
      addContainer((Section) parent);
    }
    if (parent instanceof Note) {
      addPar((Note) parent);
    }
  }

  /**
   * Each step builds one element and fills it one level deeper, ending in an empty Text.
   */
  private void addPar(ContainerElement parent) {
    Par par = (Par) Par.builder(parent).build();
    addSpan(par);
  }

  private void addSpan(Par parent) {
    Span span = (Span) Span.builder(parent).build();
    addEmptyText(span);
  }

  /**
   * The container is built into the given parent and then given a Par with an empty Span.
   */
  private void addContainer(ContainerParent parent) {
    Container container = (Container) Container.builder(parent).build();
    addPar(container);
  }

  private void addEmptyText(Span parent) {
    Text.Builder textBuilder = Text.builder(parent);
    textBuilder.build();
  }

  /**
   * The header holds a single row with the given number of cells.
   */
  private void addHeader(Table parent, int columns) {
    TableHeader header = (TableHeader) TableHeader.builder(parent).build();
    addRow(header, columns);
  }

  private void addFooter(Table parent, int columns) {
    TableFooter footer = (TableFooter) TableFooter.builder(parent).build();
    addRow(footer, columns);
  }

  private void addRows(Table parent, int amount, int columns) {
    for (int i = 0; i < amount; i++) {
      addRow(parent, columns);
    }
  }

  /**
   * Cells are added in order, each filled with a container, a Par, a Span and an empty Text.
   */
  private void addRow(TableElement parent, int columns) {
    Row row = (Row) Row.builder(parent).build();
    for (int i = 0; i < columns; i++) {
      addCell(row);
    }
  }

  private void addCell(RowElement parent) {
    Cell cell = (Cell) Cell.builder(parent).build();
    // The recursion ends here, because a Cell only gets a container, which does not call
    // addChildren again.
    addChildren(cell);
  }

  public void showDataInsertionDialog() {
    mContentDesigner.getDesignerPage().showDataInsertionDialog();

  }

  /**
   * Collects the data node definitions of the parent parts of the given element
   * up to the next part reference or root part.
   * 
   * @param element
   *          the element
   * 
   * @return a list with the data node definitions declared in the parents of element
   */
  public List<AbstractDataNodeDef> getDataNodesDefs(Element element) {
    // Walks upward from the element's parent. Definitions of the nearest part come first, and a
    // null element yields an empty list.
    List<AbstractDataNodeDef> result = new ArrayList<AbstractDataNodeDef>();
    if (element != null) {
      ItemList dataDefinitions = null;
      Element parent = element.getParent();
      while (parent != null) {

        if (parent instanceof AbstractPart) {
          // Each enclosing AbstractPart contributes its data definitions with metadata, in the
          // order its list yields them.
          dataDefinitions = ((AbstractPart) parent).getDataDefinitionWithMetadata();

          if (dataDefinitions != null) {

            for (Iterator iterator = dataDefinitions.iterator(); iterator.hasNext();) {
              AbstractDataNodeDef aDataNodeDef = (AbstractDataNodeDef) iterator.next();

              result.add(aDataNodeDef);

            }
          }
        }
        // The stop checks run after collecting, so the definitions of the stopping parent are
        // included when it is also a part.
        if (parent instanceof PartRef) {
          return result;
        }
        if (parent instanceof RootPart) {
          return result;
        }
        parent = parent.getParent();
      }

    }
    return result;
  }

  public Shell getShell() {
    return mShell;
  }

  /**
   * Visits span starts in document order and remembers the most recent marker, together with the
   * part instance current at that point.
   */
  private static class MarkerSearch extends DOMVisitorAdapter {

    // The span for which we search a marker
    private final Span mStopAt;

    // The last marker or loop marker visited
    private Marker mLastFound;

    // The instance of the last found marker
    private AbstractPartInstance mLastFoundInstance;

    MarkerSearch(Span stopAt) {
      mStopAt = stopAt;
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
      // Search for markers
      for (SpanItem item : element.getItems()) {
        // When a span carries several markers, the last one in its items wins.
        if (item instanceof Marker) {
          // For all markers we store the last one, namely the
          // marker occurring before we have found our target span
          mLastFound = (Marker) item;
          mLastFoundInstance = getCurrentInstance();
        }
      }

      // And now we consider the generated markers.
      Marker markerStart = element.getGeneratedMarker();
      if (markerStart != null) {
        mLastFound = markerStart;
        mLastFoundInstance = getCurrentInstance();
      }

      // When we have found our target and a marker then break
      // here. Else continue
      return (mStopAt == element && mLastFound != null ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE);
    }

    /**
     * @return the mLastFound
     */
    public Marker getLastFound() {
      return mLastFound;
    }

    /**
     * @return the mLastFoundInstance
     */
    public AbstractPartInstance getLastFoundInstance() {
      return mLastFoundInstance;
    }
  }

  /**
   * Pairs the found marker with its part instance. Either may be null when the search found
   * nothing.
   */
  private static class ClosestMarker {

    // the marker possibly null
    private final Marker mMarker;

    // the real instance
    private final AbstractPartInstance mMarkerInstance;

    public ClosestMarker(Marker marker, AbstractPartInstance markerInstance) {
      mMarker = marker;
      mMarkerInstance = markerInstance;
    }

    /**
     * @return the mMarker
     */
    public Marker getMarker() {
      return mMarker;
    }

    /**
     * @return the mMarkerInstance
     */
    public AbstractPartInstance getMarkerInstance() {
      return mMarkerInstance;
    }

  }

}
