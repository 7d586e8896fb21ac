/*
 * Edits a template or part file through a design page, a source page, a scripts page and, for
 * template and part content types, a metadata page. The file is parsed from its connected text
 * buffer into an element tree, which is shown by the graphical designer. Designer edits are
 * serialized back into that buffer while mEditing is set, so the buffer's document listener
 * doesn't reparse them. Outside edits schedule a delayed updateContents instead. Loading,
 * instantiation and data-binding runs each push contexts on the shared ContextRegistry and pop
 * them in finally blocks, then report the errors collected by one of the per-type exception
 * handlers. Content-type lookups decide which element class is read and whether it is wrapped in a
 * part ref under a synthetic parent tree.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableMomsContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.InstantiateListener;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleCollectionLoadHandlerContext;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.exception.ISourceIdException;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedSourceTrackContext;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.Callable;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.CellEditorActivationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.FillDataBindingPropertiesExceptionHandlingDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicScriptFileInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.DataNodeDefScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ModificationRightApplyIfContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ModificationRightsScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.PartDataDefsScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.PartRefParamScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TextFileBufferManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.CellEditorActivationHandlerFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DefaultStyleCollectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.core.Activator;
import de.dorrevia.mtext.tonic.workbench.core.MTextTonicPerspective;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.editor.EditorOpeningContext;
import de.dorrevia.mtext.workbench.common.editor.IRefreshableEditor;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.IReferencedDocumentChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.resource.MarkerData;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.internal.filebuffers.FileBuffersPlugin;
import org.eclipse.core.internal.resources.Marker;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.revisions.RevisionInformation;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.ITextEditorExtension3;
import org.eclipse.ui.texteditor.ITextEditorExtension4;
import org.eclipse.ui.texteditor.ITextEditorExtension5;
import org.eclipse.ui.texteditor.ITextEditorExtension6;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.xml.sax.SAXException;

/**
 * Main multi editor for MText content development.
 */
