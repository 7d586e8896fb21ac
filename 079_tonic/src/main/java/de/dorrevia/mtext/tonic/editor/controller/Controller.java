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
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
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
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;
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
import java.util.Collection;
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
 * Central editor controller. It owns the caret, selection handler, input handlers and listener
 * lists, and routes operations, dialogs, zoom and settings between the document, formatter and UI.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
    UndoManager.UndoAffectedRefResourcesProvider {

    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;
    private boolean mRunValidationAfterAttachInEditorUI = true;
    private boolean mOpenInResponsiveMode;

	/** Preferences of the highlight text for the current inserted parts. */
	protected InsertModelHighlightInfo mInsertModelHighlightInfo;
    public SupportModelHighlight mSupportModelHighlight;

    /**
     * Supported text zoom factors in percent.
     */
    private static final int[] ZOOM_RANGE = { 30, 50, 75, 100, 125, 150, 200, 250, 300 };

    private final LocalizedStrings mMessages;

	/** Consumer for document settings. */
	protected ISettingsConsumer mSettingConsumer;

    /**
     * Logger for this class
     */
    private Logger mLogger;

    private Language mUserLanguage;

    private ContributionLanguage mContributionLanguage = null;

    /**
     * Starts with no user roles instead of null.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    /**
     * The DOM document displayed by the controller.
     */
    protected Document mDocument;

	// The visual representation of the document
	private DocumentView mDocumentView;

    /**
     * The formatter factory used for formatting the document.
     */
    private final FormatterFactory mFormatterFactory;
    private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();

	/** Caret listeners registered at this controller. */
	private final List<CaretListener> mCaretListeners = new ArrayList<>();

	/**
	 * Set when a preview starts, and cleared once it is restored or the preview fails; null means
	 * nothing to restore.
	 */
	private TreePosition mCaretPositionBeforePreview = null;
    private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<>();
    private final List<OperationListener> mOperationListeners = new ArrayList<>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<>();
    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<>();

    /**
     * This field is initialised by an overridable method before any subclass field is assigned. An
     * override must not read subclass fields.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    private final ServiceListenerImpl mServiceListener = createServiceEventListener();

    /**
     * The renderer that renders the document view formed by the formatter on the display.
     */
    protected ContentRenderer mRenderer;

	// the SpellCheckManager also knows the current word selection
	private SpellCheckManager mSpellCheckManager;
	
	/** Manager which works with operations with undo support. */
	protected final UndoManager mUndoManager;

    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();

    /**
     * Created with the controller and never replaced. Numbering and difference navigation read its
     * model and view positions.
     */
    private final Caret mCaret = new Caret();

    /**
     * Current content view of selected content element (span declaration) view of text cursor
     */
    private ContentView mCurrentView;

    /**
     * The current top-level part of the part instance which surrounds the caret position.
     */
    private Part mCurrentPart;

    /**
     * The current extension parent part of the part instance which surrounds the caret position.
     */
    private Part mCurrentExtensionParentPart;
    private Formatter mFormatter;

    /**
     * true while a reformat is running
     */
    private boolean mReformatRunning;

    protected final FormatterConfiguration mFormatterConfiguration;

    private AbstractEditor mEditor;

    /**
     * Pending span style that is applied to the next text inserted; handleNewPar carries it over
     * to a new paragraph.
     */
    private SpanStyle.Builder mChangeStyleValue;

    private KeyboardEventHandler mKeyboardHandler;
    private FocusEventHandler mFocusHandler;
    private MouseEventHandler mMouseHandler;

    /**
     * The text selection handler for searching and handling selections in documents.
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    private final ActionHandler<ActionCode> mActionHandler;

    /**
     * All actions provided by the controller.
     */
    protected final ActionStateManager mActionManager;

    private ElementOperator mElementOperator;

    /**
     * Manager for selection of active document.
     */
    private final DocumentSelectionManager mDocumentSelection;

    /**
     * Normal zoom factor (100%), zoom equal to font-size from document
     */
    private int mCurrentZoom = 100;

    private ReformatManager.ReformatType mLastReformatType;
    /**
     * Partial reformatting is on by default; changePartialUpdateMode switches it.
     */
    private boolean mIsPartialUpdateEnabled = true;
    /**
     * Starts enabled. SWITCH_VIEW_RECYCLING flips it on each call.
     */
    private boolean mViewRecyclingEnabled = true;
    protected boolean mViewRecycling;

    private final EventLogger mEventLogger;
    private boolean mIsEventLoggerEnabled = false;

    private AbstractClipboardManager mClipboardManager;
    protected AbstractUIContributionManager mUIContributionManager;

	/** Manager for document validation. */
	protected AbstractValidationManager mValidationManager;

    /**
     * Element of part type at current selection.
     */
    private AbstractPart mSelectedPartElement;

    private boolean mUseInternalExceptionCollector;

    private boolean mUndoRedoExecuting;



    /**
     * Holds the part resolve operation created by the last column resize that ran with resolving
     * enabled.
     */
    protected Operation mPartResolveOperation;
    private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
    private AbstractFieldAdapter.ValueChangeHandler mValueChangedHandler;

    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    private Language mDocumentLanguage;
    private Language mDefaultDocumentLanguage;

    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;

    /**
     * Current processor for handling border style of selected cell or table cells of the current table
     */
    private CellProcessor mCellProcessor;

    /**
     * Current processor for handling borders and border merging of selected paragraphs.
     */
    private ParProcessor mParProcessor;
    private final ResourceLoader mResourceLoader;
    private int mValidationNesting;
    private boolean mUndoExecutedFlag = false;

    /**
     * Performs asynchronous tasks.
     */
    private AsyncResourceLoadingExecutor mAsynchExecutor;

    private boolean mReadOnly;

    private EditorExpressionContextFactory mEditorExpressionContextFactory;

    private IDialogManager mDialogManager;

  /**
   * True when setDocumentName was given no path.
   */
  private boolean mDocumentNew = false;

    private Enum mCurrentAction; // running DocumentAction action
    private Object mCurrentActionParameter;

    /**
     * Whether the document is currently displayed with a model preview.
     */
    protected boolean mShowingModelPreview;

    /**
     * True if document validation is pending.
     */
    private boolean mValidationPending;

    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;

    private final AutoCorrectionSupport mAutoCorrection;

	/** Manager for favourites. */
	private FavouritesManager mFavouritesManager;

    /**
     * Checker of text insertion operations and its modifications (undo / redo).
     */
    protected TextInsertionChecker mTextInsertionChecker;

    /**
     * Forces the next openSelectedDocument to reopen, even for the current or a null document. It
     * is cleared after a successful open.
     */
    private boolean mForceOpenDocument = false;

	/**
	 * Only used when isModelPreviewPopup() is true.
	 */
	private AbstractModelPreviewManager mModelPreview;

    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;
    // duration in milliseconds above which the loading overlay is shown; null or -1 disables it
    private Long mShowSpinnerThreshold = 1000L;

    private boolean mAllowSaveAnywayInConflict;

    /**
     * Returns the handler for value changes of input fields. It is lazy created.
     *
     * @return the value change handler
     */
    public AbstractFieldAdapter.ValueChangeHandler getValueChangeHandler() {
        // The handler is created once and reused on later calls.
        if (mValueChangedHandler == null) {
            mValueChangedHandler = new AbstractFieldAdapter.ValueChangeHandler() {
                @Override
                public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue, Object oldValue) {
                    Operation operation = createFieldValueChangeOperation(source, newValue, oldValue);
                    executeWithSpinner(operation, new AbstractFieldAdapter[]{source});
                }

                private void updateEditActions() {
                    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
                    mActionManager.updateEditActions(null, mCurrentPart, mUserRoles, selectedElements);
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues,
                        Object[] oldValues) {
                    // An empty sources array does nothing. newValues and oldValues must be at
                    // least as long as sources.
                    if (sources.length > 0) {
                        // All changes are combined into one operation, so they are executed
                        // together.
                        ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources);
                    }
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues,
                        Object[] oldValues, Stack<Runnable> callbacks) {
                    if (sources.length > 0) {
                        ComplexOperation op = new ComplexOperation(false);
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

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources,
                        Stack<Runnable> callbacks) {
                    long instantiateFormatDuration = DurationProvider.getDuration();
                    // The overlay is used only when a threshold is set, is not -1, and the
                    // measured duration exceeds it. With the threshold at 1000, a duration of 1500
                    // shows the overlay, while 1000 or 800 does not.
                    boolean shouldUseSpinner = mShowSpinnerThreshold != null && mShowSpinnerThreshold.longValue() != -1L
                            ? instantiateFormatDuration > mShowSpinnerThreshold.longValue() : false;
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
                    // After the operation, the documents, edit actions and last changed field are
                    // updated.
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
                    // source must not be null here, since its data node is read.
                    DataNodeResetValueOperation resetOperation = new DataNodeResetValueOperation(source.getDataNode(),
                            oldValue);
                    // A reset has no source adapters, so null is passed as the sources.
                    executeWithSpinner(resetOperation, null);
                }
            };
        }
        return mValueChangedHandler;
    }

    protected void handleOperationWithLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        // The executor is initialised only when idle, so an operation arriving during a running
        // batch is queued onto it instead of starting a new one.
        if (!busy) {
            asynchExecutor.init();
        }
        // Callbacks run after the operation, popped from the stack, so the last one pushed runs
        // first. A null or empty stack runs nothing.
        asynchExecutor.addPromise(() -> handleOperation.run()).then(() -> {
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        try {
            // only the caller that started the executor runs it
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    protected void handleOperationWithoutLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        if (!busy) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise(() -> handleOperation.run()).then(() -> {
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

    protected Operation createFieldValueChangeOperation(AbstractFieldAdapter<?> source, Object newValue,
            Object oldValue) {
        // Part selector adapters treat both values as Boolean; any other value type fails the
        // cast.
        if (source instanceof IAbstractPartSelectorInputAreaFieldAdapter) {
            return ((IAbstractPartSelectorInputAreaFieldAdapter) source).getPartSelectorChildInstance()
                    .changeSelectedInEditor((Boolean) newValue, (Boolean) oldValue);
        }
        return new FieldValueChangeOperation(source, newValue, oldValue);
    }

    // only the outermost validation bracket reaches the validation manager
    private void beginValidation(Operation operation, boolean preserveValidationErrors,
            boolean preserveFormattingErrors) {
        // The counter lets brackets nest; only the outermost begin and end reach the validation
        // manager. Every begin must be paired with an end, or the manager is never called again.
        mValidationNesting++;
        if (mValidationManager != null && mValidationNesting == 1) {
            mValidationManager.beginValidation(operation, preserveValidationErrors, preserveFormattingErrors);
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors) {
        beginValidation(operation, preserveValidationErrors, false);
    }

    private void endValidation(Operation operation) {
        if (mValidationManager != null && mValidationNesting == 1) {
            if (mDocument != null) {
                mValidationManager.updateValidationState(mDocument.getRoot());
            }
            mValidationManager.endValidation(operation);
        }
        // The decrement comes after the check, so the outermost end still sees a nesting of 1.
        mValidationNesting--;
    }

    public void beginValidation() {
        beginValidation(null);
    }

    /**
     * The same flag preserves both validation and formatting errors.
     */
    public void beginValidation(boolean preserveErrors) {
        beginValidation(null, preserveErrors, preserveErrors);
    }

    private void beginValidation(Operation operation) {
        beginValidation(operation, false);
    }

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
        // Returns true when the error state has flipped since the caller recorded hadErrors.
        return mValidationManager.hasErrors() != hadErrors;
    }

    protected final void reinstantiateDocument() {
        reinstantiateDocument(InstantiateVisitor.Change.forDataChanged());
    }

    /**
     * Reinstantiates the document with the given change for partial instantiation.
     *
     * @param change the modifications of the document since last instantiate call
     */
    protected void reinstantiateDocument(InstantiateVisitor.Change change) {
        // mReformatRunning is shared with formatting, so a reinstantiation requested while
        // formatting or reinstantiating is skipped silently.
        if (mReformatRunning) {
            return;
        }
        mReformatRunning = true;
        try {
            if (mDocument != null) {
                loadDocumentLanguage(mDocument.getRoot());
                ContextExceptionCollector handler = null;
                // A collector is pushed only when no handler is registered. An existing handler
                // receives the exceptions instead, and only a handler pushed here is popped again.
                if (ContextRegistry.getInstance().get(ContextExceptionHandler.class) == null) {
                    handler = new ContextExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
                }
                try {
                    DurationProvider.instantiate(mDocument, change);
                    // The language is loaded again after instantiation as well as before.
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
                // These run only when instantiation and validation complete without throwing.
                updateUIContribution(mDocument);
                fireInstantiationFinished();
            }
        } finally {
            // The flag is reset in finally so that a failed instantiation does not block later
            // reformats.
            mReformatRunning = false;
        }
    }

    /**
     * Reformats the whole document.
     *
     * @param showCaret true to show the caret (in editor mode)
     */
    public void reformatDocument(boolean showCaret) {
        reformatDocument(showCaret, true);
    }

    /**
     * Reformats the whole document and renders it only if autoRender is set to true.
     *
     * @param showCaret true to show the caret (in editor mode)
     * @param autoRender render the document if true.
     */
    protected void reformatDocument(boolean showCaret, boolean autoRender) {
        if (mDocument == null) {
            return;
        }
        if (mReformatRunning) {
            return;
        }
        // While the model preview popup is showing, only the preview is refreshed and no
        // formatting takes place.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }

        // The output of the previous format is cleared before the new format starts.
        clearFormatterOutput();

        fireReformattingStarted(true);
        // prepareFormat sets mReformatRunning. The collector is null when a handler is already
        // registered and handleFormattingErrors returns false.
        ContextExceptionCollector collector = prepareFormat(false);
        // This is read after prepareFormat, so it reflects any collector that was just pushed.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        try {
            formatDocumentQuietly(false);
            checkFormattingSuccessful(collector);
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (Throwable e) {
            // Any other throwable, including errors, is wrapped so that it goes through the common
            // exception handling.
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // These always run, so the collector is popped and mReformatRunning is cleared even
            // after an exception.
            mFormatterListener.finishReformat();
            finishFormat(collector);
        }
        fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);

        // With autoRender false, rendering, special characters, the selection check and the caret
        // are all left to the caller.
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

    /**
     * Method to delegate the decision on whether the formatting errors shall be handled.
     *
     * @return <code>true</code> if the formatting errors shall be handled,
     *         <code>false</code> otherwise.
     */
    protected boolean handleFormattingErrors() {
        return true;
    }

    private void formatDocumentQuietly(boolean partial) throws FormatterException {
        // Validation errors are preserved across formatting.
        beginValidation(null, true);
        try {
            // An existing view is passed for reuse only on a full format with view recycling
            // enabled; a partial format always passes null.
            mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, !partial && mViewRecycling ? mDocumentView : null, partial);
        } finally {
            endValidation(null);
        }
    }

    /**
     * Prepares the exception handling and logging method calls for full or partial formatting
     *
     * @param partially if <tt>true</tt> the exception handling is prepared for partial formatting
     * @return a instance of ContextExceptionCollector or <tt>null</tt>
     */
    private ContextExceptionCollector prepareFormat(boolean partially) {
        // When a format is already running, nothing is pushed and null is returned. finishFormat
        // then skips the pop but still clears the flag.
        if (mReformatRunning) {
            return null;
        }
        mReformatRunning = true;
        DelegatingExceptionCollector exceptionCollector = null;
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // The delegating collector is installed when no handler exists or when this class handles
        // formatting errors. It forwards to the existing handler, which may be null.
        if (contextExceptionHandler == null || handleFormattingErrors()) {
            // A partial format keeps the existing formatting errors; they are merged later in
            // checkPartialFormattingSuccessful.
            if (mValidationManager != null && !partially) {
                if (mViewRecycling) {
                    // With view recycling, the previous formatting errors are handed to the
                    // listener before they are cleared.
                    mFormatterListener.setFormattingErrorsToReuse(mValidationManager.getFormattingErrors());
                }
                mValidationManager.clearFormattingErrors();
            }
            exceptionCollector = new DelegatingExceptionCollector(contextExceptionHandler) {
                @Override
                public void handleUncategorizedException(Exception e) {
                    String activeParId = getFormatter().getParIdProvider().provideActiveParId();
                    // the paragraph being formatted becomes the source of the exception
                    if (activeParId != null && (e instanceof ISourceIdException)) {
                        ((ISourceIdException) e).setSourceId(activeParId);
                    }
                    super.handleUncategorizedException(e);
                }
            };
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
        }
        return exceptionCollector;
    }

    private void finishFormat(ContextExceptionCollector collector) {
        if (collector != null) {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
        mReformatRunning = false;
    }

    protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector collector, List<String> reformatIds) {
        if (collector != null) {
            if (mValidationManager != null) {
                // Merges errors after a partial format. The result holds the new errors plus those
                // previous errors whose source id was not reformatted. For example, with previous
                // errors on p1 and p2 and reformatIds [p2], the p1 error stays and the p2 error is
                // replaced by whatever the collector reported. In this branch, previous errors
                // that are not ISourceIdException are dropped, while those with an empty source id
                // are kept.
                List<Exception> formattingErrors = mValidationManager.getFormattingErrors();
                // add new errors to the document
                if (shouldReportExceptions(collector, null)) {
                    List<Exception> newFormattingErrors = new ArrayList<>();

                    // add all New Formatting Errors
                    newFormattingErrors.addAll((Collection) collector.getAllExceptions());

                    // get all parids which are formatted in partial formatting.
                    if (Utils.isNotEmpty(reformatIds)) {
                        // readd all exceptions for parids not reformatted in partial formatting
                        for (Exception exception : formattingErrors) {
                            if (exception instanceof ISourceIdException) {
                                String exceptionElementId = ((ISourceIdException) exception).getSourceId();
                                //we throw out all exceptions linked to elements that where affected by the partial rendering
                                if (!Utils.isEmpty(exceptionElementId) && reformatIds.contains(exceptionElementId)) {
                                    continue;
                                }
                                newFormattingErrors.add(exception);
                            }
                        }
                    } else {
                        // without reformatIds all previous errors are kept
                        newFormattingErrors.addAll(formattingErrors);
                    }

                    // clear old/faulty formatting errors
                    mValidationManager.clearFormattingErrors();
                    // add only the new formatting errors
                    mValidationManager.addFormattingErrors(newFormattingErrors);
                } else {
                    // If the exceptions are not to be reported, all formatting errors are cleared,
                    // including the previous ones.
                    mValidationManager.clearFormattingErrors();
                }
                mValidationManager.showMessages();
            }
            if (collector.hasExceptions()) {
                mLogger.error(collector.constructErrorMessage("There were errors while partially formatting the document ", "... and more"));
            }
            // The view from before the partial format is restored when it is given.
            if (originalFormattedDoc != null) {
                mDocumentView = originalFormattedDoc;
            }
            // This is called even when no exceptions occurred; it reverts only on fatal errors.
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    protected void checkFormattingSuccessful(ContextExceptionCollector collector) {
        // A null collector, or one without exceptions, leaves the validation state untouched.
        if (collector != null && collector.hasExceptions()) {
            if (mValidationManager != null) {
                if (shouldReportExceptions(collector, null)) {
                    // add only the new formatting errors
                    mValidationManager.addFormattingErrors(collector.getAllExceptions());
                    mValidationManager.showMessages();
                }
            }
            mLogger.error(collector.constructErrorMessage("There were errors while formatting the document ", "... and more"));
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    /**
     * Reverts the current operation, if it has produced a fatal exception.
     *
     * @param collector a collector containing the occurred exceptions
     * @param render    automatic rendering after reverting current operation
     * @return the info of the reverted operation or <code>null</code>
     */
    protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector collector, boolean render) {
        // A revert happens only when no formatter requests are pending and the collector holds
        // fatal errors. Otherwise null is returned and nothing changes.
        if (!hasPendingFormatterRequests() && collector != null && collector.hasFatalErrors()) {
            try {
                List<Exception> fatalExceptions = new ArrayList<>();
                // Fatal exceptions are gathered before the revert and reported in the finally
                // block, so they reach the validation manager even if the revert throws.
                boolean operationSet = mUndoManager.isCurrentOperationSet();
                if (operationSet) {
                    for (Exception exception : collector.getAllExceptions()) {
                        if (exception instanceof DOMVisitorException && ((DOMVisitorException) exception).isFatal()) {
                            fatalExceptions.add(exception);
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
                handleException(e, collector);
            }
        }
        return null;
    }

    protected UndoManager.OperationInfo revertCurrentOperation(boolean render) throws OperationFailedException, UnsupportedPartialFormattingException {
        // Falls back to the temporary operation when no current operation can be reverted.
        UndoManager.OperationInfo info = mUndoManager.revertCurrentOperation(mDocument);
        if (info == null) {
            info = mUndoManager.revertTemporaryOperation(mDocument);
        }
        if (info != null) {
            // The flag is cleared here because this path is reached from inside a running format,
            // and reinstantiateDocument and reformatDocument below return at once while it is set.
            mReformatRunning = false;
            // The caret visibility is saved here and restored at the end, because the reformat
            // below may change it.
            boolean show = mCaret.isShow();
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
                    // An unsupported partial format falls back to a full reformat.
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
            // The exception is also recorded in the collector, so the fatal-error check below can
            // see it.
            collector.handleUncategorizedException(e);
        }
        handleUnsuccessfulFormatting(collector, false);
    }

    /**
     * Logs the given exception and passes it to the exception handler, unless the internal
     * exception collector is used ({@link #mUseInternalExceptionCollector}).
     *
     * @param e                         the exception to handle
     * @param contextExceptionHandler null or an exception handler to display the exception to the user
     */
    protected void handleException(Exception e, ContextExceptionHandler contextExceptionHandler) {
        mLogger.warn(e.getMessage(), e);
        // With the internal collector in use, the exception is only logged.
        if (!mUseInternalExceptionCollector && contextExceptionHandler != null) {
            contextExceptionHandler.handleUncategorizedException(e);
        }
    }

    /**
     * Partially formats the document at the given position and renders it.
     *
     * @param position the position to reformat
     * @param showCaret {@code true} if the caret should be shown after reformatting
     * @throws UnsupportedPartialFormattingException if the partial formatting cannot be executed.
     */
    protected void reformatDocumentPartially(TreePosition position, boolean showCaret) throws UnsupportedPartialFormattingException {
        reformatDocumentPartially(position, showCaret, true);
    }

    /**
     * Reformats only around the first span under the position, then merges the changed views into
     * the current document view. With autoRender false, rendering, special characters and the
     * caret are left to the caller.
     */
    protected void reformatDocumentPartially(TreePosition position, boolean showCaret, boolean autoRender)
            throws UnsupportedPartialFormattingException {
        final Element element = position.resolve(mDocument);
        final Span modifiedSpan = ElementFinder.findFirstSpan(element);
        // A change that leaves no span below the position cannot be reformatted partially.
        if (modifiedSpan == null) {
            throw new UnsupportedPartialFormattingException("Current operation did not modify a span");
        }

        final ReformatManager reformatManager = mFormatter.getReformatManager();
        final DocumentView originalFormattedDoc = mDocumentView;
        PartialReformatHelper.prepareReformatManager(reformatManager, modifiedSpan, originalFormattedDoc,
                mViewRecyclingEnabled);
        // drop the registered views of the paragraph containing the modified span, in its language context
        final Par par = modifiedSpan.getParentContentElement();
        final Language elementLanguage = ElementFinder.getElementLanguage(par, getCurrentInstance());
        // The language context is pushed only when the paragraph has a language, and the pop in
        // the finally block uses the same test, so the registry stack stays balanced when
        // unregistering fails.
        if (elementLanguage != null) {
            LanguageContext languageContext = new LanguageContext(elementLanguage);
            ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        }
        try {
            mFormatterListener.unregisterParSpans(par);
            mFormatterListener.unregisterElement(par);
        } finally {
            if (elementLanguage != null) {
                ContextRegistry.getInstance().pop(LanguageContext.class);
            }
        }

        fireReformattingStarted(false);

        final ModifiedViews modifiedViews = new ModifiedViews();
        final ContextExceptionCollector collector = prepareFormat(true);
        final ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // The views a mouse selection started from may be replaced by the reformat, so the stored
        // selection start is dropped.
        if (mMouseHandler != null) {
            mMouseHandler.resetTextSelectionStart();
        }

        try {
            try {
                formatDocumentQuietly(true);
                PartialReformatHelper.replaceModifiedViews(reformatManager, originalFormattedDoc, mDocumentView,
                        modifiedViews, mSpellCheckManager == null ? null : mSpellCheckManager::fireParagraphViewReplaced);
                checkPartialFormattingSuccessful(originalFormattedDoc, collector, (List) reformatManager.getReformatIds());
            } finally {
                reformatManager.disable();
                reformatManager.cleanAfterReformat();
                // The partial result has been merged into the original view tree, so the
                // controller keeps pointing at that tree, even when formatting or the success
                // check throws.
                mDocumentView = originalFormattedDoc;

                // Listeners get the finished event from the finally block, so every started event
                // from this method is matched even when formatting throws.
                fireReformattingFinished(ReformatManager.ReformatType.PARTIAL_REFORMAT);
            }
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are turned into the checked exception this method
            // declares, so the caller sees them the same way as an unsupported change.
            throw new UnsupportedPartialFormattingException(e.getMessage(), e);
        } catch (Throwable e) {
            // An UnsupportedPartialFormattingException raised inside the try is passed on
            // unchanged; every other Throwable is reported through the context exception handler
            // and not rethrown.
            if (e instanceof UnsupportedPartialFormattingException) {
                throw e;
            }

            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // Always pairs with prepareFormat(true), also after an exception has been handled.
            finishFormat(collector);
        }

        if (autoRender) {
            renderDocument(modifiedViews, true);
            resolveSpecialCharacters(false);
            initCaret(showCaret);
        }
    }

    private void changePartialUpdateMode() {
        mIsPartialUpdateEnabled = !mIsPartialUpdateEnabled;
        mLogger.info("Partial update mode: " + mIsPartialUpdateEnabled);
        mActionManager.setActionSelectedState(ActionCode.PARTIAL_UPDATE, mIsPartialUpdateEnabled);
    }

    private void changeEventLoggingMode() {
        // The flag is toggled even when no event logger exists; the action state is updated only
        // when one does.
        mIsEventLoggerEnabled = !mIsEventLoggerEnabled;
        mLogger.info("Event logging mode: " + mIsEventLoggerEnabled);
        if (mEventLogger != null) {
            mEventLogger.setEnable(mIsEventLoggerEnabled);
            mActionManager.setActionSelectedState(ActionCode.EVENT_PERFORMANCE_LOGGING, mIsEventLoggerEnabled);
        } else {
            mLogger.warn("Event logger is not available.");
        }
    }

    protected void initCaret(boolean showCaret) {
        // A caret with no position or the EMPTY position is placed at the start of the first
        // main-content line; otherwise it is kept and shown again.
        if (mCaret.getPosition() != null && !mCaret.getPosition().equals(TreePosition.EMPTY)) {
            handleCaret(showCaret);
        } else {
            setInitialCaretPosition();
        }
    }

    protected void handleCaret(boolean showCaret) {
        ViewTreePosition viewTreePosition = findNewCursorPosition();
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        // The text selection is re-applied only when the caret is to be shown.
        if (showCaret && selection != null) {
            mTextSelectionHandler.handleTextSelection(selection);
        }

        scrollTo(viewTreePosition, showCaret);
        if (showCaret) {
            showInitialCaretPosition();
        }
    }

    protected void setInitialCaretPosition() {
        LineView line = ViewFinder.findFirstView(mDocumentView, LineView.class, VisitorTarget.MAIN_CONTENT);
        ContentView view = line == null ? null : getLineStart(line);
        if (view != null) {
            placeCaretAtViewStartEnd(view, true);
        } else {
            // With no line to place it in, the caret gets the EMPTY position, which showCaret then
            // ignores.
            mCaret.setPosition(TreePosition.EMPTY);
        }
    }

    protected void placeCaretAtViewStartEnd(final ContentView view, final boolean start) {
        if (view != null) {
            boolean atViewStart = start;
            // In a right-to-left view the logical start and end swap, so the requested side is
            // flipped.
            if (view.isRtl()) {
                atViewStart = !atViewStart;
            }
            if (atViewStart) {
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, 0) : new CaretPosition(view, 0, 0);
                position.setForceEditorFocus(true);
                setCaretPosition(position, false);
            } else {
                // Integer.MAX_VALUE asks for the position after the last character; hyphen views
                // use offset 0 for the end too.
                int offsetPT = view.isHyphenView() ? 0 : Integer.MAX_VALUE;
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, offsetPT) :
                        calculateCaretPosition(view, offsetPT, true);
                // calculateCaretPosition may return null, in which case the caret stays where it
                // was.
                if (position != null) {
                    position.setForceEditorFocus(true);
                    setCaretPosition(position, false);
                }
            }
        }
    }

    protected void showInitialCaretPosition() {
        showCaret(true);
    }

    protected void placeCaret() {
    }

    protected void resetCaret() {
        mTextSelectionHandler.clearTextSelection();
        fireImageSelectionRemoved();
        mCaret.resetInitialOffset();
        mCaret.resetRowIndex();
        mCaret.resetRepeatedViewIndex();
    }

    protected void renderDocument(final ModifiedViews modifiedViews, final boolean reformat) {
        if (mRenderer != null) {
            mRenderer.setPending(true);
            mRenderer.setReadOnly(mReadOnly);

            // While there is no document view or font metrics are still pending, nothing is
            // rendered and the renderer stays pending.
            if (mDocumentView == null || mFormatterFactory.getFontMetricsManager().hasPendingRequests()) {
                if (mDocumentView == null) {
                    mRenderer.handleNullDocumentView();
                }
            } else {
                // A null modifiedViews means a full render; otherwise only the changed views are
                // rendered.
                if (modifiedViews != null) {
                    mEditor = mRenderer.renderPartially(mDocumentView, modifiedViews);
                } else {
                    mEditor = mRenderer.render(mDocumentView);
                }

                mActionManager.setEndUserEditor(isEndUserEditor());
                fireDocumentRendered(mEditor);
                mRenderer.setPending(false);
                // Spell checking runs only after a reformat, not after a plain re-render.
                if (reformat && mSpellCheckManager != null) {
                    mSpellCheckManager.check(mDocumentView, modifiedViews);
                }
            }
        }
    }

    public void setDocuments(DocumentProvider documents) {
        mDocumentSelection.setDocuments(documents);
        openSelectedDocument(mDocumentSelection.getActiveDocument());
        updateAvailableDocuments();
    }

    public void updateAvailableDocuments() {
        mActionManager.updateAvailableDocuments(mDocumentSelection.getDocumentProvider());
    }

    public DocumentProvider getDocumentProvider() {
        return mDocumentSelection.getDocumentProvider();
    }

    public Language getUserLanguage() {
        return mUserLanguage;
    }

    public void setUserLanguage(Language userLanguage) {
        mUserLanguage = userLanguage;
    }

    public void setDefaultDocumentLanguage(Language language) {
        mDefaultDocumentLanguage = language;

        // Only called with a null current language here, so an explicitly set document language is
        // never overwritten.
        if (mDocumentLanguage == null) {
            // the default is only applied while no document language has been set
            setDocumentLanguage(language);
        }
    }

    protected void setDocumentLanguage(Language language) {
        // A null language is ignored and the current language kept.
        if (language != null) {
            mDocumentLanguage = language;

            mFormatterConfiguration.setDefaultLanguage(language);
            updateValidationLanguage();
            // The formatter only exists after a document has been formatted; before that, the
            // configuration alone carries the language.
            if (mFormatter != null) {
                mFormatter.updateConfiguration(mFormatterConfiguration);
            }

            mAutoCorrection.preload(language);
        }
    }

    private void updateValidationLanguage() {
        if (mValidationManager != null) {
            mValidationManager.setLanguage(getUIContributionLanguage());
        }
    }

    public String[] getUserRoles() {
        return mUserRoles;
    }

    public void setUserRoles(String[] userRoles) {
        // The field never holds null; null is stored as UserRolesContext.EMPTY.
        mUserRoles = userRoles == null ? UserRolesContext.EMPTY : userRoles;

        // The previous roles context is popped before the new one is pushed, so repeated calls
        // replace the context instead of stacking it.
        ContextRegistry.getInstance().pop(UserRolesContext.class);
        ContextRegistry.getInstance().push(UserRolesContext.class, new UserRolesContext(userRoles));
        fireUserRolesLoaded(userRoles);
    }

    public boolean isDocumentModified() {
        // A new document counts as modified even with an empty undo history.
        return isDocumentNew() || mUndoManager.isDocumentModified();
    }

    public boolean isDocumentNew() {
        return mDocumentNew;
    }

    public String getUndoTitle() {
        return mUndoManager.getUndoTitle();
    }

    public String getRedoTitle() {
        return mUndoManager.getRedoTitle();
    }

    public Document getDocument() {
        return mDocument;
    }

    protected Element getRoot() {
        return mDocument == null ? null : mDocument.getRoot();
    }

    public DocumentView getDocumentView() {
        return mDocumentView;
    }

    public ContentView getCurrentView() {
        return mCurrentView;
    }

    public LineView getCurrentLine() {
        return ViewFinder.getParentLineView(mCurrentView);
    }

    protected AbstractEditor getEditor() {
        return mEditor;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    protected Caret getCaret() {
        return mCaret;
    }

    protected Enum getCurrentAction() {
        return mCurrentAction;
    }

    protected Object getCurrentActionParameter() {
        return mCurrentActionParameter;
    }

    protected void setCurrentAction(Enum action, Object parameter) {
        mCurrentAction = action;
        mCurrentActionParameter = parameter;
    }

    public SpellCheckManager getSpellCheckManager() {
        return mSpellCheckManager;
    }

    protected ElementOperator getElementOperator() {
        // The operator is created lazily and rebuilt whenever it reports itself out of date for
        // the current document.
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

    protected ElementOperator createElementOperator(final Document document, final Element root,
                                                    final boolean resolveParts) {
        return new ElementOperator(document, root, resolveParts);
    }

    protected Span getCurrentSpan() {
        Element result = getCurrentElement();
        return result instanceof Span ? (Span) result : null;
    }

    public Element getCurrentElement() {
        TreePosition position = mCaret.getPosition();
        if (position != null) {
            return position.resolve(mDocument, true);
        }
        return null;
    }

    boolean isCaretHidden() {
        return mCaret.isHidden();
    }

    boolean isEditorContentFocused() {
        return getFocusHandler().isEditorFocused();
    }

    protected boolean isImageSelected() {
        if (!isDocumentAvailable()) {
            return false;
        } else {
            return mCaret.isImageSelected(mDocument);
        }
    }

    protected void showCaret(boolean autoScroll) {
        // Acts only on a hidden caret with a real position, so repeated calls do nothing.
        if (!mCaret.getPosition().equals(TreePosition.EMPTY) && mCaret.isHidden()) {
            mCaret.setHidden(false);
            mCaret.setAutoScroll(autoScroll);
            setCaretPosition(mCaret.getPosition(), mTextSelectionHandler.isSelected());
        }
    }

    int evaluateInitialCaretOffset() {
        final int result;
        // -1 marks the offset as not yet computed; once computed it is cached until resetCaret
        // clears it. Example: view left 120 and text before the caret 40 wide give 160.
        if (mCaret.getInitialOffset() == -1) {
            ParentedView view = mCaret.getViewPosition().resolve(mDocumentView);
            if (view != null) {
                int left = ViewPropertiesHandler.getAbsoluteLeft(view);
                if (view instanceof ContentView) {
                    int width = calculateStringWidth(
                            (ContentView) view,
                            0,
                            mCaret.getViewPosition().getOffset()
                    );
                    left += width;
                }

                result = left;
                mCaret.setInitialOffset(result);
            } else {
                result = 0;
            }

        } else {
            result = mCaret.getInitialOffset();
        }

        return result;
    }

    /**
     * Returns the caret's table row and stores the table position in the caret; outside a table
     * the stored position becomes null and -1 is returned.
     */
    int evaluateCaretRowIndex() {
        final Table.TablePosition result;
        CellView cell = ViewFinder.getParentCellView(mCurrentView);
        if (cell != null) {
            TableView parent = ViewFinder.getParentTableView(cell);
            if (mCaret.getTablePosition() == null) {
                result = parent.getCellPosition(cell);
            } else {
                Integer rowSpan = cell.getProperty(FormatterStyleProperties.ROW_SPAN);
                if (rowSpan == null) {
                    rowSpan = 1;
                }

                // A cell spanning several rows keeps the stored table position instead of the
                // cell's own position; a missing ROW_SPAN counts as one row.
                if (rowSpan > 1) {
                    result = mCaret.getTablePosition();
                } else {
                    result = parent.getCellPosition(cell);
                }
            }
        } else {
            result = null;
        }

        mCaret.setTablePosition(result);
        return result == null ? -1 : result.getRow();
    }

    @Override
    public ElementInfo getElementInfo(ParentedView view) {
        return mFormatterListener.getElementInfo(view);
    }

    protected boolean isSameElement(ParentedView first, ParentedView second) {
        if (first == null || second == null) {
            return false;
        }
        // Compares by identity: two views match only if they come from the very same element; a
        // null view never matches.
        return getElementInfo(first).getElement() == getElementInfo(second).getElement();
    }

    /**
     * Uses the caret's repeated view index to pick the views of the span.
     */
    public List<ParentedView> getSpanViews(Span span) {
        return getSpanViews(span, mCaret.getRepeatedViewIndex());
    }

    protected List<ParentedView> getSpanViews(Span span, int repeatedViewIndex) {
        return mFormatterListener.getSpanViews(span, repeatedViewIndex);
    }

    public List<? extends ParentedView> getElementViews(Element element) {
        return mFormatterListener.getElementViews(element, null);
    }

    public List<? extends ParentedView> getElementViews(Element element, AbstractPartInstance instance) {
        return mFormatterListener.getElementViews(element, instance);
    }

    protected List<? extends ParentedView> getViews(ParentedView view) {
        return mFormatterListener.getViews(view);
    }

    protected InlineObjectView getInlineObjectView(ParentedView original) {
        return mFormatterListener.getInlineObjectView(original);
    }

    int getElementViewIndex(ParentedView view) {
        return mFormatterListener.getElementViewIndex(view);
    }

    int getContentViewIndex(ContentView view) {
        return mFormatterListener.getContentViewIndex(view);
    }

    public ContentView getSpanLastView(Span span) {
        return mFormatterListener.getSpanLastView(span);
    }

    /**
     * Inserts a span carrying the pending style at the caret, if one is set. Without a parent
     * operation the insertion is returned unwound; otherwise it is added to the parent, or to a
     * new ComplexOperation that wraps it.
     */
    Operation applySelectedStyles(Operation parentOperation) {
        Operation result = parentOperation;
        if (mChangeStyleValue != null) {
            Span.Builder spanBuilder = Span.builder(null);
            // The style gets its element set before the span is built, so it refers to the span
            // that will carry it.
            mChangeStyleValue.setElement(spanBuilder.getBuiltInstance());
            Span span = spanBuilder.setStyle(mChangeStyleValue.build()).build();
            Text.builder(span).build();

            try {
                if (parentOperation == null) {
                    ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                            getCurrentInstance());
                    result = operation.unwind();
                } else {
                    final ComplexOperation complexOperation;
                    if (parentOperation instanceof ComplexOperation) {
                        complexOperation = (ComplexOperation) parentOperation;
                    } else {
                        complexOperation = new ComplexOperation(false);
                        if (parentOperation.isExecuted()) {
                            // Executing the empty wrapper marks it executed, so that it matches
                            // the already executed parent before the parent is added to it.
                            complexOperation.execute(mDocument);
                            complexOperation.addOperation(parentOperation);
                        }
                    }

                    // An executed wrapper runs the insertion right away and moves the caret after
                    // it; a wrapper that is not executed only queues it with its before position.
                    if (complexOperation.isExecuted()) {
                        ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                                getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        operation.execute(mDocument);
                        mCaret.setPosition(operation.getAfterPosition());

                        complexOperation.addOperation(operation);
                    } else {
                        ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                                getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        complexOperation.addOperation(operation);
                    }
                    result = complexOperation;

                }
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }
        return result;
    }

    void updateSelectionStyles( Element currentElement )
    {
        // The style constants context is pushed only when none is registered, and the finally
        // block pops it only in that case. A caller that already pushed one keeps it, and popping
        // unconditionally would remove that caller's context.
        boolean styleConstantsContextAdded = false;
        if ( ContextRegistry.getInstance().get( Constants.StyleConstantsContext.class ) == null )
        {
            Constants.LazyStyleConstantsContext styleConstantsContext =
                new Constants.LazyStyleConstantsContext( mDocument.getRoot() );
            ContextRegistry.getInstance().push( Constants.StyleConstantsContext.class, styleConstantsContext );
            styleConstantsContextAdded = true;
        }
        try
        {
            Font font = mTextSelectionHandler.getSelectionFont();
            Element element = mCaret.getPosition().resolve( mDocument );

            if ( font == null )
            {
                if ( element instanceof Span )
                {
                    font = Font.createFont( ((Span) element).getStyle() );
                }
            }

            Element item = null;
            if ( mCurrentView instanceof InlineFieldView )
            {
                // In an inline field view, the element at the caret is cast to Span and the field
                // item is looked up by the view's span item id.
                item = (Element) ((Span) element).findSpanItemById( mCurrentView.getSpanItemId(), true );
            }

            mActionManager.setCurrentElement( currentElement, mTextSelectionHandler, getDocumentLanguage(), item,
                getCurrentInstance() );

            if ( font != null )
            {
                // The font is replaced by its alias from the font metrics manager before the
                // action manager and insertion checker receive it.
                font = mFormatterFactory.getFontMetricsManager().getFontWithAlias( font );

                mActionManager.setSelectionFont( font );
                mTextInsertionChecker.setActiveFont( font );
            }

            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionParStyle(),
                ActionStateManager.WatchedStyle.PAR_STYLE );
            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionSpanStyle(),
                ActionStateManager.WatchedStyle.SPAN_STYLE );
            mActionManager.updateSelectionStyle( mTextSelectionHandler.getSelectionContainerStyle(),
                ActionStateManager.WatchedStyle.CONTAINER_STYLE );
            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionCellStyle(),
                ActionStateManager.WatchedStyle.CELL_STYLE );

            List<Cell> selectedCells = mTextSelectionHandler.getSelectedCells();
            // Cell border state is touched only when cells are selected. Otherwise the previous
            // processor and border model stay as they are.
            if ( selectedCells != null && selectedCells.size() > 0 )
            {
                if ( mCellProcessor == null )
                {
                    mCellProcessor = new CellProcessor( selectedCells, getCurrentInstance() );
                }
                else
                {
                    if ( mCellProcessor.selectionHasChanged( selectedCells ) )
                    {
                        // On a changed selection the border model is cleared first. The model of
                        // the new selection is then set after the update.
                        mActionManager.updateCellSelectionBorderModel( null );
                        mCellProcessor.updateSelection( selectedCells, getCurrentInstance() );
                    }
                    else
                    {
                        mCellProcessor.updateSelection( selectedCells, getCurrentInstance() );
                    }
                }

                mActionManager.updateCellSelectionBorderModel( mCellProcessor.getBorderModel() );
            }

            List<Par> selectedPars = mTextSelectionHandler.getSelectedElements( Par.class );
            // Unlike the cell processor, the paragraph processor is created or updated even for an
            // empty selection.
            if ( mParProcessor == null )
            {
                mParProcessor = new ParProcessor( selectedPars );
            }
            else
            {
                if ( mParProcessor.selectionHasChanged( selectedPars ) )
                {
                    mActionManager.updateParSelectionBorderModel( null );
                    mParProcessor.updateSelection( selectedPars );
                }
                else
                {
                    mParProcessor.updateSelection( selectedPars );
                }
            }

            mActionManager.updateParSelectionBorderModel( mParProcessor.getBorderModel() );

            boolean numbering = mTextSelectionHandler.isNumberingSelected();
            mActionManager.setActionSelectedState( ActionCode.CHANGE_NUMBERING_STYLE, numbering );
        }
        finally
        {
            if ( styleConstantsContextAdded )
            {
                ContextRegistry.getInstance().pop( Constants.StyleConstantsContext.class );
            }
        }
    }

    public void setCaretPosition( TreePosition treePosition, boolean clearSelection )
    {
        setCaretPosition( treePosition, clearSelection, true );
    }

    protected void setCaretPosition( TreePosition treePosition, boolean clearSelection, boolean fireEvent )
    {
        if ( treePosition != null && mCaret.isShow() )
        {
            Element element = treePosition.resolveDefaultElement( mDocument );

            // Images, attachments and charts take no text caret and are handled through their
            // image view.
            if ( element instanceof AbstractImage || element instanceof AttachmentSection || element instanceof Chart )
            {
                if ( element instanceof Chart )
                {
                    // for a chart, the view is looked up via its parent element
                    element = ((Chart) element).getParent();
                }
                ElementViewInfo viewInfo = mFormatterListener.getViewInfo( element );
                if ( viewInfo != null )
                {
                    List<ParentedView> views = viewInfo.getViews();
                    if ( !views.isEmpty() )
                    {
                        // Clamps the remembered repetition index into the view list. With 2 views,
                        // index 3 gives 1 and index -1 gives 0.
                        int viewIndex = Math.min( views.size() - 1, Math.max( 0, mCaret.getRepeatedViewIndex() ) );
                        BoxView box = (BoxView) views.get( viewIndex );

                        if ( box != null && box.getChildCount() > 0 )
                        {
                            ImageView imageView = ViewFinder.findFirstView( box, ImageView.class );
                            if ( imageView != null )
                            {
                                handleImagePosition( imageView, mCaret.isAutoScroll() );
                            }
                        }
                    }
                }
            }
            else
            {
                Element currentElement = element;
                TreePosition tempTreePosition = treePosition;
                if ( !(element instanceof Span) )
                {
                    // An offset of Integer.MAX_VALUE on a non-span element means "end of element".
                    // The caret goes to whichever of the last span and the last image comes later
                    // in the tree.
                    if ( treePosition.getOffset() == Integer.MAX_VALUE )
                    {
                        Span lastSpan = ElementFinder.findLastDomElement( element, Span.class,
                            VisitorTarget.BOTH, true );
                        Image lastImage = ElementFinder.findLastDomElement( element, Image.class,
                            VisitorTarget.BOTH, true );

                        // Neither a span nor an image exists, so only the raw position is stored.
                        // The caret's show state is left unchanged.
                        if ( lastSpan == null && lastImage == null )
                        {
                            mCaret.setPosition( treePosition );
                            return;
                        }

                        int offset;
                        if ( lastSpan != null && lastImage == null )
                        {
                            List<AbstractPartInstance> instanceList = mDocument.getPartInstanceIndex().getPartInstanceList( ElementFinder.getParentPart( lastSpan ) );
                            // The span length is measured in the first part instance of the span's
                            // parent part, or with no instance if the index lists none.
                            offset = lastSpan.length( instanceList.isEmpty() ? null : instanceList.get( 0 ) );
                            currentElement = lastSpan;
                        }
                        else if ( lastSpan == null )
                        {
                            currentElement = lastImage;
                            offset = Integer.MAX_VALUE;
                        }
                        else
                        {
                            // use whichever of span and image comes later
                            currentElement = new TreePosition( lastSpan ).compareTo( new TreePosition( lastImage ) ) > 0
                                ? lastSpan : lastImage;
                            List<AbstractPartInstance> instanceList = mDocument.getPartInstanceIndex().getPartInstanceList( ElementFinder.getParentPart( currentElement ) );
                            offset = currentElement instanceof Span
                                ? ((Span) currentElement).length( instanceList.isEmpty() ? null : instanceList.get( 0 ) )
                                : Integer.MAX_VALUE;
                        }

                        tempTreePosition = new TreePosition( currentElement, offset );
                        // The selection is cleared only when an image becomes the target.
                        clearSelection = currentElement instanceof Image;
                    }
                    else
                    {
                        Span span = findFirstSpanStartingAt( treePosition, element );
                        if ( span == null )
                        {
                            // With no span starting at the element, the first span of the whole
                            // document is used instead.
                            span = (Span) new ElementFindingVisitor().findElement( getRoot().getRoot(), Span.class,
                                false, -1, VisitorTarget.BOTH, true, false );
                        }

                        // The document has no span at all, so the raw position is stored. Part and
                        // selection styles are still refreshed for the element.
                        if ( span == null )
                        {
                            mCaret.setPosition( treePosition );
                            resolveCurrentPart( element );
                            updateSelectionStyles( element );
                            return;
                        }

                        currentElement = span;
                        tempTreePosition = new TreePosition( currentElement );
                    }
                }

                if ( currentElement instanceof Image )
                {
                    ElementViewInfo viewInfo = mFormatterListener.getViewInfo( currentElement );
                    if ( viewInfo != null )
                    {
                        List<ParentedView> views = viewInfo.getViews();

                        int viewIndex = Math.min( views.size() - 1, Math.max( 0, mCaret.getRepeatedViewIndex() ) );
                        BoxView box = (BoxView) views.get( viewIndex );

                        if ( box != null && box.getChildCount() > 0 )
                        {
                            ImageView imageView = ViewFinder.findFirstView( box, ImageView.class );
                            if ( imageView != null )
                            {
                                handleImagePosition( imageView, true );
                            }
                        }
                    }
                }
                else
                {
                    boolean inclusive = tempTreePosition.isInclusive();
                    int repeatedViewIndex = mCaret.getRepeatedViewIndex();
                    CaretPosition caretPosition = calculateCaretPosition( tempTreePosition, inclusive, repeatedViewIndex );
                    if ( caretPosition != null )
                    {
                        resolveCaretPosition( tempTreePosition, currentElement, caretPosition, clearSelection,
                            fireEvent );
                    }
                    else
                    {
                        // No caret position for the tree position, so fall back to the first content view.
                        boolean setCaret = false;

                        // Falls back to offset 0 of the first content view of the chosen element,
                        // then of the original element.
                        ContentView view = findFirstContentView( currentElement );
                        if ( view == null )
                        {
                            view = findFirstContentView( element );
                        }

                        if ( view != null )
                        {
                            caretPosition = new CaretPosition( view, 0, 0 );
                            setCaret = setCaretPosition( caretPosition, false );
                        }

                        // If no content view could take the caret, only the raw tree position is
                        // kept.
                        if ( !setCaret )
                        {
                            mCaret.setPosition( treePosition );
                        }
                    }
                }

            }
            // Every path for a shown caret returns here, so the setShow call below is reached only
            // when the caret was hidden or no position was given.
            return;
        }
        else if ( treePosition != null )
        {
            // A hidden caret only records the position; it is then shown without resolving any
            // view.
            mCaret.setPosition( treePosition );
        }

        mCaret.setShow( true );
    }

    protected ContentView findFirstContentView( Element element )
    {
        return findFirstView( element, ContentView.class );
    }

    protected <T extends ParentedView> T findFirstView( Element element, Class<T> viewClass )
    {
        return mFormatterListener.findFirstView( element, viewClass );
    }

    protected Span findFirstSpanStartingAt( TreePosition treePosition, Element element )
    {
        return ElementFinder.findFirstSpanStartingAt( element );
    }

    public void setCaretPosition( ContentView contentView, int offset )
    {
        // offsetMPT is the rendered width of the view text from 0 to offset.
        int offsetMPT = calculateStringWidth( contentView, 0, offset );
        CaretPosition caretPosition = new CaretPosition( contentView, offset, offsetMPT );
        setCaretPosition( caretPosition, false );
    }

    public boolean setCaretPosition( CaretPosition caretPosition, boolean clearSelection )
    {
        return setCaretPosition( caretPosition, clearSelection, true );
    }

    protected boolean setCaretPosition( CaretPosition caretPosition, boolean clearSelection, boolean fireEvent )
    {
        boolean setCaret = false;
        TreePosition treePosition = null;

        if ( caretPosition != null )
        {
            treePosition = calculateTreePosition( caretPosition );
        }

        if ( treePosition != null )
        {
            Element element = treePosition.resolve( mDocument );
            // Only a span accepts a caret. Returning false lets callers fall back to another view.
            if ( element instanceof Span )
            {
                resolveCaretPosition( treePosition, element, caretPosition, clearSelection, fireEvent );
                setCaret = true;
            }
        }

        return setCaret;
    }

    protected void resolveCaretPosition( TreePosition treePosition, Element element, CaretPosition caretPosition,
        boolean clearSelection, boolean fireEvent )
    {
        // The caret is hidden when the view keeps focus itself, unless editor focus is forced.
        boolean caretHidden = caretPosition.getContentView().maintainsFocus() &&
            !caretPosition.isForcedEditorFocus();

        // While rendering is pending, only the caret itself is updated.
        if ( mRenderer.isPending() )
        {
            updateCaret( treePosition, caretPosition, caretHidden, element );
        }
        // standard handling of caret position.
        else
        {
            TreePosition newTreePosition = checkSpanEnd( treePosition, caretPosition.getContentView(),
                caretPosition.getOffset() );
            // checkSpanEnd left the position unchanged; otherwise the caret is re-placed through
            // the tree-position path at line 522.
            if ( treePosition.equals( newTreePosition ) )
            {
                if ( !clearSelection )
                {
                    if ( mTextSelectionHandler.isSelected() )
                    {
                        mTextSelectionHandler.clearTextSelection();
                    }
                    else if ( isEndUserEditor() )
                    {
                        ContentView contentView = caretPosition.getContentView();
                        int offset = caretPosition.getOffset();
                        // In the end user editor, a caret at the MIN/MAX sentinel of a span data
                        // view is pinned to 0 or the view length. An edit-data action is fired and
                        // the caret is hidden. The tree position is then rebuilt as element-info
                        // offset plus view offset, for example 10 + 4 = 14.
                        if ( (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) &&
                            contentView instanceof SpanDataView )
                        {
                            offset = offset == Integer.MIN_VALUE ? 0 : contentView.length( true );
                            caretPosition = new CaretPosition( contentView, offset,
                                caretPosition.getOffsetMPT() );
                            EditDataParameter param = getEditDataParameter( (SpanDataView)contentView, offset );
                            if ( param != null )
                            {
                                fireEditorAction( ActionCode.EDIT_DATA, param );
                                caretHidden = true;
                            }
                            SpanElementInfo elementInfo =
                                (SpanElementInfo) mFormatterListener.getElementInfo( caretPosition.getContentView() );
                            treePosition = new TreePosition(
                                element, (elementInfo == null ? 0 : elementInfo.mOffset) + offset );
                        }
                    }
                }
                // A buffered style change is dropped as soon as the caret lands on a different
                // position.
                if ( !treePosition.equals( mCaret.getPosition() ) )
                {
                    mChangeStyleValue = null;
                }
                updateCaret( treePosition, caretPosition, caretHidden, element );
                evaluateCaretRowIndex();
                resolveCurrentPart( element );
                updateSelectionStyles( element );

                // The previous auto-scroll flag is read before it is reset to true. The event
                // carries the old value, so a suppressed scroll applies to this one move only.
                boolean autoScroll = mCaret.isAutoScroll();
                if ( !autoScroll )
                {
                    mCaret.setAutoScroll( true );
                }

                if ( fireEvent )
                {
                    fireCaretPositionChanged( caretPosition, autoScroll );
                }
            }
            // The position was moved to an adjacent view
            else
            {
                setCaretPosition( newTreePosition, clearSelection, fireEvent );
            }
        }
    }

    private void updateCaret( TreePosition treePosition, CaretPosition caretPosition, boolean caretHidden,
        Element element )
    {
        int offset = treePosition.getOffset();
        // The MIN/MAX sentinels mean "start" and "end" of the span and are turned into real
        // offsets before storing. MIN becomes 0, and MAX becomes the span length for the current
        // instance, for example 12.
        if ( (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) && element instanceof Span )
        {
            int length = ((Span) element).length( getCurrentInstance() );
            offset = offset == Integer.MIN_VALUE ? 0 : length;
            treePosition = new TreePosition( treePosition, offset, treePosition.isInclusive() );
        }
        mCaret.setPosition( treePosition );
        mCurrentView = caretPosition.getContentView();
        mCaret.setHidden( caretHidden );
        // Remembers which repetition of the view holds the caret. setCaretPosition uses it to
        // choose among repeated views of the same element.
        mCaret.setRepeatedViewIndex( getContentViewIndex( mCurrentView ) );
        mCaret.setViewPosition( new ViewTreePosition( mCurrentView, caretPosition.getOffset() ) );
    }

    protected TreePosition checkSpanEnd( TreePosition treePosition, ContentView contentView, int offset )
    {
        // if the offset is the start of the view in reading direction, choose the end of the adjacent view
        int skipOnOffset = contentView.getReadingDirectionStartOffset();
        // At the reading-direction start of a non-empty view, the caret is moved to the end of the
        // preceding view on the same line. In an RTL line that is index + 1, otherwise index - 1.
        // This is skipped when the view's direction is opposite to its paragraph's.
        if ( offset == skipOnOffset && !contentView.isEmpty() && !contentView.isRtlOppositeToParagraph() )
        {
            LineView lineView = ViewFinder.getParentLineView( contentView );

            // check if there is an additional view on this line
            int contentViewIndex = lineView.getChildIndex( contentView );
            int additionalIndex = lineView.isRtl() ? contentViewIndex + 1 : contentViewIndex - 1;

            if ( additionalIndex >= 0 && additionalIndex < lineView.getChildCount() )
            {
                ParentedView additionalView = lineView.getChild( additionalIndex );
                if ( additionalView instanceof ContentView )
                {
                    // The caret moves only if the adjacent view is at least as editable. A tie,
                    // including both views being non-editable, also moves it.
                    if ( compareEditRights( contentView, additionalView ) <= 0 )
                    {
                        contentView = (ContentView) additionalView;
                        mCaret.setRepeatedViewIndex( getContentViewIndex( contentView ) );
                        CaretPosition caretPosition =
                            new CaretPosition( contentView, contentView.getReadingDirectionEndOffset(),
                                contentView.getReadingDirectionStartOffsetMpt() );
                        treePosition = calculateTreePosition( caretPosition );
                    }
                }
            }
        }

        return treePosition;
    }

    /**
     * Returns 1 when the current view has the better edit right, -1 when the adjacent view has,
     * and 0 on a tie. If the adjacent view has no element info or instance, the result is 1 and
     * the caret stays. If only the current view lacks it, the result is -1 and the caret moves.
     */
    private int compareEditRights( ParentedView contentView, ParentedView additionalView )
    {
        ElementInfo currentInfo = getElementInfo( contentView );
        ElementInfo nextInfo = getElementInfo( additionalView );

        if ( nextInfo == null || nextInfo.getCurrentInstance() == null )
        {
            return 1;
        }
        else if ( currentInfo == null || currentInfo.getCurrentInstance() == null )
        {
            return -1;
        }

        boolean currentAllowed =
            currentInfo.getCurrentInstance().getPart().isAllowed( mUserRoles, PartOperation.EDIT );

        boolean nextAllowed =
            nextInfo.getCurrentInstance().getPart().isAllowed( mUserRoles, PartOperation.EDIT );

        return (currentAllowed) ? ((nextAllowed) ? 0 : 1) : ((nextAllowed) ? -1 : 0);
    }

    private void resolveCurrentPart( Element element )
    {
        Part currentPart = ElementFinder.getParentPart( element );
        Part currentExtensionParentPart = ElementFinder.getExtensionParentPart( element );

        // The part change is checked against the stored fields before they are overwritten below.
        checkPartChange( mCurrentPart, currentPart, mCurrentExtensionParentPart, currentExtensionParentPart );
        if ( mActionManager.isForceEditStateResolving() )
        {
            mActionManager.updateEditActions( element, mUserRoles,
                getSelectedElements( mTextSelectionHandler.getTextSelection() ) );
        }
        checkModelSelected( !mShowingModelPreview, element, currentExtensionParentPart, mCurrentExtensionParentPart );
        // During model preview the stored current parts stay fixed, so later changes are compared
        // with the last non-preview part. The selected part element is updated in every case.
        if ( !mShowingModelPreview )
        {
            mCurrentPart = currentPart;
            mCurrentExtensionParentPart = currentExtensionParentPart;
        }

        mSelectedPartElement = currentPart;
    }

    protected void checkPartChange( Part oldPart, Part newPart, Part oldExtensionParentPart,
        Part newExtensionParentPart )
    {
        // Notify if the part or the extension parent part has changed
        if ( oldPart != newPart || oldExtensionParentPart != newExtensionParentPart )
        {
            // Only the parts are passed. A change of the extension parent part alone fires with
            // old and new part possibly equal.
            firePartChanged( oldPart, newPart );
        }
    }

    void handleDeletion( Object ruleEntry )
    {
        if ( isImageSelected() )
        {
            handleImageDeletion();
        }
        else
        {
            // Only Boolean.TRUE enables the rule flag; null or any other value counts as false.
            handleTextDeletion( Boolean.TRUE.equals( ruleEntry ) );
        }
    }

    private void handleSelectionDeletion( Object ruleEntry ) throws OperationFailedException
    {
        // When resolving is enabled, the selection is checked against the user roles first. Any
        // return before the try block deletes nothing and leaves the part resolve operation
        // unchecked.
        if ( isResolvingEnabled() )
        {
            TextSelection textSelection = mTextSelectionHandler.getTextSelection();

            Span start = (Span) textSelection.getStartPosition().resolve( getRoot() );
            Span end = (Span) textSelection.getEndPosition().resolve( getRoot() );
            if ( start == null || end == null )
            {
                return;
            }

            String[] userRoles = UserRolesContext.getUserRolesFromContext();
            // If both ends are editable, the part walk below is skipped.
            if ( !(start.canBeEdited( userRoles ) && end.canBeEdited( userRoles )) )
            {
                PartRef partRef = ElementFinder.getParentPartRef( start );

                boolean selectedCompleteVisibleSpan = false;
                if ( partRef != null )
                {
                    // The start counts as allowed when the selection begins exactly at the visible
                    // start of its part reference, which means the whole referenced part is
                    // selected.
                    TreePosition[] visibleStartEnd = ElementFinder.getVisibleContentStartEnd( partRef,
                        start.getTranslationLanguage(), true );
                    selectedCompleteVisibleSpan = textSelection.getStartPosition().equals(
                        visibleStartEnd[0] );
                }

                if ( !selectedCompleteVisibleSpan && !start.canBeEdited( userRoles ) )
                {
                    return;
                }
                else
                {
                    ElementFindingVisitor finder = new ElementFindingVisitor(
                        start.getTranslationLanguage() );

                    // Walks spans from start to end and keeps the outermost part reference met. A
                    // new reference replaces the stored one only if it does not lie inside it.
                    // Running out of spans before reaching end aborts.
                    while ( start != end )
                    {
                        start = (Span) finder.findNextElement( start, true, VisitorTarget.BOTH );
                        if ( start == null )
                        {
                            return;
                        }

                        PartRef next = ElementFinder.getParentPartRef( start );

                        if ( next != null && partRef == null )
                        {
                            partRef = next;
                        }
                        else if ( next != null )
                        {
                            if ( next != partRef )
                            {
                                if ( !new TreePosition( partRef ).isInParentTreeOf(
                                    new TreePosition( next ) ) )
                                {
                                    partRef = next;
                                }
                            }
                        }
                    }

                    // A non-editable end is accepted only when the selection ends exactly at the
                    // visible end of the found part reference.
                    if ( !end.canBeEdited( userRoles ) )
                    {
                        if ( partRef == null || !textSelection.getEndPosition().equals(
                            ElementFinder.getVisibleContentStartEnd( partRef, end.getTranslationLanguage() )[1] ) )
                        {
                            return;
                        }
                    }

                    // check the parts between the common parent of the selection ends and the found part reference
                    TreePosition closestCommonParent = TreePosition.getClosestCommonParent(
                        textSelection.getStartPosition(), textSelection.getEndPosition() );
                    Element element = closestCommonParent.resolve( mDocument );
                    Part parentPart = ElementFinder.getParentPart( element );
                    Element parentRef;
                    // Climbs from the part at the closest common parent up to the found reference.
                    // Each part on the way must be editable or removable, otherwise nothing is
                    // deleted.
                    while ( parentPart != null )
                    {
                        parentRef = parentPart.getParent();
                        if ( !(parentPart.canBeEdited( userRoles ) || parentPart.canBeRemoved( userRoles,
                            textSelection.getStartPositionInstance() )) )
                        {
                            return;
                        }
                        else if ( parentRef == partRef )
                        {
                            break;
                        }
                        parentPart = ElementFinder.getParentPart( parentRef );
                    }
                }
            }

            // The part resolve operation is stored before deleting. The finally block checks it
            // even if the deletion throws.
            mPartResolveOperation = resolveParts( null, null );
        }

        try
        {
            handleDeletion( ruleEntry );
        }
        finally
        {
            checkPartResolveOperation();
        }
    }


    void handleEmptyParagraphInsertion(Object data) throws OperationFailedException
    {
        // The data must be a Boolean: anything else fails the cast, and null fails when unboxed
        // into the boolean "down" parameter.
        Operation operation = getInsertEmptyParagraphOperation(mCaret.getPosition(), getCurrentInstance(), (Boolean) data);
        // The operator may return null when no paragraph can be inserted here; nothing is executed
        // then.
        if(null != operation)
            handleInsertionExecution(null, operation, null, false);
    }

    protected Operation getInsertEmptyParagraphOperation(final TreePosition position,
                                                         final AbstractPartInstance instance,
                                                         boolean down) throws OperationFailedException
    {
        return getElementOperator().insertEmptyParagraph(position, instance, down);
    }


    private void handleTableRowsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteRows(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableRowInsertion(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertRow(mCaret.getPosition(),
                                                             mTextSelectionHandler.getTextSelection(),
                                                             after,
                                                             getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteColumns(mCaret.getPosition(),
                                                                 mTextSelectionHandler.getTextSelection(),
                                                                 getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnInsertion(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertColumn(mCaret.getPosition(),
                                                                mTextSelectionHandler.getTextSelection(),
                                                                after,
                                                                getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnMove(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().moveColumn(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              after,
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsJoin() throws OperationFailedException
    {
        Operation operation = getElementOperator().joinCells(mCaret.getPosition(),
                                                             mTextSelectionHandler.getTextSelection(),
                                                             getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsSplit() throws OperationFailedException
    {
        Operation operation = getElementOperator().splitCells(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    /**
     * Resizes a column by dragging a border. Only the column branch builds an operation; for rows
     * nothing is executed.
     */
    private void handleTableElementResize(boolean row, TableElementResizeParameter param) throws OperationFailedException
    {
        ElementInfo info = mFormatterListener.getElementInfo(param.getCell());
        // A cell view without element info has no document cell to resize.
        if(null == info)
            return;

        checkPartResolveOperation();

        //---resolve cell---------------------------------------------------------------------
        Cell cell = (Cell) info.getElement();
        int diff = param.getOffset();
        // A zero offset means the border did not move, so no operation is created.
        if(null == cell || 0 == diff)
            return;

        CellView cellView = param.getCell();
        RowView rowView = cellView.getRow();

        // In right-to-left rows the first visible column is the last child of the row, so each
        // column step below flips direction.
        boolean rtl = rowView.isRtl();

        //---resolve position of row or column---------------------------------------------------
        int index = param.getResizeIndex(cell, row, getCurrentInstance());

        //---get table object in document------------------------------------------------------
        Table table = ElementFinder.getParentElement(cell, Table.class);

        if(row)
        {
        }
        else
        {
            // if it is a position at the top left of a table we use the position
            // before the current position for an operation only if it is not
            // first visible position in the table, otherwise we use the current
            // position
            boolean firstBorder = false;
            TableView tableView = ViewFinder.getParentTableView(cellView);
            Table.TablePosition position = tableView.getCellPosition(cellView);
            if(param.isTopLeft())
            {
                int col = position.getColumn();
                // Dragging the leading border of the first visible column: the drag direction is
                // inverted and the operation is told it is the first border.
                if(rtl ? (col == rowView.getChildCount() - 1) : col == 0)
                {
                    firstBorder = true;
                    diff = -diff;
                }
                else
                {
                    // Any other leading border belongs to the previous visible column, e.g. column
                    // 3 in a left-to-right row becomes column 2, and in a right-to-left row
                    // becomes column 4.
                    int next =  (rtl ? 1 : -1);

                    position = new Table.TablePosition(position.getColumn() + next,
                                                       position.getRow());
                    // From here on the neighbouring cell view is used, so the reference width
                    // below is that column's width.
                    cellView = tableView.getCells(position, position).get(0);
                }
            }

            //---get width of select column as reference and minimum width-----------------------
            int current = TableElementResizeParameter.getColumnWidth(cellView,
                                                                     mFormatterListener.getViewInfo(table).getViews(),
                                                                     index);
            int minWidth = TableElementResizeParameter.getColumnMinWidth(table,
                                                                         index,
                                                                         mFormatterFactory.getFontMetricsManager());

            //---get width of all columns-------------------------------------------------------
            List<CellView> cells = tableView.getCells(new Table.TablePosition(0, position.getRow()),
                                                      new Table.TablePosition(Integer.MAX_VALUE,
                                                                              position.getRow()));
            List<Integer> columnSizes = new ArrayList<>();
            for(CellView tableCellView : cells)
            {
                // Each width is looked up by the cell's child index in its row, so the list is
                // ordered like the row's children.
                columnSizes.add(TableElementResizeParameter.getColumnWidth(
                        tableCellView,
                        mFormatterListener.getViewInfo(table).getViews(),
                        rowView.getChildIndex(tableCellView)));
            }

            //---get current position-----------------------------------------------------------
            TreePosition caretPosition = mCaret.getPosition();

            //---resolve tablePosition for the real table instance----------------------------------
            if(isResolvingEnabled())
            {
                // The table and part positions are taken before resolving, because resolving can
                // detach the table and they are needed to find it again.
                TreePosition tablePosition = new TreePosition(table);

                AbstractPart part = ElementFinder.getParentAbstractPart(table);
                // The table is located again in instance 0 of its part.
                AbstractPartInstance instance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);

                TreePosition partPosition = new TreePosition(part);

                mPartResolveOperation = new PartResolveOperator().resolveParts(mDocument, new TreePosition(table), null);

                // If resolving replaced the table, the live table is looked up through its path
                // relative to the part. The caret is mapped the same way when it lay inside the
                // table, otherwise it is placed at the table.
                if(!table.isAttached())
                {
                    table = (Table) TreePosition.fromPartPosition(partPosition, tablePosition, instance).resolve(mDocument);

                    if(null == caretPosition || !tablePosition.isInParentTreeOf(caretPosition))
                        caretPosition = new TreePosition(table);
                    else
                        caretPosition = TreePosition.fromPartPosition(partPosition, caretPosition, instance);
                }
            }

            //---execute operation-------------------------------------------------------------

            Operation operation = getElementOperator().resizeColumn(caretPosition, table, index,
                                                                    diff, current, minWidth, firstBorder,
                                                                    rtl, columnSizes);

            executeOperation(operation);
        }
    }

    /**
     * Create deletion operation for characters next to the carets position.
     *
     * @param backspace indicating whether the backspace or the delete-key were pressed
     * @param instance part instance of the current span
     * @return operation for removal of the previous/next character, or null if none applies.
     */
    Operation getCharDeleteOperation(boolean backspace, AbstractPartInstance instance)
    {
        // Without a current span there is nothing to delete and null is returned.
        Span span = getCurrentSpan();
        if(span == null)
            return null;

        int textPosition = mCaret.getTextPosition();
        Operation operation = null;

        // Scans forward for delete and backward for backspace.
        ElementFinder.NextEditableElementResult nextEditableElement =
        ElementFinder.getNextEditableElementWithInstance(span, !backspace, true, false, instance);
        LeafContentElement next = nextEditableElement.getResultElement();
        AbstractPartInstance nextElementInstance = nextEditableElement.getResultInstance();

        LeafContentElement element = next;
        List<Element> notesList = new ArrayList<>();
        boolean notAllNotesFound = false;

        // Skips over notes in the deletion direction: every note met is recorded once and the
        // search continues past it with the matching instance. Only notesList comes out of this
        // loop; "next" remains the first element found.
        do {
            Element noteElement = ElementFinder.getParentElement(element, Note.class);
            if(null != noteElement)
            {
                if(!notesList.contains(noteElement))
                    notesList.add(noteElement);
                nextEditableElement = ElementFinder.getNextEditableElementWithInstance(element, !backspace, true, false, nextElementInstance);
                element = nextEditableElement.getResultElement();
                nextElementInstance = nextEditableElement.getResultInstance();
                notAllNotesFound = true;
            }
            else
                notAllNotesFound = false;

        } while(notAllNotesFound);

        Par par = ElementFinder.getParentElement(span, Par.class);

        // A forced page break takes precedence over deleting a character; the break property is
        // reset to NONE instead. Backspace at a paragraph start clears that paragraph's break
        // before, delete at a paragraph end clears the following paragraph's break before.
        if(isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace))
        {
            if(backspace)
            {
                return par.getStyle().changeStyleProperty(par, par.getStyle(), ContentFlowProperties.BREAK_BEFORE,
                    par.getStyle().getBreakBefore(), BreakType.NONE, par, null);
            }
            else
            {
                Par nextPar = ElementFinder.getParentElement(next, Par.class);
                return nextPar.getStyle().changeStyleProperty(nextPar, nextPar.getStyle(), ContentFlowProperties.BREAK_BEFORE,
                    nextPar.getStyle().getBreakBefore(), BreakType.NONE, nextPar, null);
            }
        }

        // Same for break after: backspace at a paragraph start clears the previous paragraph's
        // break after, delete at a paragraph end clears the current paragraph's.
        if(isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace))
        {
            if(backspace)
            {
                Par nextPar = ElementFinder.getParentElement(next, Par.class);
                return nextPar.getStyle().changeStyleProperty(nextPar, nextPar.getStyle(), ContentFlowProperties.BREAK_AFTER,
                                                        nextPar.getStyle().getBreakAfter(), BreakType.NONE, nextPar, null);
            }
            else
            {
                return par.getStyle().changeStyleProperty(par, par.getStyle(), ContentFlowProperties.BREAK_AFTER,
                    par.getStyle().getBreakAfter(), BreakType.NONE, par, null);
            }
        }

        // Backspace removes the character before the caret, so position-1 is tested. Outside the
        // span, the deletion has to cross into the neighbouring element.
        if(!span.isInside(backspace ? (textPosition - 1) : textPosition, instance))
        {
            Cell cell = ElementFinder.getParentCell(span);
            Cell nextCell = ElementFinder.getParentCell(next);

            // Deletion crosses into the next span only within the same cell (or when neither span
            // is in a cell). Across cells it proceeds only when the current span is outside any
            // cell or the table of the next cell lies inside the current cell; the table is then
            // passed as the neighbour. Otherwise null is returned.
            if(cell == nextCell)
            {
                operation = getNextSpanCharDeleteOperation(span, next, backspace, notesList);
            }
            else
            {
                Table table = ElementFinder.getParentElement(nextCell, Table.class);

                if(cell == null || (table != null && new TreePosition(cell).isInParentTreeOf(new TreePosition(table))))
                    operation = getNextSpanCharDeleteOperation(span, table, backspace, notesList);
            }
        }
        else
        {
            if(backspace)
                textPosition--;

            // if special characters are hidden and the position is on a formatter
            // symbol we have to move the position through it
            if(!isShowSpecialCharacters() && shouldMoveThroughFormatterSymbol(span, textPosition, instance))
            {
                textPosition = backspace ? textPosition : textPosition + 1;
                mCaret.setPosition(new TreePosition(span, textPosition));

                return getCharDeleteOperation(backspace, instance);
            }

            try
            {
                // The BaseContext pushed here is popped in the finally block, so it is removed
                // even when deleteText fails.
                pushBaseContext();

                operation = span.deleteText(textPosition, 1, backspace, instance, mUserRoles);

                // The undo manager is told where the deletion happened only after the operation
                // was created.
                mUndoManager.setDeleting(span, instance, textPosition);

            }
            catch(OperationFailedException e)
            {
                // A failure is shown to the user and null is returned.
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
            finally
            {
                ContextRegistry.getInstance().pop(BaseContext.class);
            }
        }


        return operation;
    }

    /**
     * Backspace checks only at a paragraph start, and then the paragraph of the element before the
     * caret; delete checks only at a paragraph end, and then the current paragraph. A null
     * paragraph yields false.
     */
    static boolean isParWithPageBreakAfterForce(Par par, LeafContentElement next, boolean backspace,
                                                boolean start, boolean end)
    {
        if(null != par)
        {
            if(backspace)
            {
                if (start && next != null)
                {
                    Par parentPar = ElementFinder.getParentElement(next, Par.class);
                    return null != parentPar && parentPar.getStyle().getBreakAfter() == BreakType.PAGE_FORCED;
                }
            }
            else if (end)
                return par.getStyle().getBreakAfter() == BreakType.PAGE_FORCED;
        }

        return false;
    }

    /**
     * True only when the caret sits at the start or end of its paragraph and the relevant
     * paragraph has the given break set to PAGE_FORCED.
     */
    private boolean isParWithPageBreakForce(Property breakType, boolean backspace)
    {

        Span span = getCurrentSpan();
        if (span == null)
            return false;

        TreePosition position = getCaret().getPosition();
        int offset = position.getOffset();
        boolean start = span.isOnParStart(offset);
        boolean end = span.isOnParEnd(offset, getCurrentInstance());

        if(!start && !end)
            return false;

        LeafContentElement next = ElementFinder.getNextEditableElement(span, !backspace, true, false, getCurrentInstance());

        Par par = ElementFinder.getParentElement(span, Par.class);

        if(breakType == ContentFlowProperties.BREAK_BEFORE)
            return isParWithPageBreakBeforeForce(par, next, backspace, start, end);

        if(breakType == ContentFlowProperties.BREAK_AFTER)
            return isParWithPageBreakAfterForce(par, next, backspace, start, end);

        return false;
    }

    /**
     * Backspace at a paragraph start checks the current paragraph; delete at a paragraph end
     * checks the paragraph of the following element.
     */
    static boolean isParWithPageBreakBeforeForce(Par par, LeafContentElement next, boolean backspace, boolean start, boolean end)
    {
        if(null != par)
        {
            if(backspace)
            {
                if (start)
                    return par.getStyle().getBreakBefore() == BreakType.PAGE_FORCED;
            }
            else if (end && next != null)
            {
                Par parentNext = ElementFinder.getParentElement(next, Par.class);
                return null != parentNext  && parentNext.getStyle().getBreakBefore() == BreakType.PAGE_FORCED;
            }
        }

        return false;
    }


    /**
     * Provides the operation for deleting a character in the next span as the one provided by the
     * caret if the caret is at the start/end of the caret span depending on the difference between
     * previous and next span. If this is not the case null is returned.
     *
     * @param span start span element on which the character deletion was called.
     * @param next element where the next editable content element or span could be resolved.
     * @param backspace determining if the character deletion applies to the forward or backward character
     * @param notesList notes found between the span and the next element
     *
     * @return the operation for deleting a character in the next span as the one provided by the
     *         caret.
     */
    private Operation getNextSpanCharDeleteOperation(Span span, Element next, boolean backspace, List<Element> notesList)
    {
        if(next == null)
            return null;

        // Default result when the neighbour is not a span and the paragraph still has visible
        // content.
        Operation operation = new de.dorrevia.mtext.tonic.dom.operation.ComplexOperation(false);
        try
        {
            if(!(next instanceof Span))
            {
                // we only try to delete the element if it has no content
                Par par = span.getParentContentElement();
                TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(par, span.getTranslationLanguage());
                // Equal visible start and end means the paragraph is empty; only then is it
                // removed together with any parents left empty.
                if(startEnd[0].equals(startEnd[1]))
                    operation = getElementOperator().deleteElementAndEmptyParent(mCaret.getPosition(), par,
                                                                                     getCurrentInstance());
            }
            else
            {
                Element note = ElementFinder.getParentElement(span, Note.class);
                // Characters are never joined across a note boundary; null is returned in that
                // case.
                if(note != ElementFinder.getParentElement(next, Note.class))
                    return null;

                Span nextSpan = (Span) next;
                AbstractPartInstance instance = getCurrentInstance();
                Part nextPart = ElementFinder.getParentPart(nextSpan);
                // A span in the same part shares the caret's instance; a span in another part uses
                // instance 0 of that part.
                AbstractPartInstance nextInstance = nextPart == ElementFinder.getParentPart(span) ? instance
                           : mDocument.getPartInstanceIndex().getPartInstance(nextPart, 0);

                // Different paragraphs are joined by deleting the range between the end of the
                // earlier span and the start of the later one.
                if (span.getParentContentElement() != nextSpan.getParentContentElement())
                {
                    if(backspace)
                    {
                        TreePosition start = new TreePosition(nextSpan, nextSpan.length(nextInstance));
                        operation = getElementOperator().delete(new TextSelection(start, new TreePosition(span, 0), backspace, nextInstance, instance));

                        if(operation instanceof ComplexOperation)
                        {
                            if(!span.isEmpty(instance) && !nextSpan.isEmpty(nextInstance))
                            {
                                Part spanPart = ElementFinder.getParentPart(span);
                                Part other = ElementFinder.getParentPart(nextSpan);
                                if(spanPart == other)
                                {
                                    // When both spans have content and share a part, the last
                                    // index of the after position is moved one further, e.g. 4
                                    // becomes 5.
                                    TreePosition after = ((ComplexOperation) operation).getAfterPosition();
                                    after = new TreePosition(after.getParent(), after.getPosition(after.length() - 1) + 1);
                                    ((ComplexOperation) operation).setAfterPosition(after);
                                }
                            }
                        }
                    }
                    else
                    {
                        // For delete, the skipped notes are moved first and the text range is
                        // deleted after; each step is executed as soon as it is added, so later
                        // steps see the earlier ones applied.
                        ComplexOperation complexOperation = new ComplexOperation(false);
                        complexOperation.execute(null);

                        operation = complexOperation;

                        if(notesList != null)
                        {
                            for(Element note_ : notesList)
                            {
                                // Each skipped note is moved in front of the first child of its
                                // top-level container so it is kept when the paragraphs are
                                // joined.
                                Element newParent = ElementFinder.getTopLevelContainer(note_);
                                AbstractElement firstOne = (AbstractElement)(newParent.getChildren()).get(0);

                                if(firstOne != null)
                                {
                                    Operation moveElement = getElementOperator().moveElement(new TreePosition(firstOne), note_);
                                    moveElement.execute(mDocument);
                                    complexOperation.addOperation(moveElement);
                                }
                            }
                        }

                        TreePosition start = new TreePosition(span, span.length(instance));
                        Operation deleteOperation = getElementOperator().delete(new TextSelection(start, new TreePosition(nextSpan, 0), backspace, instance, nextInstance));
                        deleteOperation.execute(mDocument);
                        complexOperation.addOperation(deleteOperation);

                        operation = complexOperation.unwind();

                        if(operation instanceof ComplexOperation)
                        {
                            TreePosition after = null;

                            // The caret ends at the start of the next span if it is still
                            // attached, otherwise at the end of the current span; if neither is
                            // attached no after position is set.
                            if (nextSpan.isAttached())
                            {
                                after = new TreePosition(nextSpan, 0);
                            }
                            else if (span.isAttached())
                            {
                                after = new TreePosition(span, span.length(instance));
                            }

                            if (after != null)
                            {
                                ((ComplexOperation)operation).setAfterPosition(after);
                            }
                        }
                    }
                }
                else
                {
                    int length = nextSpan.length(nextInstance);
                    // An empty span that is its own neighbour has nothing to delete.
                    if(span == nextSpan && length == 0)
                        return null;

                    TreePosition position = (backspace ? new TreePosition(nextSpan, length) : new TreePosition(nextSpan, 0));
                    // The caret is put at the end of the neighbour for backspace and at its start
                    // for delete, so the recursive call below deletes from there.
                    mCaret.setPosition(position);
                    // if the start span is empty we have to delete it
                    if(span.isEmpty(instance))
                    {
                        operation = new ComplexOperation(false);
                        operation.execute(null);

                        TreePosition afterDeletePosition;
                        Operation deleteSpanOperation = getElementOperator().deleteElementAndEmptyParent(
                                                                         position, span, instance);
                        deleteSpanOperation.execute(mDocument);
                        afterDeletePosition = (backspace ?  new TreePosition(nextSpan, nextSpan.length(nextInstance))
                                                        :  new TreePosition(nextSpan, 0));

                        mCaret.setPosition(afterDeletePosition);
                        Operation charDeleteOperation = getCharDeleteOperation(backspace, nextInstance);

                        TreePosition afterExecutePosition = null;
                        // The recursive result may already be executed; it is only executed here
                        // if it is not, and its after position is taken either way.
                        if (!charDeleteOperation.isExecuted())
                        {
                            afterExecutePosition = charDeleteOperation.execute(mDocument);
                        }
                        else
                        {
                            if (charDeleteOperation instanceof ComplexOperation)
                                afterExecutePosition = ((ComplexOperation) charDeleteOperation).getAfterPosition();

                            if (afterExecutePosition == null)
                                afterExecutePosition = charDeleteOperation.getPosition();
                        }

                        ((ComplexOperation)operation).setAfterPosition(afterExecutePosition);
                        ((ComplexOperation)operation).addOperation(deleteSpanOperation);
                        ((ComplexOperation)operation).addOperation(charDeleteOperation);
                    }
                    else
                    {
                        operation = getCharDeleteOperation(backspace, nextInstance);
                    }
                }
            }
        }
        catch(OperationFailedException e)
        {
            // Failures caused by insufficient rights are not reported; whatever operation was
            // built so far is returned.
            if(!(e.getCause() instanceof InsufficientRightsException))
            {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }

        if(operation instanceof ComplexOperation)
            operation = ((ComplexOperation)operation).unwind();

        return operation;
    }

    Operation getTextSelectionDeleteOperation()
    {

        // A selected image takes precedence over the text selection; its instance comes from the
        // caret's view position.
        if(mCaret.isImageSelected(mDocument))
        {
            TreePosition position = mCaret.getPosition();
            try
            {
                AbstractPartInstance instance = getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
                return getElementOperator().deleteImage(position, (Image) position.resolve(mDocument), instance);
            }
            catch(OperationFailedException e)
            {
                // Failure is only logged, and null is returned.
                mLogger.warn(e.getMessage(), e);
                return null;
            }
        }

        return getTextDeleteOperation(mTextSelectionHandler.getTextSelection());
    }

    /**
     * Returns null for a null selection or when deletion fails; the BaseContext is popped even on
     * failure.
     */
    protected Operation getTextDeleteOperation(final TextSelection selection)
    {
        if(null == selection)
            return null;

        Operation operation = null;
        try
        {
            pushBaseContext();

            operation = getElementOperator().delete(selection, mCaret.getPosition());

        }
        catch (OperationFailedException e)
        {
            mLogger.warn(e.getMessage(), e);
        }
        finally
        {
            ContextRegistry.getInstance().pop(BaseContext.class);
        }

        return operation;
    }

	/**
	 * Handle deletion of image or attachment section.
	 * Do nothing if none of them are selected at the moment.
	 */
	void handleImageDeletion()
	{
		TreePosition position= mCaret.getPosition();
		Element element= position.resolve(mDocument);
		try {
			if (element instanceof AbstractImage) {
				AbstractPartInstance instance= getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
				Operation operation= getElementOperator().deleteImage(position, (AbstractImage)element, instance);
				executeOperation(operation);
			}
			else if (element instanceof AttachmentSection) {
				// At most one view means the section is deleted as a whole. With more views the
				// element stays and only its page range is replaced by one built from the views
				// and the current view.
				List<ParentedView> views= (List<ParentedView>)getElementViews(element);
				Operation operation= null;
				if (views.size() <= 1) {
					operation= getElementOperator().delete(position, element, true, getCurrentInstance());
				} else {
					ParentedView current= mCaret.getViewPosition().resolve(mDocumentView);
					String range= ViewFinder.buildPageRange(views, current);
					if (!Utils.isEmpty(range)) {
						final ComplexOperation op = new ComplexOperation(false);
						// Both the page range and the resolved page range change in one operation,
						// so undo restores them together.
						op.addOperation(((AttachmentSection)element).setPageRange(range, mUserRoles));
						op.addOperation(((AttachmentSection)element).setResolvedPageRange(range, mUserRoles));
						operation= op;
					}
				}
				executeOperation(operation);
			}
		} catch (OperationFailedException e) {
			actionPerformanceFailed(ActionCode.DELETE, null, e);
		}
	}

	/**
	 * Action handler for Spell Checker
	 */
	void handleWordCorrection(String correction)
	{
		ViewTextSelection toReplace= mSpellCheckManager.getCurrentWordSelection();
		if (toReplace != null) {
			// The word under the spell checker becomes the text selection, so the insertion
			// replaces it with the correction.
			mTextSelectionHandler.setTextSelection(calculateTextSelection(toReplace));
			handleInsertion(correction);
		}
	}

	/**
	 * Marks a word as correctly spelled
	 */
	void disableWordSpellChecking() throws OperationFailedException
	{
		ViewTreePosition position= mCaret.getViewPosition();
		WordFinder finder= new WordFinder();
		// The word search is limited to the paragraph holding the caret, and word boundaries are
		// whitespace only.
		ViewTextSelection selection= finder.getWordAt(position, Collections.<ParView>singletonList(ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)), CharacterMatcher.NON_WHITESPACE_MATCHER);
		
		if (selection != null) {
			changeSpanStyleOnTextSelection(calculateTextSelection(selection), ActionCode.WORD_SPELL_CHECKING, null);
			// Marking only changes the span style; the selection used for it is removed
			// afterwards.
			mTextSelectionHandler.clearTextSelection();					
		}
	}

	/**
	 * Handle the move operation of a model or an element up or down.
	 */
	protected boolean handleModelMove(AbstractElement element, boolean down) throws OperationFailedException
	{
		boolean model= element instanceof AbstractPart;
		AbstractOperation operation;
		// The detour through Object lets the instanceof test and the cast compile however the two
		// types are related.
		if ((Object)element instanceof DocumentChild) {
			operation= (AbstractOperation)getElementOperator().moveDocumentChild((DocumentChild)(Object)element, down);
		} else {
			operation= (AbstractOperation)getElementOperator().moveElement(element, down);
		}
		// A null operation means the element could not be moved; false is returned and nothing
		// changes.
		if (operation != null) {
			operation.setInstantiate(model);
			// An operation that has already run only needs recording in the undo history.
			if (operation.isExecuted()) {
				// no other manipulation will take place, so add operation directly
				addExecutedOperation(operation, new TreePosition(element));
			} else {
				executeOperation(operation);
			}
			// Moved document part references jump to the page of the current view; moves of
			// non-model elements go to the attachment.
			if (model) {
				if ((Object)element instanceof DocumentPartRef) {
					PageView page= ViewFinder.getParentView(mCurrentView, PageView.class);
					fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
				}
			} else {
				goToAttachment();
			}
			return true;
		}
		return false;
	}

	/**
	 * Handle deletion of a model.
	 */
	protected void handleModelDeletion(AbstractElement element) throws OperationFailedException
	{
		if (isResolvingEnabled()) {
			TreePosition position= new TreePosition(element);
			AbstractPart part= ElementFinder.getParentAbstractPart(element);
			TreePosition partPosition= new TreePosition(part);
			// Always the first instance of the part.
			AbstractPartInstance instance= mDocument.getPartInstanceIndex().getPartInstance(part, 0);
			// Resolving can rebuild the part tree and detach the given element. The part and the
			// relative position are captured beforehand so the element can be found again in the
			// new tree.
			mPartResolveOperation= new PartResolveOperator().resolveParts(mDocument, new TreePosition(element.getParent()), null); 
			if (!element.isAttached()) {
				if (element == part) {
					element= instance.getPart();
				} else {
					TreePosition updated= TreePosition.fromPartPosition(partPosition, position, instance);
					element= (AbstractElement)updated.resolve(mDocument);
				}
			}
		}
		// part references delete themselves, other elements go through the element operator
		Operation operation= element instanceof PartRef ? element.delete() : getElementOperator().delete(mCaret.getPosition(), element, true, getCurrentInstance());
		executeOperation(operation);
	}

	/**
	 * Handle insertion of a document part.
	 * @param data the {@link TreePosition} or the {@link InsertDocumentPartParameter}
	 */
	private void handleDocumentPartInsertion(Object data) throws OperationFailedException
	{
		// A call with a position only opens the dialog; a call with an InsertDocumentPartParameter
		// performs the insertion.
		if (data instanceof TreePosition) {
			showDialog(DialogCode.INSERT_DOCUMENT_PART, new InsertDocumentPartParameter(mDocument, (TreePosition)data));
		} else {
			InsertDocumentPartParameter parameter= (InsertDocumentPartParameter)data;
			AbstractOperation operation= (AbstractOperation)getElementOperator().insertElementWithResolving(mCaret.getPosition(), parameter.getPosition(), getCurrentInstance(), parameter.getModel());
			operation.setInstantiate(true);
			executeOperation(operation);
			PageView page= null;
			// A model without any span is taken to show an attachment section; the page of that
			// section's first view is shown.
			if (ElementFinder.findFirstSpan(parameter.getModel().getPart()) == null) {
				AttachmentSection attachment= ElementFinder.findFirstDomElement(parameter.getModel().getPart(), AttachmentSection.class);
				List<ParentedView> views= (List<ParentedView>)getElementViews(attachment);
				if (!Utils.isEmpty(views)) {
					page= ViewFinder.getParentView(views.get(0), PageView.class);
				}
			} else {
				page= ViewFinder.getParentView(mCurrentView, PageView.class);
			}
			if (page != null) {
				fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
			}
		}
	}

	/**
	 * Handles the insertion of a model, either permanently or as a temporary preview.
	 * An error passed as data is shown in the error dialog.
	 *
	 * @param data the {@link InsertModelParameter} or a {@link Throwable}
	 */
	protected void handleModelInsertion(final Object data) throws OperationFailedException
	{
		// Null data is ignored.
		if (data != null) {
			
			if (data instanceof Throwable) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable)data));
				
			} else {
				final InsertModelParameter param= (InsertModelParameter)data;
				
				final PartRef.Builder builder= param.getBuilder();
	
				if (param.isPermanent()) {

					// makePermanent turns a pending preview into a regular undo step; a null
					// result means no preview exists, so the promise below builds and inserts the
					// model itself.
					final UndoManager.OperationInfo info= mUndoManager.makePermanent();

					if (info != null && info.getOperation() instanceof AbstractElement.InsertOperation) {
						Element insertedElement= ((AbstractElement.InsertOperation)info.getOperation()).getElement();
						if (insertedElement instanceof PartRef) {
							getInsertModelHighlightInfo().setInsertedPart((Part)insertedElement.getChildren().get(0));
						}
					}
					mCaret.setShow(true);
					mCaret.setAutoScroll(false);

					// The builder is only checked after the preview has been made permanent, so a
					// missing builder fails while the preview stays in the document.
					if (builder == null) {
						throw new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed());
					}

					// add the execution to a queue
					mAsynchExecutor.addPromise(() -> {
							pushBaseContext();
							if (info == null) {
								if (param.getParent() == null) {
									final PartRef ref= builder.build(getCurrentInstance());
									// For container references, a temporary empty paragraph at the
									// caret is deleted as part of the same insertion.
									ComplexOperation deleteTemporaryParagraph= (Object)ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;
									handleInsertion(ref, deleteTemporaryParagraph, true);
								} else {
									PartInstanceIndex index= mDocument.getPartInstanceIndex();
									AbstractPart part= ElementFinder.getParentAbstractPart(param.getParent());
									List<AbstractPartInstance> instances= index.getPartInstanceList(part);
									// Built for the first instance of the parent's part, or for
									// the current instance when that part has none.
									Element element= builder.build(instances.isEmpty() ? getCurrentInstance() : instances.get(0));
									// an index of -1 means no index was given
									if (param.getIndex() == -1) {
										insertElement(element, param.getParent(), null, true);
									} else {
										insertElement(element, param.getParent(), null, param.getIndex());
									}
								}
							}
						})
					.then(() -> {
							hideModelPreview();
							TreePosition position;
							if (info == null) {
								// An insertion that left the reference detached counts as failed,
								// even though no exception was thrown.
								if (!((PartRef)builder.getBuiltInstance()).isAttached()) {
									onModelInsertionFailed(data);
									return;
								}
								position= new TreePosition((Element)builder.getBuiltInstance());
							} else {
								Operation operation= info.getOperation();
								// In popup mode, an unexecuted preview operation means nothing
								// ended up in the document.
								if (isModelPreviewPopup() && !operation.isExecuted()) {
									onModelInsertionFailed(data);
									return;
								}
								position= operation instanceof ComplexOperation ? ((ComplexOperation)operation).getAfterPosition() : operation.getPosition();
								setCaretPosition(position, false);
							}
							Element element= position.resolve(mDocument);
							final Span span;
							final boolean top;
							// Document part references scroll to their first span at the top;
							// other elements are widened to a part reference and scroll to its
							// last span.
							if (element instanceof DocumentPartRef) {
								span= ElementFinder.findFirstSpan(element);
								top= true;
							} else {
								if (!(element instanceof PartRef)) {
									element= (Element)ElementFinder.getParts(element, false, true).get(0);
								}
								span= ElementFinder.findLastSpan(element);
								top= false;
							}
							scrollToModel((PartRef)element, span, top);

							// report the inserted element
							fireEditorAction(ActionCode.INSERT_MODEL, element);
						})
					.doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
					.onException((e, state) -> {
							handleModelInsertionFailure(e, data);
							return true; // true -> exception is handled. No need to propagate exception
						});
				} else {

					// insert the model as a temporary preview
					mAsynchExecutor.addPromise(() -> {
							pushBaseContext();
							handleModelPreviewInsertion(param);
						})
					.doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
					.onException((e, state) -> {
							if (e instanceof OperationFailedException) {
								actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException)e);
								return true; // true -> exception is handled. No need to propagate exception
							}
							// false -> exception should be propagated to the catcher 
							return false; 
						});
				}
			}
		}
	}

	/**
	 * Called when a model insertion has failed
	 * 
	 * @param data original callback data: model insertion
	 */
	private void onModelInsertionFailed(final Object data)
	{
		// The UI is refreshed from the document before the failure is reported.
		updateUIContribution(mDocument);
		OperationFailedException e= new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed());
		actionPerformanceFailed(ActionCode.INSERT_MODEL, data, e);
	}

	/**
	 * Handles the error while inserting the model.
	 * 
	 * @param data model insertion parameters
	 */
	protected void handleModelInsertionFailure(Exception exception, final Object data)
	{
		// Other exceptions are wrapped with the generic insertion message, keeping the original as
		// cause.
		if (!(exception instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_MODEL, data, new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed(), exception));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException)exception);
		}
	}

	/**
	 * Prepare the base FolderName as the local storage class
	 */
	public void pushBaseContext()
	{
		// The base folder is read from the current document on every call, not when the context is
		// pushed, and is null without a document. Each push must be matched by a pop of
		// BaseContext.
		ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {

			@Override
			protected FolderName getBase()
			{
					return Controller.this.mDocument == null ? null : Controller.this.mDocument.getRoot().getBase();
			}}
		);
	}
	
	/**
	 * Delete the temporary element under the current position (if any). This is for the case if the caret is placed in an
	 * empty paragraph and insert operation is started.
	 * 
	 * @return the deletion operation to be executed together with the possible model insertion. Is null if no deletion
	 *         was performed.
	 */
	private ComplexOperation deleteTemporaryElement()
	{
		// With an active text selection nothing is deleted and null is returned.
		if (getTextSelectionHandler().getTextSelection() != null) {
			return null;
		}
		TreePosition caretPosition= getCaretPosition();

		Element element= caretPosition.resolve(getDocument(), true);
		if (element instanceof AbstractElement && ((AbstractElement)element).isTemporary()) {
			ElementOperator elementOperator= new ElementOperator(getDocument());
			try {
				Element parent= element.getParent();
				Operation deletion;

				// A temporary parent is deleted instead of the element, so no empty temporary
				// container is left behind.
				if (parent instanceof AbstractElement && ((AbstractElement)parent).isTemporary()) {
					deletion= elementOperator.delete(new TreePosition(parent), parent, true, getCurrentInstance());
				} else {
					deletion= elementOperator.delete(new TreePosition(element), element, true, getCurrentInstance());
				}
				ComplexOperation op;
				// Wrapped so the caller always gets a ComplexOperation to run together with the
				// insertion.
				if (deletion instanceof ComplexOperation) {
					op= (ComplexOperation)deletion;
				} else {
					op= new ComplexOperation(false);
					op.addOperation(deletion);
				}
				// Runs the deletion at once; the caret moves to the position the deletion returns.
				TreePosition executeOperationQuietly= executeOperationQuietly(deletion);
				getCaret().setPosition(executeOperationQuietly);

				return op;
			} catch (OperationFailedException e) {
				// no deletion is performed then
			}
		}
		return null;
	}

	public TreePosition getCaretPosition()
	{
		return getCaret().getPosition();
	}
	
	/**
	 * As the preview supports only inserting, the preview consists of three steps: <br/>
	 * 1) Insert the model in the document <br/>
	 * 2) Preview the model at the original source: popup or highlighting (selection) <br/>
	 * 3) Go either to the model in document or just remove the temporary model
	 * 
	 * @param param InsertModelParameter
	 */
	private void handleModelPreviewInsertion(final InsertModelParameter param) throws OperationFailedException
	{
		final PartRef.Builder builder= param.getBuilder();
		if (builder == null) {
			return;
		}
		// Remove previous temporary model
		final UndoManager.OperationInfo info= mUndoManager.clearTemporary();

		TreePosition position= null;
		if (info != null) {
			position= info.getOperation().undo(mDocument);
			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}
		mCaret.setShow(false);
		
		// remember the caret position to restore it after the preview
		mCaretPositionBeforePreview= mCaret.getPosition();

		final RegionView region= findCurrentRegion();
		
		AbstractPartInstance instance= getCurrentInstance();
		
		// if the insertion point is child's part, then getting instance of 
		// the insertion parent position 
		if (param.getParent() != null) {
			PartInstanceIndex index= mDocument.getPartInstanceIndex();
			AbstractPart part= ElementFinder.getParentAbstractPart(param.getParent());
			List<AbstractPartInstance> instances= index.getPartInstanceList(part);
			if (!instances.isEmpty()) {
				instance= instances.get(0);
			}
		}

		final PartRef ref;
		try {
			ref= builder.build(instance);
			mShowingModelPreview= true;
		} catch (OperationFailedException e) {
			handleModelPreviewInsertionFailure(position, info, e);
			return;
		}

		if (isModelPreviewPopup()) {
			// Display the preview title and description in the dialog
			mModelPreview.prepareTitles(region, param.getTitle(), param.getDescription());
		}

		final ComplexOperation deleteTemporaryParagraph= (Object)ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;
		// Taken again because deleteTemporaryElement can move the caret.
		mCaretPositionBeforePreview= mCaret.getPosition();
		
		// Effectively final copy for use inside the lambdas.
		final TreePosition positionParam= position;

		mAsynchExecutor.addPromise(() -> {
			if (param.getParent() == null) {
				handleInsertion(ref, deleteTemporaryParagraph, true);
			}
			else {
				// an index of -1 means no index was given
				if (param.getIndex() == -1) {
					insertElement(ref, param.getParent(), deleteTemporaryParagraph, true);
				} else {
					insertElement(ref, param.getParent(), null, param.getIndex());
				}
			}
		}).then(() -> {
				boolean attached=  ((PartRef)builder.getBuiltInstance()).isAttached();
				if (attached) {
					// Marks the latest undo entry as the preview, so the next clearTemporary or
					// makePermanent finds it.
					mUndoManager.setLastTemporary();
					if (isModelPreviewPopup()) {
						mModelPreview.showModelPreview(mDocument.getRoot(), region, ref, getCurrentInstance());
					} else {
						mCaret.setShow(false); // hide caret
						Span span= ElementFinder.findFirstSpan((Element)builder.getBuiltInstance());
						scrollToModel(ref, span, true);
					}
				} else {
					handleModelPreviewInsertionFailure(positionParam, info, 
							new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed()));
				}
			})
		.onException((e, state) -> {
				mCaretPositionBeforePreview= null;
				// the model may already be inserted, so keep it as the last temporary operation
				boolean attached= ((PartRef)builder.getBuiltInstance()).isAttached();
				if (attached) {
					mUndoManager.setLastTemporary();
				}
				fireEditorAction(ActionCode.INSERT_MODEL, new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed()));
				return true; // true -> exception is handled. No need to propagate exception
			});
	}

	private RegionView findCurrentRegion()
	{
		ContentView currentView= mCurrentView;
		if (currentView == null) {
			try {
				currentView= mCaret.getViewPosition().resolveContentView(mDocumentView);
			} catch (Exception e) {
				// handle possible null pointer exceptions
				currentView= null;
			}
		}
		// Without a view under the caret, the first region of the document is used.
		RegionView region= currentView == null ? ViewFinder.findFirstView(mDocumentView, RegionView.class) : ViewFinder.getParentView(
				currentView, RegionView.class);
		return region;
	}

	private void scrollToModel(final PartRef model, final Span span, boolean top)
	{
		// A document part reference whose first child is shown as a page jumps to that page
		// instead of scrolling.
		if ((Object)model instanceof DocumentPartRef && model.getPart().getChildCount() > 0) {
			List<ParentedView> views= (List<ParentedView>)getElementViews((Element)model.getPart().getChildren().get(0));
			if (!Utils.isEmpty(views) && views.get(0) instanceof PageView) {
				fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex((PageView)views.get(0)));
				return;
			}
		}
		List<ParentedView> views= getSpanViews(span);
		if (!views.isEmpty()) {
			// Scrolls to the last view of the span, since one span can be split across several
			// views.
			fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter(
					(ContentView)views.get(views.size() - 1), top));
		}
	}

	protected void handleModelPreviewInsertionFailure(TreePosition position, final UndoManager.OperationInfo info, Exception e)
	{
		if (isModelPreviewPopup()) {
			mModelPreview.hide();
		}
			

		mCaret.setShow(false);
		// A non-null info means an earlier preview was undone, so the caret position taken before
		// it may be invalid.
		if (info != null) {
			// re-format the document instead of restoring the caret position,
			// which could be invalid
			reformatDocument(false);
			finishOperation(info.getOperation(), position);
		} else {
			restoreCaretPositionBeforeModelPreview();
		}
		fireEditorAction(ActionCode.INSERT_MODEL, e);
		mCaretPositionBeforePreview= null;
	}
	
	protected void handleFavouritePreviewInsertionFailure(TreePosition position, final UndoManager.OperationInfo info, Exception e)
	{
		mCaret.setShow(false);
		if (info != null) {
			// re-format the document instead of restoring the caret position,
			// which could be invalid
			reformatDocument(false);
			finishOperation(info.getOperation(), position);
		} else {
			restoreCaretPositionBeforeModelPreview();
		}
		fireEditorAction(ActionCode.INSERT_FAVOURITE, e);
		mCaretPositionBeforePreview= null;
	}

	private void removePreview(Object data)
	{
		final UndoManager.OperationInfo info= mUndoManager.clearTemporary();
		if (info != null && mDocument != null) {
			executeUndoRedo(info, true);
			restoreCaretPositionBeforeModelPreview();
		}
		
		if (isModelPreviewPopup()) {
			// A following preview keeps the popup open and only replaces its titles.
			if (data instanceof InsertModelParameter) {
				InsertModelParameter next= (InsertModelParameter)data;
				RegionView region= findCurrentRegion();
				mModelPreview.prepareTitles(region, next.getTitle(), next.getDescription());
			} else {
				mModelPreview.hide();
			}
		}
	}
	
	/**
	 * Assumes that the model has been undone previously.
	 */
	private void restoreCaretPositionBeforeModelPreview()
	{
		if (mCaretPositionBeforePreview != null) {
			// The hidden flag is saved and restored around the caret move, so the move does not
			// change it.
			final boolean prevCaretHidden= mCaret.isHidden();
			setCaretPosition(mCaretPositionBeforePreview, false, false);
			mCaretPositionBeforePreview= null;
			mCaret.setHidden(prevCaretHidden);
		}
	}
	
	/**
	 * Inserts the given object at the current position.
	 * 
	 * @return false if no document is available or the insertion failed
	 */
	protected boolean handleInsertion(Object toInsert)	
	{
		if (!isDocumentAvailable()) {
			return false;
		}

		try {
			return handleInsertion(toInsert, null, false);
		} catch (OperationFailedException e) {
			// insertion failed
		}
		return false;
	}

	protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate)
			throws OperationFailedException
	{
		return handleInsertion(toInsert, operation, instantiate, false) != null;
	}

	protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			boolean quietly)
		throws OperationFailedException
	{
		Object original = toInsert;
		// The first callback reports missing input; the second reruns the whole insertion with the
		// unvalidated original once that input is complete, so validation runs again then. A
		// failure in that rerun is dropped.
		toInsert = mTextInsertionChecker.validateInput(toInsert,
				missing -> 
				{
					showDialog(DialogCode.INFO, missing);
				},
				() -> // action after input complete
				{
					try
					{
						handleInsertion(original, operation, instantiate, quietly);
					}
					catch (OperationFailedException e)
					{
					}
				});
		// A single-element list built from an Element is replaced by the element itself, so the
		// element branch below decides the update mode rather than the list branch.
		if (toInsert instanceof List && original instanceof Element && ((List) toInsert).size() == 1)
			toInsert = original;

		// Listeners get one before/after pair around the whole insertion, and the finally block
		// keeps the pair balanced when the insertion throws.
		fireBeforeOperationExecute();
		try
		{
			return handleInsertion(toInsert, operation, instantiate, null, quietly);
		} 
		finally
		{
			fireAfterOperationExecute();
		}
	}

	protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			TreePosition originalPartPosition)
		throws OperationFailedException
	{
		return handleInsertion(toInsert, operation, instantiate, originalPartPosition, false) != null;
	}

	protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			TreePosition originalPartPosition, boolean quietly)
		throws OperationFailedException
	{
		if (toInsert == null)
			return null;
		Operation
			insertOperation = null,
			deleteOperation = null;
		boolean checkAutoCorrection = false;

		TreePosition start = mCaret.getPosition();
		AbstractPartInstance currentInstance = getCurrentInstance();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		boolean partially = true;

		// With a caller operation, the single-paragraph test uses the selection that operation
		// will leave, not the current one. Without a selection, the update is always partial.
		if (selection != null && operation != null)
			partially = mTextSelectionHandler.isSingleParSelection(operation.getAfterTextSelection());
		else
			partially = selection == null || mTextSelectionHandler.isSingleParSelection();

		// Defaults to the part of the current instance, so later positions can be mapped back to
		// it.
		if (originalPartPosition == null)
			originalPartPosition = new TreePosition(currentInstance.getPart());

		// delete selection for insertion
		if (selection != null && (operation == null || operation.isEmpty()))
		{
			// Parts are resolved before a PartRef replaces a selection. The retry runs once,
			// because the field is then non-null. A resolve failure cancels the insertion.
			if (isResolvingEnabled() && mPartResolveOperation == null && toInsert instanceof PartRef)
			{
				try
				{
					mPartResolveOperation = resolveParts(null, null);
					if (mPartResolveOperation != null)
						return handleInsertion(toInsert, operation, instantiate, originalPartPosition, quietly);
				}
				catch (OperationFailedException e)
				{
					mLogger.warn(e.getMessage(), e);
					return null;
				}
			}

			deleteOperation = getTextSelectionDeleteOperation();
			if (deleteOperation != null)
			{
				// Computed before the deletion runs, while the selection still exists. It is the
				// fallback when the quiet execution returns null.
				TreePosition after =
						TreePosition.fromPartPosition(originalPartPosition, mTextSelectionHandler.getPositionAfterSelectionDeletion(null),
								currentInstance);
				start = executeOperationQuietly(deleteOperation);
				if (start == null)
					start = after;
				// The deletion becomes part of the caller's operation and inherits its
				// instantiation need, so undo reverts both together.
				if (operation != null)
				{
					operation.addOperation(deleteOperation);
					operation.setInstantiate(deleteOperation.isInstantiationRequired());
					mCaret.setPosition(start);
				}
			}
			else
				return null;
		}

		// insert text or elements
		if (toInsert instanceof String || toInsert instanceof Character)
		{
			String s = toInsert.toString();
			insertOperation = getTextInsertedOperation(s, start, currentInstance);
			if (partially) 
			{
				// Only single typed characters trigger auto-correction. Pasted strings never do.
				if (s.length() == 1 ) // single characters enable the auto correction check
					checkAutoCorrection = true;
			}
			if (partially && mSpellCheckManager != null)
			{
				// A space or word terminator ends a word, so the whole paragraph is spell-checked.
				// Any other input keeps the check narrower.
				if (s.length() == 1 && (Utils.isWhitespace(s.charAt(0)) || Utils.isWordTerminator(s.charAt(0))))
					mSpellCheckManager.setParagraphCheckEnabled(true);
				else 
					mSpellCheckManager.setParagraphCheckEnabled(false);
			}
		}
		else
		{
			if (toInsert instanceof List<?>)
			{
				List<?> list = (List<?>) toInsert;
				if (list.isEmpty())
					return null;
				Object first = list.get(0);
				// Only span content without note references can be updated partially. A note
				// reference anywhere forces a full update.
				partially = first instanceof Span && !containsNoteRef((Span) first) || first instanceof SpanItem;
			}
			else if (toInsert instanceof Element)
				partially = toInsert instanceof Span && !containsNoteRef((Element) toInsert);
			else if (toInsert instanceof SpanItem)
				partially = true;

			// operation to delete additional elements which will be overwritten by the inserted elements
			if (deleteOperation == null && !partially)
			{
				// Here the update is not partial, so the element, or the first list entry, is cast
				// to Element to find what it overwrites. Insertion then starts where that deletion
				// took place.
				deleteOperation = setupDeleteOperation((Element) (toInsert instanceof List ? ((List<?>) toInsert).get(0)
						: toInsert));
				if (deleteOperation != null)
					start = deleteOperation.getPosition();
			}

			try
			{
				insertOperation = getInsertElementsOperation(start, toInsert, currentInstance);
			}
			catch (Exception e)
			{
				mLogger.warn("Insertion failed.", e);
				return null;
			}
		}

		// Inserting at a formatting border always needs a full update.
		if (partially)
			partially = !checkFormattingBorders();
		if (insertOperation == null)
			return null;

		// Without a selection deletion, the caller's collected operations are unwound and treated
		// as the delete step.
		if (deleteOperation == null && operation != null)
			deleteOperation = operation.unwind();
		if (instantiate)
			((AbstractOperation) insertOperation).setInstantiate(true);
		setupInsertOperation((AbstractOperation) insertOperation);
		Operation result;
		try
		{
			result = handleInsertionExecution(deleteOperation, insertOperation, selection, partially && !fullReformatNeeded(insertOperation),
					quietly);
		}
		catch (Exception e)
		{
			// Any failure during execution reaches callers as an OperationFailedException.
			throw new OperationFailedException(null, e);
		}
		if (checkAutoCorrection && mCurrentView != null)
		{
			// auto correction required
			Operation autoCorrection =
					mAutoCorrection.provideAutoCorrection(mCaret.getPosition(), mDocument, getCurrentInstance(),
							mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), false);
			if (autoCorrection != null)
				executeOperation(autoCorrection, partially);
		}

		return result;
	}

	/**
	 * Searches depth-first through span items and all child elements, and stops at the first
	 * NoteRef.
	 */
	private boolean containsNoteRef(Element element)
	{
		if (element instanceof Span)
		{
			Span span = (Span) element;
			ItemList<SpanItem> items = span.getItems();
			for (SpanItem spanItem : items)
			{
				if (spanItem instanceof NoteRef)
					return true;
			}
		}

		ElementList<Element> children = element.getChildren();
		for (Element child : children)
		{
			if (containsNoteRef(child))
				return true;
		}

		return false;
	}

	private boolean hasViewBorder(ContentView view)
	{
		ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
		Element element = elementInfo.getElement();
		if (element instanceof Span)
		{
			SpanItem spanItem = ((Span) element).findSpanItemById(view.getSpanItemId(), false);	
			if (spanItem instanceof AbstractInlineField)
			{
				// The inline field's style is resolved in the context of the view's part instance.
				// The pop in finally keeps the registry stack balanced even when style lookup
				// throws.
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(elementInfo.getCurrentInstance()));
				try
				{
					Style style = ((AbstractInlineField) spanItem).getStyle();
					if (style.isPropertyGroupSupported(BackgroundBorderProperties.BORDER.getGroup()) && style.getPropertyValue(BackgroundBorderProperties.BORDER) != null)
						return true;
				}
				finally
				{
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			}
		}	
		return false;
	}

	/**
	 * Determines the delete operation which is required to delete elements which will be overwritten
	 * by inserted elements. Base implementation returns <code>null</code>.
	 *
	 * @param toInsert	object containing the elements which will be inserted
	 * @return	delete operation or <code>null</code>, if no deletion is required
	 */
	protected Operation setupDeleteOperation(Element toInsert)
	{
		return null;
	}

	/**
	 * Creates an operation to delete an additional element. The operation is already executed.
	 *
	 * @return	<code>null</code>, if nothing had to be deleted, otherwise a delete operation
	 */
	protected Operation createInsertElementDeletionOperation(Element element)
	{
		Operation deletion = null;
		// Only block-like elements replace a temporary paragraph at the caret. Inline content
		// keeps it.
		if (element instanceof Image || element instanceof Table || element instanceof Container
				|| element instanceof ContainerPart || element instanceof ContainerPartRef)
		{
			deletion = deleteTemporaryParagraph();
		}

		return deletion;
	}

	/**
	 * Checks, if an empty, temporary paragraph is located at caret position and deletes this paragraph when
	 * found.
	 *
	 * @return	complex operation with delete operation
	 */
	protected ComplexOperation deleteTemporaryParagraph()
	{
		// 	only if no text selection active!
		if (getTextSelectionHandler().getTextSelection() != null)
			return null;

		// try to find paragraph at caret
		TreePosition caretPosition = getCaretPosition();
		Element element = caretPosition.resolve(getDocument());
		if (!(element instanceof Span && ((Span) element).isTemporary()))
			return null;

		// delete temporary paragraph
		ElementOperator elementOperator = new ElementOperator(getDocument());
		try
		{
			// Deletes the parent of the temporary span, addressed by that parent's own parent. The
			// result is wrapped so callers always receive a ComplexOperation. The caret moves to
			// the position after the deletion.
			Operation deletion = elementOperator.delete(new TreePosition(element.getParent().getParent()),
					element.getParent(), true);

			ComplexOperation op;
			if (deletion instanceof ComplexOperation)
				op = (ComplexOperation) deletion;
			else
			{
				op = new ComplexOperation(false);
				op.addOperation(deletion);
			}
			getCaret().setPosition(executeOperationQuietly(deletion));
			return op;
		}
		catch (OperationFailedException e)
		{
			return null;
		}
	}

	protected Operation getInsertElementsOperation(TreePosition position, Object toInsert, AbstractPartInstance instance)
			throws OperationFailedException
	{
		return getElementOperator().insertElements(position, toInsert, instance);
	}

	protected void setupInsertOperation(AbstractOperation insertOperation)
	{
	}

	/**
	 * Handles the execution of the insertion.
	 * @param deleteOperation the delete operation
	 * @param insertOperation the insert operation
	 * @param selection the text selection
	 * @param partially	update partially?
	 * @return the executed operation
	 */
	private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
			TextSelection selection, boolean partially)
	{
		return handleInsertionExecution(deleteOperation, insertOperation, selection, partially, false);
	}

	private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
			TextSelection selection, boolean partially, boolean quietly)
	{
		TreePosition after = insertOperation instanceof ComplexOperation ?
					((ComplexOperation) insertOperation).getAfterPosition() : null;

		// no delete operation
		if (deleteOperation == null)
		{
			// An already executed insertion only needs an undo entry. A quiet insertion is
			// executed without one. A full update runs asynchronously, and a partial update runs
			// synchronously.
			if (((AbstractOperation) insertOperation).isExecuted() && !quietly)
				// already executed -> add to undo stack
				addExecutedOperationAsynch(insertOperation, after, true, true);
			else if (quietly)
				executeOperationQuietly(insertOperation);
			else if (!partially)
				executeOperationAsynch(insertOperation);
			else
				// partial update
				executeOperation(insertOperation, partially);
			return insertOperation;
		}

		// The empty wrapper is executed first, and then the already executed deletion and the
		// insertion are added. Undo therefore treats the selection deletion and the insertion as
		// one step.
		ComplexOperation operation = new ComplexOperation(false, selection, after);
		executeOperationQuietly(operation);
		operation.addOperation(deleteOperation);

		if (!((AbstractOperation) insertOperation).isExecuted())
		{
			TreePosition afterInsertion = executeOperationQuietly(insertOperation);
			// The after position from a complex insertion takes precedence over the one returned
			// by execution.
			after = after == null ? afterInsertion : after;
		}

		operation.addOperation(insertOperation);
		operation.setAfterPosition(after);
		if (!quietly)
			addExecutedOperationAsynch(operation, after, true, true);

		return operation;
	}

	protected Operation getTextInsertedOperation(String text, TreePosition position, AbstractPartInstance instance)
	{
		Element element = position.resolve(mDocument);
		// Text can only be inserted at a position inside a Span. Anywhere else no operation is
		// produced.
		if (!(element instanceof Span))
			return null;
		Span span = (Span) element;

		try
		{
			pushBaseContext();

			return span.modifyText(position, text, instance, mUserRoles);
		}
		catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			return null;
		}
		finally
		{
			// Popped in finally, so the BaseContext is also removed when the modification fails.
			ContextRegistry.getInstance().pop(BaseContext.class);
		}
	}

	/**
	 * Executes an operation on the document, enclosed by validation and the execute notifications.
	 * 
	 * @param operation	the operation to execute
	 * @return	the position after the executed operation or <code>null</code>, when the operation
	 * 		is <code>null</code> or failed
	 */
	public TreePosition executeOperationQuietly(Operation operation)
	{
		// A null operation fires no notifications. Validation is nested inside the notification
		// pair, and both are always closed.
		if (operation == null)
			return null;

		fireBeforeOperationExecute();
		try
		{
			beginValidation(operation);
			try
			{
				return operation.execute(mDocument);
			}
			catch (OperationFailedException e)
			{
				mLogger.warn(e.getMessage(), e);
				return null;
			}
			finally
			{
				endValidation(operation);
			}
		}
		finally
		{
			fireAfterOperationExecute();
		}
	}

	/**
	 * Executes the operation and schedules reinstantiation and reformatting asynchronously.
	 *
	 * @param operation	the operation to be executed
	 */
	protected void executeOperationAsynch(Operation operation)
	{
		// Captured before execution, so the reformat step compares against the state from before
		// this operation.
		final boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		beginValidation(operation);
		try
		{
			// execute the operation to change the DataModel
			final TreePosition position = operation.execute(mDocument);
			operation = addPartResolveOperation(operation);
			mUndoManager.setCurrentOperation(operation, false, true);
			operationExecuted(operation, position);
			final Operation operationParam = operation;

			// If the executor is already running, the promises join its chain and it must not be
			// restarted.
			boolean busy = mAsynchExecutor.isBusy();
			if (!busy)
				mAsynchExecutor.init();

			AbstractOperation abstractOperation = (AbstractOperation) operation;
			mAsynchExecutor.
					addPromise(() ->
							{
								// Reinstantiation runs only when needed. Reformatting and the undo
								// entry follow it, and the caret update comes last.
								if (abstractOperation.isInstantiationRequired())
									reinstantiateDocumentAsynch(getChangeFromOperation(abstractOperation));
							}).
					then(() ->
							mAsynchExecutor.
									addPromise(() -> reformatDocumentAndAddUndoAsynch(operationParam, hasErrors)).
									then(() -> 
											finishOperation(operationParam, position, true))).
					onException((e, state) ->
					{
						// on error, revert the current operation
						try
						{
							// Any asynchronous failure reverts the operation before the error is
							// shown.
							revertCurrentOperation(true);
						}
						catch (OperationFailedException | UnsupportedPartialFormattingException e1)
						{
							handleException(e1, null);
						}
						mLogger.warn(e.getMessage(), e);
						showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
						return true;
					}).
					doFinally(() ->
					{
						// no error handling is still pending
						if (!hasPendingFormatterRequests())
							mUndoManager.clearCurrentOperation();

						endValidation(operationParam);
						fireAfterOperationExecute();
					});

			if (!busy)
				mAsynchExecutor.execute();
		}
		catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			// After a failure that allows rollback, a complex operation may have changed part of
			// the document, so everything is reformatted.
			if (e.isRollBackEnabled() && operation instanceof ComplexOperation)
				reformatDocument(false);
			mUndoManager.clearCurrentOperation();
			endValidation(operation);
		}
		catch (Exception e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			mUndoManager.clearCurrentOperation();
			endValidation(operation);
		}
	}

	private InstantiateVisitor.Change getChangeFromOperation(Operation operation)
	{
		Set<AbstractPart> changedSelectedInSelector = new HashSet<>();
		List<DataChange> dataChanges = new ArrayList<>();
		// Selector changes take precedence over data changes. An unknown operation, or nothing
		// collected, leads to a generic data change.
		if (fillChangeFromOperation(operation, changedSelectedInSelector, dataChanges))
		{
			if (!changedSelectedInSelector.isEmpty())
				return InstantiateVisitor.Change.forChangedSelectedInSelector(changedSelectedInSelector);
			else if (!dataChanges.isEmpty())
				return InstantiateVisitor.Change.forDataChanged(dataChanges);
		}

		return InstantiateVisitor.Change.forDataChanged();
	}

	private boolean fillChangeFromOperation(Operation operation, Set<AbstractPart> changedSelectedInSelector,
			List<DataChange> dataChanges)
	{
		if (operation instanceof ComplexOperation)
		{
			ComplexOperation complex = (ComplexOperation) operation;
			for (Operation child : complex.getOperationList())
			{
				if (!fillChangeFromOperation(child, changedSelectedInSelector, dataChanges))
					return false;
			}

			// An empty complex operation counts as unknown.
			return !complex.isEmpty();
		}
		else if (operation instanceof AbstractPartInstance.ChangeSelectedInSelectorOperation)
		{
			AbstractPartInstance.ChangeSelectedInSelectorOperation ch =
					(AbstractPartInstance.ChangeSelectedInSelectorOperation) operation;
			if (ch.isChange())
				changedSelectedInSelector.add(ch.getPart());
			return true;
		}
		else if (operation instanceof DataNodeValueChangeOperation)
		{
			DataNodeValueChangeOperation ch = (DataNodeValueChangeOperation) operation;
			dataChanges.add(new DataNodeValueChange(ch.getDataNode(mDocument)));
			return true;
		}
		else if (operation instanceof AbstractMultiValueNodeItemOperation)
		{
			AbstractMultiValueNodeItemOperation ch = (AbstractMultiValueNodeItemOperation) operation;
			dataChanges.add(new DataNodeValueChange(ch.getChangedDataNode(mDocument)));
		}

		if (operation instanceof IEditorMetadataModifyingOperation)
		{
			List<DataNode> changedDataNodes = ((IEditorMetadataModifyingOperation) operation).getChangedDataNodes(mDocument);
			if (changedDataNodes != null)
			{
				for (DataNode changedDataNode : changedDataNodes)
				{
					dataChanges.add(new DataNodeValueChange(changedDataNode));
				}
			}
			return true;
		}

		// all other operations
		return false;
	}

    private void reformatDocumentAndAddUndoAsynch(Operation operation, boolean hadErrors) {
        // Sampled once, when the chain is queued. The first promise uses this snapshot, while the
        // later steps ask again when they run.
        boolean hasPendingFormatterRequests = hasPendingFormatterRequests();
        mAsynchExecutor.addPromise(() -> {
            // The reformat is skipped if it isn't required or if formatter requests were already
            // pending when the chain was queued.
            if (operation.isReformatRequired() && !hasPendingFormatterRequests) {
                reformatDocumentAsynch(false);
            }
        }).then(() ->
                mAsynchExecutor.addPromise(() -> {
            if (shouldRevalidate(hadErrors)) {
                boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                if (validationStateChanged) {
                    if (mValidationManager.isValidationStateAccessed()) {
                        // clear validation state
                        mValidationManager.clear();
                        // The validation state node is looked up only after the manager is
                        // cleared, so the reinstantiation below reports a change to the current
                        // node.
                        DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                                .VALIDATION_STATE.getPath()));

                        mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(
                                List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> {
                            // This runs after the reinstantiation, so pending requests are checked
                            // again at that point rather than using the snapshot.
                            if (!hasPendingFormatterRequests()) {
                                reformatDocumentAsynch(false);
                            }
                        });
                    } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                        mUIModificationsValidationStateAccessHandler.update();
                    }
                }
            }
        }).then(() -> {
            // Data change operations get an undo entry only when undo/redo is allowed. This path
            // never formats partially, so the flag is always reset to false.
            if (operation instanceof DataChangeOperation) {
                if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
                    mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
                }
                ((DataChangeOperation) operation).setFormattedPartially(false);
            } else {
                mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
            }
        }));
    }


    /**
     * Reformats the document once all asynchronous loads are finished
     *
     * @param showCaret show caret
     */
    protected void reformatDocumentAfterAllLoadsFinished(boolean showCaret) {
        // Nothing is queued without a document or while an instantiation or reformat holds
        // mReformatRunning.
        if (mDocument == null) return;
        if (mReformatRunning) {
            return;
        }

        // A model preview popup is refreshed in place of reformatting the document.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }
        // The executor is initialised and executed only when it was idle. When it is busy, the
        // promises below are added to the chain already running, and that chain is not reset.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) mAsynchExecutor.init();

        try {
            // A missing validation state defaults to "OK", so only an explicit "ERROR" counts as
            // earlier errors.
            boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));

            // With a current operation, the reformat depends on that operation, and the operation
            // is cleared only after validation has been handled. Without one, a full reformat
            // always runs with the given caret flag.
            Operation operation = mUndoManager.getCurrentOperation();
            if (operation != null) {
                mAsynchExecutor.addPromise(() -> {
                    if (operation.isReformatRequired()) {
                        reformatDocumentAsynch(false);
                    }
                }).then(() -> mAsynchExecutor.addPromise(() -> handleValidationStateAfterReformat(hadErrors)).then(() -> mUndoManager.clearCurrentOperation()));

            } else {
                mAsynchExecutor.addPromise(() ->
                        reformatDocumentAsynch(showCaret)).then(() ->
                        handleValidationStateAfterReformat(hadErrors));
            }

            if (!busy) mAsynchExecutor.execute();
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    private void handleValidationStateAfterReformat(boolean hadErrors) {
        if (shouldRevalidate(hadErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(
                            List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> reformatDocumentAsynch(false));
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
    }

    /**
     * Walks all parts depth first. The getter is called only to load the insertion value ahead of
     * formatting, and its result is discarded.
     */
    private void forceInsertionPointLoad(AbstractVisitableParent root) {
        ArrayList<AbstractPart> childrenList = new ArrayList<>();
        root.getParts(childrenList);
        for (AbstractPart child : childrenList) {
            child.getFreetextInsertionBooleanValue();
            forceInsertionPointLoad(child);
        }
    }

    protected final void reinstantiateDocumentAsynch() {
        reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged());
    }

    protected final void reinstantiateDocumentAsynch(final InstantiateVisitor.Change change) {
        // Reentrancy guard: a request made while an instantiation or reformat is running is
        // dropped, not queued.
        if (mReformatRunning) return;

        // set a new custom exception handler which will receive any exception thrown by asynch execution
        ContextExceptionCollector collector = new ContextExceptionCollector();
        ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
        mAsynchExecutor.setCustomExceptionHandler(collector);
        mReformatRunning = true;

        mAsynchExecutor.addPromise(
                new Promise.StateAwareFunctionParam() {
                    // Kept in a field so the restarted flag added on one run is still there if the
                    // promise is restarted again.
                    private InstantiateVisitor.Change mChange = change;
                    @Override
                    public void run(Promise.State state) throws Exception {
                        if (mDocument != null) {
                            loadDocumentLanguage(mDocument.getRoot());
                            mChange = InstantiateVisitor.Change.forRestarted(mChange, state == Promise.State.RESTARTED);
                            DurationProvider.instantiate(mDocument, mChange);
                        }
                    }
                }).then(() -> {
                    // preload the insertion points in a promise of their own
                    mAsynchExecutor.addPromise(() -> forceInsertionPointLoad(mDocument.getRoot()));
                    Root root = mDocument.getRoot();
                    mAsynchExecutor.addPromise(() -> {
                        loadDocumentLanguage(root);
                        mDocument.getRoot().validate();
                    }).then(() -> {
                        updateUIContribution(mDocument);
                        // The document description action parameter is refreshed only while the
                        // root reports the description as unchanged.
                        if (!root.getDocumentDescriptionChanged()) {
                            mActionManager.setActionParameter(ActionCode.DOCUMENT_DESCRIPTION, root.getDocumentDescription());
                        }
                        fireInstantiationFinished();
                    });
                }).onException((e, state) -> {
                    // Handled with the executor's previous handler, not the collector installed
                    // above.
                    handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
                    return true;
                }).doFinally(() -> {
                    mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
                    // report the exceptions collected during the instantiation
                    reportExceptions(collector);
                    mReformatRunning = false;
                });
    }

    protected void fireInstantiationFinished() {
        for (ControllerEventListener l : mControllerListeners) {
            l.instantiationFinished();
        }
    }

    /**
     * Returns false when nothing was queued: no document, a run already in progress, or a model
     * preview popup.
     */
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
        setPositionBeforeFormat(getCurrentElement(), getCurrentInstance(),
                mCurrentView != null && mCurrentView.maintainsFocus() ? Integer.MAX_VALUE : this.mCaret.getTextPosition());

        mAsynchExecutor.addPromise(() ->
                formatDocumentQuietlyAsynch()).then(() -> {
            fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
            renderDocument(null, true);
            resolveSpecialCharacters(true);
            initCaret(showCaret);
        });
        return true;
    }

    private void formatDocumentQuietlyAsynch() {
        // set a new custom exception handler which receives all exceptions happening during asynch processing
        ContextExceptionCollector collector = new ContextExceptionCollector();
        ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
        mAsynchExecutor.setCustomExceptionHandler(collector);

        mAsynchExecutor.addPromise(() -> {
            // If the flag is still set from an earlier run, listeners get a finished event for
            // that run before the new start event.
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
                // The old view tree is passed in only while recycling is on. Otherwise null makes
                // the formatter build new views.
                mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, mViewRecycling ? mDocumentView : null, false);
            } finally {
                // The listener's reformat is finished even when formatting throws.
                mFormatterListener.finishReformat();
            }
        }).then(() -> checkFormattingSuccessful(collector)).onException((e, state) -> {
            if (e instanceof FormatterException) {
                handleFormatterException((FormatterException) e, mAsynchExecutor.getPreviousExceptionHandler(), collector);
                return true;
            }
            handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
            return true;
        }).doFinally(() -> {
            // Runs after success or failure, so the handler is always restored and the running
            // flag always released.
            mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
            mReformatRunning = false;
        });
    }

    /**
     * Executes the specified operation
     *
     * @param operation the operation
     */
    protected void executeOperation(Operation operation) {
        this.executeOperation(operation, false);
    }

    protected boolean editorManipulationMetadataUpdate(Operation operation) {
        return false;
    }

    /**
     * Executes the specified operation and optionally tries to format document partially
     *
     * @param operation the operation
     * @param partially should document be formatted partially
     */
    protected void executeOperation(Operation operation, boolean partially) {
        if (operation == null) {
            return;
        }
        // Without a document there is no validation state, so this counts as no earlier errors.
        boolean hasErrors = (mDocument == null ? false : "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE,
                "OK")));

        fireBeforeOperationExecute();

        try {
            beginValidation(operation);
            try {
                TreePosition position;
                // An already executed complex operation is not run again. Its changed elements are
                // passed to the operation contexts, and its after position is used.
                if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isExecuted()) {
                    position = handleExecutedComplexOperation((ComplexOperation) operation);
                } else {
                    if (operation.isExecuted()) {
                        // the operation has been executed already, so only its changed position is taken
                        position = operation.getChangedPosition();
                    } else {
                        position = operation.execute(mDocument);
                    }
                }
                // add the part resolve operation before the instantiation is triggered
                operation = addPartResolveOperation(operation);

                mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, true);
                operationExecuted(operation, position);

                try {
                    if (operation.isInstantiationRequired()) {
                        // Instantiation rebuilds the document, so a partial reformat can no longer
                        // be used.
                        partially = false;
                        reinstantiateDocument(getChangeFromOperation(operation));
                    }
                }  catch(java.lang.Exception e) {
                    // still reformat and finish the operation before rethrowing
                    reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
                    finishOperation(operation, position, true);
                    throw e;
                }

                reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
                finishOperation(operation, position, true);
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                // reformat to reflect the rollback of a complex operation
                if (e.isRollBackEnabled() && (operation instanceof ComplexOperation)) {
                    reformatDocument(false);
                }
            } finally {
                // Always runs, on success, on failure or on a rethrown exception, so no operation
                // stays current and validation is always ended.
                mUndoManager.clearCurrentOperation();
                endValidation(operation);
            }
        } finally {
            // Always paired with fireBeforeOperationExecute, even when an exception escapes.
            fireAfterOperationExecute();
        }
    }

    private TreePosition handleExecutedComplexOperation(ComplexOperation operation) {
        ComplexOperation complexOperation = operation;
        addChangedElementsToOperationContext(complexOperation);
        return complexOperation.getAfterPosition();
    }

    /**
     * Adds the changed elements of the complex operation to all registered operation contexts.
     *
     * @param complexOperation the complex operation
     */
    private void addChangedElementsToOperationContext(ComplexOperation complexOperation) {
        Element[] changedElements = complexOperation.getChangedElements();

        List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
        // No-op when no contexts are registered or nothing changed.
        if (!Utils.isEmpty(contexts) && !Utils.isEmpty(changedElements)) {
            for (OperationContext context : contexts) {
                for (Element element : changedElements) {
                    context.addChangedElement(element);
                }
            }
        }
    }

    private void reformatDocumentAndAddUndo(Operation operation, boolean partially, TreePosition position,
            boolean hadErrors) {
        // Stays false unless a reformat is required and the partial reformat succeeds.
        boolean formattedPartially = false;
        if (operation.isReformatRequired()) {
            formattedPartially = reformatDocument(partially, position);
        }
        if (shouldRevalidate(hadErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                    // After reinstantiating, this second reformat decides whether the result
                    // counts as formatted partially.
                    formattedPartially = reformatDocument(partially, position);
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
        if (operation instanceof DataChangeOperation) {
            if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
                mUndoManager.addUndo(operation, formattedPartially);
            }
            ((DataChangeOperation) operation).setFormattedPartially(formattedPartially);
        } else {
            mUndoManager.addUndo(operation, formattedPartially);
        }
    }

    /**
     * Returns the referenced resources affected by undo; the controller itself has none.
     *
     * @return an empty set
     */
    @Override
    public Set<String> getAffectedRefResources() {
        // A new empty set on each call, so callers may change it.
        Set<String> result = new HashSet<>();

        return result;
    }

    public UndoManager getUndoManager() {
        return mUndoManager;
    }

    /**
     * Reformats the document, optionally trying to reformat only the elements around the current caret position
     *
     * @param partially should we try to update the document partially
     */
    public boolean reformatDocument(boolean partially, TreePosition position) {
        // Returns true only when the partial reformat succeeds. The full-reformat fallback and the
        // plain full reformat both return false.
        if (partially && this.mIsPartialUpdateEnabled) {
            try {
                reformatDocumentPartially(position, false);
                return true;
            } catch (UnsupportedPartialFormattingException ex) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(ex.getMessage());
                }
                // The current operation is marked as not formatted partially, so its undo entry
                // matches the full reformat done below.
                if (mUndoManager.isCurrentOperationSet()) {
                    mUndoManager.setCurrentOperationFormattedPartially(false);
                }
                try {
                    if (partially) {
                        // mark the current paragraph view as toxic so it is not recycled
                        ParView currentPar = ViewFinder.getParentView(getCurrentView(), ParView.class);
                        // The paragraph that failed partial formatting is marked toxic, and
                        // recycling is turned on for this one full reformat. The finally block
                        // always turns recycling off again.
                        if ((currentPar != null) && this.mViewRecyclingEnabled) {
                            ViewPropertiesHandler.setToxic(currentPar);
                            mViewRecycling = true;
                        }
                    }
                    String event = "Reformat " + (mViewRecycling ? " with recycling" : " without recycling");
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
            mEventLogger.logEvent("Controller", eventName, begin ? "begin" : "end");
        }
    }

    protected EventLogger getEventLogger() {
        return null;
    }

    /**
     * Finishes execution of an operation
     *
     * @param operation the operation
     * @param position the position where operation ended
     */
    protected void operationExecuted(Operation operation, TreePosition position) {
        fireOperationExecuted(operation, position);
        // Any pending style change is dropped after every operation. The text selection is cleared
        // when the operation carries none.
        this.mChangeStyleValue = null;
        TextSelection selection = operation.getTextSelection();
        if (selection == null) {
            this.mTextSelectionHandler.clearTextSelection();
        }
    }

    protected void addExecutedOperation(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
        // A null operation is ignored.
        if (original == null) {
            return;
        }
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE,
                "OK"));
        operationExecuted(original, position);
        beginValidation(original);
        Operation operation = addPartResolveOperation(original);
        // Here instantiation runs before the operation becomes current and before any reformat.
        // The reformat runs only when requested.
        if (operation.isInstantiationRequired()) {
            reinstantiateDocument(getChangeFromOperation(operation));
        }
        mUndoManager.setCurrentOperation(operation, false, true);
        if (reformat) {
            reformatDocument(false);
        }
        if (shouldRevalidate(hasErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                    reformatDocument(false);
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
        endValidation(original);
        // The undo entry is added for every operation here, whatever its type or undo/redo flag.
        mUndoManager.addUndo(operation);
        if (finishOperation) {
            finishOperation(operation, position, true);
        }
    }

    /**
     * Associates the pending repeated view index info with the given operation and resets it.
     *
     * @param operation the operation
     */
    private void storeRepeatedViewIndexInfo(Operation operation) {
        // The pending info is moved to the map under this operation and the field is cleared, so
        // the next operation doesn't pick it up. The map relies on Operation's equals and
        // hashCode. Nothing happens when no info is pending.
        if (mResolveOperationRepeatedViewIndexInfo != null) {
            mOperationRepeatedViewIndexInfo.put(operation, mResolveOperationRepeatedViewIndexInfo);
            mResolveOperationRepeatedViewIndexInfo = null;
        }
    }

    /*
     * Perform the following steps:
     * initialize async execution, add part resolve asynch
     * do instantiation (maybe)
     * do reformat asynch
     * update validation state asynch
     * <p>
     * finishOperation is called after the validation state has been updated, if requested
     */
    protected void addExecutedOperationAsynch(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
        // A null operation returns before validation begins, so no endValidation is owed.
        if (original == null) {
            return;
        }
        // The model preview popup never reformats, even when the caller asks for it.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            reformat = false;
        }
        final boolean finalReformat = reformat;
        // Read before the operation is recorded, so the later shouldRevalidate check sees the
        // state from before this change; a missing value counts as "OK".
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        operationExecuted(original, position);
        beginValidation(original);
        Operation operation = addPartResolveOperation(original);
        // When the executor is already running, the new steps join its queue; init and execute run
        // only on an idle executor, so a running chain is never restarted.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        final Operation operationParam = operation;
        mAsynchExecutor.addPromise(() -> {
            if (operationParam.isInstantiationRequired()) {
                reinstantiateDocumentAsynch();
            }
        }).then(() -> {
            // Set as the current operation only after any reinstantiation, and before reformatting
            // and revalidation run.
            mUndoManager.setCurrentOperation(operationParam, false, true);
            mAsynchExecutor.addPromise(() -> {
                if (finalReformat) {
                    reformatDocumentAsynch(false);
                }
            }).then(() -> mAsynchExecutor.addPromise(() -> {
                if (shouldRevalidate(hasErrors)) {
                    boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                    if (validationStateChanged) {
                        // update validation state, and re-instantiate/ reformat document if necessary (i.e. if validation state is used in the document)
                        if (mValidationManager.isValidationStateAccessed()) {
                            // The document reads the validation state, so its data node is
                            // reported as changed to reinstantiate the dependent content, and
                            // reformatting runs only after that.
                            mValidationManager.clear();
                            DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
                            mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
                                    .then(() -> reformatDocumentAsynch(false));
                        } else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                            mUIModificationsValidationStateAccessHandler.update();
                        }
                    }
                }
            }).then(() -> {
                // Recorded for undo only as the last step, after reformatting and revalidation;
                // finishOperation runs only when the caller asked for it.
                endValidation(original);
                mUndoManager.addUndo(operationParam);
                if (finishOperation) {
                    finishOperation(operationParam, position, true);
                }
            }));
        });
        try {
            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        }
    }

    /**
     * Shorthand that passes true for both flags.
     */
    protected void addExecutedOperation(Operation operation, TreePosition position) {
        addExecutedOperation(operation, position, true, true);
    }

    protected void clearUndoManager() {
        mUndoManager.clear();
    }

    protected void clearLastSave() {
        mUndoManager.clearLastSave();
    }

    protected void handleUndo() {
        if (mUndoManager.hasUndo()) {
            executeUndoRedo(mUndoManager.popUndo(), true);
        }
    }

    protected void handleRedo() {
        if (mUndoManager.hasRedo()) {
            executeUndoRedo(mUndoManager.popRedo(), false);
        }
    }


    public boolean isUndoRedoExecuting() {
        return mUndoRedoExecuting;
    }

    /**
     * @return true if the last executed undo/redo operation was an undo operation, false if it was a redo operation
     */
    public boolean isLastExecutedUndo() {
        return mUndoExecutedFlag;
    }

    protected void executeUndoRedo(UndoManager.OperationInfo operationInfo, boolean undo) {
        doExecuteUndoRedo(operationInfo.getOperation(), operationInfo.isFormattedPartially(), undo);
    }

    protected void doExecuteUndoRedo(Operation operation, boolean partially, boolean undo) {
        // Set before the undo or redo runs, so listeners and operations can query
        // isUndoRedoExecuting and isLastExecutedUndo while it runs.
        mUndoRedoExecuting = true;
        mUndoExecutedFlag = undo;
        // Captured before undo or redo changes the document; see shouldRevalidate below.
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        fireBeforeOperationExecute();
        try {
            beginValidation(operation);
            try {
                TreePosition position = undo ? operation.undo(mDocument) : operation.redo(mDocument);
                // Partial formatting applies only if it was recorded for the operation and is
                // enabled on this controller; a redo is marked with true, an undo with false.
                mUndoManager.setCurrentOperation(operation, (partially && mIsPartialUpdateEnabled), !undo);
                operationExecuted(operation, position);
                if (operation.isInstantiationRequired()) {
                    reinstantiateDocument(getChangeFromOperation(operation));
                }

                // add temporary element listeners for undo when no designer context is present
                DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
                // Only an undo gets these listeners.
                if (designerContext == null && undo) {
                    addTempElementCaretListener(operation);
                }

                reformatDocument(partially, position);
                if (shouldRevalidate(hasErrors)) {
                    boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                    if (validationStateChanged) {
                        // update validation state, and re-instantiate/ reformat document if necessary (i.e. if validation state is used in the document)
                        if (mValidationManager.isValidationStateAccessed()) {
                            mValidationManager.clear();
                            DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
                            reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                            reformatDocument(partially, position);
                        } else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                            mUIModificationsValidationStateAccessHandler.update();
                        }
                    }
                }
                // Restored before finishOperation, so the caret fix-up there starts from the
                // restored index.
                restoreRepeatedViewIndex(operation);
                // An undo counts as not executed, a redo as executed.
                finishOperation(operation, position, !undo);
            } catch (OperationFailedException e) {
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
        // A complex operation without its own entry falls back to the entry of its first child; an
        // empty list restores nothing.
        if (info == null && operation instanceof ComplexOperation) {
            List<Operation> operationList = ((ComplexOperation) operation).getOperationList();
            if (operationList.size() > 0) {
                info = mOperationRepeatedViewIndexInfo.get(operationList.get(0));
            }
        }
        if (info != null) {
            info.restore(mCaret);
        }
    }

    private void addTempElementCaretListener(Operation operation) {
        // Recurses into nested complex operations; every leaf must be an AbstractOperation, or the
        // cast below throws ClassCastException.
        if (operation instanceof ComplexOperation) {
            List<Operation> operationList = ((ComplexOperation) operation).getOperationList();
            for (Operation operation2 : operationList) {
                addTempElementCaretListener(operation2);
            }
        } else {
            if (((AbstractOperation) operation).isHasTemporaryElements()) {
                Element span = operation.getPosition().resolve(getDocument());
                // If the position resolves to something other than a span, the first span below it
                // is used instead.
                if (!(span instanceof Span)) {
                    span = ElementFinder.findFirstSpan(span);
                }
                if (span instanceof Span && ((Span) span).isTemporary()) {
                    TemporaryElementHandler temporaryElementHandler = new TemporaryElementHandler(this, (Span) span);
                    addCaretListener(temporaryElementHandler);
                }
            }
        }
    }

    private void handleUndoRedoFailure(Operation operation, OperationFailedException cause, boolean undo) {
        mLogger.warn(cause.getMessage(), cause);
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(cause));

        // drop the failed operation from the undo/redo stack if it was rolled back or partly applied
        if (operation instanceof ComplexOperation && (cause.isRollBackEnabled() || (undo && ((ComplexOperation) operation).checkOperationsExecuted()))) {
            // A full reformat, because the document may be only partly changed.
            reformatDocument(false);
            if (undo) {
                mUndoManager.removeRedo();
            } else {
                mUndoManager.removeUndo();
            }
        }
    }

    void updateDocument() {
        fireDocumentAction(ActionCode.DOCUMENT_UPDATE, getDocumentContent());
    }

    protected void finishOperation(Operation operation, TreePosition position, boolean executed) {
        // Decorators are unwrapped, so the executed state is read from the operation they wrap.
        Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
        if (baseOperation instanceof AbstractOperation && ((AbstractOperation) baseOperation).isExecuted() != executed) {
            // execution state does not match: only restore the caret instead of finishing the operation
            setCaretPosition(mCaret.getPosition(), false);
            checkModelSelected(!(operation instanceof AbstractElement.InsertOperation));
        } else {
            finishOperation(operation, position);
        }
    }

    protected void finishOperation(Operation operation, TreePosition position) {
        // A null operation does nothing and fires no finished event.
        if (operation != null) {
            TextSelection selection = operation.getTextSelection();
            if (TextSelectionHandler.validateTextSelection(selection, mDocument)) {
                // restore the text selection of the operation if it is still valid
                mTextSelectionHandler.handleTextSelection(selection);
            } else if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isMultiselectOperation()) {
                // A multiselect operation with no valid selection leaves the caret where it is and
                // reports no position.
                position = null;
            } else {
                if (position != null) {
                    setCaretPosition(position, false);
                } else {
                    boolean editorContentFocused = isEditorContentFocused();
                    // Only when no view is current and the caret still has a view position, and
                    // either the editor content has focus or an inline field value change is in
                    // progress.
                    if (mCurrentView == null && mCaret.getViewPosition() != null
                            && (editorContentFocused || (operation instanceof FieldValueChangeOperation
                            && ContextRegistry.getInstance().get(AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class) != null))) {
                        ParentedView view = mCaret.getViewPosition().resolveDefaultElement(mDocumentView);
                        if (view instanceof InlineFieldView) {
                            mCurrentView = (ContentView) view;
                            // The caret is moved only when the content is not focused, or when the
                            // editor has focus but the caret is hidden.
                            if (!editorContentFocused || (mFocusHandler.isEditorFocused() && mCaret.isHidden())) {
                                setCaretPosition(mCurrentView, mCaret.getViewPosition().getOffset());
                            }
                        }
                    }
                }
            }
            // Undoing during the model preview returns the caret to where it was before the
            // preview.
            if (mShowingModelPreview && operation instanceof AbstractOperation && ((AbstractOperation) operation).isUndone()) {
                restoreCaretPositionBeforeModelPreview();
            }
            // Inserting a part reference, even nested in a complex operation, passes false here.
            checkModelSelected(!isInsertModelOperation(operation));
            fireOperationFinished(operation, position);
        }
    }

    private boolean isInsertModelOperation(Operation operation) {
        // A complex operation matches if any of its nested operations inserts a PartRef.
        if (operation instanceof ComplexOperation) {
            for (Operation op : ((ComplexOperation) operation).getOperationList()) {
                if (isInsertModelOperation(op)) {
                    return true;
                }
            }
        }
        return operation instanceof AbstractElement.InsertOperation && ((AbstractElement.InsertOperation) operation).getElement() instanceof PartRef;
    }

    public void safePerformAction(ActionCode action, Object data) {
        safePerformAction(action, data, true);
    }

    /**
     * Only OperationFailedException is turned into a logged error dialog; any other exception
     * reaches the caller.
     */
    public void safePerformAction(ActionCode action, Object data, boolean checkActionEnabled) {
        try {
            performAction(action, data, checkActionEnabled);
        } catch (OperationFailedException e) {
            actionPerformanceFailed(action, data, e);
        }
    }

    public void actionPerformanceFailed(Enum action, Object data, OperationFailedException e) {
        // For data "abc" the message reads "Error executing <action> (abc)"; with null data the
        // parenthesised part is left out.
        StringBuilder message = new StringBuilder();
        message.append("Error executing ");
        message.append(action);
        if (data != null) {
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
     * Handles an action which was submitted by the end user which is processed by a
     * performer like a toolbar button or a keyboard shortcut. For this an appropriate
     * operation is created and executed. In case a new operation creates a particular editor action
     * this is fired up to the editor holding the controller.
     * <p>Actions may be checked for their enabled state first (see isActionEnabled).
     * This avoids mistakenly executing actions.</p>
     * Remark: As this method acts more or less as a big switch, it should be splitted into
     * several methods that relates to functional parts.
     * @throws OperationFailedException
     */
    protected void performAction(ActionCode actionCode, Object actionParameter, final boolean triggeredByUI)
                                                      throws OperationFailedException {

        // Only actions triggered from the UI are checked for their enabled state. Programmatic
        // callers pass false and skip the check. A disabled UI action returns before
        // mCurrentAction is set, so nothing has to be cleared.
        if (triggeredByUI && !isActionEnabled(actionCode, actionParameter)) {
            return;
        }

        // The code code and parameter are kept in fields for the length of the switch, so code
        // reached from a handler can ask which action is running. The finally block below resets
        // both to null, so outside this method they are always null.
        mCurrentAction = actionCode;
        mCurrentActionParameter = actionParameter;
        try {
            // Part resolution runs before the switch, so its operation exists before the handler
            // changes the document. It runs only for modifying actions and only while resolving is
            // enabled. Otherwise the field is left as it was.
            if (mActionManager.isModifyingAction(actionCode)) {
                if (isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(actionCode, actionParameter);
                }
            }

            // The actionParameter type depends on the code. Each case casts it to what its handler
            // expects, so a parameter of the wrong type fails with a ClassCastException before the
            // handler runs.
            switch (actionCode) {
            // Begin of Undo/Redo
            case REDO:
                handleRedo();
                break;

            case UNDO:
                handleUndo();
                break;
            // End of Undo/Redo

            case CUT:
                handleCut();
                break;

            case PASTE:
                handlePaste((AbstractClipboardManager.PasteActionParameter)actionParameter);
                break;

            // Begin of TRIGGER_KEY_ACTION
            case GO_TO_DOCUMENT_START:
                goToDocumentStart();
                break;

            case GO_TO_DOCUMENT_END:
                goToDocumentEnd();
                break;

            case GO_TO_NEXT_WORD:
                // booleanValue() unboxes here, so a null parameter throws a NullPointerException.
                // The cases that pass the Boolean object on leave null handling to the callee.
                goToNextWord(((Boolean)actionParameter).booleanValue());
                break;

            case GO_TO_NEXT_PARAGRAPH:
                goToNextParagraph((Boolean)actionParameter);
                break;

            case GO_TO_PREV_CELL:
                goToNextCell((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_EDITABLE:
                goToNextEditable(((Boolean)actionParameter).booleanValue());
                break;

            case GO_TO_NEXT_MODEL:
                goToNextModel((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_REGION:
                goToNextRegion((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_SECTION:
                goToNextSection((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_DIFFERENCE:
                // Difference navigation starts from the caret's view position, not its model
                // position.
                goToNextDifference(mCaret.getViewPosition(), (Boolean)actionParameter);
                break;

            case DELETE_NEXT_WORD:
                deleteNextWord((Boolean)actionParameter);
                break;

            case GO_TO_PAGE:
                // Page navigation is not handled in the controller. It is passed up to the editor
                // unchanged.
                fireEditorAction(ActionCode.GO_TO_PAGE, actionParameter);
                break;

            case SELECT_ENTIRE_DOCUMENT:
                selectEntireDocument();
                break;

            case SELECT_BEGIN_OF_DOCUMENT:
                selectBeginOfDocument();
                break;

            case SELECT_REST_OF_DOCUMENT:
                selectRestOfDocument();
                break;

            case SELECT_NEXT_CHAR:
                selectNextChar((Boolean)actionParameter);
                break;

            case SELECT_BEGIN_OF_LINE:
                selectBeginOfLine();
                break;

            case SELECT_REST_OF_LINE:
                selectRestOfLine();
                break;

            case SELECT_NEXT_LINE:
                selectNextLine((Boolean)actionParameter);
                break;

            case SELECT_NEXT_PARAGRAPH:
                selectNextParagraph((Boolean)actionParameter);
                break;

            case SELECT_NEXT_WORD:
                selectNextWord((Boolean)actionParameter);
                break;

            case ZOOM:
                handleZoom((String) actionParameter);
                break;

            case ZOOM_IN:
                handleZoom(true);
                break;

            case ZOOM_OUT:
                handleZoom(false);
                break;
            // End of TRIGGER_KEY_ACTION

            // Begin of OPEN_DIALOG
            case SHOW_FIND_REPLACE_DIALOG:
                // Only an explicit Boolean.FALSE hides the dialog. A null parameter, Boolean.TRUE
                // or any other value opens it.
                if (Boolean.FALSE.equals(actionParameter)) {
                    hideDialog(DialogCode.FIND_REPLACE);
                }
                else {
                    showDialog(DialogCode.FIND_REPLACE, new FindReplaceControllerCallback(this));
                }
                break;
            // End of OPEN_DIALOG

            case PARTIAL_UPDATE:
                changePartialUpdateMode();
                break;

            case EVENT_PERFORMANCE_LOGGING:
                changeEventLoggingMode();
                break;

            case SWITCH_VIEW_RECYCLING:
                // This only flips the flag. No reformat is started here, so the new value applies
                // from the next time views are built.
                mViewRecyclingEnabled = !mViewRecyclingEnabled;
                break;

            case FORCED_RESOURCES_RELOAD:
                // The provider is reloaded before it is handed to setDocuments again, so the
                // documents are set from the reloaded state.
                DocumentProvider documentProvider = mDocumentSelection.getDocumentProvider();
                documentProvider.reload();
                mLogger.info("DocumentProvider reloaded.");
                setDocuments(documentProvider);
                break;

            // Begin of SEARCH_REPLACE
            case FIND:
                stringFound(actionParameter);
                break;

            case REPLACE:
                replace((Operation)actionParameter);
                break;

            case REPLACE_ALL:
                replaceAll((Operation)actionParameter);
                break;
            // End of SEARCH_REPLACE

            // Begin of Paragraph Style
            case CHANGE_PAR_ALIGN:
                changeStyleProperty(Par.class, null, AlignIndentProperties.ALIGN, (Align)actionParameter);
                break;

            case CHANGE_PAR_FIRST_INDENT:
                changeStyleProperty(Par.class, null, AlignIndentProperties.FIRST_INDENT, (UnitValue)actionParameter, true);
                break;

            case CHANGE_PAR_LEFT_INDENT:
                // A single UnitValue changes only the left indent. The other form is a UnitValue
                // array that goes with the property array {LEFT_INDENT, FIRST_INDENT}, so its
                // entries are expected in that order.
                if (actionParameter instanceof UnitValue) {
                    // The parameter represents the value of the left indent, but not the first indent:
                    changeStyleProperty(Par.class, null, AlignIndentProperties.LEFT_INDENT, (UnitValue)actionParameter, true);
                }
                else {
                    // The parameter represents the value of both the left and first indent:
                    changeStyleProperties(Par.class, new Property[] {AlignIndentProperties.LEFT_INDENT, AlignIndentProperties.FIRST_INDENT},
                            (UnitValue[])actionParameter);
                }
                break;

            case CHANGE_PAR_RIGHT_INDENT:
                changeStyleProperty(Par.class, null, AlignIndentProperties.RIGHT_INDENT, (UnitValue)actionParameter, true);
                break;

            case CHANGE_PAR_INCREASE_INDENT:
            // Increase and decrease carry their direction in the action code, so no parameter is
            // passed.
            case CHANGE_PAR_DECREASE_INDENT:
                changeParStyle(actionCode, null);
                break;

            case CHANGE_PAR_SPACE_BEFORE:
            case CHANGE_PAR_SPACE_AFTER:
                changeParStyle(actionCode, actionParameter);
                break;

            case CHANGE_PAR_LINE_SPACING_VALUE:
                // Line spacing value and line spacing go different ways. The value goes through
                // changeElementStyle on Par, and the spacing itself goes through changeParStyle.
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_LINE_SPACING:
                changeParStyle(actionCode, actionParameter);
                break;

            case CHANGE_KEEP_TOGETHER:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_TOGETHER, (Boolean)actionParameter);
                break;

            case CHANGE_KEEP_WITH_NEXT:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_WITH_NEXT, (Boolean)actionParameter);
                break;

            case CHANGE_KEEP_WITH_PREVIOUS:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_WITH_PREVIOUS, (Boolean)actionParameter);
                break;

            case CHANGE_BREAK_BEFORE:
                changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_BEFORE, (BreakType)actionParameter);
                break;

            case CHANGE_BREAK_AFTER:
                changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_AFTER, (BreakType)actionParameter);
                break;

            case CHANGE_LANGUAGE:
                changeSpanStyle(actionCode, actionParameter, false);
                break;

            case CHANGE_PAR_TABS:
                changeStyleProperty(Par.class, null, AlignIndentProperties.TABS, (Tabs) actionParameter);
                break;

            case CHANGE_PAR_TAB_POSITION:
            case CHANGE_PAR_TAB_TYPE:
            case CHANGE_PAR_TAB_STYLE:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_TAB_ADD:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_TAB_REMOVE:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_NUMBERING_STYLE:
                // Changing the whole numbering style goes through its own method. The per-level
                // cases below all go through changeElementStyle on Numbering, and the action code
                // selects the level property.
                changeNumberingStyle((NumberingStyle) actionParameter);
                break;

                case CHANGE_PAR_NUMBERING_LEVEL_NUMBER:
                    changeNumberingLevel(actionParameter);
                    break;
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL:
            case CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI:
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS:
            case CHANGE_NUMBERING_INDENTS:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR:
                changeElementStyle(Numbering.class, actionCode, actionParameter);
                break;

            case START_NEW_NUMBERING:
                // The new numbering starts at the caret's model position. The Boolean is unboxed,
                // so null throws.
                this.executeOperation(getElementOperator()
                        .startNewNumbering(this.mCaret.getPosition(), ((Boolean)actionParameter).booleanValue()));
                break;
            // End of Paragraph Style

            case DOCUMENT_EMBED_OBJECT:
                embedObject((EmbedObjectActionParameter) actionParameter);
                break;

            // Begin of Elements Style
            case CHANGE_ATTACHMENT_ORIGINAL_PAGE_SIZES:
                changeAttachmentSectionStyle(AttachmentProperties.ORIGINAL_PAGE_SIZES, (Boolean) actionParameter);
                break;

            case CHANGE_IMAGE_STRETCH:
            case CHANGE_ATTACHMENT_STRETCH:
                Stretch stretch = (Stretch) actionParameter;
                // ORIGINAL_SIZE is not written as a STRETCH value. It takes its own path, and
                // every other Stretch value is stored through STRETCH.
                if (stretch == Stretch.ORIGINAL_SIZE) {
                    setImageOriginalSizeProperty();
                }
                else {
                    changeImageStyle( StretchProperties.STRETCH, stretch, false );
                }
                break;

            case CHANGE_IMAGE_WRAP:
                changeImageStyle( ContentWrappingProperties.WRAP_TEXT, (WrapText) actionParameter, false);
                break;

            case CHANGE_IMAGE_SHIFTX:
                changeImageStyle( ContentWrappingProperties.SHIFT_X, (UnitValue) actionParameter, false);
                break;

            case CHANGE_IMAGE_SHIFTY:
                changeImageStyle( ContentWrappingProperties.SHIFT_Y, (UnitValue) actionParameter, false);
                break;

            case CHANGE_IMAGE_WIDTH:
            case CHANGE_ATTACHMENT_WIDTH:
                // Image and attachment cases share handlers, so both element kinds take the same
                // width, height, fill and alignment properties.
                setImageWidthOrHeightProperty(StretchProperties.WIDTH, (UnitValue) actionParameter);
                break;

            case CHANGE_IMAGE_HEIGHT:
            case CHANGE_ATTACHMENT_HEIGHT:
                setImageWidthOrHeightProperty(StretchProperties.HEIGHT, (UnitValue) actionParameter);
                break;

            case CHANGE_IMAGE_FILL_WIDTH:
            case CHANGE_ATTACHMENT_FILL_WIDTH:
                changeImageStyle(StretchProperties.FILL_CONTAINER_WIDTH, (Boolean) actionParameter, false);
                break;

            case CHANGE_IMAGE_FILL_HEIGHT:
            case CHANGE_ATTACHMENT_FILL_HEIGHT:
                changeImageStyle(StretchProperties.FILL_CONTAINER_HEIGHT, (Boolean) actionParameter, false);
                break;

            case CHANGE_IMAGE_HORIZONTAL_ALIGN:
            case CHANGE_ATTACHMENT_HORIZONTAL_ALIGN:
                changeImageStyle(StretchProperties.HORIZONTAL_ALIGNMENT, (AlignmentInParent) actionParameter, false);
                break;

            case CHANGE_IMAGE_VERTICAL_ALIGN:
            case CHANGE_ATTACHMENT_VERTICAL_ALIGN:
                changeImageStyle(StretchProperties.VERTICAL_ALIGNMENT, (AlignmentInParent) actionParameter, false);
                break;

            case CHANGE_IMAGE_PADDING:
                changeImageStyle(BackgroundBorderProperties.PADDING, (Indents) actionParameter, false);
                break;

            case CHANGE_ATTACHMENT_PAGE_RANGE:
                changeAttachmentSectionRange((String) actionParameter);
                break;

            case CHANGE_COLUMN_COUNT:
                changeColumnCount(actionParameter);
                break;

            case CHANGE_COLUMN_WIDTH:
            case CHANGE_COLUMN_GAP:
                changeElementStyle(AbstractContainer.class, actionCode, actionParameter);
                break;

            // End of Elements Style

            // Begin of SIMPLE_STYLE_CHANGE
            case CHANGE_FONT_STYLE:
            case CHANGE_FONT_FAMILY:
                changeSpanStyle(actionCode, actionParameter, true);
                break;

            case INCREASE_FONT_SIZE:
            case DECREASE_FONT_SIZE:
                changeSpanStyle(actionCode, null, true);
                break;

            case CHANGE_FONT_SIZE:
                changeSpanStyle(actionCode, (UnitValue) actionParameter, true);
                break;

            case CHANGE_TEXT_COLOR:
                changeSpanStyle(actionCode, actionParameter, false);
                break;
            // End of SIMPLE_STYLE_CHANGE

            case INSERT_HYPERLINK:
                insertHyperlink(actionParameter);
                break;

            // Begin of Unsorted Actions
            case DOCUMENT_SELECTION:
                changeDocument((Document)actionParameter);
                break;

            case EXPORT_PDF:
                // The export takes empty arrays and null for its leading arguments and uses the
                // default file name. The action parameter must be a String or null.
                documentExport(new String[0], null, getExportDefaultFileName(), (String)actionParameter);
                break;

            case PRINT_OMS:
                printOnServer(new String[0], null, (String)actionParameter);
                break;

            case DOCUMENT_SAVE:
                // Save and autosave share saveDocument and differ only in the flag, so changes
                // made for one save path affect both.
                saveDocument(actionParameter, false);
                break;

            case DOCUMENT_AUTOSAVE:
                saveDocument(actionParameter, true);
                break;

            case DOCUMENT_SAVE_AS:
                // SAVE_AS only opens the dialog. The save itself happens when the dialog's button
                // comes back as DIALOG_BTN_SAVE_AS.
                showDialog(DialogCode.SAVE_AS, actionParameter);
                break;

            case DIALOG_BTN_SAVE_AS:
                saveDocumentAs(actionParameter);
                break;

            case DOCUMENT_DESCRIPTION:
                updateDocumentDescription((String)actionParameter);
                break;

            case SHOW_SPECIAL_CHARACTERS:
                showSpecialCharacters((Boolean)actionParameter);
                break;

            case INSERT_TABLE:
                handleTableInsertion(actionParameter);
                break;

            case INSERT_TABLE_SHOW_DIALOG:
                handleTableInsertionDialog(actionParameter);
                break;

            case INSERT_TABLE_DIALOG_BUTTON:
                handleTableInsertionWithDialog(actionParameter);
                break;

            case CHANGE_TABLE_STYLE:
                changeTableStyle((TableStyle)actionParameter);
                break;

            case CHANGE_TABLE_ADD_HEADER:
                // true selects the header and false selects the footer. The footer call below uses
                // the same method.
                addTableHeaderFooter(true, -1);
                break;

            case CHANGE_TABLE_REMOVE_HF:
                removeTableHeaderFooter((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_TABLE_HEADER:
            // These codes are accepted without a handler of their own. Unlike the default branch,
            // they still reach checkPartResolveOperation.
            case CHANGE_TABLE_FOOTER:
                break;

            case CHANGE_TABLE_HEADER_OCCURRENCE:
            case CHANGE_TABLE_FOOTER_OCCURRENCE:
                changeTableHFIncludeAt((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_TABLE_ADD_FOOTER:
                addTableHeaderFooter(false, -1);
                break;

            case CHANGE_TABLE_ADD_HEADER_ROW:
            case CHANGE_TABLE_ADD_FOOTER_ROW:
                changeTableHeaderFooterRowCount((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_PAR_STYLE:
                changeParStyle((ParStyle)actionParameter);
                break;

            case CHANGE_SPAN_STYLE:
                changeSpanStyle((SpanStyle)actionParameter);
                break;

            case CHANGE_TEXT_STYLE:
                changeTextStyle((ParStyle)actionParameter);
                break;

            case DOCUMENT_CLOSE:
                documentClose(actionParameter);
                break;

            case DOCUMENT_OPEN:
                fireDocumentAction(actionCode, null);
                break;

            case CHANGE_ACCESSIBILITY_ROLE:
                changeParStyle(actionCode, actionParameter);
                break;

            case EXECUTE_SCRIPT:
                // If a script handler is set, it runs the script against the root part instance of
                // the current document. Only without a handler does the controller run the script
                // itself.
                if (this.mActionScriptHandler != null) {
                    this.mActionScriptHandler.executeActionScript(
                            (String) actionParameter,
                            (AbstractPartInstance)getDocument().getRoot().getRootPartInstance(), false);
                }
                else {
                    executeScript((String) actionParameter);
                }
                break;

            case CHANGE_PART_VISIBLE_IF:
                changePartVisibleIf((String) actionParameter);
                break;

            case CHANGE_PART_FOREACH:
                changePartForEach((String) actionParameter);
                break;

            case CHANGE_PART_RESOLVE_LOOP_ON_EDIT:
                changeResolveLoopOnEdit((Boolean)actionParameter);
                break;

            case CHANGE_CELL_BACKGROUND_COLOR:
                changeStyleProperty(Cell.class, null, BackgroundBorderProperties.BACKGROUND_COLOR, (Color)actionParameter, true);
                break;

            case SHOW_ERROR_DIALOG:
                showDialog(DialogCode.ERROR, actionParameter);
                break;
            // End of Unsorted Actions

            // Begin of Insert Actions
            case INSERT_IMAGE:
                handleImage(actionParameter);
                break;

            case INSERT_ATTACHMENT:
                handleAttachment(actionParameter);
                break;

            case INSERT_SYMBOL:
                // INSERT_SYMBOL passes null to start the insertion. The symbol itself comes with
                // DIALOG_BTN_INSERT_SYMBOL, and that case ignores a null parameter.
                handleSymbol(null);
                break;

            case DIALOG_BTN_INSERT_SYMBOL:
                if (actionParameter != null) {
                    handleSymbol(actionParameter);
                }
                break;

            case INSERT_DATA:
                // INSERT_DATA works like INSERT_SYMBOL. null starts it, and DIALOG_BTN_INSERT_DATA
                // supplies the data, ignoring null.
                handleData(null);
                break;

            case INSERT_MODEL_MENU:
                handleInsertModelMenu();
                break;
            case INSERT_MODEL:
                handleModelInsertion(actionParameter);
                break;
            case REMOVE_PREVIEW:
            case REMOVE_FAVOURITE_PREVIEW:
                removePreview(actionParameter);
                break;

            case STORE_FAVOURITE:
                storeFavourite();
                break;
            case INSERT_FAVOURITE:
                handleFavouriteInsertionAsync(actionParameter);
                break;
            case INSERT_FAVOURITE_MENU:
                handleInsertFavouriteMenu();
                break;
            case ORGANIZE_FAVOURITE_MENU:
                handleOrganizeFavouriteMenu();
                break;

            case DIALOG_BTN_INSERT_DATA:
                if (actionParameter != null) {
                    handleData(actionParameter);
                }
                break;

            case INSERT_PAGE_BREAK:
                // Page break, column break and plain paragraph split share handleNewPar. null
                // stands for a split without a break.
                handleNewPar(BreakType.PAGE_FORCED);
                break;

            case INSERT_COLUMN_BREAK:
                handleNewPar(BreakType.COLUMN);
                break;

            case SPLIT_PARAGRAPH:
                handleNewPar(null);
                break;

            case INSERT_TEXT:
            case INSERT_CHARACTER:
                insertCharacter(actionParameter);
                break;

            case INSERT_EMPTY_PARAGRAPH:
                handleEmptyParagraphInsertion(actionParameter);
                break;

            case INSERT_ROW:
                // This is an identity test against the enum constant. Only InsertMode.AFTER
                // inserts after, and any other value, null included, passes false.
                handleTableRowInsertion(InsertMode.AFTER == actionParameter);
                break;

            case REMOVE_ROW:
                handleTableRowsDeletion();
                break;

            case INSERT_COLUMN:
                handleTableColumnInsertion(InsertMode.AFTER == actionParameter);
                break;

            case MOVE_COLUMN_RIGHT:
                handleTableColumnMove(true);
                break;

            case MOVE_COLUMN_LEFT:
                handleTableColumnMove(false);
                break;

            case REMOVE_COLUMN:
                handleTableColumnsDeletion();
                break;

            case JOIN_CELLS:
                handleTableCellsJoin();
                break;

            case SPLIT_CELLS:
                handleTableCellsSplit();
                break;

            case RESIZE_ROW:
                handleTableElementResize(true, (TableElementResizeParameter)actionParameter);
                break;

            case RESIZE_COLUMN:
                handleTableElementResize(false, (TableElementResizeParameter)actionParameter);
                break;

            case DELETE:
                handleDeletion(actionParameter);
                break;

            case DELETE_SELECTION:
                handleSelectionDeletion(actionParameter);
                break;
            // End of Insert Actions

            // Begin of Spell Check Action
            case WORD_CORRECTIONS:
                handleWordCorrection((String ) actionParameter);
                break;

            case CORRECT_MISSPELLED:
                // Spell check corrections reuse the search-and-replace path. The Operation is
                // built by the caller and only passed through here.
                replace((Operation)actionParameter);
                break;

            case CORRECT_ALL_MISSPELLED:
                replaceAll((Operation)actionParameter);
                break;

            case WORD_SPELL_CHECKING:
                disableWordSpellChecking();
                break;

            case IGNORE_MISSPELLED:
                // Both ignore variants take the same path. Any difference in scope comes from the
                // Operation passed in.
                addExecutedOperation((Operation)actionParameter, null);
                break;

            case IGNORE_ALL_MISSPELLED:
                addExecutedOperation((Operation)actionParameter, null);
                break;
            // End of Spell Check Action

            // Begin of Render Action
            case EXECUTE_DATA_PROVISIONING:
                // The preparatory step runs first, then the delayed provisioning of the reformat
                // handler runs.
                runBeforeDataProvisioning();
                mDocumentReformatHandler.executeDelayedDataProvisioning();
                break;

            case REFRESH_ATTACHMENT_FORM_DATA:
                // Stale forms are refreshed before the reformat so the new layout is computed from
                // the refreshed form data.
                this.mFormatterFactory.getAttachmentService().refreshStaleForms();
                this.reformatDocument(true);
                break;

            case EDIT_DATA:
                handleDataEditing(actionParameter);
                break;

            case TOGGLE_RESPONSIVE_PAGE_MODE:
                // The configuration is flipped first, then listeners are told the new mode, then
                // the document is reformatted. The selected state of the action is updated last,
                // so it matches the mode now in the configuration.
                mFormatterConfiguration.setResponsivePageMode(!mFormatterConfiguration.isResponsivePageMode());
                this.fireToggleResponsivePageMode(mFormatterConfiguration.isResponsivePageMode());
                this.reformatDocument(true);
                mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, mFormatterConfiguration.isResponsivePageMode());
                break;

            // End of Render Action

            // Begin of Structure
            case CHANGE_PADDING:
                handleElementIndentsChange(Par.class, BackgroundBorderProperties.PADDING, (Indents) actionParameter);
                break;
            case CHANGE_PADDING_CELL:
                handleElementIndentsChange(Cell.class, BackgroundBorderProperties.PADDING, (Indents) actionParameter);
                break;
            case CHANGE_MARGIN:
                handleElementIndentsChange(Par.class, BackgroundBorderProperties.MARGIN, (Indents) actionParameter);
                break;
            case CHANGE_MARGIN_CELL:
                handleElementIndentsChange(Cell.class, BackgroundBorderProperties.MARGIN, (Indents) actionParameter);
                break;

            case CHANGE_BORDER_SELECTION_CELL:
                handleCellBordersChange((Map) actionParameter);
                break;

            case CHANGE_BORDER_SELECTION_PAR:
                handleParBordersChange((Map) actionParameter);
                break;

            case RESET_BORDERS_AND_INDENTS:
                handleElementsStyleReset((ActionCode) actionParameter);
                break;
            // End of Structure

            // Begin of MODEL
            case MODEL_DELETE:
                handleModelDeletion((AbstractElement)actionParameter);
                break;

            case MODEL_MOVE:
                // The parameter carries both the model element and the direction. isMoveDown()
                // true moves it down.
                ModelSelectionParameter selectionParameter = (ModelSelectionParameter)actionParameter;
                handleModelMove(selectionParameter.getElement(), selectionParameter.isMoveDown());
                break;
            // End of Model

            // Begin of DocumentPart
            case INSERT_DOCUMENT_PART:
                handleDocumentPartInsertion(actionParameter);
                break;
            // End of DocumentPart

            case FOCUS_TOP_APP_BAR:
            // Focus requests are only forwarded to the editor, always with a null parameter.
            case FOCUS_EDITOR:
            case FOCUS_PROPERTY_AREA:
            case FOCUS_LEFT_CONTAINER:
            case FOCUS_GUIDE:
            case FOCUS_NAVIGATOR:
            case FOCUS_DATA:
            case FOCUS_ANNOTATIONS:
                this.fireEditorAction(actionCode, null);
                break;

            case DOCUMENT_PUT_ATTACHMENT:
                putAttachment((PutAttachmentActionParameter) actionParameter);
                break;

            case DOCUMENT_GET_ATTACHMENT_INFO:
                getAttachmentInfo( (AttachmentInfoActionParameter) actionParameter);
                break;

            case DOCUMENT_EXECUTE_DATA_PROVISIONING:
                executeDataProvisioning((ExecuteDataProvisioningActionParameter) actionParameter);
                break;

            case DOCUMENT_EXECUTE_CUSTOM_ACTION:
                executeCustomAction((ExecuteCustomActionParameter) actionParameter);
                break;
                
            case ATTACHMENT_PAGE_SELECTION:
                handleImagePosition((ImageView)actionParameter, false);
                break;

            case CREATE_ANNOTATION:
                handleCreateAnnotation(actionParameter);
                break;

            case CREATE_ANNOTATION_REPLY:
                handleCreateAnnotationReply(actionParameter);
                break;

            case DELETE_ANNOTATION:
                deleteAnnotationMessage((AnnotationMessage)actionParameter);
                break;

            case EDIT_ANNOTATION_MESSAGE:
                handleEditAnnotationMessage(actionParameter);
                break;

            case COMPLETE_ANNOTATION_MESSAGE:
                completeAnnotationMessage((AnnotationMessage)actionParameter);
                break;
            
            case REOPEN_ANNOTATION_MESSAGE:
                reopenAnnotationMessage((AnnotationMessage)actionParameter);
                break;
            
            default:
                // Unhandled codes return here, so checkPartResolveOperation runs only for codes
                // with a case above. The finally block still clears the current action.
                return;
            }

            // This is reached only when a handler returned normally. An exception from a handler
            // goes straight to the finally block without this check.
            this.checkPartResolveOperation();

        }
        finally {
            // These are cleared on every exit path, including the early default return and
            // exceptions, so a later call never sees the previous action.
            this.mCurrentAction = null;
            this.mCurrentActionParameter = null;
        }
    }

    public void handleInsertModelMenu() {
        fireEditorAction(ActionCode.INSERT_MODEL_MENU, null);
    }

    public void handleInsertFavouriteMenu() {
        fireEditorAction(ActionCode.INSERT_FAVOURITE_MENU, null);
    }

    public void handleOrganizeFavouriteMenu() {
        fireEditorAction(ActionCode.ORGANIZE_FAVOURITE_MENU, null);
    }


    private void updateDocumentDescription(String newDescription) {
        Operation op = mDocument.getRoot().setDocumentDescription(newDescription, true);
        executeOperation(op);
    }

    /**
     * Applies one indent change to every selected element of the given type as a single undo step.
     * A null side in the given indents keeps that element's existing value: with existing (10, 5,
     * 10, 5) and given (20, null, null, 0), the result is (20, 5, 10, 0).
     */
    private <E extends ContentElement> void handleElementIndentsChange(Class<E> elementType, Property<Indents, BackgroundBorderPropertyGroup> property,
                                                                      Indents indents) throws OperationFailedException {

        List<E> selection = mTextSelectionHandler.getSelectedElements(elementType);
        TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = ComplexOperation.empty(textSelection, mCaret.getPosition());
        for (E element : selection) {
            Indents existing = (Indents) element.getStyle().getProperty(property);
            complexOperation.addOperation(element.changeStyleProperty(TreePosition.EMPTY, null, property,
                    new Indents(
                            indents.getLeft() != null ? indents.getLeft() : existing.getLeft(),
                            indents.getTop() != null ? indents.getTop() : existing.getTop(),
                            indents.getRight() != null ? indents.getRight() : existing.getRight(),
                            indents.getBottom() != null ? indents.getBottom() : existing.getBottom()
                    )));
        }

        executeOperation(complexOperation);
    }

    private void handleElementsStyleReset(ActionCode contextActionCode) throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        // Only cell and paragraph border resets are handled. Any other action code builds no
        // operation and changes nothing.
        if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_CELL) {
            ComplexOperation cellResetOperation = new ComplexOperation(false,
                    selection,
                    selection);

            // All four borders are mapped to null, so the cell processor removes every border
            // side. EnumMap accepts null values.
            Map<Border, LineStyle> empty = new EnumMap<>(Border.class);
            empty.put(Border.LEFT, null);
            empty.put(Border.TOP, null);
            empty.put(Border.RIGHT, null);
            empty.put(Border.BOTTOM, null);

            CellHandler cellStyleRemover = new CellHandler.CellBorderStyleRemover(cellResetOperation, mCaret.getPosition());
            AdjacentBorderAplicator adjacentCellBorderRemover = new AdjacentCellHandler.AdjacentCellBorderRemover(cellResetOperation, mCaret.getPosition());
            mCellProcessor.process(empty, cellStyleRemover, adjacentCellBorderRemover);
            executeOperation(cellResetOperation);
        } else if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_PAR) {
            ComplexOperation parResetOperation = new ComplexOperation(false,
                    selection,
                    selection);

            List<Par> selectedPars = mTextSelectionHandler.getSelectedPars();
            for (Par par : selectedPars) {
                // The style is cloned so the borders are removed from a copy. The paragraph's own
                // style is replaced only through the recorded operation, which keeps the change
                // undoable.
                ParStyle clone = (ParStyle) par.getStyle().clone();
                ParStyle cleared = CellProcessor.removeBorderProperties(clone);
                parResetOperation.addOperation(par.changeStyle(mCaret.getPosition(), cleared));
            }
            executeOperation(parResetOperation);
        }
    }

    private void handleCellBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException {
        // A null border model means nothing was chosen, so no operation is created or executed.
        if (borderModel == null) {
            return;
        }
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);
        CellBorderAplicator cellBorderAplicator = new CellBorderAplicator(complexOperation, mCaret.getPosition());
        AdjacentBorderAplicator adjacentHandler = new AdjacentBorderAplicator(complexOperation, mCaret.getPosition());
        mCellProcessor.process(borderModel, cellBorderAplicator, adjacentHandler);
        executeOperation(complexOperation);
    }

    private void handleParBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException {
        if (borderModel == null) {
            return;
        }
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);
        mParProcessor.applyBorderModel(borderModel, complexOperation, mCaret.getPosition());
        executeOperation(complexOperation);
    }

    /**
     * Parts are resolved only in the end-user editor. With no editor, resolving is off.
     */
    protected boolean isResolvingEnabled() {
        return mEditor != null && mEditor.isEndUserEditor();
    }

    /**
     * For replace-all and correct-all-misspelled, the data is the replace operation itself. Each
     * of its sub-operations is resolved at its own position and selection rather than at the
     * caret. If any one of them needs instantiation, the combined result is marked to instantiate.
     */
    private Operation resolveParts(ActionCode code, Object data) throws OperationFailedException {
        if (code == ActionCode.REPLACE_ALL || code == ActionCode.CORRECT_ALL_MISSPELLED) {
            Operation replaceAll = (Operation) data;
            ComplexOperation result = new ComplexOperation(false);
            result.execute(null);
            if (replaceAll instanceof ComplexOperation) {
                for (Operation o : ((ComplexOperation) replaceAll).getOperationList()) {
                    Operation singleResolve = resolveParts(code, o.getPosition(), o.getTextSelection(), true);
                    if (singleResolve != null && singleResolve.isInstantiationRequired()) {
                        result.setInstantiate(true);
                    }
                    result.addOperation(singleResolve);
                }
                return result.unwind();
            } else {
                return resolveParts(code, replaceAll.getPosition(), replaceAll.getTextSelection(), true);
            }
        } else {
            return resolveParts(code, mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), true);
        }
    }

    /*
     * invokes resolver
     */
    private Operation resolveParts(ActionCode code, TreePosition position, TextSelection selection,
                                           boolean resolveForEach) throws OperationFailedException {
        // Resizing a column never resolves parts.
        if (code == ActionCode.RESIZE_COLUMN) {
            return null;
        } else {
            // The table is resolved only when a column is inserted or removed inside a table cell.
            boolean resolveTable = (code == ActionCode.INSERT_COLUMN || code == ActionCode.REMOVE_COLUMN)
                    && ElementFinder.getParentCell(position.resolve(mDocument)) != null;
            AbstractPartInstance instance = getCurrentInstance();
            ResolveOperator operator = new ResolveOperator();
            // The caret position and repeated view index are captured before resolving. The
            // position is stored as the operation's "before", so that checkPartResolveOperation
            // can put the caret back after undoing the resolve.
            RepeatedViewIndexInfo info = RepeatedViewIndexInfo.save(instance, mCaret);
            TreePosition positionBefore = mCaret.getPosition();
            ComplexOperation operation = operator.resolve(mDocument, mCaret.getPosition(), position, selection,
                    resolveTable, resolveForEach, instance);
            if (operation != null) {
                operation.setBefore(positionBefore);
                updateTreePositions(mTextSelectionHandler.getTextSelection(), mCaret.getPosition(), info, operation);
            }
            return operation == null ? null : operation.unwind();
        }
    }

    /**
     * Merges a pending part resolve with the next operation, so that one undo reverts both. The
     * pending resolve is cleared only when the merge happens. A null or non-AbstractOperation
     * leaves it pending. A changed extension in the main operation forces instantiation.
     */
    private Operation addPartResolveOperation(Operation operation) {
        if (mPartResolveOperation != null) {
            if (operation != null && operation instanceof AbstractOperation) {
                AbstractOperation mainOperation = ((AbstractOperation) operation);
                ComplexOperation result = ComplexOperation.wrap((AbstractOperation) mPartResolveOperation, mainOperation);
                storeRepeatedViewIndexInfo(result);
                mPartResolveOperation = null;
                if (!result.isInstantiationRequired() && mainOperation.isExtensionChanged()) {
                    result.setInstantiate(true);
                }
                return result;
            }
        }
        return operation;
    }

    /**
     * Reverts a pending part resolve that was not followed by an edit. Without a selection, the
     * caret returns to the operation's position. With a selection, the caret returns to the
     * position recorded before resolving, when one exists.
     */
    private void checkPartResolveOperation() throws OperationFailedException {
        if (mPartResolveOperation != null) {
            mPartResolveOperation.undo(mDocument);
            TextSelection selection = mPartResolveOperation.getTextSelection();
            if (selection == null) {
                TreePosition position1 = mPartResolveOperation.getPosition();
                if (position1 != null) {
                    mCaret.setPosition(position1);
                }
            } else {
                mTextSelectionHandler.setTextSelection(selection);
                if (mPartResolveOperation instanceof ComplexOperation && ((ComplexOperation) mPartResolveOperation).getBefore() != null) {
                    mCaret.setPosition(((ComplexOperation) mPartResolveOperation).getBefore());
                }
            }
            mResolveOperationRepeatedViewIndexInfo = null;
            mPartResolveOperation = null;
        }
    }

    /**
     * A placeholder data-change operation. It can't be undone or redone, and its undo and redo
     * leave the DOM unchanged and return no position.
     */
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

    /**
     * Keeps the caret's repeated view index relative to the index of its part instance. This way
     * it still points at the same view after instances shift. Example: caret index 5 and instance
     * index 2 give offset 3. If the instance moves to index 4, the restored index is 7.
     */
    private static class RepeatedViewIndexInfo {
        private final AbstractPartInstance mInstance;
        private final int mRepeatedViewIndexOffset;

        private RepeatedViewIndexInfo(AbstractPartInstance instance, int repeatedViewIndexOffset) {
            mInstance = instance;
            mRepeatedViewIndexOffset = repeatedViewIndexOffset;
        }

        /**
         * Returns 0 when the instance has no part or the part has no instance index. indexOf gives
         * -1 for an instance missing from the list.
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
            // store the repeated view index relative to the instance's index
            int offset = caret.getRepeatedViewIndex() - instanceIndex(instance);
            return new RepeatedViewIndexInfo(instance, offset);
        }

        void restore(Caret caret) {
            caret.setRepeatedViewIndex(instanceIndex(mInstance) + mRepeatedViewIndexOffset);
        }
    }

    /**
     * The selection argument is replaced by the selection the operation produced. The repeated
     * view index is restored only after the caret gets its new position, so it applies to that
     * position.
     */
    private void updateTreePositions(TextSelection selection, TreePosition position, RepeatedViewIndexInfo info, ComplexOperation operation) {
        selection = operation.getTextSelection();
        getTextSelectionHandler().setTextSelection(selection);
        if (selection != null) {
            selection.setSelectedCells(ElementFinder.findSelectedCells(selection, mDocument));
        }
        mCaret.setPosition(operation.getAfterPosition());
        info.restore(mCaret);
        mResolveOperationRepeatedViewIndexInfo = info;
    }

    private void changePartVisibleIf(String visibleIf) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setVisibleIf(visibleIf);
            executeOperation(operation);
        }
    }

    private void changePartForEach(String forEach) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setForEach(forEach);
            executeOperation(operation);
        }
    }

    private void changeResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setResolveLoopOnEdit(resolveLoopOnEdit);
            executeOperation(operation);
        }
    }


    /**
     * Each close request runs at most one pending run-on-close action link, in queue order. The
     * queue is built on the first close and rebuilt when the close dialog was cancelled, so the
     * links start over. The document is closed only once the queue is empty. It closes directly
     * when forced or unmodified; otherwise the save dialog is shown.
     */
    protected void documentClose(Object data) {
        GuideContributionInstance onCloseActionLink = null;
        if (mUIContributionManager != null) {
            if (mOnCloseActionLinkQueue == null || mUIContributionManager.isActionLinkCloseDialogCanceled()) {
                mOnCloseActionLinkQueue = new LinkedList<>(mUIContributionManager.getRunOnCloseActionLinkQueue());
                mUIContributionManager.setActionLinkCloseDialogCanceled(false);
            }
            onCloseActionLink = mOnCloseActionLinkQueue.poll();
        }
        if (onCloseActionLink != null) {
            mLogger.info("Executing runOnClose Action link: " + onCloseActionLink.getContribution().getTitle());
            mUIContributionManager.executeActionLink(onCloseActionLink, true);
        } else {
            boolean forced = CloseDocumentParameter.resolveForcedClose(data);
            if (forced || !isDocumentModified()) {
                fireDocumentAction(ActionCode.DOCUMENT_CLOSE, data);
            } else if (isDocumentModified()) {
                onUnsavedChangesClose(data);
            }
        }
    }

    protected void onUnsavedChangesClose(Object data) {
        showDialog(DialogCode.SAVE, data);
    }

    /**
     * The EMPTY parameter is compared by identity and only marks the document as saved. A null
     * parameter is built from the current content. Any parameter that is not a
     * SaveDocumentActionParameter is cast to Throwable and shown as an error.
     */
    protected void saveDocument(Object parameter, boolean autosave) {
        if (parameter == SaveDocumentActionParameter.EMPTY) {
            onDocumentSaved();
        } else {
            if (parameter == null) {
                parameter = new SaveDocumentActionParameter(getDocumentContent());
                if (!mDocument.getRoot().getDocumentDescriptionChanged()) {
                    // document description may not be changed manually!
                    updateDocumentDescription(mDocument.getRoot().getDocumentDescription());
                }
                ((SaveDocumentActionParameter) parameter).setAutosave(autosave);
                ((SaveDocumentActionParameter) parameter).setAllowSaveAnywayInConflict(mAllowSaveAnywayInConflict);
            }
            if (parameter instanceof SaveDocumentActionParameter) {
                if (((SaveDocumentActionParameter) parameter).getContent() == null) {
                    ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
                }
                updateMetadata();
                // Validation after re-attaching the editor UI is turned off before the save is
                // fired.
                setRunValidationAfterAttachInEditorUI(false);
                fireDocumentAction(ActionCode.DOCUMENT_SAVE, parameter);
            } else {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
            }
        }
    }

    public void setRunValidationAfterAttachInEditorUI(boolean validateDocumentAfterSave) {
        mRunValidationAfterAttachInEditorUI = validateDocumentAfterSave;
    }

    public boolean isRunValidationAfterAttachInEditorUI() {
        return mRunValidationAfterAttachInEditorUI;
    }

    /**
     * Clears the modified state in the undo manager and marks the document as no longer new.
     */
    protected void onDocumentSaved() {
        mUndoManager.markSaved();
        mDocumentNew = false;
    }

    public String getDocumentContent() {
        return ToStringHelper.toXMLString(mDocument.getRoot());
    }

    protected void saveDocumentAs(Object parameter) throws OperationFailedException {
        if (parameter instanceof SaveDocumentActionParameter) {
            if (((SaveDocumentActionParameter) parameter).getContent() == null) {
                ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
            }
            SaveDocumentActionParameter param = (SaveDocumentActionParameter) parameter;
            // Without a required confirmation, the save is treated as explicit and may replace an
            // existing document.
            if (!param.isConfirmRequired()) {
                param.setExplicitSave(true);
            }
            if (param.isExplicitSave()) {
                param.setReplaceAllowed(true);
                fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
            } else if (param.isConfirmRequired()) {
                fireDocumentAction(ActionCode.EXIST_DOCUMENT, parameter);
            } else {
                updateMetadata();
                if (Utils.isEmpty(param.getContent())) {
                    param.setContent(getDocumentContent());
                }
                fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
            }
        } else {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
        }
    }

    private void updateMetadata() {
        if (mValidationManager != null) {
            mValidationManager.updateValidationState(mDocument.getRoot());
        }
    }

    private void changeColumnCount(Object data) throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();

        // The after-execute event is fired in finally, so it pairs with the before event even when
        // an exception is thrown.
        fireBeforeOperationExecute();
        try {
            // True both when there is no selection and when the selection is a table selection.
            boolean hasSelection = (selection == null || selection.isTableSelection(mDocument));
            boolean inPart = false;
            if (hasSelection) {
                // handles selection inside part
                AbstractContainer parentContainer = ElementFinder.getParentContainer(getCurrentSpan());
                boolean inParentTreeOf = new TreePosition(parentContainer).isInParentTreeOf(new TreePosition(mCurrentPart));
                // When the caret's container lies above the current container part, the selection
                // is widened to the whole part: from the first span to the end of the last span.
                // The split path is then taken instead of a plain style change.
                if (inParentTreeOf && (Object) mCurrentPart instanceof ContainerPart) {
                    inPart = true;
                    TreePosition startPosition = new TreePosition(ElementFinder.findFirstSpan(mCurrentPart));
                    Span findLastSpan = ElementFinder.findLastSpan(mCurrentPart);
                    TreePosition endPosition = new TreePosition(findLastSpan, findLastSpan.length(getCurrentInstance()));
                    selection = new TextSelection(startPosition, endPosition, true, getCurrentInstance(), getCurrentInstance());
                    hasSelection = false;
                }
            }
            if (hasSelection) {
                changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
            } else {
                List<AbstractContainer> containers = mTextSelectionHandler.getSelectedContainers();
                ComplexOperation operation = getElementOperator().splitContainer(selection, containers);
                // A null result means the selection did not need splitting, so a plain style
                // change is enough.
                if (operation == null) {
                    changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data); // do simple change style
                } else {
                    for (AbstractContainer container : containers) {
                        Operation op = container.getStyleChangeOperation(mCaret.getPosition(), getElementStyleChangeValue(ActionCode.CHANGE_COLUMN_COUNT, container, data));
                        if (op != null) {
                            // Each style change is executed at once and appended. The combined
                            // operation is then registered as already executed.
                            op.execute(mDocument);
                            operation.addOperation(op);
                        }
                    }

                    addExecutedOperation(operation, null);

                    // After widening the selection to the whole part, the caret goes to the start
                    // of the resulting selection.
                    if (inPart) {
                        TreePosition startPosition = operation.getTextSelection().getStartPosition();
                        setCaretPosition(startPosition, false);
                    }
                }
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

  private <T, X extends PropertyGroup, E extends ContentElement> void changeElementStyle(Class<E> elementClass, ActionCode actionCode,
                                                                                        Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    // The current selection is used as both the before and after selection of the composite.
    ComplexOperation operation = new ComplexOperation(false, selection, selection);

    List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);
    for (E element : elements)
      operation.addOperation(element.getStyleChangeOperation(mCaret.getPosition(), getElementStyleChangeValue(actionCode, element, data)));

    // With a selection, the composite built with that selection is executed whole. Without one, it
    // is passed through unwind() first.
    executeOperation(selection == null ? operation.unwind() : operation);
  }

  private <E extends ContentElement> PropertyValues getElementStyleChangeValue(ActionCode action, E element, Object data)
  {
    StyleChangeAction styleAction;

    switch (action)
    {
      case CHANGE_PAR_LINE_SPACING_VALUE:
        Font selectionFont = mTextSelectionHandler.getSelectionFont();
        // Falls back to 12000 when the selection has no font.
        styleAction = new LineSpacingStyleChange((Par)element, (UnitValue)data, selectionFont == null ? 12000 : selectionFont.getSize());
        break;
      case CHANGE_PAR_TAB_POSITION:
      {
        List<ParView> views = (List<ParView>)getElementViews(element);
        // The tab position depends on the width of the first view, so a paragraph without a view
        // is left unchanged.
        if (Utils.isEmpty(views))
          return PropertyValues.NO_CHANGE;
        styleAction = new TabStyleChange((Par)element, (GridActionParameter)data, views.get(0).getSize().getX());
        break;
      }
      case CHANGE_PAR_TAB_TYPE:
      case CHANGE_PAR_TAB_STYLE:
        // -1 is passed in place of a view width, so type and style changes also work for a
        // paragraph that has no view.
        styleAction = new TabStyleChange((Par)element, (GridActionParameter)data, -1);
        break;
      case CHANGE_PAR_TAB_ADD:
      {
        List<ParView> views = (List<ParView>)getElementViews(element);
        // The new tab also needs the width of the first view. Without one the paragraph is left
        // unchanged.
        if (Utils.isEmpty(views))
          return PropertyValues.NO_CHANGE;
        styleAction = new TabsStyleChange((Par)element, (Tab)data, views.get(0).getSize().getX());
        break;
      }
      case CHANGE_PAR_TAB_REMOVE:
        // Unboxing the data means a null tab index throws a NullPointerException.
        styleAction = new TabsStyleChange((Par)element, (int)data);
        break;
      case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;
        if (data == NumberingType.IMAGE && isEndUserEditor())
        {
          // image numbering symbols are not applied in the end-user editor; only the actions are refreshed
          mActionManager.updateNumberingActions(span.getParentContentElement());
          return PropertyValues.NO_CHANGE;
        }
        Par par = span.getParentContentElement();
        // The level comes from the paragraph of the current span, not from the element, so every
        // selected numbering gets the level of the caret's paragraph changed.
        styleAction = new NumberingLevelSymbolStyleChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), data);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        styleAction = new NumberingLevelImageStyleChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), (String)data);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
      case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
      case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        styleAction = new NumberingLevelIndentsStyleChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), (UnitValue)data, action);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        styleAction = new NumberingLevelPatternStyleChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), (Boolean)data);
        break;
      }
      case CHANGE_NUMBERING_INDENTS:
        styleAction = new NumberingIndentsChange(((Numbering)element).getStyle().getLevels(), (Boolean)data);
        break;
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        styleAction = new NumberingLevelFontFamilyChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), new FontFamily((String)data));
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();

        UnitValue value = (UnitValue)data;
        // The size is normalized before it goes into the numbering level.
        FontSize newValue = FontSize.getNormalizedSize(value);

        par = span.getParentContentElement();
        styleAction = new NumberingLevelFontSizeChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), newValue);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        // The current span's own font style is passed as the default for the numbering level.
        FontStyleValue defaultFontStyle = getCurrentSpan().getStyle().getFontStyle();
        styleAction = new NumberingLevelFontStyleChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), (FontStyle)data, defaultFontStyle);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = span.getParentContentElement();
        styleAction = new NumberingLevelTextColorChange(((Numbering)element).getStyle().getLevels(), par.getNumberingRef().getLevel(), (Color)data);
        break;
      }
      case CHANGE_COLUMN_COUNT:
        styleAction = new ColumnsDefinitionStyleChange((AbstractSectionContainer)element, (Integer)data);
        break;
      case CHANGE_COLUMN_WIDTH:
      case CHANGE_COLUMN_GAP:
        styleAction = new ColumnDefinitionStyleChange((Container)element, (GridActionParameter)data);
        break;
      // Action codes not listed here leave the element unchanged.
      default:
        styleAction = null;
        break;
    }

    if (styleAction == null)
      return PropertyValues.NO_CHANGE;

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
    // default implementation
    return true;
  }

  protected void showExecuteProvisioningButton(boolean show)
  {
    // The provisioning action is shown and enabled together, so it is never visible while
    // disabled, or the reverse.
    mActionManager.setActionVisibleState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
    mActionManager.setActionEnabledState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
  }

  public void showProperties(Boolean shown)
  {
    // A null flag counts as hidden.
    boolean value = shown == null ? false : shown.booleanValue();
    firePropertiesShown(value);
  }

  private void changeTableStyle(TableStyle data)
  {
    TreePosition caretPosition = mCaret.getPosition();
    Element element = caretPosition.resolve(getDocument());
    Table table = ElementFinder.getParentElement(element, Table.class);
    if (table != null)
    {
      if (data != null)
      {
        String currentName = table.getStyle().getParentName();
        // Choosing the style the table already references clears the reference, so the same action
        // toggles the style on and off.
        if (currentName != null && currentName.equals(data.getName()))
          data = null;
      }
      Operation op = table.getStyle().changeReferencedStyle(new TreePosition(table),
        caretPosition, mTextSelectionHandler.getTextSelection(), data, true);
      executeOperation(op);
    }
  }

  private void changeTableHFIncludeAt(TableHeaderFooterDefinition data)
  {
    // The table is taken from the header/footer's parent, not from the caret position.
    Operation operation = ((Table)data.getHeaderFooter().getParent()).includeAt(mCaret.getPosition(), data);
    executeOperation(operation);
  }

  private void addTableHeaderFooter(boolean isHeader, int newElementIndex) throws OperationFailedException
  {
    // The caret must be inside a table. Otherwise table is null and the overload throws a
    // NullPointerException.
    Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
    addTableHeaderFooter(isHeader, table, newElementIndex);
  }

  protected void addTableHeaderFooter(boolean isHeader, Table table, int newElementIndex) throws OperationFailedException
  {
    Operation operation = isHeader ? table.insertHeader(mCaret.getPosition(), newElementIndex, getCurrentInstance()) :
      table.insertFooter(mCaret.getPosition(), newElementIndex, getCurrentInstance());
    executeOperation(operation);
  }

  private void removeTableHeaderFooter(TableHeaderFooterDefinition headerFooter) throws OperationFailedException
  {
    Table table = (Table)headerFooter.getHeaderFooter().getParent();
    Operation operation = table.removeTableElement(mCaret.getPosition(), headerFooter.getHeaderFooter(), getCurrentInstance());
    executeOperation(operation);
  }

  private void changeTableHeaderFooterRowCount(TableHeaderFooterDefinition data)
  {
    // The caret must be inside a table. Only OperationFailedException is caught, and it is logged
    // rather than rethrown.
    Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
    try
    {
      Operation operation = table.changeHeaderFooterRowCount(data.getHeaderFooter(), data.getRowsNumber(), getCurrentInstance());
      executeOperation(operation);
    }
    catch (OperationFailedException e)
    {
      mLogger.warn(e.getMessage(), e);
    }
  }

  private void changeParStyle(ParStyle data)
  {
    List<Par> elements = mTextSelectionHandler.getSelectedElements(Par.class);
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    // The "none" entry is matched by identity and becomes null, which clears the paragraph's style
    // reference.
    ParStyle value = (data == ActionStateManager.PAR_STYLE_NONE) ? null : data;
    for (Par p : elements)
    {
      operation.addOperation((p.getStyle().changeReferencedStyle(new TreePosition(p),
        mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), value, true)));
    }
    // The composite is always unwound here, whether or not there is a selection.
    executeOperation(operation.unwind());
  }

  private SpanStyle.Builder getSpanStyleBuilderFromCurrentPosition()
  {
    SpanStyle.Builder builder = SpanStyle.builder();
    Span currentSpan = getCurrentSpan();
    // Without a current span, the builder starts from an empty style.
    if (currentSpan != null)
      builder.getBuiltInstance().copyProperties(currentSpan.getStyle());
    return builder;
  }

  private void changeSpanStyle(SpanStyle styles) throws OperationFailedException
  {
    if (mTextSelectionHandler.isSelected())
    {
      changeSpanStyleOnSelection(styles);
    }
    else
    {
      showCaret(true);
      // Without a selection the style is not applied to text. It is kept as a pending builder,
      // seeded once from the current span's style, and later calls only replace its parent name.
      if (mChangeStyleValue == null)
        mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
      mChangeStyleValue.setParentName(styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles.getName());
    }
  }

  private void changeTextStyle(ParStyle style) throws OperationFailedException
  {
    // Matched by identity: "none" clears both the paragraph style and the span style.
    if (ActionStateManager.StyleNoneUIPropertyValue.PAR_STYLE_NONE_VALUE.getPropertyValue() == style)
    {
      changeParStyle(style);
      changeSpanStyle((SpanStyle)ActionStateManager.StyleNoneUIPropertyValue.SPAN_STYLE_NONE_VALUE.getPropertyValue());
    }
    else if (Utils.isEmpty(style.getName()))
    {
      // A style without a name is applied through its first child span style. If it has no
      // children, nothing changes.
      Iterable it = style.getChildElementsStyles();
      if (it.iterator().hasNext())
      {
        SpanStyle spanStyle = (SpanStyle)it.iterator().next();
        changeSpanStyle(spanStyle);
      }
    }
    else
    {
      changeParStyle(style);
    }
  }

  private void changeSpanStyleOnSelection(SpanStyle styles) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();

    ComplexOperation operation = null;

    // The before and after events are always paired, because the after event is fired in finally
    // even when an exception is thrown.
    fireBeforeOperationExecute();
    try
    {
      if (selection.isTableSelection(mDocument))
      {
        // we do not semantically change the structure of the document, but nevertheless
        // an operation is created to be able to undo the style change
        operation = new ComplexOperation(false, selection, selection);
        operation.execute(mDocument);
      }
      else
      {
        operation = getElementOperator().splitText(selection);
      }

      // The split can change the span boundaries, so the selection is taken from the operation
      // rather than the original one.
      selection = operation.getTextSelection();

      List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
      // If no spans are selected, any text split is reverted and nothing is added to the undo
      // history.
      if (spanList.isEmpty())
      {
        // no spans selected: revert the text split, if any
        if (!operation.isEmpty())
        {
          operation.undo(mDocument);
          // reformat after the undo
          reformatDocument(true, false);
        }
      }
      else
      {
        // The "none" style is matched by identity and becomes null to clear the span's style
        // reference.
        SpanStyle value = styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles;
        for (Span s : spanList)
        {
          // Spans whose style needs no change return null and are skipped.
          Operation subOperation = s.getStyle().changeReferencedStyle(s, value, true);
          if (subOperation != null)
          {
            subOperation.execute(mDocument);
            operation.addOperation(subOperation);
          }
        }
        // Each sub-operation has already run, so the composite is recorded as executed instead of
        // being run again.
        addExecutedOperation(operation, null);
      }
    }
    catch (OperationFailedException e)
    {
      // On failure, the steps already applied (split plus sub-operations) are undone before the
      // exception is rethrown, so the document is left as it was.
      if (operation != null)
        operation.undo(mDocument);
      throw e;
    }
    finally
    {
      fireAfterOperationExecute();
    }
  }

  private void changeNumberingStyle(NumberingStyle style)
  {
    List<Par> pars = mTextSelectionHandler.getSelectedPars();
    Operation operation = getElementOperator().changeNumberingStyle(style, pars, mTextSelectionHandler.getTextSelection(), mCaret.getPosition());
  	executeOperation(operation);
  }

  private void changeNumberingLevel(Object data)
  {
    List<Par> pars = mTextSelectionHandler.getSelectedPars();
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    if (data instanceof Boolean)
    {
      // TRUE raises the level and FALSE lowers it. Any other data type leaves the composite empty
      // before it is executed.
      pars.forEach(par -> operation.addOperation(Boolean.TRUE.equals(data) ? par.increaseNumberingRefLevel() : par.decreaseNumberingRefLevel()));
    }
    else if (data instanceof Integer)
    {
      // An Integer sets an absolute level on every selected paragraph.
      pars.forEach(par -> operation.addOperation(par.changeNumberingRefLevel((Integer)data)));
    }
    executeOperation(operation.unwind());
  }

  private void handleTableInsertion(Object data) throws OperationFailedException
  {
    // Without data, the insertion tool is given a parameter built from the caret span, the current
    // view and the font metrics. With data, the table is inserted from the tool's model.
    if (data == null)
    {
      checkPartResolveOperation();

      TableInsertionToolController.TableInsertParameter parameter = new TableInsertionToolController.TableInsertParameter(getCurrentSpan(),
                                                                                                                          mCurrentView,
                                                                                                                          mFormatterFactory.getFontMetricsManager());
      mActionManager.setActionParameter(ActionCode.INSERT_TABLE, parameter);
    }
    else
    {
      insertTable((TableInsertionToolController.Model)data);
    }
  }


    /**
     * Starts handling of table insertion by using dialog.
     */
    public void handleTableInsertionDialog(Object data) throws OperationFailedException {
        checkPartResolveOperation();

        // Get max number of columns depending on current position
        ContainerElement container = ElementFinder.getParentContainerElement(mCaret.getPosition().resolve(mDocument));
        // Default maximum used when the caret has no container or container view, or when the
        // calculation throws.
        int columnCount = 20;
        try {
            // Get view of cursor position and calculate column size
            ParentedView parentedView = mCaret.getViewPosition().resolve(mDocumentView);
            ContainerView containerView = ViewFinder.getParentView(parentedView, ContainerView.class);
            if (container != null && containerView != null) {
                columnCount = TableInsertionToolController.columnCount(container, containerView, mFormatterFactory.getFontMetricsManager());
            }
        } catch (RuntimeException e) {
            // Fallback to default value
        }

        // A caller-supplied parameter is reused so its other settings survive; only the maximum
        // column count is overwritten.
        if (data != null && data instanceof InsertTableDialogParameter) {
            ((InsertTableDialogParameter) data).setMaxColumnCount(columnCount);
        } else {
            data = new InsertTableDialogParameter(columnCount);
        }
        showDialog(DialogCode.INSERT_TABLE, data);
    }

    private void handleTableInsertionWithDialog(Object data) throws OperationFailedException {
        if (data != null && data instanceof InsertTableDialogResult) {
            insertTable((InsertTableDialogResult) data);
        }
    }

    /**
     * Inserts table in editor after value is choose by ui.
     */
    public void insertTable(final InsertTableDialogResult data) {
        // use predefined position if specified
        TreePosition position = data.getTargetPosition() != null ? data.getTargetPosition() : getCaret().getPosition();
        InsertTableDialogResult result = data;
        Operation op = insertTable(result.getRowsNumber(), result.getColsNumber(), result.getHeadersNumber(), result.getFootersNumber(), position, data.isWithoutBorders(), data.isWithoutPadding());
        executeOperation(op);
    }

    /**
     * Table from the insertion tool: no header or footer rows, inserted at the caret. Afterwards
     * the properties dialog of the new table is opened.
     */
    private void insertTable(TableInsertionToolController.Model model) {
        TreePosition position = getCaret().getPosition();
        Operation op = insertTable(model.getSelectedRows(), model.getSelectedCols(), 0, 0, position, false, false);
        executeOperation(op);
        //Open properties dialog of currently created table
        showProperties(true);
    }

    /**
     * Inserts table in editor after value is choose by ui.
     */
    protected void insertTable(int rows, int cols, int headers, int footers, Operation deleteOperation) throws OperationFailedException {
        // Zero rows or zero columns is rejected before any selection is touched.
        if (rows == 0 || cols == 0) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
        } else {
            ComplexOperation operation = new ComplexOperation(false);
            Operation insertOperation;

            TreePosition start = mCaret.getPosition();

            AbstractPartInstance currentInstance = getCurrentInstance();

            TextSelection selection = mTextSelectionHandler.getTextSelection();

            // A delete operation passed in by the caller is used as is; the current selection is
            // then not deleted here.
            if (deleteOperation == null && selection != null) {
                deleteOperation = getTextSelectionDeleteOperation();
                // Computed before the deletion runs, as the fallback start position for when the
                // quiet execution returns no position.
                TreePosition after = TreePosition.fromPartPosition(
                        new TreePosition(currentInstance.getPart()),
                        mTextSelectionHandler.getPositionAfterSelectionDeletion(null),
                        currentInstance);

                start = executeOperationQuietly(deleteOperation);
                if (start == null) {
                    start = after;
                }

                operation.addOperation(deleteOperation);

                // The caret is moved to where the selection was, so the table is inserted in its
                // place.
                mCaret.setPosition(start);
            }

            insertOperation = insertTable(rows, cols, headers, footers, start, false, false);

            handleInsertionExecution(deleteOperation, insertOperation, selection, false);
        }
    }

    /**
     * Failures are reported in an error dialog and turn into a null return, so callers receive
     * null instead of an exception.
     */
    private Operation insertTable(int rows, int cols, int headers, int footers, TreePosition position, boolean withoutBorders, boolean withoutPadding) {
        try {
            if (rows == 0 || cols == 0) {
                throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
            }

            return getElementOperator().insertTable(position, rows, cols, headers, footers, getCurrentInstance(), withoutBorders, withoutPadding);
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
        return null;
    }

    /**
     * Changes current document and handles open state of document.
     */
    private void changeDocument(Document selectedDocument) {
        // The document is only opened when the selection manager reports that the active document
        // actually changed.
        if (mDocumentSelection.setActiveDocument(selectedDocument)) {
            openSelectedDocument(selectedDocument);
        }
    }

    /**
     * Opens selected document if necessarily.
     */
    protected boolean openSelectedDocument(Document selectedDocument) {
        boolean opened = false;
        try {
            // && binds tighter than ||, so the force flag opens even when selectedDocument is
            // null. Otherwise a document is reopened only if it differs from the current one or a
            // validation is pending.
            if (mForceOpenDocument || selectedDocument != null &&
                    (!selectedDocument.equals(mDocument) ||
                            // Or document validation is pending
                            mValidationPending
                    )
            ) {
                // Set before openDocument is called, so the method returns true even when opening
                // throws. The force flag is cleared only after a successful open, so it stays set
                // after a failure.
                opened = true;
                openDocument(selectedDocument);
                mForceOpenDocument = false;
            }
        } catch (FormatterException | SerializationException e) {
            // Only formatter and serialization failures are logged here; any other exception
            // propagates to the caller.
            mLogger.error("Error by opening selected document." + e.getMessage(), e);
        }
        return opened;
    }

    /**
     * Returns proposal for export file name dialog.
     *
     * @return default file name or null if no is specified.
     */
    protected String getExportDefaultFileName() {
        // No proposal by default.
        return null;
    }

    /**
     * Exports document on server.
     */
    public void documentExport(String[] destinations, String documentContent, String defaultFilename,
                               String parameter) {
        // Without explicit content, the current document content is exported.
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentExportContainer exportContainer = DocumentExportContainer.fromActionParameter(
                documentContent, defaultFilename, destinations, parameter);
        fireDocumentAction(ActionCode.DOCUMENT_EXPORT, exportContainer);
    }

    /**
     * Prints document on server.
     */
    public void printOnServer(String[] destinations, String documentContent, String parameter) {
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentPrintContainer printContainer = DocumentPrintContainer.fromActionParameter(
                documentContent, destinations, parameter);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, printContainer);
    }

    /**
     * Prints document on server and additional info with parameter.
     */
    public void printOnServer(String[] destinations, String documentContent, String parameter,
                              PrintDocumentActionParameter actionParam) {
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentPrintContainer printContainer = DocumentPrintContainer.fromActionParameter(
                documentContent, destinations, parameter);
        // actionParam must not be null: it receives the print container and is fired in its place.
        actionParam.setPrintContainer(printContainer);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, actionParam);
    }

    ///////////////////////////////////////////////// Zoom of document //////////////////////////////////////////////
    private void handleZoom(String value) {
        // Drops the last two characters before parsing, so the value must carry a two-character
        // suffix after the number: "125 %" gives 125. A string shorter than two characters or a
        // non-numeric rest throws. The result is not snapped to ZOOM_RANGE, so the next zoom in or
        // out resets an off-range value to 100.
        mCurrentZoom = Integer.parseInt(value.substring(0, value.length() - 2));
        fireZoomChanged(mCurrentZoom / 100d);
    }

    /**
     * Handles zoom in and out request.
     */
    private void handleZoom(boolean closer) {
        int index = -1;
        for (int i = 0; i < ZOOM_RANGE.length; i++) {
            if (ZOOM_RANGE[i] == mCurrentZoom) {
                index = i;
                break;
            }
        }
        // A current zoom outside ZOOM_RANGE (for example set from a typed value) falls back to
        // 100. In that case the enabled state of ZOOM_IN and ZOOM_OUT is left as it was.
        if (index == -1) {
            mCurrentZoom = 100;
        } else {
            // Steps clamp at both ends: zooming in at 300 stays at 300, and zooming out at 30
            // stays at 30.
            if (closer) {
                if (index < ZOOM_RANGE.length - 1) {
                    index++;
                }
            } else {
                if (index > 0) {
                    index--;
                }
            }
            mCurrentZoom = ZOOM_RANGE[index];

            mActionManager.setActionEnabledState(ActionCode.ZOOM_OUT, index > 0);
            mActionManager.setActionEnabledState(ActionCode.ZOOM_IN, index < ZOOM_RANGE.length - 1);
        }
        mActionManager.updateZoomValue(mCurrentZoom);
        fireZoomChanged(mCurrentZoom / 100d);
    }


    /**
     * Gets nearest value from available standard zoom values in percentage.
     *
     * @param value specified standard zoom value.
     * @return standard zoom value or initial value if no entry was matched.
     */
    private int getZoomFromRange(int value) {
        // Starts from the smallest entry and stops at the first entry that is not closer. This
        // only works because ZOOM_RANGE is sorted ascending. Ties keep the lower value: 90 gives
        // 100 (diffs 60, 40, 15, 10, then 35 stops), and 40 gives 30. Anything below 30 gives 30,
        // and anything above 300 gives 300.
        int result = ZOOM_RANGE[0];
        int diff = Math.abs(value - ZOOM_RANGE[0]);
        for (int i = 1; i < ZOOM_RANGE.length; i++) {
            int currentDiff = Math.abs(value - ZOOM_RANGE[i]);
            if (currentDiff < diff) {
                result = ZOOM_RANGE[i];
                diff = currentDiff;
            } else {
                break;
            }
        }
        return result;
    }

    protected void handleCut() {
        executeOperation(getTextSelectionDeleteOperation());
    }

    protected void handlePaste(AbstractClipboardManager.PasteActionParameter parameter) throws OperationFailedException {

        // If image is selected then only attachment can be pasted
        if (mCaret.isImageSelected(mDocument)) {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else if (!Utils.isEmpty(parameter.getImageUri())) {
                handleAttachment(new InsertAttachmentParameter(null, parameter.getImageUri()));
            }
        } else {
            // If uri is available then image is pasted
            if (!Utils.isEmpty(parameter.getImageUri())) {
                handleImage(parameter.getImageUri());
            } else if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else {
                ComplexOperation operation = new ComplexOperation(false);
                // The composite is executed while still empty; each insertion attempt below
                // receives it.
                executeOperationQuietly(operation);

                Map<AbstractClipboardManager.ClipboardFormat, Object> data = parameter.getData();
                // Formats are tried in enum declaration order. The first one that handleInsertion
                // accepts wins. A failed insertion stops the search rather than falling through to
                // the next format.
                for (AbstractClipboardManager.ClipboardFormat format : AbstractClipboardManager.ClipboardFormat.values()) {
                    try {
                        Object toInsert = data.get(format);

                        // A paragraph part that reduces to plain content is pasted as its children
                        // instead of as a part. If the list holds several such parts, the last one
                        // replaces toInsert. The loop keeps iterating the original list.
                        if (toInsert instanceof ArrayList) {
                            for (Object item : (ArrayList<?>) toInsert) {
                                if (canResolveParPartList(item)) {
                                    ElementList children = ((ParPart) item).getChildren();

                                    if (children instanceof DefaultItemList) {
                                        toInsert = ((DefaultItemList) children).getList();
                                    }
                                }
                            }
                        }

                        if (handleInsertion(toInsert, operation, false)) { // do not instantiate
                            break;
                        }
                    } catch (OperationFailedException e) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true if part element list can be resolved as simple text content
     */
    private boolean canResolveParPartList(Object item) {
        if (item instanceof ParPart) {
            ParPart part = (ParPart) item;
            // Plain content means no data definition, no visibility condition and no repetition.
            return part.getDataDefinition().isEmpty() && part.getVisibleIf() == null && part.getForEach() == null;
        }
        return false;
    }

    private void handleImage(Object data) {
        if (data == null) {
            showDialog(DialogCode.INSERT_IMAGE, null);
        } else {
            ImageStyle style = null;
            Element current = getCurrentElement();
            // Images inside a table cell or a column layout fill the container width; elsewhere no
            // style is set.
            if (ElementFinder.getParentCell(current) != null ||
                    ElementFinder.isInColumns(current)) {
                style = ImageStyle.builder().setFillContainerWidth(true).build();
            }
            Image image = Image.builder(null)
                    // set uri as string representation of file
                    .setUri((String) data)
                    .setStyle(style)
                    .build();
            // Add image to document
            handleInsertion(image);
            //Open properties dialog of currently inserted image
            showProperties(true);
        }
    }

    private void handleAttachment(Object data) throws OperationFailedException {
        checkPartResolveOperation();

        if (data instanceof InsertAttachmentParameter) {
            InsertAttachmentParameter parameter = (InsertAttachmentParameter) data;

            AbstractPartInstance instance = getCurrentInstance();
            TreePosition current = mCaret.getPosition();

            // if position is provided as parameter then use it
            TreePosition position = parameter.getPosition();

            // An explicit position takes precedence. Only without one is a non-negative page
            // number used, and the first element found on that page then replaces the caret as the
            // reference point.
            if (position == null) {
                if (parameter.getPageNumber() >= 0) {

                    ElementInfo info = getElementInfo(mDocumentView.getChild(parameter.getPageNumber()));

                    if (info != null) {
                        current = new TreePosition(info.getElement());
                        instance = info.getCurrentInstance();
                    }
                }
            }

            insertAttachment(current, position, parameter.getUri(), instance);
        } else {
            // Any non-parameter data is treated as a target position for the dialog. Null yields a
            // parameter without a position.
            data = new InsertAttachmentParameter((TreePosition) data);
            showDialog(DialogCode.INSERT_ATTACHMENT, data);
        }
    }

    protected void insertAttachment(TreePosition current, TreePosition position, String uri,
                                    AbstractPartInstance instance) throws OperationFailedException {
        Operation operation = getElementOperator().insertAttachmentSection(current, position, uri, instance);

        if (operation != null) {
            executeOperation(operation, false);

            // A composite operation reports its own after-position. Without one, the caret goes to
            // the operation's position.
            TreePosition after = operation instanceof ComplexOperation ? ((ComplexOperation) operation).getAfterPosition() : operation.getPosition();

            mCaret.setPosition(after == null ? operation.getPosition() : after);

            goToAttachment();
        }
    }

    protected void goToAttachment() {
        // Jumping to a page happens only while an image is selected, and it uses the first view of
        // the selected element.
        if (isImageSelected()) {
            ElementViewInfo info = mFormatterListener.getViewInfo(mCaret.getPosition().resolve(mDocument));

            if (info != null) {
                ViewTreePosition viewPosition = new ViewTreePosition(info.getViews().get(0));
                fireEditorAction(ActionCode.GO_TO_PAGE, viewPosition.getPosition(0));
            }
        }
    }

    private void handleSymbol(Object data) throws OperationFailedException {
        if (data == null) {
            // Get font of current span
            Font font = ViewPropertiesHandler.getFont(mCurrentView);

            // Without a resolvable font of the current span, no symbol dialog is shown.
            if (font != null) {
                showDialog(DialogCode.INSERT_SYMBOL, new InsertSymbolParameter(font, mFormatterFactory, mRenderer));
            }
        } else {
            if (data instanceof InsertSymbolParameter.InsertSymbol) {
                InsertSymbolParameter.InsertSymbol insertSymbol = (InsertSymbolParameter.InsertSymbol) data;

                // If selected font differ from current font, then insert span
                // with this font
                if (insertSymbol.getFont() != null) {
                    SpanStyle current = getCurrentSpan().getStyle();
                    FontFamily currentFont = current.getFontFamily();
                    FontFamily newFont = insertSymbol.getFont().getFamilyType();
                    // Only a font family that differs from the current span becomes a pending span
                    // style. A null family or the same family leaves the pending style untouched.
                    if (newFont != null && !newFont.equals(currentFont)) {
                        mChangeStyleValue = SpanStyle.builder();
                        mChangeStyleValue.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, newFont);
                    }
                }

                data = insertSymbol.getSymbol();
            }

            insertCharacter(data);
        }
    }

    /**
     * Gets extension definition of current element.
     */
    private ExtensionDef getExtensionDef() {
        TreePosition mPosition = mCaret.getPosition();
        AbstractPartInstance mInstance = getCurrentInstance();

        ExtensionDef mExtensionDef = null;
        if (mPosition != null) {
            try {
                Element current = mPosition.resolve(mInstance.getRoot());
                if (current instanceof AbstractElement) {
                    mExtensionDef = ((AbstractElement) current).getExtensionDefParent();
                }
            } catch (IndexOutOfBoundsException e) {
                mExtensionDef = null;
            }
        }
        return mExtensionDef;
    }

    /**
     * Inserts data into document. If data are specified then these data will be inserted.
     * Otherwise the dialog is open the let user selected which data items are to insert.
     *
     *
     * @param data specified data container as result from dialog. Can be <code>null</code> if dialog
     *             shall be open.
     */
    private void handleData(Object data) throws OperationFailedException {
        Span current = getCurrentSpan();
        if (data == null) {
            if (current != null) {
                // Compute all data to be sure all paths are resolved for dialog
                ContextRegistry.getInstance().push(BaseContext.class, mDocument.getRoot().getBaseContext());
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, (ContextExceptionHandler) e -> {
                    // Ignore all warnings
                });
                try {
                    getCurrentInstance().getRootDataContainer().computeAll();
                } finally {
                    ContextRegistry.getInstance().pop(BaseContext.class);
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
                // The last argument tells the dialog whether a part resolve operation is pending.
                showDialog(DialogCode.INSERT_DATA, new InsertDataParameter(getCurrentInstance(), getExtensionDef(), mPartResolveOperation != null));
            }
        } else {
            // The dialog result must be a list of node path strings; any other type fails at the
            // cast.
            insertDataNodePaths((List<String>) data, ScriptType.DATANODEREF, false);
        }
    }

    /**
     * Inserts span with data specified as list of node paths
     * @param nodePaths specified list of node paths
     */
    protected void insertDataNodePaths(List<String> nodePaths, ScriptType type, boolean editable) {
        List<SpanItem> spanItemList = new ArrayList<SpanItem>();
        int sizei = nodePaths.size();
        for (int i = 0; i < sizei; i++) {
            String path = nodePaths.get(i);
            // Paths are separated by single-space text items: three paths give Data, " ", Data, "
            // ", Data, which is five items. An empty list inserts an empty item list.
            if (i > 0) {
                spanItemList.add(Text.builder(null).setText(" ").build());
            }

            // Without a type, the path is parsed as a full script string. With a type, the path
            // text is taken as is under that type.
            Script script = type == null ? Script.fromString(path) : new Script(path, null, type);
            spanItemList.add(
                    Data.builder(null).setExpressionScript(script).setEditable(editable).build());
        }
        handleInsertion(spanItemList);
    }

    /**
     * Handles editing of current clicked data.
     */
    private void handleDataEditing(Object data) {
        if (data instanceof EditDataInitParameter) {
            EditDataInitParameter parameter = (EditDataInitParameter) data;

            TreePosition position = parameter.getPosition();
            AbstractPartInstance currentInstance = parameter.getCurrentInstance();

            CaretPosition caretPosition = calculateCaretPosition(position, position.isInclusive(), currentInstance);

            if (caretPosition != null) {
                // Get view of element
                ContentView view = caretPosition.getContentView();
                // If view is not the current data
                if (!(view instanceof SpanDataView) || ((SpanDataView) view).getData() != parameter.getData()) {
                    // Find view from data

                    view = ViewFinder.findDataView(
                            ViewFinder.getParentLineView(view), parameter.getData());
                }

                if (view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0)) {
                    caretPosition = new CaretPosition(view, Integer.MIN_VALUE, 0);
                }

                // Set caret and scroll to position
                setCaretPosition(caretPosition, false);
            }
        } else {
            // Execute operation
            executeDataChangeOperation((Operation) data, null);
        }
    }

    /**
     * Executes synchronous or asynchronous version of data change
     *
     * @param then optional function executed in case of asynch execution
     */
    protected void executeDataChangeOperation(Operation data, Promise.FunctionParam then) {
        // While the executor is busy, the change is queued behind the running work and then runs
        // afterwards. Otherwise it is started at once.
        if (mAsynchExecutor.isBusy()) {
            Promise promise = mAsynchExecutor.addPromise(() -> executeOperationAsynch(data));
            if (then != null) {
                promise.then(then);
            }
        } else {
            handleAsynchOperation(() -> executeOperationAsynch(data), then);
        }
    }

    /**
     * Creates a new paragraph. If a style value is pending then it is
     * applied to the new paragraph.
     */
    protected void handleNewPar(BreakType breakType) {
        if (!isReadOnly()) {
            // Read before the paragraph is inserted and restored afterwards in case the insertion
            // changed it. This way the pending span style is applied to the new paragraph.
            SpanStyle.Builder changeStyleValues = mChangeStyleValue;
            insertNewPar(breakType);

            // If change styles are set, then apply to next generated span
            if (changeStyleValues != null) {
                mChangeStyleValue = changeStyleValues;

                Operation applySelectedStylesOperation = applySelectedStyles(null);
                executeOperation(applySelectedStylesOperation);

                mActionManager.updateProperties(
                        changeStyleValues.getBuiltInstance().getLocalPropertyValues(), ActionStateManager.WatchedStyle.SPAN_STYLE
                );
            }
        }
    }

    /**
     * Splits the current paragraph, or inserts a column or page break if a break type is given. Page breaks are not
     * inserted inside static containers.
     */
    void insertNewPar(BreakType breakType) {
        // Without a current span, nothing is inserted.
        Span span = getCurrentSpan();
        if (span == null) {
            return;
        }
        // The && binds tighter than ||, so this runs for every break type except PAGE and
        // PAGE_FORCED, and for those only outside a static container. A page break inside a static
        // container falls through and does nothing.
        if (breakType != BreakType.PAGE_FORCED && breakType != BreakType.PAGE
                || !ElementFinder.isInStaticContainer(span)) {
            // Read once before any part resolving, and reused for the autocorrection, the split
            // and the fallback at line 79.
            boolean enabled = isActionEnabled(ActionCode.SPLIT_PARAGRAPH, null);
            try {
                if (isResolvingEnabled()) {
                    checkPartResolveOperation();
                    if (!mTextSelectionHandler.isSelected()) {
                        TreePosition position = mCaret.getPosition();
                        AbstractPartInstance instance = getCurrentInstance();
                        // A null result skips this attempt.
                        TreePosition parPosition = ElementFinder.checkModelStartEndPosition(position, span, instance,
                                mUserRoles);
                        if (parPosition != null
                                && handleNewParElementStartEnd(position, parPosition, instance, breakType)) {
                            return;
                        }
                        // When splitting is disabled, an empty paragraph may still be inserted at
                        // an element start or end. This attempt passes no paragraph position and
                        // reads the caret and instance again.
                        if (!enabled && handleNewParElementStartEnd(mCaret.getPosition(), null, getCurrentInstance(),
                                breakType)) {
                            return;
                        }
                    }
                    if (enabled && isResolvingEnabled()) {
                        // The result is kept, and a non-null value suppresses the autocorrection
                        // below.
                        mPartResolveOperation = resolveParts(null, new TreePosition(mCaret.getPosition()),
                                mTextSelectionHandler.getTextSelection(), true);
                    }
                }
                if (enabled) {
                    try {
                        // Autocorrection runs only when there is a current view and no part
                        // resolving produced an operation. Its language comes from the current
                        // view's properties.
                        if (mCurrentView != null && mPartResolveOperation == null) {
                            Operation autoCorrection = mAutoCorrection.provideAutoCorrection(mCaret.getPosition(),
                                    mDocument, getCurrentInstance(),
                                    mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE),
                                    true);
                            if (autoCorrection != null) {
                                executeOperation(autoCorrection, true);
                            }
                        }
                        // A null break type means a plain paragraph split.
                        if (breakType == null) {
                            splitPar();
                        } else {
                            insertParBreak(breakType);
                        }
                    } finally {
                        // Runs even when the split or the autocorrection throws, so this call
                        // always follows the one made before resolving.
                        checkPartResolveOperation();
                    }
                }
            } catch (OperationFailedException e) {
                // A null break type maps to SPLIT_PARAGRAPH and COLUMN maps to
                // INSERT_COLUMN_BREAK. Any other type, PAGE or PAGE_FORCED, maps to
                // INSERT_PAGE_BREAK.
                ActionCode action = breakType == null ? ActionCode.SPLIT_PARAGRAPH
                        : breakType == BreakType.COLUMN ? ActionCode.INSERT_COLUMN_BREAK : ActionCode.INSERT_PAGE_BREAK;
                actionPerformanceFailed(action, breakType, e);
            }
            return;
        }
    }

    /**
     * Inserts an empty paragraph at the start or end of an element.
     * 
     * @return True if a paragraph was inserted, false otherwise.
     */
    protected boolean handleNewParElementStartEnd(TreePosition position, TreePosition parPosition,
            AbstractPartInstance instance, BreakType breakType) {
        try {
            AbstractOperation operation = (AbstractOperation) getElementOperator()
                    .insertEmptyParagraph(position, parPosition, breakType, instance);
            if (operation == null) {
                return false;
            }
            // The operator may return an operation it has already applied. Such an operation is
            // only recorded and announced, never executed a second time.
            if (operation.isExecuted()) {
                // After a complex operation the caret goes to its after position; otherwise it
                // goes to the operation's own position.
                TreePosition operationPosition = (Object) operation instanceof ComplexOperation
                        ? ((ComplexOperation) (Object) operation).getAfterPosition() : operation.getPosition();
                addExecutedOperation(operation, operationPosition);
                fireAfterOperationExecute();
            } else {
                executeOperation(operation);
            }
            return true;
        } catch (OperationFailedException e) {
            // A failure is logged and reported as false, so insertNewPar goes on to its next way
            // of handling the break instead of aborting.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return false;
        }
    }

    private void insertParBreak(BreakType breakType) throws OperationFailedException {
        Span span = getCurrentSpan();
        if (span != null) {
            // The outermost enclosing row is used, so in nested tables the break is set on the
            // top-level row.
            Row row = ElementFinder.getTopLevelParentElement(span, Row.class);
            Operation operation;
            if (row == null) {
                operation = getElementOperator().insertParBreak(mCaret.getPosition(), getCurrentInstance(), breakType);
            } else {
                // inside a table row the break is set as a style property of the row
                operation = row.changeStyleProperty(mCaret.getPosition(), null, ContentFlowProperties.BREAK_BEFORE,
                        breakType);
            }
            executeOperation(operation);
        }
    }

    private void splitPar() throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (selection != null) {
            // delete the selected text first, then split at the resulting position
            fireBeforeOperationExecute();
            try {
                Operation first = getTextSelectionDeleteOperation();
                TreePosition afterDeletion = first.execute(mDocument);
                Operation second = getSplitParOperation(afterDeletion, selection.getStartPositionInstance());
                // If no split is possible at the position left by the deletion, the deletion is
                // undone, so the document is unchanged and nothing is recorded. The after-execute
                // event still fires from the finally block.
                if (second == null) {
                    first.undo(mDocument);
                    return;
                }
                TreePosition afterSplit = second.execute(mDocument);
                ComplexOperation operation = new ComplexOperation(false, selection, afterSplit);
                // Only the deletion decides whether instantiation is required; the split's need is
                // not taken into account.
                operation.setInstantiate(first.isInstantiationRequired());
                // The deletion and the split were already applied to the document above. The
                // complex operation is executed first, and only then are both attached to it, so
                // it holds them as one recorded step without running them again.
                operation.execute(mDocument);
                operation.addOperation(first);
                operation.addOperation(second);
                addExecutedOperation(operation, afterSplit);
            } finally {
                fireAfterOperationExecute();
            }
            return;
        }
        executeOperation(getSplitParOperation(mCaret.getPosition(), getCurrentInstance()));
    }

    protected Operation getSplitParOperation(TreePosition position, AbstractPartInstance instance)
            throws OperationFailedException {
        return getElementOperator().splitPar(position, instance);
    }

    private void stringFound(Object data) {
        // The old selection is cleared even when nothing was found.
        mTextSelectionHandler.clearTextSelection();
        if (data == null) {
            showDialog(DialogCode.INFO, DialogUIProvider.InfoDialogs.STRING_NOT_FOUND);
        } else {
            // Any non-null result must be a ViewTextSelection.
            mTextSelectionHandler.handleTextSelection((ViewTextSelection) data);
        }
    }

    protected void replace(Operation operation) {
        // A null operation is ignored.
        if (operation != null) {
            executeOperation(operation);
            // The start and end of the operation's selection become view positions stored as the
            // REPLACE action's parameter.
            TextSelection selection = operation.getTextSelection();
            if (selection != null) {
                TreePosition position = selection.getStartPosition();
                CaretPosition start = calculateCaretPosition(position, position.isInclusive(),
                        selection.getStartPositionInstance());
                position = selection.getEndPosition();
                CaretPosition end = calculateCaretPosition(position, position.isInclusive(),
                        selection.getEndPositionInstance());
                mActionManager.setActionParameter(ActionCode.REPLACE,
                        new ViewTextSelection(new ViewTreePosition(start.getContentView(), start.getOffset()),
                        new ViewTreePosition(end.getContentView(), end.getOffset()), true));
            }
        }
    }

    protected void replaceAll(Operation operation) {
        executeOperation(operation);
    }

    protected void onSingleKeyActionPerformed(int keyCode, ViewTreePosition prevPosition,
            boolean isPrevPositionEditable) {
        // empty method that can be overridden in derived classes
    }

    protected void onShortcutActionPerformed(Enum action, Object data, ViewTreePosition prevPosition,
            boolean isPrevPositionEditable) {
        // empty method that can be overridden in derived classes
    }

    private void goToDocumentStart() {
        ViewTreePosition start = getContentStart(mCaret.getViewPosition());
        if (start != null) {
            setCaretPosition(calculateCaretPosition(start), false);
        }
    }

    /**
     * Returns the start position of the content containing the given position: the first content view of the region,
     * or of the repeated container.
     */
    ViewTreePosition getContentStart(ViewTreePosition position) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView firstView;
        // Outside a repeated container, the region is named by the container's parent and searched
        // across the document view. Inside one, only the container itself is searched.
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            String regionName = ViewPropertiesHandler.getName(container.getParent());
            firstView = ViewFinder.findFirstViewInRegion(regionName, mDocumentView, ContentView.class,
                    VisitorTarget.MAIN_CONTENT);
        } else {
            firstView = ViewFinder.findFirstView(container, ContentView.class);
        }
        // Uses the reading-direction start offset rather than 0. Returns null when no content view
        // is found.
        return firstView != null ? new ViewTreePosition(firstView, firstView.getReadingDirectionStartOffset()) : null;
    }

    private void goToDocumentEnd() {
        // Passes false, so the end of the whole document's main content is used, while
        // goToDocumentStart stops at the start of the current region.
        ViewTreePosition contentEnd = getContentEnd(mCaret.getViewPosition(), false);
        if (contentEnd != null) {
            setCaretPosition(calculateCaretPosition(contentEnd), false);
        }
    }

    /**
     * Returns the end position of the content containing the given position. Outside repeated containers the last
     * content view of the region is used if <code>regionLimit</code> is true, else the last one of the document.
     */
    ViewTreePosition getContentEnd(ViewTreePosition position, boolean regionLimit) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView lastView;
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            if (regionLimit) {
                String regionName = ViewPropertiesHandler.getName(container.getParent());
                lastView = ViewFinder.findLastViewInRegion(regionName, mDocumentView, ContentView.class,
                        VisitorTarget.MAIN_CONTENT);
            } else {
                lastView = ViewFinder.findLastView(mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            }
        } else {
            lastView = ViewFinder.findLastView(container, ContentView.class);
        }
        return lastView != null ? new ViewTreePosition(lastView, lastView.getReadingDirectionEndOffset()) : null;
    }

    void goToNextChar(boolean next) {
        // Header and footer content is not skipped by default.
        goToNextChar(next, false);
    }

    void goToNextChar(boolean next, boolean ignoreHeadersFooters) {
        ViewTreePosition caretViewPosition = getCaret().getViewPosition();
        // With an image selected inside an inline object, one step only moves the caret after the
        // object (offset 1) or before it (offset 0).
        if (isImageSelected()) {
            ContentView view = caretViewPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                setCaretPosition(CaretPosition.fromInlineObject(view, next ? 1 : 0), false);
                return;
            }
        }

        ViewTreePosition position = getNextTextPosition(caretViewPosition, next, ignoreHeadersFooters);
        if (position != null) {
            // Stepping over an image while none is selected selects that image instead of moving
            // past it.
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
            // Gets the unadjusted target, not the position after skipping disabled input.
            handleInlineFieldFocus(position, caretViewPosition);
        } else {
            // No further text position. Only an image on the next or previous line is acted on;
            // otherwise the caret stays where it is.
            ParentedView nextView = ViewFinder.findNextLineElement(caretViewPosition.resolve(mDocumentView),
                    next ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, false, evaluateInitialCaretOffset(),
                    VisitorTarget.BOTH);
            if (nextView instanceof ImageView) {
                handleImagePosition((ImageView) nextView, true);
            }
        }
    }

    protected void handleInlineFieldFocus(ViewTreePosition position, ViewTreePosition prevPosition) {
        // empty method that can be overridden in derived classes
    }

    /**
     * Moves the caret to the next word position depending on the value of the given boolean parameter. If no next
     * position exists the caret is moved to the next/previous char.
     * 
     * @param next
     *            Determines whether the caret should be moved to the next word (true) or to the previous word (false).
     */
    private void goToNextWord(boolean next) {
        // A null word position falls back to a single character step.
        goToNextWord(getNextWordPosition(mCaret.getViewPosition(), next), next);
    }

    /**
     * Moves the caret to the given next word position parameter. If no next position exists the caret is moved to the
     * next/previous char.
     * 
     * @param next
     *            boolean parameter determines whether the caret is moved in the direction of the next word (true) or of
     *            the previous word (false).
     */
    void goToNextWord(ViewTreePosition nextPosition, boolean next) {
        if (nextPosition != null) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                ParentedView original = ((InlineObjectView) view).getOriginalView();
                if (original instanceof ImageView
                        && (next && nextPosition.getOffset() == 1 || !next && nextPosition.getOffset() == 0)) {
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
            goToNextChar(next);
        }
    }

    private ViewTreePosition skipDisabledInput(ViewTreePosition position, boolean next) {
        // Only offsets equal to Integer.MIN_VALUE or Integer.MAX_VALUE are adjusted. If the
        // element there does not allow input for the current roles, the offset becomes 1 when
        // moving forward and 0 when moving backward.
        if (position.getOffset() == Integer.MIN_VALUE || position.getOffset() == Integer.MAX_VALUE) {
            ElementInfo info = getElementInfo(position.resolve(mDocumentView));
            if (info != null && !isInputAllowed(info.getElement())) {
                position = new ViewTreePosition(position.getPositions(), next ? 1 : 0);
            }
        }
        return position;
    }

    protected boolean isInputAllowed(TreePosition position) {
        return isInputAllowed((Element) position.resolve(mDocument));
    }

    protected boolean isInputAllowed(Element e) {
        // Input permission is decided by the enclosing part for the current user roles.
        return ElementFinder.getParentPart(e).isAllowed(getUserRoles(), PartOperation.INPUT);
    }

    /**
     * Returns the view tree position of the next paragraph start position before or after the paragraph containing the
     * position of the given view tree position parameter.
     * 
     * @param position
     *            View tree position determines the position to evaluate the previous / next paragraph start position
     *            from.
     * @param next
     *            Determines whether the next (true) or previous (false) paragraph start position should be returned.
     * @param includingImages
     *            If true includes ({@link ParView}) views consisting of a single {@link ImageView}.
     * @return The view tree position of the next / previous paragraph start position or null if no next / previous
     *         paragraph exists.
     */
    ViewTreePosition getNextParagraphStartPosition(ViewTreePosition position, boolean next, boolean includingImages) {
        ViewTreePosition nextPosition = getNextParagraphPosition(position, next, includingImages);
        if (nextPosition == null) {
            return null;
        }
        if (next) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view == null) {
                return nextPosition;
            }
            ParView currentPar = ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class);
            ParView nextPar = ViewFinder.getParentView(view, ParView.class);
            // A different paragraph sharing the same first path index goes to that paragraph's
            // first content view. Otherwise the search continues from the next navigable paragraph
            // after it. Moving backward always returns the raw result.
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

    /**
     * Moves the caret to the next paragraph before or after the current one depending on the given boolean parameter.
     * 
     * @param next
     *            If true moves the caret to the paragraph following the current one else to the paragraph before the
     *            current one.
     * @return True if the caret was moved to the before or after <code>next</code> paragraph or false if no paragraph
     *         before or after exists.
     */
    protected boolean goToNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphStartPosition(mCaret.getViewPosition(), next, true);
        if (nextPosition != null) {
            ParentedView view = nextPosition.resolve(mDocumentView);
            // Only an image outside any line view is selected as an image; an image inside a line
            // gets a normal caret position.
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) == null) {
                handleImagePosition((ImageView) view, true);
            } else {
                setCaretPosition(calculateCaretPosition(nextPosition), false);
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the caret to the next cell before or after the current position basing on the given boolean parameter.
     * Cells without a caret position are skipped. If no cells follow or precede the current one the method does
     * nothing.
     * 
     * @param next
     *            True to move the caret to the next / false to move the caret to the previous cell.
     */
    protected void goToNextCell(boolean next) {
        ViewTreePosition nextPosition = getNextCellPosition(mCaret.getViewPosition(), next);
        boolean gone = false;
        // Cells where no caret position can be calculated are skipped. If none is found, the caret
        // does not move.
        while (nextPosition != null && !gone) {
            CaretPosition position = calculateCaretPosition(nextPosition);
            if (position != null) {
                setCaretPosition(position, false);
                gone = true;
            } else {
                nextPosition = getNextCellPosition(nextPosition, next);
            }
        }
    }

    private void goToNextEditable(boolean next) {
        TreePosition position = mCaret.getPosition();
        CaretPosition calculateCaretPosition = calculateCaretPosition(getCaretViewPosition());
        if (calculateCaretPosition != null) {
            // The span item id is taken from the caret's content view only when a caret position
            // can be calculated for it.
            position.setSpanItemId(calculateCaretPosition.getContentView().getSpanItemId());
        }

        EditableElementFinder.NextEditableResult findNext = new EditableElementFinder().findNext(
                mDocument.getRoot(), position, getCurrentInstance(), next, mCaret.isHidden(), mUserRoles);

        goToNextEditable(findNext);
    }

    protected void goToNextEditable(TreePosition nextPosition) {
        goToNextEditable(nextPosition, getCurrentInstance());
    }

    protected void goToNextEditable(EditableElementFinder.NextEditableResult nextElementResult) {
        goToNextEditable(nextElementResult.getTreePosition(), nextElementResult.getInstance());
    }

    protected void goToNextEditable(TreePosition nextPosition, AbstractPartInstance instance) {
        if (nextPosition != null) {
            // For inclusive positions, offset 0 means before the container and any other offset
            // means after it. The after case looks up the view at offset minus 1.
            if (nextPosition.isInclusive()) {
                if (nextPosition.getOffset() == 0) {
                    // Before current container
                    SpanInfo info = resolveSpanInfo(nextPosition);
                    if (info != null) {
                        // Without an instance, the first repeated index, 0, is used.
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset());
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                    // Applied after the view-based caret above, so the tree position wins whenever
                    // both are set.
                    setCaretPosition(nextPosition, false);
                } else {
                    // After current container
                    Element resolved = nextPosition.resolve(mDocument);
                    SpanInfo info = resolveSpanInfo(new TreePosition(resolved));
                    if (info != null) {
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset() - 1);
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                }

                fireEditorAction(ActionCode.EDIT_DATA, null);
            } else {
                Element element = nextPosition.resolve(mDocument);
                Integer spanItemId = nextPosition.getSpanItemId();
                ContentView view = null;
                if (spanItemId != null) {
                    int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                    List<ParentedView> spanViews = getSpanViews((Span) element, instanceIndex);
                    for (ParentedView parentedView : spanViews) {
                        if (parentedView instanceof ContentView) {
                            int viewSpanItemId = ((ContentView) parentedView).getSpanItemId();
                            if (viewSpanItemId == spanItemId.intValue()) {
                                view = (ContentView) parentedView;
                                break;
                            }
                        }
                    }
                    // If no view in this instance carries the span item id, nothing changes and no
                    // editor action is fired.
                    if (view == null) {
                        return;
                    }

                    // The hidden state is read again after resolving in the end-user editor. That
                    // later state, not the original one, is restored after checkModelSelected.
                    boolean isCaretHidden = getCaret().isHidden();

                    fireEditorAction(ActionCode.STOP_DATA_EDIT, null);

                    if (isEndUserEditor() && view instanceof SpanDataView) {
                        // Integer.MIN_VALUE is passed as the offset in the data view.
                        resolveCaretPosition(nextPosition, element, new CaretPosition(view, Integer.MIN_VALUE, 0), false, true);
                        isCaretHidden = getCaret().isHidden();
                        getCaret().setHidden(false);
                    }

                    checkModelSelected(true);
                    getCaret().setHidden(isCaretHidden);
                } else {
                    // Without a span item id, the caret goes to the element at the given offset.
                    setCaretPosition(new TreePosition(element, nextPosition.getOffset()), false);
                }
            }
        }
    }
	/**
	 * Searches in widening scopes: first the same top-level container, then the same section in
	 * region and page order, then the whole document. Models already searched are removed before
	 * each wider scope, so none is visited twice. Returns false, with the caret unmoved, when
	 * nothing is found.
	 */
	protected boolean goToNextModel(boolean next) {
		ModelSelectionParameter modelParameter = getModelSelectionParameter(mCaret.getPosition(), false);
		// Going back, the caret first moves to the start of the model it is in, unless it is
		// already there.
		if (!next && modelParameter != null) {
			TreePosition start = ElementFinder.getVisibleContentStartEnd(modelParameter.getSelectedElement(), true)[0];
			if (start != null && !mCaret.getPosition().equals(start)) {
				setCaretPosition(start, false);
				return true;
			}
		}
		List<AbstractPart> models = ElementFinder.getModels(mDocument, true);
		if (modelParameter != null) {
			// The current model is never a target.
			models.remove(modelParameter.getSelectedElement());
		}
		if (!models.isEmpty()) {
			ContainerElement container = ElementFinder.getTopLevelContainer(mCaret.getPosition().resolve(mDocument));
			if (container != null) {
				List<AbstractPart> filtered = models.stream().filter(model -> container == ElementFinder.getTopLevelContainer(model)).collect(Collectors.toList());
				AbstractPart model = getNextModelFromContainer(mCaret.getPosition(), modelParameter, filtered, next);
				if (model != null) {
					setCaretPosition(ElementFinder.getVisibleContentStartEnd(model, true)[0], false);
					return true;
				}
				models.removeAll(filtered);
				Section section = ElementFinder.getParentElement(container, Section.class);
				filtered = models.stream().filter(m -> section == ElementFinder.getParentElement(m, Section.class)).collect(Collectors.toList());
				ModelSelectionParameter parameter = getNextModelFromSection(mCaret.getPosition(), modelParameter, filtered, next);
				if (parameter != null) {
					setModelStartPosition(parameter);
					return true;
				}
				models.removeAll(filtered);
			}
			ModelSelectionParameter parameter = getNextModelFromDocument(mCaret.getPosition(), models, next);
			if (parameter != null) {
				setModelStartPosition(parameter);
				return true;
			}
		}
		return false;
	}

	/**
	 * When going back, this reverses the list in place so the nearest model is tried first. The
	 * list must be in document order.
	 */
	private AbstractPart getNextModelFromContainer(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
		if (!next) {
			Collections.reverse(models);
		}
		for (AbstractPart model : models) {
			TreePosition modelPosition = new TreePosition(model);
			int comparision = modelPosition.compareTo(position);
			if (next && comparision > 0 || !next && comparision < 0) {
				ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
				// A model is accepted only when the selection at its position selects that same
				// model, has views, and does not start where the current model starts.
				if (parameter != null && !Utils.isEmpty(parameter.getViews())
						&& model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * Models in the caret's region are returned once they lie past the position. Models in other
	 * regions are collected in scan order and passed to the region and page search.
	 */
	private ModelSelectionParameter getNextModelFromSection(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
		RegionView region = current == null ? ViewFinder.getParentView(mCurrentView, RegionView.class)
				: current.resolveCurrentRegion(mCurrentView, next);
		// A region without a name counts as "Body", so unnamed regions match each other.
		String regionName = Utils.stringValue(ViewPropertiesHandler.getName(region), "Body");
		if (!next) {
			Collections.reverse(models);
		}
		List<ModelSelectionParameter> differentRegion = new ArrayList<>();
		for (AbstractPart model : models) {
			TreePosition modelPosition = new TreePosition(model);
			ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
			if (parameter != null && !Utils.isEmpty(parameter.getViews())
					&& model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
				RegionView r = ViewFinder.getParentView(parameter.getViews().get(0), RegionView.class);
				String name = Utils.stringValue(ViewPropertiesHandler.getName(r), "Body");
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
		return getModelFromDifferentRegion(region, differentRegion, next);
	}

	/**
	 * A non-empty list requires a non-null region whose parent is a PageView. Regions are sorted
	 * in travel direction, so when the current region is last in that order only other pages
	 * remain.
	 */
	private ModelSelectionParameter getModelFromDifferentRegion(RegionView region, List<ModelSelectionParameter> differentRegion, boolean next) {
		if (!differentRegion.isEmpty()) {
			PageView page = (PageView) region.getParent();
			List<RegionView> regions = page.getRegions();
			regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));
			int regionIndex = regions.indexOf(region);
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
	 * Returns null going back from a page numbered 1 in its section, so the search never leaves
	 * the current section.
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
			// A page numbered 1 opens a new section, so a forward search stops without looking at
			// it.
			if (next && sectionPageNumber == 1) {
				return null;
			}
			List<RegionView> regions = page.getRegions();
			regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));
			List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, null);
			if (!parameters.isEmpty()) {
				return parameters.get(0);
			}
			// Going back, the section's first page is still searched, and then the search ends.
			if (!next && sectionPageNumber == 1) {
				return null;
			}
		}
		return null;
	}

	/**
	 * With exactly one view, the caret goes to its first editable view: text at offset 0, or an
	 * image through handleImagePosition. With several views or another editable type, the caret
	 * goes to the model's visible start in the tree.
	 */
	private void setModelStartPosition(ModelSelectionParameter parameter) {
		if (parameter.getViews().size() == 1) {
			EditableView editable = ViewFinder.findFirstEditableView(parameter.getViews().get(0));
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
	 * Only models strictly after (next) or before the position are considered, nearest first. The
	 * first model with views fixes the section. Later models of that section replace it when the
	 * comparator ranks their region ahead. The scan ends at the first model of another section.
	 * Going forward compares each model's first view, going back its last.
	 */
	private ModelSelectionParameter getNextModelFromDocument(TreePosition position, List<AbstractPart> models, boolean next) {
		List<AbstractPart> filtered = models.stream().filter(next ? model -> position.compareTo(new TreePosition(model)) < 0 :
				model -> position.compareTo(new TreePosition(model)) > 0).collect(Collectors.toCollection(ArrayList::new));
		if (!next) {
			Collections.reverse(filtered);
		}
		ModelSelectionParameter parameter = null;
		Section section = null;
		ViewFinder.RegionViewVerticalPositionComparator comparator = new ViewFinder.RegionViewVerticalPositionComparator(next);
		for (AbstractPart m : filtered) {
			ModelSelectionParameter param = getModelSelectionParameter(new TreePosition(m), false);
			if (param == null || Utils.isEmpty(param.getViews()) || m != param.getSelectedElement()) {
				continue;
			}
			if (parameter == null) {
				parameter = param;
				section = ElementFinder.getParentElement(parameter.getSelectedElement(), Section.class);
				continue;
			}
			if (section != ElementFinder.getParentElement(param.getSelectedElement(), Section.class)) {
				break;
			}
			ParentedView view1 = parameter.getViews().get(next ? 0 : parameter.getViews().size() - 1);
			ParentedView view2 = param.getViews().get(next ? 0 : param.getViews().size() - 1);
			if (comparator.compare(ViewFinder.getParentView(view1, RegionView.class),
					ViewFinder.getParentView(view2, RegionView.class)) > 0) {
				parameter = param;
			}
		}
		return parameter == null ? null : parameter.getNextPageStart(next);
	}
	/**
	 * Going back first jumps to the current region's first editable view, unless the caret is
	 * already there. After that, regions without an editable view are skipped until one is found
	 * or none remain.
	 */
	protected boolean goToNextRegion(boolean next) {
		ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);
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
				}
				region = ViewFinder.findNextRegionView(region, next);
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
	 * Going back reaches the start of the current section before moving on to the previous one.
	 */
	protected boolean goToNextSection(boolean next) {
		if (!next) {
			if (goToCurrentSectionStart()) {
				return true;
			}
		}
		EditableView view = ViewFinder.getNextSectionEditableView(mCaret.getViewPosition().getPosition(0), next, mDocumentView);
		if (view != null) {
			goToEditableView(view);
			PageView page = ViewFinder.getParentView((ParentedView) view, PageView.class);
			// Reports the index of the target's page with GO_TO_PAGE.
			fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
			return true;
		}
		return false;
	}

	private boolean goToCurrentSectionStart() {
		List<PageView> pages = ViewFinder.getSectionPages(mCaret.getViewPosition().getPosition(0), mDocumentView);
		EditableView view = ViewFinder.findFirstEditableView(pages);
		// Moves only when the caret lies after the section's first editable view.
		if (mCaret.getViewPosition().compareTo(new ViewTreePosition((ParentedView) view)) > 0) {
			goToEditableView(view);
			return true;
		}
		return false;
	}
	protected boolean goToNextDifference(ViewTreePosition position, boolean next) {
		ParentedView view = DOMDifferenceViewFinder.findNextDifference(position,
				position.resolve(mDocumentView), next);
		// Only a content view is a target. Any other result leaves the caret where it is.
		if (view instanceof ContentView) {
			setCaretPosition((ContentView) view, 0);
			return true;
		}
		return false;
	}

	/**
	 * A range within one parent element is deleted by a single text delete operation. A range
	 * spanning parents, or a missing word position, goes to handleDeletion. An empty range deletes
	 * nothing.
	 */
	void deleteNextWord(boolean next) {
		ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
		position = skipFieldLabelPosition(position, next, true);
		if (position != null) {
			ViewTextSelection selection = ViewTextSelection.create(mCaret.getViewPosition(), position, next);
			if (!selection.getStartPosition().equals(selection.getEndPosition())) {
				TextSelection sel = calculateTextSelection(selection);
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
			// Clearing first makes the new range replace an existing selection rather than extend
			// it.
			mTextSelectionHandler.clearTextSelection();
			mTextSelectionHandler.handleTextSelection(new ViewTextSelection(contentStart, contentEnd, true));
			// if nothing got selected, retry with the selection running backwards
			if (!mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.handleTextSelection(new ViewTextSelection(getContentStart(current),
						getContentEnd(current, true), false));
			}
		}
	}

	private void selectBeginOfDocument() {
		ViewTreePosition start = getContentStart(mCaret.getViewPosition());
		if (start != null) {
			ViewTextSelection selection = new ViewTextSelection(start, mCaret.getViewPosition(), false);
			// An existing selection is extended to the new end. Otherwise a new selection is made
			// from the caret.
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
				// In a right-to-left line the start is the last content view, with offset
				// Integer.MAX_VALUE instead of 0.
				CaretPosition start = calculateCaretPosition(view, view.isRtl() ? Integer.MAX_VALUE : 0);
				TextSelection selection = new TextSelection(calculateTreePosition(start),
						mCaret.getPosition(), false, getPartInstance(view), getCurrentInstance());
				if (mTextSelectionHandler.isSelected()) {
					mTextSelectionHandler.continueInTextSelection(start);
				} else {
					mTextSelectionHandler.handleTextSelection(selection, start);
				}
			}
		}
	}
	ContentView getLineStart(LineView line) {
		return line.isRtl() ? getLastContentView(line) : getFirstContentView(line);
	}

	/**
	 * Views without element info are skipped. The first inline image met ends the scan: its leaf
	 * is returned if it is a content view, otherwise the result of getInlineObjectView.
	 */
	private ContentView getFirstContentView(LineView line) {
		for (int i = 0; i < line.getChildCount(); i++) {
			ParentedView view = line.getChild(i);
			if (getElementInfo(view) != null && view instanceof ContentView) {
				return (ContentView) view;
			}
			if (view instanceof ImageBoxView && ((ImageBoxView) view).isInlineImage()) {
				view = ((ImageBoxView) view).getLeafChild();
				return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
			}
		}
		return null;
	}
	private void selectRestOfLine() {
		LineView line = getCurrentLine();
		if (line != null) {
			ContentView view = getLineEnd(line);
			if (view != null) {
				// Integer.MAX_VALUE puts the end at the far side of a left-to-right view. Hyphen
				// views and right-to-left views take offset 0.
				int offsetPT = !view.isHyphenView() && !view.isRtl() ? Integer.MAX_VALUE : 0;
				CaretPosition end = calculateCaretPosition(view, offsetPT);
				TextSelection selection = new TextSelection(mCaret.getPosition(),
						calculateTreePosition(end), true,
						getCurrentInstance(), getPartInstance(view));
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

	private ContentView getLastContentView(LineView line) {
		for (int i = line.getChildCount() - 1; i >= 0; i--) {
			ParentedView view = line.getChild(i);
			if (getElementInfo(view) != null && view instanceof ContentView) {
				return (ContentView) view;
			}
			if (view instanceof ImageBoxView && ((ImageBoxView) view).isInlineImage()) {
				view = ((ImageBoxView) view).getLeafChild();
				return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
			}
		}
		return null;
	}
	/**
	 * offsetPT is the horizontal caret offset kept across vertical moves.
	 */
	private void selectNextLine(boolean down) {
		ContentView view = null;
		int offsetPT = evaluateInitialCaretOffset();
		if (mTextSelectionHandler.isTableSelected()) {
			// In a table selection the move goes cell by cell and only within the same table, and
			// the caret's table row changes by one.
			CellView nextCell = ViewFinder.findNextCellView(mCurrentView, down, true, offsetPT);
			if (nextCell != null && getElementInfo(ViewFinder.getParentTableView(mCurrentView))
					.equals(getElementInfo(ViewFinder.getParentTableView(nextCell)))) {
				view = ViewFinder.findContentView(nextCell, 0, 0, true);
				Table.TablePosition position = mCaret.getTablePosition();
				mCaret.setTablePosition(Table.TablePosition.from(position, position.getColumn(),
						down ? position.getRow() + 1 : position.getRow() - 1));
			}
		} else {
			ParentedView nextLine = ViewFinder.findNextLineElement(mCurrentView,
					down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, offsetPT);
			// Any other kind of line result ends the call without changing the selection.
			if (nextLine instanceof BoxView) {
				view = ViewFinder.findContentView((BoxView) nextLine,
						offsetPT - ViewPropertiesHandler.getAbsoluteLeft(nextLine), 0, true);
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
				// The offset is relative to the view and never negative. With offsetPT 120 and the
				// view's left edge at 100, the offset is 20; with the left edge at 150, it is 0.
				next = calculateCaretPosition(view, offsetPT > spanOffsetPT ? offsetPT - spanOffsetPT : 0);
			}
			if (mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.continueInTextSelection(next);
			} else {
				CaretPosition start = calculateCaretPosition(mCaret.getPosition(),
						mCaret.getPosition().isInclusive(), mCaret.getRepeatedViewIndex());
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
			// With no word position, the selection grows by one character instead.
			selectNextChar(next);
		}
	}

	private void selectNextChar(boolean next) {
		// The stored horizontal offset is reset so that later line moves start from the new caret
		// position.
		mCaret.resetInitialOffset();
		ViewTreePosition position;
		if (mTextSelectionHandler.isTableSelected()) {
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
			// In a right-to-left paragraph, the direction of a new selection is flipped.
			if (newPos instanceof ContentView && ((ContentView) newPos).isRtlParagraph()) {
				next = !next;
			}
			mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
		}
	}

	/**
	 * Maps the sentinel offsets Integer.MIN_VALUE and Integer.MAX_VALUE to real offsets, and null
	 * passes through as null. For MAX_VALUE the position must resolve to a content view. With
	 * length(true) of 10, the result is offset 9.
	 */
	protected ViewTreePosition skipEditorFieldPosition(ViewTreePosition position) {
		if (position == null) {
			return null;
		}
		// offsets at the extreme values are moved one position into the content
		if (position.getOffset() == Integer.MIN_VALUE) {
			return new ViewTreePosition(position.getPositions(), 1);
		} else if (position.getOffset() == Integer.MAX_VALUE) {
			ContentView view = position.resolveContentView(mDocumentView);
			return new ViewTreePosition(position.getPositions(), view.length(true) - 1);
		}
		return position;
	}

    /**
     * Moves the given position out of a field label that does not contain the current view,
     * continuing in the navigation direction until no such label is hit.
     */
    protected ViewTreePosition skipFieldLabelPosition(final ViewTreePosition position, final boolean next, final boolean wordNavigation)
    {
        // A null position passes through unchanged, which also ends the recursion below.
        if (position == null)
            return null;

        final ContentView view = position.resolveContentView(mDocumentView);
        final ParentedView container = ViewFinder.getLabelContainer(view);
        // A label is skipped only when it is not the container of the current view. Inside the
        // focused label's own container the position is kept unchanged.
        if (container != null && container != ViewFinder.getLabelContainer(mCurrentView))
        {
            final InlineFieldView field = ViewFinder.findFirstView(container.getParent(),
                    InlineFieldView.class, VisitorTarget.BOTH, false);
            final boolean neighbours = ViewFinder.textNeighbours(mCurrentView, field, next);

            // Offset 0 or 1 inside the field, chosen by direction and by whether the field is the
            // text neighbour of the current view: forward and not neighbours gives 0, backward and
            // neighbours gives 0, every other case gives 1.
            final int offset = (next && !neighbours) || (!next && neighbours) ? 0 : 1;
            ViewTreePosition returnPosition = new ViewTreePosition(field, offset);
            final int compare = returnPosition.compareTo(position);
            // The candidate must lie strictly beyond the start position in the navigation
            // direction. If it does not, the position jumps to the far end of the label (its last
            // view going forward, its first going backward) and steps one text position past it.
            if ((next && compare <= 0) || (!next && compare >= 0))
            {
                final ContentView labelView = next ? ViewFinder.findLastView(container.getParent(),
                        ContentView.class, VisitorTarget.BOTH, false)
                        : ViewFinder.findFirstView(container.getParent(), ContentView.class,
                                VisitorTarget.BOTH, false);
                returnPosition = getNextTextPosition(
                        new ViewTreePosition(labelView, next ? labelView.length(true) : 0),
                        next);
            }
            final ViewTreePosition common = ViewTreePosition.getClosestCommonParent(position,
                    returnPosition);
            // A closest common parent that is a LineView means both positions share a line, so one
            // more word or text step is taken from the new position.
            if (common.resolve(mDocumentView) instanceof LineView)
                returnPosition = wordNavigation ? getNextWordPosition(returnPosition, next)
                        : getNextTextPosition(returnPosition, next);

            // The result may land in another foreign label, so this repeats. It stops once the
            // position is null or lies outside any label container other than the one holding the
            // current view.
            return skipFieldLabelPosition(returnPosition, next, wordNavigation);
        }
        return position;
    }

    protected void showSpecialCharacters(final Boolean showSpecialCharacters)
    {
        // null toggles the current state. A non-null value is used as given.
        final boolean show = showSpecialCharacters == null ? !isShowSpecialCharacters() : showSpecialCharacters;

        // do only act if the value is different to the current state
        if (show != mFormatterConfiguration.isRenderFormatterSymbols())
        {
            mFormatterListener.setShowSpecialCharacters(show);
            // Change the configuration object used by the formatter
            // and trigger a reformat.
            mFormatterConfiguration.setRenderFormatterSymbols(show);
            // The configuration must be changed before it is handed to the formatter and before
            // the reformat, or the reformat would use the old symbol setting.
            mFormatter.updateConfiguration(mFormatterConfiguration);
            fireShowFormatterSymbols(show);
            reformatDocument(true);
        }
    }

    public boolean isShowSpecialCharacters()
    {
        return mFormatterConfiguration.isRenderFormatterSymbols();
    }

    private void resolveSpecialCharacters(final boolean searchThroughDocument)
    {
        if (isShowSpecialCharacters())
        {
            // The set is rebuilt on every pass, so a search limited to the caret's Par replaces
            // the earlier document-wide result.
            mSpecialCharacters.clear();

            final FontMetricsContainerProvider fontMetricsContainerProvider = new FontMetricsContainerProvider(
                    mFormatterFactory.getFontMetricsManager());
            final SpecialCharacterVisitor visitor = new SpecialCharacterVisitor(fontMetricsContainerProvider);
            // Start visiting with the whole document or only with the Par container
            // of the caret position.
            final ParentedView root = searchThroughDocument ? mDocumentView
                    : ViewFinder.getParentView(
                            mCaret.getViewPosition().resolve(mDocumentView), ParView.class);

            mSpecialCharacters.addAll(visitor.findSpecialCharaters(root));
            fireSpecialCharactersFound(searchThroughDocument);
        }
        // Runs even when special characters are hidden, so the action's selected state also
        // follows the off state.
        mActionManager.setActionSelectedState(ActionCode.SHOW_SPECIAL_CHARACTERS, isShowSpecialCharacters());
    }

    // ==============
    // Private methods
    // ------------------------------

    /**
     * Changes the style of the selected spans or of the span at the caret position.
     *
     * @param actionCode
     *            the action code that led to the style change
     * @param data
     *            the new style value
     * @param font
     *            whether only the font handling is to be applied
     */
    private void changeSpanStyle(final ActionCode actionCode, final Object data, final boolean font)
            throws OperationFailedException
    {
        // Do we have a text selection?
        if (mTextSelectionHandler.isSelected())
        {
            changeSpanStyleOnTextSelection(mTextSelectionHandler.getTextSelection(), actionCode,
                    data);
        }
        else
        {
            showCaret(true);

            // Get the span at the current caret position.
            final Span span = getCurrentSpan();
            // If the caret is not at a particular span it makes no sense
            // to update the span style.
            if (span == null)
                return;

            // First call with a new span? Get span style from current span.
            if (mChangeStyleValue == null)
            {
                // The builder is created only while it is null, so later changes without a
                // selection are merged into the same pending style instead of being re-read from
                // the span.
                mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
                extractSpanFontProperties(span, mChangeStyleValue);
            }

            if (!font)
                updateSpanStyleChangeValue(actionCode, data, true,
                        mChangeStyleValue.getBuiltInstance()
                                .getLocalPropertyValues());

            // The font state and the properties view selection font are updated both when font is
            // set and when it is not.
            updateFont(actionCode, data);

            // Update the UI components
            mActionManager.updateProperties(
                    mChangeStyleValue.getBuiltInstance().getLocalPropertyValues(),
                    ActionStateManager.WatchedStyle.SPAN_STYLE);
        }
    }

	private void updateFont(final ActionCode fontChangeAction, final Object data) throws OperationFailedException
	{
		// Process the parameter: depending on the font style action,
		// the parameter value must be used or the actual state inverted.
		boolean change = true;
		// CHANGE_FONT_STYLE toggles against the pending style. If it already has the given style,
		// change becomes false and the style is removed. Every other action always applies its
		// value.
		if (fontChangeAction == ActionCode.CHANGE_FONT_STYLE)
		{
			final FontStyleValue styleValue = mChangeStyleValue.getBuiltInstance().getFontStyle();
			change = !styleValue.hasStyle((FontStyle) data);
		}

		updateSpanStyleChangeValue(fontChangeAction, data, change,
				mChangeStyleValue.getBuiltInstance().getLocalPropertyValues());

		// The Font is built after the update above, so it reflects the value just set.
		final Font font = new Font(mChangeStyleValue.getBuiltInstance().getFontSize(),
				mChangeStyleValue.getBuiltInstance().getFontFamily(),
				mChangeStyleValue.getBuiltInstance().getFontStyle(),
				mChangeStyleValue.getBuiltInstance().getBaseFontSize());

		// Update the selected font on the action manager (-> shown in
		// properties view).
		final Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
		// The properties view gets the font as resolved through its alias, not the font built from
		// the raw style values.
		mActionManager.setSelectionFont(activeFont);
	}

    /**
     * Seeds the pending builder with the span's font so that font changes start from the span's
     * current font values.
     */
    private void extractSpanFontProperties(final Span span, final SpanStyle.Builder result)
    {
        final SpanStyle style = span.getStyle();
        result.getBuiltInstance().setProperty(TextFontProperties.FONT_SIZE, style.getFontSize());
        result.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, style.getFontFamily());
        result.getBuiltInstance().setProperty(TextFontProperties.FONT_STYLE, style.getFontStyle());
        result.getBuiltInstance().setProperty(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
    }

    /**
     * Writes the span's four font properties into result, replacing any earlier values for those
     * keys.
     */
    private void extractSpanFontProperties(final Span span, final PropertyValues result)
    {
        final SpanStyle style = span.getStyle();
        result.put(TextFontProperties.FONT_SIZE, style.getFontSize());
        result.put(TextFontProperties.FONT_FAMILY, style.getFontFamily());
        result.put(TextFontProperties.FONT_STYLE, style.getFontStyle());
        result.put(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
    }

    private void changeSpanStyleOnTextSelection(final TextSelection selection, final ActionCode actionCode, final Object data)
            throws OperationFailedException
    {
        // During the operation there may occur errors (or result in
        // empty operations...). operation.undo() must be called
        // to undo a broken operation.
        ComplexOperation operation = null;

        // True: change should be applied.
        // False: change shouldn't be applied (e.g. deactivation)
        boolean change = true;

        TextSelection textSelection = selection;
        // The font style toggle is decided once for the whole selection. change is false only when
        // haveSameFontStyle reports true for this style, so the style is then cleared on every
        // span instead of being applied.
        if (actionCode == ActionCode.CHANGE_FONT_STYLE)
            change = !mTextSelectionHandler.haveSameFontStyle((FontStyle) data);

        // This pairs with fireAfterOperationExecute in the finally block, which also runs on the
        // early return and on exceptions.
        fireBeforeOperationExecute();
        try
        {
            // The splitted text selection may consists of ContentText segments
            // residing in different Spans. The style operation must be applied
            // on all Par segments.
            // First split the text selection and get the resulting text selection.
            if(textSelection.isTableSelection(mDocument))
            {
                // Table selections are not split. An empty complex operation is executed instead,
                // so the code below has an operation to add to and a selection to read.
                operation = new ComplexOperation(false, textSelection, textSelection);
                operation.execute(mDocument);
            }
            else
            {
                operation = getElementOperator().splitText(textSelection);
            }
            // Splitting moves boundaries, so the selection produced by the operation replaces the
            // one passed in.
            textSelection = operation.getTextSelection();

            final List<Span> spans = mTextSelectionHandler.getSelectedSpans(textSelection, true);

            if (spans.isEmpty())
            {
                // Undo and reformat are needed only when the split actually changed the document.
                if (!operation.isEmpty())
                {
                    // The init split operation did an actual text split although
                    // no span was chosen in style change -> undo the operation.
                    operation.undo(mDocument);
                    // Must be reverted also on the view level. Calling reformatDocument()
                    // will do this.
                    // TODO: implement without reformatDocument().
                    reformatDocument(true, false);
                }
                return;
            }

            // One PropertyValues is reused for all spans. Per span, only the four font keys are
            // overwritten by extractSpanFontProperties before the change value is merged in.
            PropertyValues props = new PropertyValues();
            // Apply the operation on every selected text component.
            for (final Span span : spans)
            {
                // The new style value may depend on the span's current
                // style. So the new style value instance must be adapted
                // for every span.
                extractSpanFontProperties(span, props);
                updateSpanStyleChangeValue(actionCode, data, change, props);

                final Operation op = span.getStyleChangeOperation(props);
                if (op != null)
                {
                    // Each span operation runs at once and is then added to the complex operation,
                    // so undoing the complex operation on failure reverts the spans already
                    // changed.
                    op.execute(mDocument);
                    operation.addOperation(op);
                }
            }
            // This is reached only when every span succeeded. An exception in the loop skips it
            // and undoes what has run.
            addExecutedOperation(operation, null);
        }
        catch (OperationFailedException ex)
        {
            // In case of an error on text segment's fonts in a text selection,
            // return to a the previous state.
            if (operation != null)
                operation.undo(mDocument);
            // The document is rolled back before the exception propagates, so the caller sees the
            // state from before the split.
            throw ex;
        }
        finally
        {
            fireAfterOperationExecute();
        }
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(final Class<E> elementClass, final AbstractStyle.BuilderFactory styleBuilderFactory, final Property<T, X> property, final T data)
            throws OperationFailedException
    {
        changeStyleProperty(elementClass, styleBuilderFactory, property, data, false);
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(final Class<E> elementClass, final AbstractStyle.BuilderFactory styleBuilderFactory, final Property<T, X> property, final T data, boolean allowNullData)
            throws OperationFailedException
    {
        // null data is ignored unless explicitly allowed. The four-argument overload never allows
        // it.
        if (data == null && !allowNullData)
            return;

        // Nothing to change without a current view, unless an image is selected.
        if (mCurrentView == null && !mCaret.isImageSelected(mDocument))
            return;

        final List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);

        final TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation complexChangeOperation = new ComplexOperation(false, textSelection, textSelection);
        for (final E element : elements)
        {
            // The per-element operations are only collected here. They run together in
            // executeOperation below.
            final Operation operation = element.changeStyleProperty(mCaret.getPosition(),
                    styleBuilderFactory, property, data);
            complexChangeOperation.addOperation(operation);
        }
        // Without a text selection the complex operation is unwound before execution.
        executeOperation(textSelection == null
                            ? complexChangeOperation.unwind()
                            : complexChangeOperation);

        // If the operation was 'cancelled' (denial because of invalid parameters),
        // reset the action parameter to its previous value.
        if (!complexChangeOperation.isExecuted())
        {
            // Only the three indent properties reset an action parameter. Any other property
            // leaves the UI unchanged.
            checkRevertedChangeStylePropertyOperation(property);
        }
    }

    private <E extends ContentElement> void changeStyleProperties(final Class<E> elementClass, final Property[] properties, final Object[] data)
            throws OperationFailedException
    {
        // Nothing to change without a current view, unless an image is selected.
        if (mCurrentView == null && !mCaret.isImageSelected(mDocument))
            return;

        final List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);

        final TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation complexChangeOperation = new ComplexOperation(false, textSelection, textSelection);
        for (final E element : elements)
        {
            // properties and data are parallel arrays. data must hold at least as many entries as
            // properties, or indexing fails.
            for (int i = 0; i < properties.length; i++)
            {
                final Operation operation = element.changeStyleProperty(mCaret.getPosition(), null, properties[i],
                        data[i]);
                complexChangeOperation.addOperation(operation);
            }
        }
        // Without a text selection the complex operation is unwound before execution.
        executeOperation(textSelection == null
                ? complexChangeOperation.unwind()
                : complexChangeOperation);

        // If the operation was 'cancelled' (denial because of invalid parameters),
        // reset the action parameter to its previous value.
        if (!complexChangeOperation.isExecuted())
        {
            // Every property of the batch is checked, since the whole complex operation was
            // refused.
            for (final Property property : properties)
                checkRevertedChangeStylePropertyOperation(property);
        }

    }

    private <T, X extends PropertyGroup> void checkRevertedChangeStylePropertyOperation(final Property<T, X> property)
    {
        if (AlignIndentProperties.FIRST_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getFirstIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_FIRST_INDENT, v);
        }
        else if (AlignIndentProperties.LEFT_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getLeftIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_LEFT_INDENT, v);
        }
        else if (AlignIndentProperties.RIGHT_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getRightIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_RIGHT_INDENT, v);
        }
    }

    private void insertHyperlink(final Object data) throws OperationFailedException
    {
        // The value is wrapped in double quotes to form a STRING script literal: data x gives "x".
        // data must not be null.
        final String dataString = '"' + data.toString() + '"';
        if (mCaret.isImageSelected(mDocument))
        {
            final ContentElement contentElement = (ContentElement) mCaret.getPosition().resolve(
                    mDocument);
            // If the caret does not resolve to an Image, nothing is changed.
            if (contentElement instanceof Image)
            {
                final Operation operation = ((Image) contentElement).setHyperlink(new Script(
                        dataString, null, ScriptType.STRING));
                executeOperation(operation);
            }
        }
        else
        {
            setSpanHyperlink(dataString);
        }
    }

    private void setSpanHyperlink(final String hyperlinks) throws OperationFailedException
    {
        if (mTextSelectionHandler.isSelected())
        {
            TextSelection selection = mTextSelectionHandler.getTextSelection();
            ComplexOperation operation = null;

            fireBeforeOperationExecute();
            try
            {
                // The splitted text selection may consists of ContentText segments
                // residing in different Spans. The operation must be applied
                // on all Par segments.
                // First split the text selection and get the resulting text selection.
                if(selection.isTableSelection(mDocument))
                {
                    operation = new ComplexOperation(false, selection, selection);
                    operation.execute(mDocument);
                }
                else
                {
                    operation = getElementOperator().splitText(selection);
                }
                selection = operation.getTextSelection();

                final List<Span> spans = mTextSelectionHandler.getSelectedSpans(selection, true);

                // Same rule as for style changes: with no span selected, a split that changed the
                // document is undone and the view rebuilt.
                if (spans.isEmpty())
                {
                    if (!operation.isEmpty())
                    {
                        // The init split operation did an actual text split although
                        // no span was chosen -> undo the operation.
                        operation.undo(mDocument);
                        // Must be reverted also on the view level. Calling reformatDocument()
                        // will do this.
                        // TODO: implement without reformatDocument().
                        reformatDocument(true, false);

                    }
                    return;
                }

                // Apply the operation on every selected text component.
                for (final Span span : spans)
                {
                    final Operation op = span
                            .setHyperlink(new Script(hyperlinks, null, ScriptType.STRING));
                    if (op != null)
                    {
                        op.execute(mDocument);
                        // Executed first, then recorded, so the undo in the catch block also
                        // reverts spans already linked.
                        operation.addOperation(op);
                    }
                }
                addExecutedOperation(operation, null);
            }
            catch (OperationFailedException ex)
            {
                // In case of an error on text segments in a text selection,
                // return to a the previous state.
                if (operation != null)
                    operation.undo(mDocument);
                // The document is restored before rethrowing.
                throw ex;
            }
            finally
            {
                fireAfterOperationExecute();
            }
        }
        else
        {
            // Without a selection only the span at the caret gets the hyperlink. No span there
            // means no change.
            final Span span = getCurrentSpan();
            if (span != null)
            {
                final Operation operation = span.setHyperlink(new Script(hyperlinks, null,
                        ScriptType.STRING));
                executeOperation(operation);
            }
        }
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeImageStyle(
            final Property<T, X> stylePropertyName, final T data, boolean allowNullData) throws OperationFailedException
    {
        // The image check comes before the null check, so without a selected image nothing happens
        // whatever data holds.
        if (!mCaret.isImageSelected(mDocument))
            return;

        if (!allowNullData && data == null)
            return;

        final ContentElement contentElement = (ContentElement) mCaret.getPosition().resolve(
                mDocument);
        // The caret position must resolve to a ContentElement. The cast fails otherwise.
        final Operation operation = contentElement.changeStyleProperty(mCaret.getPosition(), null,
                stylePropertyName, data);
        executeOperation(operation);
    }

    private void setImageOriginalSizeProperty() throws OperationFailedException
    {
        final TreePosition position = mCaret.getPosition();
        final ContentElement contentElement = (ContentElement) position.resolve(mDocument);
        final TextSelection selection = mTextSelectionHandler.getTextSelection();
        // changes the stretch property to 'original size' and removes all width and height
        // properties.
        ComplexOperation operation = new ComplexOperation(false, selection, selection);
        // The stretch mode and the removal of both dimensions go into one complex operation, so
        // they are executed together.
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.STRETCH, Stretch.ORIGINAL_SIZE));
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.HEIGHT, null));
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.WIDTH, null));

        executeOperation(operation);
    }

    @SuppressWarnings("rawtypes")
    private void setImageWidthOrHeightProperty(Property property, UnitValue data) throws OperationFailedException
    {
        final TreePosition position = mCaret.getPosition();
        final ContentElement contentElement = (ContentElement) position.resolve(mDocument);
        final TextSelection selection = mTextSelectionHandler.getTextSelection();

        final ComplexOperation operation = new ComplexOperation(false, selection, selection);

        Stretch stretch = null;
        // A style-less element is treated like a null stretch.
        if (contentElement.getStyle() != null)
        {
            stretch = ((StretchPropertyGroup) contentElement.getStyle()).getStretch();
        }
        // If the stretch property is originalSize or null, change it to keep aspect ratio
        // (or back to original size when the value is removed).
        if (stretch == null || stretch == Stretch.ORIGINAL_SIZE)
        {
            // Setting a dimension switches an original-size image to KEEP_ASPECT_RATIO. Clearing
            // it keeps ORIGINAL_SIZE. The stretch change is added before the dimension change.
            Object value = (data != null) ? Stretch.KEEP_ASPECT_RATIO : Stretch.ORIGINAL_SIZE;
            operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                    StretchProperties.STRETCH, value));
        }
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                property, data));

        // Unlike the other image changes, this operation is always unwound, whether or not text is
        // selected.
        executeOperation(operation.unwind());
    }

    private void changeParStyle(final ActionCode actionCode, final Object data)
            throws OperationFailedException
    {
        final TextSelection selection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation operation = new ComplexOperation(false, selection, selection);

        final List<Par> pars = mTextSelectionHandler.getSelectedPars();
        for (final Par par : pars)
        {
            // The change value is computed per Par, because getParStyleChangeValue receives the
            // Par and may depend on its current style.
            final Operation op = par.getStyleChangeOperation(mCaret.getPosition(),
                    getParStyleChangeValue(actionCode, par, data));
            operation.addOperation(op);
        }
        // Without a text selection the operation is unwound before execution, as in the style
        // property changes.
        executeOperation(selection == null
                ? operation.unwind()
                : operation);
    }

  private PropertyValues getParStyleChangeValue(ActionCode actionCode, Par par, Object data) {
    ParStyle style = par.getStyle();
    Property property = null;
    Object newValue = null;
    switch (actionCode) {
      case CHANGE_PAR_INCREASE_INDENT:
        property = AlignIndentProperties.LEFT_INDENT;
        UnitValue value = style.getLeftIndent();
        // Steps by 1.0 in the indent's own unit, so 2.5 cm becomes 3.5 cm.
        newValue = UnitValue.valueOf(value.getValue(value.getUnit()) + 1.0, value.getUnit());
        break;
      case CHANGE_PAR_DECREASE_INDENT:
        property = AlignIndentProperties.LEFT_INDENT;
        value = style.getLeftIndent();
        // Clamped so the indent never goes below 0.
        newValue = UnitValue.valueOf(Math.max(0.0, value.getValue(value.getUnit()) - 1.0),
            value.getUnit());
        break;
      case CHANGE_PAR_SPACE_AFTER:
        property = BackgroundBorderProperties.SPACE_AFTER;
        newValue = createSpacing((UnitValue) data, style.getSpaceAfter());
        break;
      case CHANGE_PAR_SPACE_BEFORE:
        property = BackgroundBorderProperties.SPACE_BEFORE;
        newValue = createSpacing((UnitValue) data, style.getSpaceBefore());
        break;
      case CHANGE_PAR_LINE_SPACING:
        property = AlignIndentProperties.LINE_SPACING;
        LineSpacing spacing = (LineSpacing) data;
        // Only a type chosen without a value gets a default. AT_LEAST and LEADING get 0 pt and
        // PROPORTIONAL gets 100 relative. FIXED uses the selection font size divided by 1000, so
        // 11000 gives 11.0 pt, or 12 pt when no font is known.
        if (data != null && spacing.getValue() == null && spacing.getType() != null) {
          switch (spacing.getType()) {
            case AT_LEAST:
            case LEADING:
              spacing = new LineSpacing(spacing.getType(), UnitValue.valueOf(0.0, UnitValue.Unit.PT));
              break;
            case PROPORTIONAL:
              spacing = new LineSpacing(LineSpacingType.PROPORTIONAL,
                  UnitValue.valueOf(100.0, UnitValue.Unit.RELATIVE));
              break;
            case FIXED:
              Font font = mTextSelectionHandler.getSelectionFont();
              spacing = new LineSpacing(LineSpacingType.FIXED,
                  UnitValue.valueOf(font == null ? 12.0 : (font.getSize() / 1000.0), UnitValue.Unit.PT));
              break;
          }
        }
        newValue = spacing;
        break;
      case CHANGE_ACCESSIBILITY_ROLE:
        property = AccessibilityProperties.ROLE;
        newValue = data;
        break;
    }
    // Returns null for unhandled action codes or null data, so the caller can tell there is
    // nothing to apply.
    return newValue == null ? null : PropertyValues.singletonPropertyValues(property, newValue);
  }

  /**
   * Keeps the resolution of the existing spacing. Without one, only the distance is set.
   */
  private Spacing createSpacing(UnitValue newDistance, Spacing originalPattern) {
    Spacing newSpacing;
    if (originalPattern != null) {
      newSpacing = new Spacing(newDistance, originalPattern.getResolution());
    } else {
      newSpacing = new Spacing(newDistance);
    }
    return newSpacing;
  }

  /**
   * Writes into values in place. Font style and size changes read the current entry from values,
   * so it must already hold them.
   */
  private void updateSpanStyleChangeValue(ActionCode actionCode, Object data, boolean apply,
      PropertyValues values) {
    Property property = null;
    Object newValue = null;
    switch (actionCode) {
      case CHANGE_LANGUAGE:
        property = HyphenationSpellcheckingProperties.LANGUAGE;
        newValue = data;
        break;
      case CHANGE_FONT_STYLE:
        property = TextFontProperties.FONT_STYLE;
        FontStyleValue fontStyleValue = values.get(TextFontProperties.FONT_STYLE);
        newValue = new FontStyleValue(
            fontStyleValue.getFontStyleValueChange(((FontStyle) data), apply));
        break;
      case CHANGE_FONT_FAMILY:
        property = TextFontProperties.FONT_FAMILY;
        newValue = new FontFamily(((String) data));
        break;
      case INCREASE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        FontSize currentSize = values.get(TextFontProperties.FONT_SIZE);
        // One step is 1000 size units, so 12000 becomes 13000.
        newValue = new FontSize(currentSize.getSize() + 1000);
      }
      break;
      case DECREASE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        FontSize currentSize = values.get(TextFontProperties.FONT_SIZE);
        newValue = new FontSize(currentSize.getSize() - 1000);
      }
      break;
      case CHANGE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        UnitValue value = (UnitValue) data;
        newValue = FontSize.getNormalizedSize(value);
      }
      break;
      case CHANGE_TEXT_COLOR:
        property = TextFontProperties.TEXT_COLOR;
        newValue = data;
        break;
      case CHANGE_ACCESSIBILITY_ROLE:
        property = AccessibilityProperties.ROLE;
        newValue = data;
        break;
      case WORD_SPELL_CHECKING:
        property = HyphenationSpellcheckingProperties.SPELLCHECKING;
        // Ignores data and always switches spellchecking off for the span.
        newValue = false;
        break;
    }
    // A null value leaves values unchanged, so unhandled codes are a no-op.
    if (newValue != null) {
      values.put(property, newValue);
    }
  }

  /**
   * Pages are centred horizontally, so half the free editor width is removed. Example: editor
   * 800000, page 600000, x 150000 gives 50000. Positions left of the page clamp to 0.
   */
  int getHorizontalOffsetOnPage(PageView page, int xEditorOffsetMPT) {
    int xOffset =
        xEditorOffsetMPT - (mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2;
    return xOffset < 0 ? 0 : xOffset;
  }

  /**
   * Maps an editor y offset into the given page: subtract the first page gap and each preceding
   * page's height. Unless the view is responsive, also subtract the gap after each page, and a
   * point inside a gap maps to 0. Example: gap 20 before the first page, page heights 800,
   * inter-page gap 10, y 850 on page two gives 850-20-800-10 = 20.
   */
  int getVerticalOffsetOnPage(PageView page, int yEditorOffsetPT) {
    int yOffset =
        yEditorOffsetPT - mEditor.getFirstPageGap();
    Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
    for (PageView child : mDocumentView.getChildren()) {
      if (child.equals(page)) {
        break;
      }
      yOffset -= ViewPropertiesHandler.getSizeProperty(child).getY();
      if (responsive == null || !responsive) {
        yOffset = yOffset > mEditor.getInterPageGap() ? yOffset - mEditor.getInterPageGap() : 0;
      }
    }
    return yOffset;
  }

  /**
   * Inverse of the two offset methods: the page's top-left corner in editor coordinates.
   * Responsive documents stack pages with no inter-page gap, and a null RESPONSIVE counts as not
   * responsive.
   */
  Point getEditorPosition(PageView page) {
    int yOffset = mEditor.getFirstPageGap();
    Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
    for (PageView child : mDocumentView.getChildren()) {
      if (child.equals(page)) {
        break;
      }
      yOffset += ViewPropertiesHandler.getSizeProperty(child).getY() + (responsive == null || !responsive
          ? mEditor.getInterPageGap() : 0);
    }
    return Point.valueOf((mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2, yOffset);
  }

  /**
   * A focus-keeping view clicked outside its width yields an inline-object position and forces
   * editor focus.
   */
  void handleOffsetPosition(ContentView view, int offsetPT, boolean autoScroll) {
    mCaret.setAutoScroll(autoScroll);
    CaretPosition position;
    if (view.maintainsFocus() && (offsetPT < 0 || offsetPT > view.getWidth())) {
      position = CaretPosition.fromInlineObject(view, offsetPT);
      position.setForceEditorFocus(true);
    } else {
      position = calculateCaretPosition(view, offsetPT);
    }
    setCaretPosition(position, false);
  }

  /**
   * An image with no views gets only a tree position and its style, with no view position or
   * default size.
   */
  protected void selectImage(AbstractImage image) {
    ElementViewInfo info = mFormatterListener.getViewInfo(image);
    if (info != null) {
      ImageBoxView box = (ImageBoxView) info.getViews().get(0);
      handleImagePosition((ImageView) box.getChild(0), false);
    } else {
      mCaret.setPosition(new TreePosition(image));
      updateImageStyle(image, null);
    }
  }

  public void handleImagePosition(ImageView view, boolean autoScroll) {
    // Ignored while rendering is pending, because the view tree may not match the document yet.
    if (!mRenderer.isPending()) {

      resetCaret();

      mCaret.setHidden(true);

      ElementInfo info = mFormatterListener.getElementInfo(view.getParent());
      if (info != null) {
        AbstractImage image = (AbstractImage) info.getElement();
        String imageType = image.getType();
        // Attachment images put the caret on their page element and page view index rather than on
        // the image. The page element is also passed to the action manager.
        if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
          PageView page = ViewFinder.getParentView(view, PageView.class);
          Element pageElement = mFormatterListener.getElementInfo(page).getElement();
          mCaret.setPosition(new TreePosition(pageElement));
          mCaret.setRepeatedViewIndex(getElementViewIndex(page));
          mCaret.setViewPosition(new ViewTreePosition(view));
          resolveCurrentPart(pageElement);
          mActionManager.setCurrentElement(image, null, getDocumentLanguage(), pageElement,
              getCurrentInstance());
        } else {

          mCaret.setPosition(new TreePosition(image));

          mCaret.setViewPosition(new ViewTreePosition(view));

          resolveCurrentPart(image);
          mActionManager.setCurrentElement(image, null, getDocumentLanguage(),
              getCurrentInstance());

        }
        // The rendered size serves as the default for auto-sized image properties.
        Point imageDefaultAutoValue = view.getSize();
        updateImageStyle(image, imageDefaultAutoValue);

        fireImageSelected(image, view, autoScroll);
      }
    }
  }

  private void updateImageStyle(AbstractImage image, Point imageDefaultAutoValue) {
    String imageType = image.getType();
    ActionStateManager.WatchedStyle watchedStyle =
        imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")
            ? ActionStateManager.WatchedStyle.ATTACHMENT_STYLE
            : ActionStateManager.WatchedStyle.IMAGE_STYLE;
    if (imageDefaultAutoValue != null) {
      mActionManager.setSelectedImageDefaultAutoValue(imageDefaultAutoValue, watchedStyle);
    }
    // Attachments show their section's style rather than the image's own style.
    Object styleSource =
        image instanceof AttachmentImage ? ((AttachmentImage) image).getAttachmentSectionStyle()
            : image.getStyle();
    mActionManager.updateSelectionStyle((Style) styleSource, watchedStyle);
  }

  /**
   * Empty hook for subclasses.
   */
  void checkModelSelected(boolean selectModel, Element element, Part currentPart, Part oldPart) {
  }

  /**
   * Empty hook for subclasses.
   */
  void checkModelSelected(boolean selectModel) {
  }

  protected ModelSelectionParameter getModelSelectionParameter(TreePosition position) {
    return getModelSelectionParameter(position, true);
  }

  /**
   * Walks outward from the element at position and returns the first enclosing part that is
   * selectable and has views. Returns null when none qualifies.
   */
  protected ModelSelectionParameter getModelSelectionParameter(TreePosition position,
      boolean checkSelectable) {
    AbstractPart parentPart = ElementFinder.getParentAbstractPart(position.resolve(mDocument, true));
    while (parentPart != null) {
      if (parentPart instanceof ContainerChild || parentPart instanceof SectionChild
          || parentPart instanceof TableChild) {
        if (!checkSelectable || isModelSelectable(parentPart, position)) {
          Part dynamicPart = null;
          Part part = null;
          // A PartRef with a data URI resolves its part per position. Otherwise the first child is
          // taken as the part.
          if (parentPart instanceof PartRef && DataUri.hasUriSet(((PartRef) parentPart).getDataUri())) {
            dynamicPart = ((PartRef) parentPart).getPartAt(position);
            part = dynamicPart;
          } else {
            Element child = (Element) parentPart.getChildren().get(0);
            if (checkSelectable) {
              part = (Part) child;
            } else if (child instanceof Part) {
              if ((parentPart instanceof PartRef || !Utils.isEmpty(((Part) parentPart).getEditorResolvedUri()))) {
                part = (Part) child;
              }
            }
          }

          if (part != null) {
            List<Element> elements = ElementFinder.getContent(part);
            List<ParentedView> views = new ArrayList<>();
            AbstractPartInstance partInstance = getCurrentPartInstance(part);
            for (Element element : elements) {
              List<? extends ParentedView> elementViews = getElementViews(element);
              for (ParentedView elementView : elementViews) {
                // Keeps only views rendered within the current part instance or instances nested
                // in it. If partInstance is null, every view passes.
                if (hasParentInstance(getPartInstance(elementView), partInstance)) {
                  views.add(elementView);
                }
              }
            }
            // With no matching views, the search goes on with the next enclosing part.
            if (!views.isEmpty()) {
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
   * A Part needs a non-empty editor-resolved URI. Only Parts and PartRefs qualify, and only if
   * movable for the current user roles.
   */
  protected boolean isModelSelectable(AbstractPart modelElement, TreePosition position) {

    boolean isPart = modelElement instanceof Part;
    if (isPart && Utils.isEmpty(((Part) modelElement).getEditorResolvedUri())) {
      return false;
    }
    return (isPart || modelElement instanceof PartRef) && modelElement.canBeMoved(mUserRoles);
  }

  protected ModelSelectionParameter createModelSelectionParameter(AbstractPart modelElement,
      Part dynamicPart, AbstractPartInstance partInstance, List<ParentedView> views) {
    return new ModelSelectionParameter(modelElement, dynamicPart, partInstance, views);
  }

  /**
   * Climbs from the current instance to the one whose part is this exact object, or null.
   */
  public AbstractPartInstance getCurrentPartInstance(Part part) {
    AbstractPartInstance partInstance = getCurrentInstance();
    while (partInstance != null && partInstance.getPart() != part) {
      Element parent = partInstance.getParent();
      partInstance = parent instanceof AbstractPartInstance ? (AbstractPartInstance) parent : null;
    }
    return partInstance;
  }

  /**
   * True when parent is instance itself or one of its ancestors. A null parent matches every
   * chain, since the walk ends at null.
   */
  private boolean hasParentInstance(AbstractPartInstance instance, AbstractPartInstance parent) {
    while (instance != null && instance != parent) {
      Element parentElement = instance.getParent();
      instance = parentElement instanceof AbstractPartInstance ? (AbstractPartInstance) parentElement : null;
    }
    return instance == parent;
  }

  /**
   * A null clickPositionPT means the menu was opened by keyboard. The point is then built from the
   * caret: page origin plus view position plus caret offset, at the view's vertical middle.
   */
  protected void handleContextMenu(ParentedView view, int xViewOffsetPT, int yViewOffsetPT, Point clickPositionPT) {

    Element element = null;
    if (view instanceof ContentView) {
      boolean keyboard = clickPositionPT == null;
      CaretPosition position;
      if (keyboard) {
        // With no caret view position a keyboard request does nothing.
        if (mCaret.getViewPosition() == null) {
          return;
        }
        position = calculateCaretPosition(mCaret.getViewPosition());
        view = position == null ? mCaret.getViewPosition().resolve(mDocumentView)
            : position.getContentView();
        int offsetMPT = position == null ? 0 : position.getOffsetMPT();
        Point pagePosition = getEditorPosition(ViewFinder.getParentView(view, PageView.class));
        Point viewPosition = ViewPropertiesHandler.getAbsolutePosition(view);
        clickPositionPT = Point.valueOf(pagePosition.getX() + viewPosition.getX() + offsetMPT,
            pagePosition.getY() + viewPosition.getY() + view.getSize().getY() / 2);
        // No caret position: retry with the computed point, which takes the mouse path, so the
        // recursion runs at most once.
        if (position == null) {
          handleContextMenu(view, xViewOffsetPT, yViewOffsetPT, clickPositionPT);
          return;
        }
      } else {
        position = calculateCaretPosition((ContentView) view, xViewOffsetPT);
      }
      List<ParView> pars = (List<ParView>) getViews(ViewFinder.getParentView(position.getContentView(),
          ParView.class));
      // Old corrections are cleared before checking, so none from a previous word remain.
      mActionManager.setActionValues(ActionCode.WORD_CORRECTIONS, null);
      boolean checking = mSpellCheckManager != null && mSpellCheckManager.checkSingleWord(position.getContentView(),
          pars, position.getOffset());
      mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, checking);
      mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, checking);

      element = mFormatterListener.getElementInfo(view).getElement();
      // A right click outside the current selection drops the selection and moves the caret there,
      // keeping the caret's hidden state. Inside the selection it stays as is.
      if (!keyboard && element != null) {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        TreePosition current = calculateTreePosition(position);
        if (current != null && (selection == null || !selection.isInside(current))) {
          boolean caretHidden = mCaret.isHidden();
          mTextSelectionHandler.clearTextSelection();
          setCaretPosition(position, false, false);
          mCaret.setHidden(caretHidden);
        }
      }
    } else {
      mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, false);
      mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, false);
      if (view instanceof ImageView) {
        element = mFormatterListener.getElementInfo(view.getParent()).getElement();
        if (element != null) {
          handleImagePosition((ImageView) view, false);
        }
      }
    }

    // Table menus are visible whenever the view lies in a cell view.
    boolean insideTable = ViewFinder.getParentCellView(view) != null;
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_CELL, insideTable);
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_ROW, insideTable);
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_COLUMN, insideTable);

    if (element != null) {
      Cell cell = ElementFinder.getParentCell(element);
      Table table = ElementFinder.getParentElement(element, Table.class);
      if (cell != null && table != null) {
        Table.TablePosition cellPosition = Table.getCellPosition(cell, getCurrentInstance());
        int columnCount = table.getColumnCount();
        int column = cellPosition.getColumn();
        // Moves are enabled only away from the edges. With 3 columns, column 0 allows only right
        // and column 2 only left.
        boolean left = column > 0;
        mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_LEFT, left);
        boolean right = column < columnCount - 1;
        mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_RIGHT, right);
      }
    }

    // Runs before the menu event so subclasses can adjust action states.
    setupContextMenuAction(view);

    fireEditorAction(ActionCode.CONTEXT_MENU, new ContextMenuParameter(clickPositionPT,
        (EditableView) view));
  }

  protected void setupContextMenuAction(ParentedView view) {
  }

    boolean shouldMoveThroughFormatterSymbol(Span sourceSpan, int textPosition, AbstractPartInstance instance)
    {
        Character c = sourceSpan.getCharAt(textPosition, instance, null);
        // A null character means the position holds no text, so there is nothing to move through.
        if (c == null)
        {
            return false;
        }
        return Utils.isNonWhitespaceFormatterSymbol(c);
    }

    /**
     * Walks the pages top to bottom, starting below the first page gap, and returns the first page
     * whose bottom edge is at or below the click. With a first gap of 10, page heights of 800 and
     * an inter-page gap of 20, y=815 falls in the gap and resolves to page 2. A click below every
     * page gets the last page, and no pages gives null.
     */
    PageView findPageView(int xOffsetPT, int yOffsetPT)
    {
        if (mEditor == null || mDocumentView == null)
        {
            return null;
        }
        int currentY = mEditor.getFirstPageGap();
        Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView page : mDocumentView.getChildren())
        {
            currentY += ViewPropertiesHandler.getSizeProperty(page).getY();
            if (currentY >= yOffsetPT)
            {
                return page;
            }
            // Responsive layout has no gap between pages; a missing property counts as not
            // responsive.
            currentY += responsive != null && responsive ? 0 : mEditor.getInterPageGap();
        }
        return mDocumentView.getChildCount() == 0 ? null : mDocumentView.getChild(mDocumentView.getChildCount() - 1);
    }

    CaretPosition calculateCaretPositionAtEnd(ContentView view)
    {
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        if (metricContainer != null)
        {
            int totalPTLen = 0;
            String value = view.getValue(true);
            for (int i = 0; i < value.length(); i++)
            {
                totalPTLen += metricContainer.getCharWidth(value.charAt(i));
            }
            int offset = view.length(true);
            // An empty data view still reports offset 1, so the caret goes after its placeholder.
            if (view instanceof SpanDataView && offset == 0)
            {
                offset = 1;
            }
            return new CaretPosition(view, offset, totalPTLen);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(ContentView view, int clickOffsetPT)
    {
        return calculateCaretPosition(view, clickOffsetPT, false);
    }

    CaretPosition calculateCaretPosition(ContentView view, int clickOffsetPT, boolean forceEnd)
    {
        SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(view);
        if (elementInfo == null)
        {
            if (view.maintainsFocus() || view instanceof InlineObjectView)
            {
                return CaretPosition.fromInlineObject(view, clickOffsetPT);
            }
            return null;
        }
        else if (view instanceof TrailingSpacesView)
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

    private CaretPosition calculateCaretPositionInViewContent(ContentView view, int clickOffsetPT, SpanElementInfo elementInfo)
    {
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        int charWidth = 0;
        int offsetPT = 0;
        if (metricContainer != null)
        {
            String value = view.getValue(true);
            int i;
            for (i = 0; i < value.length() && offsetPT < clickOffsetPT; i++)
            {
                charWidth = metricContainer.getCharWidth(value.charAt(i));
                offsetPT += charWidth;
            }

            // Snaps the caret to the nearer character edge. The loop stops after the character
            // that reaches the click, so a click in that character's left half steps back one.
            // With 10pt characters and a click at 23, the loop ends at 30 with i at 3; the
            // difference 7 exceeds 5, giving 20 and i at 2. A click at 27 keeps 30 and i at 3. A
            // click at 0 or less never enters the loop or this step.
            if (offsetPT > clickOffsetPT && clickOffsetPT > 0)
            {
                int difference = offsetPT - clickOffsetPT;
                // If the difference to the clicked position is greater than half of the char width, select the char before
                if (difference > charWidth / 2)
                {
                    offsetPT -= charWidth;
                    i--;
                }
            }

            // Check, if the view should be set at the right edge of the left or right neighbour
            // because the click position is outside of the view at start or end
            if (i == 0 && !view.isFirstChild())
            {
                ContentView prev = ViewFinder.findNextView(view.getParent(), view, false);
                if (ParentedView.neighbours(view, prev) && compareEditRights(view, prev) <= 0)
                {
                    CaretPosition position = calculateCaretPosition(prev, Integer.MAX_VALUE);
                    if (position != null)
                    {
                        return position;
                    }
                }
            }
            else if (i == value.length() && !view.isLastChild())
            {
                ContentView next = ViewFinder.findNextView(view.getParent(), view, true);
                if (ParentedView.neighbours(view, next) && !next.isHyphenView() && compareEditRights(view, next) < 0)
                {
                    return new CaretPosition(next, 0, 0);
                }
            }
            return new CaretPosition(view, i, offsetPT);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(ViewTreePosition position)
    {
        ParentedView view = position.resolve(mDocumentView);
        int offset = position.getOffset();
        ContentView content;
        // An image inside a line resolves to its inline object view. Any other container resolves
        // to its first content view, at its full length when RTL, whatever the given offset was.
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
        // A focus-keeping view has only two caret x positions, its left edge and its full width.
        // Offsets 0 and 1 also request editor focus.
        if (content.maintainsFocus())
        {
            CaretPosition caretPosition = new CaretPosition(content, offset, offset < 1 ? 0 : content.getWidth());
            if (offset == 0 || offset == 1)
            {
                caretPosition.setForceEditorFocus(true);
            }
            return caretPosition;
        }
        return new CaretPosition(content, offset, calculateStringWidth(content, 0, offset));
    }

    /**
     * A span repeated in several views (e.g. across part instances) is matched to the view
     * belonging to the requested instance. A null instance, or no match, falls back to repeat
     * index 0.
     */
    protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, AbstractPartInstance instance)
    {
        if (instance == null)
        {
            return calculateCaretPosition(position, inclusive, 0);
        }
        SpanInfo info = resolveSpanInfo(position);
        if (info != null)
        {
            for (Iterator<SpanInfo.ContentViewOffsetInfo> it = info.values(); it.hasNext(); )
            {
                SpanInfo.ContentViewOffsetInfo viewInfo = it.next();
                ContentView view = viewInfo.getView();
                AbstractPartInstance viewInstance = getPartInstance(view);
                AbstractPartInstance targetInstance = getInstanceByPart(instance.getPart(), viewInstance);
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
     * Climbs the parent chain and stops at the root instance. The root is returned only if its own
     * part matches.
     */
    private AbstractPartInstance getInstanceByPart(AbstractPart part, AbstractPartInstance parentInstance)
    {
        while (parentInstance != null)
        {
            if (parentInstance.getPart().equals(part))
            {
                return parentInstance;
            }
            else if (parentInstance instanceof RootPartInstance)
            {
                return null;
            }
            parentInstance = (AbstractPartInstance) parentInstance.getParent();
        }
        return null;
    }

    /**
     * Returns the caret position for a given text position
     *
     * @param position           the text position
     * @param inclusive          true, if the position should be inclusive, otherwise false
     * @param repeatedViewIndex  index to consider the right view if a span is located in multiple views
     * @return  the caret position
     */
    protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, int repeatedViewIndex)
    {
        SpanInfo info = resolveSpanInfo(position);
        if (info == null)
        {
            return null;
        }

        TreePosition spanPosition = new TreePosition(info.getSpan(), position.getOffset(), position.isInclusive());
        int offsetCorrection = mFormatterListener.getTreePositionOffsetCorrection(spanPosition, repeatedViewIndex);
        int offset = spanPosition.getOffset();

        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection);
        if (viewInfo == null)
        {
            return null;
        }
        ContentView view = viewInfo.getView();
        // Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels for the start and end of the
        // resolved view.
        if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE)
        {
            offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
        }
        // viewOffset is relative to the view's start and mirrored in RTL views. For a view of
        // length 5, logical offset 2 becomes 3.
        int viewOffset = offset - viewInfo.getOffset() - offsetCorrection;
        if (view.isRtl())
        {
            viewOffset = view.length(true) - viewOffset;
        }
        // An inclusive position at the start of a non-empty view binds to the end of the preceding
        // text. That happens only when the preceding view is on the same line and
        // compareEditRights is at most zero.
        if (view.maintainsFocus() || shouldMoveToPreviousView(inclusive, viewOffset, viewInfo))
        {
            ContentView prev;
            // When the view begins the span, the preceding view is found in the view tree;
            // otherwise it is the span's own view covering the previous offset.
            if (viewInfo.getOffset() == 0)
            {
                prev = ViewFinder.findNextView(view.getParent(), view, false);
            }
            else
            {
                viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection - 1);
                prev = viewInfo == null ? null : viewInfo.getView();
            }
            if (compareEditRights(view, prev) <= 0 && prev != null && ViewFinder.getParentLineView(view) == ViewFinder.getParentLineView(prev))
            {
                view = prev;
                viewOffset = view.isRtl() ? 0 : view.length(true);
            }
            if (view.maintainsFocus())
            {
                return CaretPosition.fromInlineObject(view, viewOffset);
            }
        }
        else if (view instanceof InlineObjectView)
        {
            return CaretPosition.fromInlineObject(view, viewOffset);
        }
        else if ((shouldMoveToNextView(inclusive, viewOffset, viewInfo) || view.isHyphenView()) )
        {
            ContentView next = view;
            do
            {
                next = ViewFinder.findNextView(next, true);
            }
            while (next != null && next.isHyphenView());
            if (compareEditRights(view, next) <= 0)
            {
                view = next;
                viewOffset = 0;
            }
        }
        int offsetPT = calculateStringWidth(view, 0, viewOffset);
        return new CaretPosition(view, viewOffset, offsetPT);
    }

    protected SpanInfo resolveSpanInfo(TreePosition position)
    {
        Element element = position.resolve(mDocument, true);
        Span span = ElementFinder.findFirstDomElement(element, Span.class, VisitorTarget.BOTH, true);
        return resolveSpanInfo(span);
    }

    public SpanInfo resolveSpanInfo(Span span)
    {
        return mFormatterListener.resolveSpanInfo(span);
    }

    ViewFontMetricsContainer createFontMetricsContainer(ContentView view)
    {
        FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());
        try
        {
            return provider.loadViewFontMetrics(view);
        }
        catch (MissingFontException ex)
        {
            mLogger.warn(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Inline objects are all or nothing: any positive end gives the full width. Trailing spaces
     * and a zero end have no width, and a missing font gives 0.
     */
    int calculateStringWidth(ContentView view, int start, int end)
    {
        if (view instanceof TrailingSpacesView || end == 0)
        {
            return 0;
        }
        else if (view instanceof InlineObjectView)
        {
            return end > 0 ? view.getWidth() : 0;
        }
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        return metricContainer == null ? 0 : metricContainer.calculateStringWidth(start, end, true);
    }

    /**
     * Empty views never trigger a move to a neighbour.
     */
    private boolean shouldMoveToPreviousView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo)
    {
        ContentView contentView = viewInfo.getView();
        return inclusive && isContentViewStartEnd(contentView, viewOffset, true) && !contentView.isEmpty();
    }

    /**
     * In RTL views offsets are mirrored, so start and end swap.
     */
    protected boolean isContentViewStartEnd(ContentView contentView, int viewOffset, boolean start)
    {
        if (contentView.isRtl())
        {
            start = !start;
        }
        return start ? viewOffset == 0 : viewOffset == contentView.length(true);
    }

    private boolean shouldMoveToNextView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo)
    {
        ContentView contentView = viewInfo.getView();
        return !inclusive &&
                isContentViewStartEnd(contentView, viewOffset, false)
                && !contentView.isEmpty();
    }

    protected TreePosition calculateTreePosition(CaretPosition caretPosition)
    {
        if (caretPosition != null)
        {
            SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(caretPosition.getContentView());
            if (elementInfo != null)
            {
                return caretPosition.getTreePosition(elementInfo.getElement(), elementInfo.getOffset());
            }
            else if (caretPosition.getContentView() instanceof InlineObjectView)
            {
                ParentedView original = ((InlineObjectView) caretPosition.getContentView()).getOriginalView();
                ElementInfo info = mFormatterListener.getElementInfo(original.getParent());
                if (info != null)
                {
                    AbstractPartInstance instance = getPartInstance(original);
                    if (info.getElement() instanceof Image)
                    {
                        return new TreePosition(info.getElement(), caretPosition.getOffset());
                    }
                    Span span = (Span) info.getElement().getParent();
                    int itemOffset = span.getItemTextStartPosition((SpanItem) info.getElement(), instance);
                    return new TreePosition(info.getElement().getParent(), itemOffset + caretPosition.getOffset());
                }
            }
        }
        return null;
    }

    TextSelection calculateTextSelection(ViewTextSelection selection)
    {
        ContentView view = selection.getStartPosition().resolveContentView(mDocumentView);
        // The x offset is 0 because only the character offset affects the tree position. Start and
        // end may lie in different part instances.
        TreePosition start = calculateTreePosition(new CaretPosition(view, selection.getStartPosition().getOffset(), 0));
        AbstractPartInstance instance = getPartInstance(view);

        view = selection.getEndPosition().resolveContentView(mDocumentView);
        TreePosition end = calculateTreePosition(new CaretPosition(view, selection.getEndPosition().getOffset(), 0));

        return new TextSelection(start, end, true, instance, getPartInstance(view));
    }

    protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next)
    {
        return getNextTextPosition(position, next, false);
    }

    protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters)
    {
        ContentView original = position.resolveContentView(mDocumentView);
        if (original == null)
        {
            // Without content, only a selected image is handled; the result is null either way.
            ParentedView sel = position.resolve(mDocumentView);
            if (sel instanceof ImageView)
            {
                handleImagePosition((ImageView) sel, true);
            }
            return null;
        }
        else if (shouldEnterInlineField(original, position.getOffset(), next))
        {
            // Entering an inline field places the caret at its first or last inner position,
            // depending on direction.
            return new ViewTreePosition(original, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
        }

        ContentView current = original;
        int contentLength = current.length(true);
        int offset;
        int lastPosition = contentLength;
        boolean charDirection = next;
        boolean opposite = current.isRtlOppositeToParagraph();
        if (opposite)
        {
            charDirection = !next;
            lastPosition++;
        }

        // In a run whose direction is opposite to the paragraph, character order is reversed, so a
        // step "next" lowers the offset. lastPosition is raised by one so that an offset equal to
        // the length still counts as inside the view. For length 4, a forward step from offset 2
        // gives 1.
        offset = charDirection ? position.getOffset() + 1 : position.getOffset() - 1;
        if (offset >= 0 && offset < lastPosition)
        {
            // An editable data view is never left at offset 1 or length-1 by a step; the sentinel
            // places the caret at its start or end instead.
            if ((next && offset == 1 || !next && offset == contentLength - 1) && current instanceof SpanDataView &&
                    canBeEdited((SpanDataView) current, 0))
            {
                return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
            }
            return new ViewTreePosition(current, offset);
        }

        // Crossing the boundary from offset -1 in an opposite run, or from lastPosition otherwise,
        // counts as reaching the view end. Only a non-end move checks for a surrounding cell.
        boolean viewEnd = opposite ? offset < 0 : offset == lastPosition;
        CellView cell = viewEnd ? null: ViewFinder.getParentCellView(original);

        if (cell == null)
        {
            current = getNextAvailableContentView(current, next);
        }
        else
        {
            boolean nextInRow = next;
            if (cell.getRow().isRtl())
            {
                nextInRow = !next;
            }
            ContentView last = nextInRow ? ViewFinder.findLastView(cell, ContentView.class) :
                    ViewFinder.findFirstView(cell, ContentView.class);
            // Leaving the last content view of a cell in the direction of movement jumps to the
            // next cell that has content, skipping empty cells. An RTL row reverses which end
            // counts as last.
            if (last == current)
            {
                ViewTreePosition cellPosition = getNextCellPosition(position, next, ignoreHeadersFooters);
                while (cellPosition != null)
                {
                    cell = (CellView) cellPosition.resolve(mDocumentView);
                    current = nextInRow ? ViewFinder.findFirstView(cell, ContentView.class) :
                            ViewFinder.findLastView(cell, ContentView.class);
                    if (current != null)
                    {
                        return resolveNextTextPosition(original, current, offset, viewEnd, next);
                    }
                    cellPosition = getNextCellPosition(cellPosition, next, ignoreHeadersFooters);
                }
                current = getNextAvailableContentView(current, next);
            }
            else
            {
                current = getNextAvailableContentView(current, next);
            }
        }
        return resolveNextTextPosition(original, current, offset, viewEnd, next);
    }

    protected boolean shouldEnterInlineField(ContentView view, int offset, boolean next)
    {
        return view.maintainsFocus() && !getCaret().isHidden() &&
                (next && offset == 0 || !next && offset == 1);
    }

    protected ContentView getNextAvailableContentView(ContentView view, boolean next)
    {
        return ViewFinder.findNextAvailableContentView(view, next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
    }

    protected ViewTreePosition resolveNextTextPosition(ContentView original, ContentView current, int offset, boolean viewEnd, boolean next)
    {
        // Views without element info (e.g. decorations) cannot hold a caret and are skipped.
        while (current != null && getElementInfo(current) == null)
        {
            current = ViewFinder.findNextView(current, next);
        }

        if (current == null)
        {
            // With nothing further to move to, the caret stays at the end of the original view
            // rather than being lost.
            if (viewEnd)
            {
                return new ViewTreePosition(original, original.length(true));
            }
            else if (next && offset == 1 && original instanceof SpanDataView &&
                    canBeEdited((SpanDataView) original, 0))
            {
                return new ViewTreePosition(original, Integer.MIN_VALUE);
            }
            return null;
        }
        else if (isInSamePar(original, current) && !isForcedLineBreak(original, current, next))
        {
            LineView currentLine = ViewFinder.getParentLineView(current);
            boolean oppositeDir = current.isRtl() != currentLine.isRtl();
            if (currentLine == ViewFinder.getParentLineView(original))
            {
                if (ViewFinder.textNeighbours(original, current, next))
                {
                    if (current instanceof InlineFieldView)
                    {
                        if (next)
                        {
                            return viewEnd ? new ViewTreePosition(original, original.length(true)):
                                    new ViewTreePosition(current, Integer.MIN_VALUE);
                        }
                        else
                        {
                            offset = Integer.MAX_VALUE;
                        }
                    }
                    else
                    {
                        if (oppositeDir)
                        {
                            if (viewEnd && next)
                            {
                                current = original;
                                offset = original.length(true);
                            }
                            else
                            {
                                offset = next ? current.length(true) - 1 : 0;
                            }
                        }
                        else
                        {
                            // Stepping into a neighbouring view counts as one character move, so
                            // the caret lands after its first character. If the move started at
                            // the view end, the boundary itself was the step and the caret lands
                            // at 0.
                            offset = next ? (viewEnd ? 0 : 1) : current.length(true) - 1;
                        }
                    }
                }
                else
                {
                    if (viewEnd)
                    {
                        if (next && (original instanceof InlineObjectView || current instanceof InlineObjectView))
                        {
                            return new ViewTreePosition(current, 0);
                        }
                        return new ViewTreePosition(original, original.length(true));
                    }
                    else
                    {
                        offset = next ? 0 : (original instanceof InlineObjectView || current instanceof InlineObjectView) ?
                                current.length(true) - 1 : current.length(true);
                    }
                }
                // A hyphen view is never given a caret inside it; the caret goes to the start of
                // the following view.
                if (current.isHyphenView() && offset == 1)
                {
                    current = getNextAvailableContentView(current, next);
                    if (current == null)
                    {
                        return null;
                    }
                    offset = 0;
                }
            }
            else if (ViewFinder.nextLineNeighbours(original, current, next))
            {
                if (current instanceof InlineFieldView)
                {
                    offset = 1;
                }
                else if (original instanceof InlineFieldView || original instanceof InlineObjectView)
                {
                    if (next && viewEnd)
                    {
                        return new ViewTreePosition(original, original.length(true));
                    }
                    offset = 0;
                }
                else
                {
                    offset = next ? 0 : current.length(true);
                }
            }
            else if (viewEnd)
            {
                return new ViewTreePosition(original, original.length(true));
            }
            else
            {
                offset = next ? 0 : current.length(true);
            }
            if (current instanceof SpanDataView)
            {
                ViewTreePosition result = checkDataViewPosition(original, (SpanDataView) current, viewEnd, next);
                if (result != null)
                {
                    return result;
                }
            }
        }
        // Position to set is in the next (or previous if backwards) paragraph
        else if (next)
        {
            // Moving forward into the next paragraph: an editable data view at offset 1 takes its
            // start sentinel. At the view end the caret stays at the end of the original view.
            if (offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView) original, 0))
            {
                return new ViewTreePosition(original, Integer.MIN_VALUE);
            }
            else if (viewEnd)
            {
                current = original;
            }
            else
            {
                offset = 0;
            }
        }
        else
        {
            // Moving backward into the previous paragraph lands at the end of its last view. An
            // empty editable data view gets the end sentinel instead.
            offset = current.length(true);
            if (offset == 0 && current instanceof SpanDataView && canBeEdited((SpanDataView) current, 0))
            {
                return new ViewTreePosition(current, Integer.MAX_VALUE);
            }
        }

        return new ViewTreePosition(current, offset);
    }

	/**
	 * Two different paragraph views still count as one paragraph when they share the part instance
	 * and have equal element info, as when one paragraph is laid out in several views. Two null
	 * parents also count as the same.
	 */
	private boolean isInSamePar(ContentView original, ContentView nextView) {
		ParView par1 = ViewFinder.getParentView(original, ParView.class);
		ParView par2 = ViewFinder.getParentView(nextView, ParView.class);
		if (par1 == par2) {
			return true;
		}

		AbstractPartInstance part1 = getPartInstance(par1);
		AbstractPartInstance part2 = getPartInstance(par2);
		if (part1 != part2) {
			return false;
		}

		ElementInfo info1 = getElementInfo(par1);
		ElementInfo info2 = getElementInfo(par2);
		return info1.equals(info2);
	}

	/**
	 * The forced break is checked on the opposite side for RTL views. Moving down also stops
	 * before a following view that is empty and holds only a forced break.
	 */
	private boolean isForcedLineBreak(ContentView original, ContentView nextView, boolean down) {
		if (down) {
			if (original.isForcedLineBreak() && !original.isRtl()) {
				return true;
			}
			ContentView realNextView = ViewFinder.findNextView(original.getParent(), original, true);
			return realNextView != null && realNextView.isForcedLineBreak() && realNextView.isEmpty();
		}
		if (original.isRtl() && original.isForcedLineBreak()) {
			return true;
		}
		return nextView.isForcedLineBreak() && !nextView.isRtl();
	}

	/**
	 * Editable data gets a MIN_VALUE or MAX_VALUE offset depending on direction, empty
	 * non-editable data is stepped over, and other data yields null.
	 */
	private ViewTreePosition checkDataViewPosition(ContentView original, SpanDataView next, boolean right, boolean down) {
		if (right) {
			return new ViewTreePosition(original, original.length(true));
		}
		if (canBeEdited(next, 0)) {
			return new ViewTreePosition(next, down ? Integer.MIN_VALUE : Integer.MAX_VALUE);
		}
		if (next.isEmpty()) {
			return getNextTextPosition(new ViewTreePosition(next, 0), down);
		}
		return null;
	}

	public boolean canBeEdited(SpanDataView view, int offset) {
		return getEditDataParameter(view, offset) != null;
	}

	/**
	 * Returns null, so no inline editing, unless this is an end-user editor, no text is selected,
	 * the part allows INPUT for the current roles, and the data is editable and not a resolve
	 * expression. Null means the data view is treated as plain text.
	 */
	public EditDataParameter getEditDataParameter(SpanDataView dataView, int offset) {
		if (!isEndUserEditor() || mTextSelectionHandler.isSelected()) {
			return null;
		}

		ElementInfo info = getElementInfo(dataView);
		if (info == null) {
			return null;
		}
		Span span = (Span) info.getElement();
		Part part = ElementFinder.getParentPart(span);
		if (!part.isAllowed(mUserRoles, PartOperation.INPUT)) {
			return null;
		}

		AbstractPartInstance partInstance = info.getCurrentInstance();
		Data data = dataView.getData();
		if (data == null || !data.isEditable() || data.isResolve()) {
			return null;
		}
		String formatString = data.getExpression();

		Span expParent = data.getSpanItemParent().getSpan();

		String parentID = AbstractElement.generateScriptID(expParent);

		// Errors raised while resolving the reference go to this collector instead of the outer
		// handler. The pop in finally keeps the registry balanced on the early return and when
		// resolution throws.
		ContextExceptionCollector collector = new ContextExceptionCollector();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
		try {
			DataNode node = partInstance.getDataContainer().resolveDataNodeReference(formatString, expParent, parentID);
			if (node != null) {
				return new EditDataParameter(dataView, node, offset, span.getStyle().getLanguage());
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
		return null;
	}

	protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean down) {
		ViewTextSelection selection = getNextWord(position, down);
		if (selection != null) {
			ParentedView originalView = position.resolve(mDocumentView);
			ParentedView nextView = selection.getStartPosition().resolve(mDocumentView);
			ParView originalParView = ViewFinder.getParentView(originalView, ParView.class);
			ParView nextParView = ViewFinder.getParentView(nextView, ParView.class);

			boolean checkLineView = false;
			// Line ends are checked only when the next word lies in a paragraph of a different
			// element, not in another view of the same one.
			if (originalParView != nextParView) {
				if (mFormatterListener.getElementInfo(originalParView).getElement()
						!= mFormatterListener.getElementInfo(nextParView).getElement()) {
					checkLineView = true;
				}
			}
			if (checkLineView) {
				if (down) {
					LineView originalLineView = ViewFinder.getParentLineView(originalView);
					LineView nextLineView = ViewFinder.getParentLineView(nextView);

					ViewTreePosition commonParent = ViewTreePosition.getClosestCommonParent(position,
							selection.getStartPosition());
					LineView commonParentLine = ViewFinder.getParentLineView(commonParent.resolve(mDocumentView));

					// When moving down into another element, the caret first stops at the end of
					// the current line, unless it is already there.
					if (commonParentLine == null || nextLineView == ViewFinder.getParentLineView(originalLineView.getParent())) {
						ContentView lineEnd = getLineEnd(originalLineView);
						if (!ViewFinder.isEqualTextPosition(
								new ViewTreePosition(lineEnd, lineEnd.length(true)), position, mDocumentView)) {
							return new ViewTreePosition(lineEnd, lineEnd.length(true));
						}
					}
					return selection.getStartPosition();
				}
				return selection.getEndPosition();
			}
			return selection.getStartPosition();
		}
		else if (down) {
			WordFinder finder = new WordFinder();
			ViewTextSelection originalWord = finder.getWordAt(position,
					Collections.singletonList(ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)));
			if (originalWord == null || position.equals(originalWord.getEndPosition())) {
				return null;
			}
			return originalWord.getEndPosition();
		}
		return null;
	}

	ViewTextSelection getNextWord(ViewTreePosition position, boolean down) {
		ParentedView contentView = position.resolveContentView(mDocumentView);
		if (contentView == null) {
			return null;
		}
		// An inline object has only two positions, 0 before it and 1 after it. Moving across it
		// flips the offset and the object counts as one word.
		if (contentView instanceof InlineObjectView && (down && position.getOffset() == 0 || !down && position.getOffset() == 1)) {
			// all non-editable content (like images) are handled as words
			ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), down ? 1 : 0);
			return new ViewTextSelection(newPosition, newPosition, true);
		}
		ContentView view = (ContentView) contentView;

		ParView originalParView = ViewFinder.getParentView(view, ParView.class);
		// Repeated content is searched only within its own paragraph view. Otherwise every view of
		// the same element in the same part instance is searched, so a word split across views is
		// found as one.
		List<ParView> parViews = ViewFinder.isRepeatedContent(originalParView)
				? Collections.<ParView>singletonList(originalParView)
				:
				(List<ParView>) getElementViews(getElementInfo(originalParView).getElement(),
						getPartInstance(originalParView));
		WordFinder finder = new WordFinder();
		ViewTextSelection nextWord = finder.getWordAt(position, parViews);

		// position could be in-between words or after last word
		if (nextWord == null) {
			if (view.maintainsFocus()) {
				if (down) {
					if (position.getOffset() == 0) {
						ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), Integer.MIN_VALUE);
						return new ViewTextSelection(newPosition, newPosition, true);
					}
				}
				else if (position.getOffset() == 1) {
					ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), Integer.MAX_VALUE);
					return new ViewTextSelection(newPosition, newPosition, true);
				}
				nextWord = new ViewTextSelection(position, position, true);
			}
			else {
				nextWord = new ViewTextSelection(position, position, down);
			}
		}
		Character lastFoundChar;
		ViewTreePosition lastFound = down ? nextWord.getEndPosition() : nextWord.getStartPosition();
		lastFoundChar = getCharAt(lastFound);
		// Start and end are compared by reference here, not with isEqualTextPosition.
		if (lastFoundChar == null && nextWord.getStartPosition() != nextWord.getEndPosition()) {
			// end of document
			return null;
		}
		// Moving backwards from inside a word, or from its end, returns that word's start first;
		// only a second step reaches the previous word.
		if (!down && !ViewFinder.isEqualTextPosition(position, lastFound, mDocumentView) && lastFoundChar != null &&
				!Utils.isWhitespace(lastFoundChar)) {
			return nextWord;
		}

		// if we are not in a word continue with this word
		ViewTreePosition originalWordStart = nextWord.getStartPosition();

		if (down) {
			if (!canBeFocused(view)) {
				// For a view the caret cannot rest in, the search restarts one character earlier,
				// so the loop's first step is measured from inside the word.
				lastFound = new ViewTreePosition(lastFound.getPositions(), lastFound.getOffset() - 1);
			}
		}
		do {
			// start at previous end position
			lastFound = getNextTextPosition(lastFound, down);
			if (lastFound == null) {
				return null;
			}
			// An offset of MIN_VALUE or MAX_VALUE is not a character index. It is turned into 0 or
			// the view length before comparing with the start position.
			if (lastFound.getOffset() == Integer.MIN_VALUE || lastFound.getOffset() == Integer.MAX_VALUE) {
				// next word ends in the next span
				ViewTreePosition spanPosition = new ViewTreePosition(lastFound.getPositions(), down ? 0 : ((ContentView) lastFound.resolve(mDocumentView)).length(true));
				// if we find no word and are still in the same word, return the next/previous view
				return ViewFinder.isEqualTextPosition(position, spanPosition, mDocumentView)
						? new ViewTextSelection(lastFound, lastFound, true)
						: new ViewTextSelection(spanPosition, spanPosition, true);
			}
			ViewTreePosition enabledPosition = skipDisabledInput(lastFound, down);
			CaretPosition lastFoundCaretPosition = calculateCaretPosition(enabledPosition);

			view = lastFoundCaretPosition.getContentView();
			if (view instanceof InlineObjectView) {
				lastFound = new ViewTreePosition(lastFound.getPositions(), down ? 0 : 1);
				if (ViewFinder.isEqualTextPosition(position, lastFound, mDocumentView)) {
					lastFound = new ViewTreePosition(lastFound.getPositions(), down ? 1 : 0);
					return new ViewTextSelection(lastFound, lastFound, true);
				}
				return new ViewTextSelection(lastFound, lastFound, true);
			}
			originalParView = ViewFinder.getParentView(view, ParView.class);
			parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(originalParView))
					? Collections.<ParView>singletonList(originalParView)
					: (List<ParView>) getElementViews(
					getElementInfo(originalParView).getElement(), getPartInstance(originalParView));

			nextWord = finder.getWordAt(lastFound, parViews);
			if (nextWord != null) {
				lastFoundChar = getCharAt(nextWord.getStartPosition());
			}
		} while (nextWord == null ||
				(lastFoundChar != null && Utils.isWhitespace(lastFoundChar) ||
						ViewFinder.isEqualTextPosition(originalWordStart, nextWord.getStartPosition(), mDocumentView)));
		return nextWord;
	}

	private boolean canBeFocused(ContentView view) {
		return view.maintainsFocus() || view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0) ||
				view instanceof InlineObjectView;
	}

	/**
	 * Returns null at the end of the document. Returns '\0', never null, for an empty view, so
	 * callers do not mistake it for the end.
	 */
	private Character getCharAt(ViewTreePosition position) {
		ContentView contentView = position.resolveContentView(mDocumentView);
		if (contentView == null) {
			return null;
		}
		String value = contentView.getValue(true);
		int offset = position.getNormalizedOffset();
		ParView parView = ViewFinder.getParentView(contentView, ParView.class);
		// An offset equal to the value length points past the view. Reading continues at offset 0
		// of the following views until a character is available.
		while (value.length() == offset) {
			contentView = ViewFinder.findNextView(contentView, true);
			if (contentView == null) {
				return null;
			}
			value = contentView.getValue(true);
			offset = 0;
			if (value.isEmpty() && !parView.equals(ViewFinder.getParentView(contentView, ParView.class))) {
				// an empty view in another paragraph ends the search
				if (ViewFinder.findNextView(contentView, true) == null) {
					return null;
				}
				break;
			}
		}
		if (Utils.isEmpty(value)) {
			return 0;
		}
		return value.charAt(offset);
	}

	/**
	 * The first step moves to the start or end of the whole paragraph, across all its views. Only
	 * a caret already there moves on to the next paragraph. Images are returned as positions of
	 * their own view.
	 */
	ViewTreePosition getNextParagraphPosition(ViewTreePosition position, boolean down, boolean vertical) {
		ContentView caretView = position.resolveContentView(mDocumentView);
		ContentView currentMainEntry = null;
		int caretOffset = 0;
		ParentedView view = caretView;
		if (view == null) {
			ParentedView viewTreePosition = position.resolve(mDocumentView);
			if (viewTreePosition instanceof ImageView) {
				view = viewTreePosition;
			}
			else {
				return null;
			}
		}
		else {
			// select first past last ParView, no matter what transformations are active
			ParView parView = ViewFinder.getParentView(caretView, ParView.class);
			List<ParView> parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
					? Collections.<ParView>singletonList(parView)
					: (List<ParView>) getElementViews(
					getElementInfo(parView).getElement(), getPartInstance(parView));
			ParView last = down ? parViews.get(parViews.size() - 1) : parViews.get(0);

			view = last;
			ContentView nextParContentView = down ? ViewFinder.findLastView(last, ContentView.class, VisitorTarget.BOTH, false)
					: ViewFinder.findFirstView(last, ContentView.class, VisitorTarget.BOTH, false);
			currentMainEntry = ViewFinder.skipFormatterBasedContent(nextParContentView);
			caretOffset = down ? currentMainEntry.length(true) : 0;
		}
		ContentView newView;
		int newOffset;
		if (caretView == null || (caretView == currentMainEntry && caretView.maintainsFocus()) ||
				ViewFinder.isEqualTextPosition(position, new ViewTreePosition(currentMainEntry, caretOffset), mDocumentView)) {
			// if at end of last ParView, select start of next ParView
			ContentView nextParContentView;
			ParentedView next = ViewFinder.findNextParNavigationView(view, down, vertical);
			if (next == null) {
				return null;
			}
			if (next instanceof ImageView) {
				return new ViewTreePosition(next);
			}
			ParentedView nextPar;
			if (down) {
				nextPar = next;
			}
			else {
				// Moving up lands on the first view of the previous paragraph's element, so the
				// caret ends at the start of the whole paragraph.
				List<? extends ParentedView> nextParViews = getElementViews(getElementInfo(next).getElement(), getPartInstance(next));
				nextPar = nextParViews.get(0);
			}
			nextParContentView = down ? ViewFinder.findLastView(nextPar, ContentView.class)
					: ViewFinder.findFirstView(nextPar, ContentView.class);
			// select first real entry inside transformator ParView
			newView = ViewFinder.skipFormatterBasedContent(nextParContentView);
			newOffset = down ? newView.length(true) : 0;
		}
		else {
			// select last position in ParView
			newView = currentMainEntry;
			newOffset = caretOffset;
		}
		return newView == null ? null : new ViewTreePosition(newView, newOffset);
	}

	ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean forward) {
		return getNextCellPosition(position, forward, false);
	}

	ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean forward, boolean checkDuplicates) {
		CellView currentCellView = ViewFinder.getParentCellView(position.resolve(mDocumentView));
		if (currentCellView == null) {
			return null;
		}
		ParentedView nextVisibleContent;
		ParentedView view = position.resolve(mDocumentView);
		ContentView lastContent = forward
				? ViewFinder.findLastView(currentCellView, ContentView.class)
				: ViewFinder.findFirstView(currentCellView, ContentView.class);
		RowView row = ViewFinder.getParentView(currentCellView, RowView.class);
		// In an RTL row, visual direction is the reverse of logical order, so the direction is
		// flipped.
		forward = row.isRtl() ? !forward : forward;
		// From the cell's last (or first) content the search starts at that view; from anywhere
		// else it starts at the cell, so the rest of the current cell is skipped.
		nextVisibleContent = ViewFinder.findNextView(row, view == lastContent ? view : currentCellView, forward, checkDuplicates);
		CellView nextCellView = ViewFinder.getParentCellView(nextVisibleContent);
		if (nextCellView == null) {
			TableView table = ViewFinder.getParentTableView(row);
			// The next row may lie in another view of the same table element.
			List<TableView> tables = (List<TableView>) getElementViews(
					getElementInfo(table).getElement());
			RowView nextRow = ViewFinder.findNextRow(row, table, tables, forward);
			if (nextRow == null) {
				return null;
			}
			nextCellView = forward ? ViewFinder.findFirstView(nextRow, CellView.class) : ViewFinder.findLastView(nextRow, CellView.class);
			// The caret's table position is updated only when moving to another row.
			mCaret.setTablePosition(table.getCellPosition(nextCellView));
		}
		return new ViewTreePosition(nextCellView);
	}

	private ViewTreePosition getNextCellPositionInRow(ViewTreePosition position, boolean right) {
		CellView cellView = ViewFinder.getParentView(position.resolve(mDocumentView), CellView.class);
		if (cellView == null) {
			return null;
		}
		RowView row = ViewFinder.getParentView(cellView, RowView.class);
		CellView newCellView = ViewFinder.findNextView(row, cellView, right);
		return newCellView == null ? null : new ViewTreePosition(newCellView);
	}

	@Override
	public HandlerRegistration addControllerEventListener(final ControllerEventListener l) {
		// Duplicates are allowed. remove drops one occurrence per call, so a listener added twice
		// must be removed twice.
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

	public HandlerRegistration addTextSelectionHandlerEventListener(final TextSelectionHandlerEventListener l) {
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

	public HandlerRegistration addCaretListener(final CaretListener l) {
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

	public HandlerRegistration addImageSelectionListener(final ImageSelectionListener l) {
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

	public HandlerRegistration addOperationListener(final OperationListener l) {
		mOperationListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeOperationListener(l);
			}
		};
	}

	public void removeOperationListener(OperationListener l) {
		mOperationListeners.remove(l);
	}

	public HandlerRegistration addPartChangeListener(final PartChangeListener l) {
		mPartChangeListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removePartChangeListener(l);
			}
		};
	}

	public void removePartChangeListener(PartChangeListener l) {
		mPartChangeListeners.remove(l);
	}

	/**
	 * Returns null when no spell check manager is set, and the listener is not kept for later.
	 */
	public HandlerRegistration addSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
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

	private void fireSpecialCharactersFound(boolean disabilityConversion) {
		for (ControllerEventListener l : mControllerListeners) {
			l.specialCharactersFound(mSpecialCharacters, disabilityConversion);
		}
	}

	private void fireCaretPositionChanged(CaretPosition position, boolean scrollToCaret) {
		Constants.LazyStyleConstantsContext context = new Constants.LazyStyleConstantsContext(mDocument.getRoot());
		ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, context);
		try {
			// Iterates over a copy, so a listener may remove itself during the callback. The
			// style-constants context stays pushed for exactly the duration of the notifications.
			for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
				l.caretPositionChanged(position, scrollToCaret);
			}
		} finally {
			ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
		}
	}

	private void fireImageSelected(AbstractImage image, ImageView view, boolean unselect) {
		for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
			l.imageSelected(view, unselect);
		}

		for (ImageSelectionListener l : mImageSelectionListeners.toArray(
				new ImageSelectionListener[mImageSelectionListeners.size()])) {
			l.imageSelected(image);
		}
	}

	private void fireImageSelectionRemoved() {
		for (ImageSelectionListener l : mImageSelectionListeners.toArray(
				new ImageSelectionListener[mImageSelectionListeners.size()])) {
			l.imageSelectionRemoved();
		}
	}

	private void fireReformattingStarted(boolean fullReformat) {
		// The last reformat type is cleared before listeners are notified, so none of them sees
		// the value from the previous run.
		mLastReformatType = null;
		logEvent("Formatting", true);
		for (ControllerEventListener l : mControllerListeners) {
			l.reformattingStarted(fullReformat);
		}
	}

    private void fireReformattingFinished(ReformatManager.ReformatType reformatType)
    {
	// This ends the "Formatting" log event and starts "Rendering", which fireDocumentRendered
	// ends. The last reformat type is kept for later reads.
	mLastReformatType = reformatType;
	logEvent("Formatting", false);
	// Listeners only learn whether this was a complete reformat, not the exact type.
	boolean complete = reformatType == ReformatManager.ReformatType.COMPLETE_REFORMAT;
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.reformattingFinished(complete);
	}
	logEvent("Rendering", true);
    }

    private void fireDocumentRendered(AbstractEditor editor)
    {
	logEvent("Rendering", false);

	for (ControllerEventListener l : mControllerListeners)
	{
	    l.documentRendered(editor);
	}
    }

    protected void fireEditorFocusLost()
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorFocusLost();
	}
    }

    protected void fireEditorFocusGained()
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorFocusGained();
	}
    }

    private void firePropertiesShown(boolean shown)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.propertiesShown(shown);
	}
    }

    private void fireShowFormatterSymbols(boolean enabled)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.showFormatterSymbols(enabled);
	}
    }

    protected void fireToggleResponsivePageMode(boolean enabled)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.toggleResponsivePageMode(enabled);
	}
    }


    public void showDialog(Enum code, Object parameter)
    {
	showDialog(code, parameter, null);
    }

    /**
     * Does nothing without a dialog manager. Initialisation failures are logged and not rethrown.
     */
    protected void showDialog(Enum code, Object parameter, DialogHandlerListener listener)
    {
	if (mDialogManager != null)
	{
	    try
	    {
		mDialogManager.showDialog(code, parameter, listener);
	    }
	    catch (ComponentInitializationException e)
	    {
		mLogger.warn(e.getMessage(), e);
	    }
	}
    }

    private void hideDialog(Enum code)
    {
	if (mDialogManager != null)
	{
	    mDialogManager.hideDialog(code);
	}
    }

    protected void fireDocumentAction(ActionCode code, Object data)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.documentAction(code, data);
	}
    }

    public void fireEditorAction(ActionCode code, Object data)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorAction(code, data);
	}
    }

    /**
     * Notifies the part change listeners with the user roles and the currently selected elements.
     *
     * @param previous the previous part
     * @param current the current part
     */
    private void firePartChanged(Part previous, Part current)
    {
	// The base context is pushed before the try so the finally block can always pop it. The
	// exception collector is pushed only when the internal collector is enabled and no handler is
	// registered yet, and it is popped only in that case.
	ContextExceptionCollector collector = null;
	ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance()
		.get(ContextExceptionHandler.class);
	pushBaseContext();
	try
	{
	    // if the context exception handler is not set push local collector
	    if (mUseInternalExceptionCollector && contextExceptionHandler == null)
	    {
		collector = new ContextExceptionCollector();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
	    }
	    // Listeners get the elements for the current selection, or the caret element when nothing
	    // is selected.
	    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
	    for (PartChangeListener l : mPartChangeListeners)
	    {
		l.partChanged(previous, current, mUserRoles, selectedElements);
	    }
	}
	finally
	{
	    ContextRegistry.getInstance().pop(BaseContext.class);
	    if (collector != null)
	    {
		ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
	    }
	}
    }

    private void fireOperationFinished(Operation operation, TreePosition result)
    {
	for (OperationListener l : mOperationListeners)
	{
	    // The action and parameter in progress are passed along so listeners can tell which
	    // command produced the operation.
	    l.operationFinished(mCurrentAction, mCurrentActionParameter, operation, result);
	}
    }

    protected void fireBeforeOperationExecute()
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.beforeExecuteOperation();
	}
    }

    protected void fireAfterOperationExecute()
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.afterExecuteOperation();
	}
    }

    private void fireOperationExecuted(Operation operation, TreePosition result)
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.operationExecuted(operation, result);
	}
    }

    private void fireUserRolesLoaded(String[] userRoles)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.userRolesLoaded(userRoles);
	}
    }

    public HandlerRegistration addZoomListener(final ZoomListener l)
    {
	mZoomListeners.add(l);
	// The registration removes this same listener. Because the list allows duplicates, each
	// removal drops only one occurrence.
	return new HandlerRegistration()
	    {
		@Override
		public void removeHandler()
		{
		    removeZoomListener(l);
		}
	    };
    }

    public void removeZoomListener(ZoomListener l)
    {
	mZoomListeners.remove(l);
    }

    private void fireZoomChanged(double value)
    {
	// The selection is cleared before the listeners rescale and restored afterwards, so its
	// highlight is rebuilt at the new zoom. Spell-check marks and special-character markers are
	// then re-fired for the same reason.
	TextSelection selection = mTextSelectionHandler.getTextSelection();
	mTextSelectionHandler.clearTextSelection();

	for (ZoomListener l : mZoomListeners)
	{
	    l.zoomChanged(value);
	}
	mTextSelectionHandler.handleTextSelection(selection);
	if (mSpellCheckManager != null)
	{
	    mSpellCheckManager.fireChecked();
	}
	fireSpecialCharactersFound(true);
    }

    /**
     * Created on first use through an overridable factory, so subclasses can supply their own
     * handler.
     */
    public KeyboardEventHandler getKeyboardHandler()
    {
	if (mKeyboardHandler == null)
	{
	    mKeyboardHandler = createKeyboardEventHandler();
	}
	return mKeyboardHandler;
    }

    protected KeyboardEventHandler createKeyboardEventHandler()
    {
	return new KeyboardEventHandler(this);
    }

    public FocusEventHandler getFocusHandler()
    {
	if (mFocusHandler == null)
	{
	    mFocusHandler = new FocusEventHandler(this);
	}
	return mFocusHandler;
    }

    public MouseEventHandler getMouseHandler()
    {
	if (mMouseHandler == null)
	{
	    mMouseHandler = new MouseEventHandler(this);
	}
	return mMouseHandler;
    }

    public FormatterFactory getFormatterFactory()
    {
	return mFormatterFactory;
    }

    public FormatterConfiguration getFormatterConfiguration()
    {
	return mFormatterConfiguration;
    }

    public TextSelectionHandler getTextSelectionHandler()
    {
	return mTextSelectionHandler;
    }

    public SpanStyle.Builder getChangeStyleValue()
    {
	return mChangeStyleValue;
    }

    public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener()
    {
	return new ControllerUILoadingListener();
    }

    public static class ElementInfo<T extends Element>
    {
	private final T mElement;
	private final AbstractPartInstance mCurrentInstance;

	public ElementInfo(T element, AbstractPartInstance currentInstance)
	{
	    mElement = element;
	    mCurrentInstance = currentInstance;
	}

	public T getElement()
	{
	    return mElement;
	}

	public AbstractPartInstance getCurrentInstance()
	{
	    return mCurrentInstance;
	}

	/**
	 * Equality and hash use only the element; the part instance is ignored. getClass() keeps an
	 * ElementInfo from ever equalling a SpanElementInfo. For an element hash of 7, hashCode is 31
	 * * 1 + 7 = 38.
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (obj == null || getClass() != obj.getClass())
	    {
		return false;
	    }
	    ElementInfo other = (ElementInfo) obj;
	    if (!getElement().equals(other.getElement()))
	    {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode()
	{
	    int prime = 31;
	    int result = 1;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    public static class SpanElementInfo extends ElementInfo<Span>
    {
	private final int mOffset;

	public SpanElementInfo(Span element, int offset, AbstractPartInstance currentInstance)
	{
	    super(element, currentInstance);
	    mOffset = offset;
	}

	public int getOffset()
	{
	    return mOffset;
	}

	/**
	 * Equal only when both the span and the offset match. For offset 2 and span hash 7, hashCode
	 * is (31 + 2) * 31 + 7 = 1030.
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (!(obj instanceof SpanElementInfo))
	    {
		return false;
	    }
	    SpanElementInfo other = (SpanElementInfo) obj;
	    if (!getElement().equals(other.getElement()))
	    {
		return false;
	    }
	    if (mOffset != other.getOffset())
	    {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode()
	{
	    int prime = 31;
	    int result = 1;
	    result = prime * result + mOffset;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    protected class ServiceListenerImpl implements HyphenationLoaderService.HyphenationLoaderServiceListener,
	    FontServiceListener
    {
	private ContextExceptionHandler mContextExceptionHandler;

	public void hyphenationLoaded(Language language, HyphenationTree hyphenationTree)
	{
	    // A null tree still reaches checkReformat, so a failed load does not keep the reformat
	    // waiting.
	    if (hyphenationTree != null)
	    {
		mFormatterFactory.getHyphenationManager().addHyphenationTree(language, hyphenationTree);
	    }
	    checkReformat();
	}

	public void fontMetricLoaded(FontMetricsKey font, FontMetrics metric)
	{
	    if (metric != null)
	    {
		mFormatterFactory.getFontMetricsManager().updateFontMetrics(font, metric);
	    }
	    checkReformat();
	}

	// reformats the document once no formatter resources are pending anymore
	private void checkReformat()
	{
	    if (!hasPendingFormatterRequests())
	    {
		if (mContextExceptionHandler != null)
		{
		    ContextRegistry.getInstance().push(ContextExceptionHandler.class, mContextExceptionHandler);
		}
		// The executor is re-initialised only when idle. A load that finishes while a run is in
		// progress adds its promise to that run rather than starting a new one.
		boolean busy = mAsynchExecutor.isBusy();
		if (!busy)
		{
		    mAsynchExecutor.init();
		}
		beginValidation(null, true);
		// Everything queued here runs after every pending hyphenation and font load has arrived.
		// The finally step always ends the validation begun above and pops the exception handler
		// pushed above, so begin and end stay paired.
		mAsynchExecutor.addPromise(() -> {
		    if (getInsertModelHighlightInfo().isValid())
		    {
			getInsertModelHighlightInfo().getHighlightingIdGenerator()
				.generateElementIds(getInsertModelHighlightInfo().getInsertedPart());
			addControllerEventListener((ControllerEventListener) getInsertModelHighlightInfo()
				.getHighlightingIdGenerator());
		    }
		    reformatDocumentAfterAllLoadsFinished(!mShowingModelPreview);
		}).doFinally(() -> {
		    endValidation(null);
		    if (mSupportModelHighlight != null && mInsertModelHighlightInfo.isValid())
		    {
			mSupportModelHighlight.highlightModel(mInsertModelHighlightInfo.getInsertModelParameter());
		    }
		    if (mContextExceptionHandler != null)
		    {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		    }
		});
		try
		{
		    if (!busy)
		    {
			mAsynchExecutor.execute();
		    }
		}
		catch (Exception e)
		{
		    mLogger.warn(e.getMessage(), e);
		    showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}
	    }
	}

	public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics)
	{
	    mFormatterFactory.getFontMetricsManager().setAvailableFonts(metrics);
	    mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
	}

	void setContextExceptionHandler(ContextExceptionHandler value)
	{
	    mContextExceptionHandler = value;
	}
    }

    private class ControllerActionHandler implements ActionHandler<ActionCode>
    {
	@Override
	public void performAction(Action<ActionCode> action)
	{
	    safePerformAction(action.getCode(), action.getProperty(Action.PARAMETER));
	}

	@Override
	public void setActionShortcut(ActionCode actionCode, Object parameter, Shortcut shortcut)
	{
	    mKeyboardHandler.addShortcut(actionCode, parameter, shortcut);
	}
    }

    protected boolean isOpenInResponsiveMode()
    {
	return mOpenInResponsiveMode;
    }

    /**
     * Applies UI settings once the UI has loaded. The caret is hidden and re-initialised first.
     */
    protected class ControllerUILoadingListener implements AbstractDocumentEditorUI.UILoadingListener
    {
	@Override
	public void onUILoaded(AbstractDocumentEditorUI ui)
	{
	    mCaret.setHidden(true);
	    initCaret(true);

	    mContributionLanguage = ui.getUI().getContributionLanguage();

	    Settings settings = ui.getUI().getSettings();
	    if (settings != null)
	    {
		if (mDialogManager != null)
		{
		    mDialogManager.setSettings(settings);
		}
		mTextInsertionChecker.setSettings(settings);
		// A null setting counts as responsive mode on. Save-anyway is enabled only by an explicit
		// TRUE.
		mOpenInResponsiveMode = settings.getOpenInResponsiveMode() != Boolean.FALSE;
		mModelPreviewType = settings.getModelPreviewType();
		mShowSpinnerThreshold = settings.getShowSpinnerThreshold();
		mAllowSaveAnywayInConflict = Boolean.TRUE == settings.getAllowSaveAnywayInConflict();
		int zoom = settings.getZoom();
		// A zoom of 100 leaves the defaults untouched. Any other value is first passed through
		// getZoomFromRange. The listeners receive a factor: 150 percent becomes 1.5.
		if (zoom != 100)
		{
		    mCurrentZoom = getZoomFromRange(zoom);
		    mActionManager.updateZoomValue(mCurrentZoom);
		    fireZoomChanged(mCurrentZoom / 100.0);
		}
	    }
	    updateValidationLanguage();

	    // fire setting event if the consumer has been initialized
	    if (mSettingConsumer != null)
	    {
		mSettingConsumer.setSettings(settings);
	    }
	}

	@Override
	public void onUILoadingFailed(Exception error)
	{
	}

	@Override
	public void onUIModified(UIModification modification)
	{
	    // Shortcuts are rebuilt whenever the UI reports a modification.
	    mKeyboardHandler.updateShortcuts(modification);
	}
    }

    public interface ISettingsConsumer
    {
	/**
	 * Called after the UI has been loaded.
	 *
	 * @param settings the new settings, could be <code>null</code>
	 */
	void setSettings(Settings settings);

	/**
	 * @param position the position to scroll to
	 */
	void scrollTo(ViewTreePosition position, boolean animated);
    }

    public List<Element> getSelectedElements(TextSelection selection)
    {
	Document document = getDocument();
	List<Element> result = new ArrayList<Element>();
	// No document yields an empty list. No selection yields only the element at the caret.
	if (document == null)
	{
	    return result;
	}
	if (selection == null)
	{
	    TreePosition caretPosition = getCaret().getPosition();
	    Element element = caretPosition.resolve(document);
	    result.add(element);
	}
	else if (selection.isTableSelection(document))
	{
	    result.addAll(selection.getSelectedCells(document));
	}
	else
	{
	    // Start, the elements between them in the start element's region, and end, in document
	    // order. A missing region reference is searched as "". If the end is never reached, the
	    // walk stops at null and the end element is still appended. When start equals end, only
	    // one element is returned.
	    Element startElement = selection.getStartPosition().resolve(document);
	    Element endElement = selection.getEndPosition().resolve(document);
	    result.add(startElement);
	    if (!startElement.equals(endElement))
	    {
		AbstractContainer topLevelContainer = ElementFinder.getTopLevelAbstractContainer(startElement);
		String regionRef = (String) topLevelContainer.getStyle().getPropertyValue(RegionProperties.REGION_REF);
		Element next = ElementFinder.findNextElementInRegion(regionRef == null ? "" : regionRef, startElement,
			true);
		while (next != null && !next.equals(endElement))
		{
		    result.add(next);
		    next = ElementFinder.findNextElementInRegion(regionRef == null ? "" : regionRef, next, true);
		}
		result.add(endElement);
	    }
	}
	return result;
    }

    /**
     * Deletes all elements in the list of elements. Elements whose ancestor is also in the list are removed together
     * with that ancestor.
     *
     * @param elements the list of elements which should be deleted
     * @throws OperationFailedException if the delete operation fails
     */
    public void deleteElements(List<Element> elements) throws OperationFailedException
    {
	List<Element> toDelete = new ArrayList<Element>();
	for (Element element : elements)
	{
	    Element parent = element.getParent();
	    boolean add = true;
	    while (parent != null)
	    {
		if (elements.contains(parent))
		{
		    add = false;
		    break;
		}
		parent = parent.getParent();
	    }
	    if (add)
	    {
		// Inserting at index 0 reverses the input order, so elements are deleted last-listed
		// first. Elements with an ancestor in the list are skipped because deleting the ancestor
		// removes them.
		toDelete.add(0, element);
	    }
	}
	ComplexOperation deleteOperation = new ComplexOperation(false);
	for (Element element : toDelete)
	{
	    // All positions are taken before the combined operation executes, so none reflects an
	    // earlier deletion in the same batch.
	    TreePosition pos = new TreePosition(element);
	    deleteOperation.addOperation(
		    getElementOperator().delete(pos, element, true, getCurrentInstance()));
	}
	executeOperation(deleteOperation.unwind());
    }

    private boolean isDocumentAvailable()
    {
	return mDocument != null;
    }

    public void copy()
    {
	mClipboardManager.copy();
    }

    public boolean canCopy()
    {
	return mClipboardManager.canCopy();
    }

    public void cut()
    {
	mClipboardManager.cut();
    }

    public boolean canCut()
    {
	// Cutting is offered whenever copying is.
	return mClipboardManager.canCopy();
    }

    public void paste()
    {
	mClipboardManager.paste();
    }

    /**
     * Paste to the document. All styling formation will be removed and paste only text to the document.
     */
    public void pasteOnlyText()
    {
	mClipboardManager.pasteOnlyText();
    }

    public boolean canPaste()
    {
	return mClipboardManager.canPaste();
    }

    public void setClipboardManager(AbstractClipboardManager clipboardManager)
    {
	mClipboardManager = clipboardManager;
    }

    public void setUIContributionManager(AbstractUIContributionManager manager)
    {
	mUIContributionManager = manager;
	// With no document yet, nothing is loaded here.
	if (mDocument != null)
	{
	    loadUIContribution(mDocument);
	}
    }

    public void setValidationManager(AbstractValidationManager validationManager)
    {
	mValidationManager = validationManager;
    }

    public AbstractValidationManager getValidationManager()
    {
	return mValidationManager;
    }

    public void handleTextDeletion(boolean backspace) {
        Operation operation = getDeleteOperation(backspace);
        if (operation != null) {
            // Partial reformatting is used only when the operation allows it, no bordered view is
            // affected, and the deleted content does not border a paragraph with a forced page
            // break before or after it. Any of these conditions forces a full reformat.
            boolean formatPartially = shouldFormatPartially(operation) &&
                            !checkFormattingBorders() &&
                            !isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace) &&
                            !isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace);
            executeOperation(operation, formatPartially);
        }
    }

    /**
     * Returns true when a bordered view is involved in the deletion. For an inline field with the
     * caret at offset 0, only that field is checked. Otherwise every bordable view in the caret's
     * line is checked.
     */
    private boolean checkFormattingBorders() {
        if (mCurrentView != null) {
            if (mCurrentView instanceof InlineFieldView && getCaret().getViewPosition().getOffset() == 0) {
                if (hasViewBorder(mCurrentView)) {
                    return true;
                }
            } else {
                LineView parentLineView = ViewFinder.getParentLineView(mCurrentView);
                List<? extends ContentView> result = ViewFinder.findBordableViewsInLine(parentLineView, mCurrentView);
                for (ContentView bordableView : result) {
                    if (hasViewBorder(bordableView)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An active text selection takes precedence over deleting a single character. The result may
     * be null, and callers must skip execution in that case.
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

    /**
     * A DataChangeOperation decides for itself. Any other operation is formatted partially only if
     * it needs no full reformat and, when it carries a selection, that selection stays within one
     * paragraph.
     */
    private boolean shouldFormatPartially(Operation operation) {
        if (operation instanceof DataChangeOperation) {
            return ((DataChangeOperation)operation).isFormattedPartially();
        }

        boolean formatPartially = !fullReformatNeeded(operation);
        TextSelection selection = operation.getTextSelection();
        if (selection == null) {
            return formatPartially;
        }
        boolean singleParSelection = getTextSelectionHandler().isSingleParSelection(selection);
        return formatPartially && singleParSelection;
    }

    protected boolean fullReformatNeeded(Operation operation) {
        if (operation instanceof AbstractOperation) {
            // The callback lets the operation fire a MARKER_UPDATE action while it decides.
            // Operations that are not AbstractOperation never request a full reformat.
            return ((AbstractOperation)operation).fullReformatNeeded(mDocument, () -> fireEditorAction(ActionCode.MARKER_UPDATE, null));
        }
        return false;
    }

    public void delete() {
        // A selected image takes precedence over deleting text.
        if (isImageSelected()) {
            handleImageDeletion();
        } else {
            getKeyboardHandler().handleDeletionKey(false);
        }
    }

    public boolean canDelete() {
        // Deletion is possible with a selection, a caret position or a selected image.
        return mTextSelectionHandler.isSelected() || mCaret.getPosition() != null || isImageSelected();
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

    public void moveElements(boolean moveUp, List<Element> elements) throws OperationFailedException {
        // Moving down processes the elements from last to first, because each move shifts the
        // sibling indices seen by the next one. The reversal changes the caller's list in place.
        if (!moveUp) {
            Collections.reverse(elements);
        }
        ComplexOperation moveOperation = new ComplexOperation(false, elements.size() > 1);
        // The complex operation is executed while still empty. Each single move is executed right
        // away and then recorded, so that every move sees the tree left by the previous one.
        moveOperation.execute(getRoot());
        if (ElementFinder.hasParts(elements)) {
            moveOperation.setInstantiate(true);
        }
        TreePosition after = null;
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            Element parent = element.getParent();
            int index = parent.getSiblingElementIndex(element, moveUp);
            // An index of -1 means there is no sibling in that direction, so the element stays
            // where it is.
            if (index != -1) {
                Element previousChild = parent.resolveChildElement(index);
                TreePosition insertAt = new TreePosition(previousChild);
                Operation moveElement = getElementOperator().moveElement(insertAt, element);
                after = moveElement.execute(getRoot());
                moveOperation.addOperation(moveElement);
            }
        }
        // This holds the position after the last move that actually ran, or null if no element
        // moved.
        moveOperation.setAfterPosition(after);
        executeOperation(moveOperation);
    }

    public void moveSpanItems(boolean moveUp, List<SpanItem> spanItems, SpanItemParent parent) throws OperationFailedException {
        ComplexOperation complexOperation = new ComplexOperation(false, spanItems.size() > 1);
        // The parent must be both an Element and a Span, because it is cast to both types.
        TreePosition treePosition = new TreePosition((Element)parent);
        spanItems.stream().map(spanItem ->
                        new Span.SpanItemVerticalMoveOperation(false, treePosition, (Span)parent, spanItem, getCurrentInstance(), moveUp))
                        .forEach(complexOperation::addOperation);
        // With several items moving down, the order is reversed so that the item nearest the
        // target moves first.
        if (spanItems.size() > 1 && !moveUp) {
            complexOperation.reverse();
        }
        executeOperation(complexOperation.unwind());
    }

    public void moveElementsOut(List<Element> elements) throws OperationFailedException {
        ComplexOperation moveOutOperation = new ComplexOperation(false);
        // Elements are moved out from last to first. Elements that are not AbstractElement are
        // skipped.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            if (element instanceof AbstractElement) {
                moveOutOperation.addOperation(((AbstractElement)element).moveOut());
            }
        }
        executeOperation(moveOutOperation.unwind());
    }

    protected void pasteSpanItems(List<SpanItem> items, List<SpanItemParent> parents, SpanItemParent parent, int position, boolean move) throws OperationFailedException {
        // The before and after events always come in pairs, even when the paste throws. If the
        // paste reports no after position, the caret position is used instead.
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().pasteSpanItems(items, parents, parent, position, move);
            TreePosition after = operation.getAfterPosition();
            addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected void pasteComments(List<Comment> items, List<AbstractElement> parents, AbstractElement parent, int position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
            ComplexOperation pasteOperation = getElementOperator().pasteComments(items, parents, parent, position, move);
            TreePosition after = pasteOperation.getAfterPosition();
            addExecutedOperation(pasteOperation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected void pasteElements(List<AbstractElement> elements, Element parent, int position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().pasteElements(elements, parent, position, move);
            TreePosition after = operation.getAfterPosition();
            addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    public void constituteSpan() throws OperationFailedException {
        TextSelection current = getTextSelectionHandler().getTextSelection();
        List<? extends Element> elementList = null;
        fireBeforeOperationExecute();
        try {
            // splitText returns null when there is nothing to split, and then nothing is recorded.
            // Otherwise the resulting span list is assumed to be non-empty.
            ComplexOperation operation = getElementOperator().splitText(current);
            if (operation != null) {
                current = operation.getTextSelection();
                elementList = getTextSelectionHandler().getSelectedSpans(current);
                addExecutedOperation(operation, new TreePosition(elementList.get(0)), false, true);
                TextSelection sel = getTextSelection(elementList);
                // After undo or redo, the selection covers the new spans from the first to the
                // last one.
                operation.setTextSelectionAfter(sel);
                finishOperation(operation, new TreePosition(elementList.get(0)));
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

    /**
     * Elements must be a non-empty list of Spans. The end offset is the full length of the last
     * span, so the whole of that span is included. Returns null if either span has no view to
     * resolve a part instance from.
     */
    protected TextSelection getTextSelection(List<? extends Element> elements) {
        Span start = (Span)elements.get(0);
        AbstractPartInstance startInstance = null;
        List<ParentedView> spanViews = getSpanViews(start);
        if (!spanViews.isEmpty()) {
            startInstance = getPartInstance(spanViews.get(0));
        }
        Span end = (Span)elements.get(elements.size() - 1);
        AbstractPartInstance endInstance = null;
        spanViews = getSpanViews(end);
        if (!spanViews.isEmpty()) {
            endInstance = getPartInstance(spanViews.get(0));
        }
        TextSelection sel = null;
        if (startInstance != null && endInstance != null) {
            sel = new TextSelection(new TreePosition(start), new TreePosition(end, end.length(endInstance)), true, startInstance, endInstance);
        }
        return sel;
    }

    @Override
    public AbstractPartInstance getPartInstance(ParentedView view) {
        AbstractPartInstance result = mFormatterListener.getPartInstance(view);
        // Views without a known part instance fall back to the root part instance.
        return result == null ? (AbstractPartInstance)mDocument.getRoot().getRootPartInstance() : result;
    }

    public AbstractPartInstance getCurrentInstance() {
        ParentedView view = mCurrentView;
        // When an image is selected, the part instance is taken from the parent of the view at the
        // caret position instead of from the current view.
        if (mCaret.isImageSelected(mDocument)) {
            try {
                ViewTreePosition viewPosition = mCaret.getViewPosition();
                if (viewPosition != null) {
                    view = viewPosition.resolve(mDocumentView);
                    // A resolved view of null makes the view itself null, so getPartInstance falls
                    // back to the root instance.
                    view = view == null ? null : view.getParent();
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore in this case (means that at this location there is no view!)
            }
        }
        return getPartInstance(view);
    }

    /**
     * The string is wrapped as an expression with no result. Execution errors are shown as an
     * error dialog and are not passed on.
     */
    private void executeScript(String value) throws OperationFailedException {
        Expression<Void> expression = new Expression<>(value, Void.class);
        try {
            executeScript(expression);
        } catch (AbstractExpressionExecutorException e) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    public <T> T executeScript(Expression<T> expression) throws AbstractExpressionExecutorException {
        // Without a document, the context is created with a null data container.
        ExpressionContext context = getEditorExpressionContextFactory().createExpressionContext(getDocument() == null
                        ? null
                        : getDocument().getRoot().getRootPartInstance().getDataContainer());
        try {
            return ExpressionUtil.execute(expression, context);
        } catch (UserLoadPendingException e) {
            // A pending user load is handed to the global handler and yields null, so callers must
            // accept a null result.
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }

    public EditorExpressionContextFactory getEditorExpressionContextFactory() {
        // Created on first use.
        if (mEditorExpressionContextFactory == null) {
            mEditorExpressionContextFactory = new EditorExpressionContextFactory();
        }
        return mEditorExpressionContextFactory;
    }

    protected void insertElement(Element element, Element parent, Operation deletion, boolean initialPosition) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, initialPosition);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected void insertElement(Element element, Element parent, Operation deletion, int index) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, index);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected Operation createInsertElementOperation(Element element, Element parent, boolean initialPosition) {
        TreePosition pos = new TreePosition(parent);
        // With initialPosition the element is inserted at the caret position. Otherwise index -1
        // is passed to the element operator.
        Operation insertOperation = initialPosition ? getElementOperator().insertElement(pos, getCaret().getPosition(), element) :
                        getElementOperator().insertElement(pos, element, -1);
        return insertOperation;
    }

    protected Operation createInsertElementOperation(Element element, Element parent, int index) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation = getElementOperator().insertElement(pos, element, index);
        return insertOperation;
    }

    public void insertTarget(Target target, OutputSettingsHolder parent) throws OperationFailedException {
        // A holder without output settings first gets new ones, inserted as a separate operation.
        // The target is then added to those settings.
        if (parent.getOutputSettings() == null) {
            OutputSettings.Builder builder = OutputSettings.builder((Element)parent);
            builder.build();
            Object outputSettingsBuiltInstance = builder.getBuiltInstance();
            insertOutputSettings((OutputSettings)outputSettingsBuiltInstance, parent);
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

    public void setUseOwnExceptionCollector(boolean useOwnExceptionCollector) {
        mUseInternalExceptionCollector = useOwnExceptionCollector;
    }

    public ReformatManager.ReformatType getLastReformatType() {
        return mLastReformatType;
    }

    protected void registerResourceLoadListeners(FormatterFactory formatterFactory) {
        // Routes load events from the attachment service, the image service and the data
        // provisioning service to the reformat handler.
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

    protected void handleUIContributionInsertion(Element element, UIContribution uiContribution) throws OperationFailedException {
        Operation operation = getElementOperator().addUIContribution(new TreePosition(element), uiContribution);
        executeOperation(operation);
    }

    /**
     * Unlike the paste methods, the after event fires before the operation is registered. If
     * insertMarker throws, nothing is registered.
     */
    protected void handleMarkerInsertion(Marker marker) throws OperationFailedException {
        fireBeforeOperationExecute();
        Operation operation;
        try {
            operation = getElementOperator().insertMarker(marker, mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        } finally {
            fireAfterOperationExecute();
        }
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

    @Override
    public void showErrorDialog(String message) {
        // Queued on-close action links are dropped when an error dialog is shown.
        mOnCloseActionLinkQueue = null;
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message));
    }

    /**
     * @param message error message to display
     */
    public void showErrorDialog(String message, DialogHandlerListener listener) {
        mOnCloseActionLinkQueue = null;
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message), listener);
    }

    public Language getUIContributionLanguage() {
        // An unset contribution language, or any value other than USERLANGUAGE, resolves to the
        // document language.
        if (mContributionLanguage == null) {
            return getDocumentLanguage();
        }
        switch (mContributionLanguage) {
            case USERLANGUAGE:
                return getUserLanguage();
            default:
                return getDocumentLanguage();
        }
    }

    public void setActionScriptExecutor(AbstractUIContributionManager.ActionScriptHandler actionScriptHandler) {
        mActionScriptHandler = actionScriptHandler;
    }

    public void clearLastExecuteUndoFlag() {
        mUndoExecutedFlag = false;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
        mActionManager.setReadOnly(mDocument, readOnly);
        // Pushing the current spell check manager must happen before it is cleared, or the
        // reference is lost. Leaving read-only mode restores a manager from the context only when
        // none is set.
        if (readOnly) {
            if (mSpellCheckManager != null) {
                SpellCheckManagerContext.push(mSpellCheckManager);
            }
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

    protected void handleUneditableRegion(RegionView region, ParentedView last) {}

  /**
   * Gives an empty container a temporary placeholder paragraph, span and text, then reformats. A
   * null container, or one that already has content, is left untouched.
   */
  protected void fillEmptyContainer(ContainerElement container)
  {
    if (container != null && !ElementFinder.hasContent(container, true))
    {
      boolean useRoot = false;
      Element designerRoot = getRoot();
      // When editing a part rather than the whole document, walk up from the designer root. If the
      // empty container is one of its ancestors, the placeholder must go into the root's own part,
      // because content added to the container would lie outside the edited root.
      if (!(designerRoot instanceof Root))
      {
        Element parent = designerRoot.getParent();
        while (parent != null)
        {
          if (parent.equals(container))
          {
            useRoot = true;
            break;
          }
          parent = parent.getParent();
        }
      }

      if (useRoot)
      {
        // If the root part already has a visible paragraph, nothing is added, even if that
        // paragraph has no span.
        if (designerRoot instanceof ContainerPartRef)
        {
          Par par = ElementFinder.findFirstVisibleDomElement(designerRoot, Par.class);
          if (par == null)
          {
            par = Par.builder((ContainerElement) ((ContainerPartRef) designerRoot).getPart())
                  .setTemporary(true).build();
            Text.builder((SpanItemParent) Span.builder(par).setTemporary(true).build()).build();
          }
        }
        else if (designerRoot instanceof ParPartRef)
          handleEmptyPar(((ParPartRef) designerRoot).getPart());
      }
      else
      {
        Par par = ElementFinder.findFirstVisibleDomElement(container, Par.class);
        if (par == null)
          handleEmptyContainer(container);
        else
          handleEmptyPar(par);
      }

      reformatDocument(false);
    }
  }

  /**
   * Makes sure the paragraph has a span with at least one text. Only a span created here is marked
   * temporary; an existing empty span just gets a text.
   */
  private void handleEmptyPar(ParElement par)
  {
    Span span = ElementFinder.findFirstVisibleDomElement(par, Span.class);
    if (span == null)
    {
      span = Span.builder(par).setTemporary(true).build();
      Text.builder(span).build();
    }
    else if (span.getChildCount() == 0)
      Text.builder(span).build();
  }

  private void handleEmptyContainer(ContainerElement container)
  {
    Par par = Par.builder(container).setTemporary(true).build();
    Text.builder((SpanItemParent) Span.builder(par).setTemporary(true).build()).build();
  }

  protected void updateActionManagerDefaultStyles(Iterable<StyleCollection> styles)
  {
    Language lang = getUserLanguage();
    mActionManager.setDefaultStyles(styles, lang);
  }

  public ResourceLoader getResourceLoader()
  {
    return mResourceLoader;
  }

  public DocumentReformatHandler getDocumentReformatHandler()
  {
    return mDocumentReformatHandler;
  }

  protected boolean hasPendingFormatterRequests()
  {
    return mDocumentReformatHandler.hasPendingFormatterRequests();
  }

  public void setDialogManager(IDialogManager dialogManager)
  {
    mDialogManager = dialogManager;
  }

  /**
   * A null path marks the document as new and leaves the name parameter unchanged. Saving is
   * enabled while the document is modified or in a temporary state.
   */
  public void setDocumentName(String originalPath)
  {
    mDocumentNew = originalPath == null;
    if (originalPath != null)
      mActionManager.setActionParameter(ActionCode.DOCUMENT_NAME, DocumentName.fromPath(originalPath).getName());
    mActionManager.setSaveState(mUndoManager.isDocumentModified() || mUndoManager.isDocumentInTemporaryState());
  }

  /**
   * Without data or an embedded URI, the request is passed to listeners instead. Otherwise an
   * existing matching section is updated, or a new one is inserted.
   */
  private void putAttachment(PutAttachmentActionParameter data) throws OperationFailedException
  {
    if (data == null || data.getEmbeddedAttachmentURI() == null)
    {
      fireDocumentAction(ActionCode.DOCUMENT_PUT_ATTACHMENT, data);
      return;
    }

    // The page range falls back to the default and is replaced only by a non-null value. A null
    // page-size flag or style name leaves that setting unchanged.
    String pageRange = ElementOperator.DEFAULT_PAGE_RANGE;
    Boolean useOriginalPageSize = null;
    String parentStyleName = null;

    AttachmentSectionParams attachmentSectionParams = data.getAttachmentSectionParams();
    if (attachmentSectionParams != null)
    {
      if (attachmentSectionParams.getPageRange() != null)
        pageRange = attachmentSectionParams.getPageRange();

      useOriginalPageSize = attachmentSectionParams.isUseOriginalPageSize();

      parentStyleName = attachmentSectionParams.getStyleName();
    }

    DocumentPart insertIntoPart = null;
    // An empty part id is treated like no part id.
    if (data.getDocumentPartId() != null && !data.getDocumentPartId().isEmpty())
    {
      insertIntoPart = ElementFinder.getDocumentPartById(getDocument().getChildren(), data.getDocumentPartId());
    }

    Operation operation = null;
    ElementFindingVisitor visitor = new ElementFindingVisitor();
    // Take the first attachment section below the target part, or below the root. If its id
    // differs from the requested one, keep searching forward for a section whose id matches.
    AttachmentSection attSec = (AttachmentSection) visitor.findElement(insertIntoPart != null ? insertIntoPart : getRoot(), AttachmentSection.class, true, 0, VisitorTarget.BOTH, true, true);
    if (attSec != null && (attSec.getId() == null || !attSec.getId().equals(data.getAttachmentSectionId())))
      attSec = (AttachmentSection) visitor.findNextElementByPredicate(attSec, true, VisitorTarget.BOTH, (sec) -> {
        return ((AttachmentSection)sec).getId() != null && ((AttachmentSection)sec).getId().equals(data.getAttachmentSectionId());
      });

    // Update in place only when the ids match and, if a part id was given, the section's direct
    // parent is that part. Otherwise a new section is inserted, even when a section with the same
    // id exists in another part.
    if (attSec != null && attSec.getId() != null && attSec.getId().equals(data.getAttachmentSectionId()) &&
            (data.getDocumentPartId() == null ||
            attSec.getParent() instanceof DocumentPart && data.getDocumentPartId().equals(((DocumentPart)attSec.getParent()).getId())))
    {
      TreePosition position = new TreePosition(attSec);
      // All changes are collected in one ComplexOperation positioned at the section.
      ComplexOperation complexOp = new ComplexOperation(false, position, position);
      complexOp.addOperation(attSec.setURL(data.getEmbeddedAttachmentURI(), mUserRoles));
      if (pageRange != null)
        complexOp.addOperation(attSec.setPageRange(pageRange, mUserRoles));

      if (useOriginalPageSize != null)
        complexOp.addOperation(attSec.changeStyleProperty(position, null, AttachmentProperties.ORIGINAL_PAGE_SIZES, useOriginalPageSize));

      if (parentStyleName != null)
        complexOp.addOperation(attSec.getStyle().changeReferencedStyleName(attSec, parentStyleName));

      operation = complexOp.unwind();
    }
    else
    {
      TreePosition insertPosition = null;
      AbstractPartInstance instance = null;
      if (insertIntoPart != null)
      {
        // Append after the last child of the part, in the part's first instance.
        insertPosition = new TreePosition(new TreePosition(insertIntoPart), insertIntoPart.getChildCount());
        instance = insertIntoPart.getPartInstanceIndex().getPartInstance(insertIntoPart, 0);
      }
      else
        instance = getCurrentInstance();

      operation = getElementOperator().insertAttachmentSection(mCaret.getPosition(), insertPosition, data.getEmbeddedAttachmentURI(), instance,
              data.getAttachmentSectionId(), pageRange, useOriginalPageSize, insertIntoPart == null, parentStyleName);
    }

    // After executing, move the caret to the operation's position and show the attachment.
    if (operation != null)
    {
      executeOperation(operation, false);
      mCaret.setPosition(operation.getPosition());
      goToAttachment();
    }
  }

  private void getAttachmentInfo(AttachmentInfoActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_GET_ATTACHMENT_INFO, data);
  }

  private void executeDataProvisioning(ExecuteDataProvisioningActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_DATA_PROVISIONING, data);
  }

  private void executeCustomAction(ExecuteCustomActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_CUSTOM_ACTION, data);
  }

  private void embedObject(EmbedObjectActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EMBED_OBJECT, data);
  }

  /**
   * Acts only when the caret resolves to an AttachmentSection. The range is stored after the
   * attachment has been loaded with it, not right away.
   */
  private void changeAttachmentSectionRange(String data) throws OperationFailedException
  {
    final Element element = mCaret.getPosition().resolve(mDocument);

    if (element instanceof AttachmentSection)
    {
      AttachmentSection attachmentSection = (AttachmentSection) element;

      final String originalValue = attachmentSection.getPageRange();
      try
      {
        // A blank or whitespace-only input becomes null. Other input is trimmed, for example " 1-3
        // " becomes "1-3".
        final String pageRange = data == null ? null : (data.trim().length() == 0 ? null : data.trim());
        String resolvedPageRange = getCurrentInstance().resolveDataNodeExpressions(
          pageRange, 
          mDefaultDocumentLanguage,
          attachmentSection);

        AttachmentSection.AttachmentResourceKey key;
        final String uri = attachmentSection.getURL();
        // A section without a URL takes its key from the current instance and document language.
        // Otherwise the key comes from the document base and the URL.
        if (Utils.isEmpty(uri))
        {
          key = attachmentSection.createResourceKey(getCurrentInstance(), getDocumentLanguage());
          key = key.changePageRange(pageRange, resolvedPageRange);
        }
        else
          key = AttachmentSection.AttachmentResourceKey.create(getDocument().getBase(), uri, pageRange, resolvedPageRange);

        // Every callback removes this listener, so it handles exactly one load outcome.
        ResourceLoadingService.AttachmentResourceListener listener = new ResourceLoadingService.AttachmentResourceListener()
          {

          @Override
          public void resourceLoaded(AttachmentSection.AttachmentResourceKey attkey, Pages resource)
          {
            try
            {
              // The new range is applied only if loading with it produced at least one page image.
              // An empty result counts as invalid.
              if (resource.getImages().size() > 0)
              {
                try
                {
                  // The page range and its resolved form are set in one operation, so they cannot
                  // get out of step.
                  ComplexOperation op = new ComplexOperation(false);
                  op.addOperation(((AttachmentSection)element).setPageRange(pageRange, Controller.this.mUserRoles));
                  op.addOperation(((AttachmentSection)element).setResolvedPageRange(resolvedPageRange, Controller.this.mUserRoles));
                  executeOperation(op);
                }
                catch (OperationFailedException e)
                {
                  showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                }
              }
              else
                onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
            }
            finally
            {
              getAttachmentService().removeResourceListener(this);
            }
          }
          @Override
          public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey attkey)
          {
            try
            {
              onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
            }
            finally
            {
              getAttachmentService().removeResourceListener(this);
            }
          }

          public void allResourcesLoaded()
          {
            getAttachmentService().removeResourceListener(this);
          }
        };

        // The listener is registered before load() starts, so a result delivered during the call
        // still reaches it.
        getAttachmentService().addResourceListener(listener);
        getAttachmentService().load(key);
      }
      catch (ResourceLoaderException e)
      {
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
      }
    }
  }

  /**
   * Restores the action parameter to the previous range. The error names the URL, or the data URI
   * when the URL is empty; that URI may be null.
   */
  private void onAttachmentPageRangeChangeFailed(AttachmentSection attachment, String originalValue, String value)
  {
    mActionManager.setActionParameter(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, originalValue);
    String uri = attachment.getURL();
    if (Utils.isEmpty(uri))
    {
      DataUri dataUri = attachment.getDataUri();
      uri = (dataUri == null ? null : dataUri.getUri());
    }
    showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(DOMMessagesService.Instance.get().invalidPageRange(value, uri)));
  }

  /**
   * No-op unless the caret has an image selected and that element is an AttachmentSection.
   */
  private <T, X extends PropertyGroup, E extends ContentElement> void changeAttachmentSectionStyle(Property<T, X> property, T value) throws OperationFailedException
  {
    if (mCaret.isImageSelected(mDocument))
    {
      ContentElement element = (ContentElement) mCaret.getPosition().resolve(mDocument);

      if (element instanceof AttachmentSection)
      {
        Operation operation = element.changeStyleProperty(mCaret.getPosition(), null, property, value);
        executeOperation(operation);
      }
    }
  }

  /**
   * A String creates an annotation at the caret with the current selection. A create parameter
   * brings its own text, position and selection. Any other value is passed on to show annotations.
   */
  private void handleCreateAnnotation(Object data) throws OperationFailedException
  {
    if (data instanceof String)
    {
      createAnnotation((String) data, mCaret.getPosition(), mTextSelectionHandler.getTextSelection());
    }
    else
    {
      if (data instanceof AnnotationMessageCreateParameter)
      {
        AnnotationMessageCreateParameter parameter = (AnnotationMessageCreateParameter) data;
        createAnnotation(parameter.getText(), parameter.getPosition(), parameter.getTextSelection());
      }
      else
        showAnnotations(data);
    }
  }

  protected void createAnnotation(String text, TreePosition position, TextSelection selection) throws OperationFailedException
  {
    Operation operation = getElementOperator().createAnnotation(position, selection, text, AnnotationType.DOCUMENT);
    // The element operator may return an operation that has already run. It is then only recorded,
    // so it is not executed twice.
    if (operation.isExecuted())
      addExecutedOperation(operation, null);
    else
      executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION, true);
  }

  protected void showAnnotations(Object data)
  {
    fireEditorAction(ActionCode.CREATE_ANNOTATION, data);
  }

  private void handleCreateAnnotationReply(Object data) throws OperationFailedException
  {
    if (data instanceof AnnotationMessageEditParameter)
      createAnnotationReply((AnnotationMessageEditParameter) data);
    else
      fireEditorAction(ActionCode.CREATE_ANNOTATION_REPLY, data);
  }

  protected void createAnnotationReply(AnnotationMessageEditParameter parameter) throws OperationFailedException
  {
    TreePosition position = new TreePosition(parameter.getMessage().getElement());
    Operation operation =
        getElementOperator().createAnnotationReply(position, parameter.getMessage().getAnnotation(), parameter.getMessage().getMessage(), parameter.getText());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION_REPLY, true);
  }

  protected void deleteAnnotationMessage(AnnotationMessage message) throws OperationFailedException
  {
    Operation operation = getElementOperator().deleteAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.DELETE_ANNOTATION, true);
  }

  private void handleEditAnnotationMessage(Object data)
  {
    if (data instanceof AnnotationMessageEditParameter)
      editAnnotationMessage((AnnotationMessageEditParameter) data);
    else
      fireEditorAction(ActionCode.EDIT_ANNOTATION_MESSAGE, data);

  }

  protected void editAnnotationMessage(AnnotationMessageEditParameter parameter)
  {
    TreePosition position = new TreePosition(parameter.getMessage().getElement());
    Operation operation =
        getElementOperator().editAnnotationMessage(position, parameter.getMessage().getAnnotation(), parameter.getMessage().getMessage(), parameter.getText());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.EDIT_ANNOTATION_MESSAGE, true);
  }

  protected void completeAnnotationMessage(AnnotationMessage message) throws OperationFailedException
  {
    Operation operation = getElementOperator().completeAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);
  }

  protected void reopenAnnotationMessage(AnnotationMessage message)
  {
    Operation operation = getElementOperator().reopenAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);
  }

  /**
   * Returns to the no-document state: the document, view, undo history, parts, languages and
   * selection are dropped, and the caret is emptied and hidden.
   */
  public void clear()
  {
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
    if (mSpellCheckManager != null)
      mSpellCheckManager.clear();

    mCaret.setPosition(TreePosition.EMPTY);
    mCaret.setViewPosition(null);
    mCaret.setHidden(true);

    mShowingModelPreview = false;
  }

  protected void clearCurrentPart()
  {
    mCurrentPart = null;
    clearCurrentExtensionParentPart();
  }

  protected void clearCurrentExtensionParentPart()
  {
    mCurrentExtensionParentPart = null;
  }

  public void resetModelPreviewMode()
  {
    clearCurrentPart();
    hideModelPreview();
  }

  /**
   * The preview flag is cleared even when no popup is shown. If hiding the popup reports an
   * inserted model, the insertion is checked after reformatting.
   */
  protected void hideModelPreview()
  {
    mShowingModelPreview = false;
    if (isModelPreviewPopup())
    {
      boolean modelInserted = mModelPreview.hide();
      reformatDocument(false);

      if (modelInserted)
        checkModelPreviewInsertionSuccessful();
    }
  }

	/**
	 * Checks if the inserted model preview is correct. If it isn't correct, the inserted model preview will be removed.
	 */
	private void checkModelPreviewInsertionSuccessful() {
		// The preview is kept as it is when there is no validation manager or the last format
		// reported no formatting errors.
		if(mValidationManager == null || Utils.isEmpty(mValidationManager.getFormattingErrors())) {
			return;
		}

		// handleUnsuccessfulFormatting works on the temporary operation, so when none is marked,
		// the most recent operation is marked as temporary first.
		if (!mUndoManager.hasTemporary()) {
			// Last operation is expectedly the temporary insertion
			mUndoManager.setLastTemporary();
		}

		UndoManager.OperationInfo info = handleUnsuccessfulFormatting(
				new ContextExceptionCollector(mValidationManager.getFormattingErrors()), true);

		// When the failure handler returns no operation info, the temporary operation is made
		// permanent instead of staying pending.
		if (info == null) {
			mUndoManager.makePermanent();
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

	public ResourceLoadingService.AttachmentService getAttachmentService() {
		return mFormatterFactory.getAttachmentService();
	}
	
	// Offer the editor UI logic to handle responsive reformat
	public ResponsiveReformatHandler createResponsiveReformatHandler() {
		return new ResponsiveReformatHandler() {
			
			@Override
			public boolean needReformat(int avaiableContentWidth) {
				// A reformat is needed only in responsive page mode and only when the first page's
				// width differs from the available width. With no page view it returns false.
				if(getFormatterConfiguration().isResponsivePageMode()) {
					PageView pageView = ViewFinder.findFirstView(getDocumentView(), PageView.class);
					if(pageView != null && pageView.getSize().getX() != avaiableContentWidth ) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public void handleReformat() {
				// When the executor is idle, a new chain is started and run. When it is busy, the
				// reformat is only queued onto the running chain.
				boolean busy = mAsynchExecutor.isBusy();
				if(!busy) {
					mAsynchExecutor.init();
					reformatDocumentAsynch(true);
					try {
						mAsynchExecutor.execute();
					} catch (Exception e) {
						// A failing reformat is logged and shown as an error dialog and is not
						// rethrown.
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
		// check whether name of current document (if any) differs from document name associated with part/data
		RootPartInstance rootPartInstance = mDocument.getRoot().getRootPartInstance();
		SystemScriptableDocumentNameContext docNameContext = ContextRegistry.getInstance()
				.get(SystemScriptableDocumentNameContext.class);
		// Reinstantiation happens only when both names are present and differ. A missing context
		// or a null name on either side does nothing.
		if (docNameContext != null) {
			String currentDocName = docNameContext.getDocumentName();
			if (currentDocName != null && rootPartInstance.getDocumentName() != null) {
				if (!currentDocName.equals(rootPartInstance.getDocumentName())) {
					reinstantiateAndReformat();
				}
			}
		}
	}

	public void reinstantiateAndReformat() {
		// A dummy data change with instantiation on runs re-instantiation and reformat through the
		// normal data change path.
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

	public void setSettingConsumer(ISettingsConsumer settingConsumer) {
		mSettingConsumer = settingConsumer;
	}

	// Favourites manager allows to store/retrieve a favorite for the editor
	public void setFavouritesManager(FavouritesManager manager) {
		mFavouritesManager = manager;
	}

	public FavouritesManager getFavouritesManager() {
		return mFavouritesManager;
	}
	// Favourite insertion routines
	private void handleFavouriteInsertionAsync(final Object data) {
		boolean busy = mAsynchExecutor.isBusy();
		// The executor is initialised only when idle, so this promise is appended to a running
		// chain rather than resetting it.
		if(!busy) {
			mAsynchExecutor.init();
		}

		mAsynchExecutor.addPromise(() -> {
			if(isResolvingEnabled()) {
				mPartResolveOperation = resolveParts(ActionCode.INSERT_FAVOURITE, data);
			}
			handleFavouriteInsertion(data);
		}).doFinally(() -> {
			// The part resolve operation is checked even when resolving or inserting throws.
			checkPartResolveOperation();
		});
	}	
	
	private void handleFavouriteInsertion(Object data) {
		// Null input is ignored, a Throwable is shown as an error dialog, and any other type
		// except InsertFavouriteParameter is ignored.
		if(data==null) {
			return;
		}
		
		if ( data instanceof Throwable) {
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
			return;
		}
		
		if ( !(data instanceof InsertFavouriteParameter)) {
			return;
		}
		
		InsertFavouriteParameter inputParam = (InsertFavouriteParameter) data;
		if (inputParam.isPermanent()) {
			// Handle favorite permanent insertion
			final UndoManager.OperationInfo info = mUndoManager.makePermanent();
			mCaret.setShow(true);
			mCaret.setAutoScroll(false);

			// Try to retrieve favourite data and to get the part related to them.
			final Part favouritePart = mFavouritesManager.getElementsFromFavourite(inputParam.getFavouriteData());

			mAsynchExecutor.addPromise(() -> {
				if(info == null) {
					// No temporary preview was made permanent, so the favourite is inserted here
					handleInsertion(favouritePart);
				}
			}).then(() -> {
				mShowingModelPreview = false;
				TreePosition position;
				if (info == null) {
					// A part that is still detached after insertion means the insertion did not
					// happen. The UI is refreshed before the failure is reported.
					if( ! favouritePart.isAttached() ) {
						// Favourite could not be inserted
						updateUIContribution(mDocument);
						OperationFailedException e = new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed());
						actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, e);
						return;						
					}
					position = new TreePosition(favouritePart);
					
				} else {
					Operation operation = info.getOperation();
					// For a complex operation the caret goes after the whole change, not to its
					// start.
					position = operation instanceof ComplexOperation
							? ((ComplexOperation) operation).getAfterPosition()
							: operation.getPosition();
					setCaretPosition(position, false);
				}

				// Fire action after element insertion
				Element element = position.resolve(mDocument);
				// The last view of the first span is scrolled to, so the end of that span's layout
				// is visible.
				Span span = ElementFinder.findFirstSpan(favouritePart);
				List<ParentedView> views = getSpanViews(span);
				if (!views.isEmpty()) {
					fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter( (ContentView) views.get(views.size()-1), false));
				}


				fireEditorAction(ActionCode.INSERT_FAVOURITE, element);
			}).onException((e, state) -> {
				handleFavouriteInsertionFailure(e, data);
				// Every exception in permanent insertion is reported as a favourite failure and
				// counted as handled.
				return true;
			});

		} else {
			// Show preview of Favorite
			mAsynchExecutor.addPromise( ()-> {
				// Try to retrieve favourite data and to get the part related to them.
				final Part favouritePart = mFavouritesManager.getElementsFromFavourite(inputParam.getFavouriteData());

				handleFavouritePreviewInsertion(favouritePart);

			}).doFinally(() -> {			
				// BaseContext is popped whether the preview succeeds or fails.
				ContextRegistry.getInstance().pop(BaseContext.class);
			})
			.onException((e, state) ->{
				// Only OperationFailedException is reported here. Other exceptions return false
				// and are left to the executor.
				if (e instanceof OperationFailedException) {
					actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException) e);
					return true;
				}
				return false;
			});
		}
	}

	private void handleFavouritePreviewInsertion(final Part favouritePart) throws OperationFailedException {
		if (favouritePart == null) {
			return;
		}
		// temporary preview insertion
		final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
		TreePosition position = null;
		if (info != null) {
			// Undo the previous preview and restore the caret without firing an event
			position = info.getOperation().undo(mDocument);

			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}

		mCaret.setShow(false);
		// The caret position is saved before the preview text goes in, so it can be restored
		// later.
		mCaretPositionBeforePreview = mCaret.getPosition();
		// position is assigned on more than one path, so the lambda below cannot capture it; this
		// copy gives it a value it can use.
		TreePosition positionParam = position;
		mAsynchExecutor.addPromise( ()-> {
			handleInsertion(favouritePart, null, true);
		}).then( ()-> {
			if ( favouritePart.isAttached()) {
				// Use last undoable operation over the document as temporary
				mUndoManager.setLastTemporary();

				mCaret.setShow(false);

				// Scroll to the inserted favourite preview
				Span span = ElementFinder.findFirstSpan(favouritePart);
				List<ParentedView> views = getSpanViews(span);
				if (!views.isEmpty()) {
					fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter( (ContentView) views.get(views.size()-1), false));
				}
			} else {
				// favourite part could not be inserted
				handleFavouritePreviewInsertionFailure(positionParam, info, 
						new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()) );
			}
		}).onException( (e, state)->{
			// On failure the saved caret position is dropped. An attached part is still marked
			// temporary so that it can be cleared later.
			mCaretPositionBeforePreview = null;
			if ( favouritePart.isAttached()) {
				// Use last undoable operation over the document as temporary
				mUndoManager.setLastTemporary();
			}

			fireEditorAction(ActionCode.INSERT_FAVOURITE, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));

			// Returning true marks the exception as handled; the failure has already been sent as
			// an INSERT_FAVOURITE action.
			return true;
		});
	}	

	protected void handleFavouriteInsertionFailure(Exception exception, Object data ) {
		// Other exceptions are wrapped with the generic failure message and kept as the cause.
		if (!(exception instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data,
					new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed(), exception));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException) exception );
		}	
	}

	// Favourite storing routines
	private void storeFavourite() {
		FavouriteData favouriteData = getFavouritesManager().extractFavouriteFromSelection();
		// Nothing is fired when the selection yields no favourite data.
		if (favouriteData != null) {
			fireEditorAction(ActionCode.STORE_FAVOURITE, favouriteData);
		}
	}	

	/** Updates the favourite actions. */
	public void updateFavouriteActions(boolean useFavourites, boolean modifyFavourites) {
		mActionManager.updateFavouriteActions(useFavourites, modifyFavourites);
	}

	/** Updates the enabled state of the "store favourite" action. */
	public void updateStoreFavouriteAction(boolean enabled) {
		mActionManager.updateStoreFavouriteAction(enabled);
	}

	public void dispose() {
		// Dispose clears the renderer, clipboard manager and spell check manager by setting each
		// to null.
		setContentRenderer(null);
		setClipboardManager(null);
		setSpellCheckManager(null);
	}
	
	public void clearImageCache() {
		// Only a TonicFormatter has an image manager to clean up. For other formatters this does
		// nothing.
		if (mFormatter != null  && mFormatter instanceof TonicFormatter) {
			((TonicFormatter)mFormatter).getImageManager().cleanup();
		}
	}

	public ViewTreePosition getCaretViewPosition() {
		return mCaret.getViewPosition();
	}

	public AbstractModelPreviewManager getModelPreview() {
		return mModelPreview;
	}

	public void setModelPreview(AbstractModelPreviewManager modelPreview) {
		mModelPreview = modelPreview;
	}

	private boolean isModelPreviewPopup() {
		// The popup is used only when a preview manager is set and the type is POPUP. The type
		// defaults to INLINE.
		return mModelPreview != null && 
				mModelPreviewType == ModelPreviewType.POPUP;
	}

	/** Class to measure duration of instantiate and format. */
	public static class DurationProvider {
		/**
		 * These fields are static, so every controller shares them and the latest measurement
		 * overwrites the previous one.
		 */
		private static long mLastInstantiateDuration = 0;
		private static long mLastFormatDuration = 0;

		/** instantiate and measure */
		public static void instantiate(Root root, boolean dataChanged) {
			long startingTime = System.currentTimeMillis();
			try {
				root.instantiate(dataChanged);
			} finally {
				// The duration is recorded in finally, so it is also stored when instantiation
				// throws.
				mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
			}
		}

		/** instantiate and measure */
		private static void instantiate(Document document, InstantiateVisitor.Change change) {
			long startingTime = System.currentTimeMillis();
			try {
				document.getRoot().instantiate(change, false, false, false, new DataSource[0]);
			} finally {
				mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
			}
		}

		/** format and measure */
		private static DocumentView format(Formatter formatter,
				Document document, FormatterEventListener eventListener,
				DocumentView previousResult, boolean partial) throws FormatterException {

			long startingTime = 0;
			// Partial formats are not timed, and mLastFormatDuration keeps the value from the last
			// full format.
			if (!partial) {
				startingTime = System.currentTimeMillis();
			}

			try {
				return formatter.format(document, eventListener, previousResult);
			} finally {
				if (!partial) {
					mLastFormatDuration = System.currentTimeMillis() - startingTime;
				}
			}
		}

		private static long getDuration() {
			// The total is the last instantiate time plus the last full format time, for example
			// 120 ms + 380 ms = 500 ms.
			return mLastFormatDuration + mLastInstantiateDuration;
		}
	}
	
	// helper to highlight an inserted model
	public interface SupportModelHighlight {

		void highlightModel(PartRef modelPartRef);

	}
	
	public interface HighlightingIdGenerator {
		void generateElementIds(Part part);
	}

	/**
	 * Sets a new position of the caret.
	 * 
	 * @param viewTreePosition
	 */
	public void setCaretPosition(ViewTreePosition viewTreePosition) {
		setCaretPosition(viewTreePosition, false);
	}

	/**
	 * Sets a new position of the caret.
	 * 
	 * @param viewTreePosition
	 * @param forward           whether the selection is extended
	 */
	public void setCaretPosition(ViewTreePosition viewTreePosition, boolean forward) {
		// Translate view position to caret position
		CaretPosition caretPosition = calculateCaretPosition(viewTreePosition);

		// Set the caret position
		setCaretPosition(caretPosition, forward);
	}
	
	public void scrollTo(ViewTreePosition viewTreePosition, boolean scrollViewport) {
	}
	
	/** Defines the element position which is changed by format(). */
	protected void setPositionBeforeFormat(Element article, AbstractPartInstance partInstance, int offsetInArticle) {
	}

	/** Calculates the view position of the new cursor position for restoring the cursor after format() or null. */
	protected ViewTreePosition findNewCursorPosition() {
		return null;
	}

	/**
	 * Sets the cursor position to the end of the document.
	 */
	public void setCaretPositionOfDocumentEnd() {
		// set the caret to the empty tree position first, then move it to the content end
		setCaretPosition(TreePosition.EMPTY, false);
		ViewTreePosition viewPos = mCaret.getViewPosition();
		viewPos = getContentEnd(viewPos, false);
		CaretPosition caretPos = calculateCaretPosition(viewPos);
		// The selection is extended to the end when text is currently selected.
		setCaretPosition(caretPos, mTextSelectionHandler.isSelected());
	}

	protected void runBeforeDataProvisioning() {
	}
	
	/**
	 * Gets information to highlight text in editor of the inserted model 
	 * @return preferences for inserting text highlighting
	 */
	public InsertModelHighlightInfo getInsertModelHighlightInfo() {
		return mInsertModelHighlightInfo;
	}

	public void setSupportModelHighlight(SupportModelHighlight supportModelHighlight) {
		this.mSupportModelHighlight = supportModelHighlight;
	}

	private void insertCharacter(Object data) throws OperationFailedException {
		// Create insert operation
		Operation finalOperation = new ComplexOperation(false);

		// With create operation => remove any current selection with same operation
		executeOperationQuietly(finalOperation);

		// Insert styles if selected in button toolbar
		try{
			// If applying styles throws, the error is shown and insertion goes on with the
			// ComplexOperation created above.
			finalOperation = applySelectedStyles(finalOperation);
		}catch(Exception e) {
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));	
		}				

		// Insert the model
		handleInsertion(data, (ComplexOperation) finalOperation, false);
	}

	public boolean isEndUsersController() {
		return false;
	}

	public InsertionContextProvider getInsertionContextProvider() {
		// Each call reads the current instance and caret again, so callers get the live values
		// rather than a snapshot.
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

	public void setUIModificationsValidationStateAccessHandler(AbstractDocumentEditorUI.ValidationStateAccessHandler accessHandler) {
		mUIModificationsValidationStateAccessHandler = accessHandler;
	}

    public AsyncResourceLoadingExecutor getAsynchExecutor() {
        return mAsynchExecutor;
    }

    public void forceOpenDocument() {
        mForceOpenDocument = true;
    }

    public Controller(FormatterFactory formatterFactory, FormatterConfiguration formatterConfiguration, Logger logger,
        ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger,
        LocalizedStrings messages, AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
        mFormatterFactory = formatterFactory;
        mFormatterConfiguration = formatterConfiguration;
        // The configuration is switched to editor mode for every formatter this controller creates
        // later.
        mFormatterConfiguration.setEditorMode(true);
        mMessages = messages;
        mResourceLoader = resourceLoader;

        FontMetricsManager fontMetricsManager = formatterFactory.getFontMetricsManager();
        mTextInsertionChecker = new TextInsertionChecker(fontMetricsManager);
        FontService fontService = fontMetricsManager.getFontService();
        // Either service may be absent. Listeners are only registered with the services that
        // exist.
        if (fontService != null) {
            fontService.addFontServiceListener(mServiceListener);
        }
        HyphenationLoaderService hyphenationService = formatterFactory.getHyphenationManager()
            .getHyphenationService();
        if (hyphenationService != null) {
            hyphenationService.addListener(mServiceListener);
        }
        mLogger = logger;
        mEventLogger = eventLogger;
        mActionHandler = new ControllerActionHandler();
        // The action state manager must exist before the undo manager, which is built on it, and
        // before it is registered as part and selection listener.
        mActionManager = createActionStateManager(actionManager);
        addPartChangeListener(mActionManager);
        mTextSelectionHandler.addTextSelectionListener(mActionManager);
        mUndoManager = new UndoManager(mActionManager);
        mUndoManager.setUndoAffectedRefResourcesProvider(this);
        // The undo manager treats a new document as being in a temporary state.
        mUndoManager.setDocumentTemporaryStateProvider(new UndoManager.DocumentTemporaryStateProviderProvider() {

            @Override
            public boolean isDocumentInTemporaryState() {
                return isDocumentNew();
            }
        });
        actionManager.addActions(ActionCode.values());
        // mCurrentZoom starts at 100, which is one of the ZOOM_RANGE values.
        mActionManager.setAvailableZoomPercentages(ZOOM_RANGE, mCurrentZoom);
        mDocumentSelection = new DocumentSelectionManager();
        mUseInternalExceptionCollector = true;
        mAsynchExecutor = new AsyncResourceLoadingExecutor(mResourceLoader);
        registerResourceLoadListeners(formatterFactory);
        mAutoCorrection = new AutoCorrectionSupport(autoCorrectionConfigProvider);

        mInsertModelHighlightInfo = new InsertModelHighlightInfoImpl();
    }

    protected ActionStateManager createActionStateManager(ActionManager actionManager) {
        return new ActionStateManager(actionManager);
    }

    public void documentCloseNoQuestion() {
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, Boolean.TRUE);
    }

    /**
     * Without an open document this does nothing. A modified document asks via the SAVE dialog, an
     * unmodified one closes at once.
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

    public void setSpellCheckManager(SpellCheckManager manager) {
        // The old manager's listeners are removed before the new one is attached. Passing null
        // only detaches.
        if (mSpellCheckManager != null) {
            mSpellCheckManager.removeListener(mActionManager);
            removeControllerEventListener(mSpellCheckManager.getControllerEventListener());
            removeCaretListener(mSpellCheckManager.getCaretListener());
        }
        mSpellCheckManager = manager;
        if (mSpellCheckManager != null) {
            mSpellCheckManager.addListener(mActionManager);
            addControllerEventListener(mSpellCheckManager.getControllerEventListener());
            addCaretListener(mSpellCheckManager.getCaretListener());
        }
    }

    public void initFonts() {
        mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
    }

    /**
     * All controller actions are handled by this handler
     * 
     * @return controller action handler
     */
    @Override
    public ActionHandler<ActionCode> getActionHandler() {
        return mActionHandler;
    }

    /**
     * For each ActionCode, an ActionState is stored in the ActionManager
     * 
     * @return manager for controller ActionStates
     */
    public ActionStateManager getActionManager() {
        return mActionManager;
    }

    ControllerFormatterListener getFormatterEventListener() {
        return mFormatterListener;
    }

    /**
     * Create a new FormatterEventListener (a new class instance that extends ControllerFormatterListener)
     * 
     * @return new formatter event listener
     */
    protected ControllerFormatterListener createFormatterEventListener() {
        return new ControllerFormatterListener();
    }

    /**
     * Create a new ServiceListener (a new class instance that extends ServiceListenerImpl)
     * 
     * @return new service listener
     */
    protected ServiceListenerImpl createServiceEventListener() {
        return new ServiceListenerImpl();
    }

    public Formatter getFormatter() {
        return mFormatter;
    }

    /**
     * The formatter is created only after responsive page mode is switched off, so it starts in
     * normal page mode. The toggle action is set to match.
     */
    void openDocument(Document document) throws FormatterException, SerializationException {
        mDocument = document;
        loadDocumentLanguage(document.getRoot());
        mFormatterConfiguration.setResponsivePageMode(false); // start in normal page mode

        mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, false);
        mFormatter = mFormatterFactory.createFormatter(mFormatterConfiguration);
        mFormatterListener.init(mLogger, document);
        // State left over from the previous document is reset before loading: special characters,
        // selection, caret, undo history, last save, per-operation index info, and pending
        // on-close actions.
        mSpecialCharacters.clear();
        mTextSelectionHandler.clearTextSelection();
        mCaret.setPosition(TreePosition.EMPTY);
        clearUndoManager();
        clearLastSave();
        mOperationRepeatedViewIndexInfo.clear();
        mActionManager.setCurrentDocument(document);
        mOnCloseActionLinkQueue = null;

        // A fresh collector is made for every open. With the internal collector it is pushed as
        // the current ContextExceptionHandler, so problems from both load passes end up here.
        // Otherwise the registered handler is looked up again in the finally block.
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            // push problems context to handle exceptions
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }

        try {
            // Paired with endValidation in the finally block, so the nesting stays balanced when
            // loading throws.
            beginValidation();

            // A missing validation-state entry yields the empty default, which is taken as
            // "unknown".
            String validationState = document.getRoot().getMetadata(Metadata.VALIDATION_STATE, "");
            boolean unknownValidationState = validationState.isEmpty();
            loadDocument(document, false);

            if (mValidationManager != null) {
                // The document is loaded a second time only when it has no stored validation
                // state, or shouldRevalidate says so for the stored state, and only if loading
                // actually read the validation state. If nothing read it, a second pass would
                // change nothing, so the state is just updated.
                if ((unknownValidationState || shouldRevalidate(validationState.equals("ERROR")))
                    && mValidationManager.isValidationStateAccessed()) {
                    // validation state is unknown or the document has to be revalidated, and the
                    // validation state was accessed: update it and load the document again
                    updateValidationStateOnLoad(document);
                    // Validation messages and collected exceptions from the first pass are
                    // discarded before reloading. Otherwise every problem would be reported twice,
                    // once per pass.
                    mValidationManager.clear();
                    if (!mUseInternalExceptionCollector) {
                        ContextExceptionHandler injectedHandler = ContextRegistry
                            .getInstance().get(ContextExceptionHandler.class);
                        if (injectedHandler instanceof ContextExceptionCollector) {
                            ((ContextExceptionCollector) injectedHandler).clearExceptions();
                        }
                    } else {
                        problems.clearExceptions();
                    }
                    loadDocument(document, true);
                } else {
                    updateValidationStateOnLoad(document);
                }
            }
        } finally {
            endValidation();

            // The pop must mirror the push above and run even if loading throws, or the registry
            // keeps a stale handler for later operations. With an injected handler, its collected
            // exceptions are reported instead. If it is not a collector, the local collector is
            // reported, and that one is empty.
            if (mUseInternalExceptionCollector) {
                // pop problems context
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            } else {
                ContextExceptionHandler handler = ContextRegistry.getInstance()
                    .get(ContextExceptionHandler.class);
                if (handler instanceof ContextExceptionCollector) {
                    problems = (ContextExceptionCollector) handler;
                }
            }
            mActionManager.setEndUserEditor(isEndUserEditor());
        }
        // Reporting happens after the context is popped, so exceptions raised while showing
        // messages do not land in this collector.
        reportExceptions(problems);
    }

    /**
     * Having no editor counts as the end-user editor.
     */
    protected boolean isEndUserEditor() {
        return mEditor == null || mEditor.isEndUserEditor();
    }

    private void loadDocument(Document document, boolean afterValidationStateUpdate) {
        try {
            // Instantiation runs when the root has no part instance yet, and always on the second
            // pass.
            if (afterValidationStateUpdate || needInstantiateAtLoad(document)) {
                InstantiateVisitor.Change dataChange = InstantiateVisitor.Change.forNoChange();
                // After the validation state was written, the Metadata/ValidationState data node
                // is passed on as changed, so instantiation re-evaluates whatever depends on it.
                // Only the first match is used. If no node matches, the no-change default stays in
                // place.
                if (afterValidationStateUpdate) {
                    List<DataNode> dataNodes = mDocument.getRoot().findDataNodes(new String[] { "Metadata",
                        "ValidationState" });
                    if (Utils.isNotEmpty(dataNodes)) {
                        dataChange = InstantiateVisitor.Change
                            .forDataChanged(Arrays.<DataChange> asList(new DataNodeValueChange(dataNodes.get(0))));
                    }
                }
                DurationProvider.instantiate(mDocument, dataChange);
                forceInsertionPointLoad(mDocument.getRoot());
            }
        } finally {
            // Default styles are set in finally, so the action state gets styles even when
            // instantiation throws.
            Language userLanguage = getUserLanguage();
            mActionManager.setDefaultStyles(
                document.getParent().getDefaultStyles(), userLanguage);
        }
        document.getRoot().validate();
        // Remembered so validation can wait until resource loads started by validate() have
        // finished.
        mValidationPending = mResourceLoader.hasPendingLoads();
        // UI contributions are created only on the first pass. The second pass updates the
        // existing ones instead of creating duplicates.
        if (!afterValidationStateUpdate) {
            loadUIContribution(document);
            preloadFormatterResources();
        } else {
            updateUIContribution(document);
        }
        // A synchronous reformat runs only when no formatter request is pending. Otherwise the
        // currently registered exception handler is handed to the service listener, so problems
        // from the later reformat still reach the collector of this open.
        if (!mDocumentReformatHandler.hasPendingFormatterRequests()) {
            if (needReformatOnReload()) {
                reformatDocument(true);
            }
        } else {
            mServiceListener
                .setContextExceptionHandler(ContextRegistry.getInstance().get(
                    ContextExceptionHandler.class));
        }
    }

    protected void updateValidationStateOnLoad(Document document) {
        mValidationManager.updateValidationState(document.getRoot());
    }

    protected void preloadFormatterResources() {}

    protected boolean needInstantiateAtLoad(Document document) {
        return document.getRoot().getRootPartInstance() == null;
    }

    protected boolean needReformatOnReload() {
        return true;
    }

    protected boolean loadDocumentLanguage(Root root) {
        Language language = loadDefaultDocumentLanguage(root);
        // Returns true only when the stored or default language differs from the current one. A
        // null language leaves the current one unchanged.
        if (language != null && !language.equals(getDocumentLanguage())) {
            setDocumentLanguage(language);
            return true;
        }
        return false;
    }

    protected Language loadDefaultDocumentLanguage(Root root) {
        return root.getMetadata(Metadata.DOCUMENT_LANGUAGE, mDefaultDocumentLanguage);
    }

    public Language getDocumentLanguage() {
        // Until a document language is set, the user language is used.
        return mDocumentLanguage == null ? getUserLanguage() : mDocumentLanguage;
    }

    public void reportExceptions(ContextExceptionCollector problems) {
        // Without a validation manager, collected exceptions are not reported here.
        if (problems.hasExceptions() && mValidationManager != null) {
            if (shouldReportExceptions(problems, null)) {
                mValidationManager.addExceptions(problems.getAllExceptions());
                mValidationManager.showMessages();
            }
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
     * Pops happen in reverse order of the pushes in pushLoadUIContributionContext. Both must be
     * called as a pair, in try/finally as the callers do.
     */
    private void popLoadUIContributionContext() {
        ContextRegistry.getInstance().pop(DataExceptionHandler.class);
        ContextRegistry.getInstance().pop(LanguageContext.class);
    }

    private void pushLoadUIContributionContext() {
        ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(getDocumentLanguage()));
        // Data exceptions raised while loading UI contributions are swallowed by this handler.
        ContextRegistry.getInstance().push(DataExceptionHandler.class, new DataExceptionHandler() {

            @Override
            public void handleUncategorizedException(Exception e) {
            }

            @Override
            public void handleDataException(DataException e) {
            }
        });
    }

    protected void handleAsynchOperation(Promise.FunctionParam run, Promise.FunctionParam then) {
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            // push fresh collector to collect exceptions only for current operation
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        // If the executor is already running, this promise is queued onto the running batch. Only
        // an idle executor is initialised and started, and starting it twice would run the batch
        // twice.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        mAsynchExecutor.setCustomExceptionHandler(problems);
        // The collector pushed above is popped here and not at the end of this method. It has to
        // stay current until the promise chain finishes, including resource loads the operation
        // triggers.
        mAsynchExecutor.addPromise(run).then(then).doFinally(() -> {
            if (mUseInternalExceptionCollector) {
                // pop collector that collected exceptions occurred during current operation
                // or resource loads caused by it
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
            reportExceptions(problems);
            if (problems.hasExceptions()) {
                mLogger.error(problems.constructErrorMessage("There were errors while executing operation ",
                    "... and more"));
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
