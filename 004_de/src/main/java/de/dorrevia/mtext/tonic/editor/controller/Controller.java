package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.AttachmentSectionParams;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.InsufficientRightsException;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.ResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeResetValueOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.EditableElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessage;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageCreateParameter;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageEditParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.AttachmentInfoActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ColumnDefinitionStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.ColumnsDefinitionStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.EmbedObjectActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteCustomActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteDataProvisioningActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.LineSpacingStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingIndentsChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontFamilyChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontSizeChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelImageStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelIndentsStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelPatternStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelSymbolStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelTextColorChange;
import de.dorrevia.mtext.tonic.editor.controller.action.PrintDocumentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.PutAttachmentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.SaveDocumentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.StyleChangeAction;
import de.dorrevia.mtext.tonic.editor.controller.action.TabStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.TabsStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.ParProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentCellHandler;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellHandler;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.DocumentExportContainer;
import de.dorrevia.mtext.tonic.editor.controller.event.DocumentPrintContainer;
import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.editor.favourite.FavouritesManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManagerContext;
import de.dorrevia.mtext.tonic.exception.ISourceIdException;
import de.dorrevia.mtext.tonic.format.AttachmentImage;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.DelegatingExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;
import de.dorrevia.mtext.tonic.ui.common.IAbstractPartSelectorInputAreaFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.InsertMode;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.ui.tool.CloseDocumentParameter;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.ui.tool.TableInsertionToolController;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Coordinates the document model, the formatted view tree built from it, the caret and text
 * selection, and rendering. Most state here is derived from the current document and view tree, so
 * replacing one means refreshing the others.
 */
@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.ExcessiveClassLength", "PMD.TooManyMethods", "PMD.GodClass" })
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    /**
     * These are zoom percentages offered to the action manager. The initial mCurrentZoom of 100 is
     * one of them.
     */
    private static final int[] ZOOM_RANGE = new int[] {30, 50, 75, 100, 125, 150, 200, 250, 300};
    private final LocalizedStrings mMessages;

    //
    // /////////////////////////////////////////////////////////////////////////
    // members
    //
    // /////////////////////////////////////////////////////////////////////////
    //

    private Logger mLogger;

    /**
     * The user language.
     */
    private Language mUserLanguage;
    private ContributionLanguage mContributionLanguage = null;

    /**
     * The user roles.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    /**
     * The document.
     */
    protected Document mDocument;

    /**
     * The document view.
     */
    private DocumentView mDocumentView;

    /**
     * The formatter factory.
     */
    private final FormatterFactory mFormatterFactory;
    private final List<ControllerEventListener> mControllerListeners = new ArrayList<ControllerEventListener>();
    private final List<CaretListener> mCaretListeners = new ArrayList<CaretListener>();

    /**
     * This holds the caret position before the model preview was inserted. It is null when there
     * is nothing to restore.
     */
    private TreePosition mCaretPositionBeforePreview = null;
    private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<ImageSelectionListener>();
    private final List<OperationListener> mOperationListeners = new ArrayList<OperationListener>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<PartChangeListener>();
    /**
     * Field initializers run before the constructor body. An override of
     * createFormatterEventListener or createServiceEventListener therefore cannot rely on fields
     * set later in a constructor.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    private final ServiceListenerImpl mServiceListener = createServiceEventListener();

    /**
     * The renderer to be used.
     */
    protected ContentRenderer mRenderer;

    /**
     * The spell check manager.
     */
    private SpellCheckManager mSpellCheckManager;

  /**
   * Zentrale Instanz, ueber die alle Aenderungen am Dokumentenmodell gefuehrt 
   * werden.
   */
  protected final UndoManager mUndoManager;
    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<SpecialCharacter>();


    /**
     * The caret. The current cursor position within the document
     * is internally represented by this caret.
     */
    private final Caret mCaret = new Caret();

    /**
     * The current view (content view) at caret position.
     */
    private ContentView mCurrentView;

  /**
   * Part, der das aktuelle Element enthält oder selbst ist.
   */
  private Part mCurrentPart;
    private Part mCurrentExtensionParentPart;

    /**
     * The formatter.
     */
    private Formatter mFormatter;
    private boolean mReformatRunning;

    /**
     * The configuration to be used with the formatter.
     */
    protected final FormatterConfiguration mFormatterConfiguration;

    /**
     * The editor based on the current document view.
     */
    private AbstractEditor mEditor;

	// Temp data
	/* Span style preserved during change sequence
	 * changeStyleValue == null:            No change sequence (first change)
	 */
	private SpanStyle.Builder mChangeStyleValue;
    private KeyboardEventHandler mKeyboardHandler;
    private FocusEventHandler mFocusHandler;

    /**
     * The mouse handler.
     */
    private MouseEventHandler mMouseHandler;

    /**
     * The text selection handler.
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    private final ActionHandler<ActionCode> mActionHandler;

    /**
     * The action state manager.
     */
    protected final ActionStateManager mActionManager;

    /**
     * The element operator to resolve element tree positions.
     */
    private ElementOperator mElementOperator;

    /**
     * The document selection manager
     */
    private final DocumentSelectionManager mDocumentSelection;

    /**
     * Zoom in percent; 100 is a factor of 1.0.
     */
    private int mCurrentZoom = 100;
    private ReformatManager.ReformatType mLastReformatType;

    /**
     * Partial update flag.
     */
    private boolean mIsPartialUpdateEnabled = true;
	/**
	 * Configuration switch. mViewRecycling is the per-run flag, set only during a fallback
	 * reformat.
	 */
	private boolean mViewRecyclingEnabled = true;
    protected boolean mViewRecycling;

    /**
     * The event logger.
     */
    private final EventLogger mEventLogger;

    /**
     * Event logging flag.
     */
    private boolean mIsEventLoggerEnabled = false;
    private AbstractClipboardManager mClipboardManager;
    protected AbstractUIContributionManager mUIContributionManager;

    /**
     * The validation manager.
     */
    protected AbstractValidationManager mValidationManager;
    private AbstractPart mSelectedPartElement;
    private boolean mUseInternalExceptionCollector;
    private boolean mUndoRedoExecuting;


  /**
   * Operation, welche die für das Anlegen eines Parts nötigen Elemente anlegt. 
   * Sie wird der Operation für den Part vorangestellt. 
   */
  protected Operation mPartResolveOperation;
    private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
    private AbstractFieldAdapter.ValueChangeHandler mValueChangedHandler;
    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    /**
     * The current document language.
     */
    private Language mDocumentLanguage;

    /**
     * Default document language.
     */
    private Language mDefaultDocumentLanguage;
    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;
    private CellProcessor mCellProcessor;
  /**
   * Ein Paragraph Handler, welche bei Border-Maniplulationen eines Absatzes verwendet wird.
   */
  private ParProcessor mParProcessor;

    private final ResourceLoader mResourceLoader;

    private int mValidationNesting;
    private boolean mUndoExecutedFlag = false;

    /**
     * Executor for asynchronous reinstantiation/reformatting processes...
     */
    private AsyncResourceLoadingExecutor mAsynchExecutor;

    /**
     * The flag for read/only.
     */
    private boolean mReadOnly;
    private EditorExpressionContextFactory mEditorExpressionContextFactory;
    
    private IDialogManager mDialogManager;

    /**
     * Flag if the current document is new (e.g. one created using "add document").
     */
    private boolean mDocumentNew = false;



    /**
     * The selected action (allows to identify the action which has triggered a dialog)
     */
    private Enum mCurrentAction;

    /**
     * The parameter of the selected action (allows to identify the action which has triggered a dialog).
     */
    private Object mCurrentActionParameter;

    /**
     * Holds the lookup that performAction uses to turn action.ordinal() into the case numbers of
     * its switch.
     */
    private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode;

    // true if a preview of a new model is currently shown
    protected boolean mShowingModelPreview;

    /**
     * A pending validation causes the same document to be opened again.
     */
    private boolean mValidationPending;
    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;
    protected ISettingsConsumer mSettingConsumer;

    /**
     * The autocorrection support.
     */
    private final AutoCorrectionSupport mAutoCorrection;
    private FavouritesManager mFavouritesManager;

    /**
     * Checker if a text insertion misses necessary placeholders...
     */
    protected TextInsertionChecker mTextInsertionChecker;

    /**
     * Forces the next openSelectedDocument call to open, even for the current or a null document.
     */
    private boolean mForceOpenDocument = false;
    
    private AbstractModelPreviewManager mModelPreview;
    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;
    // expected duration above which a loading overlay is shown; null or -1 disables the overlay
    private Long mShowSpinnerThreshold = 1000L;
    private boolean mAllowSaveAnywayInConflict;
    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<Operation, RepeatedViewIndexInfo>();
  
  /**
   * Gibt an, ob nach dem Speichern die Dokumentvalidierung für die 
   * Anzeige in @EditorUI angestossen werden soll.
   */
  private boolean mRunValidationAfterAttachInEditorUI = true;

    /**
     * Responsive mode flag for the document content to be loaded.
     */
    private boolean mOpenInResponsiveMode;
    protected InsertModelHighlightInfo mInsertModelHighlightInfo;
    public SupportModelHighlight mSupportModelHighlight;
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;


    // special event handling
    public AbstractFieldAdapter.ValueChangeHandler getValueChangeHandler() {
        // The handler is created once and the same instance is returned afterwards.
        if (mValueChangedHandler == null) {
            mValueChangedHandler = new AbstractFieldAdapter.ValueChangeHandler() {
                @Override
                public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue, Object oldValue) {
                    Operation operation = createFieldValueChangeOperation(source, newValue, oldValue);
                    executeWithSpinner(operation, new AbstractFieldAdapter<?>[]{source});
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues) {
                    // An empty sources array does nothing. newValues and oldValues must be at
                    // least as long as sources.
                    if (sources.length > 0) {
                        // All changes are combined into one operation with instantiation enabled,
                        // so they execute as a single unit.
                        final ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources);
                    }
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues, Stack<Runnable> callbacks) {
                    if (sources.length > 0) {
                        final ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources, callbacks);
                    }
                }

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources) {
                    executeWithSpinner(op, sources, null);
                }

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources, Stack<Runnable> callbacks) {
                    long instantiateFormatDuration = DurationProvider.getDuration();
                    // A null or -1 threshold never shows the overlay. Otherwise it needs a
                    // strictly longer expected duration: with the 1000 threshold, 1000 runs
                    // without the overlay and 1001 with it.
                    boolean shouldUseSpinner = mShowSpinnerThreshold != null && mShowSpinnerThreshold != -1 ? instantiateFormatDuration > mShowSpinnerThreshold : false;
                    if (!shouldUseSpinner) {
                        handleOperationWithoutLoadingOverlay(() -> handleOperation(op), callbacks);
                    } else {
                        handleOperationWithLoadingOverlay(() -> handleOperation(op), callbacks);
                    }
                }

                @Override
                public void onInvalidValueAdjusted(String message) {
                    showDialog(DialogCode.INFO, message);
                }

                private void handleOperation(Operation op) {
                    // After the asynchronous operation, documents and edit actions are refreshed
                    // and the last changed field is reset.
                    handleAsynchOperation(() -> executeOperationAsynch(op), () -> {
                        updateAvailableDocuments();
                        updateEditActions();
                        if (mUIContributionManager != null) {
                            mUIContributionManager.resetLastChangedField();
                        }
                    });
                }

                @Override
                public void onResetValue(AbstractFieldAdapter<?> source, Object oldValue) {
                    DataNodeResetValueOperation dataNodeResetValueOperation = new DataNodeResetValueOperation(source.getDataNode(), oldValue);
                    // This passes no sources; executeWithSpinner does not read them.
                    executeWithSpinner(dataNodeResetValueOperation, null);
                }

                private void updateEditActions() {
                    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
                    mActionManager.updateEditActions(null, mCurrentPart, mUserRoles, selectedElements);
                }
            };
        }
        return mValueChangedHandler;
    }

    protected void handleOperationWithoutLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        // An idle executor is initialised here and started below. A busy one only receives the new
        // promise and is not restarted, so the promise relies on the execution already running to
        // reach it.
        boolean busy = asynchExecutor.isBusy();
        if (!busy ) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise( () -> { handleOperation.run(); } ).then( () -> {
            // Callbacks run only after the operation's promise, popped in LIFO order until the
            // stack is empty. A null or empty stack is skipped.
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        // Execution failures are logged and shown as an error dialog, not rethrown to the field
        // adapter.
        try {
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    /**
     * This uses the same queuing and callback rules as handleOperationWithoutLoadingOverlay;
     * subclasses can override the two separately.
     */
    protected void handleOperationWithLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        if (!busy ) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise( () -> { handleOperation.run(); } ).then( () -> {
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        try {
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    protected Operation createFieldValueChangeOperation(AbstractFieldAdapter<?> source, Object newValue, Object oldValue)
    {
        if (source instanceof IAbstractPartSelectorInputAreaFieldAdapter) {
            // Part selector adapters expect Boolean values; any other value type fails the cast.
            return ((IAbstractPartSelectorInputAreaFieldAdapter) source).getPartSelectorChildInstance().changeSelectedInEditor((Boolean) newValue, (Boolean) oldValue);
        } else {
            // All other adapters get a plain field value change operation.
            return new FieldValueChangeOperation(source, newValue, oldValue);
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors, boolean preserveFormattingErrors) {
        // Only the outermost begin/end pair reaches the validation manager. The counter moves even
        // without a manager, so every begin needs exactly one matching end.
        mValidationNesting++;
        if (mValidationManager != null) {
            if (mValidationNesting == 1) {
                mValidationManager.beginValidation(operation, preserveValidationErrors, preserveFormattingErrors);
            }
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors) {
        beginValidation(operation, preserveValidationErrors, false);
    }

    private void endValidation(Operation operation) {
        if (mValidationManager != null) {
            // The validation state is refreshed from the root just before the outermost end.
            if (mValidationNesting == 1) {
                if (mDocument != null) {
                    mValidationManager.updateValidationState(mDocument.getRoot());
                }
                mValidationManager.endValidation(operation);
            }
        }
        // The counter is decremented after the check, so the outermost end still sees 1.
        mValidationNesting--;
    }

    public void beginValidation() {
        beginValidation(null);
    }

    public void beginValidation(boolean preserveErrors) {
        // One flag preserves both validation and formatting errors.
        beginValidation(null, preserveErrors, preserveErrors);
    }

    private void beginValidation(Operation operation) {
        beginValidation(operation, false);
    }

    /** Method should be called before DOM is reinstantiated. */
    public void beforeReinit() {
        mDocumentReformatHandler.clear();
    }


    public void endValidation() {
        endValidation(null);
    }

    public boolean shouldRevalidate(boolean hadErrors) {
        if (mValidationManager == null) {
            return false;
        }
        // This is true when the presence of errors changed, e.g. errors before and none now, or
        // the reverse.
        return mValidationManager.hasErrors() ^ hadErrors;
    }

    protected final void reinstantiateDocument() {
        reinstantiateDocument(InstantiateVisitor.Change.forDataChanged());
    }

    protected void reinstantiateDocument(InstantiateVisitor.Change change) {
        // This guard is shared with formatting, so a reinstantiation requested during a format or
        // reinstantiation is dropped, not queued.
        if (mReformatRunning) {
            return;
        }
        mReformatRunning = true;
        try {
            if (mDocument != null) {
                loadDocumentLanguage(mDocument.getRoot());
                ContextExceptionCollector handler = null;
                // A collector is installed only when no handler is registered yet. Only that
                // collector is reported and popped, and an outer handler keeps receiving
                // exceptions otherwise.
                if (ContextRegistry.getInstance().get(ContextExceptionHandler.class) == null) {
                    handler = new ContextExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
                }
                try {
                    DurationProvider.instantiate(mDocument, change);
                    // The language is loaded again after instantiation so the rebuilt root is
                    // covered before it is validated.
                    loadDocumentLanguage(mDocument.getRoot());
                    mDocument.getRoot().validate();
                    if (handler != null) {
                        reportExceptions(handler);
                    }
                } finally {
                    if (handler != null) {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                }
                // This is skipped when instantiation throws, because it sits outside the inner
                // try.
                updateUIContribution(mDocument);
                fireInstantiationFinished();
            }
        } finally {
            mReformatRunning = false;
        }
    }

    public void reformatDocument(boolean showCaret) {
        reformatDocument(showCaret, true );
    }

    /**
     * Nothing happens without a document or while a format or reinstantiation is already running.
     */
    protected void reformatDocument(boolean showCaret, boolean autoRender) {
        if (mDocument == null)
            return;

        if (mReformatRunning) {
            return;
        }

        // A model preview popup is refreshed in place of formatting the document.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }

        // Formatter output, special characters, caret and current view are reset before the
        // collector is installed.
        clearFormatterOutput();
        fireReformattingStarted(true);
        ContextExceptionCollector collector = prepareFormat(false);
        // This is read after prepareFormat, so it is the collector just pushed, if one was.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        try {
            formatDocumentQuietly(false);

            checkFormattingSuccessful(collector);
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (Throwable e) {
            // Any other Throwable is wrapped so it can go through the exception handler.
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // This always runs, so the collector is popped and mReformatRunning is cleared even on
            // failure.
            mFormatterListener.finishReformat();
            finishFormat(collector);
        }

        fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
        // With autoRender false, rendering, caret and selection refresh are left to the caller.
        if (autoRender) {
            renderDocument(null, true);
            resolveSpecialCharacters(true);
            mTextSelectionHandler.validateTextSelection(mDocument);
            initCaret(showCaret);
        }
    }

    private void clearFormatterOutput() {
        mFormatterListener.prepareReformat();
        mSpecialCharacters.clear();
        mCaret.setHidden(true);
        mCurrentView = null;
        if (mMouseHandler != null) {
            mMouseHandler.resetTextSelectionStart();
        }
    }

    protected boolean handleFormattingErrors() {
        return true;
    }

    private void formatDocumentQuietly(boolean partial) throws FormatterException {
        // Validation errors are preserved while formatting, so only formatting errors change.
        beginValidation(null, true);
        try {
            // The previous view is offered for reuse only on full formats with recycling on;
            // partial formats always pass null.
            mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, !partial && mViewRecycling ? mDocumentView : null, partial);
        } finally {
            endValidation(null);
        }
    }

    private ContextExceptionCollector prepareFormat(boolean partially) {
        if (mReformatRunning) {
            return null;
        }
        mReformatRunning = true;

        ContextExceptionCollector collector = null;
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // A collector is pushed when no outer handler is registered, or when this controller
        // handles formatting errors itself, which is the default. Otherwise null is returned and
        // errors go straight to the outer handler.
        if (contextExceptionHandler == null || handleFormattingErrors()) {
            if (mValidationManager != null && !partially) {
                if (mViewRecycling) {
                    // Errors from the last format are handed to the listener for reuse before
                    // being cleared.
                    mFormatterListener.setFormattingErrorsToReuse(mValidationManager.getFormattingErrors());
                }
                mValidationManager.clearFormattingErrors();
            }
            collector = new DelegatingExceptionCollector(contextExceptionHandler) {

                @Override
                public void handleUncategorizedException(Exception e) {
                    // Uncategorized source-id exceptions are stamped with the active paragraph id,
                    // if there is one.
                    String activeParId = getFormatter().getParIdProvider().provideActiveParId();
                    if (activeParId != null && e instanceof ISourceIdException) {
                        ((ISourceIdException) e).setSourceId(activeParId);
                    }
                    super.handleUncategorizedException(e);
                }
            };
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
        }
        return collector;
    }

    private void finishFormat(ContextExceptionCollector collector) {
        // A non-null collector means prepareFormat pushed it, so only then is there something to
        // pop.
        if (collector != null) {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
        mReformatRunning = false;
    }

    protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector collector, List<String> reformatIds) {
        if (collector != null) {
            if (mValidationManager != null) {
                List<Exception> formattingErrors = mValidationManager.getFormattingErrors();
                if (shouldReportExceptions(collector, null)) {
                    List<Exception> newFormattingErrors = new ArrayList<>();
                    newFormattingErrors.addAll(collector.getAllExceptions());
                    // Fresh errors are merged with old ones: an old error is kept only if it has
                    // no source id or lies outside the reformatted ids. Old errors without a
                    // source id interface are dropped.
                    if (Utils.isNotEmpty(reformatIds)) {
                        for (Exception exception : formattingErrors) {
                            if (exception instanceof ISourceIdException) {
                                String exceptionElementId = ((ISourceIdException) exception).getSourceId();
                                if (Utils.isEmpty(exceptionElementId) || !reformatIds.contains(exceptionElementId)) {
                                    newFormattingErrors.add(exception);
                                }
                            }
                        }
                    } else {
                        // With no reformat ids, all previous formatting errors are kept next to
                        // the new ones.
                        newFormattingErrors.addAll(formattingErrors);
                    }
                    mValidationManager.clearFormattingErrors();
                    mValidationManager.addFormattingErrors(newFormattingErrors);
                } else {
                    mValidationManager.clearFormattingErrors();
                }
                mValidationManager.showMessages();
            }
            if (collector.hasExceptions()) {
                mLogger.error(collector.constructErrorMessage("There were errors while partially formatting the document ", "... and more"));
            }
            // The given original view replaces the partially formatted one.
            if (originalFormattedDoc != null) {
                mDocumentView = originalFormattedDoc;
            }
            // This is called even without exceptions; it only reverts when there are fatal errors.
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    protected void checkFormattingSuccessful(ContextExceptionCollector collector) {
        if (collector != null && collector.hasExceptions()) {
            if (mValidationManager != null && shouldReportExceptions(collector, null)) {
                mValidationManager.addFormattingErrors(collector.getAllExceptions());
                mValidationManager.showMessages();
            }
            mLogger.error(collector.constructErrorMessage("There were errors while formatting the document ", "... and more"));
            handleUnsuccessfulFormatting(collector, false);
        }
    }


    protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector collector, boolean render) {
        // No revert happens while further formatter requests are pending.
        if (!hasPendingFormatterRequests()) {
            if (collector != null && collector.hasFatalErrors()) {
                try {
                    List<Exception> fatalExceptions = new ArrayList<>();
                    // When an operation is current, its fatal DOM visitor errors are reported
                    // after the revert, even when the revert throws.
                    boolean operationSet = mUndoManager.isCurrentOperationSet();
                    if (operationSet) {
                        for (Exception exception : collector.getAllExceptions()) {
                            if (exception instanceof DOMVisitorException) {
                                if (((DOMVisitorException) exception).isFatal()) {
                                    fatalExceptions.add(exception);
                                }
                            }
                        }
                        UndoManager.OperationInfo info = null;
                        try {
                            info = revertCurrentOperation(render);
                        } finally {
                            Operation operation = info == null ? null : info.getOperation();
                            if (mValidationManager != null && shouldReportExceptions(collector, operation)) {
                                mValidationManager.addFormattingErrors(fatalExceptions);
                                mValidationManager.showMessages();
                            }
                        }
                        return info;
                    } else {
                        return revertCurrentOperation(render);
                    }
                } catch (OperationFailedException | UnsupportedPartialFormattingException e) {
                    // Revert failures go to the collector instead of propagating.
                    handleException(e, collector);
                }
            }
        }
        return null;
    }

    protected UndoManager.OperationInfo revertCurrentOperation(boolean render) throws OperationFailedException, UnsupportedPartialFormattingException {
        UndoManager.OperationInfo info = mUndoManager.revertCurrentOperation(mDocument);
        // When no current operation can be reverted, a temporary operation is tried next.
        if (info == null) {
            info = mUndoManager.revertTemporaryOperation(mDocument);
        }
        if (info != null) {
            mReformatRunning = false; // the failed reformat may not have reset it yet
            // The caret's show state is saved here and restored after the reformat, which would
            // otherwise reset it.
            boolean show = mCaret.isShow();
            // Reinstantiation runs inside a validation bracket after clearing old validation
            // state.
            if (info.getOperation().isInstantiationRequired()) {
                if (mValidationManager != null) {
                    mValidationManager.clear();
                }
                beginValidation();
                try {
                    if (mUIContributionManager != null) {
                        mUIContributionManager.resetLastChangedField();
                    }
                    reinstantiateDocument(getChangeFromOperation(info.getOperation()));
                } finally {
                    endValidation();
                }
            }
            if (info.isFormattedPartially()) {
                try {
                    // A partial reformat starts at the operation's position; when that is
                    // unsupported it falls back to a full reformat.
                    reformatDocumentPartially(info.getOperation().getPosition(), true, render);
                } catch (UnsupportedPartialFormattingException ex) {
                    mLogger.info(ex.getMessage());
                    reformatDocument(false, render);
                }
            } else {
                reformatDocument(true, render);
            }
            mCaret.setShow(show);
        }
        return info;
    }

    private void handleFormatterException(FormatterException e, ContextExceptionHandler contextExceptionHandler, ContextExceptionCollector collector) {
        handleException(e, contextExceptionHandler);
        if (collector != null) {
            collector.handleUncategorizedException(e);
        }
        // Reverting is attempted after the exception has been recorded.
        handleUnsuccessfulFormatting(collector, false);
    }

    protected void handleException(Exception e, ContextExceptionHandler contextExceptionHandler) {
        mLogger.warn(e.getMessage(), e);
        // With the internal collector flag set, exceptions are only logged.
        if (!mUseInternalExceptionCollector && contextExceptionHandler != null) {
            contextExceptionHandler.handleUncategorizedException(e);
        }
    }

    protected void reformatDocumentPartially(TreePosition position, boolean showCaret) throws UnsupportedPartialFormattingException {
        reformatDocumentPartially(position, showCaret, true);
    }

    // ### ACTIONS ###


    protected void reformatDocumentPartially(TreePosition position, boolean showCaret, boolean autoRender)
            throws UnsupportedPartialFormattingException {

        Element element = position.resolve(mDocument);
        // Partial reformatting is anchored on the first span under the changed element. Without a
        // span it cannot be done, and the exception lets the caller handle it another way.
        Span modifiedSpan = ElementFinder.findFirstSpan(element);
        if (modifiedSpan == null) {
            throw new UnsupportedPartialFormattingException("Current operation did not modify a span");
        }
        ReformatManager reformatManager = mFormatter.getReformatManager();

        // Formatting replaces mDocumentView with a freshly built tree. The original is kept so the
        // re-laid-out views can be copied into it, and it is restored as the document view below.
        DocumentView originalFormattedDoc = mDocumentView;

        // prepare re-format.
        PartialReformatHelper.prepareReformatManager(reformatManager, modifiedSpan,
                originalFormattedDoc, mViewRecyclingEnabled);

        // Set language context while unregistering the paragraph.
        Par par = modifiedSpan.getParentContentElement();
        // The paragraph's views are unregistered under its own language. The context is only
        // pushed when a language is found, and the pop in the finally block mirrors that condition
        // so the registry stack stays balanced even if unregistering throws.
        Language language = ElementFinder.getElementLanguage(par, getCurrentInstance());
        if (language != null) {
            LanguageContext languageContext = new LanguageContext(language);
            ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        }
        try {
            mFormatterListener.unregisterParSpans(par);
            mFormatterListener.unregisterElement(par);
        } finally {
            if (language != null) {
                ContextRegistry.getInstance().pop(LanguageContext.class);
            }
        }
        // Matched by the finished event in the inner finally block, so listeners always get a
        // finished event, whether formatting succeeds or fails.
        fireReformattingStarted(false);

        ModifiedViews modifiedViews = new ModifiedViews();

        ContextExceptionCollector collector = prepareFormat(true);
        // Fetched before formatting because the catch blocks below need it after the format run.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        if (mMouseHandler != null) {
            // reset text selection start (drag start).
            mMouseHandler.resetTextSelectionStart();
        }
        try {
            try {
                formatDocumentQuietly(true);

                // Copies only the re-laid-out views from the new tree into the original one and
                // collects them into modifiedViews for partial rendering. With no spell check
                // manager, no replacement callback is passed.
                PartialReformatHelper.replaceModifiedViews(reformatManager, originalFormattedDoc, mDocumentView, modifiedViews,
                        mSpellCheckManager == null ? null : mSpellCheckManager::fireParagraphViewReplaced);
                checkPartialFormattingSuccessful(originalFormattedDoc, collector, (List) reformatManager.getReformatIds());
            } finally {
                // Always disabled and cleaned, so a failed partial run leaves no reformat state
                // behind for the next format.
                reformatManager.disable();
                reformatManager.cleanAfterReformat();
                // reset document view to the original.
                mDocumentView = originalFormattedDoc;
                fireReformattingFinished(ReformatManager.ReformatType.PARTIAL_REFORMAT);
            }
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (RuntimeException e) {
            // Unexpected runtime errors come out as the declared exception, so callers see one
            // failure type for partial reformatting.
            throw new UnsupportedPartialFormattingException(e.getMessage(), e);
        } catch (Throwable e) {
            // The declared exception is rethrown unchanged. Any other throwable is wrapped and
            // reported instead.
            if (e instanceof UnsupportedPartialFormattingException) {
                throw e;
            }
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // Always pairs with prepareFormat above, whatever the outcome.
            finishFormat(collector);
        }

        // When autoRender is false, the caller is left to render and place the caret. Here the
        // caret is initialized only after the modified views are rendered.
        if (autoRender) {
            renderDocument(modifiedViews, true);
            resolveSpecialCharacters(false);
            initCaret(showCaret);
        }
    }

    private void changePartialUpdateMode() {
        // The toggle's selected state mirrors the flag.
        mIsPartialUpdateEnabled = !mIsPartialUpdateEnabled;
        mLogger.info("Partial update mode: " + mIsPartialUpdateEnabled);
        mActionManager.setActionSelectedState(ActionCode.PARTIAL_UPDATE, mIsPartialUpdateEnabled);
    }

    private void changeEventLoggingMode() {
        // The flag flips even without an event logger. The action's selected state is only updated
        // when one exists.
        mIsEventLoggerEnabled = !mIsEventLoggerEnabled;
        mLogger.info("Event logging mode: " + mIsEventLoggerEnabled);
        if (mEventLogger != null) {
            mEventLogger.setEnable(mIsEventLoggerEnabled);
            mActionManager.setActionSelectedState(ActionCode.EVENT_PERFORMANCE_LOGGING, mIsEventLoggerEnabled);
        } else {
            mLogger.warn("Event logger is not available.");
        }
    }


    /**
     * Initialize caret.
     */
    protected void initCaret(boolean showCaret) {
        // Both null and EMPTY mean no caret yet, so a fresh initial position is placed.
        if (mCaret.getPosition() != null && !mCaret.getPosition().equals(TreePosition.EMPTY)) {
            // A position already exists. Check if it is part of the new view and update.
            handleCaret(showCaret);
        } else {
            // Place initial caret.
            setInitialCaretPosition();
        }
    }

    /**
     * Update the caret for the current document view. When the caret is visible, it should also
     * be scrolled into viewport.
     * When a text selection is available, it is updated according to the changed document.
     * @param showCaret             {@code true} if the caret is shown, {@code false} if not.
     */
    protected void handleCaret(boolean showCaret) {
        // The new cursor position is found before the selection is adjusted, and is then used for
        // scrolling.
        ViewTreePosition viewTreePosition = findNewCursorPosition();

        // update text selection. As operations extend/reduce positions of text selections
        // they have to be updated according to the positions at caret.
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (showCaret && selection != null) {
            // when the caret is hidden, it means that the view will not be scrolled into
            // viewport. In this case, the selection model has to be left unchanged.
            mTextSelectionHandler.handleTextSelection(selection);
        }

        // scroll to caret position.
        scrollTo(viewTreePosition, showCaret);
        if (showCaret) {
            showInitialCaretPosition();
        }
    }

    /**
     * Set the caret to the beginning of document view.
     */
    protected void setInitialCaretPosition() {
        // Only main content is searched. If there is no line, or the line has no start view, the
        // caret is set to EMPTY rather than left at a stale position.
        LineView line = ViewFinder.findFirstView(mDocumentView, LineView.class, VisitorTarget.MAIN_CONTENT);
        ContentView view = (line != null) ? getLineStart(line) : null;
        if (view != null) {
            placeCaretAtViewStartEnd(view, true);
        } else {
            mCaret.setPosition(TreePosition.EMPTY);
        }
    }


    protected void placeCaretAtViewStartEnd(ContentView view, boolean start) {
        if (view != null) {
            // In right-to-left views the visual start is the logical end, so the side is flipped.
            if (view.isRtl()) {
                start = !start;
            }
            if (start) {
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, 0) : new CaretPosition(view, 0, 0);
                position.setForceEditorFocus(true);
                setCaretPosition(position, false);
            } else {
                // Integer.MAX_VALUE asks for the position after the last character. Hyphen views
                // are given offset 0 even for the end.
                int offsetPT = view.isHyphenView() ? 0 : Integer.MAX_VALUE;
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, offsetPT) : calculateCaretPosition(view, offsetPT, true);
                // If no position can be calculated, the caret is left unchanged.
                if (position != null) {
                    position.setForceEditorFocus(true);
                    setCaretPosition(position, false);
                }
            }
        }
    }

    /**
     * Display the caret at the first position.
     */
    protected void showInitialCaretPosition() {
        showCaret(true);
    }

    protected void placeCaret() {

    }
    /**
     * Reset the caret.
     * This method migh be overriden by subclasses.
     */
    @SuppressWarnings("WeakerAccess")
    protected void resetCaret() {
        // remove any text and image selection
        mTextSelectionHandler.clearTextSelection();
        fireImageSelectionRemoved();
        // Clears the cached horizontal offset, table row and repeated view index, so the next
        // vertical move recomputes them from the new position.
        mCaret.resetInitialOffset();
        mCaret.resetRowIndex();
        mCaret.resetRepeatedViewIndex();
    }

    /**
     * Render the given document view.
     * Ths method may be overriden by subclasses.
     * @param modifiedViews The modified views.
     */
    protected void renderDocument(ModifiedViews modifiedViews, boolean reformat) {
        if (mRenderer != null) {
            // mark the renderer as pending while rendering
            mRenderer.setPending(true);

            mRenderer.setReadOnly(mReadOnly);
            if (mDocumentView != null && !mFormatterFactory.getFontMetricsManager().hasPendingRequests()) {
                if (modifiedViews != null) {
                    mEditor = mRenderer.renderPartially(mDocumentView, modifiedViews);
                } else {
                    mEditor = mRenderer.render(mDocumentView);
                }
                mActionManager.setEndUserEditor(isEndUserEditor());

                // fire an event that the document has been rendered
                fireDocumentRendered(mEditor);
                mRenderer.setPending(false);

                // Spell checking runs only after a reformat. Passing a null modifiedViews to it
                // covers a full render.
                if (reformat && mSpellCheckManager != null) {
                    mSpellCheckManager.check(mDocumentView, modifiedViews);
                }
            } else if (mDocumentView == null) {
                mRenderer.handleNullDocumentView();
            }
        }
    }


    // ### PUBLIC API


    /**
     * Sets the documents and opens the active one.
     * @param documents The document provider.
     */
    public void setDocuments(DocumentProvider documents) {
        // The provider must be set before the active document is opened, and the action state is
        // refreshed last.
        mDocumentSelection.setDocuments(documents);
        openSelectedDocument(mDocumentSelection.getActiveDocument());
        updateAvailableDocuments();
    }

    /**
     * Update available documents.
     */
    public void updateAvailableDocuments() {
        mActionManager.updateAvailableDocuments(mDocumentSelection.getDocumentProvider());
    }

    /**
     * Return the document provider.
     */
    public DocumentProvider getDocumentProvider() {
        return mDocumentSelection.getDocumentProvider();
    }


    /**
     * Return the user language.
     * @return The Language the user is using or NULL if no explicit language is set and the default should be applied.
     */
    public Language getUserLanguage() {
        return mUserLanguage;
    }

    /**
     * Set the user language.
     * @param userLanguage The Language to be applied or NULL if no explicit language is set and the default should be applied.
     */
    public void setUserLanguage(Language userLanguage) {
        mUserLanguage = userLanguage;
    }


    /**
     * Set the document default language. The language will be applied in case
     * the document does not yet have a language set.
     * @param language The language to be applied if necessary.
     */
    public void setDefaultDocumentLanguage(Language language) {
        mDefaultDocumentLanguage = language;
        // The default is always stored, but it only replaces the document language when none is
        // set yet.
        if (mDocumentLanguage == null) {
            setDocumentLanguage(language);
        }
    }

    /**
     * Set the document language.
     * @param language The document language.
     *                 If this parameter is not {@code null} the language is applied.
     */
    protected void setDocumentLanguage(Language language) {
        // A null language is ignored and the current language stays in effect.
        if (language != null) {
            mDocumentLanguage = language;
            mFormatterConfiguration.setDefaultLanguage(language);
            updateValidationLanguage();
            // The configuration is changed first and then pushed to an existing formatter. Without
            // a formatter, the configuration alone carries the change.
            if (mFormatter != null) {
                mFormatter.updateConfiguration(mFormatterConfiguration);
            }
            mAutoCorrection.preload(language);
        }
    }

    /**
     * Update validation language, if available.
     */
    private void updateValidationLanguage() {
        if (mValidationManager != null) {
            // Validation uses the UI contribution language, which need not be the language just
            // set.
            mValidationManager.setLanguage(getUIContributionLanguage());
        }
    }

    /**
     * Gets the roles of the current user (i.e. for context specific rendering / document handling).
     * @return The roles of the current user.
     */
    public String[] getUserRoles() {
        return mUserRoles;
    }

    /**
     * Set the user's roles.
     * @param userRoles The roles of the current user or NULL if nu user roles ar set.
     */
    public void setUserRoles(String[] userRoles) {
        // The field falls back to EMPTY for null, but the context and listeners receive the
        // argument as passed.
        mUserRoles = userRoles == null ? UserRolesContext.EMPTY : userRoles;
        // Popping before pushing replaces the roles context, so repeated calls do not stack
        // entries.
        ContextRegistry.getInstance().pop(UserRolesContext.class);
        ContextRegistry.getInstance().push(UserRolesContext.class, new UserRolesContext(userRoles));
        fireUserRolesLoaded(userRoles);
    }

    /**
     * Returns if the current documents has been modified since the last "save" command.
     * @return {@code true} if the document has been changed, {@code false} if it hasn't changed.
     */
    public boolean isDocumentModified() {
        // A new document counts as modified even when there is nothing to undo.
        if (!isDocumentNew() && !mUndoManager.isDocumentModified()) {
            return false;
        }
        return true;
    }

    /**
     * Returns if the document is new, e.g. just has been created using "add document".
     * @return {@code true} if the current document is new, {@code false} if it is an existing document.
     */
    public boolean isDocumentNew() {
        return mDocumentNew;
    }

    /**
     * Returns the title of the next undo action depending on the current state.
     * @return An i18n title (e.g. "undo add table").
     */
    public String getUndoTitle() {
        return mUndoManager.getUndoTitle();
    }

    /**
     * Returns the title of the next redo action depending on the current state.
     * @return An i18n title (e.g. "redo add table").
     */
    public String getRedoTitle() {
        return mUndoManager.getRedoTitle();
    }

    /**
     * Returns the document.
     * @return The document.
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Returns the element root of the document or NULL if no document is loaded.
     * @return The root.
     */
    protected Element getRoot() {
        return mDocument == null ? null : mDocument.getRoot();
    }

    /**
     * Returns the document view.
     * @return The document view.
     */
    public DocumentView getDocumentView() {
        return mDocumentView;
    }

    /**
     * Returns the document's editor or NULL if no editor is available.
     * @return The editor.
     */
    protected AbstractEditor getEditor() {
        return mEditor;
    }

    /**
     * Returns the current view (content view) or NULL if no current view exists.
     * @return The current view.
     */
    public ContentView getCurrentView() {
        return mCurrentView;
    }

    /**
     * Returns the line view at the current caret position or NULL if no caret position is set.
     * @return the line view at caret.
     */
    public LineView getCurrentLine() {
        return ViewFinder.getParentLineView(mCurrentView);
    }

    /**
     * @return The logger.
     */
    protected Logger getLogger() {
        return mLogger;
    }

    /**
     * @return The caret.
     */
    protected Caret getCaret() {
        return mCaret;
    }

    /**
     * Returns the current action (e.g. applied when a dialog should be shown.
     * @return The current action or NULL if no action has been set.
     */
    protected Enum getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * Returns the current action's parameter.
     * @return The parameter of the current action or NULL if no action parameter has been sed.
     */
    protected Object getCurrentActionParameter() {
        return mCurrentActionParameter;
    }

    /**
     * Sets the current action to be applied.
     * @param action The action to select.
     * @param parameter The action's parameter (may be NULL).
     */
    protected void setCurrentAction(Enum action, Object parameter) {
        mCurrentAction = action;
        mCurrentActionParameter = parameter;
    }

    /**
     * Return spell check manager instance.
     * @return The spell check manager or {@code null} if none is available.
     */
    public SpellCheckManager getSpellCheckManager() {
        return mSpellCheckManager;
    }


    /**
     * Return the element operator to be used by the controller.
     * A new operator is created if none exists or the existing one is outdated.
     * @return The element operator.
     */
    protected ElementOperator getElementOperator() {
        // The cached operator is rebuilt when none exists or it no longer fits the current
        // document.
        if (shouldCreateElementOperator()) {
            mElementOperator = createElementOperator(mDocument, getRoot(), isResolvingEnabled());
        }
        return mElementOperator;
    }


    private boolean shouldCreateElementOperator() {
        if (mElementOperator == null) {
            return true;
        }
        if (mElementOperator.isOutDated(mDocument)) {
            return true;
        }
        return false;
    }

    protected ElementOperator createElementOperator(Document document, Element root, boolean resolveParts) {
        return new ElementOperator(document, root, resolveParts);
    }


    /**
     * Returns the span at the current caret position or NULL if no current span exists.
     * @return The span at current position.
     */
    protected Span getCurrentSpan() {
        Element result = getCurrentElement();
        return (result instanceof Span) ? (Span) result : null;
    }

    /**
     * Returns the element at the current caret position.
     * @return The element at current position.
     */
    public Element getCurrentElement() {
        TreePosition position = mCaret.getPosition();
        if (position != null) {
            return position.resolve(mDocument, true);
        }
        return null;
    }


    /**
     * Return if the caret is shown or not.
     * @return {@code true} if the caret is hidden, {@code false} if the caret is visible.
     */
    boolean isCaretHidden() {
        return mCaret.isHidden();
    }

    /**
     * Return if the focus is on the editor content. The focus could also be in the
     * table cell editor or any other edit field or field content.
     * @return {@code true} if the editor's body has the focus.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isEditorContentFocused() {
        return getFocusHandler().isEditorFocused();
    }

    /**
     * Returns if an image is selected.
     * @return <code>true</code> if an image is selected, <code>false</code> if not.
     */
    protected boolean isImageSelected() {
        if (!isDocumentAvailable()) {
            return false;
        }
        return mCaret.isImageSelected(mDocument);
    }


    /**
     * Display the caret, e.g. when the user clicked on a text position.
     * @param autoScroll Flag indicating if the caret position should be scrolled into view.
     */
    protected void showCaret(boolean autoScroll) {
        // Acts only when there is a position and the caret is hidden. The existing selection is
        // kept while the caret is re-placed.
        if (!mCaret.getPosition().equals(TreePosition.EMPTY) && mCaret.isHidden()) {
            mCaret.setHidden(false);
            mCaret.setAutoScroll(autoScroll);
            setCaretPosition(mCaret.getPosition(), mTextSelectionHandler.isSelected());
        }
    }


    /**
     * Returns the cached horizontal offset of the caret relative to the parent valid position.
     * The initial offset within the cursor is cached in order to have it equal when the cursor goes up/down.
     * @return the offset in pt of the caret in the current position.
     *         If no cached offset exists and no current view exists, 0 is returned.
     */
    int evaluateInitialCaretOffset() {
        int result = 0;
        // -1 means no cached offset. The offset is the view's absolute left plus the width of the
        // text before the caret. For example, a left of 72pt plus 15pt of text caches 87. If the
        // view cannot be resolved, 0 is returned and nothing is cached, so the next call tries
        // again.
        if (mCaret.getInitialOffset() == -1) {
            ParentedView view = mCaret.getViewPosition().resolve(mDocumentView);
            if (view != null) {
                result = ViewPropertiesHandler.getAbsoluteLeft(view);
                if (view instanceof ContentView) {
                    result += calculateStringWidth((ContentView) view, 0, mCaret.getViewPosition().getOffset());
                }
                mCaret.setInitialOffset(result);
            }
        } else {
            result = mCaret.getInitialOffset();
        }
        return result;
    }

    /**
     * Returns the cached row index within a table of the caret.
     * @return the row index within the table or -1 if no position exists or the caret is not in a table.
     */
    int evaluateCaretRowIndex() {
        Table.TablePosition result = null;
        CellView cell = ViewFinder.getParentCellView(mCurrentView);
        if (cell != null) {
            TableView parent = ViewFinder.getParentTableView(cell);
            if (mCaret.getTablePosition() == null) {
                result = parent.getCellPosition(cell);
            } else {
                // A missing row span counts as 1.
                Integer rowSpan = cell.getProperty(FormatterStyleProperties.ROW_SPAN);
                if (rowSpan == null) {
                    rowSpan = 1;
                }
                // Inside a cell spanning several rows, the cached position is kept instead of the
                // cell's own position, so moving up or down through the merged cell keeps the row
                // the caret came from.
                if (rowSpan > 1) {
                    result = mCaret.getTablePosition();
                } else {
                    result = parent.getCellPosition(cell);
                }
            }
        }
        // Outside a table, null is stored, which clears the cached position, and -1 is returned.
        mCaret.setTablePosition(result);
        return (result == null) ? -1 : result.getRow();
    }


    @Override
    public ElementInfo getElementInfo(ParentedView view) {
        return mFormatterListener.getElementInfo(view);
    }

    /**
     * Compare two views if they relate to the same element within view tree.
     * @param first     the first view.
     * @param second    the second view.
     * @return      {@code true} if element is same, {@code false} if the are different elements or
     *              if one of the given arguments is {@code null}.
     */
    protected boolean isSameElement(ParentedView first, ParentedView second) {
        if (first == null || second == null) {
            return false;
        } else {
            // Compares element identity, not equality.
            if (getElementInfo(first).getElement() == getElementInfo(second).getElement()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns all views of a given span.
     * @param span The span to be used.
     * @return The views (aka text snippets) of the span.
     */
    public List<ParentedView> getSpanViews(Span span) {
        // Uses the caret's repeated view index, so results follow the part instance the caret is
        // in.
        return getSpanViews(span, mCaret.getRepeatedViewIndex());
    }

    /**
     * Returns all views of a given span.
     * @param span The span to be used.
     * @param repeatedViewIndex The repeated view index.
     * @return The views (aka text snippets) of the span.
     */
    protected List<ParentedView> getSpanViews(Span span, int repeatedViewIndex) {
        return mFormatterListener.getSpanViews(span, repeatedViewIndex);
    }

    /**
     * Returns all views of a given element.
     * @param element The element to be used.
     * @return The views (aka text snippets) of the element.
     */
    public List<? extends ParentedView> getElementViews(Element element) {
        return  mFormatterListener.getElementViews(element, null);
    }

    /**
     * Returns all views of a given element.
     * @param element the element to be used.
     * @param instance  the part instance.
     * @return The views (aka text snippets) of the element.
     */
    public List<? extends ParentedView> getElementViews(Element element, AbstractPartInstance instance) {
        return  mFormatterListener.getElementViews(element, instance);
    }
    /**
     * Returns the content views (metadata for strings) which belong to the same span (e.g. splitted as
     * line break occurred).
     * @param original The view to consider.
     * @return The views.
     */
    protected List<? extends ParentedView> getViews(ParentedView original) {
        return mFormatterListener.getViews(original);
    }

    /**
     * Returns the inline object view for a given content view.
     * @param original The content view.
     * @return The inline object view or NULL if no inline object view exists.
     */
    protected InlineObjectView getInlineObjectView(ParentedView original) {
       return mFormatterListener.getInlineObjectView(original);
    }


    /**
     * Returns the index of a given line view within all views.
     * @param view the line view to be retrieved.
     * @return The index of the view.
     */
    int getElementViewIndex(ParentedView view) {
        return mFormatterListener.getElementViewIndex(view);
    }


    /**
     * Returns the content view index of a given view within the line.
     * @param contentView The content view to be retrieved.
     * @return The index of the view within all content views of line (including inline object views)
     *         or -1 if the index could not be retrieved.
     */
    int getContentViewIndex(ContentView contentView) {
        return mFormatterListener.getContentViewIndex(contentView);
    }


    /**
     * Returns the last content view of a span regarding all last views of latest part instance.
     * @param span                  the span to be found.
     * @return  The last view of the span or {@code null} if no text was found in span.
     */
    public ContentView getSpanLastView(Span span) {
        return mFormatterListener.getSpanLastView(span);
    }

    /**
     * Turns the pending style for the next typed character into a real span at the caret. Without
     * a pending style this does nothing and returns the parent operation as given.
     */
    Operation applySelectedStyles(Operation parentOperation) {
        if (mChangeStyleValue != null) {
            // The span is built with no parent and is only attached by the insert operation below.
            // The style builder must know its span before it is built.
            Span.Builder spanBuilder = Span.builder(null);
            mChangeStyleValue.setElement((Span) spanBuilder.getBuiltInstance());
            Span span = (Span) spanBuilder.setStyle((Style) mChangeStyleValue.build()).build();
            // The new span gets an empty text child so it has somewhere for the typed character to
            // go.
            Text.builder(span).build();
            try {
                if (parentOperation == null) {
                    // With no parent operation, the insert is not executed here. The unwound
                    // operation is handed to the caller to execute.
                    ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                    return operation.unwind();
                } else {
                    ComplexOperation result;
                    if (parentOperation instanceof ComplexOperation) {
                        result = (ComplexOperation) parentOperation;
                    } else {
                        // A non-complex parent is wrapped. If the parent has already run, the
                        // wrapper is executed on the document before the parent is added, so the
                        // wrapper's executed state matches its content.
                        result = new ComplexOperation(false);
                        if (parentOperation.isExecuted()) {
                            result.execute(mDocument);
                            result.addOperation(parentOperation);
                        }
                    }
                    // Once the combined operation has run, the insert must run at once and the
                    // caret must move to its after-position. Otherwise the caret would point into
                    // the tree as it was before the insert.
                    if (result.isExecuted()) {
                        ComplexOperation operation =
                                getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                        // Records the caret position from before the insertion on the insert
                        // operation.
                        operation.setBefore(getCaretPosition());
                        operation.execute(mDocument);
                        mCaret.setPosition(operation.getAfterPosition());
                        result.addOperation(operation);
                    } else {
                        // If nothing has run yet, the insert is only queued and runs later with
                        // the rest of the combined operation.
                        ComplexOperation operation =
                                getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        result.addOperation(operation);
                    }
                    return result;
                }
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }
        return parentOperation;
    }

	/**
	 * Updates the action states, the selection font and the selection styles for the given element.
	 *
	 * @param currentElement the element at the caret
	 */
	void updateSelectionStyles(Element currentElement) {
		// Push a lazy style constants context only when none is registered, and remember that we
		// did. The finally block pops only that one, so a context pushed by a caller stays in
		// place.
		boolean constantsContextAdded = false;
		if (ContextRegistry.getInstance().get(Constants.StyleConstantsContext.class) == null) {
			Constants.StyleConstantsContext context = new Constants.LazyStyleConstantsContext(mDocument.getRoot());
			ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, context);
			constantsContextAdded = true;
		}
		try {
			Font font = mTextSelectionHandler.getSelectionFont();

			TreePosition position = mCaret.getPosition();
			Element element = position.resolve(mDocument);
			// Without a selection font, the font is derived from the style of the span at the
			// caret.
			if (font == null && element instanceof Span) {
				font = Font.createFont(((Span) element).getStyle());
			}

			Element relatedElement = null;
			// For an inline field view, the related element is the span item the field stands for,
			// looked up by the view's span item id.
			if (mCurrentView instanceof InlineFieldView) {
				relatedElement = (Element) ((Span) element).findSpanItemById(mCurrentView.getSpanItemId(), true);
			}
			mActionManager.setCurrentElement(currentElement, mTextSelectionHandler, getDocumentLanguage(),
					relatedElement, getCurrentInstance());

			if (font != null) {
				// The font is mapped to its alias before use. That mapped font, not the raw one,
				// goes to both the action manager and the insertion checker.
				Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
				mActionManager.setSelectionFont(activeFont);

				mTextInsertionChecker.setActiveFont(activeFont);
			}

			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionParStyle(),
					ActionStateManager.WatchedStyle.PAR_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionSpanStyle(),
					ActionStateManager.WatchedStyle.SPAN_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionContainerStyle(),
					ActionStateManager.WatchedStyle.CONTAINER_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionCellStyle(),
					ActionStateManager.WatchedStyle.CELL_STYLE);
			List<Cell> selectedCells = mTextSelectionHandler.getSelectedCells();
			// With no selected cells, the cell border model is left as it was. Paragraph borders
			// below are always updated, even for an empty list.
			if (selectedCells != null && selectedCells.size() > 0) {
				// The cell processor is created lazily on the first cell selection and reused
				// after that.
				if (mCellProcessor == null) {
					mCellProcessor = new CellProcessor(selectedCells, getCurrentInstance());
				} else {
					if (mCellProcessor.selectionHasChanged(selectedCells)) {
						// A changed selection first resets the border model to null, then sets the
						// new model below. An unchanged selection only refreshes the processor.
						mActionManager.updateCellSelectionBorderModel(null);
						mCellProcessor.updateSelection(selectedCells, getCurrentInstance());
					} else {
						mCellProcessor.updateSelection(selectedCells, getCurrentInstance());
					}
				}
				mActionManager.updateCellSelectionBorderModel(mCellProcessor.getBorderModel());
			}

			List<Par> selectedPars = mTextSelectionHandler.getSelectedElements(Par.class);
			if (mParProcessor == null) {
				mParProcessor = new ParProcessor(selectedPars);
			} else {
				if (mParProcessor.selectionHasChanged(selectedPars)) {
					// Same reset-then-set order as for cells, so listeners see a changed paragraph
					// selection as a clear followed by the new model.
					mActionManager.updateParSelectionBorderModel(null);
					mParProcessor.updateSelection(selectedPars);
				} else {
					mParProcessor.updateSelection(selectedPars);
				}
			}
			mActionManager.updateParSelectionBorderModel(mParProcessor.getBorderModel());

			boolean numberingSelected = mTextSelectionHandler.isNumberingSelected();
			mActionManager.setActionSelectedState(ActionCode.CHANGE_NUMBERING_STYLE, numberingSelected);
		} finally {
			if (constantsContextAdded) {
				ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
			}
		}
	}

	public void setCaretPosition(TreePosition position, boolean selection) {
		setCaretPosition(position, selection, true);
	}

	protected void setCaretPosition(TreePosition position, boolean selection, boolean fireEvent) {
		// With the caret not shown, the position is only stored and the caret is shown. Nothing is
		// resolved against views.
		if (position != null && mCaret.isShow()) {
			Element element = position.resolveDefaultElement(mDocument);
			if (element instanceof AbstractImage || element instanceof AttachmentSection || element instanceof Chart) {
				// A chart has no views of its own to look up, so its parent is used instead.
				if (element instanceof Chart) {
					element = ((Chart) element).getParent();
				}
				ElementViewInfo info = mFormatterListener.getViewInfo(element);
				if (info != null) {
					List<ParentedView> viewList = info.getViews();
					if (!viewList.isEmpty()) {
						// The repeated view index is clamped to the view list. With 3 views, index
						// 5 gives view 2 and index -1 gives view 0.
						BoxView view = (BoxView) viewList.get(Math.min(viewList.size() - 1,
								Math.max(0, mCaret.getRepeatedViewIndex())));
						if (view != null && view.getChildCount() > 0) {
							ImageView imageView = ViewFinder.findFirstView(view, ImageView.class);
							if (imageView != null) {
								handleImagePosition(imageView, mCaret.isAutoScroll());
							}
						}
					}
				}
			} else {
				// correct the element and position
				Element localElement = element;
				TreePosition localPosition = position;
				if (!(localElement instanceof Span)) {
					// An offset of Integer.MAX_VALUE means the end of a non-span element. The
					// caret goes to whichever of the last span or last image comes later in tree
					// order.
					if (position.getOffset() == Integer.MAX_VALUE) {
						Span span = ElementFinder.findLastDomElement(element, Span.class, VisitorTarget.BOTH, true);
						Image image = ElementFinder.findLastDomElement(element, Image.class, VisitorTarget.BOTH, true);
						AbstractElement theLast = null;
						int offset = 0;
						// Nothing to place the caret on: keep the raw position and stop without
						// updating styles or firing events.
						if (span == null && image == null) {
							mCaret.setPosition(position);
							return;
						} else if (span != null && image == null) {
							Part part = ElementFinder.getParentPart(span);
							List<AbstractPartInstance> instances =
									mDocument.getPartInstanceIndex().getPartInstanceList(part);
							// The span length is measured for the first instance of its part, or
							// with null when the part has no instances.
							offset = span.length(instances.isEmpty() ? null : instances.get(0));
							theLast = span;
						} else if (span == null && image != null) {
							theLast = image;
							offset = Integer.MAX_VALUE;
						} else {
							// On a tie (compareTo not positive), the image wins.
							theLast = new TreePosition(span).compareTo(new TreePosition(image)) > 0 ? span : image;
							Part part = ElementFinder.getParentPart(theLast);
							List<AbstractPartInstance> instances =
									mDocument.getPartInstanceIndex().getPartInstanceList(part);
							offset = theLast instanceof Span ? ((Span) theLast).length(
									instances.isEmpty() ? null : instances.get(0)) : Integer.MAX_VALUE;
						}
						localElement = theLast;
						localPosition = new TreePosition(localElement, offset);
						// Ending on an image turns this into a selection of the image.
						selection = theLast instanceof Image;
					} else {
						Span span = findFirstSpanStartingAt(position, element);
						if (span == null) {
							// we have no span with given position: use the first one of the the whole tree
							span = (Span) new ElementFindingVisitor().findElement(getRoot().getRoot(), Span.class,
									false, -1, VisitorTarget.BOTH, true, false);
							// if there are no spans - leave
						}
						// Still no span anywhere in the tree. The raw position is kept, but the
						// current part and selection styles are still refreshed.
						if (span == null) {
							mCaret.setPosition(position);
							// update the current part
							resolveCurrentPart(element);
							updateSelectionStyles(element);
							return;
						}
						localElement = span;
						localPosition = new TreePosition(localElement);
					}
				}
				if (localElement instanceof Image) {
					ElementViewInfo info = mFormatterListener.getViewInfo(localElement);
					if (info != null) {
						List<ParentedView> viewList = info.getViews();
						BoxView view = (BoxView) viewList.get(Math.min(viewList.size() - 1,
								Math.max(0, mCaret.getRepeatedViewIndex())));
						if (view != null && view.getChildCount() > 0) {
							ImageView imageView = ViewFinder.findFirstView(view, ImageView.class);
							if (imageView != null) {
								// Unlike the image branch above, this always scrolls to the image,
								// whatever the caret's auto scroll flag says.
								handleImagePosition(imageView, true);
							}
						}
					}
				} else {
					// resolve the position
					boolean inclusive = localPosition.isInclusive();
					int repeatedViewIndex = mCaret.getRepeatedViewIndex();
					CaretPosition caretPosition = calculateCaretPosition(localPosition, inclusive, repeatedViewIndex);
					if (caretPosition != null) {
						resolveCaretPosition(localPosition, localElement, caretPosition, selection, fireEvent);
					} else {
						// If no caret position can be calculated, fall back to offset 0 of the
						// first content view. That view comes from the corrected element, else
						// from the original one. If that also fails, only the raw position is
						// stored.
						boolean processed = false;
						ContentView view = findFirstContentView(localElement);
						if (view == null) {
							view = findFirstContentView(element);
						}
						if (view != null) {
							caretPosition = new CaretPosition(view, 0, 0);
							processed = setCaretPosition(caretPosition, false);
						}
						if (!processed) {
							mCaret.setPosition(position);
						}
					}
				}
			}
		} else {
			// Just remember the original position
			if (position != null) {
				mCaret.setPosition(position);
			}
			mCaret.setShow(true);
		}
	}

	protected ContentView findFirstContentView(Element element) {
		return findFirstView(element, ContentView.class);
	}

	protected <T extends ParentedView> T findFirstView(Element element, Class<T> clazz) {
		return mFormatterListener.findFirstView(element, clazz);
	}

	protected Span findFirstSpanStartingAt(TreePosition position, Element element) {
		return ElementFinder.findFirstSpanStartingAt(element);
	}

	public void setCaretPosition(ContentView view, int offset) {
		// The pixel position is the string width from the start of the view up to the offset.
		setCaretPosition(new CaretPosition(view, offset, calculateStringWidth(view, 0, offset)), false);
	}

	public boolean setCaretPosition(CaretPosition caretPosition, boolean selection) {
		return setCaretPosition(caretPosition, selection, true);
	}

	protected boolean setCaretPosition(CaretPosition caretPosition, boolean selection, boolean fireEvent) {
		TreePosition position = null;
		if (caretPosition != null) {
			position = calculateTreePosition(caretPosition);
		}
		if (position != null) {
			Element element = position.resolve(mDocument);
			// Returns true only when the calculated tree position resolves to a span. Otherwise
			// nothing changes.
			if (element instanceof Span) {
				resolveCaretPosition(position, element, caretPosition, selection, fireEvent);
				return true;
			}
		}
		return false;
	}

	protected void resolveCaretPosition(TreePosition position, Element element, CaretPosition caretPosition,
			boolean selection, boolean fireEvent) {
		// Resolve hiding
		boolean hideCaret = caretPosition.getContentView().maintainsFocus() &&
				!caretPosition.isForcedEditorFocus();
		// While rendering is pending, only the caret itself is updated. The span end check, part
		// and style updates, and the event are skipped.
		if (mRenderer.isPending()) {
			updateCaret(position, caretPosition, hideCaret, element);
		} else {
			// We have to check if the position belongs to a span end
			TreePosition newPosition = checkSpanEnd(position, caretPosition.getContentView(),
					caretPosition.getOffset());
			// checkSpanEnd may move the caret into a neighbouring view. In that case the method
			// recurses with the new tree position.
			if (position.equals(newPosition)) {
				// Make sure that there is no selection up to now if so required
				if (!selection) {
					// Without the selection flag, an existing selection is cleared. The edit-data
					// handling runs only when nothing was selected.
					if (mTextSelectionHandler.isSelected()) {
						mTextSelectionHandler.clearTextSelection();
					} else {
						if (isEndUserEditor()) {
							ContentView view = caretPosition.getContentView();
							int offset = caretPosition.getOffset();
							// The offset sentinels stand for the start and end of the view. They
							// become 0 or the view length before the edit data action is fired.
							if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
								if (view instanceof SpanDataView) {
									offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
									caretPosition = new CaretPosition(view, offset, caretPosition.getOffsetMPT());
									EditDataParameter parameter = getEditDataParameter((SpanDataView) view, offset);
									if (parameter != null) {
										fireEditorAction(ActionCode.EDIT_DATA, parameter);
										hideCaret = true;
									}
									SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener
											.getElementInfo(caretPosition.getContentView());
									// The tree offset is the element info offset plus the view
									// offset. For example, 10 + 4 = 14.
									position = new TreePosition(element, ((elementInfo == null) ? 0 :
											elementInfo.mOffset) + offset);
								}
							}
						}
					}
				}

				// A pending style change applies only at the position where it was made, so it is
				// dropped once the caret moves.
				if (!position.equals(mCaret.getPosition())) {
					mChangeStyleValue = null;
				}

				updateCaret(position, caretPosition, hideCaret, element);
				evaluateCaretRowIndex();
				resolveCurrentPart(element);

				updateSelectionStyles(element);

				// Determine if auto scroll
				boolean autoScroll = mCaret.isAutoScroll();
				// Auto scroll is suppressed for this one move only. The event still reports the
				// value it had before it was re-enabled.
				if (!autoScroll) {
					// automatically allow auto scroll events in the future
					mCaret.setAutoScroll(true);
				}

				if (fireEvent) {
					fireCaretPositionChanged(caretPosition, autoScroll);
				}
			} else {
				setCaretPosition(newPosition, selection, fireEvent);
			}
		}
	}

	private void updateCaret(TreePosition position, CaretPosition caretPosition, boolean hideCaret, Element element) {
		int offset = position.getOffset();
		// Offset sentinels are replaced by 0 or the span length for the current instance. For
		// non-span elements they stay as they are.
		if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
			if (element instanceof Span) {
				int length = ((Span) element).length(getCurrentInstance());
				offset = (offset == Integer.MIN_VALUE ? 0 : length);
				position = new TreePosition(position, offset, position.isInclusive());
			}
		}
		mCaret.setPosition(position);
		mCurrentView = caretPosition.getContentView();
		mCaret.setHidden(hideCaret);
		// mCurrentView must be set first, since the repeated view index is taken from it.
		mCaret.setRepeatedViewIndex(getContentViewIndex(mCurrentView));
		mCaret.setViewPosition(new ViewTreePosition(mCurrentView, caretPosition.getOffset()));
	}

	protected TreePosition checkSpanEnd(TreePosition position, ContentView view, int offset) {
		int skipOnOffset = view.getReadingDirectionStartOffset();
		// At the reading-direction start of a non-empty view, the caret moves to the end of the
		// previous view in reading order. In an RTL line that is the next child index.
		if (offset == skipOnOffset && !view.isEmpty() && !view.isRtlOppositeToParagraph()) {
			LineView parent = ViewFinder.getParentLineView(view);
			int index = parent.getChildIndex(view);
			int sibling = parent.isRtl() ? index + 1 : index - 1;
			if (sibling >= 0 && sibling < parent.getChildCount()) {
				ParentedView child = parent.getChild(sibling);
				if (child instanceof ContentView) {
					// Compare edit rights
					if (compareEditRights(view, child) <= 0) {
						view = (ContentView) child;
					} else {
						// Do not step to next view and stay here
						return position;
					}
					// The repeated view index is changed here as a side effect, before the tree
					// position is returned.
					mCaret.setRepeatedViewIndex(getContentViewIndex(view));
					CaretPosition caretPosition = new CaretPosition(view, view.getReadingDirectionEndOffset(),
							view.getReadingDirectionStartOffsetMpt());
					return calculateTreePosition(caretPosition);
				}
			}
		}
		return position;
	}

	/**
	 * Returns 1 when the second view has no instance, and -1 when only the first one lacks it.
	 * Otherwise: 0 when both have the same EDIT permission, 1 when only the first may be edited,
	 * and -1 when only the second may.
	 */
	private int compareEditRights(ParentedView first, ParentedView second) {
		ElementInfo currentInfo = getElementInfo(first);
		ElementInfo nextInfo = getElementInfo(second);

		// Compare edit rights
		if (nextInfo == null || nextInfo.getCurrentInstance() == null) {
			return 1;
		} else {
			if (currentInfo == null || currentInfo.getCurrentInstance() == null) {
				return -1;
			} else {
				if (currentInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT)) {
					return nextInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT) ? 0 : 1;
				} else {
					return nextInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT) ? -1 : 0;
				}
			}
		}
	}

	private void resolveCurrentPart(Element element) {
		Part part = ElementFinder.getParentPart(element);
		Part extensionParentPart = ElementFinder.getExtensionParentPart(element);
		// Change checks run against the previous part fields before they are overwritten. Parts
		// are compared by identity.
		checkPartChange(mCurrentPart, part, mCurrentExtensionParentPart, extensionParentPart);

		if (mActionManager.isForceEditStateResolving()) {
			mActionManager.updateEditActions(element, mUserRoles,
					getSelectedElements(mTextSelectionHandler.getTextSelection()));
		}

		checkModelSelected(!mShowingModelPreview, element, extensionParentPart, mCurrentExtensionParentPart);
		// During model preview the current part is frozen, but the selected part element is always
		// updated.
		if (!mShowingModelPreview) {
			mCurrentPart = part;
			mCurrentExtensionParentPart = extensionParentPart;
		}
		mSelectedPartElement = part;
	}

	protected void checkPartChange(Part previous, Part current, Part previousExtensionParentPart,
			Part currentExtensionParentPart) {
		if (previous != current || previousExtensionParentPart != currentExtensionParentPart) {
			firePartChanged(previous, current);
		}
	}

	void handleDeletion(Object data) {
		if (isImageSelected()) {
			handleImageDeletion();
		} else {
			// Only Boolean.TRUE counts as true. Null or any other object is treated as false.
			handleTextDeletion(Boolean.TRUE.equals(data));
		}
	}

	private void handleSelectionDeletion(Object data) throws OperationFailedException {
		// Check if we have to resolve part change
		if (isResolvingEnabled()) {
			// Check if the selection contains completely visible parts or not
			TextSelection selection = mTextSelectionHandler.getTextSelection();
			Span start = (Span) selection.getStartPosition().resolve(getRoot());
			Span end = (Span) selection.getEndPosition().resolve(getRoot());

			if (start == null || end == null) {
				// selection contains anything but spans
				return;
			}

			String[] userRoles = UserRolesContext.getUserRolesFromContext();
			// Non-editable boundaries are allowed only when the selection starts at the visible
			// start of the parent part ref or at an editable span. Every early return skips the
			// deletion entirely.
			if (!start.canBeEdited(userRoles) || !end.canBeEdited(userRoles)) {
				// Detect parent part
				PartRef parentPartRef = ElementFinder.getParentPartRef(start);
				// Walk through all spans of the selection and check if they are part of the same part and
				// the part can be removed
				boolean isSelectedFromStart = false;
				if (parentPartRef != null) {
					TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(parentPartRef,
							start.getTranslationLanguage(), true);
					isSelectedFromStart = selection.getStartPosition().equals(startEnd[0]);
				}
				if (isSelectedFromStart || start.canBeEdited(userRoles)) {
					ElementFindingVisitor visitor = new ElementFindingVisitor(start.getTranslationLanguage());
					while (start != end) {
						start = (Span) visitor.findNextElement(start, true, VisitorTarget.BOTH);
						if (start == null) {
							// selection contains anything but spans
							return;
						}
						PartRef ref = ElementFinder.getParentPartRef(start);
						if (ref != null) {
							// The ref stays the same while it contains the found ref. Otherwise
							// the found ref replaces it.
							if (parentPartRef == null) {
								parentPartRef = ref;
							} else if (ref != parentPartRef) {
								TreePosition refPosition = new TreePosition(ref);
								TreePosition parentPosition = new TreePosition(parentPartRef);
								if (!parentPosition.isInParentTreeOf(refPosition)) {
									parentPartRef = ref;
								}
							}
						}
					}

					// The end span must be editable or the selection must reach the end of the part
					if (!end.canBeEdited(userRoles) && (parentPartRef == null || !selection.getEndPosition().equals(
							ElementFinder.getVisibleContentStartEnd(parentPartRef, end.getTranslationLanguage())[1]))) {
						return;
					}

					// Get part of the common parent and walk up until find a not editable part and compare it with
					// one of selected spans. If the part of a span is not editable the selection breaks

					TreePosition commonParent = TreePosition.getClosestCommonParent(selection.getStartPosition(),
							selection.getEndPosition());
					Element commonParentElement = commonParent.resolve(mDocument);
					Part parentPart = ElementFinder.getParentPart(commonParentElement);
					// Walk up from the common parent's part to the part directly under the part
					// ref. Any part on the way that can be neither edited nor removed stops the
					// deletion.
					while (parentPart != null) {
						if (!parentPart.canBeEdited(userRoles) &&
								!parentPart.canBeRemoved(userRoles, selection.getStartPositionInstance())) {
							// If the parent part cannot be edited the range cannot be edited as well. Quit.
							return;
						}
						if (parentPart.getParent() == parentPartRef) {
							break;
						} else {
							parentPart = ElementFinder.getParentPart(parentPart.getParent());
						}
					}
				} else {
					// The first span cannot be edited. Quit.
					return;
				}
			}
			// Set before deleting. The finally block checks it even when deletion throws, and also
			// when resolving was disabled.
			mPartResolveOperation = resolveParts(null, null);
		}

		try {
			handleDeletion(data);
		} finally {
			checkPartResolveOperation();
		}
	}

	void handleEmptyParagraphInsertion(Object data) throws OperationFailedException {
		Operation operation = getInsertEmptyParagraphOperation(mCaret.getPosition(),
				getCurrentInstance(), (Boolean) data);
		// A null operation means no paragraph can be inserted here, so nothing happens.
		if (operation != null) {
			handleInsertionExecution(null, operation, null, false);
		}
	}

    protected Operation getInsertEmptyParagraphOperation(final TreePosition position, final AbstractPartInstance paraInstance, final boolean backSpace) throws OperationFailedException {
        return getElementOperator().insertEmptyParagraph(position, paraInstance, backSpace);
    }

    // The table handlers build their operation from the caret, the text selection and the current
    // instance, then execute it immediately.
    private void handleTableRowsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteRows(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableRowInsertion(final boolean above) throws OperationFailedException
    {
        final Operation operation = getElementOperator().insertRow(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), above, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteColumns(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnInsertion(final boolean left) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertColumn(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), left, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnMove(final boolean left) throws OperationFailedException
    {
        Operation operation = getElementOperator().moveColumn(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), left, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsJoin() throws OperationFailedException
    {
        Operation operation = getElementOperator().joinCells(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsSplit() throws OperationFailedException
    {
        Operation operation = getElementOperator().splitCells(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private void handleTableElementResize(final boolean row, final TableElementResizeParameter param) throws OperationFailedException
    {
        // A cell view without element info leaves nothing to resize.
        final ElementInfo cellInfo = mFormatterListener.getElementInfo(param.getCell());
        if (cellInfo == null) {
            return;
        }
        checkPartResolveOperation();
        final Cell cell = (Cell) cellInfo.getElement();
        int offset = param.getOffset();
        // A zero offset would change nothing, so no operation is built.
        if ((cell == null) || (offset == 0))
        { // NOPMD
            return;
        } // NOPMD

        CellView cellView = param.getCell();
        RowView rowView = cellView.getRow();
        boolean rtl = rowView.isRtl();
        int columnIndex = param.getResizeIndex(cell, row, getCurrentInstance());
        Table table = ElementFinder.getParentElement(cell, Table.class);
        // Row resizing ends here with no change, after the column index has been computed.
        if (row) {
            return; // Row resizing is not handled here
        } // NOPMD
        boolean useColumnWidth = false;
        TableView tableView = ViewFinder.getParentTableView(cellView);
        Table.TablePosition cellPosition = tableView.getCellPosition(cellView);
        // The top-left handle moves the left edge of the cell in visual order. On the leading
        // column that is the table's outer edge, so the drag direction is inverted and the
        // column's own width is used. Elsewhere it is the trailing edge of the visual neighbour,
        // so resizing switches to that cell.
        if (param.isTopLeft()) {
            int columnStart; 
            // In right-to-left rows the visually leading cell is the last child, e.g. 4 cells give
            // columnStart 3.
            if (rtl) {
            	columnStart = rowView.getChildCount() - 1;
			} else {
				columnStart = 0;
			}
            if (cellPosition.getColumn() == columnStart)
            { // NOPMD
                offset = -offset;
                useColumnWidth = true;
            }
            else
            {
                // The visual left neighbour lies at column +1 in right-to-left rows and -1
                // otherwise.
                int columnDelta;
                if (rtl) {
                	columnDelta = 1;
				} else {
                	columnDelta = -1;
				}
                cellPosition = new Table.TablePosition(
                        cellPosition.getColumn() + columnDelta,
                        cellPosition.getRow()
                );

                cellView = (CellView) tableView.getCells(cellPosition, cellPosition).get(0);
            } // NOPMD
        } // NOPMD
        int currentWidth = TableElementResizeParameter.getColumnWidth(cellView, mFormatterListener.getViewInfo(table).getViews(), columnIndex);
        int minWidth = TableElementResizeParameter.getColumnMinWidth(table, columnIndex, mFormatterFactory.getFontMetricsManager());
        // Integer.MAX_VALUE is an open upper bound, so every cell in the row is returned.
        List<CellView> cells = tableView.getCells(
                new Table.TablePosition(0, cellPosition.getRow()),
                new Table.TablePosition(Integer.MAX_VALUE, cellPosition.getRow())
        );
        // Widths are collected per cell in row order, each looked up by that cell's child index.
        List<Integer> widthValues = new ArrayList<>();
        for (CellView rowCellView : cells) {
            widthValues.add(TableElementResizeParameter.getColumnWidth(rowCellView, mFormatterListener.getViewInfo(table).getViews(), rowView.getChildIndex(rowCellView)));
        }
        TreePosition position = mCaret.getPosition();
        // Resolving parts may detach the table. The table and part positions are captured first so
        // the table can be found again in instance 0 of its part.
        if (isResolvingEnabled()) {
            TreePosition tablePosition = new TreePosition(table);
            AbstractPart part = ElementFinder.getParentAbstractPart(table);
            AbstractPartInstance rootPartInstance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);
            TreePosition partPosition = new TreePosition(part);
            mPartResolveOperation = new PartResolveOperator().resolveParts(mDocument, new TreePosition(table), null);
            if (!table.isAttached()) {
                table = (Table) TreePosition.fromPartPosition(partPosition, tablePosition, rootPartInstance).resolve(mDocument);
                // The caret is remapped only if it lay inside the table. Otherwise it falls back
                // to the table itself.
                if ((position != null) && tablePosition.isInParentTreeOf(position)) {
                    position = TreePosition.fromPartPosition(partPosition, position, rootPartInstance);
                } else {
                    position = new TreePosition(table); // Fall back solution
                }
            }
        }
        Operation operation = getElementOperator().resizeColumn(position, table, columnIndex, offset, currentWidth, minWidth, useColumnWidth, rtl, widthValues);
        executeOperation(operation);
    }

    @SuppressWarnings({ "PMD.NPathComplexity", "PMD.CyclomaticComplexity" })
    Operation getCharDeleteOperation(final boolean backSpace, AbstractPartInstance instance)
    {
        // Without a current span there is nothing to delete and null is returned.
        Span span = getCurrentSpan();
        if (span == null) { // NOPMD
            return null;
        } // NOPMD

        int position = mCaret.getTextPosition();
        Operation operation = null;
        ElementFinder.NextEditableElementResult result = ElementFinder.getNextEditableElementWithInstance(span, !backSpace, true,
                false, instance);
        LeafContentElement nextElement = result.getResultElement();
        AbstractPartInstance resultInstance = result.getResultInstance();
        LeafContentElement next = nextElement;

        // Collect the notes that follow the span, skipping over their content
        List<Element> removeNote = new ArrayList<>();
        boolean searchingNotes = false;
        // Skips every element inside a note and records each note once. Afterwards next is the
        // first element outside any note, while nextElement keeps the first neighbour found.
        do {
            Element note = ElementFinder.getParentElement(next, Note.class);

            if (note != null) {
                if (!removeNote.contains(note)) {
                    removeNote.add(note);
                }
                result = ElementFinder.getNextEditableElementWithInstance(next, !backSpace, true, false, resultInstance);
                next = result.getResultElement();
                resultInstance = result.getResultInstance();
                searchingNotes = true;
            } else {
                searchingNotes = false;
            }
        } while (searchingNotes);

        Par currentPar = ElementFinder.getParentElement(span, Par.class);

        // At a paragraph boundary with a forced page break, the break is cleared to NONE instead
        // of deleting a character. Backspace at paragraph start clears the current paragraph's
        // BREAK_BEFORE. Delete at paragraph end clears it on the neighbouring paragraph.
        if (isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backSpace)) {
            if (backSpace) {
                return ((ParStyle) currentPar.getStyle()).changeStyleProperty(currentPar, currentPar.getStyle(),
                        ContentFlowProperties.BREAK_BEFORE, currentPar.getStyle().getBreakBefore(), BreakType.NONE,
                        currentPar, null);
            }
            Par nextPar = ElementFinder.getParentElement(nextElement, Par.class);
            return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(),
                    ContentFlowProperties.BREAK_BEFORE, nextPar.getStyle().getBreakBefore(), BreakType.NONE, nextPar,
                    null);
        }

        // With backspace the neighbouring paragraph's BREAK_AFTER is cleared. With delete it is
        // the current paragraph's.
        if (isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backSpace)) {
            if (backSpace) {
                Par nextPar = ElementFinder.getParentElement(nextElement, Par.class);
                return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(),
                        ContentFlowProperties.BREAK_AFTER, nextPar.getStyle().getBreakAfter(), BreakType.NONE, nextPar,
                        null);
            }
            return ((ParStyle) currentPar.getStyle()).changeStyleProperty(currentPar, currentPar.getStyle(),
                    ContentFlowProperties.BREAK_AFTER, currentPar.getStyle().getBreakAfter(), BreakType.NONE, currentPar,
                    null);
        }

        // The character to remove lies outside this span: before the caret for backspace, at the
        // caret for delete. Deletion then crosses into the neighbour element.
        if (!span.isInside(backSpace ? position - 1 : position, instance)) { 
            // Between Span and next element
            Cell cell = ElementFinder.getParentCell(span);
            Cell nextCell = ElementFinder.getParentCell(nextElement);
            // Two elements outside any cell also count as the same cell.
            if ((cell == nextCell))
            { // NOPMD
                // In the same cell
                operation = getNextSpanCharDeleteOperation(span, nextElement, backSpace, removeNote);
            } // NOPMD
            else {
                Table table = ElementFinder.getParentElement(nextCell, Table.class);
                // Across different cells, deletion proceeds only when the span is outside any cell
                // or the neighbour's table is nested in the current cell. Otherwise the operation
                // stays null and nothing is deleted.
                if ((cell == null)
                        || ((table != null) && new TreePosition(cell).isInParentTreeOf(new TreePosition(table))))
                { // NOPMD
                    // Case Cell with Table as direct sub element or NOT in cell
                    operation = getNextSpanCharDeleteOperation(span, table, backSpace, removeNote);
                } // NOPMD
            } // NOPMD
        } else {
            if (backSpace) {
                position--;
            }
            // With hidden special characters the caret steps over the formatter symbol and the
            // call repeats. Each step moves the caret one position in the delete direction.
            if (!isShowSpecialCharacters() && shouldMoveThroughFormatterSymbol(span, position, instance)) {
                position = backSpace ? position : ++position;
                mCaret.setPosition(new TreePosition(span, position));
                return getCharDeleteOperation(backSpace, instance);
            }
            try
            {
                pushBaseContext();
                operation = span.deleteText(position, 1, backSpace, instance, mUserRoles);
                // Reached only if deleteText did not throw.
                mUndoManager.setDeleting(span, instance, position);
            }
            catch (final OperationFailedException e)
            {
                // On failure the error is shown and null is returned. The pop in finally still
                // runs.
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
            finally {
                // Pops the BaseContext pushed above on every path, including failure.
                ContextRegistry.getInstance().pop(BaseContext.class);
            }
        } // NOPMD
        return operation;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    static boolean isParWithPageBreakAfterForce(final Par par, final LeafContentElement next, final boolean backspace,
            final boolean before, final boolean atEnd) {
        if (par != null) {
            if (backspace) {
                if (before && (next != null)) {
                    Par nextPar = ElementFinder.getParentElement(next, Par.class);
                    if ((nextPar != null)
                            && (nextPar.getStyle().getBreakAfter() == BreakType.PAGE_FORCED)) {
                        return true;
                    }
                    return false;
                }
            } else if (atEnd) {
                if (par.getStyle().getBreakAfter() == BreakType.PAGE_FORCED) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    private boolean isParWithPageBreakForce(final Property breakType, final boolean backspace) {
        Span span = getCurrentSpan();
        if (span == null) { // NOPMD
            return false;
        }
        TreePosition pos = getCaret().getPosition();
        int position = pos.getOffset();

        boolean before = span.isOnParStart(position);
        boolean atEnd = span.isOnParEnd(position, getCurrentInstance());

        if (!before && !atEnd) {
            return false;
        }

        LeafContentElement next = ElementFinder.getNextEditableElement(span, !backspace, true, false,
                getCurrentInstance());
        final Par par = ElementFinder.getParentElement(span, Par.class);

        if (breakType == ContentFlowProperties.BREAK_BEFORE) {
            return isParWithPageBreakBeforeForce(par, next, backspace, before, atEnd);
        }

        if (breakType == ContentFlowProperties.BREAK_AFTER) {
            return isParWithPageBreakAfterForce(par, next, backspace, before, atEnd);
        }
        return false;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    static boolean isParWithPageBreakBeforeForce(final Par par, final LeafContentElement next,
            final boolean backspace, final boolean before, final boolean atEnd) {
        if (par != null) {
            if (backspace) {
                if (before) {
                    if (par.getStyle().getBreakBefore() == BreakType.PAGE_FORCED) {

                        return true;

                    }
                    return false;
                }
            } else if (atEnd && (next != null)) {
                Par nextPar = ElementFinder.getParentElement(next, Par.class);
                if ((nextPar != null)
                        && (nextPar.getStyle().getBreakBefore() == BreakType.PAGE_FORCED)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings({ "PMD.CyclomaticComplexity", "PMD.NPathComplexity" })
    private Operation getNextSpanCharDeleteOperation(final Span span, final Element next,
            final boolean backspace, List<Element> removeNoteList) //NOPMD
    {
        if (next == null){ //NOPMD
            return null;
        } //NOPMD
        ComplexOperation compoundOperation;
        Operation operation = new ComplexOperation(false);

        try {
            if (next instanceof Span) {
                Element parent = ElementFinder.getParentElement(span, Note.class);
                // Never deletes across a note boundary: a differing enclosing note yields null.
                if ( parent != ElementFinder.getParentElement(next, Note.class)) {
                    return null;
                }
                Span nextSpan = (Span) next;

                final AbstractPartInstance partInstance = getCurrentInstance();
                final Part rootPart = ElementFinder.getParentPart(nextSpan);
                final AbstractPartInstance nextExecutionInstance;

				// Within the same part the current instance is used. Otherwise instance 0 of the
				// neighbour's part is used.
				if (rootPart == ElementFinder.getParentPart(span))
				{
                    nextExecutionInstance = partInstance;
				}
                else
				{
                    nextExecutionInstance = mDocument.getPartInstanceIndex().getPartInstance(rootPart, 0);
                }

                // Different paragraphs are merged by deleting the range from the end of the
                // earlier span to the start of the later one.
                if ((span.getParentContentElement()) != (nextSpan.getParentContentElement())) {
                    if (backspace) {
                        TreePosition nextPos = new TreePosition(nextSpan, nextSpan.length(nextExecutionInstance));
                        TreePosition oldPos = new TreePosition(span, 0);
                        operation = getElementOperator().delete(new TextSelection(nextPos, oldPos, backspace, nextExecutionInstance, partInstance));
                        if (operation instanceof ComplexOperation) {
                            // When both spans have content and share a part, the last component of
                            // the after position is advanced by one.
                            if ( !span.isEmpty(partInstance) && !nextSpan.isEmpty(nextExecutionInstance)) {
                                if (ElementFinder.getParentPart(span) == ElementFinder.getParentPart(nextSpan)) {
                                    TreePosition afterPos = ((ComplexOperation)operation).getAfterPosition();
                                    afterPos = new TreePosition(afterPos.getParent(), 
                                                                afterPos.getPosition(afterPos.length() - 1) + 1);
                                    ((ComplexOperation)operation).setAfterPosition(afterPos);
                                }
                            }
                        }
                    } else {
                        // The empty compound is marked executed first, so sub-operations can be
                        // executed one by one and then added.
                        compoundOperation = new ComplexOperation(false);
                        compoundOperation.execute(null);
                        operation = compoundOperation;

                        if (removeNoteList != null) {
                            // Collected notes are moved to the first child of their top-level
                            // container before the merge, so the delete does not remove them.
                            for (Element currentNote : removeNoteList) {
                                 Element  newParent = ElementFinder.getTopLevelContainer(currentNote);
                                 AbstractElement firstOne = (AbstractElement) newParent.getChildren().get(0);
                                 if (firstOne != null) {
                                     Operation moveOperation = getElementOperator().moveElement(new TreePosition(firstOne), currentNote );
                                     moveOperation.execute(mDocument);
                                     compoundOperation.addOperation(moveOperation);
                                 }
                             }
                        }

                        TreePosition oldPos = new TreePosition(span, span.length(partInstance));
                        TreePosition nextPos = new TreePosition(nextSpan, 0);
                        TextSelection selection = new TextSelection(oldPos, nextPos, backspace, partInstance, nextExecutionInstance);
                        Operation deleteOperation = getElementOperator().delete(selection);
                        deleteOperation.execute(mDocument);
                        compoundOperation.addOperation(deleteOperation);
                        operation = compoundOperation.unwind();

                        if (operation instanceof ComplexOperation) {
                            TreePosition newPos = null;
                            // The caret goes to the start of the next span if it survived, else to
                            // the end of this span. If neither is attached the after position is
                            // left as is.
                            if (nextSpan.isAttached()) {
                                newPos = new TreePosition(nextSpan, 0);
                            } else if (span.isAttached()) {
                                newPos = new TreePosition(span, span.length(partInstance));
                            }

                            if (newPos != null) {
                                ((ComplexOperation) operation).setAfterPosition(newPos);
                            }
                        }
                    }
                } else {
                    int posNextSpan = nextSpan.length(nextExecutionInstance);

                    // An empty span that is its own neighbour would recurse without end, so null
                    // is returned.
                    if ((span == nextSpan) && (posNextSpan == 0)) {
                        return null;
                    }

                    TreePosition position = backspace ? new TreePosition(nextSpan, posNextSpan) : new TreePosition(
                            nextSpan, 0);

                    // The recursive call reads the caret, so it must sit in the neighbour span
                    // first.
                    mCaret.setPosition(position);

                    // An empty span is removed first. The character deletion then continues in the
                    // neighbour span.
                    if (span.isEmpty(partInstance)) {
                        ComplexOperation complexOperation = new ComplexOperation(false);
                        operation = complexOperation;
                        operation.execute(null);

                        Operation deleteOperation = getElementOperator().deleteElementAndEmptyParent(position, span,
                                partInstance);
                        deleteOperation.execute(mDocument);

                        TreePosition newCursorPosition = backspace ? new TreePosition(nextSpan, nextSpan
                                .length(nextExecutionInstance)) : new TreePosition(nextSpan, 0);

                        mCaret.setPosition(newCursorPosition);

                        Operation newOperation = getCharDeleteOperation(backspace, nextExecutionInstance);

                        TreePosition currentPosition = null;
                        // An unexecuted result is executed here to get its position. An executed
                        // one supplies its after position, or its own position as a fallback.
                        if (!newOperation.isExecuted()) {
                            currentPosition = newOperation.execute(mDocument);
                        } else {
                            if (newOperation instanceof ComplexOperation) {
                                currentPosition = ((ComplexOperation) newOperation).getAfterPosition();
                            }

                            if (currentPosition == null) {
                                currentPosition = newOperation.getPosition();
                            }
                        }
                        ((ComplexOperation) operation).setAfterPosition(currentPosition);

                        ((ComplexOperation) operation).addOperation(deleteOperation);

                        ((ComplexOperation) operation).addOperation(newOperation);
                    } else {
                        operation = getCharDeleteOperation(backspace, nextExecutionInstance);
                    }
                }
            } else {
                // Next element is no span: delete the paragraph if it has no visible content
                final Par par = span.getParentContentElement();
                // When the neighbour is not a span, the paragraph is deleted only if its visible
                // content is empty, i.e. start equals end.
                final TreePosition[] contentStartEnd = ElementFinder.getVisibleContentStartEnd(par, span.getTranslationLanguage());
                if (contentStartEnd[0].equals(contentStartEnd[1])) {
                    operation = getElementOperator().deleteElementAndEmptyParent(mCaret.getPosition(), par, getCurrentInstance());
                }
            }
        } catch (final OperationFailedException e) {
            // Missing rights are ignored silently. Any other failure shows an error dialog, and
            // the operation built so far is returned.
            if (!(e.getCause() instanceof InsufficientRightsException)) {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }

        // The compound is flattened before being returned.
        if (operation instanceof ComplexOperation) {
            operation = ((ComplexOperation) operation).unwind();
        }

        return operation;

    }

    /**
     * Returns the operation deleting the selected image or, if no image is
     * selected, the current text selection.
     * 
     * {@link #getTextDeleteOperation(TextSelection)}
     */
    Operation getTextSelectionDeleteOperation()
    {
        // A selected image takes precedence over any text selection. A failure is logged and gives
        // null.
        if (mCaret.isImageSelected(mDocument))
        {
            Operation imageDeleteOperation = null;
            TreePosition position = mCaret.getPosition();
            try
            {
				final AbstractPartInstance partInstance = getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
                imageDeleteOperation = getElementOperator().deleteImage(position, (Image) position.resolve(mDocument), partInstance);
            }
            catch (final OperationFailedException e)
            {
                mLogger.warn(e.getMessage(), e);
            }
            return imageDeleteOperation;
        }
        return getTextDeleteOperation(mTextSelectionHandler.getTextSelection());
    }

    /**
     * Returns the operation deleting the given text selection.
     */
    protected Operation getTextDeleteOperation(TextSelection textSelection)
    {

        // Without a selection there is nothing to delete.
        if (textSelection == null)
		{
		    return null;
		}
        Operation textDeleteOperation = null;
        try
        {
            pushBaseContext();
            textDeleteOperation = getElementOperator().delete(textSelection, mCaret.getPosition());
        }
        catch (final OperationFailedException e)
        {
            mLogger.warn(e.getMessage(), e);
        }
        finally
        {
            // Always pops the pushed BaseContext, also when the delete fails and null is returned.
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
        return textDeleteOperation;
    }

    /**
     * An image is deleted together with its part instance. An attachment section that spans one
     * view or none is deleted entirely. When it spans several views, only its page range is
     * narrowed, based on the view at the caret.
     */
    void handleImageDeletion() {
        final TreePosition treePosition = mCaret.getPosition();
        final Element element = treePosition.resolve(mDocument);
        try {
            if (element instanceof AbstractImage) {
                final AbstractPartInstance partInstance = getPartInstance(mCaret.getViewPosition().resolve(
                        mDocumentView));
                final Operation operation =
                        getElementOperator().deleteImage(treePosition, (AbstractImage) element, partInstance);

                executeOperation(operation);
            } else if (element instanceof AttachmentSection) {
                final List<ParentedView> views = (List<ParentedView>) getElementViews(element);
                Operation operation = null;
                if (views.size() <= 1) {
                    operation = getElementOperator().delete(treePosition, element, true, getCurrentInstance());
                } else {
                    ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);
                    String range = ViewFinder.buildPageRange(views, current);
                    if (!Utils.isEmpty(range)) {
                        // The page range and the resolved page range are set by one
                        // ComplexOperation, so that both are executed together.
                        ComplexOperation op = new ComplexOperation(false);
                        op.addOperation(((AttachmentSection) element).setPageRange(range, mUserRoles));
                        op.addOperation(((AttachmentSection) element).setResolvedPageRange(range, mUserRoles));
                        operation = op;
                    }
                }
                executeOperation(operation);
            }
        } catch (OperationFailedException e) {
            actionPerformanceFailed(ActionCode.DELETE, null, e);
        }
    }

    /**
     * The current misspelled word is selected and then overwritten by the correction. Nothing
     * happens when no word is marked.
     */
    void handleWordCorrection(String correction) {
        final ViewTextSelection toReplace = mSpellCheckManager.getCurrentWordSelection();
        if (toReplace != null) {
            mTextSelectionHandler.setTextSelection(calculateTextSelection(toReplace));
            handleInsertion(correction);
        }
    }

    /**
     * The word is delimited by non-whitespace characters and searched only within the caret's
     * paragraph. The selection is cleared after the style change.
     */
    void disableWordSpellChecking() throws OperationFailedException {
        final ViewTreePosition position = mCaret.getViewPosition();
        final WordFinder finder = new WordFinder();
        final ViewTextSelection selection = finder.getWordAt(position,
                Collections.singletonList(ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)),
                CharacterMatcher.NON_WHITESPACE_MATCHER);
        if (selection != null) {
            changeSpanStyleOnTextSelection(calculateTextSelection(selection), ActionCode.WORD_SPELL_CHECKING, null);
            mTextSelectionHandler.clearTextSelection();
        }
    }

    /**
     * Returns false when the operator produced no operation, meaning nothing could be moved. The
     * instantiate flag is set only when a part is moved.
     */
    protected boolean handleModelMove(AbstractElement element, boolean down) throws OperationFailedException {
        final boolean isModel = element instanceof AbstractPart;
        AbstractOperation operation = (AbstractOperation) (element instanceof DocumentChild ? getElementOperator()
                .moveDocumentChild((DocumentChild) element, down) : getElementOperator().moveElement(element, down));

        if (operation != null) {
            operation.setInstantiate(isModel);

            // Some operators execute the move themselves. Such an operation is only registered for
            // undo, so that it does not run twice.
            if (operation.isExecuted()) {
                addExecutedOperation(operation, new TreePosition(element));
            } else {
                executeOperation(operation);
            }

            // After moving a document part ref, the editor jumps to the page of the current view.
            // After moving a non-part element, it goes to the attachment.
            if (isModel) {
                if (element instanceof DocumentPartRef) {
                    final PageView page = ViewFinder.getParentView(mCurrentView, PageView.class);
                    fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
                }
            } else {
                // we moved a direct attachment
                goToAttachment();
            }
            return true;
        }
        return false;
    }

    /**
     * When resolving is enabled, the parts under the element's parent are resolved again first,
     * which can detach the element. The element's position, its enclosing part and that part's
     * first instance are captured beforehand so that the element can be found again in the
     * resolved tree. A PartRef is deleted through its own delete(); any other element is deleted
     * through the element operator at the caret position.
     */
    protected void handleModelDeletion(AbstractElement element) throws OperationFailedException {
        if (isResolvingEnabled()) {
            final TreePosition modelPosition = new TreePosition(element);
            final AbstractPart part = ElementFinder.getParentAbstractPart(element);
            TreePosition partPosition = new TreePosition(part);
            AbstractPartInstance instance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);
            mPartResolveOperation =
                    new PartResolveOperator().resolveParts(mDocument, new TreePosition(element.getParent()), null);
            // If the deleted element was the part itself, the instance's part takes its place.
            // Otherwise its old position is mapped into the instance relative to the old part
            // position.
            if (!element.isAttached()) {
                if (element == part) {
                    // the part is no longer valid, the top level element must
                    // be the instance
                    element = instance.getPart();
                } else {
                    TreePosition updated = TreePosition.fromPartPosition(partPosition, modelPosition, instance);
                    element = (AbstractElement) updated.resolve(mDocument);
                }
            }
        }
        final Operation deleteOperation =
                element instanceof PartRef ? element.delete() : getElementOperator().delete(mCaret.getPosition(),
                        element, true, getCurrentInstance());
        executeOperation(deleteOperation);
    }

    /**
     * This works in two steps. A TreePosition opens the insert dialog, and the dialog returns an
     * InsertDocumentPartParameter, which is then inserted.
     */
    private void handleDocumentPartInsertion(Object data) throws OperationFailedException {
        if (data instanceof TreePosition) {
            showDialog(DialogCode.INSERT_DOCUMENT_PART, new InsertDocumentPartParameter(mDocument, (TreePosition) data));
        } else {
            InsertDocumentPartParameter parameter = ((InsertDocumentPartParameter) data);
            AbstractOperation operation =
                    (AbstractOperation) getElementOperator().insertElementWithResolving(mCaret.getPosition(),
                            parameter.getPosition(), getCurrentInstance(), parameter.getModel());
            operation.setInstantiate(true);

            executeOperation(operation);

            PageView page = null;
            // A part without any span is reached through the page of the first view of its first
            // attachment section. Otherwise the page of the current view is used.
            if (ElementFinder.findFirstSpan(parameter.getModel().getPart()) == null) {
                final AttachmentSection attachment =
                        ElementFinder.findFirstDomElement(parameter.getModel().getPart(), AttachmentSection.class);
                final List<ParentedView> views = (List<ParentedView>) getElementViews(attachment);
                if (!Utils.isEmpty(views)) {
                    page = ViewFinder.getParentView(views.get(0), PageView.class);
                }
            } else {
                page = ViewFinder.getParentView(mCurrentView, PageView.class);
            }
            if (page != null) {
                fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
            }
        }
    }

    /**
     * A null value is ignored and a Throwable is shown in the error dialog. A permanent insertion
     * turns an existing preview into a real modification, or builds and inserts the model when
     * there was no preview. Otherwise a preview is shown.
     */
    protected void handleModelInsertion(Object data) throws OperationFailedException {
        if (data == null) {
            return;
        }
        if (data instanceof Throwable) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
            return;
        }
        final InsertModelParameter param = (InsertModelParameter) data;
        final PartRef.Builder builder = param.getBuilder();
        if (param.isPermanent()) {
            // A non-null info means a preview was already in the document. Its operation becomes
            // permanent and nothing is built again. If that operation inserted a PartRef, its
            // first child part is passed to the highlight info.
            final UndoManager.OperationInfo info = mUndoManager.makePermanent();
            if (info != null && info.getOperation() instanceof AbstractElement.InsertOperation) {
                final Element insertedElement =
                        ((AbstractElement.InsertOperation) info.getOperation()).getElement();
                if (insertedElement instanceof PartRef) {
                    getInsertModelHighlightInfo().setInsertedPart((Part) insertedElement.getChildren().get(0));
                }
            }
            mCaret.setShow(true);
            mCaret.setAutoScroll(false);
            // This check runs only after the preview has been made permanent and the caret flags
            // have been changed.
            if (builder == null) {
                throw new OperationFailedException(DOMMessagesService.Instance.get()
                        .modelInsertion_Failed());
            }

            // asynchronous execution
            mAsynchExecutor.addPromise(() -> {
                        // the builder will create resources asynchronously.
                        // We need the base of the document for this, so we
                        // push the context here
                        pushBaseContext();

                        // When info is non-null the model is already in the document, so this
                        // stage does nothing for that case.
                        if (info == null) {
                            if (param.getParent() == null) {
                                // Insert as part refs as modification. When a part is
                                // inserted as reference, a new instance of the referenced
                                // part is created and a part ref (the model) is created
                                // referencing this instance. Only this part ref must be
                                // inserted in the model instance, not the instance!
                                final PartRef ref = builder.build(getCurrentInstance());

                                ComplexOperation deleteTemporaryParagraph = null;
                                if (ref instanceof ContainerPartRef) {
                                    // if a text paragraph is before the position of
                                    // the inserted container or container list ...
                                    // ... delete it but undo after the current
                                    // modification is done
                                    deleteTemporaryParagraph = deleteTemporaryElement();
                                }

                                handleInsertion(ref, deleteTemporaryParagraph, true);
                            } else {
                                final PartInstanceIndex index = mDocument.getPartInstanceIndex();
                                final AbstractPart part = ElementFinder.getParentAbstractPart(param
                                        .getParent());
                                final List<AbstractPartInstance> instances = index.getPartInstanceList(part);
                                // The element is built for the first instance of the parent's
                                // part, or for the current instance when that part has none.
                                final Element element = builder.build(instances.isEmpty() ? getCurrentInstance() :
                                        instances.get(0));
                                if (param.getIndex() == -1) {
                                    insertElement(element, param.getParent(), null, true);
                                } else {
                                    insertElement(element, param.getParent(), null,
                                            param.getIndex());
                                }
                            }
                        }
                    })
                    .then(() -> {
                        hideModelPreview();
                        final TreePosition position;
                        if (info == null) {
                            // A built ref that is not attached means the insertion did nothing,
                            // and this is reported as a failure.
                            if (!((PartRef) builder.getBuiltInstance()).isAttached()) {
                                onModelInsertionFailed(data);
                                return;
                            }

                            position = new TreePosition((Element) builder.getBuiltInstance());
                        } else {
                            final Operation operation = info.getOperation();
                            if (isModelPreviewPopup()) {
                                if (!operation.isExecuted()) {
                                    onModelInsertionFailed(data);
                                    return;
                                }
                            }

                            // For a ComplexOperation the position after the whole operation is
                            // used. For any other operation, its own position is used.
                            position = operation instanceof ComplexOperation ? ((ComplexOperation) operation)
                                    .getAfterPosition() : operation.getPosition();
                            setCaretPosition(position, false);
                        }

                        // with this, the complete refd structure is scrolled
                        // into view. For a document part ref, the first span is
                        // used, for all other refs it's the last span
                        Element element = position.resolve(mDocument);
                        final Span span;
                        final boolean top;
                        if (element instanceof DocumentPartRef) {
                            span = ElementFinder.findFirstSpan(element);
                            top = true;
                        } else {
                            // The cast to PartRef below relies on getParts(...) returning at least
                            // one enclosing part ref first.
                            if (!(element instanceof PartRef)) {
                                // element is direct or indirect part of the
                                // inserted part ref
                                element = (Element) ElementFinder.getParts(element, false, true).get(0);
                            }
                            span = ElementFinder.findLastSpan(element);
                            top = false;
                        }
                        scrollToModel((PartRef) element, span, top);

                        fireEditorAction(ActionCode.INSERT_MODEL, element);
                    })
                    .doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
                    .onException((e, state) -> {
                        handleModelInsertionFailure(e, data);
                        return true;
                    });
        } else {

            mAsynchExecutor.addPromise(() -> {
                        // the builder will create resources asynchronously.
                        // We need the base of the document for this, so we
                        // push the context here
                        pushBaseContext();
                        // The BaseContext pushed above is popped in doFinally, so the push and pop
                        // stay paired even when this call throws.
                        handleModelPreviewInsertion(param);
                    })
                    .doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
                    .onException((e, state) -> {
                        // Only OperationFailedException is consumed here. Returning false leaves
                        // any other exception unhandled by this callback.
                        if (e instanceof OperationFailedException) {
                            actionPerformanceFailed(ActionCode.INSERT_MODEL, data,
                                    (OperationFailedException) e);
                            return true;
                        }

                        return false;
                    });
        }
    }

    private void onModelInsertionFailed(Object data) {
        updateUIContribution(mDocument);

        final OperationFailedException e =
                new OperationFailedException(DOMMessagesService.Instance.get()
                        .modelInsertion_Failed());
        actionPerformanceFailed(ActionCode.INSERT_MODEL, data, e);
    }

    /**
     * Any other exception is wrapped with the generic failure message, and kept as the cause.
     */
    protected void handleModelInsertionFailure(Exception exception, Object data) {
        if (!(exception instanceof OperationFailedException)) {
            actionPerformanceFailed(ActionCode.INSERT_MODEL, data, new OperationFailedException(
                    DOMMessagesService.Instance.get().modelInsertion_Failed(), exception));
        } else {
            actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException) exception);
        }
    }

    /**
     * The base is read each time getBase() is called, not when the context is pushed, and it is
     * null while no document is loaded. Every push must be matched by pop(BaseContext.class).
     */
    public void pushBaseContext() {
        ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {
            @Override
            protected FolderName getBase() {
                return Controller.this.mDocument == null ? null : Controller.this.mDocument.getRoot().getBase();
            }
        });
    }

    /**
     * Deletes the temporary element at the caret, or its parent when the parent is temporary too.
     * The deletion runs quietly and the caret moves to the resulting position. The deletion is
     * returned wrapped in a ComplexOperation. The result is null when a text selection exists,
     * when the caret is not on a temporary element, or when the deletion fails.
     */
    private ComplexOperation deleteTemporaryElement() {

        if (getTextSelectionHandler().getTextSelection() != null) {
            // If the text selection is active, we don't need to delete a temporary element.
            // The selection will be removed by overwriting anyway ...
            return null;
        }

        // if a text paragraph is at the current position ...
        final TreePosition caretPosition = getCaretPosition();
        final Element element = caretPosition.resolve(getDocument(), true);
        if (element instanceof AbstractElement && ((AbstractElement) element).isTemporary()) {
            ElementOperator elementOperator = new ElementOperator(getDocument());

            Operation deletion = null;
            try {
                final Element parent = element.getParent();
                if (parent instanceof AbstractElement && ((AbstractElement) parent).isTemporary()) {
                    // the parent is temporary as well, in this case we delete the whole parent
                    deletion = elementOperator.delete(new TreePosition(parent), parent, true, getCurrentInstance());
                } else {
                    deletion = elementOperator.delete(new TreePosition(element), element, true, getCurrentInstance());
                }

                final ComplexOperation op;
                if (deletion instanceof ComplexOperation) {
                    op = (ComplexOperation) deletion;
                } else {
                    op = new ComplexOperation(false);
                    op.addOperation(deletion);
                }

                // The deletion is executed now. The returned ComplexOperation is handed on to the
                // insertion that follows.
                final TreePosition executeOperationQuietly = executeOperationQuietly(deletion);
                getCaret().setPosition(executeOperationQuietly);

                return op;
            } catch (OperationFailedException e) {
                return null;
            }
        }
        return null;
    }

    public TreePosition getCaretPosition() {
        return getCaret().getPosition();
    }

    /**
     * Shows a temporary preview of a model. Any earlier preview is undone first, so at most one
     * preview is in the document. The ref is then built and inserted asynchronously. On success
     * the state is recorded as the last temporary one, so that a later clearTemporary() can undo
     * it.
     */
    private void handleModelPreviewInsertion(InsertModelParameter param)
            throws OperationFailedException {
        final PartRef.Builder builder = param.getBuilder();
        if (builder == null) {
            return;
        }

        // A non-null info means an earlier preview was undone here. The failure handlers use it to
        // finish that undo at the returned position instead of restoring the saved caret.
        final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
        TreePosition position = null;
        if (info != null) {
            position = info.getOperation().undo(mDocument);
            setCaretPosition(position, false, false);
        } else {
            if (mCurrentView == null) {
                // We did not undo anything so the position is still the same
                setCaretPosition(mCaret.getPosition(), false, false);
            }
        }

        mCaret.setShow(false);
        mCaretPositionBeforePreview = mCaret.getPosition();

        final RegionView region = findCurrentRegion();
        AbstractPartInstance instance = getCurrentInstance();
        if (param.getParent() != null) {
            final PartInstanceIndex index = mDocument.getPartInstanceIndex();
            final AbstractPart part = ElementFinder
                    .getParentAbstractPart(param.getParent());
            final List<AbstractPartInstance> instances = index
                    .getPartInstanceList(part);
            if (!instances.isEmpty()) {
                instance = instances.get(0);
            }
        }

        final PartRef ref;
        try {
            ref = builder.build(instance);
            // This flag is set only once the ref was built successfully.
            mShowingModelPreview = true;
        } catch (OperationFailedException e) {
            // tells the modelpreviewpopup that the preview was canceled
            handleModelPreviewInsertionFailure(position, info, e);
            return;
        }
        if (isModelPreviewPopup()) {
            mModelPreview.prepareTitles(region, param.getTitle(),
                    param.getDescription());
        }
        final PartRef refParam = ref;

        // if a text paragraph is before the position of
        // the inserted container or container list ...
        // ... delete it but undo after the current modification
        // is done
        final ComplexOperation deleteTemporaryParagraph =
                ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;

        // we save the position before the async insertion because the insertion
        // changes it ...
        mCaretPositionBeforePreview = mCaret.getPosition();

        final TreePosition positionParam = position;
        mAsynchExecutor.addPromise(() -> {
                    // execute the modification
                    if (param.getParent() == null) {
                        handleInsertion(refParam, deleteTemporaryParagraph, true);
                    } else {
                        if (param.getIndex() == -1) {
                            insertElement(refParam, param.getParent(), deleteTemporaryParagraph, true);
                        } else {
                            // With an explicit index, the temporary paragraph deletion is not
                            // handed to insertElement.
                            insertElement(refParam, param.getParent(), null, param.getIndex());
                        }
                    }
                })
                .then(() -> {
                    // scroll the new model in the visible area
                    // check if the part ref is attached to document. If not, something
                    // went wrong an no model must be inserted!
                    boolean attached = ((PartRef) builder.getBuiltInstance()).isAttached();
                    if (attached) {
                        // save state as 'last temporary' to reuse it ...
                        mUndoManager.setLastTemporary();

                        if (isModelPreviewPopup()) {
                            mModelPreview.showModelPreview(mDocument.getRoot(), region, refParam,
                                    getCurrentInstance());
                        } else {
                            mCaret.setShow(false);
                            final Span span = ElementFinder
                                    .findFirstSpan((Element) builder.getBuiltInstance());
                            scrollToModel(refParam, span, true);
                        }
                    } else {
                        // something went wrong an no model must be inserted!
                        handleModelPreviewInsertionFailure(positionParam, info,
                                new OperationFailedException(DOMMessagesService.Instance.get()
                                        .modelInsertion_Failed()));
                    }
                }).onException((e, state) -> {
                    // The ref may already be attached even though a later step failed. It is then
                    // still recorded as the last temporary, so that removing the preview can undo
                    // it.
                    mCaretPositionBeforePreview = null;
                    // check if the part ref is attached to document. If not, something
                    // went wrong an no model must be inserted!
                    boolean attached = ((PartRef) builder.getBuiltInstance()).isAttached();
                    if (attached) {
                        // save state as 'last temporary' to reuse it ...
                        mUndoManager.setLastTemporary();
                    }

                    fireEditorAction(ActionCode.INSERT_MODEL, new OperationFailedException(
                            DOMMessagesService.Instance.get().modelInsertion_Failed()));
                    return true;
                });
    }

    /**
     * If the caret's view cannot be resolved, the first RegionView of the document is used.
     */
    private RegionView findCurrentRegion() {
        ContentView currentView = mCurrentView;
        if (currentView == null) {
            try {
                currentView = mCaret.getViewPosition().resolveContentView(mDocumentView);
            } catch (Exception e) {
                // ignored: if the position cannot be resolved, the first RegionView
                // of the document is used.
                currentView = null;
            }
        }
        RegionView region = currentView == null ? ViewFinder.findFirstView(mDocumentView, RegionView.class) : ViewFinder
                .getParentView(currentView, RegionView.class);
        return region;
    }

    /**
     * A document part ref whose first child is rendered first as a page is shown by jumping to
     * that page. Anything else is scrolled to the last view of the given span. Nothing happens
     * when the span has no views.
     */
    private void scrollToModel(PartRef model, Span span, boolean top) {
        if (model instanceof DocumentPartRef && model.getPart().getChildCount() > 0) {
            // Use first child element of documentpart to allow navigation to
            // pagenumber and scroll to start of page
            final List<ParentedView> views =
                    (List<ParentedView>) getElementViews((Element) model.getPart().getChildren().get(0));
            if (!Utils.isEmpty(views)) {
                if (views.get(0) instanceof PageView) {
                    fireEditorAction(ActionCode.GO_TO_PAGE,
                            mDocumentView.getChildIndex((PageView) views.get(0)));
                    return;
                }
            }
        }

        final List<ParentedView> views = getSpanViews(span);
        if (!views.isEmpty()) {
            fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter(
                    (ContentView) views.get(views.size() - 1), top));
        }
    }

    /**
     * Hides the popup and the caret. If an earlier preview was undone, the document is reformatted
     * and that undo is finished at the given position. Otherwise the caret saved before the
     * preview is restored. Listeners always receive INSERT_MODEL with the exception.
     */
    protected void handleModelPreviewInsertionFailure(TreePosition position, UndoManager.OperationInfo info, Exception e) {
        if (isModelPreviewPopup()) {
            mModelPreview.hide();
        }
        mCaret.setShow(false);

        if (info != null) {
            reformatDocument(false);
            finishOperation(info.getOperation(), position);
        } else {
            // nothing was previously undone, so we are still at the same caret position like before the preview
            // was inserted, so only restore it
            restoreCaretPositionBeforeModelPreview();
        }
        fireEditorAction(ActionCode.INSERT_MODEL, e);

        mCaretPositionBeforePreview = null;
    }

    /**
     * This is the same as the model preview failure, but without a popup to hide, and it reports
     * INSERT_FAVOURITE.
     */
    protected void handleFavouritePreviewInsertionFailure(TreePosition position, UndoManager.OperationInfo info, Exception e) {
        mCaret.setShow(false);

        if (info != null) {
            reformatDocument(false);
            finishOperation(info.getOperation(), position);
        } else {
            // nothing was previously undone, so we are still at the same caret position like before the preview
            // was inserted, so only restore it
            restoreCaretPositionBeforeModelPreview();
        }
        fireEditorAction(ActionCode.INSERT_FAVOURITE, e);

        mCaretPositionBeforePreview = null;
    }

    /**
     * Undoes the temporary preview model, and restores the caret only when a document is loaded.
     * The popup shows the titles of the next model when another InsertModelParameter is given, and
     * is hidden otherwise.
     */
    private void removePreview(Object data) {
        // remove the temporarly model inserted during the model preview
        final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
        if (info != null) {
            if (mDocument != null) {
                executeUndoRedo(info, true);
                restoreCaretPositionBeforeModelPreview();
            }
        }

        if (isModelPreviewPopup()) {
            // update the current model preview popup if the selected
            // model changes, otherwise hide it
            if (data instanceof InsertModelParameter) {
                final InsertModelParameter next = (InsertModelParameter)data;
                final RegionView region = findCurrentRegion();
                mModelPreview.prepareTitles(region, next.getTitle(), next.getDescription());

            } else {
                mModelPreview.hide();
            }
        }
    }

    /**
     * setCaretPosition may change the caret's hidden flag, so the flag is saved and put back. The
     * saved position is used only once.
     */
    private void restoreCaretPositionBeforeModelPreview() {
        if (mCaretPositionBeforePreview != null) {
            boolean prevCaretHidden = mCaret.isHidden();
            setCaretPosition(mCaretPositionBeforePreview, false, false);
            mCaretPositionBeforePreview = null;
            mCaret.setHidden(prevCaretHidden);
        }
    }

    /**
     * Returns false when no document is loaded or the insertion fails. The exception is swallowed
     * here.
     */
    protected boolean handleInsertion(Object toInsert) {
        if (!isDocumentAvailable()) {
            return false;
        }
        try {
            return handleInsertion(toInsert, null, false);
        } catch (OperationFailedException e) {
            return false;
        }
    }

    protected boolean handleInsertion(Object toInsert, ComplexOperation operation,
                                      boolean instantiate)
        throws OperationFailedException {
        // The four-argument overload signals success with a non-null result.
        if (handleInsertion(toInsert, operation, instantiate, false) != null) {
            return true;
        }
        return false;
    }

    protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                        boolean quietly)
            throws OperationFailedException {
        Object original = toInsert;
        // The checker may replace the input, for example after reporting missing placeholders in
        // an info dialog. Its retry callback re-runs the insertion with the unmodified original,
        // and a failure in that retry is ignored.
        toInsert = mTextInsertionChecker.validateInput(toInsert,
                (missing) -> showDialog(DialogCode.INFO, missing),
                () -> {
                    try {
                        this.handleInsertion(original, operation, instantiate, quietly);
                    } catch (OperationFailedException e) {
                        // nothing to do here
                    }
                });

        // a single element insertion has been given as list...!?
        if (toInsert instanceof List<?> && (original instanceof Element) && ((List<?>) toInsert).size() == 1) {
            toInsert = original;
        }

        // The before/after events bracket the whole insertion, including any nested executions it
        // triggers.
        fireBeforeOperationExecute();
        try {
            return handleInsertion(toInsert, operation, instantiate, null, quietly);
        } finally {
            fireAfterOperationExecute();
        }
    }

    /**
     * Returns whether an insert operation was produced. This variant never runs quietly.
     */
    protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                      TreePosition originalPartPosition) throws OperationFailedException {
        return handleInsertion(toInsert, operation, instantiate, originalPartPosition, false) != null;
    }

    /**
     * Inserts text or elements at the caret position, deleting a present text selection first.
     */
    protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                        TreePosition originalPartPosition, boolean quietly)
            throws OperationFailedException {
        if (toInsert == null) {
            return null;
        }

        Operation insertOperation = null;
        Operation deleteOperation = null;

        boolean checkAutoCorrection = false;

        TreePosition start = mCaret.getPosition();
        AbstractPartInstance currentInstance = getCurrentInstance();
        TextSelection selection = mTextSelectionHandler.getTextSelection();

        // Text insertion can use partial formatting only when the selection lies in one paragraph.
        // With a given operation, its after-selection is checked instead of the live one.
        boolean partially = true;
        if (selection != null && operation != null) {
            partially = mTextSelectionHandler.isSingleParSelection(operation.getAfterTextSelection());
        } else {
            partially = selection != null ? mTextSelectionHandler.isSingleParSelection() : true;
        }

        if (originalPartPosition == null) {
            originalPartPosition = new TreePosition(currentInstance.getPart());
        }

        if (selection != null && (operation == null || operation.isEmpty())) {
            // Part resolution happens at most once per insertion. The recursive call sees
            // mPartResolveOperation set and skips this block. A failure cancels the insertion.
            if (isResolvingEnabled() && mPartResolveOperation == null && (toInsert instanceof PartRef)) {

                // resolve parts...
                try {
                    mPartResolveOperation = resolveParts(null, null);
                    if (mPartResolveOperation != null) {
                        // return here to enable nested execution...
                        return handleInsertion(toInsert, operation, instantiate, originalPartPosition, quietly);
                    }
                } catch (OperationFailedException e) {
                    // don't insert anything...
                    mLogger.warn(e.getMessage(), e);
                    return null;
                }
            }
            deleteOperation = getTextSelectionDeleteOperation();
            if (deleteOperation == null) {
                return null;
            }
            // The position after deletion is computed before the deletion runs. It is only a
            // fallback for when executing the deletion returns no position.
            TreePosition after;
            after = TreePosition.fromPartPosition(originalPartPosition,
                    mTextSelectionHandler.getPositionAfterSelectionDeletion(null), currentInstance);

            start = executeOperationQuietly(deleteOperation);
            if (start == null) {
                start = after;
            }
            // The deletion becomes part of the caller's operation, so it is undone together with
            // the insertion.
            if (operation != null) {
                operation.addOperation(deleteOperation);
                operation.setInstantiate(deleteOperation.isInstantiationRequired());
                mCaret.setPosition(start);
            }
        }

        // For non-text input, partial formatting depends only on the content. Spans without note
        // references and span items qualify; anything else forces full formatting.
        if (!(toInsert instanceof String || toInsert instanceof Character)) {
            if (toInsert instanceof List<?>) {
                List<Object> list = (List<Object>) toInsert;
                if (list.isEmpty()) {
                    return null;
                }
                Object first = list.get(0);
                partially = (first instanceof Span && !containsNoteRef((Span) first)) || first instanceof SpanItem;
            } else if (toInsert instanceof Element) {
                partially = toInsert instanceof Span && !containsNoteRef((Element) toInsert);
            } else if (toInsert instanceof SpanItem) {
                partially = true;
            }

            // create delete operation for elements (but do not partially...!)
            if (deleteOperation == null && !partially) {
                deleteOperation =
                        setupDeleteOperation((Element) (toInsert instanceof List<?> ? ((List<?>) toInsert).get(0) : toInsert));
                if (deleteOperation != null) {
                    start = deleteOperation.getPosition();
                }
            }

            // Any exception while building the insert operation cancels the insertion with null
            // instead of propagating.
            try {
                insertOperation = getInsertElementsOperation(start, toInsert, currentInstance);
            } catch (Exception e) {
                // anything going wrong getting the operation will stop
                // insertion...
                mLogger.warn("Insertion failed.", e);
                return null;
            }
        } else {
            String s = toInsert.toString();
            insertOperation = getTextInsertedOperation(s, start, currentInstance);

            // Auto-correction is considered only for single typed characters, not for pasted or
            // multi-character text.
            if (partially && (s.length() == 1)) {
                checkAutoCorrection = true;
            }

            if (partially && (mSpellCheckManager != null)) {
                // Typing a single space or word terminator finishes a word, so the whole paragraph
                // is spell-checked. Any other input checks only partially.
                if (s.length() == 1 && (Utils.isWhitespace(s.charAt(0)) || Utils.isWordTerminator(s.charAt(0)))) {
                    mSpellCheckManager.setParagraphCheckEnabled(true);
                } else {
                    mSpellCheckManager.setParagraphCheckEnabled(false);
                }
            }
        }

        // Formatting borders at the insertion point rule out partial formatting.
        if (partially) {
            partially = !checkFormattingBorders();
        }

        if (insertOperation == null) {
            return null;
        }

        // without own deletion the given operation is unwound and used as deletion...
        if (deleteOperation == null && (operation != null)) {
            deleteOperation = operation.unwind();
        }

        if (instantiate) {
            ((AbstractOperation) insertOperation).setInstantiate(true);
        }

        setupInsertOperation((AbstractOperation) insertOperation);

        try {
            // Partial formatting is also dropped if the insert operation itself needs a full
            // reformat.
            insertOperation = handleInsertionExecution(deleteOperation, insertOperation, selection,
                    partially && !fullReformatNeeded(insertOperation), quietly);
        } catch (Exception e) {
            // Any failure during execution is rethrown as OperationFailedException.
            throw new OperationFailedException(null, e);
        }

        // Runs after the insertion so the caret is behind the typed character. The current view
        // supplies the language.
        if (checkAutoCorrection && mCurrentView != null) {
            Operation autoCorrection =
                    mAutoCorrection.provideAutoCorrection(
                            mCaret.getPosition(),
                            mDocument,
                            getCurrentInstance(),
                            mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE),
                            false
                    );
            if (autoCorrection != null) {
                executeOperation(autoCorrection, partially);
            }
        }

        return insertOperation;
    }

    /**
     * Searches depth-first through the element and all its descendants. It stops at the first
     * NoteRef found.
     */
    private boolean containsNoteRef(Element element) {
        if (element instanceof Span) {
            ItemList<SpanItem> items = ((Span) element).getItems();
            for (SpanItem spanItem : items) {
                if (spanItem instanceof NoteRef) {
                    return true;
                }
            }
        }
        ElementList<Element> children = element.getChildren();
        for (Element child : children) {
            if (containsNoteRef(child)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasViewBorder(ContentView view) {
        ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
        Element element = elementInfo.getElement();
        if (element instanceof Span) {
            SpanItem spanItem = ((Span) element).findSpanItemById(view.getSpanItemId(), false);
            if (spanItem instanceof AbstractInlineField) {
                // The inline field's style is resolved in the context of its part instance. The
                // path is popped in finally so the registry stays balanced.
                ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(elementInfo.getCurrentInstance()));
                try {
                    Style style = ((AbstractInlineField) spanItem).getStyle();
                    // A border counts only if the style supports the border group and has a
                    // non-null border value.
                    return style.isPropertyGroupSupported(BackgroundBorderProperties.BORDER.getGroup())
                            && style.getPropertyValue(BackgroundBorderProperties.BORDER) != null;
                } finally {
                    ContextRegistry.getInstance().pop(PartInstancePath.class);
                }
            }
        }
        return false;
    }

    protected Operation setupDeleteOperation(Element toInsert) {
        return null;
    }

    protected Operation createInsertElementDeletionOperation(Element element) {
        Operation deletion = null;
        // Only block-like elements replace a temporary paragraph at the caret; inline content
        // keeps it.
        if (element instanceof Image || element instanceof Table || element instanceof Container
                || element instanceof ContainerPart || element instanceof ContainerPartRef) {
            deletion = deleteTemporaryParagraph();
        }
        return deletion;
    }

    /**
     * Returns null when a selection exists, when the caret is not in a temporary span, or when
     * deletion fails.
     */
    protected ComplexOperation deleteTemporaryParagraph() {
        if (getTextSelectionHandler().getTextSelection() != null) {
            return null;
        }
        TreePosition caretPosition = getCaretPosition();
        Element element = caretPosition.resolve(getDocument());
        if (element instanceof Span && ((Span) element).isTemporary()) {
            ElementOperator elementOperator = new ElementOperator(getDocument());
            try {
                // Removes the temporary span's parent from its grandparent. The deletion is
                // executed immediately and the caret moves to the resulting position. The returned
                // operation is therefore already executed.
                Operation deletion = elementOperator.delete(new TreePosition(element.getParent().getParent()),
                        element.getParent(), true);
                ComplexOperation op;
                // A single deletion is wrapped so callers always get a ComplexOperation.
                if (deletion instanceof ComplexOperation) {
                    op = (ComplexOperation) deletion;
                } else {
                    op = new ComplexOperation(false);
                    op.addOperation(deletion);
                }
                getCaret().setPosition(executeOperationQuietly(deletion));
                return op;
            } catch (OperationFailedException e) {
                return null;
            }
        }
        return null;
    }

    protected Operation getInsertElementsOperation(TreePosition position, Object toInsert,
                                                   AbstractPartInstance instance) throws OperationFailedException {
        return getElementOperator().insertElements(position, toInsert, instance);
    }

    protected void setupInsertOperation(AbstractOperation insertOperation) {
    }

    private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
                                               TextSelection selection, boolean partially) {
        // Defaults to non-quiet execution.
        return handleInsertionExecution(deleteOperation, insertOperation, selection, partially, false);
    }

    private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
                                               TextSelection selection, boolean partially, boolean quietly) {
        // The after position is known in advance only for complex insert operations. Otherwise it
        // comes from executing the insertion.
        TreePosition after = insertOperation instanceof ComplexOperation ? ((ComplexOperation) insertOperation).getAfterPosition() : null;
        if (deleteOperation == null) {
            // With no deletion, four paths apply. An already executed insertion is only registered
            // for undo and reformat. Quiet mode executes without undo. Full formatting goes
            // asynchronous. Partial formatting executes synchronously.
            if (((AbstractOperation) insertOperation).isExecuted() && !quietly) {
                addExecutedOperationAsynch(insertOperation, after, true, true);
            } else if (quietly) {
                executeOperationQuietly(insertOperation);
            } else if (!partially) {
                executeOperationAsynch(insertOperation);
            } else {
                executeOperation(insertOperation, partially);
            }
            return insertOperation;
        } else {
            // The deletion has already run. The insertion is executed only if it has not run yet,
            // then both are grouped into one undoable operation carrying the selection.
            ComplexOperation operation = new ComplexOperation(false, selection, after);
            executeOperationQuietly(operation);
            operation.addOperation(deleteOperation);
            if (!((AbstractOperation) insertOperation).isExecuted()) {
                TreePosition afterInsertion = executeOperationQuietly(insertOperation);
                after = after == null ? afterInsertion : after;
            }
            operation.addOperation(insertOperation);
            operation.setAfterPosition(after);
            if (!quietly) {
                addExecutedOperationAsynch(operation, after, true, true);
            }
            return operation;
        }
    }

    protected Operation getTextInsertedOperation(String text, TreePosition position, AbstractPartInstance instance) {
        Element element = position.resolve(mDocument);
        // Text can only be inserted into a Span; any other element yields no operation.
        if (!(element instanceof Span)) {
            return null;
        }

        try {
            // The base context pushed here is always popped in finally, including when modifyText
            // fails.
            pushBaseContext();
            return ((Span) element).modifyText(position, text, instance, mUserRoles);
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            // A failed text modification is logged and shown as an error dialog, and null is
            // returned.
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            return null;
        } finally {
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
    }

    /**
     * Executes without registering undo. Failures are logged and yield null, and a null operation
     * returns null at once.
     */
    public TreePosition executeOperationQuietly(Operation operation) {
        if (operation == null) {
            return null;
        }
        fireBeforeOperationExecute();
        try {
            // The validation bracket is nested inside the event bracket, and both are closed even
            // on failure.
            beginValidation(operation);
            try {
                return operation.execute(mDocument);
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
            } finally {
                endValidation(operation);
            }
        } finally {
            fireAfterOperationExecute();
        }
        return null;
    }

    /**
     * Captures whether the root was already in validation state ERROR before this operation runs.
     * The flag is handed to the asynchronous reformat step, which runs after the document has
     * changed.
     */
    protected void executeOperationAsynch(Operation operation) {

        // remember whether the document had validation errors before this operation
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        fireBeforeOperationExecute();
        beginValidation(operation);
        try {

            TreePosition position = operation.execute(mDocument);

            // wrap this operation to resolve possible deferred parts...
            operation = addPartResolveOperation(operation);

            mUndoManager.setCurrentOperation(operation, false, true);
            operationExecuted(operation, position);

            Operation finalOperation = operation;
            // If the executor is already running, this operation's promises are only queued. Init
            // and execute run only when it is idle, so nested requests join the running chain
            // instead of restarting it.
            boolean busy = mAsynchExecutor.isBusy();
            if (!busy) {
                mAsynchExecutor.init();
            }
            AbstractOperation abstractOperation = (AbstractOperation) operation;

            // Chain order: reinstantiate (only if the operation requires it), then reformat and
            // register undo, then finish. Each step waits for the previous one.
            mAsynchExecutor.addPromise(() -> {
                        if (abstractOperation.isInstantiationRequired()) {
                            reinstantiateDocumentAsynch(getChangeFromOperation(abstractOperation));
                        }
                    }
            ).then(() -> mAsynchExecutor.addPromise(() -> reformatDocumentAndAddUndoAsynch(finalOperation, hasErrors)).then(() -> {
                finishOperation(finalOperation, position, true);
            })).onException((e, state) -> {
                try {
                    revertCurrentOperation(true);
                } catch (OperationFailedException | UnsupportedPartialFormattingException ex) {
                    handleException(ex, null);
                }
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                return true;
            }).doFinally(() -> {
                // if we have got nested async requests we don't want to reset
                // the undo op until the last one has been reached.
                if (!hasPendingFormatterRequests()) {
                    mUndoManager.clearCurrentOperation();
                }
                endValidation(finalOperation);
                fireAfterOperationExecute();

            });

            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            // A reformat is triggered only for complex operations whose failure allows rollback.
            // Both catch paths clear the current undo operation and close the validation bracket
            // opened above.
            if (e.isRollBackEnabled() && operation instanceof ComplexOperation) {
                reformatDocument(false);
            }
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        } catch (Exception e1) {
            mLogger.warn(e1.getMessage(), e1);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e1));
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        }
    }

    private InstantiateVisitor.Change getChangeFromOperation(Operation operation) {
        Set<AbstractPart> changedSelectedInSelector = new HashSet<>();
        List<DataChange> dataChanges = new ArrayList<>();
        // Selector changes take precedence over data changes. When either set is recorded, only
        // that kind of change is reported.
        if (fillChangeFromOperation(operation, changedSelectedInSelector, dataChanges)) {
            if (!changedSelectedInSelector.isEmpty()) return InstantiateVisitor.Change.forChangedSelectedInSelector(changedSelectedInSelector);
            else if (!dataChanges.isEmpty()) return InstantiateVisitor.Change.forDataChanged(dataChanges);
        }
        return InstantiateVisitor.Change.forDataChanged();
    }

    /**
     * Returns true only if every operation in the tree was recognised. An empty ComplexOperation,
     * or any unrecognised nested operation, yields false, and the caller then falls back to a
     * generic data change.
     */
    private boolean fillChangeFromOperation(Operation operation, Set<AbstractPart> changedSelectedInSelector,
                                            List<DataChange> dataChanges) {
        if (operation instanceof ComplexOperation) {
            Iterator operationIterator = ((ComplexOperation) operation).getOperationList().iterator();
            while (operationIterator.hasNext()) {
                Operation currentOperation = (Operation) operationIterator.next();
                if (fillChangeFromOperation(currentOperation, changedSelectedInSelector, dataChanges)) {
                    continue;
                }
                return false;
            }
            return !((ComplexOperation) operation).isEmpty();
        } else if (operation instanceof AbstractPartInstance.ChangeSelectedInSelectorOperation) {
            AbstractPartInstance.ChangeSelectedInSelectorOperation changeOperation =
                    (AbstractPartInstance.ChangeSelectedInSelectorOperation) operation;
            if (changeOperation.isChange()) {
                changedSelectedInSelector.add(changeOperation.getPart());
            }
            return true;
        } else if (operation instanceof DataNodeValueChangeOperation) {
            DataNodeValueChangeOperation dataNodeOperation = (DataNodeValueChangeOperation) operation;
            dataChanges.add(new DataNodeValueChange(dataNodeOperation.getDataNode(mDocument)));
            return true;
        } else if ((operation instanceof AbstractMultiValueNodeItemOperation)) {
            dataChanges.add(new DataNodeValueChange(((AbstractMultiValueNodeItemOperation) operation).getChangedDataNode(mDocument)));
        }
        if (operation instanceof IEditorMetadataModifyingOperation) {
            List<DataNode> changedDataNodes = ((IEditorMetadataModifyingOperation) operation).getChangedDataNodes(mDocument);
            if (changedDataNodes != null) {
                for (DataNode changedDataNode : changedDataNodes) {
                    dataChanges.add(new DataNodeValueChange(changedDataNode));
                }
            }
            return true;
        }
        return false;
    }

	private void reformatDocumentAndAddUndoAsynch(Operation operation, boolean hadErrors) {
		// Read once, before anything is queued. The first step skips the reformat if formatter
		// requests were already pending at that moment. The undo step asks again, because by then
		// the answer may have changed.
		boolean hasPendingFormatterRequests = hasPendingFormatterRequests();
		mAsynchExecutor.addPromise(() -> {
					if (operation.isReformatRequired() && !hasPendingFormatterRequests) {
						reformatDocumentAsynch(false);
					}
				})
				.then(() -> mAsynchExecutor.addPromise(() -> {
					if (shouldRevalidate(hadErrors)) {
						boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
						if (validationStateChanged) {
							if (mValidationManager.isValidationStateAccessed()) {
								mValidationManager.clear();
								DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
								// The document reads its own validation state. After that state
								// changes, the document is reinstantiated for that data node and
								// then reformatted, unless formatter requests are pending.
								mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
										.then(() -> {
											if (!hasPendingFormatterRequests()) {
												reformatDocumentAsynch(false);
											}
										});
							} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
								mUIModificationsValidationStateAccessHandler.update();
							}
						}
					}
				})
						// add an undo entry even if no formatting was made
						.then(() -> {
							if (operation instanceof DataChangeOperation) {
								if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
									mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
								}
								((DataChangeOperation) operation).setFormattedPartially(false);
							} else {
								mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
							}
						}))

		;
	}

	protected void reformatDocumentAfterAllLoadsFinished(boolean showCaret) {
		if (mDocument == null) {
			return;
		}
		if (mReformatRunning) {
			return;
		}
		// When a model preview popup is shown, it is refreshed instead of the document being
		// reformatted.
		if (mShowingModelPreview && isModelPreviewPopup()) {
			mModelPreview.refresh();
			return;
		}

		// If the executor is already running, the new promises join its chain. Only a caller that
		// found it idle initialises it and later starts it with execute().
		boolean busy = mAsynchExecutor.isBusy();
		if (!busy) {
			mAsynchExecutor.init();
		}
		try {
			// Taken before the reformat runs, so shouldRevalidate compares against the state
			// before the change. Missing metadata counts as "OK".
			boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
			Operation operation = mUndoManager.getCurrentOperation();
			if (operation != null) {
				mAsynchExecutor.addPromise(() -> {
							if (operation.isReformatRequired()) {
								reformatDocumentAsynch(false);
							}
						})
						.then(() ->
								mAsynchExecutor.addPromise(() -> handleValidationStateAfterReformat(hadErrors))
										.then(() -> mUndoManager.clearCurrentOperation())
						);
			} else {
				mAsynchExecutor.addPromise(() -> reformatDocumentAsynch(showCaret))
						.then(() -> handleValidationStateAfterReformat(hadErrors));
			}
			if (!busy) {
				mAsynchExecutor.execute();
			}
		} catch (Exception e) {
			// Errors raised while queueing are logged and shown in a dialog. Nothing is rethrown.
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}
	}

	private void handleValidationStateAfterReformat(boolean hadErrors) {
		if (shouldRevalidate(hadErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					// Same reinstantiate-then-reformat sequence as in reformatDocumentAndAddUndo,
					// but queued on the executor.
					mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
							.then(() -> reformatDocumentAsynch(false));
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
	}

	/**
	 * Walks all parts recursively. The returned value is discarded; the call is made only so that
	 * each part evaluates it.
	 */
	private void forceInsertionPointLoad(AbstractVisitableParent root) {
		ArrayList<AbstractPart> childrenList = new ArrayList<>();
		root.getParts(childrenList);
		for (AbstractPart child: childrenList) {
			child.getFreetextInsertionBooleanValue();
			forceInsertionPointLoad(child);
		}
	}
	protected final void reinstantiateDocumentAsynch() {
		reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged());
	}
	protected final void reinstantiateDocumentAsynch(InstantiateVisitor.Change change) {
		// Guards against nested runs. The flag is set before the work is queued and cleared only
		// in doFinally, so reformat calls made while reinstantiation is queued or running return
		// without doing anything.
		if (mReformatRunning) {
			return;
		}
		ContextExceptionCollector collector = new ContextExceptionCollector();
		// Exceptions raised while this chain runs go to the collector instead of the current
		// handler. The previous handler is restored in doFinally, and the collected exceptions are
		// reported there.
		ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
		mAsynchExecutor.setCustomExceptionHandler(collector);
		mReformatRunning = true;
		mAsynchExecutor.addPromise(new Promise.StateAwareFunctionParam() {

							private InstantiateVisitor.Change mChange;

							{
								mChange = change;
							}

							@Override
							public void run(Promise.State state) throws Exception {
								if (mDocument != null) {
									loadDocumentLanguage(mDocument.getRoot());

									// When the executor re-runs this promise after a restart, the
									// change is marked as restarted, so instantiation knows it is
									// a repeated pass.
									mChange = InstantiateVisitor.Change.forRestarted(mChange, state == Promise.State.RESTARTED);
									DurationProvider.instantiate(mDocument, mChange);
								}
							}
						})
						.then(() -> {
							mAsynchExecutor.addPromise(() -> forceInsertionPointLoad(mDocument.getRoot()));
							// Root captured once for the following promise. The validate call
							// re-reads it from mDocument.
							Root root = mDocument.getRoot();
							mAsynchExecutor.addPromise(() -> {
								loadDocumentLanguage(root);
								mDocument.getRoot().validate();
							}).then(() -> {
								updateUIContribution(mDocument);
								// The action parameter is overwritten only while the root reports
								// its description as unchanged.
								if (!root.getDocumentDescriptionChanged()) {
				        			mActionManager.setActionParameter(ActionCode.DOCUMENT_DESCRIPTION, root.getDocumentDescription());
				        		}
					        	fireInstantiationFinished();
							});
					}).onException((e, state) -> {
						handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
						return true;
					})
					.doFinally(() -> {
								mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
								reportExceptions(collector);
								mReformatRunning = false;
							}
					);
	}

	protected void fireInstantiationFinished() {
		for (ControllerEventListener l : mControllerListeners) {
			l.instantiationFinished();
		}
	}

	protected boolean reformatDocumentAsynch(boolean showCaret) {
		if (mDocument == null) {
			return false;
		}
		if (mReformatRunning) {
			return false;
		}

		if (mShowingModelPreview && isModelPreviewPopup()) {
			return false;
		}

		// While the current view keeps focus, Integer.MAX_VALUE is passed instead of the caret
		// text position.
		setPositionBeforeFormat(getCurrentElement(), getCurrentInstance(), mCurrentView!=null&&mCurrentView.maintainsFocus()?Integer.MAX_VALUE:mCaret.getTextPosition());
		mAsynchExecutor.addPromise(() -> formatDocumentQuietlyAsynch())
				.then(() -> {
								fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
								renderDocument(null, true);
								resolveSpecialCharacters(true);
								initCaret(showCaret);
						});
		return true;
	}

	private void formatDocumentQuietlyAsynch() {
		ContextExceptionCollector collector = new ContextExceptionCollector();
		ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
		mAsynchExecutor.setCustomExceptionHandler(collector);
		mAsynchExecutor.addPromise(() -> {
						// If the flag is still set from an earlier run, a finished event is fired
						// before the new started event.
						if (mReformatRunning) {
							fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
						}
						mReformatRunning = true;
						clearFormatterOutput();
						if (mValidationManager != null) {
							mValidationManager.clearFormattingErrors();
						}
						fireReformattingStarted(true);

						try {
							// With recycling on, the previous view tree is handed to the
							// formatter. Otherwise null is passed, so every view is built anew.
							mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, mViewRecycling?mDocumentView:null, false);
						} finally {
							// Runs even when formatting throws, so the listener never stays in
							// reformat mode.
							mFormatterListener.finishReformat();
						}
					})
					.then(() -> {
						checkFormattingSuccessful(collector);
					})
					.onException((e, state) -> {
						if (e instanceof FormatterException) {
							handleFormatterException((FormatterException) e, mAsynchExecutor.getPreviousExceptionHandler(), collector);
						} else {
							handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
						}
						return true;
					})
					.doFinally(() -> {
							mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
							mReformatRunning = false;
					});


	}

	protected void executeOperation(Operation operation) {
		executeOperation(operation, false);
	}

	/**
	 * Default: no metadata update.
	 */
	protected boolean editorManipulationMetadataUpdate(Operation operation) {
		return false;
	}

	protected void executeOperation(Operation operation, boolean partially) {
		if (operation == null) {
			return;
		}
		// Validation state before the operation runs. It is false when no document is loaded.
		boolean hasErrors = mDocument == null ? false : "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		try {
			beginValidation(operation);
			try {
				TreePosition position;
				// An already executed complex operation is not run again. Its changed elements are
				// only registered and its after-position is used.
				if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isExecuted()) {
					position = handleExecutedComplexOperation((ComplexOperation) operation);
				} else if (operation.isExecuted()) {
					position = operation.getChangedPosition();
				} else {
					position = operation.execute(mDocument);
				}
				operation = addPartResolveOperation(operation);
				mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, true);
				operationExecuted(operation, position);

				try {
					if (operation.isInstantiationRequired()) {
						partially = false;  // Do not reformat partially after instantiation
						reinstantiateDocument(getChangeFromOperation(operation));
					}
				} catch (Exception e) {
					reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
					finishOperation(operation, position, true);
					throw e;
				}

				reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
				finishOperation(operation, position, true);
			} catch (OperationFailedException e) {
				mLogger.warn(e.getMessage(), e);

				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
				// A rolled-back complex operation changed the tree, so the whole document is
				// reformatted.
				if (e.isRollBackEnabled() && operation instanceof ComplexOperation) {
					reformatDocument(false);
				}
			} finally {
				// Always cleared, whether the operation succeeded or failed.
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
			}
		} finally {
			fireAfterOperationExecute();
		}
	}
	
   	private TreePosition handleExecutedComplexOperation(ComplexOperation operation) {
   		ComplexOperation complexOperation = operation;
		addChangedElementsToOperationContext(complexOperation);
		return complexOperation.getAfterPosition();
   	}

	private void addChangedElementsToOperationContext(ComplexOperation complexOperation) {
		Element[] changedElements = complexOperation.getChangedElements();
		List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
		// No-op when there are no registered contexts or no changed elements.
		if (Utils.isEmpty(contexts) || Utils.isEmpty(changedElements)) {
			return;
		}
		for (OperationContext context : contexts) {
			for (Element element : changedElements) {
				context.addChangedElement(element);
			}
		}
	}

	private void reformatDocumentAndAddUndo(Operation operation, boolean partially, TreePosition position, boolean hadErrors) {
		boolean formattedPartially = false;
		if (operation.isReformatRequired()) {
			// Stays false when no reformat is required or when partial formatting fell back to a
			// full reformat.
			formattedPartially = reformatDocument(partially, position);
		}
		if (shouldRevalidate(hadErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
					// The reinstantiation above invalidates the layout, so the document is
					// formatted again. The result replaces the earlier partial flag.
					formattedPartially = reformatDocument(partially, position);
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
		// add an undo entry even if no formatting was made
		if (operation instanceof DataChangeOperation) {
			if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
				mUndoManager.addUndo(operation, formattedPartially);
			}
			((DataChangeOperation) operation).setFormattedPartially(formattedPartially);
		} else {
			mUndoManager.addUndo(operation, formattedPartially);
		}
	}

	@Override
	public Set<String> getAffectedRefResources() {
		// Returns a new empty set on every call.
		return new HashSet<>();
	}

	public UndoManager getUndoManager() {
	    return mUndoManager;
	}
	
	/**
	 * Returns true only when the partial reformat succeeded. The full-reformat fallback and the
	 * non-partial path both return false.
	 */
	public boolean reformatDocument(boolean partially, TreePosition position) {
  		if (partially && mIsPartialUpdateEnabled) {
  			try {
  				reformatDocumentPartially(position, false);
  				return true;
  			} catch (UnsupportedPartialFormattingException ex) {
  				if (mLogger.isDebugEnabled()) {
  					mLogger.debug(ex.getMessage());
  				}
				if (mUndoManager.isCurrentOperationSet()) {
					mUndoManager.setCurrentOperationFormattedPartially(false);
				}
				try {
					if (partially) {
						ParView currentPar = ViewFinder.getParentView(getCurrentView(), ParView.class);
	  					// The paragraph view holding the current view is marked toxic and
	  					// recycling is switched on for this one full reformat. The finally block
	  					// switches recycling off again.
	  					if (currentPar != null && mViewRecyclingEnabled) {
	  						ViewPropertiesHandler.setToxic(currentPar);
	  						mViewRecycling = true;
	  					}
					}
					String event = "Reformat " + (mViewRecycling?" with recycling":" without recycling");
					logEvent(event, true);
					reformatDocument(false);
					logEvent(event, false);
				} finally {
					mViewRecycling = false;
				}
  	  		}
  		} else {
  	 		reformatDocument(false);
  		}
  		return false;
	}
	
	protected void logEvent(String eventName, boolean begin) {
		if (mEventLogger != null) {
			mEventLogger.logEvent("Controller", eventName, begin?"begin":"end");
		}
	}

	protected EventLogger getEventLogger() {
		return null;
	}

	protected void operationExecuted(Operation operation, TreePosition position) {
		fireOperationExecuted(operation, position);
		// Any pending style change is dropped after every operation.
		mChangeStyleValue = null;
		TextSelection selection = operation.getTextSelection();
		// An operation that carries no selection clears the current one.
		if (selection == null) {
			mTextSelectionHandler.clearTextSelection();
		}
	}

	protected void addExecutedOperation(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
		if (original == null) {
			return;
		}
		// Requires a loaded document. Unlike executeOperation, mDocument is not checked for null
		// here.
		boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		operationExecuted(original, position);
		beginValidation(original);
		Operation operation = addPartResolveOperation(original);
		if (operation.isInstantiationRequired()) {
			reinstantiateDocument(getChangeFromOperation(operation));
		}
		// Here the current operation is set after reinstantiation; executeOperation sets it
		// before.
		mUndoManager.setCurrentOperation(operation, false, true);
		if (reformat) {
			reformatDocument(false);
		}
		if (shouldRevalidate(hasErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
					reformatDocument(false);
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
		// Validation ends before the undo entry is added.
		endValidation(original);
		mUndoManager.addUndo(operation);
		if (finishOperation) {
			finishOperation(operation, position, true);
		}
	}

	private void storeRepeatedViewIndexInfo(Operation operation) {
		if (mResolveOperationRepeatedViewIndexInfo != null) {
			// The pending info is moved to the map and cleared, so it is attached to one operation
			// only.
			mOperationRepeatedViewIndexInfo.put(operation, mResolveOperationRepeatedViewIndexInfo);
			mResolveOperationRepeatedViewIndexInfo = null;
		}
	}
	
	/**
	 * Executes the given operation asynch and calls execute() only if not busy
	 */
	protected void addExecutedOperationAsynch(Operation original, 
			final TreePosition position, final boolean finishOperation, boolean reformat){
		if (original==null){
			return;
		}
		// Inside the model preview popup no reformat is scheduled, whatever the caller passed.
		if (mShowingModelPreview && isModelPreviewPopup()){
			reformat = false;
		}
		final boolean finalReformat = reformat;
		// Captured before the asynchronous steps run, so shouldRevalidate compares against the
		// validation state from before this change.
		final boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		operationExecuted(original, position);
		beginValidation(original);
		final Operation operation = addPartResolveOperation(original);

		// When the executor is already running, the promises below are only queued onto it; init()
		// and execute() happen only when it is idle, so a running chain is never restarted.
		final boolean busy = mAsynchExecutor.isBusy();

		if (!busy){
			mAsynchExecutor.init();
		}
		final Operation operationParam = operation;
		// Steps run in this order: reinstantiate, mark as current operation, reformat, revalidate,
		// then record the undo and finish. Recording the undo last means a failed step leaves no
		// undo entry.
		mAsynchExecutor.addPromise(() -> {				
					if (operationParam.isInstantiationRequired()){
						reinstantiateDocumentAsynch();
					}				
				}
		).then(() -> {
				mUndoManager.setCurrentOperation(operationParam, false, true);
				mAsynchExecutor.addPromise(() -> {
						if (finalReformat){
							reformatDocumentAsynch(false);
						}
					}
				).then(() -> mAsynchExecutor.addPromise(() -> {
						if (shouldRevalidate(hasErrors)){
							boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
							if (validationStateChanged){
								// When document content reads the validation state, the state node
								// is reported as changed data, so the document is reinstantiated
								// and reformatted to show the new state.
								if (mValidationManager.isValidationStateAccessed()){
									mValidationManager.clear();
									DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
									mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> reformatDocumentAsynch(false));
								} else if (mUIModificationsValidationStateAccessHandler!=null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()){
									mUIModificationsValidationStateAccessHandler.update();
								}
							}
						}
					}).then(() -> {
								// Validation ends and the undo is recorded only after the whole
								// chain has completed.
								endValidation(original);
								mUndoManager.addUndo(operationParam);				
								if (finishOperation){
									finishOperation(operationParam, position, true);
								}
							}
						)
					);
				});

			try{
				if (!busy){
					mAsynchExecutor.execute();	
				}
			} catch (Exception e) {
				mLogger.warn(e.getMessage(), e);
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
			}		
	}

	protected void addExecutedOperation(Operation operation, TreePosition position){
		addExecutedOperation(operation, position, true, true);
	}

	protected void clearUndoManager(){
		mUndoManager.clear();
	}

	protected void clearLastSave(){
		mUndoManager.clearLastSave();
	}

	protected void handleUndo(){
		if (mUndoManager.hasUndo()){
			executeUndoRedo(mUndoManager.popUndo(), true);
		}
	}

	protected void handleRedo(){
		if (mUndoManager.hasRedo()){
			executeUndoRedo(mUndoManager.popRedo(), false);
		}
	}


	public boolean isUndoRedoExecuting() {
		return mUndoRedoExecuting;
	}
	
	public boolean isLastExecutedUndo() {
		return mUndoExecutedFlag;
	}

	protected void executeUndoRedo(UndoManager.OperationInfo operationInfo, boolean undo){
		doExecuteUndoRedo(operationInfo.getOperation(), operationInfo.isFormattedPartially(), undo);
	}
	
	protected void doExecuteUndoRedo(Operation operation, boolean partially, boolean undo){
		// Both flags are set before any listener is notified, so listeners can ask
		// isUndoRedoExecuting() and isLastExecutedUndo() during the operation.
		mUndoRedoExecuting = true;
		mUndoExecutedFlag = undo;
		boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		try{
			beginValidation(operation);
			try{
				TreePosition position = undo ? operation.undo(mDocument) : operation.redo(mDocument);
				// A partial reformat is used only if the operation was recorded as partial and
				// partial updates are enabled. The last argument is true for redo and false for
				// undo.
				mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, !undo);
				operationExecuted(operation, position);
				if (operation.isInstantiationRequired()){
					reinstantiateDocument(getChangeFromOperation(operation));
				}
				DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
				if (designerContext==null){
					if (undo){
						addTempElementCaretListener(operation);
					}
				}
				// Reformat follows reinstantiation so the new elements get laid out.
				reformatDocument(partially, position);
				if (shouldRevalidate(hadErrors)){
					boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
					if (validationStateChanged){
						if (mValidationManager.isValidationStateAccessed()){
							mValidationManager.clear();
							DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
							reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
							reformatDocument(partially, position);
						} else if (mUIModificationsValidationStateAccessHandler!=null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()){
							mUIModificationsValidationStateAccessHandler.update();
						}
					}
				}
				restoreRepeatedViewIndex(operation);
				finishOperation(operation, position, !undo);
			} catch (OperationFailedException e){
				handleUndoRedoFailure(operation, e, undo);
			} finally {
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
				mUndoRedoExecuting = false;
			}
		} finally {
			fireAfterOperationExecute();
		}
	}
	
	private void restoreRepeatedViewIndex(Operation operation) {
		RepeatedViewIndexInfo info = mOperationRepeatedViewIndexInfo.get(operation);	
		if (info==null){
			// A complex operation without its own entry falls back to the entry of its first
			// sub-operation.
			if (operation instanceof ComplexOperation){
				ComplexOperation complex = (ComplexOperation)operation;
				List<Operation> operationList = complex.getOperationList();
				if (operationList.size()>0){
					info = mOperationRepeatedViewIndexInfo.get(operationList.get(0));
				}
			}
		}
		if (info!=null){
			info.restore(mCaret);
		}
	}
	
	/**
	 * Adds caret listener to temp element views that are instantiated
	 *  in case the editor performs undo operations
	 */
	private void addTempElementCaretListener(Operation operation){
		// Complex operations are searched recursively. Any other operation reaching the cast below
		// must be an AbstractOperation.
		if (operation instanceof ComplexOperation){
			List<Operation> operationList = ((ComplexOperation)operation).getOperationList();
			for (Operation operation2 : operationList) {
				addTempElementCaretListener(operation2);
			}
			return;
		}
		if (((AbstractOperation)operation).isHasTemporaryElements()){
			Element span = operation.getPosition().resolve(getDocument());
			// When the position resolves to a non-span element, the first span found below it is
			// used.
			if (!(span instanceof Span)){
				span = ElementFinder.findFirstSpan(span);
			}
			if ((span instanceof Span) && ((Span)span).isTemporary()){
				TemporaryElementHandler temporaryElementHandler = new TemporaryElementHandler(this, (Span)span);
				addCaretListener(temporaryElementHandler);
			}
		}
	}
	
	private void handleUndoRedoFailure(final Operation operation, final OperationFailedException cause, boolean undo) {
		mLogger.warn(cause.getMessage(), cause);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(cause));
		// The opposite stack entry is dropped only for complex operations, when rollback is
		// enabled or an undo had already executed some sub-operations. && binds tighter than ||,
		// so the undo check is one group.
		if (operation instanceof ComplexOperation && (cause.isRollBackEnabled() || undo && ((ComplexOperation)operation).checkOperationsExecuted())) {
			reformatDocument(false);
			if (undo){
				mUndoManager.removeRedo();
			} else {
				mUndoManager.removeUndo();				
			}
		}
	}

	void updateDocument(){
		fireDocumentAction(ActionCode.DOCUMENT_UPDATE, getDocumentContent());
	}
	
	protected void finishOperation(Operation operation, TreePosition position, boolean executed){
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		// If the base operation's executed state differs from the expected one, only the caret is
		// re-set, and no selection handling or finished event takes place.
		if ((baseOperation instanceof AbstractOperation) && ((AbstractOperation)baseOperation).isExecuted()!=executed){
			setCaretPosition(mCaret.getPosition(), false);
			checkModelSelected(!(operation instanceof AbstractElement.InsertOperation));
		} else {
			finishOperation(operation, position);
		}
	}

	protected void finishOperation(Operation operation, TreePosition position){
		if (operation!=null){
			TextSelection selection = operation.getTextSelection();
			// A valid stored text selection takes precedence over any caret position.
			if (TextSelectionHandler.validateTextSelection(selection, mDocument)){
				mTextSelectionHandler.handleTextSelection(selection);
			} else{
				if (operation instanceof ComplexOperation && ((ComplexOperation)operation).isMultiselectOperation()){
					// Multiselect operations report a null position to the finished listeners.
					position = null;
				} else if (position!=null){
					setCaretPosition(position, false);
				} else {
					boolean editorContentFocused = isEditorContentFocused();
					// With no position, the caret's inline field view is restored. This happens
					// while the editor content is focused, or during an inline field value change.
					if (mCurrentView==null && mCaret.getViewPosition()!=null){
						if (editorContentFocused || 
							(operation instanceof FieldValueChangeOperation) && ContextRegistry.getInstance().get(AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class)!=null){
							ParentedView view = mCaret.getViewPosition().resolveDefaultElement(mDocumentView);
							if (view instanceof InlineFieldView){
								mCurrentView = (ContentView)view;
								if (!editorContentFocused || (mFocusHandler.isEditorFocused() && mCaret.isHidden())){
									setCaretPosition(mCurrentView, mCaret.getViewPosition().getOffset());
								}
							}
						}
					}
				}
			}
			if (mShowingModelPreview && operation instanceof AbstractOperation && ((AbstractOperation)operation).isUndone()){
				restoreCaretPositionBeforeModelPreview();
			}
			checkModelSelected(!isInsertModelOperation(operation));		
			fireOperationFinished(operation, position);
		}
	}
	
	private boolean isInsertModelOperation(Operation operation){
		// True if any nested sub-operation inserts a PartRef.
		if (operation instanceof ComplexOperation){
			for (Operation op : ((ComplexOperation)operation).getOperationList()) {
				if (isInsertModelOperation(op)){
					return true;
				}
			}
		}
		if (operation instanceof AbstractElement.InsertOperation){
			return ((AbstractElement.InsertOperation)operation).getElement() instanceof PartRef;
		}
		return false;
	}

	public void safePerformAction(ActionCode action, Object data){
		safePerformAction(action, data, true);
	}

	public void safePerformAction(ActionCode action, Object data, boolean checkActionEnabled){
		try{
			performAction(action, data, checkActionEnabled);
		}catch (OperationFailedException e) {
			actionPerformanceFailed(action, data, e);
		}
	}

	public void actionPerformanceFailed(Enum action, Object data, OperationFailedException e){
		// Produces for example "Error executing SAVE (data)"; the parenthesised part appears only
		// when data is non-null.
		StringBuilder message = new StringBuilder("Error executing ");
		message.append(action);
		if (data !=null){
			message.append(" (");
			message.append(data);
			message.append(")");
		}
		mLogger.warn(message.toString(), e);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
	}

	protected void performAction(ActionCode action, Object data) throws OperationFailedException {
		performAction(action, data, true);
	}

    /**
     * Dispatches one action to its handler. The parameter must be of the type the matching case
     * casts to, or a ClassCastException is thrown. Cases that call booleanValue() on the parameter
     * throw a NullPointerException when it is null. OperationFailedException from a handler
     * reaches the caller after the current action fields have been cleared.
     */
    protected void performAction(ActionCode action, Object parameter, boolean checkActionEnabled)
        throws OperationFailedException {
        // The short-circuit means isActionEnabled is not called at all when checkActionEnabled is
        // false, so any work it does for an action is skipped too.
        if (!checkActionEnabled || isActionEnabled(action, parameter)) {
            // Stored before resolveParts and before the handler runs, so both can see which action
            // and parameter are in progress.
            mCurrentAction = action;
            mCurrentActionParameter = parameter;

            try {
                // Parts are resolved up front only for modifying actions while resolving is
                // enabled. The resulting operation is left in mPartResolveOperation for the part
                // resolve check after the switch.
                if (mActionManager.isModifyingAction(action) && isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(action, parameter);
                }

                // cases are indexed by the action's position within ActionCode
                switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[action.ordinal()]) {
                    // Case labels are the values returned by the lookup on action.ordinal(), not
                    // the ordinals themselves. A label has meaning only together with that lookup.
                    case 2:
                        handleUndo();
                        break;
                    case 3:
                        handleRedo();
                        break;
                    case 5:
                        handleCut();
                        break;
                    case 6:
                        handlePaste((AbstractClipboardManager.PasteActionParameter) parameter);
                        break;
                    case 7:
                        goToDocumentStart();
                        break;
                    case 8:
                        goToDocumentEnd();
                        break;
                    case 9:
                        // Unboxed here, so a null parameter throws. The neighbouring goTo cases
                        // pass the Boolean object on unchanged.
                        goToNextWord(((Boolean) parameter).booleanValue());
                        break;
                    case 10:
                        goToNextParagraph((Boolean) parameter);
                        break;
                    case 12:
                        goToNextCell((Boolean) parameter);
                        break;
                    case 13:
                        goToNextEditable(((Boolean) parameter).booleanValue());
                        break;
                    case 15:
                        fireEditorAction(ActionCode.GO_TO_PAGE, parameter);
                        break;
                    case 16:
                        goToNextModel((Boolean) parameter);
                        break;
                    case 17:
                        goToNextRegion((Boolean) parameter);
                        break;
                    case 18:
                        goToNextSection((Boolean) parameter);
                        break;
                    case 19:
                        // The search starts from the caret's view position.
                        goToNextDifference(mCaret.getViewPosition(), (Boolean) parameter);
                        break;
                    case 23:
                        selectEntireDocument();
                        break;
                    case 24:
                        selectRestOfDocument();
                        break;
                    case 25:
                        selectBeginOfDocument();
                        break;
                    case 26:
                        selectNextChar((Boolean) parameter);
                        break;
                    case 27:
                        selectRestOfLine();
                        break;
                    case 28:
                        selectBeginOfLine();
                        break;
                    case 29:
                        selectNextLine((Boolean) parameter);
                        break;
                    case 30:
                        selectNextParagraph((Boolean) parameter);
                        break;
                    case 31:
                        selectNextWord((Boolean) parameter);
                        break;
                    case 32:
                        deleteNextWord((Boolean) parameter);
                        break;
                    case 33:
                        handleZoom((String) parameter);
                        break;
                    case 34:
                        handleZoom(true);
                        break;
                    case 35:
                        handleZoom(false);
                        break;
                    case 51:
                        stringFound(parameter);
                        break;
                    case 52:
                        replace((Operation) parameter);
                        break;
                    case 53:
                        replaceAll((Operation) parameter);
                        break;
                    case 54:
                        // Only an explicit Boolean.FALSE hides the dialog. Null, TRUE or any other
                        // value opens it with a fresh callback.
                        if (Boolean.FALSE.equals(parameter)) {
                            hideDialog(DialogCode.FIND_REPLACE);
                        } else {
                            showDialog(DialogCode.FIND_REPLACE,
                                new FindReplaceControllerCallback(this));
                        }
                        break;
                    case 55:
                        showDialog(DialogCode.ERROR, parameter);
                        break;
                    case 57:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.ALIGN,
                            (Align) parameter);
                        break;
                    case 58:
                        // The parameter is either a single UnitValue, which sets only the left
                        // indent, or a UnitValue array matched by position to LEFT_INDENT and
                        // FIRST_INDENT. For example, {10pt, -5pt} gives a left indent of 10pt and
                        // a first indent of -5pt.
                        if (parameter instanceof UnitValue) {
                            changeStyleProperty(Par.class, null, AlignIndentProperties.LEFT_INDENT,
                                (UnitValue) parameter, true);
                        } else {
                            // complex indent: left indent and first indent
                            changeStyleProperties(Par.class,
                                new Property[] {
                                    AlignIndentProperties.LEFT_INDENT,
                                    AlignIndentProperties.FIRST_INDENT },
                                (UnitValue[]) parameter);
                        }
                        break;
                    case 59:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.RIGHT_INDENT,
                            (UnitValue) parameter, true);
                        break;
                    case 60:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.FIRST_INDENT,
                            (UnitValue) parameter, true);
                        break;
                    case 61:
                    case 62:
                        // These two actions ignore the parameter and always pass null.
                        changeParStyle(action, null);
                        break;
                    case 63:
                    case 64:
                        changeParStyle(action, parameter);
                        break;
                    case 65:
                        changeParStyle(action, parameter);
                        break;
                    case 66:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 67:
                        changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_BEFORE,
                            (BreakType) parameter);
                        break;
                    case 68:
                        changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_AFTER,
                            (BreakType) parameter);
                        break;
                    case 69:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_TOGETHER, (Boolean) parameter);
                        break;
                    case 70:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_WITH_NEXT, (Boolean) parameter);
                        break;
                    case 71:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_WITH_PREVIOUS, (Boolean) parameter);
                        break;
                    case 72:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.TABS,
                            (Tabs) parameter);
                        break;
                    case 73:
                    case 74:
                    case 75:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 76:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 77:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 78:
                        changeParStyle((ParStyle) parameter);
                        break;
                    case 79:
                        changeSpanStyle((SpanStyle) parameter);
                        break;
                    case 80:
                        changeTextStyle((ParStyle) parameter);
                        break;
                    case 81:
                        insertHyperlink(parameter);
                        break;
                    case 82:
                        changeNumberingStyle((NumberingStyle) parameter);
                        break;
                    case 83:
                        changeNumberingLevel(parameter);
                        break;
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 95:
                        changeElementStyle(Numbering.class, action, parameter);
                        break;
                    case 94:
                        // Starts the numbering at the caret position. The Boolean is unboxed, so a
                        // null parameter throws before any operation is created.
                        executeOperation(getElementOperator().startNewNumbering(mCaret.getPosition(),
                            ((Boolean) parameter).booleanValue()));
                        break;
                    case 96:
                        // The trailing true is passed here as in the indent cases. Align, break,
                        // keep and tab changes use the overload without it.
                        changeStyleProperty(Cell.class, null,
                            BackgroundBorderProperties.BACKGROUND_COLOR, (Color) parameter, true);
                        break;
                    case 99:
                        changeColumnCount(parameter);
                        break;
                    case 101:
                    case 102:
                        changeElementStyle(AbstractContainer.class, action, parameter);
                        break;
                    case 103:
                    case 104:
                        // The last argument is true for 103 to 107 and false for 108 and 109. 106
                        // and 107 ignore the parameter and pass null.
                        changeSpanStyle(action, parameter, true);
                        break;
                    case 105:
                        changeSpanStyle(action, (UnitValue) parameter, true);
                        break;
                    case 106:
                    case 107:
                        changeSpanStyle(action, null, true);
                        break;
                    case 108:
                        changeSpanStyle(action, parameter, false);
                        break;
                    case 109:
                        changeSpanStyle(action, parameter, false);
                        break;
                    // Two action codes share each image handler from here through 129.
                    case 111:
                    case 123:
                        {
                            // Stretch.ORIGINAL_SIZE is routed to a separate property setter and is
                            // never stored through changeImageStyle as a stretch value.
                            Stretch stretch = (Stretch) parameter;
                            if (stretch == Stretch.ORIGINAL_SIZE) {
                                // turn stretch off
                                setImageOriginalSizeProperty();
                            } else {
                                // activate given stretch
                                changeImageStyle(StretchProperties.STRETCH, stretch, false);
                            }
                            break;
                        }
                    case 112:
                    case 124:
                        changeImageStyle(StretchProperties.FILL_CONTAINER_WIDTH, (Boolean) parameter,
                            false);
                        break;
                    case 113:
                    case 125:
                        changeImageStyle(StretchProperties.FILL_CONTAINER_HEIGHT,
                            (Boolean) parameter, false);
                        break;
                    case 114:
                    case 126:
                        setImageWidthOrHeightProperty(StretchProperties.WIDTH,
                            (UnitValue) parameter);
                        break;
                    case 115:
                    case 127:
                        setImageWidthOrHeightProperty(StretchProperties.HEIGHT,
                            (UnitValue) parameter);
                        break;
                    case 116:
                    case 128:
                        changeImageStyle(StretchProperties.HORIZONTAL_ALIGNMENT,
                            (AlignmentInParent) parameter, false);
                        break;
                    case 117:
                    case 129:
                        changeImageStyle(StretchProperties.VERTICAL_ALIGNMENT,
                            (AlignmentInParent) parameter, false);
                        break;
                    case 118:
                        changeImageStyle(ContentWrappingProperties.WRAP_TEXT,
                                (WrapText) parameter, false);
                        break;
                    case 119:
                        changeImageStyle(ContentWrappingProperties.SHIFT_X,
                                (UnitValue) parameter, false);
                        break;
                    case 120:
                        changeImageStyle(ContentWrappingProperties.SHIFT_Y,
                                (UnitValue) parameter, false);
                        break;
                    case 121:
                        changeImageStyle(BackgroundBorderProperties.PADDING,
                                (Indents) parameter, false);
                        break;
                    case 122:
                        changeAttachmentSectionStyle(AttachmentProperties.ORIGINAL_PAGE_SIZES,
                                (Boolean) parameter);
                        break;
                    case 130:
                        changeAttachmentSectionRange((String) parameter);
                        break;
                    case 131:
                        handleImagePosition((ImageView) parameter, false);
                        break;
                    case 132:
                        changeDocument((Document) parameter);
                        break;
                    case 136:
                        // Exports with an empty string array and null as the first two arguments.
                        // The file name comes from getExportDefaultFileName and the parameter is
                        // the last argument.
                        documentExport(new String[0], null, getExportDefaultFileName(),
                            (String) parameter);
                        break;
                    case 137:
                        printOnServer(new String[0], null, (String) parameter);
                        break;
                    case 139:
                        putAttachment((PutAttachmentActionParameter) parameter);
                        break;
                    case 140:
                        getAttachmentInfo((AttachmentInfoActionParameter) parameter);
                        break;
                    case 141:
                        executeDataProvisioning((ExecuteDataProvisioningActionParameter) parameter);
                        break;
                    case 142:
                        executeCustomAction((ExecuteCustomActionParameter) parameter);
                        break;
                    case 143:
                        embedObject((EmbedObjectActionParameter) parameter);
                        break;
                    case 144:
                        // 144 and 147 differ only in the boolean passed to saveDocument.
                        saveDocument(parameter, false);
                        break;
                    case 145:
                        showDialog(DialogCode.SAVE_AS, parameter);
                        break;
                    case 147:
                        saveDocument(parameter, true);
                        break;
                    case 148:
                        documentClose(parameter);
                        break;
                    case 149:
                        fireDocumentAction(action, null);
                        break;
                    case 150:
                        // With an action script handler set, the script runs against the root part
                        // instance of the current document. Otherwise it falls back to
                        // executeScript.
                        if (mActionScriptHandler != null) {
                            mActionScriptHandler.executeActionScript((String) parameter,
                                getDocument().getRoot().getRootPartInstance(), false);
                        } else {
                            executeScript((String) parameter);
                        }
                        break;
                    case 171:
                        saveDocumentAs(parameter);
                        break;
                    case 172:
                        // A null parameter makes this action do nothing, while 187 and 188 below
                        // call the same handlers with null on purpose.
                        if (parameter != null) {
                            handleSymbol(parameter);
                        }
                        break;
                    case 173:
                        if (parameter != null) {
                            handleData(parameter);
                        }
                        break;
                    case 176:
                        changePartialUpdateMode();
                        break;
                    case 177:
                        // Only flips the flag. Nothing is reformatted or fired here.
                        mViewRecyclingEnabled = !mViewRecyclingEnabled;
                        break;
                    case 178:
                        changeEventLoggingMode();
                        break;
                    case 179:
                        {
                            // Reload documents from the document provider and refresh views
                            DocumentProvider documentProvider = mDocumentSelection.getDocumentProvider();
                            // The provider is reloaded before setDocuments, so the documents
                            // handed to the views are the reloaded ones.
                            documentProvider.reload();
                            mLogger.info("DocumentProvider reloaded.");
                            setDocuments(documentProvider);
                            break;
                        }
                    case 180:
                        showSpecialCharacters((Boolean) parameter);
                        break;
                    case 182:
                        handleNewPar(BreakType.PAGE_FORCED);
                        break;
                    case 184:
                        handleNewPar(BreakType.COLUMN);
                        break;
                    case 185:
                        handleAttachment(parameter);
                        break;
                    case 186:
                        handleImage(parameter);
                        break;
                    case 187:
                        handleSymbol(null);
                        break;
                    case 188:
                        handleData(null);
                        break;
                    case 189:
                        handleModelInsertion(parameter);
                        break;
                    case 190:
                        handleInsertModelMenu();
                        break;
                    case 191:
                        handleDocumentPartInsertion(parameter);
                        break;
                    case 192:
                        handleEmptyParagraphInsertion(parameter);
                        break;
                    case 193:
                        handleNewPar(null);
                        break;
                    case 195:
                    case 344:
                        removePreview(parameter);
                        break;
                    case 197:
                        handleTableInsertion(parameter);
                        break;
                    case 198:
                        handleTableInsertionDialog(parameter);
                        break;
                    case 199:
                        handleTableInsertionWithDialog(parameter);
                        break;
                    case 206:
                        changeTableStyle((TableStyle) parameter);
                        break;
                    case 207:
                    case 208:
                        // already handled in isActionEnabled()
                        break;
                    case 209:
                        // The boolean selects header (true) or footer (false). Both pass -1 as the
                        // second argument.
                        addTableHeaderFooter(true, -1);
                        break;
                    case 210:
                        addTableHeaderFooter(false, -1);
                        break;
                    case 211:
                    case 212:
                        changeTableHeaderFooterRowCount((TableHeaderFooterDefinition) parameter);
                        break;
                    case 213:
                    case 214:
                        changeTableHFIncludeAt((TableHeaderFooterDefinition) parameter);
                        break;
                    case 215:
                        removeTableHeaderFooter((TableHeaderFooterDefinition) parameter);
                        break;
                    case 216:
                    case 217:
                        insertCharacter(parameter);
                        break;
                    case 218:
                        handleDeletion(parameter);
                        break;
                    case 219:
                        handleSelectionDeletion(parameter);
                        break;
                    case 223:
                        updateDocumentDescription((String) parameter);
                        break;
                    case 249:
                        runBeforeDataProvisioning();
                        // The preparation step must run before the delayed data provisioning is
                        // executed.
                        mDocumentReformatHandler.executeDelayedDataProvisioning();
                        break;
                    case 250:
                        // Stale forms are refreshed before the reformat runs.
                        mFormatterFactory.getAttachmentService().refreshStaleForms();
                        reformatDocument(true);
                        break;
                    case 251:
                        changeParStyle(action, parameter);
                        break;
                    case 252:
                        changePartVisibleIf((String) parameter);
                        break;
                    case 253:
                        changePartForEach((String) parameter);
                        break;
                    case 254:
                        changeResolveLoopOnEdit((Boolean) parameter);
                        break;
                    case 256:
                        handleWordCorrection((String) parameter);
                        break;
                    case 257:
                        disableWordSpellChecking();
                        break;
                    case 259:
                        handleTableCellsJoin();
                        break;
                    case 260:
                        handleTableCellsSplit();
                        break;
                    case 262:
                        // Only InsertMode.AFTER inserts after. Any other value, null included,
                        // passes false.
                        handleTableRowInsertion(InsertMode.AFTER == parameter);
                        break;
                    case 263:
                        handleTableRowsDeletion();
                        break;
                    case 265:
                        handleTableColumnInsertion(InsertMode.AFTER == parameter);
                        break;
                    case 266:
                        handleTableColumnsDeletion();
                        break;
                    case 267:
                        handleTableElementResize(true, (TableElementResizeParameter) parameter);
                        break;
                    case 268:
                        handleTableElementResize(false, (TableElementResizeParameter) parameter);
                        break;
                    case 269:
                        handleTableColumnMove(false);
                        break;
                    case 270:
                        handleTableColumnMove(true);
                        break;
                    case 271:
                        handleDataEditing(parameter);
                        break;
                    case 273:
                        handleParBordersChange((Map) parameter);
                        break;
                    case 274:
                        handleElementIndentsChange(Par.class,
                            BackgroundBorderProperties.PADDING, (Indents) parameter);
                        break;
                    case 275:
                        handleElementIndentsChange(Par.class,
                            BackgroundBorderProperties.MARGIN, (Indents) parameter);
                        break;
                    case 276:
                        handleCellBordersChange((Map) parameter);
                        break;
                    case 277:
                        handleElementIndentsChange(Cell.class,
                            BackgroundBorderProperties.PADDING, (Indents) parameter);
                        break;
                    case 278:
                        handleElementIndentsChange(Cell.class,
                            BackgroundBorderProperties.MARGIN, (Indents) parameter);
                        break;
                    case 279:
                        handleElementsStyleReset((ActionCode) parameter);
                        break;
                    case 281:
                        // The order matters. The mode is flipped first, then listeners are told
                        // the new value, then the document is reformatted, and finally the
                        // action's selected state is set to match the configuration.
                        mFormatterConfiguration.setResponsivePageMode(
                            !mFormatterConfiguration.isResponsivePageMode());
                        fireToggleResponsivePageMode(mFormatterConfiguration.isResponsivePageMode());
                        reformatDocument(true);
                        mActionManager.setActionSelectedState(
                            ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE,
                            mFormatterConfiguration.isResponsivePageMode());
                        break;
                    case 283:
                        {
                            // The parameter must be a ModelSelectionParameter. A null parameter
                            // throws on getElement().
                            ModelSelectionParameter movedModel = (ModelSelectionParameter) parameter;
                            handleModelMove(movedModel.getElement(), movedModel.isMoveDown());
                            break;
                        }
                    case 284:
                        handleModelDeletion((AbstractElement) parameter);
                        break;
                    case 285:
                    case 286:
                    case 287:
                    case 288:
                    case 289:
                    case 290:
                    case 291:
                    case 292:
                        // These actions are forwarded to editor listeners with no parameter.
                        fireEditorAction(action, null);
                        break;
                    case 307:
                        // 307 and 308 record an operation executed elsewhere, with null as the
                        // second argument.
                        addExecutedOperation((Operation) parameter, null);
                        break;
                    case 308:
                        addExecutedOperation((Operation) parameter, null);
                        break;
                    case 309:
                        replace((Operation) parameter);
                        break;
                    case 310:
                        replaceAll((Operation) parameter);
                        break;
                    case 334:
                        handleInsertFavouriteMenu();
                        break;
                    case 335:
                        handleOrganizeFavouriteMenu();
                        break;
                    case 336:
                        storeFavourite();
                        break;
                    case 341:
                        handleFavouriteInsertionAsync(parameter);
                        break;
                    case 348:
                        handleCreateAnnotation(parameter);
                        break;
                    case 349:
                        deleteAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 350:
                        handleEditAnnotationMessage(parameter);
                        break;
                    case 351:
                        completeAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 352:
                        reopenAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 353:
                        handleCreateAnnotationReply(parameter);
                        break;
                    default:
                        // unhandled actions skip the part resolve check
                        return;
                } // end switch

                // check if operation has to be completed for part resolve
                checkPartResolveOperation();

            } finally {

                // Cleared in finally, so a thrown handler exception or the early return in the
                // default case still leaves both fields null.
                mCurrentAction = null;
                mCurrentActionParameter = null;
            }

        } // end if
    }

  /**
   * Behandelt ein Klick auf einen Menu-Eintrag "Einfügen aus der Modellverwaltungl (nicht in Favouriten)"
   */
  public void handleInsertModelMenu()
  {
    fireEditorAction(ActionCode.INSERT_MODEL_MENU, null);
  }
  
  /**
   * Behandelt ein Klick auf einen Menu-Eintrag "Einfügen aus der Favourites" 
   */
  public void handleInsertFavouriteMenu()
  {
    fireEditorAction(ActionCode.INSERT_FAVOURITE_MENU, null);
  }

	/**
	 * Behandelt ein Klick auf einen Menu-Eintrag "Favourites verwalten"
	 */
  public void handleOrganizeFavouriteMenu()
  {
    fireEditorAction(ActionCode.ORGANIZE_FAVOURITE_MENU, null);
  }
  
  /**
   * Meldet einen geänderten Wert der Dokumentenbeschreibung an das Modell weiter.
   */
  private void updateDocumentDescription(String newDescription)
  {
    Operation op = mDocument.getRoot().setDocumentDescription(newDescription, true);
    executeOperation(op);
  }

  /**
   * Setzt die Einzüge der selektierten Elemente des übergebenen Typs; 
   * nicht angegebene Werte bleiben unverändert.
   * 
   * @throws OperationFailedException
   */
  private <E extends ContentElement> void handleElementIndentsChange(Class<E> elementType, 
    Property<Indents, BackgroundBorderPropertyGroup> property, Indents indents) 
    throws OperationFailedException
  {
    List<E> selection = mTextSelectionHandler.getSelectedElements(elementType);
    TextSelection textSelection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = ComplexOperation.empty(textSelection, mCaret.getPosition());
    Indents existing;
    for (E element : selection)
    {
      existing = element.getStyle().getProperty(property);
      // Values left null in the given indents keep the element's current value. For example,
      // indents (5, null, null, null) over existing (1, 2, 3, 4) give (5, 2, 3, 4).
      complexOperation.addOperation(element.changeStyleProperty(TreePosition.EMPTY, null, property, 
          new Indents( indents.getLeft() != null ? indents.getLeft() : existing.getLeft(), 
                       indents.getTop() != null ? indents.getTop() : existing.getTop(), 
                       indents.getRight() != null ? indents.getRight() : existing.getRight(),
                       indents.getBottom() != null ? indents.getBottom() : existing.getBottom())));
    }
    executeOperation(complexOperation);
  }

  /** Entfernt die für Rahmen relevanten Style-Attribute */
  private void handleElementsStyleReset(ActionCode contextActionCode) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();

    if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_CELL)
    {
      ComplexOperation cellResetOperation = new ComplexOperation(false, selection, selection);

      // All four sides are listed with a null line style, so the reset covers every side of the
      // selected cells and not only some of them.
      Map<Border, LineStyle> empty = new EnumMap<Border, LineStyle>(Border.class);
      empty.put(Border.LEFT, null);
      empty.put(Border.TOP, null);
      empty.put(Border.RIGHT, null);
      empty.put(Border.BOTTOM, null);

      // Zellen-Rahmen-Properties entfernen
      CellHandler cellStyleRemover = new CellHandler.CellBorderStyleRemover(cellResetOperation, mCaret.getPosition());
      // benachbarten Cellen-Rahmen-Properties entfernen
      AdjacentBorderAplicator adjacentCellBorderRemover = new AdjacentCellHandler.AdjacentCellBorderRemover(cellResetOperation, mCaret.getPosition());

      mCellProcessor.process(empty, cellStyleRemover, adjacentCellBorderRemover);
      // speichern
      executeOperation(cellResetOperation);
    }
    else
    {
      // Action codes other than the cell and paragraph border selections leave the document
      // unchanged.
      if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_PAR)
      {
        ComplexOperation parResetOperation = new ComplexOperation(false, selection, selection);
        // Rahmen-Eigenschaften aus den Par-Styles entfernen und für jeden Par eine Operation generieren
        List<Par> selectedPars = mTextSelectionHandler.getSelectedPars();
        for (Par par : selectedPars)
        {
          // The style is cloned so that removing the border properties does not touch the
          // paragraph's current style object. The change reaches the paragraph only through the
          // operation built from the copy.
          ParStyle clone = (ParStyle) ((ParStyle) par.getStyle()).clone();
          ParStyle cleared = CellProcessor.removeBorderProperties(clone);
          parResetOperation.addOperation(par.changeStyle(mCaret.getPosition(), cleared));
        }
        // speichern
        executeOperation(parResetOperation);
      }
    }
  }

  /**
   * Setzt Rahmen um die selektierten Zellen.
   * 
   * @param borderModel das Editor-seitige Modell
   */
  private void handleCellBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException
  {
    // A missing border model leaves the document unchanged, and no operation is executed.
    if (borderModel == null)
      return;

    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);

    CellBorderAplicator cellBorderAplicator = new CellBorderAplicator(complexOperation, mCaret.getPosition());
    AdjacentBorderAplicator adjacentHandler = new AdjacentBorderAplicator(complexOperation, mCaret.getPosition());

    // The processor applies the model to the selected cells and to the matching sides of
    // neighbouring cells, all collected in one operation so that a single undo reverts them
    // together.
    mCellProcessor.process(borderModel, cellBorderAplicator, adjacentHandler);
    // speichern
    executeOperation(complexOperation);
  }

  /**
   * Setzt Rahmen um die selektierten Paragraphen.
   * 
   * @param borderModel das Editor-seitige Modell
   */
  private void handleParBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException
  {
    if (borderModel == null)
      return;

    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);

    mParProcessor.applyBorderModel(borderModel, complexOperation, mCaret.getPosition());
    // speichern
    executeOperation(complexOperation);
  }

  /**
   * Gibt an, ob das Dokument im CE-Modus geöffnet ist und die Modellelemente aufgelöst werden sollen.
   */
  protected boolean isResolvingEnabled()
  {
    // bei null wird nicht resolved
    if (mEditor != null && mEditor.isEndUserEditor()) 
      return true;
    return false;
  }
    

  /**
   * Generiert alle Operationen zur Anlage oder Verwaltung aller für eine 
   * Dokumentkonstruktion benötigten Modellelemente.
   * 
   * @throws OperationFailedException
   */
  private Operation resolveParts(ActionCode code, Object data) throws OperationFailedException
  {
    // For these two codes the data must be an Operation, because the cast fails for anything else.
    // A complex operation is resolved once per contained operation, at that operation's own
    // position and selection.
    if (code == ActionCode.REPLACE_ALL || code == ActionCode.CORRECT_ALL_MISSPELLED)
    {
      Operation replaceAll = (Operation) data;

      ComplexOperation result = new ComplexOperation(false);
      result.execute(null);
      
      // Im Fall komplexer Operation (Replace All) je Einzeloperation die Resolvierung durchführen
      if (replaceAll instanceof ComplexOperation)
      {
        for (Operation o : ((ComplexOperation) replaceAll).getOperationList())
        {
          Operation singleResolve = resolveParts(code, o.getPosition(), o.getTextSelection(), true);
          // If any single resolve needs instantiation, the combined result needs it too.
          if (singleResolve != null && singleResolve.isInstantiationRequired())
          {
            result.setInstantiate(true);
          }
          result.addOperation(singleResolve);
        }
        return result.unwind();
      }   
      return resolveParts(code, replaceAll.getPosition(), replaceAll.getTextSelection(), true);
    }
    return resolveParts(code, mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), true);
  }

  /**
   * Generiert alle Operationen zur Anlage oder Verwaltung aller für eine 
   * Dokumentkonstruktion benötigten Modellelemente.
   * 
   * @throws OperationFailedException
   */
  private Operation resolveParts(ActionCode code, TreePosition position, TextSelection selection, boolean resolveForEach) 
    throws OperationFailedException
  {
    // Resizing a column never creates model elements, so no resolve operation is produced.
    if (code == ActionCode.RESIZE_COLUMN)
    {
      return null;
    }
    
    // Table elements are resolved only when a column is inserted or removed and the position lies
    // inside a table cell.
    boolean resolveTable = 
      (code == ActionCode.INSERT_COLUMN || code == ActionCode.REMOVE_COLUMN) 
      && ElementFinder.getParentCell(position.resolve(mDocument)) != null;

    AbstractPartInstance instance = getCurrentInstance();

    ResolveOperator operator = new ResolveOperator();
    // Repeated-view information and the caret position are taken before resolving, because the
    // result moves the caret. The earlier position is stored as the operation's "before" so that
    // checkPartResolveOperation can put the caret back.
    RepeatedViewIndexInfo info = RepeatedViewIndexInfo.save(instance, mCaret);
    TreePosition positionBefore = mCaret.getPosition();
    ComplexOperation operation = operator.resolve(
      mDocument, mCaret.getPosition(), position, 
      selection, resolveTable, resolveForEach, instance);
    if (operation != null)
    {
      operation.setBefore(positionBefore);
      updateTreePositions(mTextSelectionHandler.getTextSelection(), mCaret.getPosition(), info, operation);
    }
    return operation == null ? null : operation.unwind();
  }

  /**
   * Wenn eine PartResolveOperation vorliegt, wird sie mit der übergebenen 
   * Operation zu einer gemeinsamen Operation zusammengefasst.
   *  
   * @param operation Die auszuführende Operation aus Sicht des Benutzers
   */
  private Operation addPartResolveOperation(Operation operation)
  {
    // The pending resolve operation is consumed here exactly once. It is wrapped ahead of the
    // user's operation and the field is then cleared, so it cannot be prepended twice.
    if (mPartResolveOperation != null && operation != null && operation instanceof AbstractOperation)
    {
      AbstractOperation mainOperation = (AbstractOperation) operation;
      ComplexOperation result = 
        ComplexOperation.wrap((AbstractOperation) mPartResolveOperation, mainOperation);

      // Stored before the field is cleared, while the combined operation still describes the
      // resolve step.
      storeRepeatedViewIndexInfo(result);
      mPartResolveOperation = null;
      // A main operation that changed the extension forces instantiation even when the resolve
      // part does not need it.
      if (!result.isInstantiationRequired() && mainOperation.isExtensionChanged())
      {
        result.setInstantiate(true);
      }
      return result;
    }
    return operation;
  }

  /**
   * Macht eine noch ausstehende Part-Resolve-Operation rückgängig und stellt 
   * Textauswahl bzw. Cursor wieder her.
   * 
   * @throws OperationFailedException
   */
  private void checkPartResolveOperation() throws OperationFailedException
  {
    // Undoes a resolve that was prepared but never combined with a user operation. Without a
    // selection, the caret returns to the operation's position. With a selection, the caret
    // returns to the position recorded before resolving.
    if (mPartResolveOperation != null)
    {
      mPartResolveOperation.undo(mDocument);

      TextSelection selection = mPartResolveOperation.getTextSelection();
      if (selection == null)
      {
        TreePosition position1 = mPartResolveOperation.getPosition();
        if (position1 != null)
        {
          mCaret.setPosition(position1);
        }
      }
      else
      {
        mTextSelectionHandler.setTextSelection(selection);
        if (mPartResolveOperation instanceof ComplexOperation
          && ((ComplexOperation) mPartResolveOperation).getBefore() != null)
        {
          mCaret.setPosition(((ComplexOperation) mPartResolveOperation).getBefore());
        }
      }

      // Both fields are reset together so that no stale repeated-view information outlives its
      // resolve operation.
      mResolveOperationRepeatedViewIndexInfo = null;
      mPartResolveOperation = null;
    }
  }

  /**
   * Aktualisiert die Textauswahlen des Controllers für die aktuelle Cursorposition nach der Ausführung der übergebenen Operation 
   */
  private void updateTreePositions(TextSelection selection, TreePosition position, RepeatedViewIndexInfo info,
      ComplexOperation operation)
  {
    // Selection and caret are always taken from the operation's result. The selection and position
    // passed in are overwritten and never read.
    selection = operation.getTextSelection();
    getTextSelectionHandler().setTextSelection(selection);
    if (selection != null)
    {
      selection.setSelectedCells(ElementFinder.findSelectedCells(selection, mDocument));
    }
    mCaret.setPosition(operation.getAfterPosition());
    // The saved repeated-view indexes are applied to the new caret and kept for the pending
    // resolve operation.
    info.restore(mCaret);
    mResolveOperationRepeatedViewIndexInfo = info;
  }

  private void changePartVisibleIf(String visibleIf)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setVisibleIf(visibleIf);
      executeOperation(operation);
    }
  }

  private void changePartForEach(String forEach)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setForEach(forEach);
      executeOperation(operation);
    }
  }

  private void changeResolveLoopOnEdit(Boolean resolveLoopOnEdit)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setResolveLoopOnEdit(resolveLoopOnEdit);
      executeOperation(operation);
    }
  }

  protected void documentClose(Object data)
  {
    GuideContributionInstance onCloseActionLink = null;
    
    if (mUIContributionManager != null) 
    {
      // The queue of run-on-close action links is built on the first close and rebuilt when the
      // close dialog was cancelled. Each call runs at most one link, and the document is closed
      // only after the queue is empty.
      if (mOnCloseActionLinkQueue == null || mUIContributionManager.isActionLinkCloseDialogCanceled())
      {
        mOnCloseActionLinkQueue = new LinkedList<GuideContributionInstance>(mUIContributionManager.getRunOnCloseActionLinkQueue());
        mUIContributionManager.setActionLinkCloseDialogCanceled(false);
      }
      onCloseActionLink = mOnCloseActionLinkQueue.poll();
    }
    
    if (onCloseActionLink != null)
    {
      mLogger.info("Executing runOnClose Action link: "+ onCloseActionLink.getContribution().getTitle());
      
      mUIContributionManager.executeActionLink(onCloseActionLink, true);
    }
    else
    {
      // A forced close skips the save dialog even when there are unsaved changes.
      boolean forced = CloseDocumentParameter.resolveForcedClose(data);
      if (forced || !isDocumentModified())
      {
        // Close "ungeschützt" ausführen:
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, data);
      }
      else
      {
        if (isDocumentModified())
        {
          onUnsavedChangesClose(data);
        }
      }
    }
  }

  /**
   * Wird beim Schließen ausgelöst, wenn das Dokument noch ungespeicherte 
   * Änderungen enthält.
   * 
   * @param data Parameter für den Speichern-Dialog
   */
  protected void onUnsavedChangesClose(Object data)
  {
    showDialog(DialogCode.SAVE, data);
  }

  /**
   * Führt eine Speicherung des Dokuments aus.
   * @param parameter Speicherparameter; bei null wird ein neuer angelegt, 
   * jedes andere Objekt wird als Fehler angezeigt.
   * @param autosave gibt an, ob es sich um eine automatische Speicherung handelt
   */
  protected void saveDocument(Object parameter, boolean autosave)
  {
    // Compared by identity. The EMPTY parameter only marks the document as saved, and no save
    // action is fired.
    if (parameter == SaveDocumentActionParameter.EMPTY)
    {
      onDocumentSaved();
    }
    else
    {
      if (parameter == null)
      {
        // Without a parameter, a new one is built from the current XML content with the autosave
        // and save-anyway-in-conflict settings.
        parameter = new SaveDocumentActionParameter(getDocumentContent());
        if (!mDocument.getRoot().getDocumentDescriptionChanged())
        {
          updateDocumentDescription(mDocument.getRoot().getDocumentDescription());
        }
        ((SaveDocumentActionParameter) parameter).setAutosave(autosave);
        ((SaveDocumentActionParameter) parameter).setAllowSaveAnywayInConflict(mAllowSaveAnywayInConflict);
      }
      if (parameter instanceof SaveDocumentActionParameter)
      {
        if (((SaveDocumentActionParameter) parameter).getContent() == null)
        {
          ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
        }
        updateMetadata();
        // After an explicit save request, the editor does not run validation again when it is
        // attached.
        setRunValidationAfterAttachInEditorUI(false);
        fireDocumentAction(ActionCode.DOCUMENT_SAVE, parameter);
      }
      else
      {
        // Any other parameter must be a Throwable, because the cast fails otherwise.
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
      }
    }
  }

  public void setRunValidationAfterAttachInEditorUI(boolean validateDocumentAfterSave)
  {
    mRunValidationAfterAttachInEditorUI = validateDocumentAfterSave;
  }
  
  public boolean isRunValidationAfterAttachInEditorUI()
  {
    return mRunValidationAfterAttachInEditorUI;
  }
  
  /**
   * Wird nach Ausführen der Speicheraktion aufgerufen.
   */
  protected void onDocumentSaved()
  {
    // Marks the current undo state as saved and records that the document is no longer new.
    mUndoManager.markSaved();
    mDocumentNew = false;
  }

  public String getDocumentContent()
  {
    return ToStringHelper.toXMLString(mDocument.getRoot());
  }

  /**
   * 
   * @param parameter muss eine @SaveDocumentActionParameter-Instanz sein.
   */
  protected void saveDocumentAs(Object parameter) throws OperationFailedException
  {
    if (parameter instanceof SaveDocumentActionParameter)
    {
      if (((SaveDocumentActionParameter) parameter).getContent() == null)
      {
        ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
      }
      
      SaveDocumentActionParameter param = (SaveDocumentActionParameter) parameter;
      // Without a required confirmation, the save is always treated as explicit.
      if (!param.isConfirmRequired())
      {
        param.setExplicitSave(true);
      }
      
      // An explicit save may replace an existing document. Otherwise an existing document is
      // checked first through EXIST_DOCUMENT.
      if (param.isExplicitSave())
      {
        param.setReplaceAllowed(true);
        fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
      }
      else if (param.isConfirmRequired())
      {
        fireDocumentAction(ActionCode.EXIST_DOCUMENT, parameter);
      }
      else
      {
        updateMetadata();
        if (Utils.isEmpty(param.getContent()))
        {
          param.setContent(getDocumentContent());
        }
        fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
      }
    }
    else
    {
      // A parameter that is not a SaveDocumentActionParameter must be a Throwable.
      showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
    }
  }

  /**
   * Aktualisiert den Validierungsstatus des Dokuments.
   */
  private void updateMetadata()
  {
    if (mValidationManager != null)
    {
      mValidationManager.updateValidationState(mDocument.getRoot());
    }
  }
  
  private void changeColumnCount(Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    
    // The before and after events always come in pairs, and the finally block sends the after
    // event even when an operation fails.
    fireBeforeOperationExecute();
    try
    {
      // A missing selection counts like a table selection. In both cases the column count is set
      // directly on the selected containers, unless the caret lies in a container part.
      boolean hasSelection = selection == null || selection.isTableSelection(mDocument);
      boolean inPart = false;
      if (hasSelection)
      {
        AbstractContainer parentContainer = ElementFinder.getParentContainer(getCurrentSpan());
        boolean inParentTreeOf = new TreePosition(parentContainer).isInParentTreeOf(new TreePosition(mCurrentPart));
        // In a container part, the selection is widened to the whole part, from its first span to
        // the end of its last span. The containers are then split instead of being restyled in
        // place.
        if (inParentTreeOf && mCurrentPart instanceof ContainerPart)
        {
          inPart = true;
          
          TreePosition startPosition = new TreePosition(ElementFinder.findFirstSpan(mCurrentPart));
          Span findLastSpan = ElementFinder.findLastSpan(mCurrentPart);
          // The end lies after the last character of the last span, as measured for the current
          // instance.
          TreePosition endPosition = new TreePosition(findLastSpan, findLastSpan.length(getCurrentInstance()));
          selection =  new TextSelection(startPosition, endPosition, true, getCurrentInstance(), getCurrentInstance());
          hasSelection = false;
        }
      }
      if (hasSelection)
      {
        changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
      }
      else
      {
        List<AbstractContainer> containers = mTextSelectionHandler.getSelectedContainers();
        ComplexOperation operation = getElementOperator().splitContainer(selection, containers);
        if (operation != null)
        {
          for (AbstractContainer container : containers)
          {
            Operation op = container.getStyleChangeOperation(mCaret.getPosition(), 
                getElementStyleChangeValue(ActionCode.CHANGE_COLUMN_COUNT, container, data));
            if (op != null)
            {
              // Each style change is executed at once and then added. The whole operation is
              // registered as already executed, so it is not run a second time.
              op.execute(mDocument);
              operation.addOperation(op);
            }
          }
          addExecutedOperation(operation, null);
          if (inPart)
          {
            TreePosition startPosition = operation.getTextSelection().getStartPosition();
            // After splitting a part, the caret moves to the start of the new selection.
            setCaretPosition(startPosition, false);
          }
        }
        else
        {
          // If the containers cannot be split, the column count is changed on them as a plain
          // style change.
          changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
        }
      }
    }
    finally
    {
      fireAfterOperationExecute();
    }
  }

  private <T, X extends PropertyGroup, E extends ContentElement> void changeElementStyle(Class<E> elementClass, 
      ActionCode actionCode, Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);
    for (E element : elements)
    {
      operation.addOperation(element.getStyleChangeOperation(mCaret.getPosition(), 
        getElementStyleChangeValue(actionCode, element, data)));
    }
    // Without a text selection, the unwound operation is executed instead of the wrapper.
    executeOperation(selection == null ? operation.unwind() : operation);
  }

	/**
	 * Maps a style action to the property values it would give the element. Returns NO_CHANGE for
	 * actions not listed here and when the needed context, a laid-out view or a current span, is
	 * missing. The casts of element and data depend on the action.
	 */
	@SuppressWarnings("unchecked")
	private <E extends ContentElement> PropertyValues getElementStyleChangeValue(ActionCode action, E element,
		Object data)
	{
		StyleChangeAction styleAction;
		// case labels are the action ordinals plus one
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[action.ordinal()])
		{
			case 66:
			{
				Font selectionFont = mTextSelectionHandler.getSelectionFont();
				// When the selection reports no font, 12000 is passed as the size so the spacing
				// change still has a reference size.
				styleAction = new LineSpacingStyleChange((Par) element, (UnitValue) data,
					selectionFont == null ? 12000 : selectionFont.getSize());
				break;
			}
			case 73:
			{
				// The tab change is computed against the width of the paragraph's first view.
				// Without a view there is no width, so nothing changes.
				List<ParView> views = (List<ParView>) getElementViews(element);
				if (Utils.isEmpty(views))
				{
					return PropertyValues.NO_CHANGE;
				}
				styleAction = new TabStyleChange((Par) element, (GridActionParameter) data,
					views.get(0).getSize().getX());
				break;
			}
			case 74:
			case 75:
				// These two actions take no paragraph width, so -1 is passed in its place.
				styleAction = new TabStyleChange((Par) element, (GridActionParameter) data, -1);
				break;
			case 76:
			{
				List<ParView> views = (List<ParView>) getElementViews(element);
				if (Utils.isEmpty(views))
				{
					return PropertyValues.NO_CHANGE;
				}
				styleAction = new TabsStyleChange((Par) element, (Tab) data, views.get(0).getSize().getX());
				break;
			}
			case 77:
				styleAction = new TabsStyleChange((Par) element, ((Integer) data).intValue());
				break;
			case 84:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				// In the end-user editor image numbering is not applied. Only the numbering action
				// states are updated from the current paragraph.
				if (data == NumberingType.IMAGE && isEndUserEditor())
				{
					mActionManager.updateNumberingActions(span.getParentContentElement());
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// Level changes target the numbering level of the current span's paragraph, not a
				// level taken from the element itself.
				styleAction = new NumberingLevelSymbolStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), data);
				break;
			}
			case 85:
			{
				Par par = getCurrentSpan().getParentContentElement();
				styleAction = new NumberingLevelImageStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (String) data);
				break;
			}
			case 86:
			case 87:
			case 88:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// The action is passed on so one change class serves all three indent actions.
				styleAction = new NumberingLevelIndentsStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (UnitValue) data, action);
				break;
			}
			case 89:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelPatternStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (Boolean) data);
				break;
			}
			case 90:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelFontFamilyChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), new FontFamily((String) data));
				break;
			}
			case 91:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				UnitValue value = (UnitValue) data;
				// The raw unit value is normalized to a FontSize before the change is built.
				FontSize newValue = FontSize.getNormalizedSize(value);
				par = span.getParentContentElement();
				styleAction = new NumberingLevelFontSizeChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), newValue);
				break;
			}
			case 92:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// The current span's font style is passed as the default for the level's font
				// style.
				FontStyleValue defaultFontStyle = getCurrentSpan().getStyle().getFontStyle();
				styleAction = new NumberingLevelFontStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (FontStyle) data, defaultFontStyle);
				break;
			}
			case 93:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelTextColorChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (Color) data);
				break;
			}
			case 95:
				// Applies to all levels at once, so no current span is needed.
				styleAction = new NumberingIndentsChange(((Numbering) element).getStyle().getLevels(), (Boolean) data);
				break;
			case 99:
				styleAction = new ColumnsDefinitionStyleChange((AbstractSectionContainer) element, (Integer) data);
				break;
			case 101:
			case 102:
				styleAction = new ColumnDefinitionStyleChange((Container) element, (GridActionParameter) data);
				break;
			default:
				styleAction = null;
				break;
		}
		// Also reached by the default branch for every action not handled above.
		if (styleAction == null)
		{
			return PropertyValues.NO_CHANGE;
		}
		return styleAction.evaluateStyle();
	}

	public boolean isActionEnabled(Enum action, Object parameter)
	{
		return mActionManager.isActionEnabled(action, parameter);
	}

	public boolean isEditEnabled()
	{
		return mActionManager.isEditEnabled();
	}

	protected boolean isApplyDataProvisioning()
	{
		return true;
	}

	protected void showExecuteProvisioningButton(boolean show)
	{
		// Visibility and enabled state are always set together, so a hidden button is never left
		// enabled.
		mActionManager.setActionVisibleState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
		mActionManager.setActionEnabledState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
	}

	public void showProperties(Boolean shown)
	{
		// A null argument counts as hidden.
		boolean value = (shown == null) ? false : shown.booleanValue();
		firePropertiesShown(value);
	}

	private void changeTableStyle(TableStyle data)
	{
		TreePosition caretPosition = mCaret.getPosition();
		// Nothing happens when the caret is not inside a table.
		Table table = ElementFinder.getParentElement(caretPosition.resolve(getDocument()), Table.class);
		if ((table != null))
		{
			if (data != null)
			{
				String currentName = table.getStyle().getParentName();
				if ((currentName != null) && currentName.equals(data.getName()))
				{
					// Picking the style the table already references passes null, the value used
					// elsewhere for the none style, so picking it again clears the reference.
					data = null;
				}
			}
			Operation op = ((TableStyle) table.getStyle()).changeReferencedStyle(new TreePosition(table), caretPosition,
				mTextSelectionHandler.getTextSelection(), data, true);
			executeOperation(op);
		}
	}

	private void changeTableHFIncludeAt(TableHeaderFooterDefinition data)
	{
		// The table is taken from the header or footer's parent, not from the caret.
		Operation operation = ((Table) data.getHeaderFooter().getParent()).includeAt(mCaret.getPosition(), data);
		executeOperation(operation);
	}

	private void addTableHeaderFooter(boolean isHeader, int newElementIndex) throws OperationFailedException
	{
		Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
		addTableHeaderFooter(isHeader, table, newElementIndex);
	}

	protected void addTableHeaderFooter(boolean isHeader, Table table, int newElementIndex)
		throws OperationFailedException
	{
		Operation operation;
		if (isHeader)
			operation = table.insertHeader(mCaret.getPosition(), newElementIndex, getCurrentInstance());
		else
			operation = table.insertFooter(mCaret.getPosition(), newElementIndex, getCurrentInstance());
		executeOperation(operation);
	}

	private void removeTableHeaderFooter(TableHeaderFooterDefinition headerFooter) throws OperationFailedException
	{
		Table table = (Table) headerFooter.getHeaderFooter().getParent();
		Operation operation = table.removeTableElement(mCaret.getPosition(), headerFooter.getHeaderFooter(),
			getCurrentInstance());
		executeOperation(operation);
	}

	private void changeTableHeaderFooterRowCount(TableHeaderFooterDefinition data)
	{
		Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
		// Failures are logged as warnings and not rethrown, unlike the add and remove methods for
		// headers and footers.
		try
		{
			Operation operation = table.changeHeaderFooterRowCount(data.getHeaderFooter(), data.getRowsNumber(),
				getCurrentInstance());
			executeOperation(operation);
		} catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
		}
	}

	private void changeParStyle(ParStyle data)
	{
		List<Par> elements = mTextSelectionHandler.getSelectedElements(Par.class);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		// All per-paragraph changes go into one complex operation so they are executed together.
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// The none placeholder is recognized by identity and mapped to null.
		ParStyle value = data == ActionStateManager.PAR_STYLE_NONE ? null : data;
		for (Par p : elements)
		{
			operation.addOperation(((ParStyle) p.getStyle()).changeReferencedStyle(new TreePosition(p),
				mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), value, true));
		}
		executeOperation(operation.unwind());
	}

	/**
	 * Starts from a copy of the current span's properties, so a style set at the caret keeps the
	 * existing formatting. With no current span the builder stays empty.
	 */
	private SpanStyle.Builder getSpanStyleBuilderFromCurrentPosition()
	{
		SpanStyle.Builder builder = SpanStyle.builder();
		Span currentSpan = getCurrentSpan();
		if (currentSpan != null)
		{
			builder.getBuiltInstance().copyProperties((AbstractStyle) currentSpan.getStyle());
		}
		return builder;
	}

	private void changeSpanStyle(SpanStyle styles) throws OperationFailedException
	{
		// With a selection the style is applied at once. Without one, only the parent name on
		// mChangeStyleValue changes and no operation is executed here.
		if (mTextSelectionHandler.isSelected())
			changeSpanStyleOnSelection(styles);
		else
		{
			showCaret(true);
			// The builder is created once and reused. Later calls only replace its parent name.
			if (mChangeStyleValue == null)
				mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
			mChangeStyleValue.setParentName((styles == ActionStateManager.SPAN_STYLE_NONE) ? null : styles.getName());
		}
	}

	/**
	 * Change text style of the current document position or the selected text.
	 * 
	 * @param style The new par style or one of the none style wrapper instances.
	 * @throws OperationFailedException If the changes could not be applied.
	 */
	private void changeTextStyle(ParStyle style) throws OperationFailedException
	{
		// Identity comparison with the shared none value.
		if (ActionStateManager.StyleNoneUIPropertyValue.PAR_STYLE_NONE_VALUE.getPropertyValue() == style)
		{
			changeParStyle(style);
			//in case the style to apply is "none" then the span style should be changed to "none" as well
			changeSpanStyle((SpanStyle) ActionStateManager.StyleNoneUIPropertyValue.SPAN_STYLE_NONE_VALUE.getPropertyValue());
		}
		else if (Utils.isEmpty(style.getName()))//the ui template for none style includes the span style, thus it should also be applied
		{
			// A nameless style only applies its first child span style. The paragraph style is
			// left unchanged.
			Iterable<?> it = style.getChildElementsStyles();
			if (it.iterator().hasNext())
			{
				SpanStyle spanStyle = (SpanStyle) it.iterator().next();
				changeSpanStyle(spanStyle);
			}
		}
		else
		{
			changeParStyle(style);
		}
	}

	/**
	 * Splits the text at the selection borders so styles can be set on whole spans. Listeners get
	 * the before event first and always get the after event, even on failure.
	 */
	private void changeSpanStyleOnSelection(SpanStyle styles) throws OperationFailedException
	{
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = null;
		fireBeforeOperationExecute();
		try
		{
			if (selection.isTableSelection(mDocument))
			{
				// A table selection needs no split. An empty complex operation is executed so the
				// steps below work the same way for both cases.
				operation = new ComplexOperation(false, selection, selection);
				operation.execute(mDocument);
			}
			else
			{
				operation = getElementOperator().splitText(selection);
			}
			selection = operation.getTextSelection();
			List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
			// With no spans selected, the split is undone and the document is reformatted. No
			// change remains and nothing is recorded.
			if (spanList.isEmpty())
			{
				if (!operation.isEmpty())
				{
					operation.undo(mDocument);
					reformatDocument(true, false);
				}
				return;
			}
			SpanStyle value = styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles;
			for (Span s : spanList)
			{
				// A null result means the span needs no change.
				Operation subOperation = ((SpanStyle) s.getStyle()).changeReferencedStyle(s, value, true);
				if (subOperation != null)
				{
					// Each sub-operation runs before it is added. The group is therefore recorded
					// as already executed.
					subOperation.execute(mDocument);
					operation.addOperation(subOperation);
				}
			}
			addExecutedOperation(operation, null);
		} catch (OperationFailedException e)
		{
			// On failure the split and any sub-operations already added are undone before
			// rethrowing.
			if (operation != null)
			{
				operation.undo(mDocument);
			}
			throw e;
		} finally
		{
			fireAfterOperationExecute();
		}
	}

	private void changeNumberingStyle(NumberingStyle style)
	{
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		Operation operation = getElementOperator().changeNumberingStyle(style, pars,
			mTextSelectionHandler.getTextSelection(), mCaret.getPosition());
		executeOperation(operation);
	}

	private void changeNumberingLevel(Object data)
	{
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// True raises the level, false lowers it, and an Integer sets an absolute level. Any other
		// data gives an empty operation.
		if (data instanceof Boolean)
		{
			pars.forEach(par -> operation.addOperation(Boolean.TRUE.equals(data) ? par.increaseNumberingRefLevel() : par
				.decreaseNumberingRefLevel()));
		}
		else if (data instanceof Integer)
		{
			pars.forEach(par -> operation.addOperation(par.changeNumberingRefLevel(((Integer) data).intValue())));
		}
		executeOperation(operation.unwind());
	}

	private void handleTableInsertion(Object data) throws OperationFailedException
	{
		// A null argument only prepares the insertion tool parameter from the current span and
		// view. A model argument performs the insertion.
		if (data == null)
		{
			checkPartResolveOperation();
			TableInsertionToolController.TableInsertParameter parameter = new TableInsertionToolController.TableInsertParameter(
				getCurrentSpan(), mCurrentView, mFormatterFactory.getFontMetricsManager());
			mActionManager.setActionParameter(ActionCode.INSERT_TABLE, parameter);
		}
		else
		{
			insertTable((TableInsertionToolController.Model) data);
		}
	}

	public void handleTableInsertionDialog(Object data) throws OperationFailedException
	{
		checkPartResolveOperation();
		ContainerElement container = ElementFinder.getParentContainerElement(mCaret.getPosition().resolve(mDocument));
		// Used when the container or view cannot be resolved or the computation throws.
		int columnCount = 20;	// set some default
		try
		{
			ParentedView parentedView = mCaret.getViewPosition().resolve(mDocumentView);
			ContainerView containerView = ViewFinder.getParentView(parentedView, ContainerView.class);
			if ((container != null) && (containerView != null))
				columnCount = TableInsertionToolController.columnCount(container, containerView,
					mFormatterFactory.getFontMetricsManager());
		} catch (RuntimeException e)
		{
			// keep the default column count
		}
		// A passed dialog parameter is reused and only its maximum column count is updated.
		// Otherwise a new one is created.
		if ((data != null) && (data instanceof InsertTableDialogParameter))
		{
			((InsertTableDialogParameter) data).setMaxColumnCount(columnCount);
		}
		else
		{
			data = new InsertTableDialogParameter(columnCount);
		}
		showDialog(DialogCode.INSERT_TABLE, data);	// open dialog
	}

	private void handleTableInsertionWithDialog(Object data) throws OperationFailedException
	{
		// Anything that is not a dialog result is ignored.
		if ((data == null) || !(data instanceof InsertTableDialogResult))
			return;
		insertTable((InsertTableDialogResult) data);
	}

	public void insertTable(InsertTableDialogResult data)
	{
		// An explicit target position wins over the caret.
		TreePosition position = data.getTargetPosition()!=null ? data.getTargetPosition() : getCaret().getPosition();
		Operation op = insertTable(data.getRowsNumber(), data.getColsNumber(), data.getHeadersNumber(),
			data.getFootersNumber(), position, data.isWithoutBorders(), data.isWithoutPadding());
		executeOperation(op);
	}

	private void insertTable(TableInsertionToolController.Model model)
	{
		TreePosition position = getCaret().getPosition();
		// The quick tool inserts tables with no headers or footers and with borders and padding.
		// The properties are shown afterwards.
		Operation op = insertTable(model.getSelectedRows(), model.getSelectedCols(), 0, 0, position, false, false);
		executeOperation(op);
		showProperties(true);
	}

	protected void insertTable(int rows, int cols, int headers, int footers, Operation deleteOperation)
		throws OperationFailedException
	{
		// Zero rows or columns is rejected before anything changes.
		if ((rows == 0) || (cols == 0))
			throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
		ComplexOperation operation = new ComplexOperation(false);
		Operation insertOperation = null;
		TreePosition start = mCaret.getPosition();
		AbstractPartInstance currentInstance = getCurrentInstance();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		// When there is a selection and no delete operation was given, the selection is deleted
		// first and the table goes where the deletion leaves the caret.
		if ((deleteOperation == null) && (selection != null))
		{
			deleteOperation = getTextSelectionDeleteOperation();
			// The fallback position is computed before the deletion runs, because it is derived
			// from the current selection.
			TreePosition after = TreePosition.fromPartPosition(new TreePosition(currentInstance.getPart()),
				mTextSelectionHandler.getPositionAfterSelectionDeletion(null), currentInstance);
			start = executeOperationQuietly(deleteOperation);
			// If executing the deletion returns no position, the precomputed one is used.
			if (start == null)
			{
				start = after;
			}
			operation.addOperation(deleteOperation);
			mCaret.setPosition(start);
		}
		insertOperation = insertTable(rows, cols, headers, footers, start, false, false);
		handleInsertionExecution(deleteOperation, insertOperation, selection, false);
	}

    private Operation insertTable(int columns, int rows, int headerRows, int footerRows,
                                  TreePosition boundaryLeftPosition, boolean allowChangePars, boolean keepParagraphProperties) {
        try {
            // Only zero columns or rows are rejected here. The error is shown as a dialog and null
            // is returned, so callers must handle a null operation.
            if (columns == 0 || rows == 0) {
                throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
            }

            Operation op = getElementOperator().insertTable(boundaryLeftPosition, columns,
                    rows, headerRows, footerRows, getCurrentInstance(), allowChangePars, keepParagraphProperties);
            return op;
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }

        return null;
    }

    private void changeDocument(Document selectedDocument) {
        // The document is opened only when the selection manager reports a change of the active
        // document.
        if (mDocumentSelection.setActiveDocument(selectedDocument)) {
            openSelectedDocument(selectedDocument);
        }
    }

    protected boolean openSelectedDocument(Document selectedDocument) {
        boolean opened = false;

        try {
            // Dokument nur öffnen, wenn erzwungen, wenn es sich geändert hat oder eine Validierung aussteht
            if (mForceOpenDocument || (selectedDocument != null && (!selectedDocument.equals(mDocument) || mValidationPending))) {
                opened = true;
                openDocument(selectedDocument);
                // The force flag is cleared only after openDocument succeeds. If it throws, the
                // next call retries the open.
                mForceOpenDocument = false;
            }
        } catch (FormatterException | SerializationException e) {
            mLogger.error("Error by opening selected document." + e.getMessage(), e);
        }
        return opened;
    }

    /**
     * Returns the default name of the file by export of this document.
     *
     * @return The default name of a file.
     */
    protected String getExportDefaultFileName() {
        return null;
    }

    public void documentExport(String[] exportFormats, String basePath, String defaultFileName, String fileName) {
        // A null base path means the current document content is used as the export source.
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentExportContainer container = DocumentExportContainer.fromActionParameter(documentSource, defaultFileName, exportFormats, fileName);

        fireDocumentAction(ActionCode.DOCUMENT_EXPORT, container);
    }

    public void printOnServer(String[] exportFormats, String basePath, String printer) {
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentPrintContainer container = DocumentPrintContainer.fromActionParameter(documentSource, exportFormats, printer);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, container);
    }

    /**
     * Prints the document on server.
     *
     * @param exportFormats The print destinations.
     * @param basePath The document content, or null to use the current document content.
     * @param printer The print parameter.
     * @param actionParam The action parameters.
     */
    public void printOnServer(String[] exportFormats, String basePath, String printer, PrintDocumentActionParameter actionParam) {
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentPrintContainer container = DocumentPrintContainer.fromActionParameter(documentSource, exportFormats, printer);
        // The print container travels inside the action parameters, and the parameters are what
        // gets fired.
        actionParam.setPrintContainer(container);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, actionParam);
    }

    private void handleZoom(String optionValue) {
        // The option text must end in exactly two characters after the number, for example "150 %"
        // becomes 150 and a factor of 1.5. Any other suffix length or a non-numeric prefix throws
        // NumberFormatException. The value is not checked against ZOOM_RANGE.
        mCurrentZoom = Integer.parseInt(optionValue.substring(0, optionValue.length() - 2));
        fireZoomChanged(mCurrentZoom / 100.0);
    }

    private void handleZoom(boolean zoomClose) {
        int zoomFactor = -1;

        for (int i = 0; i < ZOOM_RANGE.length; i++) {
            if (ZOOM_RANGE[i] == mCurrentZoom) {
                zoomFactor = i;
                break;
            }
        }
        // A zoom that is not a step in ZOOM_RANGE, such as 80 set through the option text, resets
        // to 100. In that case the ZOOM_IN and ZOOM_OUT enabled states are left as they were.
        if (zoomFactor == -1) {
            mCurrentZoom = 100;
        } else {
            // zoomClose moves one step up and otherwise one step down, clamped at both ends. For
            // example, 300 stays 300 and ZOOM_IN is disabled; 30 stays 30 and ZOOM_OUT is
            // disabled.
            if (zoomClose) {
                zoomFactor = zoomFactor < ZOOM_RANGE.length - 1 ? zoomFactor + 1 : zoomFactor;
            } else {
                zoomFactor = zoomFactor > 0 ? zoomFactor - 1 : zoomFactor;
            }
            mCurrentZoom = ZOOM_RANGE[zoomFactor];
            mActionManager.setActionEnabledState(ActionCode.ZOOM_OUT, zoomFactor > 0);
            mActionManager.setActionEnabledState(ActionCode.ZOOM_IN, zoomFactor + 1 < ZOOM_RANGE.length);
        }
        mActionManager.updateZoomValue(mCurrentZoom);
        fireZoomChanged(mCurrentZoom / 100.0);
    }

    /**
     * Returns the nearest step. The early break relies on ZOOM_RANGE being ascending, and ties
     * keep the lower step because only a strictly smaller difference wins. For example, 110 gives
     * 100 and 175 gives 150.
     */
    private int getZoomFromRange(int currentZoom) {
        int bestZoom = ZOOM_RANGE[0];
        int lastDifference = Math.abs(currentZoom - bestZoom);
        for (int i = 1; i < ZOOM_RANGE.length; i++) {
            int currentDifference = Math.abs(currentZoom - ZOOM_RANGE[i]);
            if (currentDifference < lastDifference) {
                lastDifference = currentDifference;
                bestZoom = ZOOM_RANGE[i];
            } else {
                break;
            }
        }
        return bestZoom;
    }

    protected void handleCut() {
        executeOperation(getTextSelectionDeleteOperation());
    }

    protected void handlePaste(AbstractClipboardManager.PasteActionParameter parameter) throws OperationFailedException {
        // Wenn ein Bild selektiert ist, nur Anhänge behandeln
        if (mCaret.isImageSelected(mDocument)) {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else if (!Utils.isEmpty(parameter.getImageUri())) {
                handleAttachment(new InsertAttachmentParameter(null, parameter.getImageUri()));
            }
        } else if (!Utils.isEmpty(parameter.getImageUri())) {
            handleImage(parameter.getImageUri());
        } else {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else {
                // Paste text or object content defined by formats
                ComplexOperation operation = new ComplexOperation(false);
                executeOperationQuietly(operation);
                Map<AbstractClipboardManager.ClipboardFormat, Object> data = parameter.getData();
                // Formats are tried in enum declaration order and the first one handleInsertion
                // accepts wins. A failing insertion stops the loop without trying later formats
                // and without reporting the error.
                for (AbstractClipboardManager.ClipboardFormat clipboardFormat : AbstractClipboardManager.ClipboardFormat.values()) {
                    try {
                        // A format absent from the data yields null, which is still passed to
                        // handleInsertion.
                        Object toInsert = data.get(clipboardFormat);
                        // Unwrap content of a par part without processing parameters
                        if (toInsert instanceof ArrayList<?>) {
                            for (Object next : (ArrayList<?>) toInsert) {
                                if (canResolveParPartList(next)) {
                                    ElementList children = ((ParPart) next).getChildren();
                                    if (children instanceof DefaultItemList) {
                                        toInsert = ((DefaultItemList) children).getList();
                                    }
                                }
                            }
                        }
                        boolean handled = handleInsertion(toInsert, operation, false);
                        if (handled) {
                            break;
                        }
                    } catch (OperationFailedException e) {
                        break;
                    }
                }
            }
        }
    }

    private boolean canResolveParPartList(Object toInsert) {
        if (toInsert instanceof ParPart) {
            ParPart parPart = (ParPart) toInsert;
            // It should be only a normal par part without any processing parameters
            if (parPart.getDataDefinition().isEmpty() && parPart.getVisibleIf() == null && parPart.getForEach() == null) {
                return true;
            }
        }
        return false;
    }

    private void handleImage(Object imageMetadata) {
        if (imageMetadata == null) {
            // Dialog zum Auswählen zeigen
            showDialog(DialogCode.INSERT_IMAGE, null);
        } else {
            // Image einfügen
            ImageStyle imageStyle = null;
            Element currentElement = getCurrentElement();

            // Inside a table cell or columns the image fills the container width; elsewhere no
            // image style is set.
            if (ElementFinder.getParentCell(currentElement) != null || ElementFinder.isInColumns(currentElement)) {
                // Default: always set fill container width for tables and columns
                imageStyle = ImageStyle.builder().setFillContainerWidth(true).build();
            }
            // A non-null image argument must be the URI string.
            Image image = Image.builder(null).setUri((String) imageMetadata).setStyle(imageStyle)
                    .build();
            handleInsertion(image);
            showProperties(true);
        }
    }

    private void handleAttachment(Object imageMetadata) throws OperationFailedException {
        // Any pending part resolve operation is checked before the attachment is inserted or the
        // dialog is shown.
        checkPartResolveOperation();
        if (imageMetadata instanceof InsertAttachmentParameter) {
            InsertAttachmentParameter parameter = (InsertAttachmentParameter) imageMetadata;
            AbstractPartInstance instance = getCurrentInstance();
            TreePosition currentPosition = mCaret.getPosition();
            TreePosition position = parameter.getPosition();
            // A page number is used only when no explicit position is given, and a negative number
            // means no page. If the page has no element info, the caret position and current
            // instance are kept.
            if (position == null && parameter.getPageNumber() >= 0) {
                // Bei Seitennummer die Position auf der Seite ermitteln und übergeben
                ElementInfo pageInfo = getElementInfo(mDocumentView.getChild(parameter.getPageNumber()));
                // Wenn gefunden, dann Position der Seite und Instance verwenden für das Einfügen
                if (pageInfo != null) {
                    currentPosition = new TreePosition(pageInfo.getElement());
                    instance = pageInfo.getCurrentInstance();
                }
            }
            insertAttachment(currentPosition, position, parameter.getUri(), instance);
        } else {
            // show the dialog
            showDialog(DialogCode.INSERT_ATTACHMENT, new InsertAttachmentParameter((TreePosition) imageMetadata));
        }
    }

    /**
     * Inserts an attachment by the current position or by an explicitly given (anchor) position.
     *
     * @param currentPosition The current position
     * @param anchorPosition (optional) An explicit position for insert.
     * @param attachmentUri The URI of the attachment.
     * @param instance The current part instance
     * @throws OperationFailedException Thrown by errors
     */
    protected void insertAttachment(TreePosition currentPosition, TreePosition anchorPosition, String attachmentUri,
            AbstractPartInstance instance) throws OperationFailedException {
        Operation op = getElementOperator().insertAttachmentSection(currentPosition, anchorPosition, attachmentUri, instance);
        if (op != null) {
            executeOperation(op, false);
            // jump to image
            TreePosition afterPosition = (op instanceof ComplexOperation) ? ((ComplexOperation) op).getAfterPosition() : op.getPosition();
            mCaret.setPosition(afterPosition == null ? op.getPosition() : afterPosition);
            goToAttachment();
        }
    }

    /**
     * If an image is selected, fires an event to forward the viewer to its page.
     *
     * @see ActionCode#GO_TO_PAGE
     */
    protected void goToAttachment() {
        if (isImageSelected()) {
            ElementViewInfo textViewInfo = mFormatterListener.getViewInfo(mCaret.getPosition().resolve(mDocument));
            if (textViewInfo != null) {
                ViewTreePosition vPos = new ViewTreePosition((ParentedView) textViewInfo.getViews().get(0));
                fireEditorAction(ActionCode.GO_TO_PAGE, vPos.getPosition(0));
            }
        }
    }

    private void handleSymbol(Object symbolInfo) throws OperationFailedException {
        if (symbolInfo == null) {
            // Ask for the symbol to insert
            Font font = ViewPropertiesHandler.getFont(mCurrentView);
            if (font != null) {
                showDialog(DialogCode.INSERT_SYMBOL, new InsertSymbolParameter(font, mFormatterFactory, mRenderer));
            }
        } else {
            if (symbolInfo instanceof InsertSymbolParameter.InsertSymbol) {
                InsertSymbolParameter.InsertSymbol insSymbol = (InsertSymbolParameter.InsertSymbol) symbolInfo;
                if (insSymbol.getFont() != null) {
                    // Check if the font must be switched
                    SpanStyle currentStyle = getCurrentSpan().getStyle();
                    FontFamily currentFont = currentStyle.getFontFamily();
                    FontFamily newFont = insSymbol.getFont().getFamilyType();
                    // Prüfen, ob dieses Symbol eine andere Schriftart benötigt
                    if (newFont != null && !newFont.equals(currentFont)) {
                        // Set a style value to switch font
                        mChangeStyleValue = SpanStyle.builder();
                        mChangeStyleValue.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, newFont);
                    }
                }
                symbolInfo = insSymbol.getSymbol();
            }
            insertCharacter(symbolInfo);
        }
    }

    /**
     * Returns null when there is no caret position, when the position lies outside the instance
     * root, or when the element is not an AbstractElement.
     */
    private ExtensionDef getExtensionDef() {
        TreePosition mPosition = mCaret.getPosition();
        AbstractPartInstance mInstance = getCurrentInstance();
        ExtensionDef mExtensionDef = null;

        if (mPosition != null) {
            try {
                // Resolve the element at the current position
                Element element = mPosition.resolve(mInstance.getRoot());
                if (element instanceof AbstractElement) {
                    mExtensionDef = ((AbstractElement) element).getExtensionDefParent();
                }
            } catch (IndexOutOfBoundsException e) {
                // Position is outside the document
                mExtensionDef = null;
            }
        }
        return mExtensionDef;
    }

    private void handleData(Object dataObj) throws OperationFailedException {
        Span span = getCurrentSpan();
        if (dataObj == null) {
            // Prüfen, ob eine Position im Text sitzt, sonst Dialog nicht anzeigen
            if (span != null) {
                // The document's base context and a handler that ignores exceptions are pushed for
                // computeAll. The finally block pops both, keeping the registry balanced even if
                // computeAll throws.
                ContextRegistry.getInstance().push(BaseContext.class, mDocument.getRoot().getBaseContext());
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, (ContextExceptionHandler) e -> {});
                try {
                    getCurrentInstance().getRootDataContainer().computeAll();
                } finally {
                    ContextRegistry.getInstance().pop(BaseContext.class);
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
                showDialog(DialogCode.INSERT_DATA,
                        new InsertDataParameter(getCurrentInstance(), getExtensionDef(), mPartResolveOperation != null));
            }
        } else {
            // The data object must be a List of String paths; any other type fails at the cast.
            insertDataNodePaths((List<String>) dataObj, ScriptType.DATANODEREF, false);
        }
    }

    protected void insertDataNodePaths(List<String> dataNodePaths, ScriptType scriptType, boolean editable) {
        List<SpanItem> itemList = new ArrayList<SpanItem>();
        int sizei = dataNodePaths.size();

        for(int i = 0; i < sizei; i++) {
            String item = dataNodePaths.get(i);

            // Added blank if more than 1 data tag is inserted
            if(i > 0) {
                itemList.add(Text.builder(null).setText(" ").build());
            }

            // With no script type the path text is parsed by Script.fromString; otherwise it is
            // taken as the expression of the given type.
            Script script = scriptType == null ? Script.fromString(item) : new Script(item, null, scriptType);
            Data data = Data.builder(null).setExpressionScript(script).setEditable(editable).build();
            itemList.add(data);
        }
        handleInsertion(itemList);
    }

    private void handleDataEditing(Object data) {
        if (data instanceof EditDataInitParameter) {
            EditDataInitParameter editParameter = (EditDataInitParameter) data;
            TreePosition dataPosition = editParameter.getPosition();
            AbstractPartInstance currentInstance = editParameter.getCurrentInstance();

            CaretPosition caretPosition = calculateCaretPosition(dataPosition, dataPosition.isInclusive(), currentInstance);
            if (caretPosition != null) {
                // Try to set caret on the given position, if the same data, else try to search the data
                ContentView view = caretPosition.getContentView();
                // Data is compared by identity. If the caret view does not hold this exact data,
                // the line is searched for it.
                if (!(view instanceof SpanDataView) || ((SpanDataView) view).getData() != editParameter.getData()) {
                    view = ViewFinder.findDataView(ViewFinder.getParentLineView(view), editParameter.getData());
                }
                // If the data view is found
                if (view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0)) {
                    caretPosition = new CaretPosition(view, Integer.MIN_VALUE, 0);
                }
                // The caret is set even when no editable data view was found, using the calculated
                // position.
                setCaretPosition(caretPosition, false);
            }

        } else {
            // Anything other than an edit parameter must be an Operation.
            Operation operation = (Operation) data;
            executeDataChangeOperation(operation, null);
        }
    }

    protected void executeDataChangeOperation(Operation operation, Promise.FunctionParam then) {
        // While the executor is busy the operation is queued behind earlier work; otherwise it
        // starts at once. The follow-up function is attached in both cases.
        if (mAsynchExecutor.isBusy()) {
            Promise promise = mAsynchExecutor.addPromise(() -> executeOperationAsynch(operation));
            if (then != null) {
                promise.then(then);
            }
        } else {
            handleAsynchOperation(() -> executeOperationAsynch(operation), then);
        }
    }

    /**
     * Inserts a new paragraph or a break at the current position, unless the document is read only,
     * and applies a pending span style change afterwards.
     *
     * @param breakType (optional) If non-null, a par-break will be inserted at the current position.<br>
     *                  If null, the paragraph will be split at the current position.
     */
    protected void handleNewPar(BreakType breakType) {
        if (!isReadOnly()) {
            // The pending span style is saved here so it can be restored for applySelectedStyles
            // even if the insertion changes the field.
            SpanStyle.Builder changeStyleValues = mChangeStyleValue;
            insertNewPar(breakType);
            // Apply char style after new par
            if (changeStyleValues != null) {
                // Apply new Style after inserting the paragraph
                mChangeStyleValue = changeStyleValues;
                Operation applySelectedStylesOperation = applySelectedStyles(null);
                executeOperation(applySelectedStylesOperation);
                // Update properties in action manager
                mActionManager.updateProperties(changeStyleValues.getBuiltInstance().getLocalPropertyValues(), ActionStateManager.WatchedStyle.SPAN_STYLE);
            }
        }
    }

    /**
     * Inserts a new paragraph or a break at the current position.
     *
     * @param breakType (optional) If non-null, a par-break will be inserted at the current position.
     *                  If null, the paragraph will be split at the current position.
     */
    void insertNewPar(BreakType breakType) {
        Span currentSpan = getCurrentSpan();
        boolean enabled;

        if (currentSpan == null) {
            return;
        }

        // Page breaks are not inserted in static containers
        if (breakType == BreakType.PAGE_FORCED || breakType == BreakType.PAGE) {
            if (ElementFinder.isInStaticContainer(currentSpan)) {
                return;
            }
        }

        // The split state is read once before resolving. It decides whether the caret fallback,
        // part resolving and the split itself run.
        enabled = isActionEnabled(ActionCode.SPLIT_PARAGRAPH, null);

        try {
            // Handle resolves of parts if necessary
            if (isResolvingEnabled()) {
                checkPartResolveOperation();

                if (!mTextSelectionHandler.isSelected()) {
                    // Insert an empty paragraph at the start or end of a model part if needed
                    TreePosition mPosition = mCaret.getPosition();
                    AbstractPartInstance mInstance = getCurrentInstance();
                    TreePosition newPosition = ElementFinder.checkModelStartEndPosition(mPosition, currentSpan, mInstance, mUserRoles);
                    if (newPosition != null && handleNewParElementStartEnd(mPosition, newPosition, mInstance, breakType)) {
                        return;
                    }
                    // If splitting is disabled, try to insert an empty paragraph at the caret
                    if (!enabled && handleNewParElementStartEnd(mCaret.getPosition(), null, getCurrentInstance(), breakType)) {
                        return;
                    }
                }

                // Resolve the parts at the caret position and the text selection
                if (enabled && isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(null,
                            new TreePosition(mCaret.getPosition()), mTextSelectionHandler.getTextSelection(), true);
                }
            }

            if (enabled) {
                try {
                    // Apply auto correction to the last word before the new paragraph
                    if (mCurrentView != null && mPartResolveOperation == null) {
                        Operation autoCorrectionOperation = mAutoCorrection.provideAutoCorrection(mCaret.getPosition(),
                                mDocument, getCurrentInstance(), mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), true);
                        if (autoCorrectionOperation != null) {
                            executeOperation(autoCorrectionOperation, true);
                        }
                    }

                    if (breakType == null) {
                        splitPar();
                    } else {
                        // Insert the requested break
                        insertParBreak(breakType);
                    }
                } finally {
                    // Runs even when the split or break fails, so the resolve operation is always
                    // checked afterwards.
                    checkPartResolveOperation();
                }
            }
        } catch (OperationFailedException e) {
            // A null break type maps to SPLIT_PARAGRAPH and COLUMN maps to INSERT_COLUMN_BREAK.
            // Every other break type is reported as INSERT_PAGE_BREAK.
            ActionCode action = (breakType == null) ?
                    ActionCode.SPLIT_PARAGRAPH : ((breakType == BreakType.COLUMN) ? ActionCode.INSERT_COLUMN_BREAK : ActionCode.INSERT_PAGE_BREAK);
            actionPerformanceFailed(action, breakType, e);
        }
    }

    protected boolean handleNewParElementStartEnd(TreePosition position, TreePosition startEndPosition, AbstractPartInstance instance,
            BreakType breakType) {
        try {
            AbstractOperation operation = (AbstractOperation) getElementOperator().insertEmptyParagraph(position, startEndPosition, breakType, instance);
            if (operation != null) {
                // The operator may return an operation it has already run. That operation is only
                // recorded, not executed a second time.
                if (operation.isExecuted()) {
                    // Operation already executed => only add to stored list
                    TreePosition postionAfter = (operation instanceof ComplexOperation)
                            ? ((ComplexOperation) operation).getAfterPosition() : operation.getPosition();
                    addExecutedOperation(operation, postionAfter);
                    fireAfterOperationExecute();
                } else {
                    // Operation was not executed => execute  operation
                    executeOperation(operation);
                }
                return true;

            }
        } catch (OperationFailedException e) {
            // Failures are logged and false is returned, so insertNewPar continues with its next
            // strategy.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
        return false;
    }

    /*-----------------------------------
        Core Editor Functions
    -----------------------------------*/

    private void insertParBreak(BreakType breakType) throws OperationFailedException {
        Span span = getCurrentSpan();
        // Without a current span no break is inserted.
        if (span != null) {
            Row row = ElementFinder.getTopLevelParentElement(span, Row.class);
            Operation operation;
            if (row == null) {
                // Outside a row a real paragraph break is inserted. Inside a row, the break
                // becomes the row's BREAK_BEFORE style property at the caret.
                operation = getElementOperator().insertParBreak(mCaret.getPosition(), getCurrentInstance(), breakType);
            } else {
                operation = row.changeStyleProperty(mCaret.getPosition(), null, ContentFlowProperties.BREAK_BEFORE, breakType);
            }
            executeOperation(operation);
        }
    }

    /**
     * With a selection, the selection is deleted first and the split runs at the position the
     * delete returns. Both steps are then recorded as a single operation, so one undo reverts them
     * together.
     */
    private void splitPar() throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (selection != null) {
            fireBeforeOperationExecute();
            // The after-execute event fires in every case, including the early return and a failed
            // operation, so listeners always see a matching pair.
            try {
                Operation operation = getTextSelectionDeleteOperation();
                TreePosition position = operation.execute(mDocument);
                Operation splitOperation = getSplitParOperation(position, selection.getStartPositionInstance());
                if (splitOperation == null) {
                    // The split cannot be built at that position, so the delete is reverted to
                    // leave the document as it was. The finally block still fires the
                    // after-execute event.
                    operation.undo(mDocument);
                    return;
                }
                position = splitOperation.execute(mDocument);
                ComplexOperation complexOperation = new ComplexOperation(false, selection, position);
                // The composite inherits the instantiation requirement from the delete step, not
                // from the split.
                complexOperation.setInstantiate(operation.isInstantiationRequired());
                complexOperation.execute(mDocument);
                // Both sub-operations have already been applied above, so they are added only
                // after execute. The composite then carries them as one recorded step.
                complexOperation.addOperation(operation);
                complexOperation.addOperation(splitOperation);
                addExecutedOperation(complexOperation, position);
            } finally {
                fireAfterOperationExecute();
            }
        } else {
            TreePosition position = mCaret.getPosition();
            executeOperation(getSplitParOperation(position, getCurrentInstance()));
        }
    }

    protected Operation getSplitParOperation(TreePosition position, AbstractPartInstance instance) throws OperationFailedException {
        return getElementOperator().splitPar(position, instance);
    }

    /*-----------------------------------
        Callbacks
    -----------------------------------*/

    private void stringFound(Object data) {
        // Any previous selection is cleared first, so a failed search leaves nothing selected.
        // Non-null data must be a ViewTextSelection.
        mTextSelectionHandler.clearTextSelection();
        if (data == null) {
            showDialog(DialogCode.INFO, DialogUIProvider.InfoDialogs.STRING_NOT_FOUND);
        } else {
            mTextSelectionHandler.handleTextSelection((ViewTextSelection) data);
        }
    }

    protected void replace(Operation operation) {
        // A null operation is ignored. Otherwise the operation's resulting selection is turned
        // into view positions and stored as the parameter for the next REPLACE action.
        if (operation != null) {
            executeOperation(operation);
            TextSelection selection = operation.getTextSelection();
            if (selection != null) {
                TreePosition position = selection.getStartPosition();
                CaretPosition start = calculateCaretPosition(position, position.isInclusive(), selection.getStartPositionInstance());
                position = selection.getEndPosition();
                CaretPosition end = calculateCaretPosition(position, position.isInclusive(), selection.getEndPositionInstance());
                mActionManager.setActionParameter(ActionCode.REPLACE, new ViewTextSelection(
                        new ViewTreePosition(start.getContentView(), start.getOffset()),
                        new ViewTreePosition(end.getContentView(), end.getOffset()), true));
            }
        }
    }

    protected void replaceAll(Operation operation) {
        executeOperation(operation);
    }

    /*-----------------------------------
        Action Handling
    -----------------------------------*/

    protected void onSingleKeyActionPerformed(int keyCode, ViewTreePosition prevPosition, boolean isPrevPositionEditable) {}

    protected void onShortcutActionPerformed(Enum action, Object data, ViewTreePosition prevPosition,
                                             boolean isPrevPositionEditable) {}

    private void goToDocumentStart() {
        ViewTreePosition viewTreePosition = getContentStart(mCaret.getViewPosition());
        if (viewTreePosition != null) {
            setCaretPosition(calculateCaretPosition(viewTreePosition), false);
        }
    }

    ViewTreePosition getContentStart(ViewTreePosition position) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView firstView;
        // Inside a repeated container, document start means the start of that container. Elsewhere
        // it means the first content in the region named by the container's parent.
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            String regionName = ViewPropertiesHandler.getName(container.getParent());
            firstView = ViewFinder.findFirstViewInRegion(regionName, mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
        } else {
            firstView = ViewFinder.findFirstView(container, ContentView.class);
        }
        // The reading-direction start offset keeps this correct for right-to-left text. The result
        // is null when the area has no content view.
        return firstView != null ? new ViewTreePosition(firstView, firstView.getReadingDirectionStartOffset()) : null;
    }

    private void goToDocumentEnd() {
        ViewTreePosition viewTreePosition = getContentEnd(mCaret.getViewPosition(), false);
        if (viewTreePosition != null) {
            setCaretPosition(calculateCaretPosition(viewTreePosition), false);
        }
    }

    ViewTreePosition getContentEnd(ViewTreePosition position, boolean regionLimit) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView lastView;
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            // The region limit applies only outside repeated containers. Without it, the end is
            // the last main-content view of the whole document.
            if (regionLimit) {
                String regionName = ViewPropertiesHandler.getName(container.getParent());
                lastView = ViewFinder.findLastViewInRegion(regionName, mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            } else {
                lastView = ViewFinder.findLastView(mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            }
        } else {
            lastView = ViewFinder.findLastView(container, ContentView.class);
        }
        return lastView != null ? new ViewTreePosition(lastView, lastView.getReadingDirectionEndOffset()) : null;
    }

    /*-----------------------------------
        Navigation
    -----------------------------------*/

    void goToNextChar(boolean next) {
        goToNextChar(next, false);
    }

    void goToNextChar(boolean next, boolean ignoreHeadersFooters) {
        ViewTreePosition caretViewPosition = getCaret().getViewPosition();
        // If image is selected, in case of inline object select and move to next char, move caret out of this view
        if (isImageSelected()) {
            ContentView view = caretViewPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                setCaretPosition(CaretPosition.fromInlineObject(view, next ? 1 : 0), false);
                return;
            }
        }
        // Find text position
        ViewTreePosition position = getNextTextPosition(caretViewPosition, next, ignoreHeadersFooters);
        if (position != null) {
            // Stepping over an image selects the image instead of jumping past it. This check is
            // skipped when an image is already selected, so the next step can leave it.
            if (!isImageSelected()) {
                ImageView image = ViewFinder.getSkippedImage(caretViewPosition, position, mCurrentView, next);
                if (image != null) {
                    handleImagePosition(image, true);
                    return;
                }
            }
            ViewTreePosition skipDisabledInput = skipDisabledInput(position, next);
            CaretPosition calculateCaretPosition = calculateCaretPosition(skipDisabledInput);
            setCaretPosition(calculateCaretPosition, false);
            // Field focus is compared against the original target position, not the one adjusted
            // for disabled input.
            handleInlineFieldFocus(position, caretViewPosition);
        } else {
            // End reached, try next or prev line
            ParentedView nextView = ViewFinder.findNextLineElement(caretViewPosition.resolve(mDocumentView), next ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, false, evaluateInitialCaretOffset(), VisitorTarget.BOTH);
            if (nextView instanceof ImageView) {
                handleImagePosition((ImageView) nextView, true);
            }
        }
    }

    protected void handleInlineFieldFocus(ViewTreePosition position, ViewTreePosition prevPosition) {}

    private void goToNextWord(boolean next) {
        goToNextWord(getNextWordPosition(mCaret.getViewPosition(), next), next);
    }

    void goToNextWord(ViewTreePosition nextPosition, boolean next) {
        if (nextPosition != null) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                ParentedView original = ((InlineObjectView) view).getOriginalView();
                // An inline image is selected when the word step lands just past it, which is
                // offset 1 forward or 0 backward. Any other offset places the caret inside the
                // inline object.
                if (original instanceof ImageView &&
                        (next && nextPosition.getOffset() == 1 || !next && nextPosition.getOffset() == 0)) {
                    handleImagePosition((ImageView) original, true);
                } else {
                    setCaretPosition(CaretPosition.fromInlineObject(view, nextPosition.getOffset()), false);
                }
                return;
            }
            ImageView image = ViewFinder.getSkippedImage(getCaret().getViewPosition(), nextPosition, mCurrentView, next);
            if (image != null) {
                handleImagePosition(image, true);
                return;
            }
            setCaretPosition(calculateCaretPosition(skipDisabledInput(nextPosition, next)), false);
        } else {
            // Without a word boundary the move falls back to a single character step.
            goToNextChar(next);
        }
    }

    private ViewTreePosition skipDisabledInput(ViewTreePosition position, boolean next) {
        // Only the extreme offsets are checked; any other offset passes through unchanged. If the
        // part forbids input for the current roles, the caret goes to offset 1 moving forward or 0
        // moving backward.
        if (position.getOffset() == Integer.MIN_VALUE || position.getOffset() == Integer.MAX_VALUE) {
            ElementInfo info = getElementInfo(position.resolve(mDocumentView));
            if (info != null && !isInputAllowed(info.getElement())) {
                position = new ViewTreePosition(position.getPositions(), next ? 1 : 0);
            }
        }
        return position;
    }

    protected boolean isInputAllowed(TreePosition position) {
        return isInputAllowed(position.resolve(mDocument));
    }

    protected boolean isInputAllowed(Element e) {
        // Permission is decided by the enclosing part and the controller's current user roles.
        return ElementFinder.getParentPart(e).isAllowed(getUserRoles(), PartOperation.INPUT);
    }

    ViewTreePosition getNextParagraphStartPosition(ViewTreePosition position, boolean next, boolean includingImages) {
        ViewTreePosition nextPosition = getNextParagraphPosition(position, next, includingImages);
        if (nextPosition == null) {
            return null;
        }
        // Here we check whether the currently resolved position is the correct next paragraph start position
        /* Condition 1: If we jump from the last line of a paragraph to the next paragraph (= paragraph view changes),
                        we must move to the first view of next paragraph. */
        if (next) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view == null) {
                // No view -> something went wrong here
                return nextPosition;
            }
            ParView currentPar = ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class);
            ParView nextPar = ViewFinder.getParentView(view, ParView.class);
            // The paragraph changed within the same top-level element, so the caret goes to the
            // first non-formatter content of the new paragraph. Otherwise the next navigable
            // paragraph after it is used, and an image there is returned directly.
            if (currentPar != nextPar && position.getPosition(0) == nextPosition.getPosition(0)) {
                view = ViewFinder.skipFormatterBasedContent(ViewFinder.findFirstView(nextPar, ContentView.class));
                if (view != null) {
                    return new ViewTreePosition(view);
                }
            } else {
                ParentedView nextView = ViewFinder.findNextParNavigationView(nextPar, true, includingImages);
                if (nextView != null) {
                    if (nextView instanceof ImageView) {
                        return new ViewTreePosition(nextView);
                    }
                    view = ViewFinder.skipFormatterBasedContent(ViewFinder.findFirstView(nextView, ContentView.class));
                    if (view != null) {
                        return new ViewTreePosition(view);
                    }
                }
            }
        }
        return nextPosition;
    }

    protected boolean goToNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphStartPosition(mCaret.getViewPosition(), next, true);
        if (nextPosition != null) {
            ParentedView view = nextPosition.resolve(mDocumentView);
            // A block image, which has no parent line view, is selected rather than receiving the
            // caret.
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) == null) {
                handleImagePosition((ImageView) view, true);
            } else {
                setCaretPosition(calculateCaretPosition(nextPosition), false);
            }
            return true;
        }
        return false;
    }

    protected void goToNextCell(boolean next) {
        ViewTreePosition nextPosition = getNextCellPosition(mCaret.getViewPosition(), next);
        // Cells that yield no caret position are skipped until one does or no cell is left.
        while (nextPosition != null) {
            CaretPosition position = calculateCaretPosition(nextPosition);
            if (position != null) {
                setCaretPosition(position, false);
                return;
            }
            nextPosition = getNextCellPosition(nextPosition, next);
        }
    }

    private void goToNextEditable(boolean next) {
        // The span item id is set on the caret position before searching, because the finder needs
        // it to tell apart views of the same span.
        TreePosition position = mCaret.getPosition();
        // Ensure Span item id is set (required for finding position)
        CaretPosition calculateCaretPosition = calculateCaretPosition(getCaretViewPosition());
        if (calculateCaretPosition != null) {
            position.setSpanItemId(calculateCaretPosition.getContentView().getSpanItemId());
        }
        EditableElementFinder.NextEditableResult findNext = new EditableElementFinder().findNext(mDocument.getRoot(), position,
                getCurrentInstance(), next, mCaret.isHidden(), mUserRoles);
        goToNextEditable(findNext);
    }

    protected void goToNextEditable(TreePosition nextPosition) {
        goToNextEditable(nextPosition, getCurrentInstance());
    }

    protected void goToNextEditable(EditableElementFinder.NextEditableResult nextElementResult) {
        goToNextEditable(nextElementResult.getTreePosition(), nextElementResult.getInstance());
    }

    protected void goToNextEditable(TreePosition nextPosition, AbstractPartInstance instance) {
        // Once the caret has been placed, inclusive positions (data elements and images) fire
        // EDIT_DATA. Non-inclusive ones are part starts and move the caret into the element. A
        // null position does nothing.
        if (nextPosition != null) {
            // If data, set caret to before data element / image
            if (nextPosition.isInclusive()) {
                if (nextPosition.getOffset() == 0) {
                    SpanInfo info = resolveSpanInfo(nextPosition);
                    if (info != null) {
                        // Without a part instance, the first repeated instance (index 0) is used.
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset());
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                    setCaretPosition(nextPosition, false);
                } else {
                    // Use position before object (if possible)
                    Element resolved = nextPosition.resolve(mDocument);
                    // A non-zero offset points past the object, so the view is looked up at offset
                    // - 1 to place the caret before it.
                    SpanInfo info = resolveSpanInfo(new TreePosition(resolved));
                    if (info != null) {
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset() - 1);
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                }
                // If data - fire action if editable
                fireEditorAction(ActionCode.EDIT_DATA, null);
            } // If modifiable element (new part start), evaluate and go into it
            else {
                Element element = nextPosition.resolve(mDocument);
                Integer spanItemId = nextPosition.getSpanItemId();
                if (spanItemId != null) {
                    int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                    // A non-null span item id means the resolved element must be a Span. Only the
                    // view carrying that id is used; if none matches, the caret does not move.
                    List<ParentedView> spanViews = getSpanViews((Span) element, instanceIndex);
                    for (ParentedView parentedView : spanViews) {
                        if (parentedView instanceof ContentView) {
                            int viewSpanItemId = ((ContentView) parentedView).getSpanItemId();
                            if (viewSpanItemId == spanItemId) {
                                // The hidden state is saved so it can be restored after
                                // checkModelSelected. For a data view in the end-user editor, the
                                // caret is shown while the position resolves and the state it had
                                // afterwards is kept.
                                boolean isCaretHidden = getCaret().isHidden();
                                fireEditorAction(ActionCode.STOP_DATA_EDIT, null);
                                if (isEndUserEditor() && parentedView instanceof SpanDataView) {
                                    resolveCaretPosition(nextPosition, element,
                                            new CaretPosition((ContentView) parentedView, Integer.MIN_VALUE, 0),
                                            false, true);
                                    isCaretHidden = getCaret().isHidden();
                                    getCaret().setHidden(false);
                                }
                                checkModelSelected(true);
                                getCaret().setHidden(isCaretHidden);
                                return;
                            }
                        }
                    }
                } else {
                    // Move caret before element span
                    setCaretPosition(new TreePosition(element, nextPosition.getOffset()), false);
                }
            }
        }
    }

    protected boolean goToNextModel(boolean next) {
        // Evaluate current selected model
        ModelSelectionParameter modelParameter = getModelSelectionParameter(mCaret.getPosition(), false);
        // If caret is located "on" model but not at model start and navigate backward position before model
        if (!next && modelParameter != null) {
            TreePosition start = ElementFinder.getVisibleContentStartEnd(modelParameter.getSelectedElement(), true)[0];
            if (start != null && !mCaret.getPosition().equals(start)) {
                setCaretPosition(start, false);
                return true;
            }
        }
        // Evaluate models
        List<AbstractPart> models = ElementFinder.getModels(mDocument, true);
        if (modelParameter != null) {
            // The current model is never a candidate. The list from getModels must be mutable,
            // since candidates are removed from it.
            models.remove(modelParameter.getSelectedElement());
        }
        if (!models.isEmpty()) {
            ContainerElement container = ElementFinder.getTopLevelContainer(mCaret.getPosition().resolve(mDocument));
            if (container != null) {
                // 1. Try to select model of current container
                List<AbstractPart> filtered = models.stream()
                        .filter(model -> container == ElementFinder.getTopLevelContainer(model))
                        .collect(Collectors.toList());
                AbstractPart model = getNextModelFromContainer(mCaret.getPosition(), modelParameter, filtered, next);
                if (model != null) {
                    setCaretPosition(ElementFinder.getVisibleContentStartEnd(model, true)[0], false);
                    return true;
                } else {
                    // Candidates of a tier that found nothing are removed, so the wider section
                    // and document searches never revisit them.
                    models.removeAll(filtered);
                }
                // 2. Try to select model of current section
                Section section = ElementFinder.getParentElement(container, Section.class);
                filtered = models.stream().filter(m -> section == ElementFinder.getParentElement(m, Section.class))
                        .collect(Collectors.toList());
                ModelSelectionParameter parameter = getNextModelFromSection(mCaret.getPosition(), modelParameter, filtered, next);
                if (parameter != null) {
                    setModelStartPosition(parameter);
                    return true;
                } else {
                    models.removeAll(filtered);
                }
            }
            // 3. Select model of document
            ModelSelectionParameter parameter = getNextModelFromDocument(mCaret.getPosition(), models, next);
            if (parameter != null) {
                setModelStartPosition(parameter);
                return true;
            }
        }
        return false;
    }

    private AbstractPart getNextModelFromContainer(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
        if (!next) {
            // Backward search reverses the list in place, so the first hit is the nearest
            // preceding model.
            Collections.reverse(models);
        }
        for (AbstractPart model : models) {
            TreePosition modelPosition = new TreePosition(model);
            int comparision = modelPosition.compareTo(position);
            // Only models strictly after (forward) or strictly before (backward) the position
            // qualify.
            if (next && comparision > 0 || !next && comparision < 0) {
                ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
                // The model must have views and must itself be the element selected at its own
                // position. It must also not start where the current model starts.
                if (parameter != null && !Utils.isEmpty(parameter.getViews()) &&
                        model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
                    return model;
                }
            }
        }
        return null;
    }

    private ModelSelectionParameter getNextModelFromSection(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
        // Without a current model, the region is taken from the current view. A region without a
        // name counts as "Body".
        RegionView region = current == null ? ViewFinder.getParentView(mCurrentView, RegionView.class) : current.resolveCurrentRegion(mCurrentView, next);
        String regionName = Utils.stringValue(ViewPropertiesHandler.getName(region), "Body");
        if (!next) {
            Collections.reverse(models);
        }
        List<ModelSelectionParameter> differentRegion = new ArrayList<>();
        for (AbstractPart model : models) {
            TreePosition modelPosition = new TreePosition(model);
            ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
            if (parameter != null && !Utils.isEmpty(parameter.getViews()) &&
                    model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
                RegionView r = ViewFinder.getParentView((ParentedView) parameter.getViews().get(0), RegionView.class);
                String name = Utils.stringValue(ViewPropertiesHandler.getName(r), "Body");
                // Models in the same region must lie on the requested side of the position. Models
                // in other regions are collected in search order as a fallback for headers and
                // footers.
                if (regionName.equals(name)) {
                    int comparision = modelPosition.compareTo(position);
                    if (next && comparision > 0 || !next && comparision < 0) {
                        return parameter;
                    }
                } else {
                    differentRegion.add(parameter);
                }
            }
        }
        // If no model has been found, try to find model in different region (headers / footers)
        return getModelFromDifferentRegion(region, differentRegion, next);
    }

    /**
     * Finds a candidate in a later region of the same page, falling back to the following pages.
     * An empty candidate list yields null.
     */
    private ModelSelectionParameter getModelFromDifferentRegion(RegionView region, List<ModelSelectionParameter> differentRegion, boolean next) {
        if (!differentRegion.isEmpty()) {
            PageView page = (PageView) region.getParent();

            List<RegionView> regions = page.getRegions();
            // Regions are ordered for the direction of travel, so a higher index lies further
            // along it.
            regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));

            int regionIndex = regions.indexOf(region);
            // The last region in that order has no successor on this page.
            if (regionIndex < regions.size() - 1) {
                List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, region);
                if (!parameters.isEmpty()) {
                    return parameters.get(0);
                }
            }

            return getModelFromNextPage(page, differentRegion, next);
        }
        return null;
    }

    /**
     * Searches the pages before or after the given one for a region holding a candidate, never
     * leaving the current section. Going back from a page whose section page number is 1 finds
     * nothing, since that page starts its section.
     */
    private ModelSelectionParameter getModelFromNextPage(PageView page, List<ModelSelectionParameter> differentRegion, boolean next) {
        if (!next && ViewPropertiesHandler.getSectionPageNumber(page) == 1) {
            return null;
        }

        int inc = next ? 1 : -1;
        DocumentView document = (DocumentView) page.getParent();
        for (int i = document.getChildIndex(page) + inc; i >= 0 && i < document.getChildCount(); i += inc) {
            page = document.getChild(i);
            int sectionPageNumber = ViewPropertiesHandler.getSectionPageNumber(page);

            // Going forward, a first section page belongs to the next section, so the search stops
            // before looking at it.
            if (next && sectionPageNumber == 1) {
                return null;
            }

            List<RegionView> regions = page.getRegions();
            regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));

            // With no current region on another page, every sorted region qualifies, and the first
            // match in sort order wins.
            List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, null);
            if (!parameters.isEmpty()) {
                return parameters.get(0);
            }

            // Going backward, the first page of the section is still searched, and the walk ends
            // there.
            if (!next && sectionPageNumber == 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * With a single view, the caret goes to that view's first editable view: a content view at
     * offset 0, or an image. Otherwise, or when that view is neither, it goes to the start of the
     * selected element's visible content.
     */
    private void setModelStartPosition(ModelSelectionParameter parameter) {
        if (parameter.getViews().size() == 1) {
            EditableView editable = ViewFinder.findFirstEditableView((ParentedView) parameter.getViews().get(0));
            if (editable instanceof ContentView) {
                setCaretPosition(new CaretPosition((ContentView) editable, 0, 0), false);
                return;
            } else if (editable instanceof ImageView) {
                handleImagePosition((ImageView) editable, true);
                return;
            }
        }
        setCaretPosition(ElementFinder.getVisibleContentStartEnd(parameter.getSelectedElement(), true)[0], false);
    }

    /**
     * From the models strictly after or before the position, picks the nearest one that has views.
     * The choice is limited to the section of the first usable model. Returns null when no model
     * qualifies.
     */
    private ModelSelectionParameter getNextModelFromDocument(TreePosition position,
                                                             List<AbstractPart> models,
                                                             boolean next) {
        List<AbstractPart> filtered = models.stream()
                .filter(next
                    ? (model -> position.compareTo(new TreePosition(model)) < 0)
                    : model -> position.compareTo(new TreePosition(model)) > 0)
                .collect(Collectors.toCollection(ArrayList::new));

        // The filter keeps list order, so reversing it makes a backward scan start from the end of
        // the list.
        if (!next) {
            Collections.reverse(filtered);
        }

        ModelSelectionParameter parameter = null;
        Section section = null;
        ViewFinder.RegionViewVerticalPositionComparator comparator = new ViewFinder.RegionViewVerticalPositionComparator(next);
        for (AbstractPart m : filtered) {
            ModelSelectionParameter param = getModelSelectionParameter(new TreePosition(m), false);
            // A model without views, or whose parameter resolves to some other element, cannot be
            // jumped to.
            if (param == null || Utils.isEmpty(param.getViews()) || m != param.getSelectedElement()) {
                continue;
            }

            if (parameter == null) {
                parameter = param;
                section = ElementFinder.getParentElement(parameter.getSelectedElement(), Section.class);
            } else {
                // Candidates are compared only within one section, and the first model from
                // another section ends the scan.
                if (section != ElementFinder.getParentElement(param.getSelectedElement(), Section.class)) {
                    break;
                }

                // The edge view in the direction of travel decides the region: the first view
                // going forward, the last going backward.
                ParentedView view1 = (ParentedView) parameter.getViews().get(next ? 0 : parameter.getViews().size() - 1);
                ParentedView view2 = (ParentedView) param.getViews().get(next ? 0 : param.getViews().size() - 1);
                // A positive comparison means the candidate's region comes first in the direction
                // of travel, so it replaces the current choice.
                if (comparator.compare(ViewFinder.getParentView(view1, RegionView.class),
                                       ViewFinder.getParentView(view2, RegionView.class)) > 0) {
                    parameter = param;
                }
            }
        }
        return parameter == null ? null : parameter.getNextPageStart(next);
    }

    /**
     * Moves to the first editable view of the next or previous region that has one, skipping
     * regions without editable views. Returns false when no such region exists.
     */
    protected boolean goToNextRegion(boolean next) {
        ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);

        // Going back, the caret first returns to the start of its own region. Only when it is
        // already there does it move to the previous region.
        if (!next) {
            RegionView region = ViewFinder.getParentView(current, RegionView.class);
            EditableView first = ViewFinder.findFirstEditableView(region);
            if (first != null && !mCaret.getViewPosition().equals(new ViewTreePosition((ParentedView) first))) {
                goToEditableView(first);
                return true;
            }
        }

        RegionView region = ViewFinder.findNextRegionView(current, next);
        if (region != null) {
            do {
                EditableView view = ViewFinder.findFirstEditableView(region);
                if (view != null) {
                    goToEditableView(view);
                    return true;
                } else {
                    region = ViewFinder.findNextRegionView(region, next);
                }
            } while (region != null);
        }
        return false;
    }

    private void goToEditableView(EditableView view) {
        if (view instanceof ImageView) {
            handleImagePosition((ImageView) view, true);
        } else if (view instanceof ContentView) {
            setCaretPosition(new CaretPosition((ContentView) view, 0, 0), false);
        }
    }

    /**
     * Backward navigation first tries the start of the current section. After any jump, GO_TO_PAGE
     * is fired with the target page's index.
     */
    protected boolean goToNextSection(boolean next) {
        if (!next && goToCurrentSectionStart()) {
            return true;
        }

        EditableView view = ViewFinder.getNextSectionEditableView(mCaret.getViewPosition().getPosition(0), next, mDocumentView);
        if (view != null) {
            goToEditableView(view);
            PageView page = ViewFinder.getParentView((ParentedView) view, PageView.class);
            fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
            return true;
        }
        return false;
    }

    private boolean goToCurrentSectionStart() {
        List<PageView> pages = ViewFinder.getSectionPages(mCaret.getViewPosition().getPosition(0), mDocumentView);
        EditableView view = ViewFinder.findFirstEditableView(pages);

        // Only a caret strictly after the section's first editable view moves. At that view this
        // returns false, and the previous section is searched instead.
        if (mCaret.getViewPosition().compareTo(new ViewTreePosition((ParentedView) view)) > 0) {
            goToEditableView(view);
            return true;
        }

        return false;
    }

    protected boolean goToNextDifference(ViewTreePosition position, boolean next) {
        ParentedView view = DOMDifferenceViewFinder.findNextDifference(position, position.resolve(mDocumentView), next);
        // Only a content-view difference moves the caret, to offset 0; any other result leaves it
        // unchanged and returns false.
        if (view instanceof ContentView) {
            setCaretPosition((ContentView) view, 0);
            return true;
        }
        return false;
    }

    /**
     * Deletes up to the next word boundary, skipping field markers and foreign labels as word
     * selection does. Without a boundary it falls back to handleDeletion.
     */
    void deleteNextWord(boolean next) {
        ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
        position = skipFieldLabelPosition(position, next, true);

        if (position != null) {
            ViewTextSelection selection = ViewTextSelection.create(mCaret.getViewPosition(), position, next);

            // An empty range deletes nothing.
            if (!selection.getStartPosition().equals(selection.getEndPosition())) {
                TextSelection sel = calculateTextSelection(selection);
                // One delete operation is used only when both ends share a parent element. A range
                // across elements goes through handleDeletion.
                if (sel.getStartPosition().resolveParent(mDocument) == sel.getEndPosition().resolveParent(mDocument)) {
                    executeOperation(getTextDeleteOperation(sel));
                } else {
                    handleDeletion(!next);
                }
            }
        } else {
            handleDeletion(!next);
        }
    }

    public void selectEntireDocument() {
        ViewTreePosition current = mCaret.getViewPosition();

        ViewTreePosition contentStart = getContentStart(current);
        ViewTreePosition contentEnd = getContentEnd(current, true);

        if (contentStart != null && contentEnd != null) {
            // The earlier selection is dropped so the new one cannot extend it.
            mTextSelectionHandler.clearTextSelection();
            mTextSelectionHandler.handleTextSelection(new ViewTextSelection(contentStart, contentEnd, true));

            // If the forward range selected nothing, the same bounds are tried again with the flag
            // false.
            if (!mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.handleTextSelection(new ViewTextSelection(getContentStart(current), getContentEnd(current, true), false));
            }
        }
    }

    private void selectBeginOfDocument() {
        ViewTreePosition start = getContentStart(mCaret.getViewPosition());
        if (start != null) {
            ViewTextSelection selection = new ViewTextSelection(start, mCaret.getViewPosition(), false);

            // An existing selection is extended to the new end instead of being replaced by one
            // starting at the caret.
            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(start));
            } else {
                mTextSelectionHandler.handleTextSelection(selection);
            }
        }
    }

    private void selectRestOfDocument() {
        ViewTreePosition end = getContentEnd(mCaret.getViewPosition(), true);
        if (end != null) {
            ViewTextSelection selection = new ViewTextSelection(mCaret.getViewPosition(), end, true);

            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(end));
            } else {
                mTextSelectionHandler.handleTextSelection(selection);
            }
        }
    }

    private void selectBeginOfLine() {
        LineView line = getCurrentLine();
        if (line != null) {
            ContentView view = getLineStart(line);
            if (view != null) {
                // Offsets here are horizontal points inside the view. A right-to-left view starts
                // the line at its far edge, hence Integer.MAX_VALUE instead of 0.
                CaretPosition start = calculateCaretPosition(view, view.isRtl() ? Integer.MAX_VALUE : 0);
                TextSelection selection = new TextSelection(calculateTreePosition(start), mCaret.getPosition(), false, getPartInstance(view), getCurrentInstance());

                if (mTextSelectionHandler.isSelected()) {
                    mTextSelectionHandler.continueInTextSelection(start);
                } else {
                    mTextSelectionHandler.handleTextSelection(selection, start);
                }
            }
        }
    }

    /**
     * Right-to-left lines swap the first and last content views, and getLineEnd mirrors this.
     */
    ContentView getLineStart(LineView line) {
        return line.isRtl() ? getLastContentView(line) : getFirstContentView(line);
    }

    /**
     * Returns the first child that has element info and is a content view. An inline image box
     * ends the search with its leaf child or its inline object view, even if that is null. Other
     * image boxes are skipped.
     */
    private ContentView getFirstContentView(LineView line) {
        for (int i = 0; i < line.getChildCount(); i++) {
            ParentedView view = line.getChild(i);
            if (getElementInfo(view) != null && view instanceof ContentView) {
                return (ContentView) view;
            } else if (view instanceof ImageBoxView) {
                if (((ImageBoxView) view).isInlineImage()) {
                    view = ((ImageBoxView) view).getLeafChild();
                    return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
                }
            }
        }
        return null;
    }

    private void selectRestOfLine() {
        LineView line = getCurrentLine();
        if (line != null) {
            ContentView view = getLineEnd(line);
            if (view != null) {
                // Hyphen views and right-to-left views are targeted at offset 0 rather than at
                // their far edge.
                int offsetPT = (view.isHyphenView() || view.isRtl()) ? 0 : Integer.MAX_VALUE;
                CaretPosition end = calculateCaretPosition(view, offsetPT);
                TextSelection selection = new TextSelection(mCaret.getPosition(), calculateTreePosition(end), true, getCurrentInstance(), getPartInstance(view));

                if (mTextSelectionHandler.isSelected()) {
                    mTextSelectionHandler.continueInTextSelection(end);
                } else {
                    mTextSelectionHandler.handleTextSelection(selection, end);
                }
            }
        }
    }

    ContentView getLineEnd(LineView line) {
        return line.isRtl() ? getFirstContentView(line) : getLastContentView(line);
    }

    /**
     * Same rules as getFirstContentView, scanning from the last child.
     */
    private ContentView getLastContentView(LineView line) {
        for (int i = line.getChildCount() - 1; i >= 0; i--) {
            ParentedView view = line.getChild(i);
            if (getElementInfo(view) != null && view instanceof ContentView) {
                return (ContentView) view;
            } else if (view instanceof ImageBoxView) {
                if (((ImageBoxView) view).isInlineImage()) {
                    view = ((ImageBoxView) view).getLeafChild();
                    return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
                }
            }
        }
        return null;
    }

    /**
     * Extends the selection one line up or down at the horizontal offset from
     * evaluateInitialCaretOffset, or one cell when a table is selected.
     */
    private void selectNextLine(boolean down) {
        ContentView view = null;
        int offsetPT = evaluateInitialCaretOffset();

        if (mTextSelectionHandler.isTableSelected()) {
            CellView nextCell = ViewFinder.findNextCellView(mCurrentView, down, true, offsetPT);
            // Only a cell of the same table is accepted. Otherwise view stays null and nothing
            // changes.
            if (nextCell != null && getElementInfo(ViewFinder.getParentTableView(mCurrentView)).equals(getElementInfo(ViewFinder.getParentTableView(nextCell)))) {
                view = ViewFinder.findContentView(nextCell, 0, 0, true);
                
                Table.TablePosition position = mCaret.getTablePosition();
                // The caret's table position keeps step with the cell move: same column, row plus
                // or minus one.
                mCaret.setTablePosition(Table.TablePosition.from(
                    position, position.getColumn(), down ? position.getRow() + 1 : position.getRow() - 1)
                );
            }
        } else {
            ParentedView nextLine = ViewFinder.findNextLineElement(mCurrentView, down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, offsetPT);
            if (nextLine instanceof BoxView) {
                // The box is searched at the caret's x measured from the box's own left edge.
                view = ViewFinder.findContentView((BoxView) nextLine, offsetPT - ViewPropertiesHandler.getAbsoluteLeft(nextLine), 0, true);
            } else if (nextLine instanceof ContentView) {
                view = (ContentView) nextLine;
            } else {
                return;
            }
        }

        if (view != null) {
            CaretPosition next;
            if (view.isHyphenView()) {
                next = calculateCaretPosition(view, 0);
            } else {
                int spanOffsetPT = ViewPropertiesHandler.getAbsoluteLeft(view);

                // The offset inside the view is floored at 0. With the caret at 120 pt and the
                // view's left edge at 100 pt it is 20; a view starting at 150 pt gives 0.
                next = calculateCaretPosition(view, offsetPT > spanOffsetPT ? offsetPT - spanOffsetPT : 0);
            }

            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(next);
            } else {
                // A fresh selection starts at the caret as it stands, including its inclusive flag
                // and repeated view index.
                CaretPosition start = calculateCaretPosition(mCaret.getPosition(), mCaret.getPosition().isInclusive(), mCaret.getRepeatedViewIndex());
                mTextSelectionHandler.handleTextSelection(start, view, next.getOffsetMPT());
            }
        }
    }

    private void selectNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphPosition(mCaret.getViewPosition(), next, false);
        if (nextPosition == null) {
            return;
        }

        if (mTextSelectionHandler.isSelected()) {
            mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(nextPosition));
        } else {
            mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), nextPosition, next));
        }
    }

    private void selectNextWord(boolean next) {
        ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
        position = skipFieldLabelPosition(position, next, true);

        if (position != null) {
            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
            } else {
                mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
            }
        } else {
            // Without a word boundary, the selection grows by one character instead.
            selectNextChar(next);
        }
    }

    private void selectNextChar(boolean next) {
        // A horizontal move discards the kept x offset, so later vertical moves start from the new
        // caret position.
        mCaret.resetInitialOffset();

        ViewTreePosition position;
        if (mTextSelectionHandler.isTableSelected()) {
            // With a table selected, movement goes cell by cell within the row.
            position = getNextCellPositionInRow(mCaret.getViewPosition(), next);
        } else {
            position = skipEditorFieldPosition(getNextTextPosition(mCaret.getViewPosition(), next));
            position = skipFieldLabelPosition(position, next, false);
        }

        if (position == null) {
            return;
        }

        if (mTextSelectionHandler.isSelected()) {
            mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
        } else {
            ParentedView newPos = position.resolve(mDocumentView);
            // In a right-to-left paragraph the direction is flipped only for building the
            // selection; the target position stays the same.
            if (newPos instanceof ContentView && ((ContentView) newPos).isRtlParagraph()) {
                next = !next;
            }

            mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
        }
    }

    /**
     * Maps the marker offsets Integer.MIN_VALUE / Integer.MAX_VALUE to the first / last real
     * position inside the referenced content view.
     */
    protected ViewTreePosition skipEditorFieldPosition(ViewTreePosition position) {
        if (position == null) {
            return null;
        }

        // Both markers land one step inside the view. MIN_VALUE becomes offset 1, and for a view
        // whose length(true) is 5, MAX_VALUE becomes 4.
        if (position.getOffset() == Integer.MIN_VALUE) {
            return new ViewTreePosition(position.getPositions(), 1);
        }

        if (position.getOffset() == Integer.MAX_VALUE) {
            ContentView view = position.resolveContentView(mDocumentView);
            return new ViewTreePosition(position.getPositions(), view.length(true) - 1);
        }

        return position;
    }

    /**
     * Moves a position that lands inside a field label (other than the current one) past that label.
     */
    protected ViewTreePosition skipFieldLabelPosition(ViewTreePosition position, boolean next, boolean wordNavigation) {
        if (position == null) {
            return null;
        }

        ContentView view = position.resolveContentView(mDocumentView);
        ParentedView container = ViewFinder.getLabelContainer(view);
        // Only labels other than the one holding the caret are skipped, so the caret can still
        // move inside its own label.
        if (container != null && container != ViewFinder.getLabelContainer(mCurrentView)) {
            InlineFieldView field = ViewFinder.findFirstView(container.getParent(), InlineFieldView.class, VisitorTarget.BOTH, false);
            boolean neighbours = ViewFinder.textNeighbours(mCurrentView, field, next);
            // The field offset depends on direction and on whether the field is a text neighbour
            // of the current view. Forward without neighbouring text gives 0, forward with it
            // gives 1, backward with it gives 0, and backward without it gives 1.
            int offset = next && !neighbours || !next && neighbours ? 0 : 1;
            ViewTreePosition result = new ViewTreePosition(field, offset);

            int comparison = result.compareTo(position);
            // A result that is not beyond the original position in the movement direction would
            // stall or go back. In that case the search restarts from the far edge of the label's
            // outermost content view.
            if (next && comparison <= 0 || !next && comparison >= 0) {
                ContentView labelView = next
                        ? ViewFinder.findLastView(container.getParent(), ContentView.class, VisitorTarget.BOTH, false)
                        : ViewFinder.findFirstView(container.getParent(), ContentView.class, VisitorTarget.BOTH, false);
                result = getNextTextPosition(new ViewTreePosition(labelView, next ? labelView.length(true) : 0), next);
            }

            ViewTreePosition common = ViewTreePosition.getClosestCommonParent(position, result);
            // The result is still on the same line as the original position, so one more word or
            // character step is taken past the field.
            if (common.resolve(mDocumentView) instanceof LineView) {
                result = wordNavigation ? getNextWordPosition(result, next) : getNextTextPosition(result, next);
            }

            // The recursion ends only when a position falls outside every label except the caret's
            // own.
            return skipFieldLabelPosition(result, next, wordNavigation);
        }

        return position;
    }

    /**
     * Null toggles the current state. An unchanged state does nothing.
     */
    protected void showSpecialCharacters(Boolean show) {
        boolean showFlag = (show == null) ? !isShowSpecialCharacters() : show.booleanValue();
        if (showFlag != mFormatterConfiguration.isRenderFormatterSymbols()) {
            mFormatterListener.setShowSpecialCharacters(showFlag);
            // Listener, configuration and formatter are updated before the event and the reformat,
            // so the reformat uses the new setting.
            mFormatterConfiguration.setRenderFormatterSymbols(showFlag);
            mFormatter.updateConfiguration(mFormatterConfiguration);
            fireShowFormatterSymbols(showFlag);
            reformatDocument(true);
        }
    }

    public boolean isShowSpecialCharacters() {
        return mFormatterConfiguration.isRenderFormatterSymbols();
    }

    /**
     * Rescans the whole document when replaceAll is set, otherwise only the caret's paragraph. The
     * set is cleared either way, so after a partial scan it holds that paragraph's characters
     * alone. The action state is updated even while symbols are hidden.
     */
    private void resolveSpecialCharacters(boolean replaceAll) {
        if (isShowSpecialCharacters()) {
            mSpecialCharacters.clear();

            FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());

            SpecialCharacterVisitor visitor = new SpecialCharacterVisitor(provider);

            ParentedView root = replaceAll ? mDocumentView : ViewFinder.getParentView(mCaret.getViewPosition().resolve(mDocumentView), ParView.class);
            mSpecialCharacters.addAll(visitor.findSpecialCharaters(root));

            fireSpecialCharactersFound(replaceAll);
        }
        mActionManager.setActionSelectedState(ActionCode.SHOW_SPECIAL_CHARACTERS, isShowSpecialCharacters());
    }

	private void changeSpanStyle(ActionCode actionCode, Object data, boolean addRemoveFontProperty)
		throws OperationFailedException
	{
		if (mTextSelectionHandler.isSelected()) {
			changeSpanStyleOnTextSelection(mTextSelectionHandler.getTextSelection(), actionCode, data);
		} else {
			// Get span at caret position
			showCaret(true);
			// Without a span at the caret nothing is changed.
			Span span = getCurrentSpan();
			if (span == null) {
				return;
			}

			// Initialize span style change value
			if (mChangeStyleValue == null) {
				// The builder is created only on the first change of a sequence and then reused,
				// so repeated changes at the caret build on each other instead of restarting from
				// the span's style.
				mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
				extractSpanFontProperties(span, mChangeStyleValue);
			}

			// Update span style
			if (!addRemoveFontProperty) {
				updateSpanStyleChangeValue(actionCode, data, true, mChangeStyleValue.getBuiltInstance().getLocalPropertyValues());
			}

			// Update font
			updateFont(actionCode, data);

			// Notify action manager
			mActionManager.updateProperties(mChangeStyleValue.getBuiltInstance().getLocalPropertyValues(),
				ActionStateManager.WatchedStyle.SPAN_STYLE);
		}
	}

	private void updateFont(ActionCode fontChangeAction, Object data) throws OperationFailedException {
		// Update font style change value
		boolean increaseFontStyleValue = true;
		if (fontChangeAction==ActionCode.CHANGE_FONT_STYLE) {
			// Font style button pushed -> Check whether to add or remove font style
			FontStyleValue fontStyleValue = mChangeStyleValue.getBuiltInstance().getFontStyle();
			// Toggle: if the pending style already has the pushed font style it is removed,
			// otherwise it is added.
			increaseFontStyleValue = !fontStyleValue.hasStyle((FontStyle)data);
		}
		updateSpanStyleChangeValue(fontChangeAction, data, increaseFontStyleValue,
			mChangeStyleValue.getBuiltInstance().getLocalPropertyValues());

		// Resolve active font and pass it to the action manager
		Font font = new Font(mChangeStyleValue.getBuiltInstance().getFontSize(), mChangeStyleValue.getBuiltInstance().getFontFamily(),
			mChangeStyleValue.getBuiltInstance().getFontStyle(), mChangeStyleValue.getBuiltInstance().getBaseFontSize());
		// The action manager receives the font resolved through the font metrics aliases, not the
		// raw style values.
		Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
		mActionManager.setSelectionFont(activeFont);
	}

	/**
	 * Copies the four font properties from the span's style into the builder's style.
	 */
	private void extractSpanFontProperties(Span span, SpanStyle.Builder result) {
		SpanStyle style = span.getStyle();
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_SIZE, style.getFontSize());
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, style.getFontFamily());
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_STYLE, style.getFontStyle());
		result.getBuiltInstance().setProperty(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
	}

	/**
	 * Same as the builder variant, but writes into a plain property value map.
	 */
	private void extractSpanFontProperties(Span span, PropertyValues result) {
		SpanStyle style = span.getStyle();
		result.put(TextFontProperties.FONT_SIZE, style.getFontSize());
		result.put(TextFontProperties.FONT_FAMILY, style.getFontFamily());
		result.put(TextFontProperties.FONT_STYLE, style.getFontStyle());
		result.put(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
	}

	private void changeSpanStyleOnTextSelection(TextSelection selection, ActionCode actionCode, Object data)
		throws OperationFailedException
	{
		TextSelection current = selection;
		boolean curIncreaseFontStyleValue = true;

		// Check whether to add or remove font style
		if (actionCode==ActionCode.CHANGE_FONT_STYLE) {
			// Toggle on a selection: the style is removed only if all selected text already shares
			// it, otherwise it is added everywhere.
			curIncreaseFontStyleValue = !mTextSelectionHandler.haveSameFontStyle((FontStyle)data);
		}

		// Split text as required
		ComplexOperation operation = null;
		fireBeforeOperationExecute();
		try {
			// Split text
			if (current.isTableSelection(mDocument)) {
				// Table selections are not split; an empty composite is executed so the span
				// changes below can still be collected into one executed operation.
				operation = new ComplexOperation(false, current, current);
				operation.execute(mDocument); // No operation executed...
			} else {
				operation = getElementOperator().splitText(current);
			}
			// Splitting moves positions, so the selection must be re-read from the split operation
			// before looking up spans.
			current = operation.getTextSelection();

			// Change style of selected spans
			List<Span> spanList = mTextSelectionHandler.getSelectedSpans(current, true);
			// Nothing to style: any split done above is reverted and the document reformatted,
			// since paragraphs may have been merged or split.
			if (spanList.isEmpty()) {
				// No changes to be done..
				if (!operation.isEmpty()){
					// Undo text split operation (maybe paragraphs have been merged/splitted as required, this needs to be recalculated)
					operation.undo(mDocument);
					reformatDocument(true, false);
				}
				return;
			}

			// One value map is reused for all spans; the four font properties are overwritten from
			// each span before the action is applied.
			PropertyValues props = new PropertyValues();
			for (Span span : spanList) {
				// Extract original property values and update if applicable
				extractSpanFontProperties(span, props);
				updateSpanStyleChangeValue(actionCode, data, curIncreaseFontStyleValue, props);

				// Get style change operation for the span
				Operation subOperation = span.getStyleChangeOperation(props);

				// Execute and collect the style change
				if (subOperation != null) {
					// Sub-operations run immediately and are added afterwards, which is why the
					// composite is registered as already executed rather than passed to
					// executeOperation.
					subOperation.execute(mDocument);
					operation.addOperation(subOperation);
				}
			}

			// Register executed operation
			addExecutedOperation(operation, null);

		} catch(OperationFailedException ex) {
			// Reverts the split and any span changes already added before the failure.
			if (operation != null) {
				// Undo text split
				operation.undo(mDocument);
			}

			// Re-throw exception
			throw ex;
		} finally {
			// Paired with fireBeforeOperationExecute; it fires on every exit path, including the
			// early return and a rethrown exception.
			fireAfterOperationExecute();
		}
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(Class<E> cls, AbstractStyle.BuilderFactory builderFactory,
		Property<T, X> property, T value) throws OperationFailedException
	{
		changeStyleProperty(cls, builderFactory, property, value, false);
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(Class<E> cls, AbstractStyle.BuilderFactory builderFactory,
		Property<T, X> property, T value, boolean allowNullValue) throws OperationFailedException
	{
		// A null value is ignored unless the caller explicitly allows null to clear the property.
		if (value==null && !allowNullValue) {
			return;
		}

		// If there is no current view, don't apply change...
		if (mCurrentView==null && !mCaret.isImageSelected(mDocument)) {
			return;
		}

		// Change style property of selected elements (if element type matches)
		List<E> elements = mTextSelectionHandler.getSelectedElements(cls);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		for (E element : elements) {
			operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), builderFactory, property, value));
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
		// When nothing was executed, the toggle parameters of the indent actions are refreshed
		// from the current paragraph style.
		if (!operation.isExecuted()) {
			checkRevertedChangeStylePropertyOperation(property);
		}
	}

	/**
	 * Update watched action parameters of actions that can be reverted via toggle
	 */
	private <T, X extends PropertyGroup> void checkRevertedChangeStylePropertyOperation(Property<T, X> property) {
		if (AlignIndentProperties.FIRST_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getFirstIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_FIRST_INDENT, value);
		}
		else if (AlignIndentProperties.LEFT_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getLeftIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_LEFT_INDENT, value);
		}
		else if (AlignIndentProperties.RIGHT_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getRightIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_RIGHT_INDENT, value);
		}
	}

	private <E extends ContentElement> void changeStyleProperties(Class<E> cls, Property[] properties, Object[] values)
		throws OperationFailedException
	{
		// If there is no current view, don't apply change...
		if (mCurrentView==null && !mCaret.isImageSelected(mDocument)) {
			return;
		}

		// Change style property of selected elements (if element type matches)
		List<E> elements = mTextSelectionHandler.getSelectedElements(cls);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		for (E element : elements) {
			// Properties and values are paired by index; values must hold at least as many entries
			// as properties.
			for (int i=0; i < properties.length; i++) {
				operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, properties[i], values[i]));
			}
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
		if (!operation.isExecuted()) {
			for (Property property : properties) {
				checkRevertedChangeStylePropertyOperation(property);
			}
		}
	}

	private void insertHyperlink(Object data) throws OperationFailedException {
		// The link text is wrapped in double quotes to form a string script; for example, abc
		// becomes "abc" including the quotes.
		String hyperlinkText = "\"" + data.toString() + "\"";
		if (mCaret.isImageSelected(mDocument)) {
			ContentElement element = (ContentElement)mCaret.getPosition().resolve(mDocument);
			if (element instanceof Image) {
				Operation operation = ((Image)element).setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
				executeOperation(operation);
			}
		} else {
			// Text link
			setSpanHyperlink(hyperlinkText);
		}
	}

	private void setSpanHyperlink(String hyperlinkText) throws OperationFailedException {
		if (mTextSelectionHandler.isSelected()) {
			// Split text as required
			TextSelection selection = mTextSelectionHandler.getTextSelection();
			ComplexOperation operation = null;
			fireBeforeOperationExecute();
			try {
				// Split text
				if (selection.isTableSelection(mDocument)) {
					operation = new ComplexOperation(false, selection, selection);
					operation.execute(mDocument); // No operation executed...
				} else {
					operation = getElementOperator().splitText(selection);
				}
				selection = operation.getTextSelection();

				// Change hyperlink of selected spans
				List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
				if (spanList.isEmpty()) {
					// No changes to be done..
					if (!operation.isEmpty()){
						// Undo text split operation (maybe paragraphs have been merged/splitted as required, this needs to be recalculated)
						operation.undo(mDocument);
						reformatDocument(true, false);
					}
					return;
				}

				for (Span span : spanList) {
					// Set hyperlink of span
					Operation subOperation = span.setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
					if (subOperation != null) {
						subOperation.execute(mDocument);
						operation.addOperation(subOperation);
					}
				}

				// Register executed operation
				addExecutedOperation(operation, null);
			} catch(OperationFailedException ex) {
				if (operation != null) {
					// Undo text split
					operation.undo(mDocument);
				}

				// Re-throw exception
				throw ex;
			} finally {
				fireAfterOperationExecute();
			}
		} else {
			// Get span at caret position
			Span span = getCurrentSpan();
			if (span != null) {
				Operation operation = span.setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
				executeOperation(operation);
			}
		}
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeImageStyle(Property<T, X> property, T value, boolean allowNullValue)
		throws OperationFailedException
	{
		// Only acts on a selected image; a null value is ignored unless allowNullValue is set.
		if (!mCaret.isImageSelected(mDocument) || (!allowNullValue && value==null)) {
			return;
		}

		ContentElement element = (ContentElement)mCaret.getPosition().resolve(mDocument);
		executeOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, value));
	}

	private void setImageOriginalSizeProperty() throws OperationFailedException {
		TreePosition position = mCaret.getPosition();
		ContentElement element = (ContentElement)position.resolve(mDocument);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// Original size is set together with clearing explicit width and height, all in one
		// undoable operation.
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.STRETCH,
			Stretch.ORIGINAL_SIZE));
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.HEIGHT, null));
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.WIDTH, null));
		executeOperation(operation);
	}

	private void setImageWidthOrHeightProperty(Property property, UnitValue data) throws OperationFailedException {
		TreePosition position = mCaret.getPosition();
		ContentElement element = (ContentElement)position.resolve(mDocument);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// A missing style is treated like no stretch mode.
		Stretch stretch = (element.getStyle() != null) ? ((StretchPropertyGroup)element.getStyle()).getStretch() : null;
		// Leaving original size: a given dimension switches to keeping the aspect ratio, while a
		// null dimension keeps the original size.
		if (stretch==null || stretch==Stretch.ORIGINAL_SIZE) {
			stretch = (data != null) ? Stretch.KEEP_ASPECT_RATIO : Stretch.ORIGINAL_SIZE;
			operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.STRETCH, stretch));
		}
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, data));
		executeOperation(operation.unwind());
	}

	private void changeParStyle(ActionCode actionCode, Object data) throws OperationFailedException {
		// Change style of selected paragraphs
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		for (Par par : pars) {
			operation.addOperation(par.getStyleChangeOperation(mCaret.getPosition(), getParStyleChangeValue(actionCode, par, data)));
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
	}

	private PropertyValues getParStyleChangeValue(ActionCode actionCode, Par par, Object data) {
		ParStyle style = par.getStyle();
		Property property;
		Object newValue;
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[actionCode.ordinal()]) {
			case 61:
				property = AlignIndentProperties.LEFT_INDENT;
				UnitValue value = style.getLeftIndent();
				// Increases the left indent by one in its own unit, for example 5 becomes 6.
				newValue = UnitValue.valueOf(value.getValue(value.getUnit()) + 1, value.getUnit());
				break;
			case 62:
				property = AlignIndentProperties.LEFT_INDENT;
				value = style.getLeftIndent();
				// Decreasing never goes below zero; 0.5 becomes 0.
				newValue = UnitValue.valueOf(Math.max(0, value.getValue(value.getUnit()) - 1), value.getUnit());
				break;
			case 251:
				// Update paragraph accessibility role
				property = AccessibilityProperties.ROLE;
				newValue = data;
				break;
			case 63:
				property = BackgroundBorderProperties.SPACE_BEFORE;
				newValue = createSpacing((UnitValue)data, style.getSpaceBefore());
				break;
			case 64:
				property = BackgroundBorderProperties.SPACE_AFTER;
				newValue = createSpacing((UnitValue)data, style.getSpaceAfter());
				break;
			case 65:
				property = AlignIndentProperties.LINE_SPACING;
				LineSpacing spacing = (LineSpacing)data;
				// A line spacing that has a type but no value is completed with a default value
				// for that type.
				if (data!=null && spacing.getValue()==null && spacing.getType()!=null) {
					switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$dom$style$proptypes$LineSpacingType()[spacing.getType().ordinal()]) {
						case 1:
						  spacing = new LineSpacing(LineSpacingType.PROPORTIONAL, UnitValue.valueOf(100.0, UnitValue.Unit.RELATIVE));
							break;
						case 2:
						case 3:
							spacing = new LineSpacing(spacing.getType(), UnitValue.valueOf(0.0, UnitValue.Unit.PT));
							break;
						case 4:
							Font font = mTextSelectionHandler.getSelectionFont();
							// Uses the selection font size converted to points by dividing by
							// 1000, or 12 pt when there is no selection font.
							spacing = new LineSpacing(LineSpacingType.FIXED, UnitValue.valueOf((font==null) ? 12 : font.getSize()/1000.0, UnitValue.Unit.PT));
							break;
					}
				}
				newValue = spacing;
				break;
			default:
				property = null;
				newValue = null;
				break;
		}

		// A null result means no change value for this action code.
		return (newValue==null) ? null : PropertyValues.singletonPropertyValues(property, newValue);
	}

	private Spacing createSpacing(UnitValue newDistance, Spacing originalPattern) {
		Spacing newSpacing;
		// Keeps the resolution of the existing spacing when there is one.
		if (originalPattern != null) {
			newSpacing = new Spacing(newDistance, originalPattern.getResolution());
		} else {
			newSpacing = new Spacing(newDistance);
		}
		return newSpacing;
	}

	private void updateSpanStyleChangeValue(ActionCode actionCode, Object data, boolean increaseFontStyleValue, PropertyValues values) {
		Property property;
		Object newValue;
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[actionCode.ordinal()]) {
			case 105:
				property = TextFontProperties.FONT_SIZE;
				UnitValue value = (UnitValue)data;
				newValue = FontSize.getNormalizedSize(value);
				break;
			case 106:
				property = TextFontProperties.FONT_SIZE;
				FontSize current = values.get(TextFontProperties.FONT_SIZE);
				// Font sizes change in steps of 1000 units; for example, 12000 becomes 13000.
				newValue = new FontSize(current.getSize() + 1000);
				break;
			case 107:
				property = TextFontProperties.FONT_SIZE;
				FontSize current2 = values.get(TextFontProperties.FONT_SIZE);
				newValue = new FontSize(current2.getSize() - 1000);
				break;
			case 104:
				property = TextFontProperties.FONT_STYLE;
				FontStyleValue current3 = values.get(TextFontProperties.FONT_STYLE);
				newValue = new FontStyleValue(current3.getFontStyleValueChange((FontStyle)data, increaseFontStyleValue));
				break;
			case 103:
				property = TextFontProperties.FONT_FAMILY;
				newValue = new FontFamily((String)data);
				break;
			case 251:
				property = AccessibilityProperties.ROLE;
				newValue = data;
				break;
			case 109:
				property = HyphenationSpellcheckingProperties.LANGUAGE;
				newValue = data;
				break;
			case 108:
				property = TextFontProperties.TEXT_COLOR;
				newValue = data;
				break;
			case 257:
				property = HyphenationSpellcheckingProperties.SPELLCHECKING;
				newValue = false;
				break;
			default:
				property = null;
				newValue = null;
		}

		// Update value
		if (newValue != null) {
			values.put(property, newValue);
		}
	}

	/**
	 * Calculates the horizontal offset within a page from the given horizontal editor offset.
	 * @param page Page to calculate horizontal offset for
	 * @param xEditorOffsetMPT Horizontal offset within the editor
	 * @return Horizontal offset within page (not negative)
	 */
	int getHorizontalOffsetOnPage(PageView page, int xEditorOffsetMPT) {
		// The page is centred in the editor, so half the free width is subtracted. Example: editor
		// width 100000, page width 60000 gives 20000; an editor offset of 25000 maps to 5000, and
		// an offset of 10000 is clamped to 0.
		int xOffset = xEditorOffsetMPT - (mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX())/2;
		return xOffset < 0 ? 0 : xOffset;
	}

    /**
     * Converts an editor y coordinate into one relative to the given page. It subtracts the first
     * page gap, each preceding page's height and, unless responsive, each inter-page gap. With gap
     * 20, page height 800 and inter gap 10, y=835 on page two gives 835-20-800-10=5. A y inside
     * the gap (825) clamps to 0.
     */
    int getVerticalOffsetOnPage(final PageView page, final int yEditorOffsetPT) {
        int yOffset = yEditorOffsetPT - mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView child : mDocumentView.getChildren()) {
            if (child.equals(page)) {
                break;
            }
            yOffset -= ViewPropertiesHandler.getSizeProperty(child).getY();
            if (responsive != null && responsive) {
                continue;
            }
            // The clamp also turns a negative remainder into 0.
            yOffset = (yOffset > mEditor.getInterPageGap()) ? yOffset - mEditor.getInterPageGap() : 0;
        }

        return yOffset;
    }

    /**
     * Inverse of getVerticalOffsetOnPage. x centres the page horizontally, so editor width 1000
     * and page width 800 give x=100.
     */
    Point getEditorPosition(final PageView page) {
        int yOffset = mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView child : mDocumentView.getChildren()) {
            if (child.equals(page)) {
                break;
            }
            yOffset += ViewPropertiesHandler.getSizeProperty(child).getY() +
                    ((responsive != null && responsive) ? 0 : mEditor.getInterPageGap());
        }
        return Point.valueOf((mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2, yOffset);
    }

    void handleOffsetPosition(final ContentView view, final int offsetPT, final boolean autoScroll) {
        CaretPosition position;
        mCaret.setAutoScroll(autoScroll);
        // Offsets outside a focus-holding view mean the caret leaves it, so the position is built
        // as an inline object position that forces editor focus.
        if (view.maintainsFocus() && (offsetPT < 0 || offsetPT > view.getWidth()))
        {
            position = CaretPosition.fromInlineObject(view, offsetPT);
            position.setForceEditorFocus(true);
        }
        else
        {
            position = calculateCaretPosition(view, offsetPT);
        }
        setCaretPosition(position, false);
    }


    protected void selectImage(final AbstractImage image) {
        final ElementViewInfo info = mFormatterListener.getViewInfo(image);
        if (info != null)
        {
            // Relies on the first view of an image being an ImageBoxView whose first child is the
            // ImageView.
            final ImageBoxView imageBox = (ImageBoxView) info.getViews().get(0);
            handleImagePosition((ImageView) imageBox.getChild(0), false);
        }
        else
        {
            // Without a rendered view the caret is set directly and no default auto size is
            // passed.
            mCaret.setPosition(new TreePosition(image));
            updateImageStyle(image, null);
        }
    }

    public void handleImagePosition(final ImageView view, final boolean autoScroll) {
        if (!mRenderer.isPending())
        {
            resetCaret();
            mCaret.setHidden(true);
            final ElementInfo info = mFormatterListener.getElementInfo(view.getParent());
            if (info != null)
            {
                final AbstractImage image = (AbstractImage) info.getElement();
                final String imageType = image.getType();
                // Attachment images place the caret on the enclosing page element, with the page's
                // repeated view index, rather than on the image.
                if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment"))
                {
                    final PageView page = ViewFinder.getParentView(view, PageView.class);
                    final Element pageElement = mFormatterListener.getElementInfo(page).getElement();
                    mCaret.setPosition(new TreePosition(pageElement));
                    mCaret.setRepeatedViewIndex(getElementViewIndex(page));
                    mCaret.setViewPosition(new ViewTreePosition(view));
                    resolveCurrentPart(pageElement);
                    mActionManager.setCurrentElement(image, null, getDocumentLanguage(), pageElement,
                            getCurrentInstance());
                }
                else
                {
                    mCaret.setPosition(new TreePosition(image));
                    mCaret.setViewPosition(new ViewTreePosition(view));
                    resolveCurrentPart(image);
                    mActionManager.setCurrentElement(image, null, getDocumentLanguage(), getCurrentInstance());
                }
                // The rendered size is handed on as the default for auto-sized image style values.
                final Point imageDefaultAutoValue = view.getSize();
                updateImageStyle(image, imageDefaultAutoValue);
                fireImageSelected(image, view, autoScroll);
            }
        }
    }

    private void updateImageStyle(final AbstractImage image, final Point imageDefaultAutoValue) {
        final String imageType = image.getType();
        ActionStateManager.WatchedStyle watchedStyle = (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) ?
                ActionStateManager.WatchedStyle.ATTACHMENT_STYLE : ActionStateManager.WatchedStyle.IMAGE_STYLE;
        if (imageDefaultAutoValue != null)
        {
            mActionManager.setSelectedImageDefaultAutoValue(imageDefaultAutoValue, watchedStyle);
        }
        final Style style;
        // Attachments report their section style instead of the image style.
        if (image instanceof AttachmentImage)
        {
            style = ((AttachmentImage) image).getAttachmentSectionStyle();
        }
        else
        {
            style = image.getStyle();
        }
        mActionManager.updateSelectionStyle(style, watchedStyle);
    }

    void checkModelSelected(final boolean selectModel, final Element element,
                            final Part currentPart, final Part oldPart) { }

    void checkModelSelected(final boolean selectModel) { }

    protected ModelSelectionParameter getModelSelectionParameter(final TreePosition position) {
        return getModelSelectionParameter(position, true);
    }

    /**
     * Walks up from the position through the enclosing abstract parts. The first container,
     * section or table child that passes the selectable check and has at least one view inside the
     * current part instance wins. Returns null when none qualifies.
     */
    protected ModelSelectionParameter getModelSelectionParameter(final TreePosition position, final boolean checkSelectable) {
        AbstractPart parentPart = ElementFinder.getParentAbstractPart(position.resolve(mDocument, true));
        while (parentPart != null)
        {
            if (parentPart instanceof ContainerChild || parentPart instanceof SectionChild || parentPart instanceof TableChild)
            {
                if (!checkSelectable || isModelSelectable(parentPart, position))
                {
                    Part dynamicPart = null;
                    Part part = null;
                    // A part ref bound to a data URI resolves the concrete part at this position;
                    // otherwise the first child is taken.
                    if (parentPart instanceof PartRef && DataUri.hasUriSet(((PartRef) parentPart).getDataUri()))
                    {
                        dynamicPart = ((PartRef) parentPart).getPartAt(position);
                        part = dynamicPart;
                    }
                    else
                    {
                        final Element child = (Element) parentPart.getChildren().get(0);
                        if (checkSelectable)
                        {
                            part = (Part) child;
                        }
                        else if (child instanceof Part &&
                                (parentPart instanceof PartRef || !Utils.isEmpty(((Part) parentPart).getEditorResolvedUri())))
                        {
                            part = (Part) child;
                        }
                    }
                    if (part != null)
                    {
                        final List<Element> elements = ElementFinder.getContent(part);
                        final List<ParentedView> views = new ArrayList<ParentedView>();
                        final AbstractPartInstance partInstance = getCurrentPartInstance(part);
                        for (Element element : elements)
                        {
                            final List<ParentedView> elementViews;
                            elementViews = (List<ParentedView>) getElementViews(element);
                            for (ParentedView elementView : elementViews)
                            {
                                // The same element can be rendered in several part instances, so
                                // only views belonging to this instance or below it are kept.
                                if (hasParentInstance(getPartInstance(elementView), partInstance))
                                {
                                    views.add(elementView);
                                }
                            }
                        }
                        if (!views.isEmpty())
                        {
                            return createModelSelectionParameter(parentPart, dynamicPart, partInstance, views);
                        }
                    }
                }
            }
            parentPart = ElementFinder.getParentAbstractPart(parentPart.getParent());
        }
        return null;
    }

    /**
     * Only Parts with an editor-resolved URI, or PartRefs, qualify, and only if the current user
     * roles allow moving them.
     */
    protected boolean isModelSelectable(final AbstractPart modelElement, final TreePosition position) {
        final boolean isPart = modelElement instanceof Part;
        if (isPart && Utils.isEmpty(((Part) modelElement).getEditorResolvedUri()))
        {
            return false;
        }
        if (!isPart && !(modelElement instanceof PartRef) || !modelElement.canBeMoved(mUserRoles))
        {
            return false;
        }
        return true;
    }

    protected ModelSelectionParameter createModelSelectionParameter(final AbstractPart modelElement, final Part dynamicPart,
                                                                    final AbstractPartInstance partInstance, final List<ParentedView> views) {
        return new ModelSelectionParameter(modelElement, dynamicPart, partInstance, views);
    }

    /**
     * Walks up from the current instance and returns the one showing exactly this part, by
     * identity. Returns null if no ancestor matches.
     */
    public AbstractPartInstance getCurrentPartInstance(final Part part) {
        AbstractPartInstance partInstance = getCurrentInstance();
        while (partInstance != null)
        {
            if (partInstance.getPart() == part)
            {
                break;
            }
            final Element parent = partInstance.getParent();
            partInstance = (parent instanceof AbstractPartInstance) ? (AbstractPartInstance) parent : null;
        }
        return partInstance;
    }

    /**
     * True when instance is parent or lies below it in the instance chain. A null parent accepts
     * every instance, because the walk ends at null and null == null.
     */
    private boolean hasParentInstance(AbstractPartInstance instance, final AbstractPartInstance parent) {
        while (instance != null && instance != parent)
        {
            final Element parentElement = instance.getParent();
            instance = (parentElement instanceof AbstractPartInstance) ? (AbstractPartInstance) parentElement : null;
        }
        if (instance == parent)
        {
            return true;
        }
        return false;
    }

    /**
     * A null clickPositionPT means the menu was opened from the keyboard. The click point is then
     * derived from the caret: page origin plus view position plus caret offset, vertically at the
     * middle of the view.
     */
    protected void handleContextMenu(ParentedView view, final int xViewOffsetPT, final int yViewOffsetPT,
                                     Point clickPositionPT) {
        Element element = null;
        if (view instanceof ContentView)
        {
            final CaretPosition position;
            final boolean keyboard = (clickPositionPT == null);
            if (keyboard)
            {
                if (mCaret.getViewPosition() == null)
                {
                    return;
                }
                position = calculateCaretPosition(mCaret.getViewPosition());
                view = (position == null) ? mCaret.getViewPosition().resolve(mDocumentView) :
                        position.getContentView();
                final int offsetMPT = (position == null) ? 0 : position.getOffsetMPT();
                final Point pagePosition = getEditorPosition(ViewFinder.getParentView(view, PageView.class));
                final Point viewPosition = ViewPropertiesHandler.getAbsolutePosition(view);
                clickPositionPT = Point.valueOf(pagePosition.getX() + viewPosition.getX() + offsetMPT,
                        pagePosition.getY() + viewPosition.getY() + (view.getSize().getY() / 2));
                // The recursive call passes a non-null click point, so it takes the mouse path and
                // does not recurse again.
                if (position == null)
                {
                    handleContextMenu(view, xViewOffsetPT, yViewOffsetPT, clickPositionPT);
                    return;
                }
            }
            else
            {
                position = calculateCaretPosition((ContentView) view, xViewOffsetPT);
            }
            final List<ParView> pars;
            pars = (List<ParView>) getViews(ViewFinder.getParentView(position.getContentView(), ParView.class));
            // Suggestions are cleared before the single-word check so entries from a previous word
            // are not shown.
            mActionManager.setActionValues(ActionCode.WORD_CORRECTIONS, null);
            final boolean checking = (mSpellCheckManager != null &&
                    mSpellCheckManager.checkSingleWord(position.getContentView(), pars, position.getOffset()));
            mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, checking);
            mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, checking);
            final ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
            element = elementInfo.getElement();
            if (!keyboard && element != null)
            {
                final TextSelection selection = mTextSelectionHandler.getTextSelection();
                final TreePosition current = calculateTreePosition(position);
                // A right click inside the existing text selection keeps it; outside, the
                // selection is dropped and the caret moves to the click.
                if (current != null && (selection == null || !selection.isInside(current)))
                {
                    final boolean caretHidden = mCaret.isHidden();
                    mTextSelectionHandler.clearTextSelection();
                    setCaretPosition(position, false, false);
                    // Keep the caret's previous visibility
                    mCaret.setHidden(caretHidden);
                }
            }
        }
        else
        {
            mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, false);
            mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, false);
            if (view instanceof ImageView)
            {
                final ElementInfo elementInfo = mFormatterListener.getElementInfo(view.getParent());
                element = elementInfo.getElement();
                if (element != null)
                {
                    handleImagePosition((ImageView) view, false);
                }
            }
        }
        final boolean insideTable = ViewFinder.getParentCellView(view) != null;
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_CELL, insideTable);
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_ROW, insideTable);
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_COLUMN, insideTable);
        if (element != null)
        {
            final Cell cell = ElementFinder.getParentCell(element);
            final Table table = ElementFinder.getParentElement(element, Table.class);
            if (cell != null && table != null)
            {
                final Table.TablePosition cellPosition = Table.getCellPosition(cell, getCurrentInstance());
                final int columnCount = table.getColumnCount();
                final int column = cellPosition.getColumn();
                // Moving left is disabled in the first column and moving right in the last one.
                boolean left = column > 0;
                mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_LEFT, left);
                boolean right = column < columnCount - 1;
                mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_RIGHT, right);
            }
        }
        setupContextMenuAction(view);
        fireEditorAction(ActionCode.CONTEXT_MENU, new ContextMenuParameter(clickPositionPT, (EditableView) view));
    }

    protected void setupContextMenuAction(final ParentedView view) { }

    boolean shouldMoveThroughFormatterSymbol(final Span sourceSpan, final int textPosition,
                                             final AbstractPartInstance instance) {
        // Positions without a character never count as a formatter symbol.
        final Character c = sourceSpan.getCharAt(textPosition, instance, null);
        if (c == null)
        {
            return false;
        }
        return Utils.isNonWhitespaceFormatterSymbol(c);
    }

    /**
     * Returns the first page whose bottom is at or below y. A y inside the gap after a page maps
     * to the following page, and a y past the last page maps to the last page. Returns null
     * without an editor, a view or any pages.
     */
    PageView findPageView(final int xOffsetPT, final int yOffsetPT) {
        if (mEditor == null || mDocumentView == null)
        {
            return null;
        }
        int currentY = mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView page : mDocumentView.getChildren())
        {
            currentY += ViewPropertiesHandler.getSizeProperty(page).getY();
            if (currentY >= yOffsetPT)
            {
                return page;
            }
            currentY += ((responsive != null && responsive) ? 0 : mEditor.getInterPageGap());
        }
        return mDocumentView.getChildCount() == 0 ? null :
                mDocumentView.getChild(mDocumentView.getChildCount() - 1);
    }

    /**
     * The caret x is the summed width of all characters. Returns null when no font metrics are
     * available.
     */
    CaretPosition calculateCaretPositionAtEnd(final ContentView view) {
        final ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        if (metricContainer != null)
        {
            int totalPTLen = 0;
            final String value = view.getValue(true);
            for (int i = 0; i < value.length(); ++i)
            {
                totalPTLen += metricContainer.getCharWidth(value.charAt(i));
            }
            int offset = view.length(true);
            if (view instanceof SpanDataView && offset == 0)
            {
                // An empty span data view still counts one position
                offset = 1;
            }
            return new CaretPosition(view, offset, totalPTLen);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(final ContentView view, final int clickOffsetPT) {
        return calculateCaretPosition(view, clickOffsetPT, false);
    }

    CaretPosition calculateCaretPosition(final ContentView view, final int clickOffsetPT,
                                         final boolean forceEnd) {
        // Without element info, only focus-holding or inline object views get a position.
        final SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(view);
        if (elementInfo == null)
        {
            if (!view.maintainsFocus() && !(view instanceof InlineObjectView))
            {
                return null;
            }
            return CaretPosition.fromInlineObject(view, clickOffsetPT);
        }
        // Trailing spaces always put the caret at their start.
        if (view instanceof TrailingSpacesView)
        {
            return new CaretPosition(view, 0, 0);
        }
        else if (view.maintainsFocus() || view instanceof InlineObjectView)
        {
            return CaretPosition.fromInlineObject(view, clickOffsetPT);
        }
        if (forceEnd)
        {
            return calculateCaretPositionAtEnd(view);
        }
        return calculateCaretPositionInViewContent(view, clickOffsetPT, elementInfo);
    }

    /**
     * Accumulates character widths until the click is reached, then snaps to the nearer character
     * boundary. With 6pt characters, a click at 14 first stops at i=3 (18pt); the 4pt overshoot is
     * more than half a character, so the result is i=2 (12pt). A click at 16 stays at i=3.
     */
    private CaretPosition calculateCaretPositionInViewContent(final ContentView view, final int clickOffsetPT,
                                                              final SpanElementInfo elementInfo) {
        final ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        int charWidth = 0;
        int i = 0;
        int offsetPT = 0;
        if (metricContainer != null)
        {
            final String value = view.getValue(true);
            while (i < value.length() && offsetPT < clickOffsetPT)
            {
                charWidth = metricContainer.getCharWidth(value.charAt(i));
                offsetPT += charWidth;
                ++i;
            }
            // A click at or before 0 never enters the loop, so i stays 0 and no snapping is
            // needed.
            if (offsetPT > clickOffsetPT && clickOffsetPT > 0)
            {
                final int difference = offsetPT - clickOffsetPT;
                if (difference > (charWidth / 2))
                {
                    offsetPT -= charWidth;
                    --i;
                }
            }
            // At the start of a non-first view, the end of an adjacent previous view wins when
            // edit rights compare <= 0. At the end, the next view only wins with a strict < 0 and
            // never when it is a hyphen view, so ties settle on the earlier view.
            if (i == 0 && !view.isFirstChild())
            {
                final ContentView prev = ViewFinder.findNextView(view.getParent(), view, false);
                if (ParentedView.neighbours(view, prev) && compareEditRights(view, prev) <= 0)
                {
                    // Integer.MAX_VALUE as click offset places the caret at the end of the
                    // previous view.
                    final CaretPosition position = calculateCaretPosition(prev, Integer.MAX_VALUE);
                    if (position != null)
                    {
                        return position;
                    }
                }
            }
            else if (i == value.length() && !view.isLastChild())
            {
                final ContentView next = ViewFinder.findNextView(view.getParent(), view, true);
                if (ParentedView.neighbours(view, next) && !next.isHyphenView() && compareEditRights(view, next) < 0)
                {
                    return new CaretPosition(next, 0, 0);
                }
            }
            return new CaretPosition(view, i, offsetPT);
        }
        return null;
    }

    /**
     * For a non-content view, an image on a line resolves to its inline object view. Otherwise the
     * first content view below it is used, and for right-to-left content the offset moves to its
     * end.
     */
    CaretPosition calculateCaretPosition(final ViewTreePosition position) {
        final ParentedView view = position.resolve(mDocumentView);
        int offset = position.getOffset();
        ContentView content;
        if (!(view instanceof ContentView))
        {
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) != null)
            {
                content = getInlineObjectView(view);
            }
            else
            {
                content = ViewFinder.findFirstView(view, ContentView.class, VisitorTarget.BOTH, false);
                if (content == null)
                {
                    return null;
                }
                if (content.isRtl())
                {
                    offset = content.length(true);
                }
            }
        }
        else
        {
            content = (ContentView) view;
        }
        if (content.maintainsFocus())
        {
            // A focus-holding view has only two caret x values: 0 before it and its full width
            // after it. Offsets 0 and 1 also force editor focus.
            final CaretPosition caretPosition = new CaretPosition(content, offset, (offset < 1) ? 0 : content.getWidth());
            if (offset == 0 || offset == 1)
            {
                caretPosition.setForceEditorFocus(true);
            }
            return caretPosition;
        }
        return new CaretPosition(content, offset, calculateStringWidth(content, 0, offset));
    }

    /**
     * A null instance uses view index 0. Otherwise the index of the first view whose instance
     * chain contains the requested part's instance is used, falling back to 0. Returns null when
     * no span info resolves.
     */
    protected CaretPosition calculateCaretPosition(final TreePosition position, final boolean inclusive,
                                                   final AbstractPartInstance instance) {
        if (instance == null)
        {
            return calculateCaretPosition(position, inclusive, 0);
        }
        final SpanInfo info = resolveSpanInfo(position);
        if (info != null)
        {
            final Iterator<SpanInfo.ContentViewOffsetInfo> it = info.values();
            while (it.hasNext())
            {
                final ContentView view = it.next().getView();
                final AbstractPartInstance viewInstance = getPartInstance(view);
                final AbstractPartInstance targetInstance = getInstanceByPart(instance.getPart(), viewInstance);
                if (instance == targetInstance)
                {
                    return calculateCaretPosition(position, inclusive, info.getViewIndex(view));
                }
            }
            return calculateCaretPosition(position, inclusive, 0);
        }
        return null;
    }

    /**
     * Compares by equals and stops at the root instance, so a match above the root is never
     * returned.
     */
    private AbstractPartInstance getInstanceByPart(final AbstractPart part, AbstractPartInstance parentInstance) {
        while (parentInstance != null)
        {
            if (parentInstance.getPart().equals(part))
            {
                return parentInstance;
            }
            else if (parentInstance instanceof RootPartInstance)
            {
                break;
            }
            parentInstance = (AbstractPartInstance) parentInstance.getParent();
        }
        return null;
    }

  /**
   * Maps a document position to a caret in the formatted views. Returns null if the span has no
   * formatted views or no view covers the offset. Integer.MIN_VALUE and Integer.MAX_VALUE mean the
   * start and end of the view.
   */
  protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, int repeatedViewIndex) {
    SpanInfo info = resolveSpanInfo(position);
    if (info == null) {
      return null;
    }
    TreePosition spanPosition = new TreePosition(info.getSpan(), position.getOffset(), position.isInclusive());
    int offsetCorrection = mFormatterListener.getTreePositionOffsetCorrection(spanPosition, repeatedViewIndex);
    int offset = spanPosition.getOffset();
    SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection);
    if (viewInfo == null) {
      return null;
    }

    ContentView view = viewInfo.getView();
    if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
      // position is resolved during formatting or UI update -> determine exact position
      offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
    }
    // The view-relative offset subtracts the view's start within the span and the formatter's
    // correction. For example, span offset 12, view start 10 and correction 0 give 2; in an RTL
    // view of length 5 this is mirrored to 3.
    int viewOffset = offset - viewInfo.getOffset() - offsetCorrection;
    if (view.isRtl()) {
      viewOffset = view.length(true) - viewOffset;
    }

    if (view.maintainsFocus() || shouldMoveToPreviousView(inclusive, viewOffset, viewInfo)) {
      // inline views with caret focus are immutable
      // moves the caret to the end of the previous view on the same line
      ContentView prev;
      // At the span's first view the previous view is searched in the view tree, because the span
      // info has nothing before offset 0.
      if (viewInfo.getOffset() == 0) {
        prev = ViewFinder.findNextView(view.getParent(), view, false);
      }
      else {
        viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection - 1);
        prev = viewInfo == null ? null : viewInfo.getView();
      }

      // The caret only moves to the previous view if compareEditRights(view, prev) is not positive
      // and both views sit on the same line, so it never jumps across a line break.
      if (compareEditRights(view, prev) <= 0 && prev != null && ViewFinder.getParentLineView(view) == ViewFinder.getParentLineView(prev)) {
        view = prev;
        // The caret goes to the visual end of the previous view, which is offset 0 for RTL.
        viewOffset = view.isRtl() ? 0 : view.length(true);
      }
      if (view.maintainsFocus()) {
        return CaretPosition.fromInlineObject(view, viewOffset);
      }
    }
    else if (view instanceof InlineObjectView) {
      return CaretPosition.fromInlineObject(view, viewOffset);
    }
    else if (shouldMoveToNextView(inclusive, viewOffset, viewInfo) || view.isHyphenView()) {
      ContentView next = view;
      // Hyphen views never hold the caret, so they are skipped.
      do {
        next = ViewFinder.findNextView(next, true);
      } while (next != null && next.isHyphenView());
      if (compareEditRights(view, next) <= 0) {
        view = next;
        viewOffset = 0;
      }
    }
    // The pixel offset is the text width from the view start up to the caret.
    int offsetPT = calculateStringWidth(view, 0, viewOffset);
    return new CaretPosition(view, viewOffset, offsetPT);
  }

  protected SpanInfo resolveSpanInfo(TreePosition position) {
    Element element = position.resolve(mDocument, true);
    Span span = ElementFinder.findFirstDomElement(element, Span.class, VisitorTarget.BOTH, true);
    return resolveSpanInfo(span);
  }

  public SpanInfo resolveSpanInfo(Span span) {
    return mFormatterListener.resolveSpanInfo(span);
  }

  /**
   * Returns null after logging a warning if a font is missing.
   */
  ViewFontMetricsContainer createFontMetricsContainer(ContentView view) {
    FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());
    try {
      return provider.loadViewFontMetrics(view);
    }
    catch (MissingFontException e) {
      mLogger.warn(e.getMessage(), e);
      return null;
    }
  }

  int calculateStringWidth(ContentView view, int start, int end) {
    // Trailing spaces and offset 0 have no width. An inline object counts with its full width once
    // the offset is past it.
    if (view instanceof TrailingSpacesView || end == 0) {
      return 0;
    }
    else if (view instanceof InlineObjectView) {
      return end > 0 ? view.getWidth() : 0;
    }

    ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
    // A missing font yields width 0 instead of an exception.
    return metricContainer == null ? 0 : metricContainer.calculateStringWidth(start, end, true);
  }

  /**
   * An inclusive caret at the visual start of a non-empty view prefers the end of the previous
   * view.
   */
  private boolean shouldMoveToPreviousView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo) {
    ContentView contentView = viewInfo.getView();
    if (inclusive && isContentViewStartEnd(contentView, viewOffset, true) && !contentView.isEmpty()) {
      return true;
    }

    return false;
  }

  /**
   * For RTL views the start and end checks swap, because view offsets were already mirrored: a
   * logical start shows up as viewOffset == length.
   */
  protected boolean isContentViewStartEnd(ContentView contentView, int viewOffset, boolean start) {
    if (contentView.isRtl()) {
      start = !start;
    }
    return start ? viewOffset == 0 : viewOffset == contentView.length(true);
  }

  /**
   * A non-inclusive caret at the visual end of a non-empty view prefers the start of the next
   * view.
   */
  private boolean shouldMoveToNextView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo) {
    ContentView contentView = viewInfo.getView();

    if (!inclusive && isContentViewStartEnd(contentView, viewOffset, false) && !contentView.isEmpty()) {
      return true;
    }

    return false;
  }

  /**
   * Returns null for a null caret, or when neither the view nor an inline object's original view
   * maps to an element.
   */
  protected TreePosition calculateTreePosition(CaretPosition caretPosition) {
    if (caretPosition != null) {
      SpanElementInfo elementInfo = (SpanElementInfo)mFormatterListener.getElementInfo(caretPosition.getContentView());
      if (elementInfo != null) {
        return caretPosition.getTreePosition(elementInfo.getElement(), elementInfo.getOffset());
      }
      else if(caretPosition.getContentView() instanceof InlineObjectView){
        ParentedView original = ((InlineObjectView)caretPosition.getContentView()).getOriginalView();
        ElementInfo info = mFormatterListener.getElementInfo(original.getParent());
        if (info != null) {
          AbstractPartInstance instance = getPartInstance(original);
          // Images are addressed directly with the caret offset.
          if(info.getElement() instanceof Image) {
            return new TreePosition(info.getElement(), caretPosition.getOffset());
          }
          // Otherwise the element is a SpanItem, and the position becomes span-relative. For
          // example, an item starting at 7 with caret offset 1 gives 8.
          Span span = (Span)info.getElement().getParent();
          int itemOffset = span.getItemTextStartPosition((SpanItem)info.getElement(), instance);
          return new TreePosition(info.getElement().getParent(), itemOffset + caretPosition.getOffset());
        }
      }
    }
    return null;
  }

  TextSelection calculateTextSelection(ViewTextSelection selection) {
    ContentView view = selection.getStartPosition().resolveContentView(mDocumentView);
    // The pixel offset is irrelevant for tree mapping, so 0 is passed.
    TreePosition start = calculateTreePosition(new CaretPosition(view, selection.getStartPosition().getOffset(), 0));
    AbstractPartInstance instance = getPartInstance(view);

    view = selection.getEndPosition().resolveContentView(mDocumentView);
    TreePosition end = calculateTreePosition(new CaretPosition(view, selection.getEndPosition().getOffset(), 0));

    return new TextSelection(start, end, true, instance, getPartInstance(view));
  }

  protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next) {
    return getNextTextPosition(position, next, false);
  }

  /**
   * Returns null if the position is not inside a content view; a selected image is handled first.
   * MIN_VALUE and MAX_VALUE results mean entering a view from its start or end.
   */
  protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters) {
    ContentView original = position.resolveContentView(mDocumentView);
    if (original == null) {
      ParentedView sel = position.resolve(mDocumentView);
      if (sel instanceof ImageView) {
        // img selected
        handleImagePosition((ImageView)sel, true);
      }
      return null;
    }

    // move always into inline fields with caret focus
    if (shouldEnterInlineField(original, position.getOffset(), next)) {
      return new ViewTreePosition(original, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
    }

    ContentView current = original;
    int contentLength = current.length(true);
    int lastPosition = contentLength;
    boolean charDirection = next;
    // When the view runs opposite to its paragraph, the character direction flips and one extra
    // position is allowed. For a length of 4, offset 4 stays inside the view and only -1 leaves
    // it.
    boolean opposite = current.isRtlOppositeToParagraph();
    if (opposite) {
      charDirection = !next;
      lastPosition += 1;
    }
    int offset = charDirection ? position.getOffset() + 1 : position.getOffset() - 1;
    if (offset >= 0 && offset < lastPosition) {
      // One step in from the edge of an editable data view enters its caret focus instead of
      // stopping inside the text.
      if (((next && offset == 1) || (!next && offset == contentLength - 1)) && current instanceof SpanDataView && canBeEdited((SpanDataView)current, 0)) {
        // go into caret focus of the data element
        return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
      }
      return new ViewTreePosition(current, offset);
    }

    // viewEnd means the step went past the view's trailing edge. Cell traversal below is only
    // tried when it did not.
    boolean viewEnd = opposite ? offset < 0 : offset == lastPosition;
    CellView cell = viewEnd ? null : ViewFinder.getParentCellView(original);
    if (cell != null) {
      boolean nextInRow = next;
      // In RTL rows, "next" in reading order is the previous cell visually.
      if (cell.getRow().isRtl()) {
        nextInRow = !next;
      }
      ContentView last = nextInRow ? ViewFinder.findLastView(cell, ContentView.class) : ViewFinder.findFirstView(cell, ContentView.class);
      // Only when the caret leaves the last view in the cell, in row order, does it move on to
      // neighbouring cells. Cells without any content view are skipped.
      if (last == current) {
        ViewTreePosition cellPosition = getNextCellPosition(position, next, ignoreHeadersFooters);
        while (cellPosition != null) {
          cell = (CellView)cellPosition.resolve(mDocumentView);
          current = nextInRow ? ViewFinder.findFirstView(cell, ContentView.class) : ViewFinder.findLastView(cell, ContentView.class);
          if (current != null) {
            return resolveNextTextPosition(original, current, offset, viewEnd, next);
          }

          cellPosition = getNextCellPosition(cellPosition, next, ignoreHeadersFooters);
        }

        current = getNextAvailableContentView(current, next);
      }
      else {
        current = getNextAvailableContentView(current, next);
      }
    }
    else {
      current = getNextAvailableContentView(current, next);
    }

    return resolveNextTextPosition(original, current, offset, viewEnd, next);
  }

  protected boolean shouldEnterInlineField(ContentView view, int offset, boolean next) {
    // Inline fields with caret focus are entered only while the caret is visible and it steps off
    // their edge.
    if (view.maintainsFocus() && !getCaret().isHidden() && ((next && offset == 0) || (!next && offset == 1))) {
      return true;
    }

    return false;
  }


  protected ContentView getNextAvailableContentView(ContentView view, boolean next) {
    return ViewFinder.findNextAvailableContentView(view, next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
  }

  protected ViewTreePosition resolveNextTextPosition(ContentView original, ContentView current, int offset, boolean viewEnd, boolean next) {
    // Views without element info have no document counterpart and are skipped.
    while (current != null && getElementInfo(current) == null) {
      current = ViewFinder.findNextView(current, next);
    }

    if (current == null) {
      // With no further view, the caret stays at the end of the original view if it was leaving
      // it.
      if (viewEnd) {
        return new ViewTreePosition(original, original.length(true));
      }
      else if (next && offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView)original, 0)) {
        // go into caret focus of the data element
        // do not support caret focus for other elements
        return new ViewTreePosition(original, Integer.MIN_VALUE);
      }
      return null;
    }

    // A paragraph change or forced line break needs a fresh offset instead of carrying the old one
    // over.
    if (!isInSamePar(original, current) || isForcedLineBreak(original, current, next)) {
      if (next) {
        if (offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView)original, 0)) {
          // go into caret focus of the data element
          // do not support caret focus for other elements
          return new ViewTreePosition(original, Integer.MIN_VALUE);
        }
        // end of par
        if (viewEnd) {
          current = original;
        }
        else {
          offset = 0;
        }
      }
      else {
        // Moving back lands at the end of the previous view. An empty editable data view is
        // entered at its end instead.
        offset = current.length(true);
        if (offset == 0 && current instanceof SpanDataView && canBeEdited((SpanDataView)current, 0)) {
          return new ViewTreePosition(current, Integer.MAX_VALUE);
        }
      }
    }
    else {
      LineView currentLine = ViewFinder.getParentLineView(current);
      boolean oppositeDir = current.isRtl() ^ currentLine.isRtl();
      if (currentLine == ViewFinder.getParentLineView(original)) {
        if (ViewFinder.textNeighbours(original, current, next)) {
          if (current instanceof InlineFieldView) {
            if (next) {
              return viewEnd ? new ViewTreePosition(original, original.length(true)) : new ViewTreePosition(current, Integer.MIN_VALUE);
            }
            else {
              offset = Integer.MAX_VALUE;
            }
          }
          else if (oppositeDir) {
            // switch direction between line and view
            if (viewEnd && next) {
              current = original;
              offset = original.length(true);
            }
            else {
              offset = next ? current.length(true) - 1 : 0;
            }
          }
          else {
            // Moving forward lands on 0 after leaving the original's end, otherwise on 1. Moving
            // back lands one before the end of the current view.
            offset = next ? (viewEnd ? 0 : 1) : current.length(true) - 1;
          }
        }
        else if (viewEnd) {
          if (next && (original instanceof InlineObjectView || current instanceof InlineObjectView)) {
            return new ViewTreePosition(current, 0);
          }
          else {
            return new ViewTreePosition(original, original.length(true));
          }
        }
        else {
          offset = next ? 0 : original instanceof InlineObjectView || current instanceof InlineObjectView ? current.length(true) - 1 : current.length(true);
        }
        // Offset 1 in a hyphen view is not a caret stop, so the caret moves on to the following
        // view.
        if (current.isHyphenView() && offset == 1) {
          current = getNextAvailableContentView(current, next);
          if (current == null) {
            return null;
          }
          offset = 0;
        }
      }
      else if (ViewFinder.nextLineNeighbours(original, current, next)) {
        if (current instanceof InlineFieldView) {
          offset = 1;
        }
        else if (original instanceof InlineFieldView || original instanceof InlineObjectView) {
          if (next && viewEnd) {
            return new ViewTreePosition(original, original.length(true));
          }
          offset = 0;
        }
        else {
          offset = next ? 0 : current.length(true);
        }
      }
      else if (viewEnd) {
        return new ViewTreePosition(original, original.length(true));
      }
      else {
        offset = next ? 0 : current.length(true);
      }

      // Data views may override the computed position.
      if (current instanceof SpanDataView) {
        ViewTreePosition result = checkDataViewPosition(original, (SpanDataView)current, viewEnd, next);
        if (result != null) {
          return result;
        }
      }
    }
    return new ViewTreePosition(current, offset);
  }

  /**
   * Two different ParViews still count as one paragraph if they belong to the same part instance
   * and map to equal element info, as when one paragraph is formatted into several views.
   */
  private boolean isInSamePar(ContentView first, ContentView second) {
    ParView firstPar = ViewFinder.getParentView(first, ParView.class);
    ParView secondPar = ViewFinder.getParentView(second, ParView.class);
    if (firstPar == secondPar) {
      return true;
    }

    AbstractPartInstance firstInstance = getPartInstance(firstPar);
    AbstractPartInstance secondInstance = getPartInstance(secondPar);
    if (firstInstance != secondInstance) {
      return false;
    }
    return getElementInfo(firstPar).equals(getElementInfo(secondPar));
  }

  private boolean isForcedLineBreak(ContentView original, ContentView current, boolean next) {
    if (next) {
      // go in bidirectional or single text views to next line
      if (original.isForcedLineBreak() && !original.isRtl()) {
        return true;
      }
      // go over bidirectional or single text views to next line
      ContentView nextView = ViewFinder.findNextView(original.getParent(), original, true);
      if (nextView != null && nextView.isForcedLineBreak() && nextView.isEmpty()) {
        return true;
      }
    }
    else {
      // go in from bidirectional or single text views to next line
      if (original.isRtl() && original.isForcedLineBreak()) {
        return true;
      }
      // go over from bidirectional or single text views to next line
      if (current.isForcedLineBreak() && !current.isRtl()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null result keeps the position computed by the caller.
   */
  private ViewTreePosition checkDataViewPosition(ContentView original, SpanDataView current, boolean viewEnd, boolean next) {
    if (viewEnd) {
      return new ViewTreePosition(original, original.length(true));
    }
    else if (canBeEdited(current, 0)) {
      return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
    }
    else if (current.isEmpty()) {
      // ignore empty data views
      return getNextTextPosition(new ViewTreePosition(current, 0), next);
    }

    return null;
  }

  public boolean canBeEdited(SpanDataView view, int offset) {
    if (getEditDataParameter(view, offset) != null) {
      return true;
    }
    return false;
  }

  /**
   * Non-null only in the end-user editor with no active selection, when the user roles allow INPUT
   * on the part and the data is editable, not "resolve", and its expression resolves to a node.
   */
  public EditDataParameter getEditDataParameter(SpanDataView view, int offset) {
    if (isEndUserEditor() && !mTextSelectionHandler.isSelected()) {
      ElementInfo info = getElementInfo(view);
      if (info != null) {
        Span span = (Span)info.getElement();
        Part part = ElementFinder.getParentPart(span);
        if (part.isAllowed(mUserRoles, PartOperation.INPUT)) {
          AbstractPartInstance instance = info.getCurrentInstance();

          Data data = view.getData();
          if (data != null && data.isEditable() && !data.isResolve()) {

            String expression = data.getExpression();

            Span spanItemParent = data.getSpanItemParent().getSpan();
            String scriptID = AbstractElement.generateScriptID(spanItemParent);

            ContextExceptionCollector collector = new ContextExceptionCollector();
            // The collector must be popped in finally even if resolution throws, or later lookups
            // would report into this stale handler. Keep push and pop paired.
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
            try {
              DataNode node = instance.getDataContainer().resolveDataNodeReference(expression, spanItemParent, scriptID);
              if (node != null) {
                return new EditDataParameter(view, node, offset, span.getStyle().getLanguage());
              }
            }
            finally {
              ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
          }
        }

      }
    }
    return null;
  }

  protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean next) {
    ViewTextSelection selection = getNextWord(position, next);
    if (selection != null) {
      // check if word was in other view
      ParentedView view = position.resolve(mDocumentView);
      ParentedView nextView = selection.getStartPosition().resolve(mDocumentView);
      ParView first = ViewFinder.getParentView(view, ParView.class);
      ParView second = ViewFinder.getParentView(nextView, ParView.class);
      // Different ParViews of the same paragraph element are not treated as a paragraph change.
      if (first != second && mFormatterListener.getElementInfo(first).getElement() != mFormatterListener.getElementInfo(second).getElement()) {
        // word is in another paragraph -> go to paragraph end, if not already there
        if (next) {
          LineView currentLine = ViewFinder.getParentLineView(view);
          LineView nextLine = ViewFinder.getParentLineView(nextView);
          ViewTreePosition parent = ViewTreePosition.getClosestCommonParent(position, selection.getStartPosition());
          // The word lies in another cell, or on the line following the current line's parent.
          if (ViewFinder.getParentLineView(parent.resolve(mDocumentView)) == null || nextLine == ViewFinder.getParentLineView(currentLine.getParent())) {
            // in different cell or paragraphs -> search the word at the end of the par
            ContentView last = getLineEnd(currentLine);
            ViewTreePosition lastPosition = new ViewTreePosition(last, last.length(true));
            // Go to the line end only if the caret is not already there; otherwise continue to the
            // next word's start.
            if (!ViewFinder.isEqualTextPosition(lastPosition, position, mDocumentView)) {
              return lastPosition;
            }
          }
          return selection.getStartPosition();
        }
        else {
          // Moving back stops at the end of the word in the previous paragraph.
          return selection.getEndPosition();
        }
      }
      return selection.getStartPosition();
    }

    // With no further word, moving forward goes to the end of the current word unless the caret is
    // already there.
    if (next) {
      ViewTextSelection current = new WordFinder().getWordAt(
          position, Collections.singletonList((ParView)ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)));
      if (current != null && !position.equals(current.getEndPosition())) {
        return current.getEndPosition();
      }
    }

    return null;
  }

    /**
     * Finds the next or previous word for caret navigation. Returns null when the position does
     * not resolve or no further text position exists.
     */
    ViewTextSelection getNextWord(ViewTreePosition position, boolean directionNext) {
        ParentedView currentView = position.resolveContentView(mDocumentView);
        if (currentView == null) {
            return null;
        }
        // At the start / end of an inline object like an image jump to its other side.
        if (currentView instanceof InlineObjectView
                && (directionNext && position.getOffset() == 0 || !directionNext && position.getOffset() == 1)) {
            ViewTreePosition imagePosition = new ViewTreePosition(position.getPositions(), directionNext ? 1 : 0);
            return new ViewTextSelection(imagePosition, imagePosition, true);
        }
        ContentView contentView = (ContentView) currentView;
        ParView parView = ViewFinder.getParentView(contentView, ParView.class);
        // Repeated content is searched only in its own paragraph view. Otherwise all views of the
        // paragraph's element in its part instance are searched, so a word split across views is
        // found whole.
        List<ParView> parViews = ViewFinder.isRepeatedContent(parView) ? Collections.singletonList(parView)
                : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
        WordFinder wordFinder = new WordFinder();
        ViewTextSelection wordSelection = wordFinder.getWordAt(position, parViews);
        if (wordSelection == null) {
            // A view the caret cannot keep becomes a collapsed selection at the caret, and the
            // search starts from there.
            if (!contentView.maintainsFocus()) { // Can cursor enter a none-editable
                // span?
                wordSelection = new ViewTextSelection(position, position, directionNext);
            }
            else {
                if (directionNext) {
                    // Moving forward from offset 0 of a view that keeps the focus returns the
                    // sentinel offset Integer.MIN_VALUE instead of a real position. The loop below
                    // treats the same sentinel as a word break.
                    if (position.getOffset() == 0) {
                        // Return position with special offset "Integer.MIN_VALUE" to mark this
                        // position as word break.
                        ViewTreePosition realPosition = new ViewTreePosition(position.getPositions(), Integer.MIN_VALUE);
                        return new ViewTextSelection(realPosition, realPosition, true);
                    }
                }
                else {
                    // Moving backward from offset 1 returns the sentinel Integer.MAX_VALUE. This
                    // mirrors the forward case above.
                    if (position.getOffset() == 1) {
                        // Return position with special offset "Integer.MAX_VALUE" to mark this
                        // position as word break.
                        ViewTreePosition realPosition = new ViewTreePosition(position.getPositions(), Integer.MAX_VALUE);
                        return new ViewTextSelection(realPosition, realPosition, true);
                    }
                }
                // An empty selection at the caret is the starting point for the search below.
                wordSelection = new ViewTextSelection(position, position, true);
            }
        }
        ViewTreePosition adjacentPosition = directionNext ? wordSelection.getEndPosition() : wordSelection.getStartPosition();
        Character adjacentChar = getCharAt(adjacentPosition);
        if (adjacentChar == null && wordSelection.getStartPosition() != wordSelection.getEndPosition()) {
            return null;
        }
        // With previous word function return the current word if the cursor is not already at its start.
        if (!directionNext && !ViewFinder.isEqualTextPosition(position, adjacentPosition, mDocumentView)
                && adjacentChar != null && !Utils.isWhitespace(adjacentChar)) {
            return wordSelection;
        }
        ViewTreePosition startPos = wordSelection.getStartPosition();
        // For a view that cannot be focused, the search starts one offset before the word end. At
        // offset 0 this gives -1.
        if (directionNext && !canBeFocused(contentView)) {
            adjacentPosition = new ViewTreePosition(adjacentPosition.getPositions(), adjacentPosition.getOffset() - 1);
        }
        // Skip all following white spaces to get the beginning of the next word.
        do {
            adjacentPosition = getNextTextPosition(adjacentPosition, directionNext);
            if (adjacentPosition == null) { // No more positions to search in.
                return null;
            }
            // Special offsets mark a word break.
            if (adjacentPosition.getOffset() == Integer.MIN_VALUE || adjacentPosition.getOffset() == Integer.MAX_VALUE) {
                ViewTreePosition breakPosition = new ViewTreePosition(adjacentPosition.getPositions(),
                        directionNext ? 0 : ((ContentView) adjacentPosition.resolve(mDocumentView)).length(true));
                return ViewFinder.isEqualTextPosition(position, breakPosition, mDocumentView)
                        ? new ViewTextSelection(adjacentPosition, adjacentPosition, true)
                        : new ViewTextSelection(breakPosition, breakPosition, true);
            }
            // The skipped caret position is used only to find the content view. The word search
            // itself continues from adjacentPosition.
            ViewTreePosition caretPosition = skipDisabledInput(adjacentPosition, directionNext);

            contentView = calculateCaretPosition(caretPosition).getContentView();

            if (contentView instanceof InlineObjectView) {
                // Stop at the inline object instead of searching for the start of a word.
                ViewTreePosition imagePosition = new ViewTreePosition(adjacentPosition.getPositions(), directionNext ? 0 : 1);
                if (ViewFinder.isEqualTextPosition(position, imagePosition, mDocumentView)) {
                    // Already at this side of the object, so return its other side.
                    imagePosition = new ViewTreePosition(adjacentPosition.getPositions(), directionNext ? 1 : 0);
                    return new ViewTextSelection(imagePosition, imagePosition, true);
                }
                else {
                    return new ViewTextSelection(imagePosition, imagePosition, true);
                }
            }

            parView = ViewFinder.getParentView(contentView, ParView.class);
            // Same rule as for the first paragraph, but the repeated check here is made on the
            // top-level container.
            parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
                    ? Collections.singletonList(parView)
                    : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
            wordSelection = wordFinder.getWordAt(adjacentPosition, parViews);
            if (wordSelection != null) {
                adjacentChar = getCharAt(wordSelection.getStartPosition());
            }
        } while (wordSelection == null // No word was found in the search range.
                || adjacentChar != null && Utils.isWhitespace(adjacentChar) // Found only a whitespace.
                || ViewFinder.isEqualTextPosition(startPos, wordSelection.getStartPosition(), mDocumentView));
        return wordSelection;
    }

    /**
     * Span data counts as focusable when it can be edited at offset 0.
     */
    private boolean canBeFocused(ContentView contentView) {
        return contentView.maintainsFocus()
                || contentView instanceof SpanDataView && canBeEdited((SpanDataView) contentView, 0)
                || contentView instanceof InlineObjectView;
    }

    /**
     * Returns the character at the position. When the offset is at the end of a view's text, it
     * moves on to the following views. Returns null when no view resolves or no views follow.
     */
    private Character getCharAt(ViewTreePosition position) {
        ContentView contentView = position.resolveContentView(mDocumentView);
        if (contentView == null) {
            return null;
        }
        String text = contentView.getValue(true);
        int offset = position.getNormalizedOffset();
        ParView parentView = ViewFinder.getParentView(contentView, ParView.class);
        // At the end of the text search the next view.
        while (text.length() == offset) {
            contentView = ViewFinder.findNextView(contentView, true);
            if (contentView == null) {
                return null; // No more views to search in.
            }
            text = contentView.getValue(true);
            offset = 0;
            // Empty views in the same paragraph are stepped over. Any non-empty view stops the
            // loop, reading its character at offset 0.
            if (!text.isEmpty() || parentView.equals(ViewFinder.getParentView(contentView, ParView.class))) {
                continue;
            }
            // Accept an empty view of another paragraph only if more views follow.
            if (ViewFinder.findNextView(contentView, true) == null) {
                return null;
            }
            break;
        }
        return Utils.isEmpty(text) ? '\0' : text.charAt(offset);
    }

    /**
     * Return the next paragraph position before or after the current position.
     *
     * @param position          The position where the paragraph navigation starts.
     * @param directionNext     Specify whether the next paragraph or the previous paragraph will be returned.
     * @param includingImages   Whether images are navigation targets too.
     */
    ViewTreePosition getNextParagraphPosition(ViewTreePosition position, boolean directionNext, boolean includingImages) {
        // Finds the next or previous paragraph boundary. Forward targets are the end of the last
        // content view; backward targets are the start of the first. Returns null at the document
        // boundary.
        ContentView startContentView = position.resolveContentView(mDocumentView);
        ContentView contentView = null;
        int newOffset = 0;
        ParentedView currentView = startContentView;
        // Is the start position an inline object like an image?
        if (currentView == null) {
            ParentedView resolvedView = position.resolve(mDocumentView);
            if (!(resolvedView instanceof ImageView)) {
                return null;
            }
            currentView = resolvedView;
        } else {
            ParView parView = ViewFinder.getParentView(startContentView, ParView.class);
            // The boundary of the current paragraph is taken over all views of its element, unless
            // it is a repeated container.
            List<ParView> parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
                    ? Collections.singletonList(parView)
                    : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
            currentView = directionNext ? parViews.get(parViews.size() - 1) : parViews.get(0);
            contentView = directionNext ? ViewFinder.findLastView(currentView, ContentView.class, VisitorTarget.BOTH, false)
                    : ViewFinder.findFirstView(currentView, ContentView.class, VisitorTarget.BOTH, false);
            contentView = ViewFinder.skipFormatterBasedContent(contentView);
            newOffset = directionNext ? contentView.length(true) : 0;
        }

        // The caret moves on to the next paragraph only when starting from an image or from the
        // boundary view itself when it keeps the focus, or when it is already on the boundary.
        // Otherwise the boundary of the current paragraph is returned.
        if (startContentView == null
                || startContentView == contentView && startContentView.maintainsFocus()
                || ViewFinder.isEqualTextPosition(position, new ViewTreePosition(contentView, newOffset), mDocumentView)) {
            currentView = ViewFinder.findNextParNavigationView(currentView, directionNext, includingImages);
            if (currentView == null) {
                return null;
            }
            // Images are returned as a whole view position, without an offset.
            if (currentView instanceof ImageView) {
                return new ViewTreePosition(currentView);
            }
            if (!directionNext) {
                // Navigation can enter the whole tree up to the first view.
                currentView = getElementViews(getElementInfo(currentView).getElement(), getPartInstance(currentView)).get(0);
            }
            // After the backward step, the start is the first view of the found element, so the
            // caret reaches the paragraph's start even when it spans several views.
            contentView = directionNext ? ViewFinder.findLastView(currentView, ContentView.class) : ViewFinder.findFirstView(currentView, ContentView.class);
            contentView = ViewFinder.skipFormatterBasedContent(contentView);
            newOffset = directionNext ? contentView.length(true) : 0;
        }
        return contentView != null ? new ViewTreePosition(contentView, newOffset) : null;
    }

    ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean directionNext) {
        return getNextCellPosition(position, directionNext, false);
    }

    /**
     * @param position   search next/ previous cell position at this position.
     * @param directionNext  search direction
     * @param ignoreHeadersFooters  ignore header and footer rows if enabled.
     * @return the next/ previous cell position.
     */
    ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean directionNext, boolean ignoreHeadersFooters) {
        CellView currentCellView = ViewFinder.getParentCellView(position.resolve(mDocumentView));
        if (currentCellView == null) {
            return null;
        }
        ParentedView currentView = position.resolve(mDocumentView);
        // The boundary content view is chosen before the right-to-left flip, so it follows the
        // direction the caller asked for.
        ContentView lastContentView = directionNext ? ViewFinder.findLastView(currentCellView, ContentView.class)
                : ViewFinder.findFirstView(currentCellView, ContentView.class);
        RowView rowView = ViewFinder.getParentView(currentCellView, RowView.class);
        // Right-to-left rows reverse the direction within the row.
        if (rowView.isRtl()) {
            directionNext = !directionNext;
        }
        // When the caret is on the cell's boundary content view, the search starts from that view;
        // otherwise it starts from the cell.
        currentView = ViewFinder.findNextView(rowView, currentView == lastContentView ? currentView : currentCellView, directionNext, ignoreHeadersFooters);
        CellView newCellView = ViewFinder.getParentCellView(currentView);

        if (newCellView == null) { // No more cell views in the current row?
            TableView tableView = ViewFinder.getParentTableView(rowView);
            // The next row is searched across all views of the table element, so navigation can
            // cross into another view of the same table.
            List<TableView> tableViews = (List<TableView>) getElementViews(getElementInfo(tableView).getElement());
            rowView = ViewFinder.findNextRow(rowView, tableView, tableViews, directionNext);
            if (rowView == null) {
                return null; // last cell position in the table was found
            }
            newCellView = directionNext ? ViewFinder.findFirstView(rowView, CellView.class) : ViewFinder.findLastView(rowView, CellView.class);
            // The caret's table position is updated only when the row changes.
            mCaret.setTablePosition(tableView.getCellPosition(newCellView));
        }
        return new ViewTreePosition(newCellView);
    }

    /**
     * Stays within the current row and returns null at its end. Unlike getNextCellPosition, it
     * does not reverse the direction for right-to-left rows.
     */
    private ViewTreePosition getNextCellPositionInRow(ViewTreePosition position, boolean directionNext) {
        CellView currentCellView = ViewFinder.getParentView(position.resolve(mDocumentView), CellView.class);
        if (currentCellView == null) {
            return null;
        }
        RowView rowView = ViewFinder.getParentView(currentCellView, RowView.class);
        CellView newCellView = ViewFinder.findNextView(rowView, currentCellView, directionNext);
        return newCellView == null ? null : new ViewTreePosition(newCellView);
    }

    /**
     * Adding the same listener twice registers it twice. Each removal takes out one occurrence.
     */
    @Override
    public HandlerRegistration addControllerEventListener(ControllerEventListener l) {
        mControllerListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeControllerEventListener(l);
            }
        };
    }

    public void removeControllerEventListener(ControllerEventListener l) {
        mControllerListeners.remove(l);
    }

    /**
     * Add the listener.
     *
     * @param l Listener to add.
     * @return HandlerRegistration the handler registration.
     */
    public HandlerRegistration addTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mTextSelectionHandler.addTextSelectionHandlerEventListener(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeTextSelectionHandlerEventListener(l);
            }
        };
    }

    public void removeTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mTextSelectionHandler.removeTextSelectionHandlerEventListener(l);
    }

    public HandlerRegistration addCaretListener(CaretListener l) {
        mCaretListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeCaretListener(l);
            }
        };
    }

    public void removeCaretListener(CaretListener l) {
        mCaretListeners.remove(l);
    }

    public HandlerRegistration addImageSelectionListener(ImageSelectionListener l) {
        mImageSelectionListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeImageSelectionListener(l);
            }
        };
    }

    public void removeImageSelectionListener(ImageSelectionListener l) {
        mImageSelectionListeners.remove(l);
    }

    public HandlerRegistration addOperationListener(OperationListener l) {
        mOperationListeners.add(l);
        return () -> removeOperationListener(l);
    }

    public void removeOperationListener(OperationListener l) {
        mOperationListeners.remove(l);
    }

    public HandlerRegistration addPartChangeListener(PartChangeListener l) {
        mPartChangeListeners.add(l);
        return () -> removePartChangeListener(l);
    }

    public void removePartChangeListener(PartChangeListener l) {
        mPartChangeListeners.remove(l);
    }

    public HandlerRegistration addSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
        // Returns null when no spell check manager is set. Callers must not call removeHandler on
        // the result without a null check.
        if (mSpellCheckManager != null) {
            return mSpellCheckManager.addListener(l);
        }
        return null;
    }

    public void removeSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
        if (mSpellCheckManager != null) {
            mSpellCheckManager.removeListener(l);
        }
    }

    private void fireSpecialCharactersFound(boolean caretPositioning) {
        // Iterates the live list. A listener that adds or removes controller listeners here would
        // make the iteration fail.
        for (ControllerEventListener l : mControllerListeners) {
            // Listeners receive the controller's own set, not a copy.
            l.specialCharactersFound(mSpecialCharacters, caretPositioning);
        }
    }

    private void fireCaretPositionChanged(CaretPosition textPosition, boolean userAction) {
        // Set the style constants context lazy. Compute the styles only once the first
        // time the style constants getter is used.
        Constants.StyleConstantsContext styleConstantsContext =
                new Constants.LazyStyleConstantsContext(mDocument.getRoot());
        // The lazy style context is available to caret listeners only during notification. It is
        // popped in finally even when a listener throws.
        ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, styleConstantsContext);
        try {
            // Listeners are called on a copy of the list, so one may remove itself while being
            // notified.
            for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
                l.caretPositionChanged(textPosition, userAction);
            }
        } finally {
            ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
        }
    }

    private void fireImageSelected(AbstractImage imageData, ImageView imageView, boolean userAction) {
        for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
            l.imageSelected(imageView, userAction);
        }
        for (ImageSelectionListener l : mImageSelectionListeners.toArray(new ImageSelectionListener[mImageSelectionListeners.size()])) {
            l.imageSelected(imageData);
        }
    }

    private void fireImageSelectionRemoved() {
        for (ImageSelectionListener l : mImageSelectionListeners.toArray(new ImageSelectionListener[mImageSelectionListeners.size()])) {
            l.imageSelectionRemoved();
        }
    }

    private void fireReformattingStarted(boolean whole) {
        // Stays null while formatting runs, until fireReformattingFinished stores the type.
        mLastReformatType = null;
        logEvent("Formatting", true);
        for (ControllerEventListener l : mControllerListeners) {
            l.reformattingStarted(whole);
        }
    }

    private void fireReformattingFinished(ReformatManager.ReformatType reformatType) {
        mLastReformatType = reformatType;
        logEvent("Formatting", false);
        boolean completeFormatting = reformatType == ReformatManager.ReformatType.COMPLETE_REFORMAT;
        for (ControllerEventListener l : mControllerListeners) {
            l.reformattingFinished(completeFormatting);
        }
        // Opens the rendering log event that fireDocumentRendered closes.
        logEvent("Rendering", true);
    }

    private void fireDocumentRendered(AbstractEditor editor) {
        logEvent("Rendering", false);
        for (ControllerEventListener l : mControllerListeners) {
            l.documentRendered(editor);
        }
    }

    protected void fireEditorFocusLost() {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorFocusLost();
        }
    }

    protected void fireEditorFocusGained() {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorFocusGained();
        }
    }

    private void firePropertiesShown(boolean visible) {
        for (ControllerEventListener l : mControllerListeners) {
            l.propertiesShown(visible);
        }
    }

    private void fireShowFormatterSymbols(boolean visible) {
        for (ControllerEventListener l : mControllerListeners) {
            l.showFormatterSymbols(visible);
        }
    }

    protected void fireToggleResponsivePageMode(boolean responsivePageMode) {
        for (ControllerEventListener l : mControllerListeners) {
            l.toggleResponsivePageMode(responsivePageMode);
        }
    }

    public void showDialog(Enum type, Object parameter) {
        showDialog(type, parameter, null);
    }

    protected void showDialog(Enum type, Object parameter, DialogHandlerListener l) {
        // Without a dialog manager this is a no-op. Initialization failures are logged as warnings
        // and not thrown.
        if (mDialogManager != null) {
            try {
                mDialogManager.showDialog(type, parameter, l);
            } catch (ComponentInitializationException e) {
                mLogger.warn(e.getMessage(), e);
            }
        }
    }

    private void hideDialog(Enum type) {
        if (mDialogManager != null) {
            mDialogManager.hideDialog(type);
        }
    }

    /**
     * Notifies the controller listeners of a document action.
     *
     * @param type       The code of the action.
     * @param attributes The data of the action.
     */
    protected void fireDocumentAction(ActionCode type, Object attributes) {
        for (ControllerEventListener l : mControllerListeners) {
            l.documentAction(type, attributes);
        }
    }

    public void fireEditorAction(ActionCode type, Object parameter) {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorAction(type, parameter);
        }
    }

    private void firePartChanged(Part previousPart, Part newPart) {
        ContextExceptionCollector collector = null;
        ContextExceptionHandler contextExceptionHandler =
                ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // Push the base context.
        pushBaseContext();
        try {
            // A collector is pushed only when enabled and no handler is registered yet. It is
            // popped only when this call pushed it, so an outer handler stays in place.
            if (mUseInternalExceptionCollector && contextExceptionHandler == null) {
                collector = new ContextExceptionCollector();
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
            }
            TextSelection selection = mTextSelectionHandler.getTextSelection();
            List<Element> elements = getSelectedElements(selection);
            for (PartChangeListener l : mPartChangeListeners) {
                l.partChanged(previousPart, newPart, mUserRoles, elements);
            }
        } finally {
            ContextRegistry.getInstance().pop(BaseContext.class);
            if (collector != null) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
        }
    }

    private void fireOperationFinished(Operation op, TreePosition refPos) {
        for (OperationListener l : mOperationListeners) {
            // The current action and its parameter are passed along with every finished operation.
            l.operationFinished(mCurrentAction, mCurrentActionParameter, op, refPos);
        }
    }

    /**
     * Notifies the operation listeners that the execution of an operation starts.
     */
    protected void fireBeforeOperationExecute() {
        for (OperationListener l : mOperationListeners) {
            l.beforeExecuteOperation();
        }
    }

    protected void fireAfterOperationExecute() {
        for (OperationListener l : mOperationListeners) {
            l.afterExecuteOperation();
        }
    }

    private void fireOperationExecuted(Operation op, TreePosition cursorPos) {
        for (OperationListener l : mOperationListeners) {
            l.operationExecuted(op, cursorPos);
        }
    }

    private void fireUserRolesLoaded(String[] userRoles) {
        for (ControllerEventListener l : mControllerListeners) {
            l.userRolesLoaded(userRoles);
        }
    }


    public HandlerRegistration addZoomListener(ZoomListener l) {
        // Removal goes through ArrayList.remove, so a listener added twice is notified twice and
        // each removeHandler call drops one entry.
        mZoomListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeZoomListener(l);
            }
        };
    }

    public void removeZoomListener(ZoomListener l) {
        mZoomListeners.remove(l);
    }

    /**
     * The selection is taken and cleared before the listeners run and handed back afterwards, so
     * it is shown again once they have reacted to the new zoom value. Spell check results and
     * special character markers are then fired again for the same reason.
     */
    private void fireZoomChanged(double value) {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        mTextSelectionHandler.clearTextSelection();
        for(ZoomListener l : mZoomListeners) {
            l.zoomChanged(value);
        }
        mTextSelectionHandler.handleTextSelection(selection);

        if(mSpellCheckManager != null) {
            mSpellCheckManager.fireChecked();
        }

        fireSpecialCharactersFound(true);

    }

    public KeyboardEventHandler getKeyboardHandler() {
        // Created on first use. Subclasses can supply their own handler through
        // createKeyboardEventHandler.
        if (mKeyboardHandler == null) {
            mKeyboardHandler = createKeyboardEventHandler();
        }
        return mKeyboardHandler;
    }

    protected KeyboardEventHandler createKeyboardEventHandler() {
        return new KeyboardEventHandler(this);
    }

    public FocusEventHandler getFocusHandler() {
        if (mFocusHandler == null) {
            mFocusHandler = new FocusEventHandler(this);
        }
        return mFocusHandler;
    }

    public MouseEventHandler getMouseHandler() {
        if (mMouseHandler == null) {
            mMouseHandler = new MouseEventHandler(this);
        }
        return mMouseHandler;
    }

    public FormatterFactory getFormatterFactory() {
        return mFormatterFactory;
    }

    public FormatterConfiguration getFormatterConfiguration() {
        return mFormatterConfiguration;
    }

    public TextSelectionHandler getTextSelectionHandler() {
        return mTextSelectionHandler;
    }

    public SpanStyle.Builder getChangeStyleValue() {
        return mChangeStyleValue;
    }

    public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener() {
        return new ControllerUILoadingListener();
    }

    /**
     * Indicate whether responsive mode option may be applied for the newly loaded content when
     * handled via {@link #newUILoadingListener()}.
     * @return the responsive mode flag
     */
    protected boolean isOpenInResponsiveMode() {
        return mOpenInResponsiveMode;
    }

    /**
     * Returns the caret element without selection, the selected cells of a table selection or
     * the elements from selection start to selection end within the same region.
     */
    public List<Element> getSelectedElements(TextSelection selection) {
        Document document = getDocument();
        List<Element> result = new ArrayList<>();
        // Without a document the result is an empty list, not null.
        if(document == null) {
            return result;
        }
        if(selection == null) {
            TreePosition caretPosition = getCaret().getPosition();
            Element element = caretPosition.resolve(document);
            result.add(element);
        } else if(selection.isTableSelection(document)) {
            result.addAll(selection.getSelectedCells(document));
        } else {
            // Both ends are resolved against the document. With start equal to end, the result
            // holds one element. Otherwise the region walk stops at the end element or at null,
            // and the end element is appended in both cases.
            Element startElement = selection.getStartPosition().resolve(document);
            Element endElement = selection.getEndPosition().resolve(document);
            result.add(startElement);
            if(!startElement.equals(endElement)) {
                AbstractContainer topLevelContainer = ElementFinder.getTopLevelAbstractContainer(startElement);
                String regionRef = (String) topLevelContainer.getStyle().getPropertyValue(RegionProperties.REGION_REF);
                // A container without a region reference is walked as region "".
                String region = regionRef == null ? "" : regionRef;
                Element next = ElementFinder.findNextElementInRegion(region, startElement, true);
                while(next != null && !next.equals(endElement)) {
                    result.add(next);
                    next = ElementFinder.findNextElementInRegion(region, next, true);
                }
                result.add(endElement);
            }
        }
        return result;
    }

    public void deleteElements(List<Element> elements) throws OperationFailedException {
        List<Element> toDelete = new ArrayList<>();
        for(Element e : elements) {
            Element parent = e.getParent();
            boolean add = true;
            // An element whose ancestor is also in the list is skipped, because deleting the
            // ancestor already removes it. Lookup uses equals, so the check is quadratic in the
            // list size.
            while(parent != null) {
                if(elements.contains(parent)) {
                    add = false;
                    break;
                }
                parent = parent.getParent();
            }
            if(add) {
                // Each kept element goes to the front of the list, so the deletions are built and
                // run in the reverse of the given order and later elements are removed before
                // earlier ones.
                toDelete.add(0, e);
            }
        }

        ComplexOperation deleteOperation = new ComplexOperation(false);
        for(Element element : toDelete) {
            TreePosition pos = new TreePosition(element);
            deleteOperation.addOperation(getElementOperator().delete(pos, element, true, getCurrentInstance()));
        }

        executeOperation(deleteOperation.unwind());
    }

    private boolean isDocumentAvailable() {
        if (mDocument != null) {
            return true;
        }
        return false;
    }

    public void copy() {
        mClipboardManager.copy();
    }

    public boolean canCopy() {
        return mClipboardManager.canCopy();
    }

    public void cut() {
        mClipboardManager.cut();
    }

    public boolean canCut() {
        return mClipboardManager.canCopy();
    }

    public void paste() {
        mClipboardManager.paste();
    }

    public void pasteOnlyText() {
        mClipboardManager.pasteOnlyText();
    }

    public boolean canPaste() {
        return mClipboardManager.canPaste();
    }

    public void setClipboardManager(AbstractClipboardManager clipboardManager) {
        mClipboardManager = clipboardManager;
    }

    public void setUIContributionManager(AbstractUIContributionManager manager) {
        mUIContributionManager = manager;
        // If a document is already loaded, its UI contribution is loaded right away for the new
        // manager.
        if(mDocument != null) {
            loadUIContribution(mDocument);
        }
    }

    public void setValidationManager(AbstractValidationManager validationManager) {
        mValidationManager = validationManager;
    }

    public AbstractValidationManager getValidationManager() {
        return mValidationManager;
    }

    public void handleTextDeletion(boolean backspace) {
        Operation operation = getDeleteOperation(backspace);
        if(operation != null) {
            // Partial formatting is used only if the operation allows it, no bordered view touches
            // the caret, and the affected paragraph has no forced page break before or after it.
            // Otherwise the document is fully reformatted.
            boolean formatPartially = shouldFormatPartially(operation) && !checkFormattingBorders()
                    && !isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace)
                    && !isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace);
            executeOperation(operation, formatPartially);
        }
    }

    private boolean checkFormattingBorders() {
        if(mCurrentView != null) {
            // At offset 0 of an inline field only that field's own border counts. Elsewhere every
            // bordable view in the caret's line is checked.
            if(mCurrentView instanceof InlineFieldView && getCaret().getViewPosition().getOffset() == 0) {
                if(hasViewBorder(mCurrentView)) {
                    return true;
                }
            } else {
                LineView parentLineView = ViewFinder.getParentLineView(mCurrentView);
                List<? extends ContentView> result = ViewFinder.findBordableViewsInLine(parentLineView, mCurrentView);
                for(ContentView bordableView : result) {
                    if(hasViewBorder(bordableView)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the deletion of the current text selection or, without selection, of a single character.
     */
    protected Operation getDeleteOperation(boolean backspace) {
        Operation operation;
        if (getTextSelectionHandler().isSelected()) {
            operation = getTextSelectionDeleteOperation();
        } else {
            operation = getCharDeleteOperation(backspace, getCurrentInstance());
        }
        return operation;
    }

    private boolean shouldFormatPartially(Operation operation) {
        // A DataChangeOperation decides for itself. Any other operation needs no full reformat
        // and, if it carries a selection, that selection must lie within one paragraph.
        if(operation instanceof DataChangeOperation) {
            return ((DataChangeOperation)operation).isFormattedPartially();
        }

        boolean formatPartially = !fullReformatNeeded(operation);

        TextSelection selection = operation.getTextSelection();
        if(selection == null) {
            return formatPartially;
        }
        boolean singleParSelection = getTextSelectionHandler().isSingleParSelection(selection);
        if(formatPartially && singleParSelection) {
            return true;
        }
        return false;
    }

    protected boolean fullReformatNeeded(Operation operation) {
        if (operation instanceof AbstractOperation) {
            // The callback fires a marker update action when the operation asks for it. Operations
            // that are not AbstractOperation never force a full reformat.
            return ((AbstractOperation) operation).fullReformatNeeded(mDocument, () -> fireEditorAction(ActionCode.MARKER_UPDATE, null));
        }
        return false;
    }

    public void delete() {
        if (isImageSelected()) {
            handleImageDeletion();
        } else {
            // false selects forward deletion, not backspace.
            getKeyboardHandler().handleDeletionKey(false);
        }
    }

    public boolean canDelete() {
        // A caret position alone is enough, even without a selection.
        if (mTextSelectionHandler.isSelected() || mCaret.getPosition() != null || isImageSelected()) {
            return true;
        }
        return false;
    }


    public boolean canRedo() {
        return mUndoManager.hasRedo();
    }

    public boolean canUndo() {
        return mUndoManager.hasUndo();
    }

    public void undo() {
        handleUndo();
    }

    public void redo() {
        handleRedo();
    }

    public void moveElements(boolean moveUp, List<Element> elements) throws OperationFailedException{
        // This reverses the caller's list in place. When moving down, the last element moves
        // first, so neighbouring selected elements do not swap places with each other.
        if(!moveUp)
            Collections.reverse(elements);


        ComplexOperation moveOperation = new ComplexOperation(false, elements.size() > 1);
        // The outer operation is executed while still empty. Each move below is then executed
        // right away and added to it, so every later move sees the tree left by the earlier ones.
        moveOperation.execute(getRoot());

        if(ElementFinder.hasParts(elements)) {
            moveOperation.setInstantiate(true);
        }

        TreePosition after =  null;
        for(int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            Element parent = element.getParent();
            int index = parent.getSiblingElementIndex(element, moveUp);

            // An index of -1 means there is no sibling in that direction, and the element stays
            // where it is. If nothing moves, the after position stays null.
            if(index != -1) {
                Element prev = parent.resolveChildElement(index);
                TreePosition insertAt = new TreePosition(prev);
                Operation moveElement = getElementOperator().moveElement(insertAt, element);
                after = moveElement.execute(getRoot());
                moveOperation.addOperation(moveElement);
            }
        }
        moveOperation.setAfterPosition(after);
        executeOperation(moveOperation);
    }

    public void moveSpanItems(boolean moveUp, List<SpanItem> spanItems, SpanItemParent parent) throws OperationFailedException {
        ComplexOperation complexOperation = new ComplexOperation(false, spanItems.size() > 1);
        TreePosition treePosition = new TreePosition((Element) parent);

        spanItems.stream()
                .map((spanItem) -> new Span.SpanItemVerticalMoveOperation(false, treePosition, (Span) parent, spanItem, getCurrentInstance(), moveUp))
                .forEach(complexOperation::addOperation);

        // Same rule as for elements: when moving several items down, the order is reversed so the
        // last item moves first.
        if(spanItems.size() > 1 && !moveUp) {
            complexOperation.reverse();
        }
        executeOperation(complexOperation.unwind());
    }

    public void moveElementsOut(List<Element> elements) throws OperationFailedException {
        ComplexOperation moveOutOperation = new ComplexOperation(false);
        // Walks from the end of the list backwards. Elements that are not AbstractElement are
        // skipped without error.
        for(int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            if(!(element instanceof AbstractElement)) {
                continue;
            }
            moveOutOperation.addOperation(((AbstractElement)element).moveOut());
        }

        executeOperation(moveOutOperation.unwind());
    }

    protected void pasteSpanItems(List<SpanItem> items, List<SpanItemParent> parents, SpanItemParent parent, int position, boolean move) throws OperationFailedException {
        // The after event is fired in finally, so listeners see it even when pasting fails.
        // Without an after position from the operation, the caret position is kept.
        fireBeforeOperationExecute();
        try {
        ComplexOperation operation = getElementOperator().pasteSpanItems(items, parents, parent, position, move);
        TreePosition after = operation.getAfterPosition();
        addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }
    }

    protected void pasteComments(List<Comment> items, List<AbstractElement> parents, AbstractElement parent, int position, boolean move)
            throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
        ComplexOperation pasteOperation = getElementOperator().pasteComments(items, parents, parent, position, move);
        TreePosition after = pasteOperation.getAfterPosition();
        addExecutedOperation(pasteOperation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }

    }

    protected void pasteElements(List<AbstractElement> elements, Element parent,int  position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();

        try {
        ComplexOperation operation = getElementOperator().pasteElements(elements, parent, position, move);

        TreePosition after = operation.getAfterPosition();
        addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }
    }

    /**
     * Splits the text of the current selection into separate spans and selects them.
     */
    public void constituteSpan() throws OperationFailedException {
        TextSelection current = getTextSelectionHandler().getTextSelection();
        List<? extends Element> elementList = null;
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().splitText(current);
            // A null operation means nothing was split, and no change is recorded. Otherwise the
            // operation is expected to yield at least one span, because the first one is used as
            // the caret position.
            if (operation != null) {
                current = operation.getTextSelection();
                elementList = getTextSelectionHandler().getSelectedSpans(current);
                addExecutedOperation(operation, new TreePosition(elementList.get(0)), false, true);
                TextSelection sel = getTextSelection(elementList);
                // The selection of the new spans is set only after the operation has been
                // recorded, because it is built from the spans' current views.
                operation.setTextSelectionAfter(sel);
                finishOperation(operation, new TreePosition(elementList.get(0)));
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected TextSelection getTextSelection(List<? extends Element> elements) {
        Span start = (Span) elements.get(0);
        AbstractPartInstance startInstance = null;
        List<ParentedView> spanViews = getSpanViews(start);
        if (!spanViews.isEmpty()) {
            startInstance = getPartInstance(spanViews.get(0));
        }
        Span end = (Span) elements.get(elements.size() - 1);
        AbstractPartInstance endInstance = null;

        spanViews = getSpanViews(end);
        if (!spanViews.isEmpty()) {
            endInstance = getPartInstance(spanViews.get(0));
        }

        // Stays null if either span has no view, since the part instance is then unknown. The end
        // position is placed at the span's length in the end instance.
        TextSelection sel = null;
        if (startInstance != null && endInstance != null) {
            sel = new TextSelection(new TreePosition(start), new TreePosition(end, end.length(endInstance)), true, startInstance, endInstance);

        }
        return sel;
    }

    @Override
    public AbstractPartInstance getPartInstance(ParentedView view) {
        AbstractPartInstance result = mFormatterListener.getPartInstance(view);
        // Views without a known part instance fall back to the root part instance, so a document
        // must be loaded.
        return result == null ? mDocument.getRoot().getRootPartInstance() : result;
    }

    public AbstractPartInstance getCurrentInstance() {
        ParentedView view = mCurrentView;
        // With an image selected, the part instance is taken from the image view's parent. If
        // resolving fails, the current view is used instead.
        if (mCaret.isImageSelected(mDocument)) {
            try {
                ViewTreePosition viewPosition = mCaret.getViewPosition();
                if (viewPosition != null) {
                    view = viewPosition.resolve(mDocumentView);
                    // resolved to the part instance of the selected view's parent
                    view = (view == null ? null : view.getParent());
                }
            } catch (IndexOutOfBoundsException e) {
                // can be thrown if the caret selects a vanished image
            }
        }
        return getPartInstance(view);
    }

    /**
     * Executes the given script and shows an error dialog if it fails.
     */
    private void executeScript(String value) throws OperationFailedException {
        Expression<Void> expression = new Expression<>(value, Void.class);
        try {
            // Script errors are shown as an error dialog and not rethrown. Only
            // OperationFailedException leaves this method.
            executeScript(expression);
        } catch (AbstractExpressionExecutorException e) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }


    public <T> T executeScript(Expression<T> expression) throws AbstractExpressionExecutorException {
        // Without a document the context is created with a null data container.
        ExpressionContext context = getEditorExpressionContextFactory()
                .createExpressionContext(getDocument() == null ? null : getDocument().getRoot().getRootPartInstance().getDataContainer());

        try {
            return ExpressionUtil.execute(expression, context);
        } catch (UserLoadPendingException e) {
            // A pending user load is handed to the global handler, and the script yields null
            // instead of a value.
            UserLoadPendingException.globalHandler(e);
            return null;
        }

    }
    public EditorExpressionContextFactory getEditorExpressionContextFactory() {
        if (mEditorExpressionContextFactory == null) {
            mEditorExpressionContextFactory = new EditorExpressionContextFactory();

        }
        return mEditorExpressionContextFactory;
    }

    protected void insertElement(Element element, Element parent, Operation deletion, boolean initialPosition) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, initialPosition);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    /**
     * Does not check for selection (context menu). Provide Deletion if selection exists.
     */
    protected void insertElement(Element element, Element parent, Operation deletion, int index) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, index);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected Operation createInsertElementOperation(Element element, Element parent, boolean initialPosition) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation;
        if (initialPosition) {
            insertOperation = getElementOperator().insertElement(pos, getCaret().getPosition(), element);
        } else {
            insertOperation = getElementOperator().insertElement(pos, element, -1);
        }
        return insertOperation;
    }

    protected Operation createInsertElementOperation(Element element, Element parent, int index) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation = getElementOperator().insertElement(pos, element, index);
        return insertOperation;
    }

    public void insertTarget(Target target, OutputSettingsHolder parent) throws OperationFailedException {
        if (parent.getOutputSettings() == null) {
            // Missing output settings are created and inserted first, as their own executed
            // operation, so that the target has a holder to be inserted into.
            OutputSettings.Builder builder = OutputSettings.builder((Element) parent);
            builder.build();
            insertOutputSettings((OutputSettings) builder.getBuiltInstance(), parent);
        }

        Operation insertOperation = parent.getOutputSettings().insertTarget(target);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    public void insertOutputSettings(OutputSettings outputSettings, OutputSettingsHolder parent) throws OperationFailedException {

        Operation insertOperation = parent.insertOutputSettingsInline(outputSettings);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    public void insertOutputSettingsRef(OutputSettingsRef outputSettingsRef, OutputSettingsHolder parent) throws OperationFailedException {

        Operation insertOperation = parent.insertOutputSettingsRef(outputSettingsRef);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    /**
     * @param useOwnExceptionCollector true to use the internal exception collector
     */
    public void setUseOwnExceptionCollector(boolean useOwnExceptionCollector) {
        mUseInternalExceptionCollector = useOwnExceptionCollector;
    }

    public ReformatManager.ReformatType getLastReformatType() {
        return mLastReformatType;
    }
	
	protected void registerResourceLoadListeners(FormatterFactory formatterFactory) {
		mDocumentReformatHandler.connect(formatterFactory.getAttachmentService());
		mDocumentReformatHandler.connect(formatterFactory.getImageService());
		mDocumentReformatHandler.connect(ServiceRegistry.getInstance().getService(DataProvisioningExecutorFactory.class));
	}
	
	public String formatMessage(String messageKey, String... parameters) {
		return mMessages.formatString(messageKey, parameters);
	}
	
	public void handleEditorMouseOver(EditableView view, int xOffset, int yOffset) {
		fireViewMouseOver(view, xOffset, yOffset);
	}

	private void fireViewMouseOver(EditableView view, int xOffset, int yOffset) {
		for (ControllerEventListener l : mControllerListeners) {
			l.editorMouseOver(view, xOffset, yOffset);
		}
	}

	protected void handleUIContributionInsertion(final Element element, final UIContribution uiContribution)
			throws OperationFailedException {
		final Operation operation = getElementOperator().addUIContribution(new TreePosition(element), uiContribution);
		executeOperation(operation);
	}
	
	/**
	 * The before and after events enclose only the creation of the marker operation. The after
	 * event fires even if insertMarker throws, and then nothing is recorded.
	 */
	protected void handleMarkerInsertion(final Marker marker) throws OperationFailedException {
		fireBeforeOperationExecute();
		final Operation operation;
		try {
			operation = getElementOperator().insertMarker(marker, mTextSelectionHandler.getTextSelection(), getCurrentInstance());
			
		} finally {
			fireAfterOperationExecute();
		}
		// The operation is handed to addExecutedOperation, not executeOperation.
		addExecutedOperation(operation, null);
	}

	protected Element findElementByGeneratedId(String id) {
		return mFormatterListener.findElementByGeneratedId(id);
	}

	@Override
	public void showExceptionDialog(Exception exception) {
		mLogger.warn(exception.getMessage(), exception);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(exception));
	}
	
	/**
	 * Unlike showExceptionDialog, both showErrorDialog variants drop the queued on-close actions.
	 */
	@Override
	public void showErrorDialog(String message) {
		// Clear queued on-close actions.
		mOnCloseActionLinkQueue = null;
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message));
	}
	
	public void showErrorDialog(String message, DialogHandlerListener listener) {
		// Clear queued on-close actions.
		mOnCloseActionLinkQueue = null;
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message), listener);
	}
	
	public Language getUIContributionLanguage() {
		// A null or unlisted setting falls back to the document language.
		if (mContributionLanguage == null) {
			return getDocumentLanguage();
		}
		switch (mContributionLanguage) {
			case DOCUMENT: return getDocumentLanguage();
			case USER: return getUserLanguage();
		}
		return getDocumentLanguage();
	}

	public void setActionScriptExecutor(AbstractUIContributionManager.ActionScriptHandler actionScriptHandler) {
		mActionScriptHandler = actionScriptHandler;
	}
	
	public void clearLastExecuteUndoFlag() {
		mUndoExecutedFlag = false;
	}

	/**
	 * On switching to read-only, the current spell check manager is pushed onto the context before
	 * the field is cleared, so it can be taken back later. On switching back, a manager is fetched
	 * only if none is set.
	 */
	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
		mActionManager.setReadOnly(mDocument, readOnly);
		if (readOnly) {
			if (mSpellCheckManager != null)
				SpellCheckManagerContext.push(mSpellCheckManager);
			setSpellCheckManager(null);
		} else if (mSpellCheckManager == null) {
			setSpellCheckManager(SpellCheckManagerContext.get());
		}
	}
	
	public boolean isReadOnly() {
		return mReadOnly;
	}
	
	public Part getCurrentPart() {
		return mCurrentPart;
	}

	protected void handleUneditableRegion(RegionView source, ParentedView target) {

	}
	
	protected void fillEmptyContainer(ContainerElement container) {
		if (container == null) {
			return;
		}

		if (ElementFinder.hasContent(container, true)) {
			return;
		}

		// Decides whether the container is a strict ancestor of the designer root, which is only
		// possible when the root is not a Root. In that case the part behind the root's part ref
		// is filled instead of the container.
		final boolean useRoot;
		final Element designerRoot = getRoot();
		if (designerRoot instanceof Root) {
			useRoot = false;

		} else {
			Element parent = designerRoot.getParent();
			boolean root = false;
			while (parent != null) {
				if (parent.equals(container)) {
					root = true;
					break;
				}
				parent = parent.getParent();
			}
			useRoot = root;
		}

		if (useRoot) {
			if (designerRoot instanceof ContainerPartRef) {
				Par par = ElementFinder.findFirstVisibleDomElement(designerRoot, Par.class);
				// Temporary paragraph and span are created only when the part has no visible
				// paragraph.
				if (par == null) {
					par = Par.builder((ContainerElement)((ContainerPartRef) designerRoot).getPart())
							.setTemporary(true).build();
					Text.builder(Span.builder(par).setTemporary(true).build()).build();
				}
			} else if (designerRoot instanceof ParPartRef){
				handleEmptyPar((ParElement) ((ParPartRef) designerRoot).getPart());
			}
		} else {
			final Par par = ElementFinder.findFirstVisibleDomElement(container, Par.class);
			if (par == null) {
				handleEmptyContainer(container);
			} else {
				handleEmptyPar(par);
			}
		}

		// Reached whenever the container had no content, even if nothing was created.
		reformatDocument(false);
	}

	/**
	 * An existing visible span is reused as is and only gets a Text if it has no children. The
	 * Text element is never marked temporary.
	 */
	private void handleEmptyPar(ParElement par) {
		Span span = ElementFinder.findFirstVisibleDomElement(par, Span.class);
		if (span == null) {
			span = Span.builder(par).setTemporary(true).build();
			Text.builder(span).build();
		} else if (span.getChildCount() == 0) {
			Text.builder(span).build();
		}
	}

	private void handleEmptyContainer(ContainerElement container) {
		final Par par = Par.builder(container).setTemporary(true).build();
		Text.builder(Span.builder(par).setTemporary(true).build()).build();
	}

	protected void updateActionManagerDefaultStyles(Iterable<StyleCollection> defaultStyles) {
		final Language userLanguage = getUserLanguage();
		mActionManager.setDefaultStyles(defaultStyles, userLanguage);
	}

	public ResourceLoader getResourceLoader() {
		return mResourceLoader;
	}
	
	public DocumentReformatHandler getDocumentReformatHandler() {
		return mDocumentReformatHandler;
	}
	protected boolean hasPendingFormatterRequests() {
		return mDocumentReformatHandler.hasPendingFormatterRequests();
	}
	
	public void setDialogManager(IDialogManager dialogManager) {
		mDialogManager = dialogManager;
	}
	
	/**
	 * A null path marks the document as new and leaves the previous name parameter untouched.
	 */
	public void setDocumentName(String originalPath) {
		mDocumentNew = originalPath == null;
		if (originalPath != null) {
			mActionManager.setActionParameter(ActionCode.DOCUMENT_NAME, DocumentName.fromPath(originalPath).getName());
		}
		// Saving is enabled if the document is modified or still in a temporary state.
		mActionManager.setSaveState(mUndoManager.isDocumentModified() || mUndoManager.isDocumentInTemporaryState());
	}

	private void putAttachment(PutAttachmentActionParameter data) throws OperationFailedException {
		
		// Without data or an embedded URI nothing is inserted here; the request is passed to the
		// controller listeners as DOCUMENT_PUT_ATTACHMENT.
		if (data != null && data.getEmbeddedAttachmentURI() != null) {
			// The page range falls back to the default unless the parameters give one. Null page
			// size and null style name mean those properties are left unchanged on an existing
			// section.
			String pageRange = ElementOperator.DEFAULT_PAGE_RANGE;
			Boolean useOriginalPageSize = null;
			String parentStyleName = null;
			AttachmentSectionParams attachmentSectionParams = data.getAttachmentSectionParams();
			if (attachmentSectionParams != null) {
				if (attachmentSectionParams.getPageRange() != null) {
					pageRange = attachmentSectionParams.getPageRange();
				}
				useOriginalPageSize = attachmentSectionParams.isUseOriginalPageSize();
				parentStyleName = attachmentSectionParams.getStyleName();
			}
			
			DocumentPart insertIntoPart = null;
			// An empty part id is treated like a missing one.
			if (data.getDocumentPartId() != null && !data.getDocumentPartId().isEmpty()) {
				insertIntoPart = ElementFinder.getDocumentPartById(getDocument().getChildren(), data.getDocumentPartId());
			}
			
			
			// The search takes the first AttachmentSection under the target part, or under the
			// root if no part was found. If that section's id differs from the requested one, the
			// search continues to the next section whose id equals it. A null requested id never
			// matches, so a new section is inserted.
			Operation operation = null;
			ElementFindingVisitor visitor = new ElementFindingVisitor();
			AttachmentSection attSec = (AttachmentSection) 
					visitor.findElement(insertIntoPart != null ? insertIntoPart : getRoot(), AttachmentSection.class, true, 0, VisitorTarget.BOTH, true, true);
			if (attSec != null && (attSec.getId() == null || !attSec.getId().equals(data.getAttachmentSectionId()))) {
				attSec = (AttachmentSection) 
						visitor.findNextElementByPredicate(attSec, true, VisitorTarget.BOTH, (sec) -> {
							return ((AttachmentSection) sec).getId() != null && 
									((AttachmentSection) sec).getId().equals(data.getAttachmentSectionId());
						});
			}

			// An existing section is reused only if its id matches and, when a part id was given,
			// its direct parent is that DocumentPart. Otherwise a new section is inserted, even if
			// a section with that id sits deeper in the part.
			if (attSec != null && attSec.getId() != null && attSec.getId().equals(data.getAttachmentSectionId())
					&& (data.getDocumentPartId() == null || 
					(attSec.getParent() instanceof DocumentPart && data.getDocumentPartId().equals(((DocumentPart) attSec.getParent()).getId()))) ) {

				TreePosition position = new TreePosition(attSec);
				ComplexOperation complexOp = new ComplexOperation(false, position, position);
				complexOp.addOperation(attSec.setURL(data.getEmbeddedAttachmentURI(), mUserRoles));
				if (pageRange != null) {
					complexOp.addOperation(attSec.setPageRange(pageRange, mUserRoles));					
				}
				if (useOriginalPageSize != null) {
					complexOp.addOperation(attSec.changeStyleProperty(position, null, AttachmentProperties.ORIGINAL_PAGE_SIZES, useOriginalPageSize));
				}
				if (parentStyleName != null) {
					complexOp.addOperation(((AttachmentSectionStyle) attSec.getStyle()).changeReferencedStyleName(attSec, parentStyleName));
				}
				operation = complexOp.unwind();

			} else {
				// With a target part, the section is appended after the part's last child and uses
				// the part's first instance (index 0). Without one, the insert position is null
				// and the current instance is used, so placement comes from the caret.
				final TreePosition insertPosition;
				final AbstractPartInstance instance;
				if (insertIntoPart != null) {
					insertPosition = new TreePosition(new TreePosition(insertIntoPart), insertIntoPart.getChildCount());
					instance = insertIntoPart.getPartInstanceIndex().getPartInstance(insertIntoPart, 0);
				} else {
					insertPosition = null;
					instance = getCurrentInstance();
				}
				
				operation = getElementOperator().insertAttachmentSection(mCaret.getPosition(), insertPosition, data.getEmbeddedAttachmentURI(), instance, 
						data.getAttachmentSectionId(), pageRange, useOriginalPageSize, insertIntoPart == null, parentStyleName);
			}

			if (operation != null) {
				executeOperation(operation, false);
				
				// Move the caret to the operation's position and show the attachment
				mCaret.setPosition(operation.getPosition());
				goToAttachment();
			}
		} else {
			fireDocumentAction(ActionCode.DOCUMENT_PUT_ATTACHMENT, data);
		}
	}

	private void getAttachmentInfo(AttachmentInfoActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_GET_ATTACHMENT_INFO, data);
	}

	private void executeDataProvisioning(ExecuteDataProvisioningActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_DATA_PROVISIONING, data);
	}

	private void executeCustomAction(ExecuteCustomActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_CUSTOM_ACTION, data);
	}

	private void embedObject(EmbedObjectActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EMBED_OBJECT, data);
	}

	private void changeAttachmentSectionRange(String data) throws OperationFailedException {
		final Element element = mCaret.getPosition().resolve(mDocument);
		if (element instanceof AttachmentSection) {
			final AttachmentSection attachmentSection = (AttachmentSection) element;
			final String originalValue = attachmentSection.getPageRange();
			try {
				// Null, empty or whitespace-only input becomes a null page range; other input is
				// trimmed, e.g. " 2-4 " becomes "2-4".
				String pageRange = data == null ? null : data.trim().length() == 0 ? null : data.trim();

				String resolvedPageRange  = getCurrentInstance().resolveDataNodeExpressions(pageRange, mDefaultDocumentLanguage, attachmentSection);

				AttachmentSection.AttachmentResourceKey key;
				final String uri = attachmentSection.getURL();
				final boolean isUserSpecified = !Utils.isEmpty(uri);
				// A section with its own URL is keyed by document base and that URL. Otherwise the
				// key derived from the section's data is kept and only its page range is swapped.
				if (isUserSpecified) {
					key = AttachmentSection.AttachmentResourceKey.create(getDocument().getBase(), uri, pageRange, resolvedPageRange);
				} else {
					key = attachmentSection.createResourceKey(getCurrentInstance(), getDocumentLanguage());
					key = key.changePageRange(pageRange, resolvedPageRange);
				}

				final ResourceLoadingService.AttachmentResourceListener listener = new ResourceLoadingService.AttachmentResourceListener() {

					@Override
					public void resourceLoaded(AttachmentSection.AttachmentResourceKey attkey, Pages resource) {
						try {
							// Check if there are pages for the limited range
							if (resource.getImages().size() > 0) {
								try {
									// Raw and resolved page range are changed together in one
									// ComplexOperation, so they always stay paired.
									final ComplexOperation op = new ComplexOperation(false);
									op.addOperation(((AttachmentSection) element).setPageRange(pageRange, mUserRoles));
									op.addOperation(((AttachmentSection) element).setResolvedPageRange(resolvedPageRange, mUserRoles));
									executeOperation(op);
								} catch (OperationFailedException e) {
									showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
								}
							} else {
								onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
							}
						} finally {
							getAttachmentService().removeResourceListener(this);
						}
					}

					@Override
					public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey attkey) {
						try {
							onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
						} finally {
							getAttachmentService().removeResourceListener(this);
						}
					}

					@Override
					public void allResourcesLoaded() {
						getAttachmentService().removeResourceListener(this);
					}
				};
				// The listener is registered before load is called, so a callback fired during
				// load itself is not missed. Each callback removes the listener again, so it
				// handles at most one outcome.
				getAttachmentService().addResourceListener(listener);
				getAttachmentService().load(key);
			} catch (ResourceLoaderException e) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			}
		}
	}
	
	private void onAttachmentPageRangeChangeFailed(AttachmentSection attachment, String originalValue, String value) {
		// Resets the action parameter to the range held before the change, so the UI shows the
		// value still in effect.
		mActionManager.setActionParameter(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, originalValue);
		String uri = attachment.getURL();
		// Without a URL the data URI is named in the message instead; the URI may still be null.
		if (Utils.isEmpty(uri)) {
			DataUri dataUri = attachment.getDataUri();
			uri = dataUri == null ? null : dataUri.getUri();
		}
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(DOMMessagesService.Instance.get().invalidPageRange(value, uri)));
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeAttachmentSectionStyle(
			Property<T, X> property, T value) throws OperationFailedException {
		// Only acts when the caret has an image selected that resolves to an AttachmentSection.
		// The unchecked cast to E is guarded by the instanceof check.
		if (mCaret.isImageSelected(mDocument)) {
			@SuppressWarnings("unchecked")
			final E element = (E) mCaret.getPosition().resolve(mDocument);
			if (element instanceof AttachmentSection) {
				executeOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, value));
			}
		}
	}

	private void handleCreateAnnotation(Object data) throws OperationFailedException {
		// A String creates an annotation at the caret with the current text selection. A parameter
		// object brings its own position and selection. Any other value, including null, shows the
		// annotations instead.
		if (data instanceof String) {
			createAnnotation((String)data, mCaret.getPosition(), mTextSelectionHandler.getTextSelection());
			
		} else if (data instanceof AnnotationMessageCreateParameter) {
			final AnnotationMessageCreateParameter parameter = (AnnotationMessageCreateParameter)data;
			createAnnotation(parameter.getText(), parameter.getPosition(), parameter.getTextSelection());
			
		} else  {
			showAnnotations(data);
		}
	}

	protected void createAnnotation(String aText, TreePosition aTreePosition, TextSelection aTextSelection) throws OperationFailedException {
		Operation operation = getElementOperator().createAnnotation(aTreePosition, aTextSelection, aText, AnnotationType.DOCUMENT);
		// The element operator may return an operation it has already executed. That one is only
		// registered as executed, so it is not run a second time.
		if (operation.isExecuted()) {
			addExecutedOperation(operation, null);
		} else {
			executeOperation(operation);
		}
		
		// Only reached when no exception was thrown, so a failed creation leaves the action
		// parameter untouched.
		mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION, true);
	}
	
	protected void showAnnotations(Object aData) {
		fireEditorAction(ActionCode.CREATE_ANNOTATION, aData);
	}
	
	private void handleCreateAnnotationReply(Object aData) throws OperationFailedException {
		// An edit parameter carries the reply text and is applied directly. Any other data is
		// passed on as an editor action.
		if (aData instanceof AnnotationMessageEditParameter) {
			createAnnotationReply((AnnotationMessageEditParameter) aData);
		} else {
			fireEditorAction(ActionCode.CREATE_ANNOTATION_REPLY, aData);
		}
	}
	
	/**
	 * Create another reply message at an existing annotation
	 * 
	 * @param aParameter
	 *        the parameter with the message to reply to and the text of the reply.
	 */
	protected void createAnnotationReply(AnnotationMessageEditParameter aParameter) throws OperationFailedException {

		TreePosition position = new TreePosition(aParameter.getMessage().getElement());
		Operation operation = getElementOperator().createAnnotationReply(position
												 , aParameter.getMessage().getAnnotation()
												 , aParameter.getMessage().getMessage()
												 , aParameter.getText());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION_REPLY, true);
	}

	protected void deleteAnnotationMessage(AnnotationMessage aAnnotationMessage) throws OperationFailedException {
		
		Operation operation = getElementOperator().deleteAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																   , aAnnotationMessage.getAnnotation()
																   , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.DELETE_ANNOTATION, true);
	}
	
	private void handleEditAnnotationMessage(Object aData) {
		if (aData instanceof AnnotationMessageEditParameter) {
			editAnnotationMessage((AnnotationMessageEditParameter) aData);
		} else {
			fireEditorAction(ActionCode.EDIT_ANNOTATION_MESSAGE, aData);
		}
	}

	protected void editAnnotationMessage(AnnotationMessageEditParameter aParamter) {

		TreePosition position = new TreePosition(aParamter.getMessage().getElement());
		Operation operation = getElementOperator().editAnnotationMessage(position
																 , aParamter.getMessage().getAnnotation()
																 , aParamter.getMessage().getMessage()
																 , aParamter.getText());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.EDIT_ANNOTATION_MESSAGE, true);
	}

	protected void completeAnnotationMessage(AnnotationMessage aAnnotationMessage) throws OperationFailedException {
		Operation operation = getElementOperator().completeAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																 , aAnnotationMessage.getAnnotation()
																 , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
	}
	
	protected void reopenAnnotationMessage(AnnotationMessage aAnnotationMessage) {
		Operation operation = getElementOperator().reopenAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																   , aAnnotationMessage.getAnnotation()
																   , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
	}
	

	/**
	 * Drops the formatter output first, while the document and view references are still set. The
	 * caret is then moved to EMPTY and hidden, so no stale position survives into the next
	 * document.
	 */
	public void clear() {
		clearFormatterOutput();

		mDocument = null;
		mDocumentView = null;
		clearUndoManager();
		clearLastSave();
		clearCurrentPart();
		mDocumentLanguage = null;
		mDefaultDocumentLanguage = null;
		mElementOperator = null;

		mDocumentSelection.clear();

		if (mSpellCheckManager != null) {
			mSpellCheckManager.clear();
		}

		mCaret.setPosition(TreePosition.EMPTY);
		mCaret.setViewPosition(null);
		mCaret.setHidden(true);
		
		mShowingModelPreview = false;
	}

	protected void clearCurrentPart() {
		mCurrentPart = null;
		clearCurrentExtensionParentPart();
	}
	
	
	protected void clearCurrentExtensionParentPart() {
		mCurrentExtensionParentPart = null;
	}
	
	/**
	 * Reset model preview mode by hiding any open model preview and removing the current part
	 */
	public void resetModelPreviewMode() {
		clearCurrentPart();
		hideModelPreview();
	}
	
	/**
	 * Hide model preview
	 */
	protected void hideModelPreview() {
		mShowingModelPreview = false;
		
		if (isModelPreviewPopup()) {
			// hide() reports whether the previewed model was inserted into the document. The
			// document is reformatted either way, but formatting errors are only checked after an
			// insertion.
			boolean modelInserted = mModelPreview.hide();
		
			
			reformatDocument(false);
			
			if (modelInserted) {
				checkModelPreviewInsertionSuccessful();
			}
		}
	}
	
	
	private void checkModelPreviewInsertionSuccessful() {
		if (mValidationManager != null) {
			if (!Utils.isEmpty(mValidationManager.getFormattingErrors())) {
				
				// The last operation must be marked temporary before the formatting errors are
				// handled, so the handling can act on that insertion.
				if (!mUndoManager.hasTemporary()) {
					mUndoManager.setLastTemporary();
				}
				ContextExceptionCollector collector = new ContextExceptionCollector(mValidationManager.getFormattingErrors());
				UndoManager.OperationInfo info = handleUnsuccessfulFormatting(collector, true);
				// No operation info back from the handling means the insertion is kept, so the
				// temporary state is turned permanent.
				if (info == null) {
					mUndoManager.makePermanent();
				}
			}
		}
	}
	
	
	public boolean isShowingModelPreview() {
		return mShowingModelPreview;
	}

	public void fireInsertModel() {

		for (CaretListener l : mCaretListeners) {
			l.insertModel();
		}
	}

	/**
	 * Returns the attachment service of the formatter factory.
	 *
	 * @return service to be supplied to the corresponding data attachments.
	 */
	public ResourceLoadingService.AttachmentService getAttachmentService() {
		return mFormatterFactory.getAttachmentService();
	}

	
	public ResponsiveReformatHandler createResponsiveReformatHandler() {
		return new ResponsiveReformatHandler() {

			
			@Override
			public boolean needReformat(int avaiableContentWidth) {
				// Only in responsive page mode and when the page width differs from the available width
				if (getFormatterConfiguration().isResponsivePageMode()) {
					// Only the first page view is compared. Without any page view no reformat is
					// requested.
					PageView pageView = ViewFinder.findFirstView(getDocumentView(), PageView.class);
					if (pageView != null && pageView.getSize().getX() != avaiableContentWidth) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void handleReformat() {
				// When the executor is idle it is initialised and run here. When it is busy,
				// reformatDocumentAsynch is called without init or execute, so the run already in
				// progress is not reset.
				boolean busy = mAsynchExecutor.isBusy();

				if (!busy) {
					mAsynchExecutor.init();
					reformatDocumentAsynch(true);
					try {
						mAsynchExecutor.execute();
					} catch (Exception e) {
						mLogger.warn(e.getMessage(), e);
						showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
					}
				} else {
					reformatDocumentAsynch(true);
				}
			}
			
		};
	}

	public void checkNeedReinstantiateAfterSave() {
		RootPartInstance rootPartInstance = mDocument.getRoot().getRootPartInstance();
		SystemScriptableDocumentNameContext docNameContext = ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class);
		// Reinstantiation only happens when the context is registered and both names are non-null
		// and differ. A null on either side leaves the document as is.
		if (docNameContext != null) { //Check if it is active in the application
			String currentDocName = docNameContext.getDocumentName();
			if (currentDocName != null && rootPartInstance.getDocumentName()!=null) {
				if  (!currentDocName.equals(rootPartInstance.getDocumentName())){
					reinstantiateAndReformat();
				}
			}
		}
	}

	public void reinstantiateAndReformat() {
		// The operation carries no data change. Its instantiate flag alone makes
		// executeDataChangeOperation reinstantiate and reformat the document.
		AbstractDataChangeOperation docSaveOperation = new DummyDataChangeOperation(false, null);
		docSaveOperation.setInstantiate(true);
		executeDataChangeOperation(docSaveOperation, null);
	}

	public void hideCaret() {
		mCaret.setHidden(true);
	}

	public void clearFormatterResponsiveContext() {
		mFormatter.clearResponsiveContext();
	}
	
	public boolean isStillMatchingResponsiveContext() {
		return mFormatter.isStillMatchingResponsiveContext();
	}

	public TextInsertionChecker getTextInsertionChecker() {
		return mTextInsertionChecker;
	}

	public void setSettingConsumer(ISettingsConsumer aSettingConsumer) {
		this.mSettingConsumer = aSettingConsumer;
	}
	
	public void setFavouritesManager(FavouritesManager aManager) {
		this.mFavouritesManager = aManager;
	}
	
	public FavouritesManager getFavouritesManager() {
		return mFavouritesManager;
	}

	private void handleFavouriteInsertionAsync(Object data) {
		
			// init() only on an idle executor, so while busy the promises are appended to the
			// running chain instead of restarting it.
			boolean busy = mAsynchExecutor.isBusy();
			
			if (!busy) {
				mAsynchExecutor.init();
			}

			mAsynchExecutor
				.addPromise(()->{
					if (isResolvingEnabled()) {
						mPartResolveOperation = resolveParts(ActionCode.INSERT_FAVOURITE, data);
					}
					handleFavouriteInsertion(data);
				}).doFinally(()->{
					checkPartResolveOperation();
				});
	}

	private void handleFavouriteInsertion(Object data) {
		if (data != null) {
			if (data instanceof Throwable) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
			} else if (data instanceof InsertFavouriteParameter) {
				InsertFavouriteParameter param = (InsertFavouriteParameter) data;
				if (param.isPermanent()) {

					// Make a pending temporary insertion permanent before inserting the favourite
					UndoManager.OperationInfo info = mUndoManager.makePermanent();

					mCaret.setShow(true);
					mCaret.setAutoScroll(false);

					Part favouritePart = mFavouritesManager.getElementsFromFavourite(param.getFavouriteData());

					mAsynchExecutor
							.addPromise(()->{
								// With a pending temporary insertion, makePermanent returns its
								// info and that insertion becomes the favourite. The part is not
								// inserted again.
								if (info == null) {
									handleInsertion(favouritePart);
								}
							})
							.then(()->{
								mShowingModelPreview = false;

								TreePosition position;
								if (info == null) {
									// A part that is still detached after insertion means the
									// insertion failed. The failure is reported and the return
									// skips scrolling and the success action.
									if (!favouritePart.isAttached()) {
										updateUIContribution(mDocument);
										OperationFailedException e = new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed());
										actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, e);
										return;
									}
									position = new TreePosition(favouritePart);
								} else {
									Operation operation = info.getOperation();
									// For a complex operation the position after it is used, for
									// any other operation its own position.
									position = (operation instanceof ComplexOperation) ? ((ComplexOperation)operation).getAfterPosition() : operation.getPosition();
									setCaretPosition(position, false);
								}

								Element element = position.resolve(mDocument);
								Span span = ElementFinder.findFirstSpan(favouritePart);
								List<ParentedView> views = getSpanViews(span);
								if (!views.isEmpty()) {
									// A span can be shown by several views. Scrolling targets the
									// last one so the end of the inserted content is visible.
									fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter((ContentView)views.get(views.size()-1), false));
								}

								fireEditorAction(ActionCode.INSERT_FAVOURITE, element);
							}).onException((e, state)-> {
						handleFavouriteInsertionFailure(e, data);
						return true;
					});
				} else {
					// Insert the favourite as a temporary preview
					mAsynchExecutor.addPromise(()->{
						Part favouritePart = mFavouritesManager.getElementsFromFavourite(param.getFavouriteData());
						handleFavouritePreviewInsertion(favouritePart);
					}).doFinally(()-> {
						// Runs after success and failure alike, so the BaseContext entry is popped
						// on every preview attempt.
						ContextRegistry.getInstance().pop(BaseContext.class);
					}).onException((e, state) -> {
						// Only OperationFailedException is reported as a failed action. Other
						// exceptions get false.
						if (e instanceof OperationFailedException) {
							actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException)e);
							return true;
						}
						return false;
					});
				}
			}
		}
	}
	
	private void handleFavouritePreviewInsertion(Part favouritePart) throws OperationFailedException {
		if (favouritePart == null) {
			return;
		}

		TreePosition position = null;
		// Removes a previous preview. When there was one, undoing it yields the position where the
		// caret must return.
		UndoManager.OperationInfo info = mUndoManager.clearTemporary();

		// If we have a last temporary we have to set caret to correct position
		if (info != null) {
			position = info.getOperation().undo(mDocument);
			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}

		mCaret.setShow(false);
		
		// Remembered so the caret can return to where it was before the preview. It is reset to
		// null when the preview insertion throws.
		mCaretPositionBeforePreview = mCaret.getPosition();
		// position is reassigned above and so cannot be captured by the lambda. This effectively
		// final copy can.
		TreePosition positionParam = position;

		mAsynchExecutor
				.addPromise(()->{
					handleInsertion(favouritePart, null, true);
				})
				.then(()->{
						if (favouritePart.isAttached()) {
							// Marked temporary so the next preview or a permanent insertion can
							// clear the preview or make it permanent through the undo manager.
							mUndoManager.setLastTemporary();

							mCaret.setShow(false);

							Span span = ElementFinder.findFirstSpan(favouritePart);
							List<ParentedView> views = getSpanViews(span);

							if (!views.isEmpty()) {
								fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter((ContentView) views.get(views.size() - 1), false));
							}
						} else {
							handleFavouritePreviewInsertionFailure(positionParam, info, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));
						}
				})
				.onException((e, state)->{
					mCaretPositionBeforePreview = null;

					// A part that got attached before the exception is still marked temporary, so
					// the next clearTemporary removes it.
					if (favouritePart.isAttached()) {
						mUndoManager.setLastTemporary();
					}

					fireEditorAction(ActionCode.INSERT_FAVOURITE, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));
					return true;
				});
	}

	protected void handleFavouriteInsertionFailure(Exception aException, Object aData) {
		// Other exceptions are wrapped with the generic insertion-failed message, keeping the
		// original as cause.
		if (!(aException instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, aData, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed(), aException));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, aData, (OperationFailedException) aException);
		}
	}
	
	private void storeFavourite() {
		FavouriteData favouriteData = getFavouritesManager().extractFavouriteFromSelection();
		
		if (favouriteData != null) {
			fireEditorAction(ActionCode.STORE_FAVOURITE, favouriteData);
		}
	}
	
	public void updateFavouriteActions(boolean aUseFavourites, boolean aModifyFavourites) {
		mActionManager.updateFavouriteActions(aUseFavourites, aModifyFavourites);
	}
	
	public void updateStoreFavouriteAction(boolean aCanStore) {
		mActionManager.updateStoreFavouriteAction(aCanStore);
	}
	
	public void dispose() {
		setContentRenderer(null);
		setClipboardManager(null);
		setSpellCheckManager(null);
	}
	
	public void clearImageCache() {
		if (mFormatter != null && mFormatter instanceof TonicFormatter) {
			((TonicFormatter)mFormatter).getImageManager().cleanup();
		}
	}

	/**
	 * Return View position for current caret location 
	 * 
	 * @return view position
	 */
	public ViewTreePosition getCaretViewPosition() {
		return mCaret.getViewPosition();
	}
	
	/**
	 * Return model preview manager in use.
	 *  
	 * @return model preview.
	 */
	public AbstractModelPreviewManager getModelPreview() {
		return mModelPreview;
	}
	
	public void setModelPreview(AbstractModelPreviewManager modelPreviewable) {
		this.mModelPreview = modelPreviewable;
	}
	
	
	/**
	 * @return true if the model preview is shown as a popup
	 */
	private boolean isModelPreviewPopup() {
		// The default type is INLINE, so a popup requires both a manager and an explicit POPUP
		// type.
		if (mModelPreview != null && mModelPreviewType == ModelPreviewType.POPUP) {
			return true;
		}
		return false;
	}

	public void setCaretPosition(ViewTreePosition viewTreePosition) {
		setCaretPosition(viewTreePosition, false);
	}

	public void setCaretPosition(ViewTreePosition viewTreePosition, boolean selection) {
		setCaretPosition(calculateCaretPosition(viewTreePosition), selection);
	}

	public void scrollTo(ViewTreePosition viewTreePosition, boolean showCaret) {
	}

	protected void setPositionBeforeFormat(Element rootElement, AbstractPartInstance instance, int offset) {
	}

	protected ViewTreePosition findNewCursorPosition() {
		return null;
	}

	public void setCaretPositionOfDocumentEnd() {
		// Moving to EMPTY first gives the caret a view position, from which getContentEnd finds
		// the end of the content. An active selection is extended to that end.
		setCaretPosition(TreePosition.EMPTY, false);
		ViewTreePosition viewPosition = mCaret.getViewPosition();
		ViewTreePosition contentEnd = getContentEnd(viewPosition, false);
		setCaretPosition(calculateCaretPosition(contentEnd), mTextSelectionHandler.isSelected());
	}

	protected void runBeforeDataProvisioning() {
	}

	public InsertModelHighlightInfo getInsertModelHighlightInfo() {
		return mInsertModelHighlightInfo;
	}

	public void setSupportModelHighlight(SupportModelHighlight supportModelHighlight) {
		this.mSupportModelHighlight = supportModelHighlight;
	}

	private void insertCharacter(Object aData) throws OperationFailedException {
		Operation finalOperation = new ComplexOperation(false);

		// An empty complex operation is executed quietly first, so the selected styles and the
		// character can be added to one operation.
		executeOperationQuietly(finalOperation);

		try {
			finalOperation = applySelectedStyles(finalOperation);
		} catch (Exception e) {
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}

		handleInsertion(aData, (ComplexOperation) finalOperation, false);
	}

	public boolean isEndUsersController() {
		return false;
	}

	public InsertionContextProvider getInsertionContextProvider() {
		// The provider reads the current instance and the caret position on each call, not when it
		// is created.
		return new InsertionContextProvider() {

			@Override
			public AbstractPartInstance getInstance() {
				return getCurrentInstance();
			}

			@Override
			public TreePosition getCaretPosition() {
				return getCaret().getPosition();
			}

		};
		
	}

	public void setUIModificationsValidationStateAccessHandler(AbstractDocumentEditorUI.ValidationStateAccessHandler handler) {
		this.mUIModificationsValidationStateAccessHandler = handler;
	}

    //
    // /////////////////////////////////////////////////////////////////////////
    // internal handling
    //
    // /////////////////////////////////////////////////////////////////////////
    //
    protected class ControllerUILoadingListener implements AbstractDocumentEditorUI.UILoadingListener {

	@Override
	public void onUILoaded(AbstractDocumentEditorUI ui) {
	    // The caret is hidden before initCaret runs.
	    mCaret.setHidden(true);
	    initCaret(true);
	    // detect editor contribution language
	    mContributionLanguage = ui.getUI().getContributionLanguage();
	    Settings settings = ui.getUI().getSettings();

	    if (settings != null) {
		if (mDialogManager != null) {
		    mDialogManager.setSettings(settings);
		}

		mTextInsertionChecker.setSettings(settings);

		// Only an explicit FALSE turns responsive mode off; an unset (null) value keeps it on.
		mOpenInResponsiveMode = settings.getOpenInResponsiveMode() != Boolean.FALSE;
		mModelPreviewType = settings.getModelPreviewType();
		mShowSpinnerThreshold = settings.getShowSpinnerThreshold();
		// Only an explicit TRUE allows saving anyway in a conflict; null counts as not allowed.
		mAllowSaveAnywayInConflict = Boolean.TRUE == settings.getAllowSaveAnywayInConflict();

		int zoom = settings.getZoom();
		// The default of 100 needs no update or event. Any other value goes through
		// getZoomFromRange first, and listeners get a factor, e.g. 150 becomes 1.5.
		if (zoom != 100) {
		    mCurrentZoom = getZoomFromRange(zoom);
		    mActionManager.updateZoomValue(mCurrentZoom);
		    fireZoomChanged((double)mCurrentZoom / 100.0);
		}
	    }

	    // update validation messages for new language
	    updateValidationLanguage();

	    // The consumer is called even when settings is null, so it must accept null.
	    if (mSettingConsumer != null) { // give the registered consumer the ability to pick up settings
		mSettingConsumer.setSettings(settings);
	    }
	}

	@Override
	public void onUIModified(UIModification modification) {
	    mKeyboardHandler.updateShortcuts(modification);
	}

	@Override
	public void onUILoadingFailed(Exception error) {
	}
    }

    private class ControllerActionHandler implements ActionHandler<ActionCode> {

	@Override
	public void performAction(Action<ActionCode> action) {
	    safePerformAction(action.getCode(), action.getProperty(Action.PARAMETER));
	}

	@Override
	public void setActionShortcut(ActionCode actionCode, Object parameter, Shortcut shortcut) {
	    mKeyboardHandler.addShortcut(actionCode, parameter, shortcut);
	}
    }

    public static class ElementInfo<T extends Element> {
	private final T mElement;
	private final AbstractPartInstance mCurrentInstance;

	public ElementInfo(T element, AbstractPartInstance currentInstance) {
	    mElement = element;
	    mCurrentInstance = currentInstance;
	}

	public T getElement() {
	    return mElement;
	}

	public AbstractPartInstance getCurrentInstance() {
	    return mCurrentInstance;
	}

	/**
	 * Equality and hash depend only on the element; the current instance is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (getClass() != obj.getClass()) {
		return false;
	    }
	    ElementInfo other = (ElementInfo) obj;
	    if (!getElement().equals(other.getElement())) {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    public interface SupportModelHighlight {
        void highlightModel(PartRef partRef);
    }

    public interface ISettingsConsumer{
    	void setSettings(Settings settings);

    	void scrollTo(ViewTreePosition viewTreePosition, boolean disableRelayout);
    }

    public interface HighlightingIdGenerator {
        void generateElementIds(Part newPart);
    }


    /**
     * Durations are held in static fields, so they are shared by every controller and hold only
     * the most recent run.
     */
    public static class DurationProvider {
        private static long mLastInstantiateDuration = 0;
        private static long mLastFormatDuration = 0;

        public static void instantiate(Root root, boolean undoDetected) {
            long startingTime = System.currentTimeMillis();

            try {
                root.instantiate(undoDetected);

            } finally {
                // Recorded in finally, so a failed instantiation still updates the duration.
                mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
            }
        }

        private static void instantiate(Document document, InstantiateVisitor.Change change) {
            long startingTime = System.currentTimeMillis();

            try {
                document.getRoot().instantiate(change, false, false, false, new DataSource[0]);

            } finally {
                mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
            }
        }

        private static DocumentView format(Formatter formatter, Document document, FormatterEventListener eventListener,
                DocumentView existingView, boolean ignoreFormatTime) throws FormatterException {
            long startingTime = 0;
            // With ignoreFormatTime set, the previous format duration is kept unchanged.
            if (!ignoreFormatTime) {
                startingTime = System.currentTimeMillis();
            }

            try {
                return formatter.format(document, eventListener, existingView);

            } finally {
                if (!ignoreFormatTime) {
                    mLastFormatDuration = System.currentTimeMillis() - startingTime;
                }
            }
        }

        /**
         * Sum of the last instantiate and last format duration, e.g. 300 + 800 = 1100.
         */
        private static long getDuration() {
            return mLastFormatDuration + mLastInstantiateDuration;
        }
    }

    public static class SpanElementInfo extends ElementInfo<Span> {
	private final int mOffset;

	public SpanElementInfo(Span element, int offset, AbstractPartInstance currentInstance) {
	    super(element, currentInstance);
	    mOffset = offset;
	}

	public int getOffset() {
	    return mOffset;
	}

        /**
         * Two span infos are equal when they hold the same span and offset; the part instance is
         * not compared.
         */
        @Override
        public boolean equals(Object obj) {
            SpanElementInfo other = (SpanElementInfo) obj;
            if (!getElement().equals(other.getElement())) {
                return false;
            }
            if (mOffset != other.getOffset()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mOffset;
            result = prime * result + getElement().hashCode();
            return result;
        }
    }

    protected class ServiceListenerImpl implements HyphenationLoaderService.HyphenationLoaderServiceListener, FontServiceListener {
        private ContextExceptionHandler mContextExceptionHandler;

        @Override
	public void hyphenationLoaded(Language language, HyphenationTree hyphenationTree) {
	    // A failed load (null tree) still calls checkReformat, so one missing resource does not
	    // keep the document from being reformatted.
	    if (hyphenationTree != null) {
		mFormatterFactory.getHyphenationManager().addHyphenationTree(language, hyphenationTree);
	    }
	    checkReformat();
	}

	@Override
	public void fontMetricLoaded(FontMetricsKey font, FontMetrics metric) {
	    // As with hyphenation, a null metric is not stored but still counts as a finished load.
	    if (metric != null) {
		mFormatterFactory.getFontMetricsManager().updateFontMetrics(font, metric);
	    }
	    checkReformat();
	}

	private void checkReformat() {
	    // Reformatting starts only once no formatter resource requests are pending, so a burst of
	    // font and hyphenation loads leads to a single reformat after the last one arrives.
	    if (!hasPendingFormatterRequests()) {
	        if (mContextExceptionHandler != null) {
                // This push is paired with the pop in the doFinally block, so the handler stays
                // registered for the whole asynchronous reformat.
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, mContextExceptionHandler);
	        }
            // If the executor is already running, the promise below joins its current chain rather
            // than starting a new one.
            boolean busy = mAsynchExecutor.isBusy();
            if (!busy) {
                mAsynchExecutor.init();
            }

            // Paired with endValidation in the doFinally block, so validation is closed whether or
            // not the reformat succeeds.
            beginValidation(null, true);

            mAsynchExecutor.addPromise(()->{
                if (getInsertModelHighlightInfo().isValid()) {
                    getInsertModelHighlightInfo().getHighlightingIdGenerator().generateElementIds(
                        getInsertModelHighlightInfo().getInsertedPart());
                    // The id generator is registered as a controller listener only after ids exist
                    // for the inserted part.
                    addControllerEventListener((ControllerEventListener) getInsertModelHighlightInfo().getHighlightingIdGenerator());
                }
                reformatDocumentAfterAllLoadsFinished(!mShowingModelPreview);
            }).doFinally(()-> {
                endValidation(null);
                if(mSupportModelHighlight!=null && mInsertModelHighlightInfo.isValid()) {
                    mSupportModelHighlight.highlightModel(mInsertModelHighlightInfo.getInsertModelParameter());
                }
                if (mContextExceptionHandler != null) {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
            });

            try {
                if (!busy) {
                    mAsynchExecutor.execute();
                }
            } catch (Exception e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
	    }
	}

	@Override
	public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics) {
	    mFormatterFactory.getFontMetricsManager().setAvailableFonts(metrics);
	    mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
	}

        void setContextExceptionHandler(ContextExceptionHandler value) {
            mContextExceptionHandler = value;
        }
    }

    private static class RepeatedViewIndexInfo {
        private final AbstractPartInstance mInstance;
        private final int mRepeatedViewIndexOffset;

        private RepeatedViewIndexInfo(AbstractPartInstance instance, int repeatedViewIndexOffset) {
            mInstance = instance;
            mRepeatedViewIndexOffset = repeatedViewIndexOffset;
        }

        /**
         * Returns 0 when the instance has no part or the part has no instance index. If the
         * instance is not in the list, indexOf yields -1.
         */
        private static int instanceIndex(AbstractPartInstance instance) {
            AbstractPart part = instance.getPart();
            if (part == null) {
                return 0;
            }
            PartInstanceIndex partInstanceIndex = part.getPartInstanceIndex();
            if (partInstanceIndex == null) {
                return 0;
            }
            List<AbstractPartInstance> instanceList = partInstanceIndex.getPartInstanceList(part);
            return instanceList.indexOf(instance);
        }

        static RepeatedViewIndexInfo save(AbstractPartInstance instance, Caret caret) {
            // The offset is stored relative to the instance's position in its part's instance
            // list, so the caret follows the instance if instances are added or removed before it.
            // Example: repeated view index 5 with the instance at index 2 saves offset 3; if the
            // instance later sits at index 4, restore sets 7.
            int offset = caret.getRepeatedViewIndex() - instanceIndex(instance);
            return new RepeatedViewIndexInfo(instance, offset);
        }

        void restore(Caret caret) {
            caret.setRepeatedViewIndex(instanceIndex(mInstance) + mRepeatedViewIndexOffset);
        }
    }

    // data change operation that does nothing and cannot be undone or redone
    private static final class DummyDataChangeOperation extends AbstractDataChangeOperation {

	private DummyDataChangeOperation(boolean inverted, TreePosition position) {
	    super(inverted, position);
	}

	@Override
	public boolean isUndoRedoAllowed() {
	    return false;
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
	    return null;
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
	    return null;
	}
    }
    
    public AsyncResourceLoadingExecutor getAsynchExecutor() {
        return mAsynchExecutor;
    }
    
    public void forceOpenDocument() {
        mForceOpenDocument = true;
    }
    
    public Controller(
            FormatterFactory formatterFactory, FormatterConfiguration configuration, Logger logger, ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger, LocalizedStrings messages, AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
        this.mFormatterFactory = formatterFactory;
        this.mFormatterConfiguration = configuration;
        // The passed configuration object itself is switched to editor mode.
        this.mFormatterConfiguration.setEditorMode(true);
        this.mMessages = messages;
        this.mResourceLoader = resourceLoader;
        final FontMetricsManager fontManager = formatterFactory.getFontMetricsManager();
        this.mTextInsertionChecker = new TextInsertionChecker(fontManager);
        final FontService fontService = fontManager.getFontService();
        // Font and hyphenation services may be absent. The listener is registered only on those
        // that exist.
        if (fontService != null) {
            fontService.addFontServiceListener(mServiceListener);
        }
        final HyphenationLoaderService hyphenationService = formatterFactory.getHyphenationManager().getHyphenationService();
        if (hyphenationService != null) {
            hyphenationService.addListener(mServiceListener);
        }
        this.mLogger = logger;
        mEventLogger = eventLogger;
        this.mActionHandler = new ControllerActionHandler();
        this.mActionManager = createActionStateManager(actionManager);
        addPartChangeListener(mActionManager);
        this.mTextSelectionHandler.addTextSelectionListener(mActionManager);
        this.mUndoManager = new UndoManager(mActionManager);
        this.mUndoManager.setUndoAffectedRefResourcesProvider(this);
        // Undo treats the document as being in a temporary state for as long as it is new.
        this.mUndoManager.setDocumentTemporaryStateProvider(new UndoManager.DocumentTemporaryStateProviderProvider() {

            @Override
            public boolean isDocumentInTemporaryState() {
                return Controller.this.isDocumentNew();
            }

        });
        actionManager.addActions(ActionCode.values());
        this.mActionManager.setAvailableZoomPercentages(ZOOM_RANGE, mCurrentZoom);
        mDocumentSelection = new DocumentSelectionManager();
        // By default each load and asynch operation collects exceptions in its own collector.
        mUseInternalExceptionCollector = true;
        mAsynchExecutor = new AsyncResourceLoadingExecutor(mResourceLoader);
        registerResourceLoadListeners(formatterFactory);
        this.mAutoCorrection = new AutoCorrectionSupport(autoCorrectionConfigProvider);
        this.mInsertModelHighlightInfo = new InsertModelHighlightInfoImpl();
    }

    protected ActionStateManager createActionStateManager(ActionManager actionManager) {
        return new ActionStateManager(actionManager);
    }
    
    public void documentCloseNoQuestion() {
        // TRUE asks to close without the save question.
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, Boolean.TRUE);
    }

    /**
     * This does nothing without a document. A modified document gets the SAVE dialog first;
     * otherwise it closes directly.
     */
    public void documentClose() {
        if (mDocument != null) {
            if (isDocumentModified()) {
                showDialog(DialogCode.SAVE, null);
            } else {
                documentClose(null);
            }
        }
    }
    
    public void setContentRenderer(ContentRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * The previous manager's listeners are removed before the switch, so they are not notified
     * twice. A null manager only detaches.
     */
    public void setSpellCheckManager(SpellCheckManager manager) {
        if (mSpellCheckManager != null) {
            // remove listeners
            mSpellCheckManager.removeListener(mActionManager);
            removeControllerEventListener(mSpellCheckManager.getControllerEventListener());
            removeCaretListener(mSpellCheckManager.getCaretListener());
        }
        this.mSpellCheckManager = manager;
        if (mSpellCheckManager != null) {
            // register listeners
            mSpellCheckManager.addListener(mActionManager);
            addControllerEventListener(mSpellCheckManager.getControllerEventListener());
            addCaretListener(mSpellCheckManager.getCaretListener());
        }
    }

    public void initFonts() {
        mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
    }
    
    @Override
    public ActionHandler<ActionCode> getActionHandler() {
        return mActionHandler;
    }
    
    public ActionStateManager getActionManager() {
        return this.mActionManager;
    }
    
    ControllerFormatterListener getFormatterEventListener() {
        return mFormatterListener;
    }

    protected ControllerFormatterListener createFormatterEventListener() {
        return new ControllerFormatterListener();
    }

    protected ServiceListenerImpl createServiceEventListener() {
        return new ServiceListenerImpl();
    }

    public Formatter getFormatter() {
        return this.mFormatter;
    }

    /**
     * This resets all per-document state before loading: selection, caret, undo history, last
     * save, repeated-view info and pending close actions. Responsive mode is switched off before
     * the formatter is created, so the new formatter is built from a non-responsive configuration.
     */
    void openDocument(Document document) throws FormatterException, SerializationException {
        this.mDocument = document;
        loadDocumentLanguage(document.getRoot());
        mFormatterConfiguration.setResponsivePageMode(false);
        mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, false);        
        this.mFormatter = mFormatterFactory.createFormatter(mFormatterConfiguration);
        mFormatterListener.init(mLogger, document);
        mSpecialCharacters.clear();
        mTextSelectionHandler.clearTextSelection();
        mCaret.setPosition(TreePosition.EMPTY);
        clearUndoManager();
        clearLastSave();
        mOperationRepeatedViewIndexInfo.clear();
        this.mActionManager.setCurrentDocument(document);
        this.mOnCloseActionLinkQueue = null;
        ContextExceptionCollector problems = new ContextExceptionCollector();
        // The internal collector is pushed only here and popped only in the finally block below.
        // This keeps the ContextRegistry stack balanced even when loading throws.
        if (mUseInternalExceptionCollector) {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        try {
            beginValidation();
            // An empty default means the document carries no stored validation state. That case is
            // treated as unknown.
            final String validationState = document.getRoot().getMetadata(Metadata.VALIDATION_STATE, "");
            boolean unknownValidationState = validationState.isEmpty();
            loadDocument(document, false);
            if (mValidationManager != null) {
                // Java binds && before ||, so this reads (state known and no revalidation wanted)
                // or (validation state never accessed). Either way one load is enough. Otherwise
                // the state is updated and the document is loaded a second time.
                if (!unknownValidationState && !shouldRevalidate(validationState.equals("ERROR")) || !mValidationManager.isValidationStateAccessed()) {
                    updateValidationStateOnLoad(document);
                } else {
                    // The second pass must start from an empty result, so the validation messages
                    // and the exceptions collected so far are dropped first. The same problems
                    // then are not reported twice.
                    updateValidationStateOnLoad(document);
                    mValidationManager.clear();
                    if (!mUseInternalExceptionCollector) {
                        ContextExceptionHandler injectedHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
                        if (injectedHandler instanceof ContextExceptionCollector) {
                            ((ContextExceptionCollector) injectedHandler).clearExceptions(); // clear current and add again on second run
                        }
                    } else {
                        problems.clearExceptions();
                    }
                    // The second pass always instantiates and marks the ValidationState metadata
                    // node as changed. Values that depend on it are then recomputed.
                    loadDocument(document, true);
                }
            }
        } finally {
            // This closes the beginValidation above, and must run even if loading fails.
            endValidation();
            if (mUseInternalExceptionCollector) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            } else {
                // With an injected collector, its exceptions are reported instead of the local,
                // unused one.
                ContextExceptionHandler handler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
                if (handler instanceof ContextExceptionCollector) {
                    problems = (ContextExceptionCollector) handler;
                }
            }
            mActionManager.setEndUserEditor(isEndUserEditor());
        }
        // This is reported after the registry pop, so the collector is no longer the active
        // handler while its messages are shown.
        reportExceptions(problems);
    }
    
    /**
     * Without an editor this counts as an end-user editor.
     */
    protected boolean isEndUserEditor() {
        if (mEditor != null && !mEditor.isEndUserEditor()) {
            return false;
        }
        return true;
        
    }
    
    /**
     * This runs twice when revalidating. The first call builds UI contributions and preloads
     * resources. The second (afterValidationStateUpdate) only updates the contributions.
     */
    private void loadDocument(Document document, boolean afterValidationStateUpdate) {
        try {
            // Instantiation happens when there is no root part instance yet, or on the second
            // pass.
            if (afterValidationStateUpdate || needInstantiateAtLoad(document)) {
                InstantiateVisitor.Change dataChange = InstantiateVisitor.Change.forNoChange();
                if (afterValidationStateUpdate) {
                    List<DataNode> dataNodes = mDocument.getRoot().findDataNodes("Metadata", "ValidationState");
                    // Only the first matching data node is reported as changed. With no match the
                    // change stays "no change".
                    if (Utils.isNotEmpty(dataNodes)) {
                        dataChange = InstantiateVisitor.Change.forDataChanged(Arrays.asList(new DataChange[] { new DataNodeValueChange(dataNodes.get(0)) }));
                    }
                }
                DurationProvider.instantiate(this.mDocument, dataChange);
                forceInsertionPointLoad(this.mDocument.getRoot());
            }
        } finally {
            Language userLanguage = getUserLanguage();
            mActionManager.setDefaultStyles(((RootPart) document.getParent()).getDefaultStyles(), userLanguage);
        }
        document.getRoot().validate();
        // This records whether resources are still loading, so validation can be completed once
        // they arrive.
        mValidationPending = mResourceLoader.hasPendingLoads();
        if (!afterValidationStateUpdate) {
            loadUIContribution(document);
            preloadFormatterResources();
        } else {
            updateUIContribution(document);
        }
        // With formatter requests still pending, the reformat is left to resource loading. The
        // service listener takes the currently active exception handler, so late errors land in
        // the same collector.
        if (!mDocumentReformatHandler.hasPendingFormatterRequests()) {
            if (needReformatOnReload()) {
                reformatDocument(true);
            }
        } else {
            // we won't perform a reformat immediately, adapt exception collector to include new exceptions during resource loading
            mServiceListener.setContextExceptionHandler(ContextRegistry.getInstance().get(ContextExceptionHandler.class));
        }
    }
    
    protected void updateValidationStateOnLoad(Document document) {
        mValidationManager.updateValidationState(document.getRoot());
    }
    
    protected void preloadFormatterResources() {
    }
    
    protected boolean needInstantiateAtLoad(Document document) {
        if (document.getRoot().getRootPartInstance() == null) {
            return true;
        }
        return false;
    }
    
    protected boolean needReformatOnReload() {
        return true;
    }

    /**
     * Returns true only when the resolved language differs from the current one. A null result
     * leaves the language unchanged.
     */
    protected boolean loadDocumentLanguage(Root root) {
        Language documentLanguage = loadDefaultDocumentLanguage(root);
        if (documentLanguage != null && !documentLanguage.equals(getDocumentLanguage())) {
            setDocumentLanguage(documentLanguage);
            return true;
        }
        return false;
    }

    protected Language loadDefaultDocumentLanguage(Root root) {
        return root.getMetadata(Metadata.DOCUMENT_LANGUAGE, mDefaultDocumentLanguage);
    }
    
    /**
     * Falls back to the user language when no document language is set.
     */
    public Language getDocumentLanguage() {
        return mDocumentLanguage == null ? getUserLanguage() : mDocumentLanguage;
    }
    
    /**
     * Exceptions are passed on only when any exist and a validation manager is attached.
     */
    public void reportExceptions(ContextExceptionCollector problems) {
        if (problems.hasExceptions() && mValidationManager != null && shouldReportExceptions(problems, null)) {
            mValidationManager.addExceptions(problems.getAllExceptions());
            mValidationManager.showMessages();
        }
        
    }
    
    protected boolean shouldReportExceptions(ContextExceptionCollector collector, Operation operation) {
        return true;
    }

    private void loadUIContribution(Document element) {
        if (mUIContributionManager != null) {
            pushLoadUIContributionContext();
            try {
                mUIContributionManager.loadAndCreateUIContributions(element, getUIContributionLanguage());
                mUIContributionManager.setValueChangeHandler(getValueChangeHandler());
            } finally {
                popLoadUIContributionContext();
            }
        }
    }

    private void updateUIContribution(Document document) {
        if (mUIContributionManager != null) {
            pushLoadUIContributionContext();
            try {
                mUIContributionManager.updateUIContribution(document, getUIContributionLanguage());
            } finally {
                popLoadUIContributionContext();
            }
        }
        
    }

    /**
     * Pop order is the reverse of the push order in pushLoadUIContributionContext.
     */
    private void popLoadUIContributionContext() {
        ContextRegistry.getInstance().pop(DataExceptionHandler.class);
        ContextRegistry.getInstance().pop(LanguageContext.class);
    }

    /**
     * This pushes LanguageContext, then DataExceptionHandler. popLoadUIContributionContext pops
     * them in reverse, so every push must be matched by that pop in a finally block.
     */
    private void pushLoadUIContributionContext() {
        // add handler to prevent handling of exceptions
        ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(getDocumentLanguage()));
        ContextRegistry.getInstance().push(DataExceptionHandler.class, new DataExceptionHandler() {
            
            @Override
            public void handleUncategorizedException(Exception e) {
                // suppress
            }
            
            @Override
            public void handleDataException(DataException e) {
                // suppress
            }
        });
    }
    
    /**
     * The run and then functions are chained onto the asynch executor. If the executor is already
     * busy, the promise is appended to the running chain without init or execute. The collector is
     * still set as custom handler in both cases.
     */
    protected void handleAsynchOperation(Promise.FunctionParam run, Promise.FunctionParam then) {
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        mAsynchExecutor.setCustomExceptionHandler(problems);
        // The registry pop and the report happen in doFinally, so they pair with the push above
        // whether the promise succeeds or fails.
        mAsynchExecutor.addPromise(run).then(then).doFinally(() -> {
            if (mUseInternalExceptionCollector) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
            reportExceptions(problems);
            if (problems.hasExceptions()) {
    			mLogger.error(problems.constructErrorMessage("There were errors while executing operation ", "... and more"));
            }
        });
        try {
            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

}