public class ContentDesigner extends MultiPageEditorPart implements IPartListener, IContentDesignerSaveablesSource,
    IRefreshableEditor, DataNodeDialogObjectPropertyEditor.IEditableJavascript, ITextEditorExtension3,
    ITextEditorExtension4 {
  
  /**
   * Sentinel compared by identity in getClassByContentType. Because it differs from null, a lookup
   * that found no descriptor still caches its null result, so findContentType runs once per
   * editor.
   */
  private static ElementClassDescriptor CONTENT_TYPE_NOT_INITIALIZED = new ElementClassDescriptor(null, null);

  /**
   * Maps platform content-type ids to the class updateContents reads and, for part files, the
   * part-ref class that wraps it. Root and RootPart entries carry no ref class, so those files are
   * read without a wrapper. Two different ids map to Root.
   */
  private static final Map<String, ElementClassDescriptor> ELEMENT_CLASS_BY_CONTENT_TYPE =
      new HashMap<String, ElementClassDescriptor>();

  /**
   * Ordered builder steps from Root downward, used by buildParentTree for ordinary content. Each
   * entry names the class whose static builder is invoked and the child type that the built
   * element accepts.
   */
  private static final List<ElementRelationDescriptor> CONTENT_PARENT_CHILD_DESC =
      new ArrayList<ElementRelationDescriptor>();

  /**
   * Chain used instead of CONTENT_PARENT_CHILD_DESC when isTableElement matches. It shares the
   * first five steps and then ends with Table and Row instead of Par.
   */
  private static final List<ElementRelationDescriptor> TABLE_CONTENT_PARENT_CHILD_DESC =
      new ArrayList<ElementRelationDescriptor>();
  
  private ContentDesignerGraphicalEditor mDesigner;
  private ContentDesignerSourceEditor mSourceEditor;
  private ContentDesignerScriptsEditor mScriptsEditor;
  private MetadataEditor mMetadataPage;
  /**
   * Listener on this editor's own buffer document, created in init and attached when the buffer
   * connects. It schedules reparses only for edits this editor did not make.
   */
  private IDocumentListener mDocumentListener;
  /**
   * Connected text buffer of the edited file or mtxz store. It is null until getInputContents
   * connects it and null again after disconnectFileBuffer. Reads prefer it, so unsaved text is
   * what gets parsed.
   */
  private ITextFileBuffer mBuffer;
  /**
   * Element parsed from the file: for part files the part itself, not the synthetic parents around
   * it. It is null before the first successful load and after a failed one.
   */
  private Element mCurrentElement;
  /**
   * True only while updateFileBuffer replaces buffer text, so the listeners can tell this editor's
   * own writes from outside edits.
   */
  private boolean mEditing;
  private ResourceLoaderContext mResourceLoaderContext;
  /**
   * Lazily built chain of decorated providers, see getResourceProvider; disposeResourceProvider
   * clears it.
   */
  private IResourceProvider mResourceProvider;
  private AbstractResourceChangeListener mResourceProviderChangeListener;
  /**
   * Per referenced document, the number of writes this editor made that the referenced-document
   * listener has not yet seen. load clears it.
   */
  private Map<DocumentName, Integer> mPendingDocumentChanges = new HashMap<DocumentName, Integer>();
  /**
   * Saveable registered for mBuffer. When it is absent, isReadOnly reports true.
   */
  private ContentDesignerSaveable mSaveable;
  private IFileBufferListener mFileBufferListener;
  private IDocumentListener mRefDocumentListener;
  /**
   * One handler per ExceptionHandlerType, filled in the constructor. Each handler collects the
   * errors of one kind of operation and owns the markers for them.
   */
  private Map<ContentDesignerExceptionHandler.ExceptionHandlerType, ContentDesignerExceptionHandler> mExceptionHandlers =
      new HashMap<ContentDesignerExceptionHandler.ExceptionHandlerType, ContentDesignerExceptionHandler>();
  private ContentDesignerSaveableBuffer.SaveListener mSaveListener;
  private TestCaseManager mTestCaseManager;
  private DocumentDataBinding mDataBinding;
  private EmbeddedObjectsResourceProvider mEmbeddedProvider;
  private Language mLanguage = Language.DEFAULT;
  /**
   * Set at the end of createPages. Until then, doSetInput and reInputDirect don't reload contents,
   * because the first load is done by createPages itself.
   */
  private boolean mPagesCreated;
  /**
   * Tab indices returned by addPage. They are compared with the active page and with the tab
   * selection, and used to select tabs programmatically.
   */
  private int mContentDesignerScriptsEditorIdx;
  private int mContentDesignerGraphicalEditorIdx;
  
  private IResourceChangeListener mMarkerChangeListener;
  /**
   * True only while reInputDirect runs; others read it through isIgnoreRefreshDirtyModel.
   */
  private boolean mIgnoreRefreshDirtyModel = false;
  private String mRequestedElementPath;
  private boolean mDisposed;
  private SourceTrack mSourceTrack;
  /**
   * Set by isUpdateContentsPossible when a referenced change arrives while the design page is
   * hidden or not selected. partActivated runs the deferred updateContents and clears it.
   */
  private boolean mPostponedUpdateContents = false;
  
  private IToolBarManager mToolBarManager;
  private Set<IDisposeListener> mDisposeListeners = new HashSet<IDisposeListener>();

  /**
   * One runnable instance, reused every time updateContents is scheduled through
   * DelayedExecuteScheduler.
   */
  private Runnable mUpdateContentsRunnable;
  private ContentDesignerCurrentTemplateFileProvider mContentDesignerCurrentFileProvider;
  private ContentDesignerSaveableBuffer.SaveListener mReferencedResourceSaveListener;
  /**
   * Cached content-type descriptor. It starts as the sentinel, so the first getClassByContentType
   * call detects it.
   */
  private ElementClassDescriptor mContentType = CONTENT_TYPE_NOT_INITIALIZED;
  private boolean mPageLayoutVisualization;
  /**
   * Null unless the opening context supplied "MOMS_PARAMETERS". While it is null, pushMomsContext
   * and popMomsContext do nothing.
   */
  private SystemScriptableMomsContext mOmsContext;
  /**
   * Per-editor maps that this class only creates and returns through getPartElementTypes and
   * getFilePartRefMap. Callers fill and read the live maps.
   */
  private final Map<Element, AbstractPartObject.PartObjectType> PART_ELEMENT_TYPES =
      new HashMap<Element, AbstractPartObject.PartObjectType>();
  
  private final Map<IFile, List<PartRef>> FILE_PART_REF_MAP = new HashMap<IFile, List<PartRef>>();
  
  static {
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.fullTemplateContentType",
        new ElementClassDescriptor(Root.class, null));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.templateContentType",
        new ElementClassDescriptor(RootPart.class, null));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.documentPartContentType",
        new ElementClassDescriptor(DocumentPart.class, DocumentPartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.containerPartContentType",
        new ElementClassDescriptor(ContainerPart.class, ContainerPartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.parPartContentType",
        new ElementClassDescriptor(ParPart.class, ParPartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.tablePartContentType",
        new ElementClassDescriptor(TablePart.class, TablePartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.sectionPartContentType",
        new ElementClassDescriptor(SectionPart.class, SectionPartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.rowPartContentType",
        new ElementClassDescriptor(RowPart.class, RowPartRef.class));
    ELEMENT_CLASS_BY_CONTENT_TYPE.put("de.dorrevia.mtext.tonic.workbench.content.document.tonic",
        new ElementClassDescriptor(Root.class, null));
    
    
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Root.class, RootChild.class));
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(RootPart.class, Document.class));
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Document.class, DocumentChild.class));
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Section.class, SectionChild.class));
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Container.class, ContainerChild.class));
    CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Par.class, ParChild.class));
    
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Root.class, RootChild.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(RootPart.class, Document.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Document.class, DocumentChild.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Section.class, SectionChild.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Container.class, ContainerChild.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Table.class, TableChild.class));
    TABLE_CONTENT_PARENT_CHILD_DESC.add(new ElementRelationDescriptor(Row.class, RowChild.class));
  }

  /**
   * Pairs the element class read from a file with the part-ref class that wraps it. The ref class
   * is null when no wrapper is built.
   */
  public static class ElementClassDescriptor {
    public final Class mPartClass;
    public final Class mPartRefClass;

    ElementClassDescriptor(Class partClass, Class partRefClass) {
      mPartClass = partClass;
      mPartRefClass = partRefClass;
    }
  }
  
  /**
   * One step of a synthetic parent chain. mRelatedClass is instantiated through its builder, and
   * mElementClass is the child type the resulting element accepts.
   */
  private static class ElementRelationDescriptor {
    
    Class mRelatedClass;
    Class mElementClass;
    
    public ElementRelationDescriptor(Class related, Class element) {
      mRelatedClass = related;
      mElementClass = element;
    }

    /**
     * Builds an instance of mRelatedClass under parent. A null parent is passed through unchanged;
     * that happens for the first step of a chain.
     */
    public AbstractElement.Builder getBuilder(Element parent) {
      return createBuilder(parent);
    }

    private AbstractElement.Builder createBuilder(Element parent) {
      return createBuilder(parent, mRelatedClass);
    }

    /**
     * Reflectively scans the public methods for one named "builder" and invokes it as a static
     * method. A one-parameter builder receives parent; a zero-parameter builder ignores it; other
     * arities are skipped. No match, or a failing invocation, returns null, which callers must
     * handle. getMethods returns methods in no defined order, so a class offering both arities may
     * yield either.
     */
    protected static AbstractElement.Builder createBuilder(Element parent, Class builtClass) {
      for (Method m : builtClass.getMethods()) {
        if (m.getName().equals("builder")) {
          Class[] params = m.getParameterTypes();
          try {
            if (params.length == 1) {
              // TODO Check params.
              return (AbstractElement.Builder) m.invoke(null, parent);
            } else if (params.length == 0) {
              return (AbstractElement.Builder) m.invoke(null);
            }
          } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return null;
          }
        }
      }

      return null;
    }
  }

  /**
   * Creates a multi-page contributed editor.
   */
  public ContentDesigner() {
    super();
    
    // Clipboard handlers are set up before any page exists.
    Activator.getInstance().setupClipboardHandlers();
    
    // FORMAT gets a subclass that stamps exceptions with the active paragraph id. Every other type
    // gets a plain handler bound to this editor.
    for (ContentDesignerExceptionHandler.ExceptionHandlerType type : ContentDesignerExceptionHandler.ExceptionHandlerType.values()) {
      if (ContentDesignerExceptionHandler.ExceptionHandlerType.FORMAT.equals(type)) {
        ContentDesignerExceptionHandler formatExceptionHandler =  createFormatExceptionHandler();
        mExceptionHandlers.put(type, formatExceptionHandler);
      } else {
        mExceptionHandlers.put(type, new ContentDesignerExceptionHandler(this, type));
      }
    }

    // Save listener connected together with the main buffer's saveable. needSave reports unsaved
    // metadata or test cases, which the buffer's own dirty flag does not cover.
    mSaveListener = new ContentDesignerSaveableBuffer.SaveListener() {
      @Override
      public boolean needSave() {
        if (isMetadataDirty() || mTestCaseManager.isDirty()) {
          return true;
        }
        return false;
      }

      @Override
      public void onSave(IProgressMonitor monitor) {
        // Regenerating the scripts file after its save moves the caret. The offset is therefore
        // read first, then restored and revealed afterwards.
        if (mScriptsEditor != null) {
          int caretOffset = mScriptsEditor.getViewer().getTextWidget().getCaretOffset();
          mScriptsEditor.onSave(monitor);

          mScriptsEditor.prepareJavasriptFile(false);
          mScriptsEditor.getViewer().getTextWidget().setCaretOffset(caretOffset);
          mScriptsEditor.selectAndReveal(caretOffset, 0);
        }

        // Metadata is saved before the designer is told that content changed, so the page sees the
        // saved metadata.
        if (isMetadataDirty()) {
          saveMetadata(monitor);
          if (mDesigner != null) {
            getDesignerPage().contentUpdated();
          }
        }

        // Test cases are saved against the root of the loaded element. With nothing loaded, they
        // are left unsaved and stay dirty.
        if (mTestCaseManager.isDirty() && mCurrentElement != null) {
          mTestCaseManager.save(monitor, mCurrentElement.getRoot());
        }

        // Controller hooks run last, after scripts, metadata and test cases are saved. A script
        // edit still in progress is finished here, as it is when the scripts page is left.
        ContentDesignerController controller = getDesignerPage().getController();
        controller.onSave();
        if (controller.isScriptEdited()) {
          controller.finishScriptEditation();
        }
        controller.getModelEditingTemplatesManager().handleModelEditingTemplatesPatternsOnSave();
      }
    };

    // Listener for buffers of referenced resources. It never asks for a save itself, and on save
    // it only reprocesses model-editing-template patterns. getReferencedResourceSaveListener hands
    // it out for non-model files only.
    mReferencedResourceSaveListener = new ContentDesignerSaveableBuffer.SaveListener() {
      @Override
      public boolean needSave() {
        return false;
      }

      @Override
      public void onSave(IProgressMonitor monitor) {
        ContentDesignerPage designerPage = mDesigner.getPage();
        ContentDesignerController controller = designerPage.getController();
        controller.getModelEditingTemplatesManager().handleModelEditingTemplatesPatternsOnSave();
      }
    };

    mUpdateContentsRunnable = new Runnable() {
      @Override
      public void run() {
        updateContents();
      }
    };

    mContentDesignerCurrentFileProvider = new ContentDesignerCurrentTemplateFileProvider(this);
    
    // Parameters of the opening in progress may be absent. A "MOMS_PARAMETERS" map found there
    // becomes the context that pushMomsContext makes available while loading.
    Map<String, Object> openParams = EditorOpeningContext.get();
    if (openParams != null) {
      Map<String, String> momsParams = (Map<String, String>) openParams.get("MOMS_PARAMETERS");
      if (momsParams != null) {
        mOmsContext = new SystemScriptableMomsContext(momsParams);
      }
    }
  }

  /**
   * Creates the design, source, scripts and metadata pages of the multi-page editor.
   */
  @Override
  protected void createPages() {
    // Pages are added in this order, so their tabs read design, source, scripts and then metadata
    // when a metadata page is created.
    createDesignPage();
    createSourcePage();
    createScriptsPage();
    createMetadataPage();

    // Set initial document language after all pages and contexts are created.
    Language documentLanguage = getDesignerPage().getController()
        .getDocumentLanguage();
    setLanguage(documentLanguage);

    // The page-changed listener is added only after every page exists, because its handler
    // compares the active editor with all three text and design editors.
    addPageChangedListener(createPageChangedListener());

    getDesignerPage().updateEditorContexts();

    // The first load runs before mPagesCreated is set. The flag only tells later input changes
    // that there are pages to reload.
    updateContents();
    
    mPagesCreated = true;
    
    // updateDataBinding needs mCurrentElement, which updateContents has just set if parsing
    // succeeded.
    updateDataBinding();
    CTabFolder tabFolder = (CTabFolder) getContainer();
    // An input that names a target page or test case is honoured only after the pages and the
    // first load exist.
    if (getEditorInput() instanceof ContentDesignerEditorInput) {
      processContentDesignerEditorInput((ContentDesignerEditorInput) getEditorInput());
    }
    // Selecting the scripts tab by hand always regenerates the JavaScript file from the current
    // model. setGenerateJSFile(true) is set first.
    tabFolder.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
          CTabFolder tFolder = (CTabFolder) event.getSource();
           if(tFolder.getSelectionIndex() == mContentDesignerScriptsEditorIdx && mScriptsEditor != null){
             mScriptsEditor.setGenerateJSFile(true);
             mScriptsEditor.prepareJavasriptFile(true);
           }
      }
      });
  }
  
  /**
   * Activation is switched so that only the editor of the shown page is active. The metadata page
   * matches none of the three branches and leaves their states unchanged. lastPage persists across
   * events, so leaving the scripts page finishes a script edit in progress. The toolbar manager is
   * re-read on every change when the contributor is a multi-page contributor.
   */
  private IPageChangedListener createPageChangedListener() {
    return new IPageChangedListener() {

      private Object lastPage = null;

      public void pageChanged(PageChangedEvent event) {
        ContentDesignerController controller = getDesignerPage().getController();
        Object selectedPage = event.getSelectedPage();

        IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
        if (contributor != null && contributor instanceof MultiPageEditorActionBarContributor) {
          mToolBarManager =
              ((MultiPageEditorActionBarContributor) contributor).getActionBars().getToolBarManager();
        }

        IEditorPart activeEditor = getActiveEditor();
        if (mDesigner.equals(activeEditor)) {
          mDesigner.activate();
          mSourceEditor.deactivate();
          mScriptsEditor.deactivate();
        } else if (mSourceEditor.equals(activeEditor)) {
          mDesigner.deactivate();
          mSourceEditor.activate();
          mScriptsEditor.deactivate();
        } else if (mScriptsEditor.equals(activeEditor)) {
          mScriptsEditor.activateEditor();
          mDesigner.deactivate();
          mSourceEditor.deactivate();
        }
        
        if (lastPage == mScriptsEditor && selectedPage != mScriptsEditor) {
          if (controller.isScriptEdited()) {
            controller.finishScriptEditation();
          }
        }
        lastPage = event.getSelectedPage();
      }
    };
  }

  /**
   * The scripts page is fed the generated JavaScript input, not the editor input. A failure to add
   * it is logged and shown to the user.
   */
  private void createScriptsPage() {
    mScriptsEditor = new ContentDesignerScriptsEditor(this);
    try {
      mContentDesignerScriptsEditorIdx = addPage(mScriptsEditor, mScriptsEditor.getJavascriptInput());
      setPageText(mContentDesignerScriptsEditorIdx, Messages.getString("ContentDesigner.ScriptsPageName"));
    } catch (PartInitException e) {
      CommonPlugin.logError(getClass(), "Error creating scripts editor", e);
      CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
          Messages.getString("ContentDesigner.CreateScriptsEditorFailed") + e.getLocalizedMessage());
    }
  }

  /**
   * Forces the JavaScript file to be rebuilt from the current model.
   */
  public void refreshScriptEditor() {
    mScriptsEditor.prepareJavasriptFile(true);
  }
  
  public IProject getCurrentProject() {
    return getCurrentFile().getProject();
  }

  /**
   * RootPart templates get a data-binding metadata page and part files get a model metadata page.
   * Root documents, unknown content types and inputs without a file get none. mMetadataPage then
   * stays null, isMetadataDirty reports false and saveMetadata does nothing.
   */
  private void createMetadataPage() {
    IFile file = getCurrentFile();
    if (file != null) {
      try {
        ElementClassDescriptor contentType = getClassByContentType();
        if (contentType != null) {
          if (contentType.mPartClass == RootPart.class) {
            mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
            int idx = addPage(mMetadataPage, getEditorInput());
            setPageText(idx, Messages.getString("ContentDesigner.MetadataPageName"));
          } else if (contentType.mPartClass != Root.class) {
            mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_MODEL);
            int idx = addPage(mMetadataPage, getEditorInput());
            setPageText(idx, Messages.getString("ContentDesigner.MetadataPageName"));
          }
        }
      } catch (PartInitException e) {
        CommonPlugin.logError(getClass(), "Error creating metadata page.", e);
        CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
            Messages.getString("ContentDesigner.CreateMetadataEditorFailed") + e.getLocalizedMessage());
      }
    }
  }

  /**
   * Saves only when a metadata page exists and has unsaved changes.
   */
  public void saveMetadata(IProgressMonitor monitor) {
    if (mMetadataPage != null && mMetadataPage.isDirty()) {
      mMetadataPage.doSave(monitor);
    }
  }

  public boolean isMetadataDirty() {
    if (mMetadataPage != null) {
      return mMetadataPage.isDirty();
    }
    return false;
  }

  /**
   * Both input entry points go through doSetInput; they differ only in whether listeners are
   * notified.
   */
  @Override
  protected void setInputWithNotify(IEditorInput input) {
    doSetInput(input, true);
  }

  @Override
  protected void setInput(IEditorInput input) {
    doSetInput(input, false);
  }

  /**
   * Sets input data without parent doSetInput method invocation.
   */
  protected void reInputDirect() {
    IEditorInput input = getEditorInput();
    if (input == null) {
      return;
    }

    // The structure-tree state is captured first and reapplied in the outer finally, even when the
    // reload fails.
    StructureTreeUtils.StructureTreeState structureState = getDesignerPage().getStructureState();
    Saveable[] saveables = getSaveables();
    List<ContentDesignerSaveable> mConnectedSaveables = new ArrayList<ContentDesignerSaveable>(saveables.length + 2);
    List<IPath> mConnectedPaths = new ArrayList<IPath>(saveables.length + 2);
    // Each saveable and each distinct buffer path gets one extra connection for the duration of
    // the reload. disconnectFileBuffer reverts the main buffer only when it is dirty and not
    // shared. The extra connection therefore keeps unsaved text alive while this editor drops and
    // rebuilds its own connection.
    ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
    try {
      for (Saveable saveable : saveables) {
        if (saveable instanceof ContentDesignerSaveable) {
          ContentDesignerSaveable contentDesignerSaveable = (ContentDesignerSaveable) saveable;
          contentDesignerSaveable.connect(null, false);
          mConnectedSaveables.add(contentDesignerSaveable);

          IPath path = contentDesignerSaveable.getAdapter(IPath.class);
          // Paths are deduplicated, so each path gets exactly one connect here and one disconnect
          // in the finally block.
          if (!mConnectedPaths.contains(path)) {
            try {
              manager.connect(path, LocationKind.IFILE, null);
            } catch (CoreException e) {
              // A failed connect aborts the reload. The saveables and paths connected before it
              // are still released in finally.
              throw new RuntimeException(e);
            }
            mConnectedPaths.add(path);
          }
        }
      }
      mIgnoreRefreshDirtyModel = true;

      getDesignerPage().reInputProcessStarted();
      try {
        // testCasesClean is false both when the manager has unsaved test cases and when there is
        // no manager. A dirty manager survives the reload with its edits. A clean one is rebuilt
        // for the new input. When there was none, none is created here.
        boolean testCasesClean = (mTestCaseManager != null && !mTestCaseManager.isDirty());
        if (mPagesCreated) {
          IFile currentFile = getCurrentFile();
          disconnectFileBuffer(currentFile);
          mDataBinding = null;
          if (testCasesClean) {
            mTestCaseManager = null;
          }
        }
        // Calling super.setInput directly bypasses doSetInput, whose equal-input check would
        // otherwise stop this reload of the same input.
        super.setInput(input);
        if (testCasesClean) {
          mTestCaseManager = new TestCaseManager(this);
          TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
          // The rebuilt manager's active test case is applied to the designer, with both flags
          // false.
          if (activeTestCase != null) {
            getDesignerPage().changeTestCase(activeTestCase, false, false);
          }
          getDesignerPage().testCaseManagerChanged();
        }

        // Contents and binding are reloaded only when pages exist; during createPages the first
        // load happens there.
        if (mPagesCreated) {
          updateContents();
          updateDataBinding();
        }
      } finally {
        getDesignerPage().reInputProcessFinished();
        mIgnoreRefreshDirtyModel = false;
      }
    } finally {
      for (ContentDesignerSaveable contentDesignerSaveable : mConnectedSaveables) {
        contentDesignerSaveable.disconnect(null, false);
      }
      for (IPath path : mConnectedPaths) {
        try {
          manager.disconnect(path, LocationKind.IFILE, null);
        } catch (CoreException ex) {
          // TODO Log error.
        }
      }
      getDesignerPage().applyStructuredTreeState(structureState);
    }
  }

  private void doSetInput(IEditorInput input, boolean withNotify) {
    IEditorInput previousInput = getEditorInput();
    // Setting an input equal to the current one does nothing; reInputDirect is the path for
    // reloading the same input.
    if (previousInput != null && previousInput.equals(input)) {
      return;
    }

    // The old buffer must be released before the new input is set. disconnectFileBuffer finds its
    // file through getCurrentFile, which reads the editor input.
    if (mPagesCreated && previousInput != null) {
      IFile currentFile = getCurrentFile();
      disconnectFileBuffer(currentFile);
      mDataBinding = null;
      mTestCaseManager = null;
    }
    
    if (withNotify) {
      super.setInputWithNotify(input);
    } else {
      super.setInput(input);
    }

    // A new manager is always created for the new input, replacing the previous one together with
    // any unsaved test cases it held.
    mTestCaseManager = new TestCaseManager(this);

    if (mDesigner != null) {
      ContentDesignerPage page = getDesignerPage();
      page.updateEditorContexts();
    }
    
    // During init no pages exist yet, so loading waits for createPages.
    if (mPagesCreated) {
      updateContents();
      updateDataBinding();
      if (input instanceof ContentDesignerEditorInput) {
        processContentDesignerEditorInput((ContentDesignerEditorInput) input);
      }
    }
  }
  
  /**
   * Activates editor type defined by {@link ContentDesignerEditorInput#getTargetEditorType()} and the
   * editor's test case of the same name as {@link ContentDesignerEditorInput#getTestCase()}
   * @param input
   */
  private void processContentDesignerEditorInput(ContentDesignerEditorInput input) {
    TestCaseManager manager = getTestCaseManager();
    // Test cases are matched by name against the current manager. Nothing changes when none
    // matches or when the match is already active.
    if (input.getTestCase() != null && manager != null && manager.getTestCases() != null) {
      TestCase testCase = manager.getTestCases().getTestCase(input.getTestCase().getName());
      if (testCase != null && testCase != manager.getActiveTestCase()) {
        getDesignerPage().changeTestCase(testCase, true, false);
      }
    }
    // The JavaScript file is regenerated before any page switch, including a switch to a page
    // other than scripts.
    EditorPart editor = getEditorByEditorType(input.getTargetEditorType());
    if (editor != null && (getActiveEditor() == null || !getActiveEditor().equals(editor))) {
      mScriptsEditor.prepareJavasriptFile(true);
      setActiveEditor(editor);
    }
  }
  
  public void updateDataBinding() {
    // Without a loaded element there is no root part to read the definition from, so the previous
    // binding is kept.
    if (mCurrentElement != null) {
      try {
        DataBindingDefinition definition = loadDataBindingDefinition();
        mDataBinding = new DocumentDataBindingImpl(
            DocumentName.fromPath(definition.getTemplateName()), definition,
            CommonPlugin.getWorkbenchResourceProvider());
      } catch (SAXException e) {
        // Only XML parse errors are handled here. They go to the UPDATE handler, unwrapped to the
        // embedded exception when the SAXException carries one, and mDataBinding keeps its
        // previous value. Other runtime failures propagate.
        ContentDesignerExceptionHandler handler =
            mExceptionHandlers.get(ContentDesignerExceptionHandler.ExceptionHandlerType.UPDATE);
        handler.handleUncategorizedException(e.getException() == null ? e : e.getException());
      }
    }
  }

  private DataBindingDefinition loadDataBindingDefinition() {
    // The definition comes from the current template file. For a model file edited under a
    // template, that is the template rather than the opened file.
    IFile currentFile = getCurrentTemplateFile();
    return TonicWorkbenchCommonUtils.loadDataBindingDefinition(
        currentFile, mCurrentElement.getRoot().getRootPart());
  }

  public DocumentDataBinding getDataBinding() {
    return mDataBinding;
  }
  
  private void createDesignPage() {
    mDesigner = new ContentDesignerGraphicalEditor(this);
    try {
      // The design page's index is kept for activateGraphicalEditor, which selects this tab
      // directly.
      mContentDesignerGraphicalEditorIdx = addPage(mDesigner, getEditorInput());
      setPageText(mContentDesignerGraphicalEditorIdx, Messages.getString("ContentDesigner.DesignPageName"));
    } catch (PartInitException e) {
      CommonPlugin.logError(getClass(), "Error creating design page editor", e);
      CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
          Messages.getString("ContentDesigner.CreateDesignerEditorFailed") + e.getLocalizedMessage());
    }
  }

  /**
   * Initializes the editor. Script inputs are redirected to their template and mtxz files are opened
   * through an mtxz input.
   */
  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    mDocumentListener = new IDocumentListener() {
      public void documentChanged(DocumentEvent event) {
    	// Flag the content as changed for JS file generation
        getScriptEditor().resetPreparedJavascriptFileStatus();
        // Changes made by this editor itself need no content update
        if (!mEditing) {
          DelayedExecuteScheduler scheduler = DelayedExecuteScheduler.getInstance();
          // Each outside edit queues updateContents through addAfterLast with a delay of 700,
          // reusing the same runnable. The dirty state is refreshed for every edit, including this
          // editor's own.
          scheduler.addAfterLast(mUpdateContentsRunnable, 700, true);
        }
        fireDirtyPropertyChange();
      }

      public void documentAboutToBeChanged(DocumentEvent event) {
      }
    };

    // Listener handed out through getRefDocumentListener for referenced documents. It only
    // refreshes the dirty state and never reparses.
    mRefDocumentListener = new IDocumentListener() {
      public void documentChanged(DocumentEvent event) {
        fireDirtyPropertyChange();
      }

      public void documentAboutToBeChanged(DocumentEvent event) {
      }
    };

    // Also handed out through getFileBufferListener, so each callback checks which buffer it
    // concerns.
    mFileBufferListener = new IFileBufferListener() {
      public void underlyingFileMoved(IFileBuffer buffer, IPath path) {
      }

      public void underlyingFileDeleted(IFileBuffer buffer) {
        if (buffer.equals(mBuffer)) {

        }
        // Disconnect the buffer of the deleted file
        TextFileBufferManager manager = TextFileBufferManager.getInstance();
        // The deleted file's buffer is released through TextFileBufferManager. A reload is queued
        // only when that call returns true and no write of this editor is in progress.
        if (manager.disconnectDeletedFileBuffer(buffer, ContentDesigner.this, getClass()) && !mEditing) {
          DelayedExecuteScheduler.getInstance().add(mUpdateContentsRunnable,
              mUpdateContentsRunnable);
        }
      }

      public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated) {
      }

      public void stateChanging(IFileBuffer buffer) {
      }

      public void stateChangeFailed(IFileBuffer buffer) {
      }

      public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty) {
        // Only dirty changes of the main buffer refresh the dirty state here.
        if (buffer.equals(mBuffer)) {
          fireDirtyPropertyChange();
        }
      }

      public void bufferDisposed(IFileBuffer buffer) {
      }

      public void bufferCreated(IFileBuffer buffer) {
      }

      public void bufferContentReplaced(IFileBuffer buffer) {
      }

      public void bufferContentAboutToBeReplaced(IFileBuffer buffer) {
      }
    };

    // Inputs are redirected before super.init, so the site and part name see the final input. A
    // path ending in "js" opens the template its script belongs to, and stays unchanged when none
    // is found. A path ending in "mtxz" is wrapped as an MtxzFileInput, and any failure aborts
    // opening with an unchecked exception. endsWith checks the raw path text, so any path ending
    // in those letters qualifies.
    if (input instanceof FileEditorInput) {
      String string = ((FileEditorInput) input).getFile().getFullPath().toString();
      if (string.endsWith("js")) {
        IFile template =
            TonicScriptFileInfo.getTemplateFromScriptResourceName(((FileEditorInput) input).getFile());
        if (template != null) {
          input = new FileEditorInput(template);
        }
      } else if (string.endsWith("mtxz")) {
        try {
          input = MtxzFileInput.MTXZFactory.create(((FileEditorInput) input).getFile());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }

    super.init(site, input);

    // The part name comes from the redirected input, so a script file shows its template's name.
    setPartName(input.getName());
    
    // Switch the user to the MTEXT perspective asynchronously, once the editor site is available.
    CommonPlugin.asyncExec(new Runnable() {
      
      @Override
      public void run() {
        MTextTonicPerspective.changePerspective(getSite());
      }
    });
  }

  @Override
  protected void pageChange(int newPageIndex) {
    // Only delegates; page activation is handled by the listener from createPageChangedListener.
    super.pageChange(newPageIndex);
    
  }
  
  /**
   * Returns false without a site, and also when another editor is active while the editor area is
   * hidden. In every other case with a site it returns true, even when another editor is active in
   * a visible area.
   */
  protected boolean isActivePart() {
    IEditorSite editorSite = getEditorSite();

    if (editorSite != null) {
      if (!(editorSite.getPage().getActiveEditor().equals(this))
          && (editorSite.getPage().isEditorAreaVisible() == false)) {
        return false;
      }

      return true;
    }

    return false;

  }

  /**
   * Every step is null-checked, so this is harmless before a site exists and after it is gone.
   */
  private void removePartListener() {
    IEditorSite editorSite = getEditorSite();
    if (editorSite != null) {
      IWorkbenchPage page = editorSite.getPage();
      if (page != null) {
        page.removePartListener(this);
      }
    }
  }

  private void addPartListener() {
    IEditorSite editorSite = getEditorSite();
    if (editorSite != null) {
      IWorkbenchPage page = editorSite.getPage();
      if (page != null) {
        page.addPartListener(this);
      }
    }
  }

  /**
   * The listener is removed while getEditorSite still returns the old site, then added on the new
   * site's page. It is therefore registered with one page at a time.
   */
  @Override
  protected void setSite(IWorkbenchPartSite site) {
    removePartListener();
    super.setSite(site);
    addPartListener();
  }

  /**
   * Tries three sources in turn. First, an adapted workspace file, but only if it exists. Second,
   * the full path of a storage input, mapped to a workspace file handle that may not exist. Third,
   * the path of a URI input, taken as a workspace full path, so "/proj/a.tonic" maps to a.tonic in
   * project proj. Other inputs give null.
   */
  public IFile getCurrentFile() {
    IEditorInput input = getEditorInput();
    if (input != null) {
      IFile file = input.getAdapter(IFile.class);
      if (file != null && file.exists()) {
        return file;
      }
    }
    if (input instanceof IStorageEditorInput) {
      try {
        IPath path = ((IStorageEditorInput) input).getStorage().getFullPath();
        if (path != null) {
          return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        }
      } catch (CoreException e) {
        // Nothing to do.
      }
    }
    if (input instanceof IURIEditorInput) {
      URI uri = ((IURIEditorInput) input).getURI();
      return ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromOSString(uri.getPath()));
    }
    return null;
  }

  /**
   * A missing file, a non-model file, or a failure reading its content description returns the
   * opened file itself. Only model files are redirected to the template file held by the
   * current-file provider.
   */
  public IFile getCurrentTemplateFile() {
    IFile currentFile = getCurrentFile();

    try {
      if (currentFile.exists() == false || isModelFile(currentFile) == false) {
        return currentFile;
      }
      return mContentDesignerCurrentFileProvider.getCurrentTemplateFile();
    } catch (CoreException e) {
      return currentFile;
    }
  }

  /**
   * The workspace full path is converted by PathUtil.toMTextPath before it becomes a DocumentName.
   */
  public DocumentName getCurrentDocumentName() {
    IFile file = getCurrentFile();
    return DocumentName.fromPath(PathUtil.toMTextPath(file.getFullPath(), false));
  }

  /**
   * Updates the designer view contents with the contents of the current file.
   */
  public void updateContents() {
    // Calls arriving after dispose, such as queued delayed updates, do nothing.
    if (mDisposed) {
      return;
    }
    
    // storeTreeState reports whether there is state to restore. Restoring happens in the outer
    // finally, after the tree has been rebuilt.
    final boolean restoreTreeState = getDesignerPage().getDataViewProvider().storeTreeState();
    try {   
      ContentDesignerExceptionHandler handler =
          mExceptionHandlers.get(ContentDesignerExceptionHandler.ExceptionHandlerType.UPDATE);
      // Updates synchronize on the UPDATE handler, whose collected errors are bound to the file by
      // init and reported by handleErrors. Two reloads therefore can't interleave their errors.
      synchronized (handler) {
        if (mCurrentElement != null) {  
          // Before reparsing, the active test case gets back the root part instance of the tree
          // about to be replaced, with true as the second argument. The data view is then
          // refreshed with changeDataViewCurrentInstance(false).
          mTestCaseManager.updateForceVisibilityPositions();
          RootPartInstance rootPartInstance = mCurrentElement.getRoot().getRootPartInstance();
          TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
          if (rootPartInstance != null && activeTestCase != null) {
            activeTestCase.returnRootPartInstance(rootPartInstance, true);
          }
          getDesignerPage().changeDataViewCurrentInstance(false);
        }
  
        // Refresh the file if not synchronized
        boolean synchronized1;
        final IFile file = getCurrentFile();
        // A file out of sync with the disk is refreshed first. A refresh failure is ignored, and
        // parsing goes on with whatever the buffer or file yields.
        synchronized1 = file.isSynchronized(org.eclipse.core.resources.IResource.DEPTH_ONE);
        if (!synchronized1) {
          try {
            file.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_ZERO, null);
          } catch (CoreException e) {
            // Nothing to do.
          }
        }
  
        // BaseContext, the exception handler and the MOMS context pushed here are popped in the
        // finally block below. Every exit path therefore leaves the registry as it found it.
        handler.init(file);
        ContextRegistry.getInstance().push(BaseContext.class, new WorkspaceBaseContext(file));
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
        pushMomsContext();
  
        try {
          // getInputContents connects the buffer on first use. A null stream, from an input kind
          // it doesn't handle, or a null descriptor skips loading and keeps the previous element.
          final InputStream contents = getInputContents();
          try {
            if (contents != null) {
              ElementClassDescriptor elementClassDesc = getClassByContentType();
              if (elementClassDesc != null) {
                final Class cl = elementClassDesc.mPartClass;
                // The metadata-definition provider is pushed only around parsing and popped in its
                // own finally.
                ContextRegistry.getInstance().push(MetadataDefinitionProvider.class,
                    new ResourceProviderMetadataDefinitionProvider(getResourceProvider()));
                try {
                  CompoundContextSource contextSource = new CompoundContextSource();
                  XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                  // External entities are disabled, so the reader doesn't fetch entity content
                  // from outside the file. The reader decodes with the file's charset, the same
                  // charset getInputContents uses to encode buffer text.
                  inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                  XMLStreamReader streamReader = inputFactory.createXMLStreamReader(contents, file.getCharset());
                  final Reader reader = new Reader();
                  // A part file is read under the synthetic parents built by buildParentTree. A
                  // Root file gets null as its parent and is read without one.
                  Element parent = buildParentTree(cl);
  
                  PartRef.Builder builder = null;
                  // Part types also get a part ref, taken from an editing template when one
                  // matches. That ref replaces the synthetic parent as the element the part is
                  // read under.
                  if (elementClassDesc.mPartRefClass != null) {
                    builder = preparePartRefBuilder(elementClassDesc, parent);
                    parent = (Element) builder.getBuiltInstance();
                  }
                  // Contexts offered by the ancestors of the parent become available while the
                  // file is read.
                  contextSource.addFromElement(parent);
  
                  final Element elementParent = parent;
                  final PartRef.Builder partRefBuilder = builder;
                  ContextRegistry.getInstance().callWithContexts(new Callable<Void>() {
                    @Override
                    public Void call() throws SerializationException {
                      ContentDesignerPage page = getDesignerPage();
                      // beginUpdate and endUpdate bracket the whole reload; endUpdate runs in
                      // finally even when reading fails.
                      page.beginUpdate();
                      try {
                        XMLStreamReaderInput readerInput = new XMLStreamReaderInput(streamReader);
                        final SourceTrack sourceTrack = new SourceTrack();
                        // Source tracking records where each element sits in the text. load stores
                        // this SourceTrack as mSourceTrack, and updateFileBuffer writes with it
                        // later.
                        readerInput.enableSourceTracking(sourceTrack);
                        ContextRegistry.getInstance().push(InputContext.class,
                            new InputContext(readerInput, getResourceName(file)));
                        Element element;
                        try {
                          element = (Element) reader.read(readerInput, cl, elementParent);
                        } catch (SerializationException e) {
                          // Parse errors get the reader's current location and the resource name,
                          // then propagate to the outer catch.
                          e.setLocation(readerInput.getLocation());
                          e.setResourceName(getResourceName(file));
                          throw e;
                        } finally {
                          ContextRegistry.getInstance().pop(InputContext.class);
                        }
                        
                        // Once the part is read, the ref is completed. It points at the part and
                        // at the file's own resource name as a reference URI, and is then built.
                        if (partRefBuilder != null) {
                          partRefBuilder.setReferencedPart((Part) element);
                          partRefBuilder.setUri(getResourceName(file).toReference(true, false, true));
                          partRefBuilder.build();
                        }
  
                        Root root = element.getRoot();
                        // load must run before updateDataBinding, which reads mCurrentElement.
                        ContentDesigner.this.load(element, root, sourceTrack);
  
                        ContentDesigner.this.updateDataBinding();
                        updateMetadata();
  
                        // The scripts page is regenerated here only when it is active; otherwise
                        // selecting its tab regenerates it.
                        int activePage = ContentDesigner.this.getActivePage();
                        if (ContentDesigner.this.mContentDesignerScriptsEditorIdx == activePage
                            && ContentDesigner.this.mScriptsEditor != null) {
                          refreshScriptEditor();
                        }
  
                        // The source-track context reads the field on every call rather than
                        // capturing the local SourceTrack.
                        ContextRegistry.getInstance().push(DeserializedSourceTrackContext.class,
                            new DeserializedSourceTrackContext() {
                              public SourceTrack getSourceTrack() {
                                return ContentDesigner.this.mSourceTrack;
                              }
                            });
  
                        // Both contexts exist only during contentUpdated and are popped in reverse
                        // order of pushing.
                        ContextRegistry.getInstance().push(StyleCollectionLoadHandlerContext.class,
                            page.getController().getStyleCollectionResourceContext());
                        try {
                          getDesignerPage().contentUpdated();
                        } finally {
                          ContextRegistry.getInstance().pop(StyleCollectionLoadHandlerContext.class);
                          ContextRegistry.getInstance().pop(DeserializedSourceTrackContext.class);
                        }
                      } finally {
                        getDesignerPage().endUpdate();
                      }
      
                      return null;
                    }
                  }, new ContextSource[] { contextSource });
                } finally {
                  ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
                }
              }
            }
          } finally {
            if (contents != null) {
              contents.close();
            }
          }
        } catch (Exception e) {
          // Any failure, including parse errors and I/O errors on close, is recorded by the UPDATE
          // handler. The designer is then loaded with nothing, which also clears mCurrentElement
          // and mSourceTrack.
          handler.handleUncategorizedException(e);
          load(null, null, null);
        } finally {
          ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
          ContextRegistry.getInstance().pop(BaseContext.class);
          popMomsContext();
          // Errors are reported after the contexts are popped, whether loading succeeded or not.
          handleErrors(handler);
        }
      }
    } finally {
      if (restoreTreeState) {
        getDesignerPage().getDataViewProvider().restoreTreeState();
      }
    }

    // The info bar for refreshing multiply referenced models is hidden after every update.
    showRefreshMultipleReferencedModelInfoBar(false);
  }
  
  /**
   * Pushes and pops are paired through the same null check of mOmsContext, so the pop matches
   * exactly when a push happened.
   */
  public void pushMomsContext() {
    if (mOmsContext != null) {
      ContextRegistry.getInstance().push(SystemScriptableMomsContext.class, mOmsContext);
    }
  }
  
  public void popMomsContext() {
    if (mOmsContext != null) {
      ContextRegistry.getInstance().pop(SystemScriptableMomsContext.class);
    }
  }

  /**
   * Creates builder for {@link PartRef}, searches for corresponding part ref in Editing templates and create
   * builder according to {@link PartRef} from Editing templates if it is found.
   * 
   * @param elementClassDesc
   *          class descriptor of edited template
   * @param parent
   *          parent for {@link PartRef} being searched for.
   * @return
   * @throws SerializationException
   * @throws OperationFailedException
   */
  private PartRef.Builder preparePartRefBuilder(ElementClassDescriptor elementClassDesc, Element parent)
      throws SerializationException, OperationFailedException {
    PartRef.Builder builder = null;

    ModelEditingTemplatesManager modelEditingTemplatesManager =
        getDesignerPage().getController().getModelEditingTemplatesManager();
    ModelEditingTemplateContext modelEditingTemplatesContext = modelEditingTemplatesManager.getModelEditingTemplateContext();
    // The editing-template lookup searches from a fresh synthetic Root, built by the same chain
    // used for parsing.
    Root parentRoot = (Root) buildParentTree(RootPart.class);

    ModelEditingTemplatesManager.ParentTreeResult<PartRef> parentTreeResult =
        modelEditingTemplatesManager.getParentTreeFromEditingTemplates(parentRoot, elementClassDesc.mPartRefClass);
    if (parentTreeResult != null) {
      PartRef partRefFromEditingTemplate = parentTreeResult.getPartRef();
      AbstractElement partRefParent = (AbstractElement) partRefFromEditingTemplate.getParent();
      // The builder is created for the concrete class of the template's ref, under that ref's
      // parent. If reflection yields no builder, the fallback below creates a plain one.
      builder = (PartRef.Builder) (Object) ElementRelationDescriptor.createBuilder(partRefParent,
          partRefFromEditingTemplate.getClass());
      
      if (builder != null) {
        builder.setElement(partRefFromEditingTemplate);
  
        // Every extension of the ref being built is flagged for reassignment.
        ItemList<Extension> extensions = ((PartRef) builder.getBuiltInstance()).getExtensions();
        for (Extension extension : extensions.asList()) {
          extension.setReassignNeeded(true);
        }
  
        // The builder is attached under the template ref's parent, at the index that ref currently
        // occupies.
        builder.setParent(partRefFromEditingTemplate.getParent(),
            partRefParent.getChildElementIndex(partRefFromEditingTemplate));
  
        // Delete part ref corresponding to Editing template from template file
        partRefFromEditingTemplate.delete().execute(
            (Element) partRefFromEditingTemplate.getRoot());
  
        // The editing-template context is activated with the built ref and the template's document
        // path. Test cases are reloaded afterwards so they follow the now active template.
        modelEditingTemplatesContext.activate((PartRef) builder.getBuiltInstance(),
            parentTreeResult.getDocumentPath());
        mTestCaseManager.loadTestCases();
      }
    }

    // Without a matching editing template, the ref is built under the synthetic parent passed in,
    // and any editing-template context is deactivated. createBuilder may still return null here.
    if (builder == null) {
      builder = (PartRef.Builder) (Object) ElementRelationDescriptor.createBuilder(parent,
          elementClassDesc.mPartRefClass);
      modelEditingTemplatesContext.deactivate();
    }

    return builder;
  }

  /**
   * Logs and refreshes markers only for the given handler. The error info bar, however, considers
   * every handler: it is shown when any marker of any handler has error severity. The break ends
   * only the inner loop, which doesn't change the result.
   */
  public void handleErrors(ContentDesignerExceptionHandler handler) {
    handler.logExceptions(getClass());
    handler.updateErrorMarkers();

    boolean showErrorInfoBar = false;
    for (ContentDesignerExceptionHandler h : mExceptionHandlers.values()) {
      for (TonicErrorMarkerInfo markerInfo : h.getErrorMarkerInfos()) {
        if (IMarker.SEVERITY_ERROR == markerInfo.getSeverity().intValue()) {
          showErrorInfoBar = true;
          break;
        }
      }
    }
    showErrorInfoBar(showErrorInfoBar);
  }

  private void showErrorInfoBar(boolean hasExceptions) {
    mDesigner.showErrorInfoBar(hasExceptions);
  }
  
  private void showRefreshMultipleReferencedModelInfoBar(boolean hasExceptions) {
    mDesigner.showRefreshMultipleReferencedModelInfoBar(hasExceptions);
  }

  /**
   * Instantiates, validates and resolves the language of the whole document that contains element,
   * with the INSTANTIATE handler collecting errors. The document-name context carries the active
   * test case's name, or null when there is none.
   */
  public void instantiate(Element element) {
    ContentDesignerExceptionHandler handler =
        mExceptionHandlers.get(ContentDesignerExceptionHandler.ExceptionHandlerType.INSTANTIATE);
    handler.init(getCurrentTemplateFile());
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
    ContextRegistry.getInstance().push(BaseContext.class, new WorkspaceBaseContext(getCurrentTemplateFile()));
    TestCaseManager manager = getTestCaseManager();
    TestCase testCase = (manager != null) ? manager.getActiveTestCase() : null;
    ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class, 
        new SystemScriptableDocumentNameContext(testCase != null ? testCase.getName() : null));
    // Returns whether the optional environment context was pushed, so the finally block pops it
    // only in that case.
    boolean envContextPushed = pushSystemEnvironmentPropertiesContext();

    try {
      // DesignModeContext carries the designer's instantiate listener during instantiation and
      // validation only.
      ContextRegistry.getInstance().push(DesignModeContext.class, createInstantiateListener());
      try {
        Root root = element.getRoot();
        root.instantiate();
        root.validate();
        // Forced validation also reads nodes that validate() itself doesn't reach, but only when
        // the plugin preference asks for validation problems.
        if (ContentDesignerPlugin.getDefault().isShowValidationProblems()) {
          forceValidation(root);
        }
        getDesignerPage().getController().resolveDocumentLanguage(root);
      } finally {
        ContextRegistry.getInstance().pop(DesignModeContext.class);
      }
      // Instantiation may change what the scripts file shows, so the prepared JavaScript file is
      // marked stale.
      getScriptEditor().resetPreparedJavascriptFileStatus();
    } finally {
      ContextRegistry.getInstance().pop(BaseContext.class);
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
      ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
      if (envContextPushed) {
        ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
      }

      // Errors are reported after all pops, including when instantiation throws.
      handleErrors(handler);
    }
  }

  private void forceValidation(Root root) {
    try {
      // Visitor failures are rethrown unchecked as IllegalStateException.
      root.accept(new ForceValidationVisitor(), null);
    } catch (DOMVisitorException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Visits every part instance and reads the value of each data node whose definition has a
   * non-empty validation. It relies on that read to run the validation.
   */
  private static class ForceValidationVisitor extends DOMVisitorAdapter {

    public ForceValidationVisitor() {
      super(true, new PartInstancePath());
    }

    @Override
    protected DOMVisitorResult partInstanceStart(DOMVisitor visitor, AbstractPartInstance element, Map userData)
        throws DOMVisitorException {
      // Each instance's data container is matched against the data definitions of its part.
      triggerValidation(element.getDataContainer(), element.getPart().getDataDefinition());
      return DOMVisitorResult.CONTINUE;
    }

    /**
     * Existing children are read and descended into first, and their names recorded. Then each
     * definition with a non-empty validation whose name wasn't recorded gets an absent node that
     * is created, read and descended into. For children {a} and validated definitions {a, b}, a is
     * read as existing and b as a new absent node. triggered.add returning false also skips a
     * second definition with the same name.
     */
    private void triggerValidation(DataNodeParent parent, Iterable<? extends AbstractDataNodeDef> childrenDefs) {
      Set<String> triggered = new HashSet<String>();
      for (DataNode child : parent.children()) {
        DataNodeValidation validation = child.getDefinition().getValidation();
        if (validation != null && !validation.isEmpty()) {
          // TODO: Replace this dirty trick when we are able to manually trigger validation.
          child.getValue();
        }
        triggered.add(child.getName());
        triggerValidation(child, child.getDefinition().getChildren());
      }
      for (AbstractDataNodeDef childDef : childrenDefs) {
        DataNodeValidation validation = childDef.getValidation();
        if (validation != null && !validation.isEmpty() && triggered.add(childDef.getName())) {
          // TODO: Replace this dirty trick when we are able to manually trigger validation.
          DataNode node = DataNode.createAbsent(parent, childDef);
          node.getValue();
          triggerValidation(node, childDef.getChildren());
        }
      }
    }
  }

  private InstantiateListener createInstantiateListener() {
    return getDesignerPage().createInstantiateListener();
  }

  public ResourceLoaderContext getResourceLoaderContext() {
    // Created once over the resource provider and reused afterwards.
    if (mResourceLoaderContext == null) {
      mResourceLoaderContext = new ResourceProviderResourceLoader(getResourceProvider());
    }
    return mResourceLoaderContext;
  }

  public IResourceProvider getResourceProvider() {
    // Built once per editor until disposeResourceProvider clears it.
    if (mResourceProvider == null) {
      // TODO: Use the default resource provider and set the parent of the document resource provider to
      // this provider.
      final DefaultResourceProvider defaultResourceProvider =
          new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches());
      // The private default provider copies the database server name of the workbench provider,
      // which the cast requires to be a DefaultResourceProvider.
      defaultResourceProvider.setDatabaseServerName(((DefaultResourceProvider) CommonPlugin
          .getWorkbenchResourceProvider()).getDatabaseServerName());
      // The document provider reports referenced-document changes through
      // createDocumentChangeListener and gets two resource-type lists, the second adding IMAGE. It
      // is placed in front of the default provider in FIRST_NONRESOLVING mode.
      mResourceProvider =
          ResourceProviderDecorator.decorate(new DocumentResourceProvider(
              createDocumentChangeListener(), Arrays.asList(ResourceType.TONIC_MODEL,
                  ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_OUTPUT_SETTINGS, ResourceType.STYLE_COLLECTION),Arrays.asList(ResourceType.TONIC_MODEL,
                      ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_OUTPUT_SETTINGS, ResourceType.STYLE_COLLECTION,
                      ResourceType.IMAGE)), defaultResourceProvider,
              ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
      
      // Embedded objects, from the input or the active test case, become the outermost provider.
      // This needs mTestCaseManager to be set already.
      if (mEmbeddedProvider == null) {
        TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
        EmbeddedObjects embeddedObjects = getEmbeddedObjects(activeTestCase);
        mEmbeddedProvider = new EmbeddedObjectsResourceProvider(embeddedObjects);
        
        mResourceProvider = ResourceProviderDecorator.decorate(
            mEmbeddedProvider, mResourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
      }
      
      
      // A listener is registered only when the workbench provider is a DefaultResourceProvider. A
      // change of the configuration document copies the new server name into the private provider
      // and refreshes the editor asynchronously. disposeResourceProvider removes the listener.
      final IResourceProvider workbenchResourceProvider = CommonPlugin.getInstance().getResourceProvider();
      if (workbenchResourceProvider instanceof DefaultResourceProvider) {
        mResourceProviderChangeListener = new AbstractResourceChangeListener() {
          @Override
          public void resourceCacheInvalidated() {
            // Nothing to do.
          }
          
          @Override
          public void resourceChanged(DocumentName resourceName) {
            // Delegate the resource change.
            if (resourceName.equals(ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME)) {
              defaultResourceProvider.setDatabaseServerName(
                  ((DefaultResourceProvider) workbenchResourceProvider).getDatabaseServerName());
              CommonPlugin.asyncExec(new Runnable() {
                @Override
                public void run() {
                  ContentDesigner.this.refresh();
                }
              });
            }
          }
        };
        ((DefaultResourceProvider) workbenchResourceProvider).addResourceChangeListener(mResourceProviderChangeListener);
      }
    }
    return mResourceProvider;
  }

  /**
   * Embedded objects supplied by the input take precedence over those of the test case. With
   * neither, an empty set is used.
   */
  private EmbeddedObjects getEmbeddedObjects(TestCase activeTestCase) {
    EmbeddedObjects embeddedObjects = getEditorInput().getAdapter(EmbeddedObjects.class);
    if (embeddedObjects == null) {
      embeddedObjects = activeTestCase == null ? new EmbeddedObjects() : activeTestCase.getEmbeddedObjects();
    }
    return embeddedObjects;
  }

  /**
   * For an affected document, a pending count is consumed when the change is this editor's own
   * write coming back. Otherwise reinstantiation and reformatting run when the design page is
   * shown, or are postponed. The dirty state is refreshed for affected documents in every case. A
   * changed image that isn't otherwise affected clears the image cache before reinstantiation,
   * postponed in the same way.
   */
  protected IReferencedDocumentChangeListener createDocumentChangeListener() {
    return new IReferencedDocumentChangeListener() {

      @Override
      public void resourceChanged(DocumentName name) {
        if (isAffectedResource(name)) {
          if (isFileBufferChangePending(name)) {
            removePendingFileBufferChange(name);
          } else if (isUpdateContentsPossible()) {
            getDesignerPage().getController().reinstantiateAndReformat();
          }
          fireDirtyPropertyChange();
        } else if (ResourceType.fromFilename(name.getFullName()) == ResourceType.IMAGE) {
          if (isUpdateContentsPossible()) {
            getDesignerPage().getController().clearImageCache();
            getDesignerPage().getController().reinstantiateAndReformat();
          }
        }
      }
    };
  }
  
  private boolean isVisible() {
    IEditorSite editorSite = getEditorSite();
    if (editorSite != null) {
      return editorSite.getPage().isPartVisible(this);
    }
    return false;
  }
  
  /**
   * Besides answering, records a postponed update when the design page isn't selected or visible,
   * so that partActivated reloads later.
   */
  private boolean isUpdateContentsPossible() {
    if (getSelectedPage() instanceof ContentDesignerGraphicalEditor && isVisible()) {
      return true;
    } else {
      mPostponedUpdateContents = true;
    }
    return false;
  }

  /**
   * The editor's own document never counts. A document backing one of the saveables counts. So
   * does any Default.styleCollection the loader lists under the base folder from
   * BaseContext.checkBase(null). A null listing, a loader error or an invalid folder name give
   * false.
   */
  protected boolean isAffectedResource(DocumentName name) {
    if (name != null && !name.equals(getCurrentDocumentName())) {
      Saveable[] saveables = getSaveables();
      for (Saveable s : saveables) {
        ContentDesignerSaveable saveable = (ContentDesignerSaveable) s;
        if (name.equals(saveable.getDocumentName())) {
          return true;
        }
      }

      FolderName base = BaseContext.checkBase(null);
      if (base != null) {
        try {
          DocumentName[] styleCollections = getResourceLoaderContext()
              .listResources(base, DocumentName.fromPath("Default.styleCollection"));
          if (styleCollections != null) {
            for (int i = 0; i < styleCollections.length; i++) {
              if (styleCollections[i].equals(name)) {
                return true;
              }
            }
          } else {
            return false;
          }
        } catch (InvalidFolderNameException e) {
        } catch (ResourceLoaderException e) {
        }
      }
    }

    return false;
  }

  /**
   * For file and mtxz inputs, a connected buffer is preferred so unsaved edits are parsed. Its
   * text is re-encoded in the file's charset. This call also connects the buffer as a side effect. Returns null
   * for input kinds not handled here.
   */
  private InputStream getInputContents() throws UnsupportedEncodingException, CoreException {
    IFile file = getCurrentFile();

    IEditorInput editorInput = getEditorInput();
    if (editorInput instanceof FileEditorInput) {
      // Connects the buffer on the first call; later calls reuse it.
      connectFileBuffer(file);
      if (mBuffer != null && mBuffer.getDocument() != null) {
        String documentContent = mBuffer.getDocument().get();
        return new ByteArrayInputStream(documentContent.getBytes(file.getCharset()));
      } else if (file != null && file.exists()) {
        // Without a buffer the file on disk is read, so unsaved text is not seen.
        return file.getContents();
      }
    } else if (editorInput instanceof MtxzFileInput) {
      connectMtxzBuffer((MtxzFileInput) editorInput);
      if (mBuffer != null && mBuffer.getDocument() != null) {
        String documentContent = mBuffer.getDocument().get();
        return new ByteArrayInputStream(documentContent.getBytes(file.getCharset()));
      } else {
        // Without a buffer, an mtxz input falls back to the content of its storage.
        return ((MtxzFileInput) editorInput).getStorage().getContents();
      }
    } else if (editorInput instanceof IStorageEditorInput) {
      return ((IStorageEditorInput) editorInput).getStorage().getContents();
    } else if (editorInput instanceof IURIEditorInput) {
      try {
        return ((IURIEditorInput) editorInput).getURI().toURL().openStream();
      } catch (IOException e) {
        // URI inputs are opened as URL streams, with I/O failures wrapped in a CoreException.
        throw new CoreException(Status.error(e.getMessage(), e));
      }
    }
    return null;
  }

  private void connectFileBuffer(IFile file) {
    // Connects only while mBuffer is null, so repeated reads reuse one buffer. A failed connect is
    // logged, and getTextFileBuffer may then return null. In that case no document listener or
    // saveable exists, isReadOnly reports true, and reads fall back to the file on disk.
    if (mBuffer == null) {
      ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
      manager.addFileBufferListener(mFileBufferListener);
      IPath path = file.getFullPath();
      try {
        manager.connect(path, LocationKind.IFILE, null);
      } catch (CoreException e) {
        CommonPlugin.logError(getClass(), "Error connecting file buffer: " + path.toString(), e);
      }
      mBuffer = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path), LocationKind.IFILE);
      if (mBuffer != null) {
        mBuffer.getDocument().addDocumentListener(mDocumentListener);
        // The saveable ties the buffer to mSaveListener, so saving it also saves scripts, metadata
        // and test cases.
        ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager.getLifecycleListener(this);
        mSaveable =
            ContentDesignerSaveableManager.INSTANCE.connectSaveable(mBuffer, this, lifecycleListener, mSaveListener);
      }
    }
  }
  
  /**
   * Works like connectFileBuffer, but over an MtxzStore built from the save-as file and the input
   * content, connected as a file store.
   */
  private void connectMtxzBuffer(MtxzFileInput editorInput) {
    if (mBuffer == null) {
      ITextFileBufferManager manager = FileBuffersPlugin.getFileBufferManager();
      manager.addFileBufferListener(mFileBufferListener);
      IPath path = editorInput.getFullPath();
      MtxzStore mtxzStore = new MtxzStore(editorInput.getSaveAsFile(), editorInput.getContent());
      
      try {
        manager.connectFileStore(mtxzStore, null);
      } catch (CoreException e) {
        CommonPlugin.logError(getClass(), "Error connecting file buffer: " + path.toString(), e);
      }
      mBuffer = manager.getFileStoreTextFileBuffer(mtxzStore);
      if (mBuffer != null) {
        mBuffer.getDocument().addDocumentListener(mDocumentListener);
        ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager.getLifecycleListener(this);
        mSaveable =
            ContentDesignerSaveableManager.INSTANCE.connectSaveable(mBuffer, this, lifecycleListener, mSaveListener);
      }
    }
  }

  private void disconnectFileBuffer(IFile file) {
    // The saveable is released first. The document listener is removed before the revert below, so
    // discarding text doesn't schedule a reparse. A dirty buffer that nobody else shares is
    // reverted, which drops edits that were never saved, and its synchronization context is
    // released.
    if (mSaveable != null) {
      ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager.getLifecycleListener(this);
      ContentDesignerSaveableManager.INSTANCE.disconnectSaveable(file, this, lifecycleListener, mSaveListener);
      mSaveable = null;
    }
    
    if (mBuffer != null) {
      IDocument document = mBuffer.getDocument();
      if (document != null) {
        document.removeDocumentListener(mDocumentListener);
      }
      if (mBuffer.isDirty() && !mBuffer.isShared()) {
        try {
          mBuffer.revert(null);
        } catch (CoreException e) {
          CommonPlugin.logError(getClass(), "Error reverting file buffer.", e);
        }
      }
      if (mBuffer.isSynchronizationContextRequested()) {
        mBuffer.releaseSynchronizationContext();
      }
      mBuffer = null;
    }
    // Both the workspace-path connection and the mtxz file-store connection are released,
    // whichever one was used; failures are logged.
    ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
    manager.removeFileBufferListener(mFileBufferListener);
    IPath path = file.getFullPath();
    try {
      manager.disconnect(path, LocationKind.IFILE, null);
      manager.disconnectFileStore(new MtxzStore(file), null);
    } catch (CoreException e) {
      CommonPlugin.logError(getClass(), "Error disconnecting file buffer: " + path.toString(), e);
    }
  }

  /**
   * Detects the content type on first use and keeps the result, null included, for the editor's
   * lifetime.
   */
  ElementClassDescriptor getClassByContentType() {
    if(mContentType == CONTENT_TYPE_NOT_INITIALIZED) {
      mContentType = findContentType(); 
    }
    return mContentType;
  }
  
  
  /**
   * Detection uses both the current contents, buffer text included, and the file name. Reading the
   * contents connects the buffer as a side effect. Any exception, including one from a null
   * stream, yields null.
   */
  private ElementClassDescriptor findContentType() {
    IContentTypeManager manager = Platform.getContentTypeManager();
    try {
      IFile file = getCurrentFile();
      InputStream contents = getInputContents();
      try {
        IContentType ct = manager.findContentTypeFor(contents, file == null ? null : file.getFullPath().toString());
        if (ct == null) {
          return null;
        }
        return ELEMENT_CLASS_BY_CONTENT_TYPE.get(ct.getId());
      } finally {
        contents.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads the file from disk, so unsaved buffer text doesn't affect the result. Any failure gives
   * null.
   */
  public static ElementClassDescriptor getClassByContentType(IFile file) {
    IContentTypeManager manager = Platform.getContentTypeManager();
    try {
      InputStream contents = file.getContents();
      try {
        IContentType ct = manager.findContentTypeFor(contents, file.getFullPath().toString());
        if (ct == null) {
          return null;
        }
        return ELEMENT_CLASS_BY_CONTENT_TYPE.get(ct.getId());
      } finally {
        contents.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Uses the content type stored in the workspace description. It is true for the part types and
   * false for Root and RootPart documents and for a null file.
   */
  public static boolean isModelFile(IFile file) throws CoreException {
    if (file != null) {
      ElementClassDescriptor descr =
          ELEMENT_CLASS_BY_CONTENT_TYPE.get(file.getContentDescription().getContentType().getId());
      return !descr.mPartClass.equals(Root.class) && !descr.mPartClass.equals(RootPart.class);
    }

    return false;
  }

  /**
   * Decides from the file name alone, without reading any content.
   */
  public static ElementClassDescriptor getClassByContentType(String filename) {
    IContentTypeManager manager = Platform.getContentTypeManager();
    try {
      IContentType ct = manager.findContentTypeFor(filename);
      if (ct == null) {
        return null;
      }
      return ELEMENT_CLASS_BY_CONTENT_TYPE.get(ct.getId());
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * The designer receives the read-only flag with the tree. Pending write counts are cleared on
   * every load.
   */
  private void load(Element element, Root root, SourceTrack sourceTrack) {
    mCurrentElement = element;
    mSourceTrack = sourceTrack;
    getDesignerPage().load(element, root, isReadOnly());
    mPendingDocumentChanges.clear();
  }

  public Element getResourceRootElement() {
    return mCurrentElement;
  }

  public SourceTrack getSourceTrack() {
    return mSourceTrack;
  }

  public boolean isReadOnly() {
    // Read-only whenever no saveable was connected, as for storage or URI inputs or a buffer that
    // failed to connect.
    if (mSaveable == null) {
      return true;
    }
    return false;
  }

  /**
   * Builds the chain of parents a class must be read under. For a class that fits SectionChild but
   * none of the earlier child types, Root, RootPart, Document and Section are built in turn and
   * the Section is returned. For Root the first step already fits, so the result is null and Root
   * is read without a parent.
   */
  private Element buildParentTree(Class elementClass) throws SerializationException {
    Element result = null;
    List<ElementRelationDescriptor> descriptors = 
        isTableElement(elementClass) ? TABLE_CONTENT_PARENT_CHILD_DESC : CONTENT_PARENT_CHILD_DESC; 
    for (ElementRelationDescriptor desc : descriptors) {
      // A step whose own class fits the target ends the walk with the elements built so far.
      if (desc.mRelatedClass.isAssignableFrom(elementClass)) {
        return result;
      }
      AbstractElement.Builder builder = desc.getBuilder(result);
      result = (Element) builder.build();
      // A step whose child type fits the target returns the element just built as the parent.
      if (desc.mElementClass.isAssignableFrom(elementClass)) {
        return result;
      }
    }
    // Walking off the end of the chain also returns null.
    return null;
  }
  
  /**
   * Elements that are tables, or children of tables or rows, need the table chain, which contains
   * Table and Row steps.
   */
  private boolean isTableElement(Class elementClass) {
    if (TableElement.class.isAssignableFrom(elementClass)
        || TableChild.class.isAssignableFrom(elementClass)
        || RowChild.class.isAssignableFrom(elementClass)) {
      return true;
    }
    return false;
  }

  private void createSourcePage() {
    mSourceEditor = new ContentDesignerSourceEditor(this);
    try {
      int idx = addPage(mSourceEditor, getEditorInput());
      setPageText(idx, Messages.getString("ContentDesigner.SourcePageName"));
    } catch (PartInitException e) {
      CommonPlugin.logError(getClass(), "Error creating code page editor", e);
      CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
          Messages.getString("ContentDesigner.CreateSourceEditorFailed") + e.getLocalizedMessage());
    }

    // Source editor events are forwarded. A new input there, as after save-as, becomes this
    // editor's input through setInputWithNotify. Its title becomes the part name, and its dirty
    // changes are fired again.
    mSourceEditor.addPropertyListener(new IPropertyListener() {
      @Override
      public void propertyChanged(Object source, int propId) {
        if (propId == IEditorPart.PROP_INPUT) {
          IEditorInput editorInput = mSourceEditor.getEditorInput();
          setInputWithNotify(editorInput);
        } else if (propId == IWorkbenchPart.PROP_TITLE) {
          String sourcePartName = mSourceEditor.getPartName();
          setPartName(sourcePartName);
        } else if (propId == IEditorPart.PROP_DIRTY) {
          firePropertyChange(IEditorPart.PROP_DIRTY);
        }
      }
    });
  }

  /**
   * Saving goes through the saveables registered when the buffer connects, so this does nothing.
   */
  @Override
  public void doSave(IProgressMonitor monitor) {
    // Nothing to do.
  }

  @Override
  public void doSaveAs() {

    // The source editor performs save-as. Its new input is adopted through setInput, which reloads
    // through doSetInput, and pageChange runs again for the active page.
    mSourceEditor.doSaveAs();
    setInput(mSourceEditor.getEditorInput());
    int activePage = getActivePage();
    pageChange(activePage);

    // if script editor is visible , change the input
    if (mContentDesignerScriptsEditorIdx == activePage && mScriptsEditor != null) {
      mScriptsEditor.setInput(mScriptsEditor.getJavascriptInput());
      refreshScriptEditor();
    }

    fireDirtyPropertyChange();
  }

  @Override
  public boolean isSaveAsAllowed() {
    return true;
  }

  /**
   * An update postponed while the editor was hidden runs on activation, and the data view is given
   * the instance of the current selection. Activating another part clears this editor as the active
   * designer.
   */
  public void partActivated(IWorkbenchPart part) {
    ContentDesignerSaveableManager manager = ContentDesignerSaveableManager.INSTANCE;
    if (this == part) {
      int activePage = getActivePage();
      // A negative active page means no pages exist yet; nothing is done then.
      if (activePage >= 0) {
        if (mPostponedUpdateContents) {
          updateContents();
          mPostponedUpdateContents = false;
        }
        manager.setActiveContentDesigner(this);
        getDesignerPage().updateEditorContexts();
        // The marker listener is added on activation and removed on close or dispose.
        activateMarkersChangelistener();
        pageChange(activePage);
        getDesignerPage().changeDataViewCurrentInstance(false);
      }
    } else if (equals(manager.getActiveContentDesigner())) {
      manager.setActiveContentDesigner(null);
    }
  }

  public void partBroughtToTop(IWorkbenchPart part) {
  }

  public void partOpened(IWorkbenchPart part) {
    if (this == part) {
      ContentDesignerSaveableManager.INSTANCE.partOpened(this);
      getDesignerPage().updateProperties();
    }
  }

  public void partClosed(IWorkbenchPart part) {
    if (this == part) {
      // Sash weights are stored, and the error markers of every handler are deleted, when this
      // editor closes.
      getDesignerPage().storeSashesWeights();
      for (ContentDesignerExceptionHandler handler : mExceptionHandlers.values()) {
        handler.deleteErrorMarkers();
      }
      deactivateMarkersChangeListener();
    }
  }

  public void partDeactivated(IWorkbenchPart part) {
    if (this == part) {
      // Only the graphical editor is deactivated when this part loses activation.
      getDesigner().deactivate();
    }
  }

  private boolean isDisposed() {
    return mDisposed;
  }
  
  @Override
  public void dispose() {
    if (mScriptsEditor != null) {
      mScriptsEditor.disposeLockStateListener();
    }
    
    // mDisposed is set before teardown. getDesignerPage then returns null and updateContents
    // returns at once for any call arriving during or after disposal.
    mDisposed = true;
    ContentDesignerSaveableManager.INSTANCE.partClosing(this);
    removePartListener();
    disposeResourceProvider();
    deactivateMarkersChangeListener();
    if (mDesigner != null) {
      mDesigner.deactivate();
    }
    if (mSourceEditor != null) {
      mSourceEditor.deactivate();
    }
    if (mScriptsEditor != null) {
      mScriptsEditor.deactivate();
    }
    // The editor's own buffer is released first, then every buffer TextFileBufferManager connected
    // for this editor.
    disconnectFileBuffer(getCurrentFile());
    TextFileBufferManager.getInstance().disconnectAllFileBuffers(this, getClass());
    super.dispose();
    // Dispose listeners are notified after super.dispose. mDesigner is cleared afterwards.
    fireDisposeListener();
    mDesigner = null;
    mDocumentListener = null;
  }

  private void disposeResourceProvider() {
    // The same cast as in getResourceProvider applies. The next getResourceProvider call builds a
    // new chain.
    if (mResourceProviderChangeListener != null) {
      IResourceProvider workbenchResourceProvider = CommonPlugin.getInstance().getResourceProvider();
      ((DefaultResourceProvider) workbenchResourceProvider).removeResourceChangeListener(mResourceProviderChangeListener);
      mResourceProviderChangeListener = null;
    }
    DocumentResourceProvider.clear(mResourceProvider);
    mResourceProvider = null;
  }

  /**
   * With the null checker no buffer is ever reported as already written, so this single object
   * causes exactly one write.
   */
  public void contentModified(Root rootElement, AbstractElementObject abstractElementObject) {
    updateFileBuffers(rootElement, Collections.singletonList(abstractElementObject),
        NULL_BUFFER_DUPLICITY_CHECKER);
  }
  
  private static final BufferDuplicityChecker NULL_BUFFER_DUPLICITY_CHECKER = new BufferDuplicityChecker() {
    @Override
    public boolean checkBufferAlreadyUpdated(ITextFileBuffer buffer) {
      return false;
    }
  };

  /**
   * The set remembers buffers written during this call, so each buffer is serialized once however
   * many objects share it. For two local objects and one referenced object, the main buffer is
   * written once and the referenced buffer once.
   */
  public void contentModified(Root rootElement, List<AbstractElementObject> abstractElementObjectList) {
    final HashSet<ITextFileBuffer> updatedBuffers = new HashSet<ITextFileBuffer>();
    updateFileBuffers(rootElement, abstractElementObjectList,
        new BufferDuplicityChecker() {
          @Override
          public boolean checkBufferAlreadyUpdated(ITextFileBuffer buffer) {
            boolean result = updatedBuffers.contains(buffer);
            updatedBuffers.add(buffer);
            return result;
          }
        });
  }

  /**
   * A null object, or one from the edited file, writes the element found by getElementToSerialize
   * into mBuffer. For a part file that is the part, not the synthetic root around it. An object
   * from a referenced resource writes that resource's root into its own buffer, with its document
   * name so the change that comes back is counted as pending. Objects without a target reference
   * object are skipped.
   */
  private void updateFileBuffers(Root rootElement,
      List<AbstractElementObject> abstractElementObjectList, final BufferDuplicityChecker bufferChecker) {
    for (AbstractElementObject obj : abstractElementObjectList) {

      if (obj == null || !obj.isFromReferencedResource()) {
        if (!bufferChecker.checkBufferAlreadyUpdated(mBuffer)) {
          Element toSerialize = getElementToSerialize((Element) rootElement);
          updateFileBuffer(toSerialize, mBuffer, null);
        }
      } else {
        IReferenceObject root = obj.getChangesTargetReferenceObject();
        if (root != null) {
          ITextFileBuffer referencedFileBuffer = root.getReferencedFileBuffer();
          if (!bufferChecker.checkBufferAlreadyUpdated(referencedFileBuffer)) {
            updateFileBuffer(root.getReferencedRootElement(), referencedFileBuffer, root.getReferencedDocumentName()); 
          }
        }
      }
    }
  }

  public void contentModified(OutputSettingsRefObject ref) {
    // The output settings are written into the referenced buffer under their document name, so the
    // change coming back is recognised.
    ITextFileBuffer referencedFileBuffer = ref.getReferencedFileBuffer();
    updateFileBuffer(ref.getReferencedOutputSettings(), referencedFileBuffer, ref.getReferencedDocumentName());
  }
  
  public void contentModified(StyleCollection defaultStyleCollection) {
    // The default collection's buffer and name are looked up in the controller's map by collection
    // instance.
    DefaultStyleCollectionObject defaultStyleObject = getDesignerPage()
        .getController().getDefaultStyleCollectionObjectMap().get(defaultStyleCollection);
    ITextFileBuffer referencedFileBuffer = defaultStyleObject.getReferencedFileBuffer();
    updateFileBuffer(defaultStyleCollection, referencedFileBuffer, defaultStyleObject.getReferencedDocumentName());
  }

  public void dataModified() {
    // We don't change the data model directly in the template.
    // Documents with data models have to use the test cases.
    if (allowTestCases() == false) {
      // Without test cases, data edits are stored in the template, so the whole root is serialized
      // into the main buffer.
      updateFileBuffer(mCurrentElement.getRoot(), mBuffer, null);
    }
  }

  protected void updateFileBuffer(Object toSerialize, ITextFileBuffer buffer, DocumentName name)
      throws FactoryConfigurationError {
    // Serializes through a pretty-printing writer with source tracking into mSourceTrack, then
    // replaces the whole document text. A null buffer or document, a logged serialization failure,
    // or empty output leaves the document unchanged.
    if (buffer != null && buffer.getDocument() != null) {
      String content = null;
      try {
        StringWriter out = new StringWriter();
        XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
        XMLStreamWriterOutput output = new XMLStreamWriterOutput(prettyPrintWrapper);
        output.enableSourceTracking(mSourceTrack);
        new Writer().write(toSerialize, output);
        streamWriter.close();
        content = out.toString();
        out.close();
      } catch (XMLStreamException | SerializationException | IOException e) {
        CommonPlugin.logError(getClass(), "Error updating file buffer.", e);
      }

      if (!Utils.isEmpty(content)) {
        // The pending count is raised before the text is set, so a change notice caused by the
        // write finds it. For the main buffer the name is null and nothing is counted.
        addPendingFileBufferChange(name);
        // While mEditing is true, mDocumentListener skips reparsing this editor's own output.
        // finally clears the flag and fires the dirty change even if setting the text fails.
        mEditing = true;
        try {
          buffer.getDocument().set(content);
        } finally {
          mEditing = false;
          firePropertyChange(IEditorPart.PROP_DIRTY);
        }
      }
    }
  }

  /**
   * Counts per document name: two writes to the same document before any notice give a count of 2.
   * Null names are ignored.
   */
  public void addPendingFileBufferChange(DocumentName name) {
    if (name != null) {
      Integer count = mPendingDocumentChanges.get(name);
      mPendingDocumentChanges.put(name, count = (count == null ? 1 : ++count));
    }
  }

  /**
   * Each notice removes one count, and the entry is removed once it falls below 1. After two
   * notices for the count of 2 above, the document is no longer pending. Unknown names are
   * ignored.
   */
  private void removePendingFileBufferChange(DocumentName name) {
    if (name != null) {
      Integer count = mPendingDocumentChanges.get(name);
      if (count != null) {
        if (--count < 1) {
          mPendingDocumentChanges.remove(name);
        } else {
          mPendingDocumentChanges.put(name, count);
        }
      }
    }
  }

  private boolean isFileBufferChangePending(DocumentName name) {
    return mPendingDocumentChanges.containsKey(name);
  }

  /**
   * Depth-first search from parent for the element equal to mCurrentElement. It returns null when
   * that element isn't in the tree.
   */
  private Element getElementToSerialize(Element parent) {
    if (parent.equals(mCurrentElement)) {
      return parent;
    }
    for (Object child : parent.getChildren()) {
      if (child instanceof Element) {
        Element result = getElementToSerialize((Element) child);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("rawtypes")
  public <T> T getAdapter(Class<T> adapter) {
    // The property sheet and the style view come from the designer only while it is the active
    // page. Otherwise the request falls through to the checks below and finally to super.
    if (adapter == IPropertySheetPage.class) {
      if (mDesigner.equals(getActiveEditor())) {
        return mDesigner.getAdapter(adapter);
      }
    } else if (adapter == DataViewProvider.class) {
      return mDesigner.getAdapter(adapter);
    } else if (adapter == IGotoMarker.class) {
      // A new marker navigator is created for each request.
      return (T) new ContentDesignerGoToMarker(this);
    } else if (IFile.class.equals(adapter)) {
      return (T) getCurrentFile();
    } else if (adapter == StyleViewManager.class) {
      if (mDesigner.equals(getActiveEditor())) {
        return mDesigner.getAdapter(adapter);
      }
    } else if (adapter == ITextEditor.class) {
      // When an element path was requested and the scripts page isn't active, the scripts page is
      // selected and its editor returned. When it is already active, super's adapter is returned.
      String requestedElementPath = getRequestedElementPath();
      if (requestedElementPath != null) {
        int activePage = getActivePage();
        if (activePage != mContentDesignerScriptsEditorIdx) {
          setActivePage(mContentDesignerScriptsEditorIdx);
          return (T) mScriptsEditor;
        }
      }
      return super.getAdapter(adapter);
    } else if (IDocumentProvider.class.equals(adapter)) { 
      // The source editor's document provider is returned regardless of the active page.
      return (T) mSourceEditor.getDocumentProvider(); 
    } else if (TestCase.class.equals(adapter)) {
      return (T) mTestCaseManager.getActiveTestCase();
    }
    if (IDataModelInstanceEditor.class.equals(adapter)) {
      return (T) mMetadataPage;
    }

    Class[] textEditorExtensionClasses =
        { ITextEditorExtension.class, ITextEditorExtension2.class, ITextEditorExtension3.class,
            ITextEditorExtension4.class, ITextEditorExtension5.class, ITextEditorExtension6.class };
    // Text-editor extension interfaces are delegated to the active page's editor, falling back to
    // super when it offers none.
    for (Class editorAdapterClass : textEditorExtensionClasses) {
      if (editorAdapterClass == adapter) {
        IEditorPart activeEditor = getActiveEditor();
        T activeEditorAdapter = (T) activeEditor.getAdapter(adapter);
        if (activeEditorAdapter != null) {
          return activeEditorAdapter;
        }
        break;
      }
    }

    return super.getAdapter(adapter);
  }

  /**
   * Uses the active editor's own marker navigation if it has one. Otherwise it switches to the
   * designer and lets IDE.gotoMarker place the marker there.
   */
  public void gotoMarker(IMarker marker) {
    IGotoMarker adapter = (IGotoMarker) getActiveEditor().getAdapter(IGotoMarker.class);
    if (adapter != null) {
      adapter.gotoMarker(marker);
    } else {
      setActiveEditor(mDesigner);
      IDE.gotoMarker(mDesigner, marker);
    }
  }

  @Override
  public boolean isDirty() {

    if (super.isDirty()) {
      return true;
    }
    ContentDesignerPage designerPage = getDesignerPage();
    if (designerPage == null) {
      return false;
    }

    for (IReferenceObject o : designerPage.getReferencedModels()) {
      if (o.isDirty()) {
        return true;
      }
    }

    Collection<DefaultStyleCollectionObject> infos = designerPage.getController()
        .getDefaultStyleCollectionObjectMap().values();
    for (DefaultStyleCollectionObject defaultStyleInfo : infos) {
      if (defaultStyleInfo.isDirty()) {
        return true;
      }
    }
    
    if (mTestCaseManager.isDirty()) {
      return true;
    }

    return false;
  }

  @Override
  public Saveable[] getSaveables() {
    Set<Saveable> result = new HashSet<Saveable>();
    if (mSaveable != null) {
      result.add(mSaveable);
    }
    List<ContentDesignerSaveable> designerSaveables = ContentDesignerSaveableManager.INSTANCE.getAllSaveables(this);
    for (ContentDesignerSaveable saveable : designerSaveables) {
      if (saveable != null && !result.contains(saveable)) {
        result.add(saveable);
      }
    }

    Collection<DefaultStyleCollectionObject> infos = getDesignerPage().getController()
        .getDefaultStyleCollectionObjectMap().values();
    for (DefaultStyleCollectionObject defaultStyleInfo : infos) {
      Saveable saveable = defaultStyleInfo.getSaveable();
      if (saveable != null) {
        result.add(saveable);
      }
    }
    return result.toArray(new Saveable[result.size()]);
  }

  @Override
  public Saveable[] getActiveSaveables() {
    // After dispose no saveables are reported, so no save is offered for a closed editor.
    if (isDisposed()) {
      return new Saveable[0];
    }
    return getSaveables();
  }

  public void fireDirtyPropertyChange() {
    // The dirty event is fired inside CommonPlugin.syncExec. The designer page, when it still
    // exists, is told afterwards.
    CommonPlugin.syncExec(new Runnable() {
      @Override
      public void run() {
        firePropertyChange(IEditorPart.PROP_DIRTY);
      }
    });
    ContentDesignerPage designerPage = getDesignerPage();
    if (designerPage != null) {
      designerPage.dirtyPropertyChanged();
    }
  }

  public IDocumentListener getRefDocumentListener() {
    return mRefDocumentListener;
  }

  public IFileBufferListener getFileBufferListener() {
    return mFileBufferListener;
  }

  public ContentDesignerExceptionHandler getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType type) {
    return mExceptionHandlers.get(type);
  }

  public ContentDesignerSaveableBuffer.SaveListener getSaveListener() {
    return mSaveListener;
  }

  public TestCaseManager getTestCaseManager() {
    return mTestCaseManager;
  }

  /**
   * True when an editing-template context is active, or when the content type is anything other
   * than Root, which covers RootPart templates and parts. Root documents and unknown content give
   * false.
   */
  public boolean allowTestCases() {
    ModelEditingTemplateContext modelEditingTemplateContext =
        (ModelEditingTemplateContext) ContextRegistry.getInstance().get(ModelEditingTemplateContext.class);
    if (modelEditingTemplateContext != null && modelEditingTemplateContext.isActive()) {
      return true;
    }
    ElementClassDescriptor desc = getClassByContentType();
    if (desc != null && desc.mPartClass != Root.class) {
      return true;
    }
    return false;
  }

  /**
   * Copies the binding's names into a new list. The list is empty when there is no binding.
   */
  public List<String> getDataSourceNames() {
    List<String> result = new ArrayList<String>();
    if (mDataBinding != null) {
      Iterator<String> dataSources = mDataBinding.getDataSourceNames();
      while (dataSources.hasNext()) {
        String ds = dataSources.next();
        result.add(ds);
      }
      return result;
    }
    return result;
  }

  public AbstractPart findUIContributionEditPart(BasicModel element) {
    return getDesignerPage().findUIContributionEditPart(element);
  }

  /**
   * Loads the configuration properties through this editor's provider and pushes them as a
   * SystemEnvironmentPropertiesContext. It returns true only when it pushed, so callers pop
   * exactly then. A missing resource or a read failure leaves nothing pushed.
   */
  private boolean pushSystemEnvironmentPropertiesContext() {
    Properties envProperties = new Properties();
    try {
      IResource envPropertiesResource = getResourceProvider()
          .loadResource(null, ConfigurationResourceUtils.CONFIGURATION_MTEXT_PROPERTIES_NAME,
              ResourceType.CONFIGURATION);
      if( envPropertiesResource != null ) {
        try (InputStream envStream = envPropertiesResource.getStream()) {
          envProperties.load(envStream);
        }
        // Properties stores its loaded entries as strings, so a raw cast views it as a
        // String-to-String map.
        Map<String, String> envPropertiesMap = (Map) envProperties;
        ContextRegistry.getInstance().push(SystemEnvironmentPropertiesContext.class, new SystemEnvironmentPropertiesContext(envPropertiesMap));
        return true;
      }
    } catch (IOException | ProviderException e) {
      // The properties file is optional.
    }
    return false;
  }

  public RootPartInstance executeDataBinding(DocumentDataBinding dataBinding, TestCase testCase) {
    // A null binding returns null without pushing any context.
    if (null != dataBinding) {
      ContentDesignerExceptionHandler setTemplateParamHandler =
          mExceptionHandlers.get(ContentDesignerExceptionHandler.ExceptionHandlerType.SET_TEMPLATE_PARAM);
      setTemplateParamHandler.init(getCurrentTemplateFile());
      ContentDesignerExceptionHandler handler =
          mExceptionHandlers.get(ContentDesignerExceptionHandler.ExceptionHandlerType.INSTANTIATE);
      handler.init(getCurrentTemplateFile());
      // Two exception handlers are pushed, SET_TEMPLATE_PARAM beneath INSTANTIATE, so INSTANTIATE
      // is the current one. Both are popped in the finally block.
      ContextRegistry.getInstance().push(ContextExceptionHandler.class, setTemplateParamHandler);
      ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
      ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class, 
          new SystemScriptableDocumentNameContext(testCase != null ? testCase.getName() : null));
      boolean envContextPushed = pushSystemEnvironmentPropertiesContext();      
      ContextRegistry.getInstance().push(BaseContext.class, new WorkspaceBaseContext(getCurrentTemplateFile()));

      try {
        ContextRegistry.getInstance().push(DesignModeContext.class, createInstantiateListener());
        try {
          DocumentUserInformationProvider documentUserInformation = 
              CommonPlugin.getInstance().getDocumentUserInformationProvider();
          String guid = documentUserInformation.getCurrent().getGuid();
          // Fill the data binding properties from the test case first
          if(testCase != null) {
            FillDataBindingPropertiesExceptionHandlingDecorator.fillDataBindingProperties(this, testCase, dataBinding);
          }
  
          DocumentDataBindingExecutor executor = new DocumentDataBindingExecutor();
          IResourceProvider resourceProvider = getResourceProvider();
          return executor.getInstanceFromDataBinding(dataBinding, documentUserInformation, guid, resourceProvider, true);
        } catch (MTextException | IOException | IllegalStateException e) {
          // On failure the active test case is marked as needing another execution, the error goes
          // to the handler chosen by HandlerPriorityException.findProperHandler, and null is
          // returned.
          TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
          if (activeTestCase != null) {
            activeTestCase.setNeedExecuteDataBinding(true);
          }
          HandlerPriorityException.findProperHandler(e).handleUncategorizedException(e);
        } finally {
          ContextRegistry.getInstance().pop(DesignModeContext.class);
        }
      } finally {
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        ContextRegistry.getInstance().pop(BaseContext.class);
        ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
        if (envContextPushed) {
          ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
        }
  
        // The errors of both handlers are reported after all contexts are popped.
        handleErrors(setTemplateParamHandler);
        handleErrors(handler);
      } 
    }
    return null;
  }

  /**
   * Copies the binding's parameter names. The list is empty when there is no binding.
   */
  public List<String> getMappingParameterNames() {
    List<String> result = new ArrayList<String>();
    if (mDataBinding != null) {
      Iterator<String> params = mDataBinding.getParameterNames();
      while (params.hasNext()) {
        result.add(params.next());
      }
      return result;
    }
    return result;
  }

  public void setEmbeddedObjects(TestCase testCase) {
    // Takes effect only once getResourceProvider has created the embedded provider; earlier calls
    // do nothing.
    if (mEmbeddedProvider != null) {
      mEmbeddedProvider.setEmbeddedObjects(getEmbeddedObjects(testCase));
    }
  }
  
  public ContentDesignerPage getDesignerPage() {
    // Returns null after dispose, and callers check for that.
    if (isDisposed()) {
      return null;
    }
    return mDesigner.getPage();
  }

  public ContentDesignerSourceEditor getSourceEditor() {
    return mSourceEditor;
  }

  public ContentDesignerScriptsEditor getScriptEditor() {
    return mScriptsEditor;
  }

  public ContentDesignerGraphicalEditor getDesigner() {
    return mDesigner;
  }

  public MetadataEditor getMetadata() {
    return mMetadataPage;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public void setLanguage(Language language) {
    // Null is ignored. A non-null language also goes to the designer's data view, so the designer
    // page must exist.
    if (language != null) {
      mLanguage = language;
      ContentDesignerPage page = getDesignerPage();
      page.getDataViewProvider().setLanguage(language);
    }
  }

  public byte[] getSerializedRoot() throws SerializationException, XMLStreamException,
      FactoryConfigurationError, UnsupportedEncodingException {
    // Unlike updateFileBuffer, this writes without pretty printing or source tracking and encodes
    // the result as UTF-8.
    java.io.Writer out = new StringWriter();
    XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    new Writer().write(getDesignerPage().getRoot(), new XMLStreamWriterOutput(streamWriter));
    return out.toString().getBytes("UTF-8");
  }

  public void refresh() {
    // Force to get User Information by a test provider 
    ContextRegistry.getInstance().pop(UserInformation.class);
    ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(TestUserPlugin.getDefault().getTestUserProvider()));
    ContentDesignerDelayedRefreshContext contentDesignerDelayedRefreshContext = 
        (ContentDesignerDelayedRefreshContext) ContextRegistry.getInstance().get(ContentDesignerDelayedRefreshContext.class);
    // Defer the refresh if a delayed refresh context is registered.
    if (contentDesignerDelayedRefreshContext != null) {
      contentDesignerDelayedRefreshContext.pendingRefresh();
    } else {
      updateContents();
    }
  }

  /**
   * For project p and a file at folder a/b of it, the name is built from the project folder for p,
   * the subfolder a/b and the file name.
   */
  private DocumentName getResourceName(org.eclipse.core.resources.IResource file) {
    FolderName fldr = FolderName.fromProjectName(file.getProject().getName());
    fldr = new FolderName(fldr, file.getParent().getProjectRelativePath().toString());
    return new DocumentName(fldr, file.getName());
  }

  /**
   * METADATA gives null when no metadata page was created.
   */
  private EditorPart getEditorByEditorType(ContentDesignerEditorInput.TargetEditorType targetEditorType) {
    Object target = null;
    switch (targetEditorType) {
      case DESIGN:
        target = mDesigner;
        break;
      case SOURCE:
        target = mSourceEditor;
        break;
      case SCRIPTS:
        target = mScriptsEditor;
        break;
      case METADATA:
        target = mMetadataPage;
        break;
    }
    return (EditorPart) target;
  }
  
  @Override
  public void activateJavascriptEditor(String elementId, Property property, String uriOwner) {
    // A programmatic setSelection on the tab folder doesn't send SWT selection events. The tab
    // listener therefore doesn't run, and the file is regenerated explicitly here.
    CTabFolder tabFolder = (CTabFolder) getContainer();
    tabFolder.setSelection(mContentDesignerScriptsEditorIdx);
    mScriptsEditor.prepareJavasriptFile(true);
    // A row for the element's property is added to the file when needed, before the caret is
    // placed on it.
    mScriptsEditor.addRowToJavascriptFileIfNeeded(elementId, property);
    tabFolder.getItem(mContentDesignerScriptsEditorIdx).getControl().setFocus();
    mScriptsEditor.setFocus(elementId, property, 0, uriOwner);
  }
  
  /**
   * Maps the contribution's script postfix to the property to select. APPLY_IF picks the allowed
   * or denied right only for ModificationRightApplyIfContributor; otherwise property stays null.
   */
  public void activateGraphicalEditor(ScriptContribution scriptContribution) {
    ScriptContributor contributor = scriptContribution.getContributor();
    Object source = contributor.getSource();
    Property property = null;
    ScriptIdPostfix scriptIdPostfix = scriptContribution.getScriptContributionId().getScriptIdPostfix();
    switch (scriptIdPostfix) {
      case VISIBLE_IF:
        property = PropertyDescriptors.VISIBLE_IF_PROPERTY;
        break;
      case FOR_EACH:
        property = PropertyDescriptors.FOR_EACH_PROPERTY;
        break;
      case SCRIPT:
        property = PropertyDescriptors.SCRIPT_PROPERTY;
        break;
      case VALIDATION:
        property = PropertyDescriptors.VALIDATION_PROPERTY;
        break;
      case COPIES:
        property = PropertyDescriptors.TARGET_COPIES_PROPERTY;
        break;
      case LANGUAGE:
        property = PropertyDescriptors.LANGUAGE_PROPERTY;
        break;
      case APPLY_IF:
        if (scriptContribution instanceof ModificationRightApplyIfContributor) {
          ModificationRightsScriptContributor.ModificationRightContributionType contributionType =
              ((ModificationRightApplyIfContributor) scriptContribution).getContributionType();
          if (ModificationRightsScriptContributor.ModificationRightContributionType.ALLOWED.equals(contributionType)) {
            property = PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED;
          } else if (ModificationRightsScriptContributor.ModificationRightContributionType.DENIED.equals(contributionType)) {
            property = PropertyDescriptors.MODIFICATION_RIGHTS_DENIED;
          }
        }
        break;
      case HYPERLINK:
        property = PropertyDescriptors.HYPERLINK_PROPERTY;
        break;
      case ALT_TEXT:
        property = PropertyDescriptors.ALTERNATE_TEXT_PROPERTY;
        break;
      case ROW_SPAN:
        property = PropertyDescriptors.ROWSPAN_PROPERTY;
        break;
      case COL_SPAN:
        property = PropertyDescriptors.COLSPAN_PROPERTY;
        break;
    }
    // Part-ref parameter and part data definition scripts are shown in the data view rather than
    // in a cell editor.
    boolean switchToData =
        contributor instanceof PartRefParamScriptContributor || contributor instanceof PartDataDefsScriptContributor;
    CTabFolder tabFolder = (CTabFolder) getContainer();
    tabFolder.setSelection(mContentDesignerGraphicalEditorIdx);
    tabFolder.getItem(mContentDesignerGraphicalEditorIdx).getControl().setFocus();
    // Input-area and guide contributions are located by element id: first under the current
    // structure-tree selection, then from the root object. A hit is selected together with the
    // property, and the method returns.
    if ((source instanceof InputAreaContribution) || (source instanceof GuideContribution)) {
      ScriptContribution.IScriptContributionId scriptContributionId = scriptContribution.getScriptContributionId();
      getDesignerPage().reloadStructureTree(scriptContributionId.getSuperiorElement());
      List<AbstractObject> subRoot =
          StructureTreeUtils.getSelectedObjects(getDesignerPage().getStructureTree());
      AbstractObject ao = subRoot.isEmpty() ? getDesignerPage().getRootObject() : subRoot.get(0);
      AbstractObject findObject = findObject(scriptContributionId.toString(), ao);
      if (findObject == null && !subRoot.isEmpty()) {
        findObject = findObject(scriptContributionId.toString(), getDesignerPage().getRootObject());
      }
      if (findObject != null) {
        getDesignerPage().select(Arrays.asList(findObject), false);
        getDesignerPage().selectProperty(property);
        return;
      }
    }
    // Otherwise the tree is reloaded on the contributor's source. The matching property is then
    // opened in the data view or through a cell-editor activation handler.
    getDesignerPage().reloadStructureTree(source, false);
    if (switchToData) {
      AbstractDataNodeDef dataNode = null;
      if (scriptContribution instanceof DataNodeDefScriptContribution) {
        dataNode = ((DataNodeDefScriptContribution) scriptContribution).getDataNode();
      }
      getDesignerPage().selectProperty(property);
      getDesignerPage().refreshDataView(dataNode);
    } else {
      CellEditorActivationHandler handler = CellEditorActivationHandlerFactory.createFactory(property);
      initHandler(scriptContribution, handler);
      getDesignerPage().selectProperty(property, handler);
    }
  }

  /**
   * Only modification-right handlers need data. They are given the right's role and whether the
   * contribution is of the ALLOWED type.
   */
  private void initHandler(ScriptContribution scriptContribution, CellEditorActivationHandler handler) {
    if (handler == null
        || !(handler instanceof CellEditorActivationHandlerFactory.ModificationRightCellEditorActivationHandler)) {
      return;
    }
    ModificationRightsScriptContributor.ModificationRightContributionType contributionType =
        ((ModificationRightApplyIfContributor) scriptContribution).getContributionType();
    String role = ((ModificationRightApplyIfContributor) scriptContribution).getModificationRight().getRole();
    ((CellEditorActivationHandlerFactory.ModificationRightCellEditorActivationHandler.ModificationRightCellEditorActivationHandlerData) ((CellEditorActivationHandlerFactory.ModificationRightCellEditorActivationHandler) handler).getData())
        .init(role, ModificationRightsScriptContributor.ModificationRightContributionType.ALLOWED.equals(contributionType));
  }

  /**
   * Depth-first search that returns the first object whose element id is a prefix of scriptId,
   * checking parent before its children. Because matching is by prefix, an element whose id begins
   * another element's id matches first when it is visited first.
   */
  private AbstractObject findObject(String scriptId, AbstractObject parent) {
    if (parent.getElement() instanceof BasicModel.IHasElementId
        && scriptId.startsWith(((BasicModel.IHasElementId) parent.getElement()).getElementId())) {
      return parent;
    }
    for (AbstractObject ao : parent.getChildren()) {
      if (ao.getElement() instanceof BasicModel.IHasElementId) {
        BasicModel.IHasElementId ihe = (BasicModel.IHasElementId) ao.getElement();
        if (scriptId.startsWith(ihe.getElementId())) {
          return ao;
        } else {
          AbstractObject findObject = findObject(scriptId, ao);
          if (findObject != null) {
            return findObject;
          } 
        }
      } else {
        AbstractObject findObject = findObject(scriptId, ao);
        if (findObject != null) {
          return findObject;
        } 
      }
    }
    return null;
  }
  
  private void activateMarkersChangelistener() {
    if (mMarkerChangeListener == null) {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // Reacts only to deltas of the runtime-error marker type on files other than the current
      // template. Before and after attributes go to the marker manager and to every handler.
      // Deltas without earlier attributes are skipped.
      mMarkerChangeListener = new IResourceChangeListener() {
        public void resourceChanged(IResourceChangeEvent event) {
          IMarkerDelta[] markerDeltas = event.findMarkerDeltas(null, true);
          for (IMarkerDelta iMarkerDelta : markerDeltas) {
            if (iMarkerDelta.getType()
                .equals("de.dorrevia.mtext.tonic.workbench.contentDesigner.MTextTonicRuntimeError")) {
              Map<String, Object> attributesBefore = iMarkerDelta.getAttributes();
              try {
                IFile file = (IFile) iMarkerDelta.getResource();
                if (file != getCurrentTemplateFile()) {
                  Marker marker = (Marker) iMarkerDelta.getMarker();
                  Map<String, Object> attributesAfter = marker.getAttributes();
                  if (attributesBefore != null) {
                    TonicErrorMarkerManager.INSTANCE.updateErrorMarkerInfo(file, attributesBefore,
                        attributesAfter);
                    for (ContentDesignerExceptionHandler handler : mExceptionHandlers.values()) {
                      handler.updateErrorMarkerInfo(file, attributesBefore, attributesAfter);
                    }
                  }
                }
              } catch (CoreException e) {
                // Nothing to do.
              }
            }
          }

        }
      };
      // The listener is added once and kept until deactivateMarkersChangeListener removes it.
      workspace.addResourceChangeListener(mMarkerChangeListener);
    }
  }

  private void deactivateMarkersChangeListener() {
    if (mMarkerChangeListener != null) {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      workspace.removeResourceChangeListener(mMarkerChangeListener);
    }
    mMarkerChangeListener = null;
  }
  
  public boolean isIgnoreRefreshDirtyModel() {
    return mIgnoreRefreshDirtyModel;
  }
  
  public void setIgnoreRefreshDirtyModel(boolean ignoreRefreshDirtyModel) {
    mIgnoreRefreshDirtyModel = ignoreRefreshDirtyModel;
  }

  private void updateMetadata() {
    if (mMetadataPage != null) {
      // The metadata page is switched to the file's metadata file only when it shows none or a
      // different one.
      IFile resourceMetadataFile = MetadataLoader.getResourceMetadataFile(getCurrentFile());
      IFile currentMetadataFileName = mMetadataPage.getMetadataFile();
      if (currentMetadataFileName == null || currentMetadataFileName.equals(resourceMetadataFile) == false) {
        mMetadataPage.doSetInput(new FileEditorInput(resourceMetadataFile), false);
      }
    }
  }

  public void setRequestedElementPath(String elementPath) {
    // Read by getAdapter, which switches to the scripts page for ITextEditor requests while a path
    // is set.
    mRequestedElementPath = elementPath;
  }

  public String getRequestedElementPath() {
    return mRequestedElementPath;
  }

  public void handleDelayedRefresh() {
    getDesignerPage().handleDelayedRefresh();
  }

  public IToolBarManager getToolBarManager() {
    return mToolBarManager;
  }
  
  public void addDisposeListener(IDisposeListener listener) {
    mDisposeListeners.add(listener);
  }

  public void removeDisposeListener(IDisposeListener listener) {
    mDisposeListeners.remove(listener);
  }
  
  private void fireDisposeListener() {
    // Listeners are notified in HashSet iteration order, which is not defined.
    for (IDisposeListener disposeListener : mDisposeListeners) {
      disposeListener.contentDesignerDisposed(this);
    }
  }
  
  /**
   * Returns null when the active page's editor doesn't implement the interface; the delegating
   * methods below then do nothing or return null or false.
   */
  private ITextEditorExtension3 getTextEditorExtension3() {
    IEditorPart activeEditor = getActiveEditor();
    if (activeEditor instanceof ITextEditorExtension3) {
      return (ITextEditorExtension3) activeEditor;
    }
    return null;
  }

  @Override
  public ITextEditorExtension3.InsertMode getInsertMode() {
    ITextEditorExtension3 textEditorExtension3 = getTextEditorExtension3();
    if (textEditorExtension3 != null) {
      return textEditorExtension3.getInsertMode();
    }
    return null;
  }

  @Override
  public void setInsertMode(ITextEditorExtension3.InsertMode mode) {
    ITextEditorExtension3 textEditorExtension3 = getTextEditorExtension3();
    if (textEditorExtension3 != null) {
      textEditorExtension3.setInsertMode(mode);
    }
  }

  @Override
  public void showChangeInformation(boolean show) {
    ITextEditorExtension3 textEditorExtension3 = getTextEditorExtension3();
    if (textEditorExtension3 != null) {
      textEditorExtension3.showChangeInformation(show);
    }
  }

  @Override
  public boolean isChangeInformationShowing() {
    ITextEditorExtension3 textEditorExtension3 = getTextEditorExtension3();
    if (textEditorExtension3 != null) {
      return textEditorExtension3.isChangeInformationShowing();
    }
    return false;
  }
  
  private ITextEditorExtension4 getTextEditorExtension4() {
    IEditorPart activeEditor = getActiveEditor();
    if (activeEditor instanceof ITextEditorExtension4) {
      return (ITextEditorExtension4) activeEditor;
    }
    return null;
  }

  @Override
  public Annotation gotoAnnotation(boolean forward) {
    ITextEditorExtension4 textEditorExtension4 = getTextEditorExtension4();
    if (textEditorExtension4 != null) {
      return textEditorExtension4.gotoAnnotation(forward);
    }
    return null;
  }

  @Override
  public void showRevisionInformation(RevisionInformation info, String quickDiffProviderId) {
    ITextEditorExtension4 textEditorExtension4 = getTextEditorExtension4();
    if (textEditorExtension4 != null) {
      textEditorExtension4.showRevisionInformation(info, quickDiffProviderId);
    }
  }
  
  /**
   * Sets the template that getCurrentTemplateFile returns for model files;
   * clearCurrentTemplateFile resets it.
   */
  public void pushCurrentTemplateFile(IFile modelEditingTemplateFile) {
    mContentDesignerCurrentFileProvider.pushCurrentTemplateFile(modelEditingTemplateFile);
  }
  
  public void clearCurrentTemplateFile() {
    mContentDesignerCurrentFileProvider.clearCurrentTemplateFile();
  }
  
  /**
   * Only existing files that are not model files get the referenced-resource listener. Model
   * files, missing files and content-description failures get null.
   */
  public ContentDesignerSaveableBuffer.SaveListener getReferencedResourceSaveListener() {
    IFile currentFile = getCurrentFile();

    try {
      if (currentFile.exists() == false || isModelFile(currentFile)) {
        return null;
      }
      return mReferencedResourceSaveListener;
    } catch (CoreException e) {
      return null;
    }
  }
  
  public boolean isPageLayoutVisualization() {
    return mPageLayoutVisualization;
  }
  
  public void setPageLayoutVisualization(boolean pageLayoutVisualization) {
    mPageLayoutVisualization = pageLayoutVisualization;
  }
  
  /**
   * Before the normal handling, exceptions that accept a source id get the id of the paragraph
   * being formatted, when the formatter's id provider reports one.
   */
  private ContentDesignerExceptionHandler createFormatExceptionHandler() {
    return new ContentDesignerExceptionHandler(this, ContentDesignerExceptionHandler.ExceptionHandlerType.FORMAT) {
      
      @Override
      public void handleUncategorizedException(Exception e) {
        addSourceId(e);
        super.handleUncategorizedException(e);
      }
      
      @Override
      public void handleDataException(DataException e) {
        addSourceId(e);
        super.handleDataException(e);
      }
      
      private void addSourceId(Exception e) {
        String activeParId =
            getDesignerPage().getController().getFormatter().getParIdProvider().provideActiveParId();
        if (activeParId != null && e instanceof ISourceIdException) {
          ((ISourceIdException) e).setSourceId(activeParId);
        }
      }
    };
  }
  
  public Map<Element, AbstractPartObject.PartObjectType> getPartElementTypes() {
    return PART_ELEMENT_TYPES;
  }
  
  public Map<IFile, List<PartRef>> getFilePartRefMap() {
    return FILE_PART_REF_MAP;
  }
  
  private class ContentDesignerGoToMarker implements IGotoMarker {

    private ContentDesigner mContentDesigner;

    private ContentDesignerGoToMarker(ContentDesigner contentDesigner) {
      mContentDesigner = contentDesigner;
    }

    /**
     * The marker's "targetEditor" attribute names the page when present. Otherwise js resources go
     * to scripts, and syntax-check or search markers go to the source page. Task markers with a
     * Counter above 0 open in the designer or source editor through IDE.gotoMarker. Other markers
     * with a target are converted to MarkerData and passed to that page's navigator.
     */
    public void gotoMarker(IMarker marker) {
      try {
        Map<String, Object> attributes = marker.getAttributes();
        ContentDesignerEditorInput.TargetEditorType targetEditorType = null;
        String targetEditorTypeName = (String) attributes.getOrDefault("targetEditor", null);
        if (targetEditorTypeName != null) {
          targetEditorType = ContentDesignerEditorInput.TargetEditorType.valueOf(targetEditorTypeName);
        }
        String markerType = marker.getType();
        EditorPart editor = null;
        if (targetEditorType == null && "js".equals(marker.getResource().getFileExtension())) {
          targetEditorType = ContentDesignerEditorInput.TargetEditorType.SCRIPTS;
        } else if (targetEditorType == null
            && (markerType.equals("de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler")
            || markerType.equals("org.eclipse.search.searchmarker"))) {
          targetEditorType = ContentDesignerEditorInput.TargetEditorType.SOURCE;
        }        
        if ("org.eclipse.core.resources.taskmarker".equals(markerType)
            && marker.getAttribute("Counter", 0) > 0) {
          if (getActiveEditor() != mDesigner && getActiveEditor() != mSourceEditor) {
            setActiveEditor(mDesigner);
          }
          IDE.gotoMarker(getActiveEditor(), marker);
          return;
        } else if (targetEditorType != null) {
          editor = getEditorByEditorType(targetEditorType);
          if (editor != null) {
            MarkerData markerData = MarkerData.createFrom(marker);
            if (!mContentDesigner.getActiveEditor().equals(editor)) {
              mContentDesigner.setActiveEditor(editor);
            }
            Object adapter = editor.getAdapter(IGotoMarker.class);
            if (adapter != null) {
              ((IGotoMarker) adapter).gotoMarker(markerData);
            }
          }
        } 
      } catch (CoreException e) {
        CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
      }
    }
  }
  
  /**
   * Collects the contexts of an element's ancestors that are context sources, ordered from the top
   * down. The walk stops at the element without a parent, which is never checked. For Root >
   * RootPart > ref, ref and RootPart are checked, and RootPart's entries come first.
   */
  private static class CompoundContextSource implements ContextSource {

    private final List<ContextSource.Entry> mEntries = new ArrayList<ContextSource.Entry>();

    void addFromElement(Element element) {
      if (element == null) {
        return;
      }

      List<ContextSource> sources = new LinkedList<ContextSource>();

      while (element.getParent() != null) {
        if (element instanceof ContextSource) {
          sources.add(0, (ContextSource) element);
        }
        element = element.getParent();
      }

      for (ContextSource source : sources) {
        mEntries.addAll(Arrays.asList(source.getContexts()));
      }
    }

    public ContextSource.Entry[] getContexts() {
      return mEntries.toArray(new ContextSource.Entry[mEntries.size()]);
    }
  }
  
  /**
   * Lets updateFileBuffers skip a buffer that has already been written within the same
   * modification call.
   */
  @FunctionalInterface
  private interface BufferDuplicityChecker {
    public boolean checkBufferAlreadyUpdated(ITextFileBuffer buffer);
  }
}
