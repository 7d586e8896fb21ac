package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangePageTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ConstituteSpanAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorLogicMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteTextAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorSelectAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.MediumSelectionDropDownAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SaveTestDocumentAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SelectTreeOrEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SendTestDocumentAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowDestinationAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowSpecialCharactersAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TestDestinationDropDownAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TestInEndUserEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleDesignModeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleResponsivePageModeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleStructureTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TranslationReviewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInSourceCodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeChangeModelsLockStateAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractOutputSettingsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertLogicAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeLogicMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveOutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreePasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeResolveModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.StructureTreeSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorUI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationPresenter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.InsertTargetOperation;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.UIContributionComplexOperation;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.IInsertChildStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.IInsertStyleVariantOperation;
import de.dorrevia.mtext.tonic.dom.style.IStylePropertyOperation;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DynamicPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ContentDesignerSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DynamicStyleRefPropertiesNames;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewComposite;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.UIContributionSelectionManager;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.SetSpanItemPropertyOperation;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInsertionOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.editor.controller.FieldValueChangeOperation;
import de.dorrevia.mtext.tonic.workbench.common.properties.CellEditorActivationHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.IInsertLogicOperation;
import java.util.Collections;
import java.util.Iterator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertySheet;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DelegateSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.EditorSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.InlineFieldSelectionProvider;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import java.util.function.Consumer;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.IWorkbenchPartSite;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.editor.controller.KeyboardEventHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerFindReplaceAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorShowInsertDataPopupAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.FocusParagraphStyleAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.PageLayoutVisualizationAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleRulersAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.OperationConsumer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.contexts.IContextService;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowEditorSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorContentRenderer;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangeResponsiveLayoutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IModelRequestListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;
import java.util.Comparator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.style.IAffectingResponsiveContextOperation;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionListener;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationControlCreator;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.internal.navigator.CommonNavigatorMessages;
import org.eclipse.ui.internal.navigator.NavigatorSafeRunnable;
import org.eclipse.ui.progress.UIJob;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.swt.action.SWTActionAdapter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertElementAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ActionLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.EndnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GroupObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GuideFolderObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.MarkerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.StaticContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SwitchContainerTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteWholeColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeriveColumnsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertElementAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveWholeColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ColumnObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OptionalContainerObject;
import java.lang.reflect.InvocationTargetException;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.widgets.TreeItem;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractAnnotationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractUIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorChildObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionAwareObject;
import de.dorrevia.mtext.util.StringUtilities;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.editor.controller.DefaultDocumentProvider;
import de.dorrevia.mtext.tonic.editor.controller.DocumentProvider;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.swt.Editor;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SpanObject;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IDisposable;
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation;
import de.dorrevia.mtext.tonic.swt.ContextMenuManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorActionAdapter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.InsertLogicOperation;
import java.util.Arrays;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandlerJVM;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.InstantiateListener;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteTargetOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.properties.ConstantsEditor;
import org.eclipse.swt.custom.BusyIndicator;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactoryRhino;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ExtractOutputSettingsOperation;
import org.eclipse.jface.resource.JFaceResources;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionHelper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialogContent;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionListener;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;

/**
 * Page of the content designer holding the structure tree, the content editor and the UI
 * contribution sections in sash forms. It listens to actions and model lock state changes, and
 * supplies the tree data for the tree search.
 */
@SuppressWarnings("restriction")
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
		ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

	
	/* ========================================================================
	 * Class constants
	 * ======================================================================== */
	
	private static final int STRUCTURE_TREE_ENTRY_DEFAULT_HEIGHT = 20;
	
	/**
	 * Computed once when the class loads, so a later change of device zoom does not update it. The
	 * divisor uses integer division: a zoom of 150 gives 150/100 = 1 and a zoom of 200 gives 2.
	 * Fractional zoom steps are therefore truncated before dividing the scaled height.
	 */
	private static final int STRUCTURE_TREE_ENTRY_ADJUSTED_HEIGHT = CommonPlugin.autoScaleUpUsingNativeDPI(STRUCTURE_TREE_ENTRY_DEFAULT_HEIGHT)  / (DPIUtil.getDeviceZoom()/100);
	
	/**
	 * Public menu and command identifiers; the string value is what identifies the menu. Changing
	 * a value breaks any code or registration that refers to the old string.
	 */
	public static final String LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu";
	
	public static final String EDITOR_LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorLogicMenu";
	
	public static final String TREE_LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeLogicMenu";
	
	public static final String EDITOR_INSERT_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertMenu";
	
	public static final String TREE_INSERT_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.insertMenu";
	
	public static final String TREE_INSERT_INTO_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu";
	
	private static final String TREE_INSERT_BEFORE_MENU_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu";
	
	private static final String TREE_INSERT_AFTER_MENU_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu";
	
	public static final String TREE_SEARCH_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.search";
	
	public static final String EDITOR_SEARCH_IN_TREE_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorSearchInTree";
	
	public static final String TREE_SEARCH_IN_EDITOR_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeSearchInEditor";
		
	public static final String COLUMN_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu";
	
	public static final String SWITCH_CONTAINER_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu";

	// Contexts of the Content Designer
	public static final String DESIGNER_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.context";
	public static final String DESIGNER_TREE_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.tree.context";
	public static final String DESIGNER_EDITOR_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.editor.context";
	
	/**
	 * These keys name values held in the preference store. Renaming one leaves previously stored
	 * visibility or weight settings unread, and the defaults apply instead.
	 */
	public static final String PREFERENCE_STORE_UI_CONTRIBUTION_SECTION_VISIBILITY = "UI_CONTRIBUTION_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_STRUCTURE_TREE_SECTION_VISIBILITY = "STRUCTURE_TREE_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_DESIGN_MODE_SECTION_VISIBILITY = "DESIGN_MODE_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_STRUCTURE_TREE_SECTION_WEIGHT = "STRUCTURE_TREE_SECTION_WEIGHT";
	public static final String PREFERENCE_STORE_UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT = "UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT";
	public static final String PREFERENCE_STORE_UI_CONTRIBUTION_SECTION_WEIGHT = "UI_CONTRIBUTION_SECTION_WEIGHT";
	public static final String PREFERENCE_STORE_CONTENT_SECTION_WEIGHT = "CONTENT_SECTION_WEIGHT";
	
	
	/* ========================================================================
	 * 
	 * Fields
	 * 
	 * ======================================================================== */

	/* The parent graphical editor */
	private ContentDesignerGraphicalEditor mParentEditor;
	private FormToolkit mFormToolkit;
	
	/* The widgets from the UI model */
	/* ---------------------------------------------------------------------- */
	// Main widget
	private Composite mMain;

	/**
	 * The outer sash form between its two panes; its weights are mirrored in
	 * mContentDesignerSashFormWeights.
	 */
	private SashFormKW mContentDesignerSashForm;
	
	/**
	 * The sash form between UI contribution and content; its weights are mirrored in
	 * mUIContributionContentSashFormWeights.
	 */
	private SashForm mUIContributionContentSashForm;

	private TreeViewer mStructureTree;
	
	private TreeSearchComposite mStructureTreeSearchComposite;

	private ContentDesignerEditor mContentDesignerEditor;
	
	/* The active page panel */
	private PagePanel mActivePagePanel;
	
	/* The UI wrapper */
	private ContentDesignerEditorUI mUI;
	
	
	/* The actions for the tree commands */
	/* ---------------------------------------------------------------------- */
	/* Deleting */
	private TreeDeleteAction mTreeDeleteAction;
	
	/* Expanding and collapsing */
	private TreeCollapseAllAction mTreeCollapseAllAction;
	private TreeExpandAllAction mTreeExpandAllAction;
	private TreeCollapseSiblingNodesAction mTreeCollapseSiblingNodesAction;
	private TreeExpandSiblingNodesAction mTreeExpandSiblingNodesAction;
	
	/* The Copy/Cut/Paste actions */
	private TreeCopyAction mTreeCopyAction;
	private TreeCutAction mTreeCutAction;
	private TreePasteAction mTreePasteAction;
	
	/* The Extract Model action */
	private TreeExtractModelAction mTreeExtractModelAction;
	
	/* The Search action */
	private ShowTreeSearchAction mTreeSearchAction;
	
	/* The Extract Output Settings action */
	private TreeExtractOutputSettingsAction mTreeExtractOutputSettingsAction;

	/* The Move Up and Move Down action */
	private TreeMoveAction mTreeMoveUpAction;
	private TreeMoveAction mTreeMoveDownAction;
	private TreeMoveOutAction mTreeMoveOutAction;

	/* Handler activations */
	private List<IHandlerActivation> mTreeHandlerActivations = new ArrayList<IHandlerActivation>();
	private List<IHandlerActivation> mEditorHandlerActivations = new ArrayList<IHandlerActivation>();
	private List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<IHandlerActivation>();

	/* Action handlers */
	private List<ActionHandler> mTreeHandlers = new ArrayList<ActionHandler>();
	private List<ActionHandler> mEditorHandlers = new ArrayList<ActionHandler>();
	private List<ActionHandler> mGlobalHandlers = new ArrayList<ActionHandler>();


	// The delete button in the treeEditorList panel
	private SimpleActionToolItem mTreeDeleteButton;

	// The Move Up button in the treeEditorList panel
	private SimpleActionToolItem mTreeMoveUpButton;

	// The Move Down button in the treeEditorList panel
	private SimpleActionToolItem mTreeMoveDownButton;

	// The Extract Model button in the treeEditorList panel
	private SimpleActionToolItem mTreeExtractModelButton;

	/* The context activated for the Content Designer */
	private IContextActivation mDesignerContext;
	
	/* The context activated when the focus is on the StructureTree  */
	private IContextActivation mTreeContext;
	
	/* The context activated when the focus is on the Editor */
	private IContextActivation mEditorContext;


	/* The actions for the editor commands */
	/* ---------------------------------------------------------------------- */
  
  /**
   * Cut and copy share one action class; the boolean passed at construction tells them apart.
   */
  private EditorCopyAction mEditorCutAction, mEditorCopyAction;

	/* The paste action */
	private EditorPasteAction mEditorPasteAction;

	/* The paste text action */
	private EditorPasteTextAction mEditorPasteTextAction;

	/* The select all action */
	private EditorSelectAllAction mEditorSelectAllAction;

	/* The delete action */
	private EditorDeleteAction mEditorDeleteAction;
	
	/* The Re-Do action */
	private DesignerRedoAction mRedoAction;
	/* The UnDo action */
	private DesignerUndoAction mUndoAction;

	private Map<String, AbstractAction> mGlobalActions = new HashMap<String, AbstractAction>();

	private ToggleStructureTreeAction mToggleStructureTreeAction;

	private ToggleUIContributionAction mToggleUIContributionAction;

	private ToggleDesignModeAction mToggleDesignModeAction;


	private SaveTestDocumentAction mSaveTestDocumentAction;

	private SendTestDocumentAction mSendTestDocumentAction;

	private TestInEndUserEditorAction mTestInEndUserEditorAction;


	private Composite mTreeParent;

	/**
	 * Two entries each, one per pane. SWT's SashForm rejects a weights array whose length differs
	 * from its number of child controls.
	 */
	private int[] mContentDesignerSashFormWeights = new int[2];
	private int[] mUIContributionContentSashFormWeights = new int[2];

	private AbstractElementObject mRootObject;

	private ToolItem mTreeInsertButton;

	private ToolItem mTreeLogicButton;

	private SimpleActionToolItem mTreeSearchButton;
	
	// The insert actions in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertForeachAction;
	private TreeInsertLogicAction mTreeInsertConditionAction;
	private TreeInsertLogicAction mTreeInsertElseAction;
	private TreeInsertLogicAction mTreeInsertSwitchAction;
	private TreeInsertLogicAction mTreeInsertCaseAction;
	private TreeInsertLogicAction mTreeInsertSwitchElseAction;
	private TreeInsertLogicAction mTreeInsertBlockAction;
	
	// The insert actions for marker logic in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertForEachMarkerAction;
	private TreeInsertLogicAction mTreeInsertVisibleIfMarkerAction;
	
	// The insert action for PartSelector in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertPartSelectorAction;
	
	//flag used to inform UIContributionEditor that the editor is updating the Content Designer that no action is required
	protected boolean mInternalUIContributionSelection;

	protected ToolBar mContentToolBar;

	private DataViewProvider mDataViewProvider;
	
	private UIContributionEditor mUIContributionEditorInput;
	
	private UIContributionEditor mUIContributionEditorGuide;

	private final UIContributionDesignerContext mUIContributionEditorContext;

	private Control mUIContributionControl;

	private IPreferenceStore mPreferenceStore;

	protected boolean mDesignModeEnabled;

	private TestDestinationDropDownAction mTestDestinationDropDownAction;
	
	private ContentDesignerInformationPresenter mInformationControlManager;
	
	/**
	 * Keys are Class objects, and Class equality is identity. A lookup with a subclass therefore
	 * does not find actions stored under its superclass.
	 */
	private final HashMap<Class<? extends Element>, List<IAction>> mInsertPopup = new HashMap<Class<? extends Element>, List<IAction>>();
	private final List<IAction> mSpanSecondaryPopupActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupMarkerActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupNoteActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupInlineFieldActions = new ArrayList<IAction>();
	
	private ChangePageTypeAction mFirstPageAction;
	private ChangePageTypeAction mFrontPageAction;
	private ChangePageTypeAction mBackPageAction;
	private AbstractAction mDefaultPageAction;

	private ImageHyperlink mPageTypeHyperlink;

	private ImageHyperlink mResponsiveLayoutTypeHyperlink;

	private MenuManager mDropDownMenu;

	private EditorInsertMenuAction mEditorInsertMenuAction;

	private EditorLogicMenuAction mEditorLogicMenuAction;

	private Map<Integer, PageType> mPageTypes = new HashMap<Integer, PageType>();

	private EditorInsertModelAction mEditorInsertModelAction;

	private TreeResolveModelAction mTreeResolveModelAction;

	private ShowSpecialCharactersAction mShowSpecialCharactersAction;

	private StyleViewManager mStyleViewManager;

	private ConstituteSpanAction mConstituteSpanAction;

	private TreeChangeModelsLockStateAction mTreeChangeModelsLockStateAction;

	private ContentDesignerEditorStateFlags mEditorStateFlags = null;

	private ToggleResponsivePageModeAction mToggleResponsivePageModeAction;

	private TranslationReviewAction mTranslationReviewAction;
	
	/**
	 * Action is abstract in JFace, hence the empty anonymous subclass. The instance has no text
	 * and no run behaviour of its own.
	 */
	private final IAction SEPARATOR = new Action() {};

	// Global refresh action
   	private DesignerRefreshAction mRefreshAction;

	private ArrayList<String> mPageSectionIds;

	private TreeActivateInEditorAction mTreeActivateInEditorAction;

	private TreeActivateInSourceCodeAction mTreeActivateInSourceCodeAction;

	StructureTreeSelectionProvider mStructureTreeSelectionProvider;

	private SelectTreeOrEditorAction mSelectTreeOrEditorAction;
	
	private ShowDestinationAction mShowDestinationAction;
	
	private MediumSelectionDropDownAction mSelectMediumAction;

	private ContextType mContextType;

	private TreeLogicMenuAction mTreeLogicAction;

	private TreeInsertMenuAction mTreeInsertAction;
	
	/**
	 * One operation context per page, created with the page and not replaced.
	 */
	private OperationContext mOperationContext = new OperationContext();

	private IResourceChangeListener mResourceChangeListener;

	private BaseContext mBaseContext;

	private ResourceLoaderContext mResourceLoaderContext;

	private DocumentAttachmentHandler mDocumentAttachmentHandler;

	private HandlerRegistration mSiteSelectionProviderRegistration;

	private Composite mTreeComposite;

	/** Section containing the tree */
	private Section mTreeSection;

	/** Set of resources affected by the last undo or redo */
	private Set<String> mUndoAffectedResources;

	private UndoManager mUndoManager;

	private ValidationManagerContext mValidationManagerContext;

	private ShowTreeSearchAction mEditorSearchInTreeAction;

	
	
  /* ========================================================================
   * 
   * Constructors
   * 
   * ======================================================================== */
	
	/**
	 * The constructor
	 * 
	 * @param parent The parent composite
	 * @param parentEditor The parent graphical editor
	 * @param focusDispatcher The focus dispatcher
	 */
	public ContentDesignerPage(Composite parent, ContentDesignerGraphicalEditor parentEditor, ContentDesignerFocusDispatcher focusDispatcher) {
	
		// The superclass receives the outer editor returned by getParentEditor(), not the
		// graphical editor passed in. The graphical editor itself is kept separately in
		// mParentEditor.
		super(parent, SWT.NONE, parentEditor.getParentEditor());
		mParentEditor = parentEditor;
		mFormToolkit = mParentEditor.getFormToolkit();
		// These are assigned before initialize so that anything it reads finds them already set.
		// mUIContributionEditorContext is final and can only be assigned in this constructor.
		mUIContributionEditorContext = new UIContributionDesignerContext();
		mEditorStateFlags = new ContentDesignerEditorStateFlags();
		initialize(focusDispatcher);
		
	    // This must stay after initialize. mStructureTree has no initializer, so before that call
	    // it is still null when handed to the drag-and-drop setup.
	    DropListener dropListener = new DropListener();
		new ContentDesignerDND(mStructureTree, dropListener, dropListener);
	}
	
	/** Creates the model change listeners for the UI contributions and returns the created model change listener */
	private ModelListener createUIContributionChangeListener(final boolean input) {

        return new ModelListener() {
            
            @Override
            public void propertiesChanged(BasicModel model, boolean visualChange) {
                // if the model is an UIContribution the UIContributionEditor has executed a command
                // (this command is generating the model changes and doing so calling this method)
                if (canApplyChanges(model, input)) {
                    // Property changes call applyUIContributionChanges with true, while structure
                    // changes below pass false. The visualChange argument does not affect what is
                    // applied.
                    applyUIContributionChanges(input, true);
                }
            }
            
            // Any UIContributionModel is checked first and decided only by whether the matching
            // editor is executing a command, whatever its subtype. Other models pass only when
            // they are the contribution type of this listener's side: input area when input is
            // true, guide otherwise.
            private boolean canApplyChanges(BasicModel model, boolean isInput) {
                if (model instanceof UIContributionModel) {
                    // The captured input flag picks the editor, so a listener made for the input
                    // area never consults the guide editor, and the reverse.
                    final UIContributionEditor editor = input ? mUIContributionEditorInput : mUIContributionEditorGuide;
                    return editor.isExecutingCommand();
                }
                return isInput ? model instanceof InputAreaContributionModel : model instanceof GuideContributionModel;
            }

            @Override
            public void structureChanged(BasicModel model) {
                if (canApplyChanges(model, input)) {
                    applyUIContributionChanges(input, false);
                }
            }
        };
	}

	/**
	 * Registers the supposed part type for the given {@link Part} element if the given operation
	 * is a logic insertion that has not been undone.
	 * 
	 * @param element
	 *            - the element affected by the operation
	 * @param operation
	 *            - the operation applied to the element
	 */
	private void updatePartElemTypesAfterLogicInsertion(Element element, Operation operation) {

		// All four conditions must hold. Only AbstractOperation exposes isUndone, so other
		// Operation types are never registered, and an operation that has been undone does not
		// register its part type again.
		if (element instanceof Part && isInsertLogicOperation(operation) && operation instanceof AbstractOperation
				&& !((AbstractOperation) operation).isUndone()) {
			getPartElementTypes().put(element, getSupposedPartType(operation));
		}
	}

    /**
     * Returns the runnable that updates the structure tree, selection, data view, UI contribution
     * editors and style view after an operation. Tree redraw and styles view drawing are suspended
     * for the whole update and restored in the final finally block.
     */
    protected Runnable createOperationRunnable(final Operation operation, final TreePosition position,
            final boolean pagesChanged) {
        // These three values are captured when the runnable is created, not when it runs. The
        // focus control in particular reflects focus at creation time, and that later decides
        // whether the caret is shown after empty regions are filled.
        final Object element = getElementToSelect(operation, position);
        final Control focusControl = Display.getDefault().getFocusControl();
        final Operation baseOperation = getBaseOperation(operation);

        return new Runnable() {
            public void run() {
                // Nothing else runs when the tree is missing or disposed, so the flag resets and
                // redraw re-enable in the outer finally block are skipped too.
                if (mStructureTree == null || mStructureTree.getTree().isDisposed()) {
                    return;
                }

                ContentDesignerController controller = getController();
                StyleViewComposite stylesViewComposite = (StyleViewComposite) mStyleViewManager.getStylesViewComposite();

                // Don't redraw the tree while the views are updated.
                mStructureTree.getTree().setRedraw(false);
                try {
                    if (stylesViewComposite != null && !stylesViewComposite.isDisposed()) {
                        stylesViewComposite.disableDrawing();
                    }

                    // Ignore-editor-selection stays set for the whole view update and is always
                    // cleared in the matching finally block. The only exception is the text
                    // selection step, which lifts it briefly.
                    mEditorStateFlags.setIgnoreEditorSelection(true);
                    try {
                        // The changed elements are read and then cleared at once, so the next
                        // operation starts with an empty list. This snapshot is what
                        // handleModified receives, never the live list.
                        Element[] rootElements = mOperationContext.getChangedElements();
                        mOperationContext.clearChangedElements();

                        if (needRecreateTemporaryRegions(operation) || pagesChanged) {
                            boolean showCaret = mContentDesignerEditor.getControl().equals(focusControl);
                            // The caret focus context is pushed only around the region fill and
                            // popped in finally. That keeps the registry balanced even if filling
                            // throws.
                            ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
                            try {
                                controller.fillEmptyRegions(mRootObject.getElement(), showCaret);
                            } finally {
                                ContextRegistry.getInstance().pop(CaretFocusContext.class);
                            }
                        }

                        // data operations only refresh the data related views
                        if (mEditorStateFlags.isDataOperationInProgress()) {
                            reloadStructureTree(null);
                            mParentEditor.dataModified();
                            // The changed elements are only handled for data definition and parameter operations.
                            DataViewProvider.DataViewProviderOperationDecorator dataViewProviderOperationDecorator = null;
                            if (operation instanceof DataViewOperation) {
                                Operation dataViewBaseOperation = ((DataViewOperation) operation).getOperation();
                                if (dataViewBaseOperation instanceof DataViewProvider.DataViewProviderOperationDecorator) {
                                    dataViewProviderOperationDecorator =
                                        (DataViewProvider.DataViewProviderOperationDecorator) dataViewBaseOperation;
                                }
                            }

                            // Only data definition decorators, parameter decorators, or data
                            // definition change operations report modified content. Other data
                            // operations refresh the data views without calling handleModified.
                            boolean runHandleModified =
                                (dataViewProviderOperationDecorator != null)
                                        && ((dataViewProviderOperationDecorator instanceof DataViewProvider.AbstractDataDefinitionDataViewProviderOperationDecorator)
                                                || (dataViewProviderOperationDecorator.isParam()));

                            runHandleModified |= (operation instanceof Part.IChangeDataDefinitionOperation);

                            if (runHandleModified) {
                                handleModified(operation, rootElements);
                            }

                            // Parameter operations leave the caret where it is. Every other data
                            // operation reapplies the stored caret position inside the caret focus
                            // context.
                            if (!isParamOperation(operation)) {
								ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
								try {
									controller.applyCaretPositionInfo();
								} finally {
									ContextRegistry.getInstance().pop(CaretFocusContext.class);
								}
                            }

                            // The last data view operation may affect the selected element,
                            // so current data view instance has to be refreshed always.
                            changeDataViewCurrentInstance(true);

                            // Here we can select data item in the data view tree
                            if (dataViewProviderOperationDecorator != null) {
                                AbstractDataNodeDef definition = dataViewProviderOperationDecorator.getDefinition();
                                if (definition != null) {
                                    if (dataViewProviderOperationDecorator instanceof DataViewProvider.AddMultiValueItemOperationDecorator) {
                                        selectDataViewLastItem(definition);
                                    }
                                    else {
                                        selectDataViewItem(definition);
                                    }
                                }

                            }
                            // Data operations end here. The return still runs the inner finally
                            // block, which clears ignore-editor-selection, and the outer finally
                            // block, which redraws and updates actions. Structure, property and
                            // style view selection below are skipped. The data-operation flag is
                            // cleared here and again in the outer finally block.
                            mEditorStateFlags.setDataOperationInProgress(false);
                            return;
                        }
                        else {
                            // Non-data operations reapply the caret position without pushing the
                            // caret focus context.
                            controller.applyCaretPositionInfo();
                        }
                        
                        if (element instanceof Element) {
                            updatePartElemTypesAfterLogicInsertion((Element) element, operation);
                        }

                        boolean undoRedo = false;
                        if (baseOperation instanceof AbstractOperation) {
                            AbstractOperation aOperation = (AbstractOperation) baseOperation;

                            AbstractOperation.OperationState stateBeforeLastExecution = aOperation.getStateBeforeLastExecution();
                            boolean executed = aOperation.isExecuted();
                            boolean undone = aOperation.isUndone();
                            // Undo or redo is detected from the operation state. A first execution
                            // has a prior state of INITIAL and gives false. An undo leaves
                            // isUndone true. A redo is executed with a prior state of UNDONE. The
                            // last two give true.
                            undoRedo = undone || (executed && stateBeforeLastExecution == AbstractOperation.OperationState.UNDONE);
                        }

                        // The current node is expanded only on a first execution of an operation
                        // that is not an insert. Undo, redo and inserts reload the tree without
                        // that expansion.
                        boolean expansionOfCurrentNode = !undoRedo && !isInsertOperation(baseOperation); 
                        reloadStructureTree(element, expansionOfCurrentNode);
                        handleModified(operation, rootElements);
                        mStructureTree.refresh();

                        // For output settings inserts, extracts and property changes, the position
                        // resolves to the holder. Each output settings child of that holder is
                        // passed to the structure tree selection in turn. The holder must have a
                        // tree object.
                        if (isInsertOutputSettingsRefOperation(operation)
                                || isInsertOutputSettingsOperation(operation)
                                || isExtractOutputSettingsOperation(operation)
                                || isOutputSettingsSetPropertyOperation(operation)
                                || isSetOutputSettingsRefUriPropertyOperation(operation)) {
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        setStructureTreeSelectionInternal(child);
                                    }
                                }
                            }
                            contentUpdated();
                        }
                        else if (isDeleteOutputSettingsRefOperation(operation)
                                || isDeleteOutputSettingsOperation(operation)) {
                            // After deleting output settings or a ref, the holder itself is
                            // selected.
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                setStructureTreeSelectionInternal(mRootObject.findByElement(parentElement));
                            }
                        }
                        else if (isDeleteTargetOperation(operation)) {
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parent = mRootObject.findByElement(parentElement);

                                for (AbstractObject child : parent.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        setStructureTreeSelectionInternal(child);
                                    }

                                    // Refs under the holder are reprocessed because a target
                                    // inside them changed.
                                    if (child instanceof OutputSettingsRefObject) {
                                        processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                    }
                                }
                            }
                        }
                        else if (isInsertTargetOperation(baseOperation)) {
                            // The cast relies on isInsertTargetOperation having matched the base
                            // operation as an InsertTargetOperation.
                            InsertTargetOperation insertTargetOperation = (InsertTargetOperation) baseOperation;

                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        if (child instanceof OutputSettingsRefObject) {
                                            processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                        }

                                        List<AbstractObject> targets = child.getChildren();
                                        // The operation's target index is used on the children of
                                        // every output settings child. That index must exist there
                                        // and point at a TargetObject, or the get or the cast
                                        // throws.
                                        TargetObject target = (TargetObject)targets.get(insertTargetOperation.getTargetIndex());
                                        setStructureTreeSelectionInternal(target);
                                    }
                                }
                            }
                        }
                        else if (isSetTargetPropertyOperation(baseOperation)) {
                            // This is the same base operation as above, fetched again for the
                            // cast.
                            Target.SetTargetPropertyOperation targetPropertyOperation =
                                (Target.SetTargetPropertyOperation) getBaseOperation(operation);

                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsRefObject) {
                                        processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                    }
                                    if (child instanceof OutputSettingsRefObject
                                            || child instanceof OutputSettingsObject) {
                                        List<AbstractObject> targets = child.getChildren();
                                        TargetObject target = (TargetObject)targets.get(targetPropertyOperation.getTargetIndex());
                                        setStructureTreeSelectionInternal(target);
                                    }
                                }
                            }
                        }
                        else if (isInsertUIContributionOperation(baseOperation)) {
                            // Unlike the output settings branches, this branch resolves the
                            // operation's own position, not the position passed to the method.
                            Element parentElement = ((Operation)baseOperation).getPosition().resolve(mRootObject.getElement());
                            AbstractObject abstractObject = mRootObject.findByElement(parentElement);
                            // Every UI contribution child of a part or the root part is selected
                            // and made active in both the input area editor and the guide editor.
                            if ((abstractObject instanceof PartObject) || (abstractObject instanceof RootPartObject)) {                                
                                for (AbstractObject child : abstractObject.getChildren()) {
                                    if (child instanceof UIContributionObject) {
                                        List<BasicModel> uiElements = new ArrayList<BasicModel>();
                                        List<UIContributionModel> activeUIContributions = new ArrayList<UIContributionModel>();
                                        uiElements.add((BasicModel)child.getElement());
                                        activeUIContributions.add(((UIContributionObject)child).getUIContributionModel());
                                        mUIContributionEditorInput.selectElements(uiElements);
                                        mUIContributionEditorInput.setActiveUIContributions(activeUIContributions);                                        
                                        mUIContributionEditorGuide.selectElements(uiElements);
                                        mUIContributionEditorGuide.setActiveUIContributions(activeUIContributions);                                                                          
                                    }                                                   
                                }                                                                                     
                            }                            
                        }                        
                        else if (isUIContributionOperation(baseOperation)) {
                            Part.ChangeUIContributionOperation changeUIContributionOperation = null;                            
                            // This is for multiple operations on different editor
                            if (isUIContributionMultipleEditorOperation(baseOperation)) {
                                // this is to get the undo/redo operation indexes in the complex UI contribution operations list 
                                List<Integer> inputAreaIndexes = new ArrayList<Integer>();
                                List<Integer> guideIndexes = new ArrayList<Integer>();
                                
                                List<Operation> multipleEditorOperationList = ((ComplexOperation)baseOperation).getOperationList();
                                for (Operation op : multipleEditorOperationList) {
                                    if (op instanceof UIContributionComplexOperation) {
                                        UIContributionComplexOperation uiComplexOperation = (UIContributionComplexOperation)op;
                                        // The undo or redo index list is chosen from the
                                        // controller's last-executed-undo flag. That flag is
                                        // cleared only after all selections are made, further
                                        // down, so this read must stay before that reset.
                                        List<Integer> fromUIComplexOperationIndexes = controller.isLastExecutedUndo() ? uiComplexOperation.getUndoIndexes() : uiComplexOperation.getRedoIndexes();
                                        
                                        // Only the first operation of each UI contribution complex
                                        // operation decides the target editor. That first
                                        // operation must unwrap to a
                                        // ChangeUIContributionOperation, because the helper
                                        // returns null otherwise and the next line dereferences
                                        // the result.
                                        changeUIContributionOperation = getChangeUiContributionOperation((Operation) uiComplexOperation.getOperationList().get(0));
                                        if (changeUIContributionOperation.getEditorIndicator()) {
                                            inputAreaIndexes.addAll(fromUIComplexOperationIndexes);
                                        } else {
                                            guideIndexes.addAll(fromUIComplexOperationIndexes);
                                        }
                                    }
                                }                                
                                
                                // Both selections are handled together as one multiple editor selection.
                                ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler =
                                        getController().getMultipleEditorUIContributionOperationHandler();
                                // The start and end calls bracket both selections, with end in
                                // finally, so the handler always leaves multiple-editor mode even
                                // if a selection throws.
                                multipleEditorUIContributionOperationHandler.startMultipleEditorSelection();

                                try {
                                    // select the input list
                                    if (!inputAreaIndexes.isEmpty()) {
                                        mUIContributionEditorInput.getSelectionManager().selectIndexes(inputAreaIndexes);
                                    }
                                    
                                    // select the guide list
                                    if (!guideIndexes.isEmpty()) {                                        
                                        mUIContributionEditorGuide.getSelectionManager().selectIndexes(guideIndexes);
                                    }

                                    multipleEditorUIContributionOperationHandler.handleMultipleEditorSelection();
                                } finally {
                                    multipleEditorUIContributionOperationHandler.endMultipleEditorSelection();
                                }
                            
                            }
                            // single operation on one editor
                            else {
                                List<Integer> indexes = new ArrayList<Integer>();                            
                                // Support tracking of changing elements in UIComplex operations
                                if (baseOperation instanceof UIContributionComplexOperation) {
                                	UIContributionComplexOperation uiComplexOperation = (UIContributionComplexOperation) baseOperation;
                                	changeUIContributionOperation = getChangeUiContributionOperation((Operation) uiComplexOperation.getOperationList().get(0));
                                	indexes = controller.isLastExecutedUndo() ? uiComplexOperation.getUndoIndexes() : uiComplexOperation.getRedoIndexes();                            
                                }
                                // a single change operation
                                else {                                                   
                                    changeUIContributionOperation = getChangeUiContributionOperation(baseOperation);
                                    indexes = controller.isLastExecutedUndo() ? changeUIContributionOperation.getUndoIndexes() : changeUIContributionOperation.getRedoIndexes();
                                }
                                // An editor indicator of true selects in the input area editor,
                                // and false selects in the guide editor.
                                UIContributionEditor editor = changeUIContributionOperation.getEditorIndicator() ?
                                        mUIContributionEditorInput : mUIContributionEditorGuide;
                                UIContributionSelectionManager selectionManager = editor.getSelectionManager();
                                selectionManager.selectIndexes(indexes);
                            }                                

                            // reset the undo flag
                            controller.clearLastExecuteUndoFlag();
                                                        
                        }
                        else if (isCreateNewConstantOperation(operation)) {
                            handleNewConstantCreated();
                        }
                        else if (isElementOperation(baseOperation) || isSpanItemOperation(baseOperation)) {
                            // The text selection is read from the base operation before the
                            // element is selected, and it is applied only when present.
                            TextSelection selection = baseOperation.getTextSelection();
                            if (element instanceof Element || element instanceof SpanItem) {
                                selectElement(element, false);
                            }

                            if (selection != null) {
                                // Ignore-editor-selection is lifted only for this call so the
                                // restored text selection is processed. It is then set again until
                                // the finally block.
                                mEditorStateFlags.setIgnoreEditorSelection(false);
                                controller.getTextSelectionHandler().handleTextSelection(selection);
                                mEditorStateFlags.setIgnoreEditorSelection(true);
                            }
                        }
                    }
                    finally {
                        mEditorStateFlags.setIgnoreEditorSelection(false);
                    }

                    try {
                        Property selectedProperty = getPropertyToSelect(operation, element);

                        if (getSelectedObject() instanceof AbstractInlineFieldObject) {
                            fireContentDesignerInlineFieldSelection();
                        }
                        else if (!(mActivePagePanel == PagePanel.EDITOR && (isChangePropertyOperation(operation) || selectedProperty != null))) {
                            fireContentDesignerSelectionChanged();
                        }
                        else {
                            // Reselect the selected object if it differs from the element at the caret.
                            AbstractObject selectedObject = getSelectedObject();
                            // The selected object is reselected only when its element differs from
                            // the element at the caret. Objects without an element are left alone.
                            Element caretPosition = controller.getCaretPosition().resolve(mRootObject.getElement());
                            if (selectedObject != null && selectedObject.getElement() != null && !selectedObject.getElement().equals(caretPosition)) {
                                setStructureTreeSelection(selectedObject, false);
                            }

                            // Update the properties view
                            ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
                            if (selectionProvider instanceof ContentDesignerSelectionProvider) {
                                ((ContentDesignerSelectionProvider) selectionProvider).fireStructureTreeChange();
                            }
                        }

                        if (selectedProperty != null) {
                            mParentEditor.selectProperty(selectedProperty);
                        }

                        // The base operation must not be null here, since isInstantiationRequired
                        // is called on it directly.
                        if (isDataDefOperation(operation) || isParamOperation(operation) ||
                                isMultiDataNodeOperation(operation) || baseOperation.isInstantiationRequired()) {
                            // A forced data view reload is requested for data definition,
                            // parameter and multi data node operations, and for any operation that
                            // requires instantiation.
                            mEditorStateFlags.setForceDataViewReload(true);
                        }
                        
                        changeDataViewCurrentInstance(mEditorStateFlags.isForceDataViewReload());
                    }
                    finally {
                        // The force flag is reset in finally so a forced reload never carries over
                        // to the next operation.
                        mEditorStateFlags.setForceDataViewReload(false);
                    }

                    // update the style view if needed
                    if (operation instanceof StyleViewManager.AbstractStyleViewOperation) {
                        if (isStyleViewStyleOperation(operation)) {
                            StyleViewManager.StyleViewStyleOperation styleViewOperation = (StyleViewManager.StyleViewStyleOperation) operation;
                            StyleCollection defaultStyleCollection = styleViewOperation.getDefaultStyleCollection();
                            if (defaultStyleCollection != null) {
                                // default styles have been changed -> refresh editor
                                // default styles can have impact on the whole dom
                                mParentEditor.contentModified(defaultStyleCollection);
                            }

                            AbstractStyleOperation abstractStyleOperation = styleViewOperation.getOperation();
                            if (abstractStyleOperation instanceof IInsertChildStyleOperation) {
                                // show the insertion of the new child style
                                mStyleViewManager.scrollToStyleComposite(
                                    (AbstractStyle)((IInsertChildStyleOperation) abstractStyleOperation).getChildStyle());
                            } else if (abstractStyleOperation instanceof IInsertStyleVariantOperation) {
                                // show the insertion of the new variant
                                mStyleViewManager.scrollToStyleComposite(
                                    ((IInsertStyleVariantOperation) abstractStyleOperation).getStyleVariant());
                            } else if (abstractStyleOperation instanceof AbstractStyle.StyleOperation) {
                                // select a style property
                                AbstractStyle.StyleOperation styleOperation = (AbstractStyle.StyleOperation) abstractStyleOperation;

                                if (styleOperation instanceof IStylePropertyOperation) {
                                    // The cell editor is activated only on a first execution,
                                    // where the prior state is INITIAL. Undo and redo of an
                                    // inserted property select it without opening the value
                                    // editor.
                                    boolean firstExecution =
                                        styleOperation.getStateBeforeLastExecution().equals(
                                            AbstractOperation.OperationState.INITIAL);
                                    // activate the value edit field if an insertion of a new property is performed
                                    boolean activateCellEditor =
                                        (OperationUtils.isInsertStylePropertyOperation(styleOperation) || OperationUtils.isSwitchToConstantValueOperation(styleOperation))
                                                && firstExecution;

                                    // A source value path is passed only for change-property
                                    // operations and is null otherwise. The cast goes through
                                    // Object because the two types are unrelated at compile time.
                                    List<Integer> sourceValuePath =
                                        OperationUtils.isChangeStylePropertyOperation(styleOperation) ? ((AbstractStyle.ChangeStylePropertyOperation) (Object) styleOperation).getSourceValuePath()
                                                : null;
                                    mStyleViewManager.selectProperty(styleOperation.getStyle(),
                                        ((IStylePropertyOperation) styleOperation).getProperty(), sourceValuePath,
                                            activateCellEditor, firstExecution, styleViewOperation.getType());
                                } else {
                                    String additionalPropertyName =
                                        OperationUtils.getAdditionalPropertyNameToSelect(styleOperation);
                                    if (additionalPropertyName != null) {
                                        mStyleViewManager.selectAdditionalProperty(additionalPropertyName,
                                                styleOperation.getStyle(), styleViewOperation.getType());
                                    }
                                }
                            }
                        }
                        else if (operation instanceof StyleViewManager.StyleViewDynamicStyleRefOperation) {
                            StyleViewManager.StyleViewDynamicStyleRefOperation styleViewDynamicStyleOperation =
                                (StyleViewManager.StyleViewDynamicStyleRefOperation) operation;

                            AbstractDynamicStyleRefOperation dynamicStyleRefOperation =
                                styleViewDynamicStyleOperation.getOperation();

                            // The operation is matched by its type name string, so renaming the
                            // operation class breaks this branch without a compile error.
                            if (OperationUtils.isOperationType(dynamicStyleRefOperation, "AddDynamicStyleRefOperation")) {
                                // show the insertion of the new child style
                                mStyleViewManager.scrollToStyleComposite(dynamicStyleRefOperation.getDynamicStyleRef());
                            }
                            else {
                                // select the dynamic ref property or parent of the dynamic ref
                                String dynamicStyleRefPropertyName;
                                
                                // A parent change selects the "Parent" property. Every other
                                // dynamic style ref operation selects the visible-if property.
                                if (OperationUtils.isOperationType(dynamicStyleRefOperation, "DynamicStyleRef.ChangeDynamicStyleRefParentOperation")) {
                                    dynamicStyleRefPropertyName = "Parent";
                                } else {
                                    dynamicStyleRefPropertyName = DynamicStyleRefPropertiesNames.VISIBLEIF_DYNAMIC_STYLE_REF_PROPERTY;
                                }
                                
                                mStyleViewManager.selectDynamicRefProperty(dynamicStyleRefOperation.getDynamicStyleRef(), dynamicStyleRefPropertyName, 
                                    styleViewDynamicStyleOperation.getType());
                            }
                        } else if (isStyleViewStyleVariantOperation(operation)) {
                            StyleViewManager.StyleViewStyleVariantOperation styleViewVariantStyleOperation =
                                (StyleViewManager.StyleViewStyleVariantOperation) operation;
                            
                            StyleVariantOperation abstractStyleVariantOperation = styleViewVariantStyleOperation.getOperation();
                         
                            if (abstractStyleVariantOperation instanceof IStylePropertyOperation) {                                
                                boolean firstExecution =
                                    abstractStyleVariantOperation.getStateBeforeLastExecution().equals(
                                        AbstractOperation.OperationState.INITIAL);
                                // activate the value edit field if an insertion of a new property is performed
                                boolean activateCellEditor =
                                    OperationUtils.isInsertStyleVariantPropertyOperation(abstractStyleVariantOperation) && firstExecution;

                                List<Integer> sourceValuePath =
                                    OperationUtils.isChangeStyleVariantPropertyOperation(abstractStyleVariantOperation) ? ((AbstractStyleVariant.ChangeStyleVariantPropertyOperation) (Object) abstractStyleVariantOperation).getSourceValuePath()
                                            : null;
                                mStyleViewManager.selectProperty(abstractStyleVariantOperation.getStyleVariant(),
                                    ((IStylePropertyOperation) abstractStyleVariantOperation).getProperty(), sourceValuePath,
                                        activateCellEditor, firstExecution, styleViewVariantStyleOperation.getType());
                            } else {                                
                                String additionalPropertyName =
                                    OperationUtils.getAdditionalPropertyNameToSelect(abstractStyleVariantOperation);
                                if (additionalPropertyName != null) {
                                    mStyleViewManager.selectAdditionalProperty(additionalPropertyName,
                                            abstractStyleVariantOperation.getStyleVariant(), styleViewVariantStyleOperation.getType());
                                }                             
                            }
                                                    
                            

                        }

                        // This runs for every style view operation, whichever branch above
                        // matched.
                        mStyleViewManager.editNewPropertyIfRequired(((StyleViewManager.AbstractStyleViewOperation) operation).getType());
                    }
                }
                finally {
                    // Cleanup order: delayed refresh first, then the in-progress flags are
                    // cleared, redraw is turned back on, actions are updated, and drawing in the
                    // styles view is re-enabled last.
                    handleDelayedRefresh();
                    mEditorStateFlags.setOperationInProgress(false);
                    mEditorStateFlags.setDataOperationInProgress(false);
                    mStructureTree.getTree().setRedraw(true);
                    updateEditorActions();
                    updateTreeActions();
                    updateGlobalActions();

                    // The captured composite is checked, but drawing is re-enabled on the one the
                    // manager returns now.
                    if (stylesViewComposite != null && !stylesViewComposite.isDisposed()) {
                        ((StyleViewComposite) mStyleViewManager.getStylesViewComposite()).enableDrawing();
                    }
                }
            }

            // Builds the list of modified tree objects for the editor. Changes from output
            // settings refs into referenced output settings files are skipped. Changes to default
            // styles, which can appear as root elements, are also skipped. Inline fields are
            // reported through their parent element, and elements with no tree object are dropped.
            private void handleModified(Operation op, Element[] rootElements) {
                Root root = mRootObject.getElement().getRoot();
                List<AbstractElementObject> modifiedObjects = new ArrayList<AbstractElementObject>();
                for (Element rootElement : rootElements) {
                    // Skip changes in output settings refs to referenced output settings files
                    if (!isOnReferencedOutputSettingsOperation(op, rootElement)) {
                        // Skip changes on default styles which may appear as root elements
                        if (!isStyleViewStyleOperation(op) || ((StyleViewManager.StyleViewStyleOperation) op).getDefaultStyleCollection() == null) {
                            Element element = rootElement;
                            if (element instanceof AbstractInlineField) {
                                // for inline fields the parent is reported as modified
                                element = (Element)((AbstractInlineField)element).getParent();
                            }
                            AbstractElementObject elementObject = (AbstractElementObject) mRootObject.findByElement(element);
                            if (elementObject != null) {
                                modifiedObjects.add(elementObject);
                            }
                        }
                    }
                }
                mParentEditor.contentModified(root, modifiedObjects);

                // Undo-affected resources are handled once per run and then set to null in
                // finally, even if handling fails. A resource is processed only when it is no
                // longer in the undo stack and the first undo state is the saved state. Each
                // matching referenced file buffer is then reverted.
                if (mUndoAffectedResources != null) {
                    try {
                        for (String resourceUri : mUndoAffectedResources) {
                            if (!mUndoManager.isResourceInUndoStack(resourceUri)
                                    && mUndoManager.firstUndoSavedState()) {
                                List<IReferenceObject> referencedChildren = getRootObject().getReferencedChildren();
                                for (IReferenceObject iReferenceObject : referencedChildren) {
                                    // Resources are matched by comparing the referenced file's
                                    // location URI string with the stored resource string.
                                    if (iReferenceObject.getReferencedFile() != null
                                            && iReferenceObject.getReferencedFile().getLocationURI() != null
                                            && iReferenceObject.getReferencedFile().getLocationURI().toString()
                                                    .contentEquals(resourceUri)) {
                                        try {
                                            handleReferencedEditors(iReferenceObject);
                                        }
                                        catch (CoreException e) {
                                            // A failure on one referenced file is logged, and the
                                            // loop goes on with the remaining references.
                                            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        mUndoAffectedResources = null;
                    }
                }
                handleMultipleReferencedModel(modifiedObjects);

            }

            // Does nothing when no content designer is active. The pending buffer change is
            // registered before the revert, and the dirty state change is fired after it.
            private void handleReferencedEditors(IReferenceObject iReferenceObject) throws CoreException {
                ContentDesigner editor = ContentDesignerSaveableManager.INSTANCE.getActiveContentDesigner();
                if (editor != null) {
                    editor.addPendingFileBufferChange(iReferenceObject.getReferencedDocumentName());
                    ITextFileBuffer referencedFileBuffer = iReferenceObject.getReferencedFileBuffer();
                    if (referencedFileBuffer != null) {
                        referencedFileBuffer.revert(new NullProgressMonitor());
                    }
                    editor.fireDirtyPropertyChange();
                }
            }

            // Finds other part refs that show the same referenced file as a changed object, so
            // they can be refreshed. Only ModelObject or DynamicPartObject change targets count,
            // and only files referenced by more than one part ref. Part refs without children, and
            // the part ref holding the change, are excluded. Duplicates are added once.
            private void handleMultipleReferencedModel(List<AbstractElementObject> elementObjects) {
                Map<IFile, List<PartRef>> iFilePartRefsMap = getFilePartRefMap();
                List<PartRef> partRefToResolve = new ArrayList<PartRef>();

                for (AbstractElementObject abstractElementObject : elementObjects) {
                    IReferenceObject selectedElementParentReferenceObject =
                        abstractElementObject.getChangesTargetReferenceObject();
                    if (selectedElementParentReferenceObject != null
                            && (selectedElementParentReferenceObject instanceof ModelObject || selectedElementParentReferenceObject instanceof DynamicPartObject)) {
                        IFile selectedElementReferencedFile = selectedElementParentReferenceObject.getReferencedFile();

                        if (selectedElementReferencedFile != null) {
                            List<PartRef> iFilePartRefs = iFilePartRefsMap.get(selectedElementReferencedFile);
                            if (iFilePartRefs != null && iFilePartRefs.size() > 1) {
                                if (selectedElementParentReferenceObject instanceof DynamicPartObject) {
                                    // A dynamic part is replaced by its parent, which must be a
                                    // ModelObject for this cast to succeed.
                                    selectedElementParentReferenceObject =
                                        (ModelObject) ((DynamicPartObject) selectedElementParentReferenceObject).getParent();
                                }
                                for (PartRef referencingPartRef : iFilePartRefs) {
                                    if (referencingPartRef.getChildCount() > 0
                                            && !referencingPartRef.equals(((ModelObject) selectedElementParentReferenceObject).getElement())) {
                                        if (!partRefToResolve.contains(referencingPartRef)) {
                                            partRefToResolve.add(referencingPartRef);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (Utils.isNotEmpty(partRefToResolve)) {
                    // A plugin preference decides whether the other part refs are refreshed at
                    // once or an info bar offers the refresh.
                    if (ContentDesignerPlugin.getDefault().isAutomaticRefreshOfMultipleReferencedModels()) {
                        getController().handleMultiReferencedModel(partRefToResolve);
                    }
                    else {
                        mParentEditor.showRefreshMultipleReferencedModelInfoBar(true);
                    }
                }
            }
            
            // Unwraps the operation first and returns null when the result is not a
            // ChangeUIContributionOperation.
            private Part.ChangeUIContributionOperation getChangeUiContributionOperation(Operation op) {
                op = getBaseOperation(op);
                Part.ChangeUIContributionOperation changeUIContributionOperation = null;
                if (op instanceof Part.ChangeUIContributionOperation) {
                    changeUIContributionOperation = (Part.ChangeUIContributionOperation) op;                                        
                }
                return changeUIContributionOperation;
            }
        };
    }

	private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$workbench$contentdesigner$model$AbstractPartObject$PartObjectType;

	private void processModifiedOutputSettingsRef(OutputSettingsRefObject ref) {
		mParentEditor.contentModified(ref);
		mStructureTree.refresh();
	}

	private void setStructureTreeSelectionInternal(AbstractObject selectedObject) {
		setStructureTreeSelection(selectedObject, true);
	}

	/**
	 * Turning redraw off hides the intermediate states of selecting and refreshing. The finally
	 * block turns it back on even if selecting throws, and puts the internal-selection flag back
	 * to the value returned when it was set, so nested calls leave an outer setting in place.
	 */
	protected void setStructureTreeSelection(AbstractObject selectedObject, boolean internalSelection) {
		List<AbstractObject> singletonList = Collections.singletonList(selectedObject);
		mStructureTree.getTree().setRedraw(false);
		boolean setInternalTreeSelection = false;
		if (internalSelection)
			setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
		try {
			setStructureTreeSelection(singletonList);
			mStructureTree.refresh();
		} finally {
			mStructureTree.getTree().setRedraw(true);
			if (internalSelection)
				mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
		}
	}

	/**
	 * A locked object is replaced by its first unlocked parent, so locked content is never
	 * selected. Several locked children of one parent add that parent more than once. The
	 * selection is revealed in the tree.
	 */
	protected void setStructureTreeSelection(List<AbstractObject> selectedObjects) {
		List<AbstractObject> selection = new ArrayList<AbstractObject>();
		ContentDesignerModelLockingManager modelLockingManager = getController().getModelLockingManager();
		for (AbstractObject selectedObject : selectedObjects) {
			if (modelLockingManager.isLocked(selectedObject)) {
				selection.add(modelLockingManager.getFirstUnlockedParent(selectedObject));
			} else {
				selection.add(selectedObject);
			}
		}
		StructuredSelection sel = new StructuredSelection((List<?>) selection);
		mStructureTree.setSelection(sel, true);
	}

	/**
	 * Re-sends the editor's current selection to the Properties view so it rebuilds its pages.
	 * This does nothing if there is no active page, the view is not open, or no editor is active.
	 */
	public void refreshPropertyView() {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			PropertySheet view = (PropertySheet) activePage.findView("org.eclipse.ui.views.PropertySheet");
			if (view != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				if (activeEditor != null) {
					ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
					view.selectionChanged(activeEditor, selectionProvider.getSelection());
				}
			}
		}
	}

	/**
	 * activePart is read before any focus change, so the part that was active before the data view
	 * was activated gets the focus back.
	 */
	public void refreshDataView(AbstractDataNodeDef nodeToSelect) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				IWorkbenchPart activePart = activePage.getActivePart();
				if (activeEditor != null) {
					activeEditor.setFocus();
					activePage.activate(view);
					if (nodeToSelect != null)
						view.selectItem(nodeToSelect);
					activePart.setFocus();
				}
			}
		}
	}

	/**
	 * This does nothing if the data view is not open.
	 */
	public void selectDataViewItem(AbstractDataNodeDef def) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null)
				view.selectItem(def);
		}
	}

	public void selectDataViewLastItem(AbstractDataNodeDef def) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null)
				view.selectLastItem(def);
		}
	}

	protected boolean isUIContributionOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "ChangeUIContributionOperation.Name");
	}

	protected boolean isUIContributionMultipleEditorOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "ChangeUIContributionMultipleEditorOperation.Name");
	}

	/**
	 * Picks the property that should get focus after an operation: the logic property of the part
	 * type being inserted, the URL of an inserted attachment section, or the name of an inserted
	 * marker. Null selects nothing.
	 */
	protected Property getPropertyToSelect(final Operation operation, Object object) {
		Property result = null;
		if (object instanceof Element) {
			Element element = (Element) object;
			// This runs for every element, whatever kind of operation it is.
			updatePartElemTypesAfterLogicInsertion(element, operation);
			if (element instanceof Part && isInsertLogicOperation(operation)) {
				AbstractPartObject.PartObjectType supposedPartType = getSupposedPartType(operation);
				result = getPropertyFromPartType(supposedPartType);
			} else if (element instanceof AttachmentSection && isInsertOperation(operation))
				result = PropertyDescriptors.URL_PROPERTY;
		} else if ((object instanceof Marker || object instanceof AbstractMarkerRef) && isMarkerInsertionOperation(operation)) {
			result = PropertyDescriptors.NAME_PROPERTY;
		}
		return result;
	}

	/**
	 * Part types without a case here map to null, so no property is focused for them.
	 */
	private Property getPropertyFromPartType(final AbstractPartObject.PartObjectType partType) {
		Property result = null;
		switch (partType) {
		case FOREACH:
			result = PropertyDescriptors.FOR_EACH_PROPERTY;
			break;
		case IF:
			result = PropertyDescriptors.VISIBLE_IF_PROPERTY;
			break;
		case FOREACH_MARKER:
			result = PropertyDescriptors.FOR_EACH_MARKER_PROPERTY;
			break;
		case VISIBLE_IF_MARKER:
			result = PropertyDescriptors.VISIBLE_IF_MARKER_PROPERTY;
			break;
		case SWITCH:
			result = PropertyDescriptors.SWITCH_PROPERTY;
			break;
		case CASE:
			result = PropertyDescriptors.CASE_PROPERTY;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The checks run in a fixed order and the first match wins. Reordering them changes what gets
	 * selected after compound operations. Null means the selection stays as it is.
	 */
	private Object getElementToSelect(final Operation operation, TreePosition position) {
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		// A compound operation with no selectable marker and no comment move falls through to the
		// checks below, using the same base operation.
		if (baseOperation instanceof ComplexOperation) {
			ComplexOperation complexOperation = (ComplexOperation) baseOperation;
			List<Operation> operationList = complexOperation.getOperationList();
			for (Operation subOperation : operationList) {
				if (subOperation instanceof MarkerInsertionOperation) {
					MarkerInsertionOperation markerInsertOperation = (MarkerInsertionOperation) subOperation;
					// A marker insertion that cannot select its object does not end the loop.
					// Later sub-operations are still checked.
					if (markerInsertOperation.canSelectObject())
						return markerInsertOperation.getInsertedObject();
				} else if (subOperation instanceof AbstractElement.MoveCommentOperation && position != null) {
					AbstractElement.MoveCommentOperation moveCommentOperation = (AbstractElement.MoveCommentOperation) subOperation;
					// The comment is taken from the moved-to index in the resolved parent's
					// comment list.
					Element parentElement = position.resolve((Element) getRoot());
					if (parentElement instanceof AbstractElement) {
						ItemList<Comment> comments = ((AbstractElement) parentElement).getComments();
						return comments.get(moveCommentOperation.getCommentIndex());
					}
				}
			}
		}
		if (baseOperation instanceof Span.AbstractSpanItemOperation) {
			Object element = position.resolve(mRootObject.getElement());
			if (element instanceof Span
					&& shouldUseSpanItemPosition((Span.AbstractSpanItemOperation) baseOperation, (Span) element)) {
				int spanItemId = ((Span.AbstractSpanItemOperation) baseOperation).getSpanItemIdToSelect();
				// An id of -1 means there is no item to select. The span is returned instead.
				if (spanItemId != -1) {
					SpanItem item = ((Span) element).findSpanItemById(spanItemId, false);
					if (item != null)
						return (Object) item;
				}
			}
			return element;
		}

		if (baseOperation instanceof IColumnOperation)
			return ((IColumnOperation) baseOperation).getElement();

		if (baseOperation instanceof AbstractElement.SetCommentOperation)
			return ((AbstractElement.SetCommentOperation) baseOperation).getCurrentValue();

		if (isChangePropertyOperation(operation) && position != null) {
			Object element = null;
			Operation wrappedOperation = ((PropertyOperation) operation).getWrapped();
			if (wrappedOperation instanceof SetSpanItemPropertyOperation) {
				SetSpanItemPropertyOperation setSpanItemPropertyOperation = (SetSpanItemPropertyOperation) wrappedOperation;
				Element resolvedElement = setSpanItemPropertyOperation.getPosition().resolve(mRootObject.getElement());
				if (resolvedElement instanceof SpanItemParent)
					element = setSpanItemPropertyOperation.getSpanItem((SpanItemParent) resolvedElement);
			} else if (wrappedOperation instanceof IColumnOperation)
				return ((IColumnOperation) wrappedOperation).getElement();
			else {
				element = position.resolve(mRootObject.getElement());
				// A root part is never selected itself. Its first child is used instead.
				if (element instanceof RootPart)
					element = (((RootPart) element).getChildren().get(0));
			}
			return element;
		}

		if (baseOperation instanceof StyleViewManager.AbstractStyleViewOperation) {
			Operation styleOperation = ((StyleViewManager.AbstractStyleViewOperation) baseOperation).getOperation();
			if (styleOperation instanceof IColumnOperation)
				return ((IColumnOperation) styleOperation).getElement();
			return position == null ? null : position.resolve(mRootObject.getElement());
		}

		// An undone insertion is not selected. It falls through to the position lookup at the end.
		if (baseOperation instanceof AbstractElement.InsertSectionPartRefOperation
				&& !((AbstractElement.InsertOperation) baseOperation).isUndone()) {
			Element element = ((AbstractElement.InsertOperation) baseOperation).getElement();
			if (element instanceof SectionPartRef)
				return (Object) element;
		}

		// UI contribution changes leave the selection unchanged
		if (baseOperation instanceof Part.ChangeUIContributionOperation) {
			return null;
		} else {
			if (position == null)
				return null;
			Element result = position.resolve(mRootObject.getElement(), true);
			return (Object) result;
		}
	}

	/**
	 * Item positions matter only when the span holds more than one item or a single item that is
	 * not Text. A span with just one Text item is selected as a whole.
	 */
	private boolean shouldUseSpanItemPosition(final Span.AbstractSpanItemOperation operation, Span span) {
		if (span.getItemCount() > 1 || (span.getItemCount() == 1 && !(span.getItems().get(0) instanceof Text))) {
			// When undo or redo removes items, the item id may point to an item that is gone, so
			// the span itself is selected instead.
			if (operation instanceof Span.InsertOperation
					&& ((operation.isInverted() && !operation.isUndone()) || (!operation.isInverted() && operation.isUndone()))) // undo of a normal insertion or execution of an inverted one
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Decorators are unwrapped first, so a wrapped operation is classified by its base operation.
	 */
	protected boolean isDataOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		if (baseOperation instanceof DataNodeValueChangeOperation || baseOperation instanceof AbstractMultiValueNodeItemOperation) {
			return true;
		}
		return false;
	}

	private Operation getBaseOperation(Operation operation) {
		return OperationUtils.getBaseOperation(operation);
	}

	protected boolean isDataDefOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof Part.IDataDefinitionOperation;
	}

	protected boolean isFieldOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof FieldValueChangeOperation;
	}

	protected boolean isParamOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof ParamExpressionChangeOperation;
	}

	protected boolean isMultiDataNodeOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof AbstractMultiValueNodeItemOperation;
	}

	/**
	 * A direct marker insertion always counts. Inside a compound operation, only insertions that
	 * can select their object count.
	 */
	private boolean isMarkerInsertionOperation(Operation operation) {
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		if (baseOperation instanceof MarkerInsertionOperation) {
			return true;
		} else if (baseOperation instanceof ComplexOperation) {
			ComplexOperation complexOperation = (ComplexOperation) baseOperation;
			List<Operation> operationList = complexOperation.getOperationList();
			for (Operation subOperation : operationList) {
				if (subOperation instanceof MarkerInsertionOperation && ((MarkerInsertionOperation) subOperation).canSelectObject())
					return true;
			}
		}
		return false;
	}

	/**
	 * Re-applying the current selection makes selection listeners run again. A missing or disposed
	 * tree is skipped.
	 */
	protected void forceTreeSelectionChange() {
		if (mStructureTree == null || mStructureTree.getTree().isDisposed())
			return;
		ISelection selection = mStructureTree.getSelection();
		mStructureTree.setSelection(selection);
	}

	/**
	 * A null property does nothing. The tree is focused before the parent editor selects the
	 * property.
	 */
	protected void selectProperty(final Property selectedProperty) {
		if (selectedProperty != null) {
			forceTreeSelectionChange();
			mStructureTree.getTree().setFocus();
			mParentEditor.selectProperty(selectedProperty);
		}
	}

	protected void selectProperty(final Property selectedProperty, final CellEditorActivationHandler cellEditorSelectionHandler) {
		if (selectedProperty != null) {
			forceTreeSelectionChange();
			mStructureTree.getTree().setFocus();
			mParentEditor.selectProperty(selectedProperty, cellEditorSelectionHandler);
		}
	}

	/**
	 * Nested compound operations are searched depth-first, and the first non-null type wins. Any
	 * other operation yields null.
	 */
	private AbstractPartObject.PartObjectType getSupposedPartType(final Operation operation) {
		if (operation instanceof IInsertLogicOperation)
			return ((IInsertLogicOperation) operation).getSupposedPartType();
		else if (operation instanceof ComplexOperation) {
			for (Iterator<Operation> iterator = ((ComplexOperation) operation).getOperationList().iterator(); iterator.hasNext();) {
				Operation o = iterator.next();
				AbstractPartObject.PartObjectType result = getSupposedPartType(o);
				if (result != null)
					return result;
			}
			return null;
		}
		return null;
	}
    
    private void initialize(ContentDesignerFocusDispatcher focusDispatcher) {
        mPreferenceStore = ContentDesignerPlugin.getDefault().getPreferenceStore();
        
        // A single column with the margins cleared, so the form fills the page edge to edge.
        GridLayout gridLayout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        setLayout(gridLayout);
        
        ////
        // Create UI
        ////
        createForm(focusDispatcher);
        
        createActions();
        
        // The section's preferred size is read only after createForm and createActions have run,
        // because mTreeSection only exists after createForm. No size hint is given. The sash then
        // cannot shrink the tree pane below the section's natural width.
        Point sectionSize = mTreeSection.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        mContentDesignerSashForm.setMinimumControlSize(mTreeComposite, sectionSize.x);
        
        ////
        // Set selection providers
        ////
        mStructureTreeSelectionProvider = new StructureTreeSelectionProvider(mStructureTree,
                PagePanel.STRUCTURE_TREE);
        
        // One compound provider sits over every panel of the page. The same
        // mStructureTreeSelectionProvider instance is passed both here and to
        // InlineFieldSelectionProvider, so both share one structure tree selection.
        ContentDesignerSelectionProvider compoundSelectionProvider = new ContentDesignerSelectionProvider(this,
                mStructureTreeSelectionProvider,
                new EditorSelectionProvider(mContentDesignerEditor, mStructureTree, PagePanel.EDITOR),
                new DelegateSelectionProvider(mUIContributionEditorInput.getControl(),
                        mUIContributionEditorInput.getSelectionProvider(),
                    PagePanel.UI_CONTRIBUTOR_EDITOR_INPUT),
                new DelegateSelectionProvider(mUIContributionEditorGuide.getControl(),
                        mUIContributionEditorGuide.getSelectionProvider(),
                    PagePanel.UI_CONTRIBUTOR_EDITOR_GUIDE),
                new InlineFieldSelectionProvider(
                        ((ContentDesignerEditor)getSWTEditor()).getContentRenderer().getInlineFieldManager(),
                        mStructureTreeSelectionProvider,
                        PagePanel.INLINE_FIELD));
        IWorkbenchPartSite site = mParentEditor.getSite();
        site.setSelectionProvider(compoundSelectionProvider);
        // This registration undoes the setSelectionProvider call just above by resetting the
        // site's provider to null. It is stored so it can be removed later.
        mSiteSelectionProviderRegistration = () -> site.setSelectionProvider(null);
        
        ContentDesigner contentDesinger = getContentDesigner();
        // The language is read once here, when the page is initialized.
        mDataViewProvider = new ContentDesignerPageDataViewProvider(this, contentDesinger.getLanguage());
        // This must follow the creation of mDataViewProvider, because the validation manager is
        // built on it.
        getController().setValidationManager(new ContentDesignerValidationManager(mDataViewProvider));
        
        mStyleViewManager = new StyleViewManager(this);
        
        ////
        // Setup Insert popups
        ////
        // For Span
        ArrayList<IAction> spanActions = new ArrayList<IAction>();
        
        spanActions.add(createEditorInsertAction(Data.class, Messages.getString("Data.Label"),
                InsertActionCode.INSERT_DATA));
        
        // Ctrl+Enter inserts a page break. The null argument means no text is passed with the
        // action.
        spanActions.add(createEditorAction(ActionCode.INSERT_PAGE_BREAK, null,
                SWT.CTRL | SWT.CR));
        
        // Insert line break
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                String.valueOf(Symbol.LINE_FEED.getChar()), SWT.SHIFT | SWT.CR));
        
        // Shift+Space inserts a no-break space.
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                "" + Symbol.NO_BREAK_SPACE.getChar(), SWT.SHIFT | ' '));
        
        // Insert soft hyphen
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                String.valueOf(Symbol.SOFT_HYPHEN.getChar()), SWT.NONE));
        
        mInsertPopup.put(Span.class, spanActions);
        
        // For secondary "Insert Span" popup
        mSpanSecondaryPopupActions.add(createEditorInsertAction(PageNumber.class,
                Messages.getString("PageNumber.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupActions.add(createEditorInsertAction(PageCount.class,
                Messages.getString("PageCount.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupMarkerActions.add(SEPARATOR);
        // Markers
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(Marker.class,
                Messages.getString("Marker.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerRef.class,
                Messages.getString("MarkerRef.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerPageRef.class,
                Messages.getString("MarkerPageRef.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerNumberingRef.class,
                Messages.getString("MarkerNumberingRef.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupNoteActions.add(SEPARATOR);
        // Notes
        mSpanSecondaryPopupNoteActions.add(createEditorInsertAction(NoteRef.class,
                Messages.getString("NoteRef.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupInlineFieldActions.add(SEPARATOR);
        // InlineField
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineField.class,
                Messages.getString("InlineField.Label"), InsertActionCode.INSERT_INLINE_DATANODE_FIELD));
        // InlineField is listed twice here with different action codes. The element class alone
        // does not identify which popup action was chosen.
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineField.class,
                Messages.getString("InlineCombField.Label"), InsertActionCode.INSERT_INLINE_COMB_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineRadioButton.class,
                Messages.getString("InlineRadioButton.Label"), InsertActionCode.INSERT_INLINE_DATANODE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlinePushButton.class,
                Messages.getString("InlinePushButton.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineSignature.class,
                Messages.getString("InlineSignature.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(SEPARATOR);
        //InlineImage
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineImage.class,
                Messages.getString("InlineImage.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        
        ////
        // For Container
        ArrayList<IAction> containerActions = new ArrayList<IAction>();
        containerActions.add(createEditorInsertAction(Table.class,
                Messages.getString("Table.Label"), InsertActionCode.INSERT_TABLE));
        containerActions.add(createEditorInsertAction(Image.class,
                Messages.getString("Image.Label"), InsertActionCode.INSERT_ELEMENT));
        containerActions.add(createEditorInsertAction(Container.class,
                Messages.getString("Container.Label"), InsertActionCode.INSERT_ELEMENT));
        containerActions.add(createEditorInsertAction(Barcode.class, Messages.getString("Barcode.Label"),
                InsertActionCode.INSERT_ELEMENT));
        
        mInsertPopup.put(Container.class, containerActions);
        
        ////
        // For Document
        ArrayList<IAction> documentActions = new ArrayList<IAction>();
        
        // The fully qualified name is needed because Section already refers to the imported forms
        // widget.
        documentActions.add(createEditorInsertAction(de.dorrevia.mtext.tonic.dom.Section.class,
                Messages.getString("Section.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mInsertPopup.put(Document.class, documentActions);
        
        ////
        // For other extensions
        addExternalInsertMenuActions();
        
        ////
        // Activate designer support
        ////
        ContentDesignerPlugin.getDefault().getDesignerSupport().activateDesigner(this);
        
        ////
        // Events
        ////
        ContentDesignerPageMarkerUpdateInfoHandler markerUpdateInfoHandler =
                new ContentDesignerPageMarkerUpdateInfoHandler();
        // The controller listener is removed when this composite is disposed, so the controller
        // stops calling the handler after the page is gone.
        HandlerRegistration handlerRegistration = getController().addControllerEventListener(markerUpdateInfoHandler);
        addDisposeListener(e -> handlerRegistration.removeHandler());
    }
    
    /**
     * Asks each registered factory for popup actions for every element class it targets, and
     * merges them into mInsertPopup.
     */
    private void addExternalInsertMenuActions() {
        forEachInsertMenuActionFactory(factory -> {
            for(Class<? extends Element> cls : factory.getTargetElementClasses()) {
                AbstractContentDesignerAction[] actions = factory.createPopupActions(
                    cls, getShell(), getContentDesigner(), getController());
                
                List<IAction> popup = mInsertPopup.get(cls);
                // Target classes without a list yet get a new one, so any element class an
                // extension names can get a popup.
                if(popup == null) {
                    popup = new ArrayList<IAction>();
                    mInsertPopup.put(cls, popup);
                }
                
                for(AbstractContentDesignerAction action : actions) {
                    popup.add(action);
                }
            }
        });
    }
	
	/**
	 * Only configuration elements named "Factory" are used, and each is passed to the consumer as
	 * soon as it is created. A factory that throws CoreException on creation is logged and
	 * skipped, and the remaining factories are still processed.
	 */
	private void forEachInsertMenuActionFactory(Consumer<InsertMenuActionFactory> consumer) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint(
                "de.dorrevia.mtext.tonic.contentdesigner.insertmenuactionfactory");
        
        IExtension[] extensions = extensionPoint.getExtensions();
        for (int j = 0; j < extensions.length; j++) {
            IConfigurationElement[] points = extensions[j].getConfigurationElements();
            for (int i = 0; i < points.length; i++) {
                if ("Factory".equals(points[i].getName())) {
                    try {
                        InsertMenuActionFactory objImpl = (InsertMenuActionFactory)points[i].createExecutableExtension("classname");
                        
                        consumer.accept(objImpl);
                    } catch (CoreException ex) {
                        CommonPlugin.logError(getClass(), ex.getMessage(), ex);
                    }
                }
            }
        }
    }
    
    private void createActions() {
        // The global actions are created first, then the editor actions, then the tree actions.
        createGlobalActions();
        createEditorActions();
        createTreeActions();
    }
    
    private void registerGlobalAction(AbstractAction action) {
        // The action's definition id is used as the lookup key.
        registerGlobalAction(action, action.getActionDefinitionId());
    }
    
    /**
     * A second registration with the same id replaces the entry in mGlobalActions. Its handler is
     * still added to mGlobalHandlers, so that list keeps both handlers.
     */
    private void registerGlobalAction(AbstractAction action, String actionId) {
        registerHandler(action.getActionHandler(), mGlobalHandlers);
        mGlobalActions.put(actionId, action);
    }

  /**
   * Runs only after mPreferenceStore and mStructureTree are set. The first is read at once, and
   * the tree insert actions keep the tree reference they receive here, so assigning another tree
   * later does not reach them.
   */
  private void createGlobalActions() {
    final Shell shell = getShell();

    mRedoAction = new DesignerRedoAction(shell);
    // Undo and redo are registered under their own ids; the other global actions use the
    // single-argument overload.
    registerGlobalAction(mRedoAction, mRedoAction.getId());
    mUndoAction = new DesignerUndoAction(shell);
    registerGlobalAction(mUndoAction, mUndoAction.getId());
    
    mRefreshAction = new DesignerRefreshAction(shell);
    // The refresh action gets this page through a setter rather than its constructor.
    mRefreshAction.setEditor(this);
    registerGlobalAction(mRefreshAction, mRefreshAction.getId());

    // Each toggle starts from its stored visibility flag, so the initial checked state matches the
    // saved layout.
    ToggleRulersAction toggleRulersAction = new ToggleRulersAction(this,
        mPreferenceStore.getBoolean("RULERS_VISIBILITY"));
    registerGlobalAction(toggleRulersAction);
    
    mToggleStructureTreeAction = new ToggleStructureTreeAction(this, mPreferenceStore
        .getBoolean("STRUCTURE_TREE_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleStructureTreeAction);

    mToggleUIContributionAction = new ToggleUIContributionAction(this, mPreferenceStore
        .getBoolean("UI_CONTRIBUTION_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleUIContributionAction);
    
    mTreeInsertForeachAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.FOREACH, shell);
    // Every insert action gets a listener instance of its own from
    // createInsertLogicActionPropertyListener.
    mTreeInsertForeachAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertForeachAction);

    mTreeInsertConditionAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.IF, shell);
    mTreeInsertConditionAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertConditionAction);

    mTreeInsertElseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.ELSE, shell);
    mTreeInsertElseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertElseAction);

    mTreeInsertSwitchAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.SWITCH, shell);
    mTreeInsertSwitchAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertSwitchAction);

    mTreeInsertCaseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.CASE, shell);
    mTreeInsertCaseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertCaseAction);

    mTreeInsertSwitchElseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.SWITCH_ELSE, shell);
    mTreeInsertSwitchElseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertSwitchElseAction);

    mTreeInsertBlockAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.BLOCK, getShell());
    mTreeInsertBlockAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertBlockAction);

    mTreeInsertForEachMarkerAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.FOREACH_MARKER, getShell());
    mTreeInsertForEachMarkerAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertForEachMarkerAction);

    mTreeInsertVisibleIfMarkerAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.VISIBLE_IF_MARKER, getShell());
    mTreeInsertVisibleIfMarkerAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertVisibleIfMarkerAction);

    mTreeInsertPartSelectorAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.PART_SELECTOR, getShell());
    mTreeInsertPartSelectorAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertPartSelectorAction);

    mToggleDesignModeAction = new ToggleDesignModeAction(this, mPreferenceStore
        .getBoolean("DESIGN_MODE_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleDesignModeAction);
    
    mSaveTestDocumentAction = new SaveTestDocumentAction(this);
    registerGlobalAction(mSaveTestDocumentAction);
    
    // Unlike the actions around it, this one gets both the controller and the content designer.
    mTestDestinationDropDownAction = new TestDestinationDropDownAction(shell, getController(), getContentDesigner());
    
    registerGlobalAction(mTestDestinationDropDownAction);
    mSelectMediumAction = new MediumSelectionDropDownAction(this);
    registerGlobalAction(mSelectMediumAction);
    PageLayoutVisualizationAction pageLayoutVisualizationAction = new PageLayoutVisualizationAction(this);
    registerGlobalAction(pageLayoutVisualizationAction);
    
    mSendTestDocumentAction = new SendTestDocumentAction(this, shell);
    registerGlobalAction(mSendTestDocumentAction);

    mTestInEndUserEditorAction = new TestInEndUserEditorAction(this, shell);
    registerGlobalAction(mTestInEndUserEditorAction);
    
    mFirstPageAction = new ChangePageTypeAction(PageType.FIRST, getContentDesigner(), shell);
    registerGlobalAction(mFirstPageAction);
    mFrontPageAction = new ChangePageTypeAction(PageType.FRONT, getContentDesigner(), shell);
    registerGlobalAction(mFrontPageAction);
    mBackPageAction = new ChangePageTypeAction(PageType.BACK, getContentDesigner(), shell);
    registerGlobalAction(mBackPageAction);
    mDefaultPageAction = new ChangePageTypeAction(PageType.DEFAULT, getContentDesigner(), shell);
    registerGlobalAction(mDefaultPageAction);
    
    mEditorInsertMenuAction = new EditorInsertMenuAction(getContentDesigner(), shell);
    registerGlobalAction(mEditorInsertMenuAction);
    
    mEditorLogicMenuAction = new EditorLogicMenuAction(getContentDesigner(), shell);
    registerGlobalAction(mEditorLogicMenuAction);
    
    mShowSpecialCharactersAction = new ShowSpecialCharactersAction(getController(), shell);
    registerGlobalAction(mShowSpecialCharactersAction);

    mConstituteSpanAction = new ConstituteSpanAction(shell, getController());
    registerGlobalAction(mConstituteSpanAction);
    
    DesignerFindReplaceAction findReplace = new DesignerFindReplaceAction(shell);
    findReplace.setController(getController());
    registerGlobalAction(findReplace);

    mToggleResponsivePageModeAction = new ToggleResponsivePageModeAction(getController(), shell);
    registerGlobalAction(mToggleResponsivePageModeAction);
    
    FocusParagraphStyleAction focusParagraphStyle = new FocusParagraphStyleAction(this);
    registerGlobalAction(focusParagraphStyle);
    
    EditorShowInsertDataPopupAction editorShowInserDataPopupAction = new EditorShowInsertDataPopupAction(shell);
    editorShowInserDataPopupAction.setController(getController());
    registerGlobalAction(editorShowInserDataPopupAction);
  }

  /**
   * The service comes from the parent editor's site, so mParentEditor must be set before any
   * context is switched.
   */
  public IContextService getContextService() {
    return (IContextService) mParentEditor.getSite().getService(IContextService.class);
  }
  
  public ContextType getContextType() {
    return mContextType;
  }
  
  /**
   * Tree and editor scopes exclude each other: activating one first deactivates the other's
   * context and handlers. The designer scope is added on top without touching the tree or editor
   * scope. mContextType is updated before the switch, so it always holds the requested scope.
   */
  public void activateContext(ContextType designerContextType) {
    IContextService contextService = getContextService();
    mContextType = designerContextType;
    switch(designerContextType) {
    case TREE:
      // Deactivate the editor scope before activating the tree scope, so editor key bindings
      // cannot fire while the tree has focus.
      contextService.deactivateContext(mEditorContext);
      deactivateHandlers(mEditorHandlerActivations);
      // The returned activation is kept so that deactivateContext or a later switch to EDITOR can
      // release it.
      mTreeContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.tree.context");
      activateHandlers(mTreeHandlers, mTreeHandlerActivations);
      break;
    case EDITOR:
      // Mirror of the TREE case: release the tree bindings before the editor ones take over.
      contextService.deactivateContext(mTreeContext);
      deactivateHandlers(mTreeHandlerActivations);
      mEditorContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.editor.context");
      activateHandlers(mEditorHandlers, mEditorHandlerActivations);
      break;
    case GLOBAL:
      // The global handlers stay active across tree and editor switches, because only this case
      // and deactivateContext(DESIGNER) touch them.
      mDesignerContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.context");
      activateHandlers(mGlobalHandlers, mGlobalHandlerActivations);
      break;
    } 
    
  }
  
  /**
   * Releases exactly one scope. The other scopes and mContextType are left as they are.
   */
  public void deactivateContext(ContextType designerContextType) {
    IContextService contextService = getContextService();
    switch(designerContextType) {
    case TREE:
      contextService.deactivateContext(mTreeContext);
      deactivateHandlers(mTreeHandlerActivations);
      break;
    case EDITOR:
      contextService.deactivateContext(mEditorContext);
      deactivateHandlers(mEditorHandlerActivations);
      break;
    case GLOBAL:
      contextService.deactivateContext(mDesignerContext);
      deactivateHandlers(mGlobalHandlerActivations);
      break;
    }
  }

  /**
   * Moves pending changes from one UI contribution editor into the document. The input flag picks
   * the input editor; otherwise the guide editor is used.
   */
  private void applyUIContributionChanges(boolean input, boolean isPropertyChange) {
    final UIContributionEditor editor = input ? mUIContributionEditorInput : mUIContributionEditorGuide;
    // During undo or redo, returning here keeps the replayed changes from being recorded a second
    // time as new operations.
    if(getController().isUndoRedoExecuting()) {
      return;
    }
    // Skip while the other editor is in the middle of its own compound operation.
    if(!canApplyChanges(editor)) {
      return;
    }
    try {
      final ContentDesignerController controller = getController();
      // Fetched once outside the consumer, so every operation of this apply goes to the same
      // handler.
      final ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = controller.getMultipleEditorUIContributionOperationHandler();
      editor.applyChanges(new OperationConsumer() {      
        @Override
        public void execute(Element target, Operation operation) {
          // Inside a compound operation, operations are only collected in the editor's storage
          // operation and not executed here.
          if (editor.isCompoundOperationExecuting()) {
            editor.getStorageOperation().addOperation(operation);
          } else {
            // While a multi-editor run is active, each operation is also recorded with the handler
            // before it is executed.
            if(multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive()) {
              multipleEditorUIContributionOperationHandler.addOperation(operation);
            }
            controller.executeOperation(operation);
          }
        }
      }, isPropertyChange);
    } catch (OperationFailedException ex) {
      CommonPlugin.logError(getClass(), ex.getLocalizedMessage(), ex);
    }
  }

  private boolean canApplyChanges(UIContributionEditor editor) {
    // The editor running its own compound operation may always apply its changes
    if(editor.isCompoundOperationExecuting()) {
      return true;
    }
    // Otherwise apply only while neither editor runs a compound operation
    return !mUIContributionEditorGuide.isCompoundOperationExecuting() && !mUIContributionEditorInput.isCompoundOperationExecuting();
  }

  /**
   * Only editor-scoped and tree-scoped handlers are created here. They take effect only while
   * their scope is active through activateContext.
   */
  private void createEditorActions() {
    mEditorCutAction = new EditorCopyAction(getShell(), true);
    registerHandler(mEditorCutAction.getActionHandler(), mEditorHandlers);
    mEditorCopyAction = new EditorCopyAction(getShell(), false);
    registerHandler(mEditorCopyAction.getActionHandler(), mEditorHandlers);
    mEditorPasteAction = new EditorPasteAction(getShell());
    registerHandler(mEditorPasteAction.getActionHandler(), mEditorHandlers);
    mEditorPasteTextAction = new EditorPasteTextAction(getShell());
    registerHandler(mEditorPasteTextAction.getActionHandler(), mEditorHandlers);
    mEditorSelectAllAction = new EditorSelectAllAction(getShell());
    registerHandler(mEditorSelectAllAction.getActionHandler(), mEditorHandlers);
    mEditorDeleteAction = new EditorDeleteAction(getShell());
    registerHandler(mEditorDeleteAction.getActionHandler(), mEditorHandlers);
    
    mEditorInsertModelAction = new EditorInsertModelAction(getContentDesigner());
    registerHandler(mEditorInsertModelAction.getActionHandler(), mEditorHandlers);

    // Does nothing when the controller has no keyboard handler.
    defineIgnoredShortcut(getController().getKeyboardHandler());
    
    mSelectTreeOrEditorAction = new SelectTreeOrEditorAction(this); 
    // Registered in both editor and tree lists, so the same handler stays bound whichever of the
    // two scopes is active.
    registerHandler(mSelectTreeOrEditorAction.getActionHandler(), mEditorHandlers);
    registerHandler(mSelectTreeOrEditorAction.getActionHandler(), mTreeHandlers);
    
    mShowDestinationAction = new ShowDestinationAction(this); 
    // Registered in both scopes for the same reason as the select action above.
    registerHandler(mShowDestinationAction.getActionHandler(), mEditorHandlers);
    registerHandler(mShowDestinationAction.getActionHandler(), mTreeHandlers);
    
    mEditorSearchInTreeAction = new ShowTreeSearchAction(mStructureTree, getContentDesigner(), this, "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorSearchInTree");
    // Editor scope only, although the action holds the structure tree it searches in.
    registerHandler(mEditorSearchInTreeAction.getActionHandler(), mEditorHandlers);
    
    createEditorPopupMenu();
  }
  
  /**
   * Tells the editor's keyboard handler to skip this shortcut. A null handler is ignored.
   */
  private void defineIgnoredShortcut(KeyboardEventHandler keyboardHandler) {
    if(keyboardHandler != null) {
      keyboardHandler.addIgnoredShortcut(false, false, false, 46);
    }
  }

	private void createTreeActions()
	{
		mTreeDeleteAction = new TreeDeleteAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeDeleteAction.getActionHandler(), mTreeHandlers);
		mTreeDeleteAction.addActionListener(this);

		mTreeCollapseAllAction = new TreeCollapseAllAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCollapseAllAction.getActionHandler(), mTreeHandlers);
		mTreeCollapseAllAction.addActionListener(this);

		mTreeExpandAllAction = new TreeExpandAllAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeExpandAllAction.getActionHandler(), mTreeHandlers);
		mTreeExpandAllAction.addActionListener(this);

		mTreeCollapseSiblingNodesAction = new TreeCollapseSiblingNodesAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCollapseSiblingNodesAction.getActionHandler(), mTreeHandlers);
		mTreeCollapseSiblingNodesAction.addActionListener(this);

		mTreeExpandSiblingNodesAction = new TreeExpandSiblingNodesAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeExpandSiblingNodesAction.getActionHandler(), mTreeHandlers);
		mTreeExpandSiblingNodesAction.addActionListener(this);

		mTreeCopyAction = new TreeCopyAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCopyAction.getActionHandler(), mTreeHandlers);
		mTreeCopyAction.addActionListener(this);

		mTreeCutAction = new TreeCutAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCutAction.getActionHandler(), mTreeHandlers);
		mTreeCutAction.addActionListener(this);

		mTreePasteAction = new TreePasteAction(mStructureTree, getContentDesigner());
		registerHandler(mTreePasteAction.getActionHandler(), mTreeHandlers);
		mTreePasteAction.addActionListener(this);

		// The boolean picks the direction: true for the up action, false for the down action.
		mTreeMoveUpAction = new TreeMoveAction(true, mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveUpAction.getActionHandler(), mTreeHandlers);
		mTreeMoveUpAction.addActionListener(this);

		mTreeMoveDownAction = new TreeMoveAction(false, mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveDownAction.getActionHandler(), mTreeHandlers);
		mTreeMoveDownAction.addActionListener(this);

		mTreeMoveOutAction = new TreeMoveOutAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveOutAction.getActionHandler(), mTreeHandlers);
		mTreeMoveOutAction.addActionListener(this);

		mTreeExtractModelAction = new TreeExtractModelAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeExtractModelAction.getActionHandler(), mTreeHandlers);
		mTreeExtractModelAction.addActionListener(this);

		mTreeExtractOutputSettingsAction = new TreeExtractOutputSettingsAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeExtractOutputSettingsAction.getActionHandler(), mTreeHandlers);
		mTreeExtractOutputSettingsAction.addActionListener(this);

		// From here on only the translation review action registers this page as a listener, so
		// the page is not notified when the other actions below run.
		mTreeResolveModelAction = new TreeResolveModelAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeResolveModelAction.getActionHandler(), mTreeHandlers);

		mTreeActivateInEditorAction = new TreeActivateInEditorAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeActivateInEditorAction.getActionHandler(), mTreeHandlers);

		mTreeActivateInSourceCodeAction = new TreeActivateInSourceCodeAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeActivateInSourceCodeAction.getActionHandler(), mTreeHandlers);

		// The initial lock state comes from the stored "LOCKING_STATE" preference, not from the
		// models themselves.
		mTreeChangeModelsLockStateAction = new TreeChangeModelsLockStateAction(mStructureTree, getContentDesigner(), getController(), mPreferenceStore.getBoolean("LOCKING_STATE"));
		registerHandler(mTreeChangeModelsLockStateAction.getActionHandler(), mTreeHandlers);

		mTreeSearchAction = new ShowTreeSearchAction(mStructureTree, getContentDesigner(), this, "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.search");
		registerHandler(mTreeSearchAction.getActionHandler(), mTreeHandlers);

		mTranslationReviewAction = new TranslationReviewAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTranslationReviewAction.getActionHandler(), mTreeHandlers);
		mTranslationReviewAction.addActionListener(this);

		mTreeInsertAction = new TreeInsertMenuAction(getContentDesigner(), getShell());
		registerHandler(mTreeInsertAction.getActionHandler(), mTreeHandlers);

		mTreeLogicAction = new TreeLogicMenuAction(getContentDesigner(), getShell());
		registerHandler(mTreeLogicAction.getActionHandler(), mTreeHandlers);

		ShowEditorSearchAction showEditorSearchAction = new ShowEditorSearchAction(getShell(), getContentDesigner(), "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeSearchInEditor");
		registerHandler(showEditorSearchAction.getActionHandler(), mTreeHandlers);

		// Built last, after every action field is set. updateTreeActions also dereferences the
		// tree buttons, so it must not run before they exist.
		createTreeSectionToolbar();
		createTreePopupMenu();
	}

	/**
	 * Runs on every selection change: each action is rebound to the current controller and
	 * selection, then enabled from that selection.
	 */
	private void updateTreeActions()
	{
		boolean enabled;

		ContentDesignerController controller = getController();

		List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
		enabled = StructureTreeUtils.canDelete(selectedObjects);
		mTreeDeleteAction.setController(controller);
		mTreeDeleteAction.setSelectedObjects(selectedObjects);
		mTreeDeleteAction.setEnabled(enabled);
		mTreeDeleteButton.setEnabled(enabled);

		// Expand / collapse actions are always enabled.
		mTreeCollapseAllAction.setEnabled(true);
		mTreeExpandAllAction.setEnabled(true);
		mTreeCollapseSiblingNodesAction.setEnabled(true);
		mTreeExpandSiblingNodesAction.setEnabled(true);

		mTreeCopyAction.setController(controller);
		mTreeCopyAction.setSelectedObjects(selectedObjects);
		mTreeCopyAction.setEnabled(mTreeCopyAction.isEnabled());

		mTreeCutAction.setController(controller);
		mTreeCutAction.setSelectedObjects(selectedObjects);
		mTreeCutAction.setEnabled(mTreeCutAction.isEnabled());

		mTreePasteAction.setController(controller);
		mTreePasteAction.setSelectedObjects(selectedObjects);
		mTreePasteAction.setEnabled(mTreePasteAction.isEnabled());

		// Without a common parent, parentEditable is false, which disables move up, move down and
		// move out together.
		AbstractElementObject parent = StructureTreeUtils.getCommonParent(selectedObjects, false);
		boolean parentEditable = (parent != null ? parent.canBeEdited() : false);
		boolean canMove = StructureTreeUtils.canMove(selectedObjects);

		mTreeMoveDownAction.setController(controller);
		mTreeMoveDownAction.setSelectedObjects(selectedObjects);
		// Moving down checks the last selected object and moving up checks the first. The && order
		// matters: get() is reached only when canMove is true, so on an empty selection this line
		// throws unless canMove is false.
		enabled = canMove && selectedObjects.get(selectedObjects.size() - 1).canMoveDown() && parentEditable;
		mTreeMoveDownAction.setEnabled(enabled);
		mTreeMoveDownButton.setEnabled(enabled);

		mTreeMoveUpAction.setController(controller);
		mTreeMoveUpAction.setSelectedObjects(selectedObjects);
		enabled = canMove && selectedObjects.get(0).canMoveUp() && parentEditable;
		mTreeMoveUpAction.setEnabled(enabled);
		mTreeMoveUpButton.setEnabled(enabled);

		mTreeMoveOutAction.setController(controller);
		mTreeMoveOutAction.setSelectedObjects(selectedObjects);
		// Both conditions must hold. A null parent yields true from the helper but false for
		// parentEditable, so the action still ends up disabled.
		mTreeMoveOutAction.setEnabled(isTreeMoveOutEnabled(parent, selectedObjects) && parentEditable);

		// Update the insert action.
		mTreeInsertButton.setEnabled(StructureTreeUtils.canInsert(selectedObjects));

		boolean canExtractModel = StructureTreeUtils.canExtractModel(selectedObjects);
		mTreeExtractModelAction.setEnabled(canExtractModel);
		mTreeExtractModelAction.setSelectedObjects(selectedObjects);
		// The toolbar button follows the same flag as the action, so both stay in step.
		mTreeExtractModelButton.setEnabled(canExtractModel);

		boolean canExtractOutputSettings = StructureTreeUtils.canExtractOutputSettings(selectedObjects);
		mTreeExtractOutputSettingsAction.setEnabled(canExtractOutputSettings);
		mTreeExtractOutputSettingsAction.setSelectedObjects(selectedObjects);

		mTreeResolveModelAction.setEnabled(StructureTreeUtils.canResolveModel(selectedObjects));
		mTreeResolveModelAction.setSelectedObjects(selectedObjects);

		// The size check must come first, because get(0) throws on an empty selection.
		mTreeActivateInEditorAction.setEnabled(selectedObjects.size() > 0 && StructureTreeUtils.canActivateInEditor(selectedObjects.get(0), getController()));
		mTreeActivateInEditorAction.setSelectedObjects(selectedObjects);

		mTreeActivateInSourceCodeAction.setEnabled(!selectedObjects.isEmpty() && StructureTreeUtils.canActivateInSourceCode(selectedObjects.get(0)));
		mTreeActivateInSourceCodeAction.setSelectedObjects(selectedObjects);

		mTranslationReviewAction.setEnabled(StructureTreeUtils.containsTranslations(selectedObjects));
		mTranslationReviewAction.setSelectedObjects(selectedObjects);
	}

	/**
	 * Returns true for an empty selection, a null parent or a root parent, and leaves the final
	 * decision to parentEditable at the caller. Otherwise every selected object must be an element
	 * object that can move out.
	 */
	private boolean isTreeMoveOutEnabled(AbstractElementObject parent, List<AbstractObject> selectedObjects)
	{
		boolean result;

		if(selectedObjects.isEmpty() || parent == null || parent instanceof RootObject)
			result = true;
		else
		{
			result = true;

			Iterator<AbstractObject> iterator = selectedObjects.iterator();
			// Stops at the first object that cannot move out. Any selected object that is not an
			// AbstractElementObject disables the action.
			while(result && iterator.hasNext())
			{
				AbstractObject selectedObject = iterator.next();
				if(selectedObject instanceof AbstractElementObject)
					result = result && isTreeMoveOutEnabled((AbstractElementObject) selectedObject);
				else
					result = false;
			}
		}

		return result;
	}

	/**
	 * An element may move out only if it allows it and its enclosing part is not a direct child of
	 * the root element.
	 */
	private boolean isTreeMoveOutEnabled(AbstractElementObject object)
	{
		boolean result;

		AbstractElement element = object.getElement();
		if(!element.canMoveOut())
			result = false;
		else
		{
			Part part = ElementFinder.getParentPart(element.getParent());
			if(part.getParent() == mRootObject.getElement())
				result = false;
			else
				result = true;
		}

		return result;
	}

	private void createForm(ContentDesignerFocusDispatcher focusDispatcher)
	{
		GridLayout gridLayout = createGridLayoutWithoutMargins();

		GridData gridData = new GridData(GridData.FILL_BOTH);

		mMain = mFormToolkit.createComposite(this);
		mMain.setLayoutData(gridData);
		mMain.setLayout(gridLayout);

		createMainSashForm(mMain, focusDispatcher);
	}

	private void createMainSashForm(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mContentDesignerSashForm = new SashFormKW(parent, SWT.SMOOTH | SWT.HORIZONTAL);
		mContentDesignerSashForm.setLayoutData(gridData);

		// adapt applies the toolkit colours, so the background set further down must come after
		// this call to stay in effect.
		mFormToolkit.adapt(mContentDesignerSashForm);

		createTreeComposite(mContentDesignerSashForm, focusDispatcher);

		mUIContributionContentSashForm = new SashForm(mContentDesignerSashForm, SWT.SMOOTH | SWT.HORIZONTAL);
		createUIContributionComposite(mUIContributionContentSashForm, focusDispatcher);
		createEditorComposite(mUIContributionContentSashForm, focusDispatcher);
		mContentDesignerSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);

		// Weights are loaded and applied only after both sashes have their children. Visibilities
		// come last because they reach mTreeParent, mUIContributionControl and the editor, which
		// exist only after the panes are built.
		initWeights();
		mContentDesignerSashForm.setWeights(mContentDesignerSashFormWeights);
		mUIContributionContentSashForm.setWeights(mUIContributionContentSashFormWeights);
		initVisibilities();
	}

	private void initWeights()
	{
		// Load preferences for main sash form.
		mContentDesignerSashFormWeights[0] = mPreferenceStore.getInt("STRUCTURE_TREE_SECTION_WEIGHT");
		mContentDesignerSashFormWeights[1] = mPreferenceStore.getInt("UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT");

		// Load preferences for UI contribution / content editor sash form.
		mUIContributionContentSashFormWeights[0] = mPreferenceStore.getInt("UI_CONTRIBUTION_SECTION_WEIGHT");
		mUIContributionContentSashFormWeights[1] = mPreferenceStore.getInt("CONTENT_SECTION_WEIGHT");
	}

	private void initVisibilities()
	{
		// Each pane's visibility is restored from its own preference. An invisible pane gives up
		// its share of the sash.
		mTreeParent.setVisible(mPreferenceStore.getBoolean("STRUCTURE_TREE_SECTION_VISIBILITY"));
		mUIContributionControl.setVisible(mPreferenceStore.getBoolean("UI_CONTRIBUTION_SECTION_VISIBILITY"));
		setDesignModeEnabled(mPreferenceStore.getBoolean("DESIGN_MODE_SECTION_VISIBILITY"));

		// Requires the SWT editor to be a ContentDesignerEditor; otherwise this cast throws
		// ClassCastException.
		ContentDesignerEditorContentRenderer contentRenderer = ((ContentDesignerEditor) getSWTEditor()).getContentRenderer();

		contentRenderer.setRulersVisible(mPreferenceStore.getBoolean("RULERS_VISIBILITY"));
	}

	private void createUIContributionComposite(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		String sectionTitle;
		GridData gridData;
		Composite sectionComposite;
		Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = createGridLayoutWithoutMargins();
		composite.setLayout(layout);

		gridData = new GridData(GridData.FILL_BOTH);
		sectionTitle = Messages.getString("ContentDesignerPage.UIContributionTitle");
		sectionComposite = createSection(composite, sectionTitle, gridData, false);
		sectionComposite.setLayout(createGridLayoutWithoutMargins());

		SashForm verticalSash = new SashForm(sectionComposite, SWT.SMOOTH | SWT.VERTICAL);
		verticalSash.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Two UI contribution editors are stacked in the vertical sash, differing only in the
		// boolean argument.
		createUIContributionEditor(verticalSash, false, focusDispatcher);

		createUIContributionEditor(verticalSash, true, focusDispatcher);

		// Relies on createSection returning a composite whose parent is the Section. The toolbar
		// is installed as the section's text client.
		Section section = (Section) sectionComposite.getParent();
		ToolBar toolBar = new ToolBar(section, SWT.FLAT);
		section.setTextClient(toolBar);

		// Keeps the outer composite rather than the section, so hiding it removes the whole pane
		// including its title.
		mUIContributionControl = composite;
	}

	private void createEditorComposite(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		String sectionTitle;
		GridData gridData;
		Composite sectionComposite;
		Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = createGridLayoutWithoutMargins();
		composite.setLayout(layout);

		gridData = new GridData(GridData.FILL_BOTH);
		sectionTitle = Messages.getString("ContentDesignerPage.ContentTitle");
		sectionComposite = createSection(composite, sectionTitle, gridData, false);
		sectionComposite.setLayout(createGridLayoutWithoutMargins());

		createEditor(sectionComposite, focusDispatcher);

		// Relies on the section composite's parent being an ExpandableComposite, which hosts the
		// editor toolbar.
		ExpandableComposite section = (ExpandableComposite) sectionComposite.getParent();
		createEditorSectionToolbar(section);

		// Lays out all descendants again after the editor and toolbar have been added, so their
		// initial sizes are computed.
		sectionComposite.layout(true, true);
	}
    
	private void createEditorSectionToolbar(ExpandableComposite parent)
    {
		Composite composite = mFormToolkit.createComposite(parent, SWT.DOUBLE_BUFFERED);
		composite.setBackground(null);
		
		GridLayout sectionLayout = new GridLayout(4, false);
		SWTUtils.resetMarginsGridLayout(sectionLayout);
		composite.setLayout(sectionLayout);
		GridData compositeLayoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        composite.setLayoutData(compositeLayoutData);
        
        new ToolBar(composite, SWT.FLAT);
        mPageTypeHyperlink = new ImageHyperlink(composite, SWT.RIGHT);
        GridData layoutData = new GridData(SWT.END, SWT.CENTER, false, true);
        layoutData.horizontalIndent = 0;
        mPageTypeHyperlink.textSpacing = 0;
        mPageTypeHyperlink.setLayoutData(layoutData);
        mPageTypeHyperlink.setImage(ContentDesignerPlugin.getImage("icons/view_menu.gif"));
        mPageTypeHyperlink.setText(Messages.getString("ChangePageTypeAction." + PageType.DEFAULT.name()));
        mPageTypeHyperlink.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				// Bounds are relative to the parent. They are converted to display coordinates
				// because Menu.setLocation expects them, so the menu opens just below the link.
				Rectangle rect = mPageTypeHyperlink.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = mPageTypeHyperlink.getParent().toDisplay(pt);

				// A fresh menu is built on every click, so responsive entries reflect the
				// document's current layouts.
				showDropDownMenu(createPageTypeMenu(), pt);
			}
		});
        
        mResponsiveLayoutTypeHyperlink = new ImageHyperlink(composite, SWT.RIGHT);
        GridData responsiveLayoutTypeHyperlinkLayoutData = new GridData(SWT.END, SWT.CENTER, false, true);
        
        //responsive layout initially not visible
        responsiveLayoutTypeHyperlinkLayoutData.exclude = true;
        mResponsiveLayoutTypeHyperlink.setVisible(false);
        
        layoutData.horizontalIndent = 0;
        mResponsiveLayoutTypeHyperlink.textSpacing = 0;
        mResponsiveLayoutTypeHyperlink.setLayoutData(responsiveLayoutTypeHyperlinkLayoutData);
        mResponsiveLayoutTypeHyperlink.setImage(ContentDesignerPlugin.getImage("icons/view_menu.gif"));
        mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
        mResponsiveLayoutTypeHyperlink.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				Rectangle rect = mResponsiveLayoutTypeHyperlink.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = mResponsiveLayoutTypeHyperlink.getParent().toDisplay(pt);

				showDropDownMenu(createResponsiveLayoutTypeMenu(), pt);
			}
		});
        
        HandlerRegistration handlerRegistration = getController().addControllerEventListener(new AbstractControllerEventListener()
        {
        	@Override
			public void toggleResponsivePageMode(boolean enabled)
        	{
				updateResponsiveLayoutTypeHyperlinkVisibility();
			}
        	
        	@Override
			public void instantiationFinished()
        	{
        		// The label is refreshed only when responsive mode is already on.
        		boolean visible = getController().getFormatterConfiguration().isResponsivePageMode();
            	if (visible)
            		updateResponsiveLayoutTypeHyperlink();
			}
		});

		// Unregisters the controller listener together with the widget, so the controller never
		// calls into a disposed hyperlink.
		mResponsiveLayoutTypeHyperlink.addDisposeListener(e -> {
			handlerRegistration.removeHandler();
		});
      
        // Puts the toolbar into the section header rather than its body.
        parent.setTextClient(composite);
    }
    
    private MenuManager createPageTypeMenu()
    {
        // Entries appear in this fixed order.
        MenuManager menu = new MenuManager("", null, null);
        menu.add(mFirstPageAction);
        menu.add(mFrontPageAction);
        menu.add(mBackPageAction);
        menu.add(mDefaultPageAction);
        return menu;
    }
    
    private MenuManager createResponsiveLayoutTypeMenu()
    {
    	// Builds the responsive layout menu. The first entry is always the plain "responsive"
    	// layout (-1.0), followed by each distinct minimum media width from widest to narrowest. A
    	// last entry just below the smallest width is added only if some layout has no minimum
    	// width. For example, widths 1024 and 768 plus a layout without a minimum give:
    	// responsive, 1024, 768, and 767 labelled as mobile portrait.
    	List<ResponsiveLayouts> responsiveLayoutsList = ElementFinder.getResponsiveLayouts(getController().getDocument());
    	List<PixelValue> layoutTypes = new ArrayList<>();
    	PixelValue minValue = null;
    	boolean defaultFound = false;
    	for(ResponsiveLayouts responsiveLayouts : responsiveLayoutsList)
    	{
    		for(ResponsiveLayout responsiveLayout : responsiveLayouts.getLayouts())
    		{
    			// A layout without a media query or without a minimum width is the fallback. It
    			// only sets the flag and never becomes its own entry.
    			if(responsiveLayout.getMediaQuery() == null || responsiveLayout.getMediaQuery().getMinMediaWidth() == null)
    			{
    				defaultFound = true;
    				continue;
    			}
    			PixelValue minMediaWidth = responsiveLayout.getMediaQuery().getMinMediaWidth();
    			// List.contains uses equals, so each width is listed once. minValue is only
    			// compared for widths not seen before.
    			if(!layoutTypes.contains(minMediaWidth))
    			{
    				layoutTypes.add(minMediaWidth);
    				if(minValue == null || minMediaWidth.getValue() < minValue.getValue())
    					minValue = minMediaWidth;
    			}
    		}
    	}
    	
    	// Sort
    	layoutTypes.sort(new Comparator<PixelValue>() {
    		@Override
    		public int compare(PixelValue o1, PixelValue o2) {
    			if(o1.getValue() == o2.getValue())
    				return 0;
    			return o1.getValue() < o2.getValue() ? 1 : -1; 
    		}
		});
    	
    	MenuManager menu = new MenuManager("", null, null);
    	// Default layout
    	menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), -1.0, Messages.getString("ResponsiveLayoutType.RESPONSIVE")));
    	for(PixelValue pixelValue : layoutTypes)
    		menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), pixelValue.getValue(), createResponsiveLabel(pixelValue)));
    	
    	if(minValue != null && defaultFound)
    	{
    		// Clamped at 0, so a smallest width below 1 gives 0.0 rather than a negative value. A
    		// null label value resolves to mobile portrait.
    		menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), minValue.getValue() - 1.0 < 0.0 ? 0.0 : minValue.getValue() - 1.0, createResponsiveLabel(null)));
    	}
        return menu;
    }
    
    /**
     * Uses the name of a matching layout type when one exists. Otherwise the raw value followed by
     * "px".
     */
    private String createResponsiveLabel(PixelValue value)
    {
    	ResponsiveLayoutType layoutTypeByValue = getLayoutTypeByValue(value);
    	if(layoutTypeByValue != null)
        	return de.dorrevia.mtext.tonic.workbench.common.Messages.getString("ResponsiveLayoutType." + layoutTypeByValue.name());
    	else
    		return value.getValue() + "px";
    }
    
    public static ResponsiveLayoutType getLayoutTypeByValue(PixelValue value)
    {
    	// Null stands for the fallback layout below the smallest breakpoint, which is always shown
    	// as mobile portrait.
    	if(value == null)
    		return ResponsiveLayoutType.MOBILE_PORTRAIT;
    	for(ResponsiveLayoutType responsiveLayoutType : ResponsiveLayoutType.values())
    	{
    		// Mobile portrait and custom are never matched by value. Null is the only way to get
    		// mobile portrait, and custom never comes from here.
    		if(responsiveLayoutType.equals(ResponsiveLayoutType.MOBILE_PORTRAIT) || responsiveLayoutType.equals(ResponsiveLayoutType.CUSTOM))
    			continue;
    		if(value.equals(responsiveLayoutType.getValue()))
    			return responsiveLayoutType;
    	}
    	return null;
    }
    
    private GridLayout createGridLayoutWithoutMargins()
    {
        GridLayout layout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(layout);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }
    
    private void createUIContributionEditor(Composite parent, boolean input, ContentDesignerFocusDispatcher focusDispatcher)
    {
        Composite editorParent = mFormToolkit.createComposite(parent, SWT.NONE);
        editorParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        editorParent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        GridLayout layout = createGridLayoutWithoutMargins();
		editorParent.setLayout(layout);
        
        Composite labelComposite = mFormToolkit.createComposite(editorParent);
        RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = false;
        rowLayout.marginTop = 5;
        rowLayout.marginLeft = 10;
        labelComposite.setLayout(rowLayout);
        labelComposite.setBackground(null);
        
        Label label = new Label(labelComposite, SWT.NONE);
        // Keeps the name and height of the label's first font data and only switches to bold.
        FontData fontData = label.getFont().getFontData()[0];
        Font font = ResourceHelper.getFont(label, new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
        label.setFont(font);
        label.setText(Messages.getString(input ? "ContentDesignerPage.UIContributionsLabelInput" : "ContentDesignerPage.UIContributionsLabelGuide"));
       
        UIContributionEditor uiContributionEditor = new UIContributionEditor(mParentEditor.getSite(), createUIContributionChangeListener(input));
        uiContributionEditor.setDesignerContext(mUIContributionEditorContext);
        
        uiContributionEditor.createPartControl(editorParent);
        Control editorControl = uiContributionEditor.getControl();
        editorControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        focusDispatcher.addControl(editorControl);
        
        uiContributionEditor.setModelRequestListener(new IModelRequestListener()
        {
			@Override
			public void handleSelectElementsRequest(BasicModel[] models)
			{
				// Selection requests from the editor are ignored while this flag is set.
				if(mInternalUIContributionSelection)
					return;
				
				ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = getController().getMultipleEditorUIContributionOperationHandler();
				// While a multi-editor selection is active, the models are queued on the handler
				// instead of being selected right away.
				if(multipleEditorUIContributionOperationHandler.isMultipleEditorSelectionActive())
				{
					List<BasicModel> modelsToAdd = Utils.asList(models);
					multipleEditorUIContributionOperationHandler.addModelsToSelect(modelsToAdd);
				}
				else
					selectUIContributionObjects(models, mRootObject);
			}
			@Override
			public void handleSelectElementByIdRequest(String id)
			{
				AbstractObject target = mRootObject.findByID(id);
        		if(target != null)
        		{
        			List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
					toSelect.add(target);
					// The element outline is switched on only for this one selection and off again
					// afterwards. An unknown id changes nothing.
					getController().setShowElementOutline(true);
					setStructureTreeSelection(toSelect);
					getController().setShowElementOutline(false);
        		}
			}
			@Override
			public void handleSelectElementByDataNodeRequest(String targetDataNode)
			{
				List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
				AbstractObject target = mRootObject.findByDataNode(targetDataNode);
        		if(target != null)
        		{
					toSelect.add(target);
					setStructureTreeSelection(toSelect);
        		}
			}
			@Override
			public void handleOperationExecutionRequest(ComplexOperation operation)
			{
				ContentDesignerController controller = getController();
				ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = controller.getMultipleEditorUIContributionOperationHandler();
				// The operation is recorded for the multi-editor run and also executed here in
				// both cases.
				if(multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive())
					multipleEditorUIContributionOperationHandler.addOperation(operation);
				controller.executeOperation(operation);
			}
			@Override
			public boolean handleCanBeEditedRequest(BasicModel basicModel)
			{
				AbstractObject obj = mRootObject.findByElement(basicModel);
		        // Elements with no counterpart in the object tree count as editable.
		        return obj != null ? obj.canBeEdited() : true;
			}
        });
        
        uiContributionEditor.getControl().addFocusListener(new FocusListener()
        {
			@Override
			public void focusLost(FocusEvent e)
			{}
			@Override
			public void focusGained(FocusEvent e)
			{
				// The active panel is set before the event fires, so listeners see which editor
				// gained focus.
				if(input)
					mActivePagePanel = PagePanel.UI_CONTRIBUTOR_EDITOR_INPUT;
				else
					mActivePagePanel = PagePanel.UI_CONTRIBUTOR_EDITOR_GUIDE;
				fireContentDesignerSelectionChanged();
			}
        });
        
        uiContributionEditor.getControl().setVisible(true);
        // The input flag decides the label, the content type and which field holds this editor.
        if(input)
        {
	        uiContributionEditor.setContentType(UIContributionProperties.INPUTAREACONTRIBUTIONS);
	        mUIContributionEditorInput = uiContributionEditor;
        }
        else
        {
        	uiContributionEditor.setContentType(UIContributionProperties.GUIDECONTRIBUTIONS);
        	mUIContributionEditorGuide = uiContributionEditor;
        }
    }
    
    public void selectUIContributionObjects(BasicModel[] models, AbstractObject root)
    {
    	List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
    	// Models with no matching object are skipped. If none match, an empty selection is
    	// applied.
    	for(BasicModel model : models)
    	{
    		AbstractObject obj = root.findByElement(model);
        	if(obj != null)
        		toSelect.add(obj);
    	}
		select(toSelect, false);
		changeDataViewCurrentInstance(false);
    }
    
    private void createEditor(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
    {
        ContentDesigner contentDesigner = getContentDesigner();
        IResourceProvider resourceProvider = contentDesigner.getResourceProvider();
        GridLayout layout = createGridLayoutWithoutMargins();
		parent.setLayout(layout);
		
		// A user information context backed by the test user provider is pushed only when none is
		// registered. This happens before the editor control is created.
		if(ContextRegistry.getInstance().get(UserInformation.class) == null)
			ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(TestUserPlugin.getDefault().getTestUserProvider()));
        mContentDesignerEditor = (ContentDesignerEditor) getUI().createEditorControl(parent, resourceProvider, focusDispatcher);

        ContentDesignerController controller = getController();
        controller.setContentDesigner(contentDesigner);
        mContentDesignerEditor.reportErrors(contentDesigner);
        mContentDesignerEditor.getContentRenderer().setExceptionHandler(contentDesigner.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.PAINT));
        mUIContributionEditorContext.setUI(getUI().getDocumentEditorUI());
        
        Control editorControl = mContentDesignerEditor.getControl();
        editorControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The editor context is active only while the editor control has focus.
        editorControl.addFocusListener(new FocusListener()
        {
			@Override
			public void focusLost(FocusEvent e)
			{
				deactivateContext(ContextType.EDITOR);
			}
			@Override
			public void focusGained(FocusEvent e)
			{
				mActivePagePanel = PagePanel.EDITOR;
				activateContext(ContextType.EDITOR);
				fireContentDesignerSelectionChanged();
			}
        });
        // On dispose, the paint exception handler is cleared and the controller is detached from
        // the content designer. The renderer is checked for null first.
        addDisposeListener(e -> {
        	if(mContentDesignerEditor != null && mContentDesignerEditor.getContentRenderer() != null)
            	mContentDesignerEditor.getContentRenderer().setExceptionHandler(null);
            controller.setContentDesigner(null);
        });
        // Controller listeners are installed last, after the editor, controller and exception
        // handler are set up.
        installControllerListeners();
    }

	protected void installControllerListeners() {
		ContentDesignerController controller = getController();
		HandlerRegistration textSelectionHandlerRegistration = controller.getTextSelectionHandler().addTextSelectionListener(new TextSelectionListener() {
			public void textSelected(TextSelection textSelection, Document document) {
				editorSelectionChanged(textSelection);
			}

			public void textSelectionRemoved() {
				updateEditorActions();
				updateGlobalActions();
			}
		});

		HandlerRegistration caretListenerHandlerRegistration = controller.addCaretListener(new CaretListener() {

			class CaretPositionChangeUIJob extends UIJob {

				ContentDesignerEditorStateFlags mStoredEditorStateFlags = null;

				public CaretPositionChangeUIJob(String title) {
					super(title);
				}

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (!isDisposed()) {
						SafeRunner.run(new NavigatorSafeRunnable() {
							@Override
							public void run() throws Exception {
								// run the selection update with the flags stored when the job was scheduled
								ContentDesignerEditorStateFlags tempEditorStateFlags = mEditorStateFlags.clone();
								mEditorStateFlags = mStoredEditorStateFlags;
								try {
									editorSelectionChanged(null);
								}
								finally {
									mEditorStateFlags = tempEditorStateFlags;
								}
							}
						});
					}
					return Status.OK_STATUS;
				}

				public void scheduleJob() {
					// Each call overwrites the snapshot, so the run uses the flags from the latest
					// schedule, not the flags in force when the job finally runs.
					mStoredEditorStateFlags = mEditorStateFlags.clone();
					schedule(LINK_HELPER_DELAY);		
				}
			}
			
			// Delay in milliseconds between a caret or image change and the selection update it
			// causes.
			protected static final long LINK_HELPER_DELAY = 120L;
			
			private CaretPositionChangeUIJob mCaretPositionChangeJob = new CaretPositionChangeUIJob(CommonNavigatorMessages.Link_With_Editor_Job_);

			public void imageSelected(ImageView image, boolean isRepeated) {
				mCaretPositionChangeJob.scheduleJob();
			}

			public void caretPositionChanged(CaretPosition caretPosition, boolean isRepeated) {
				TextSelection selection = getController().getTextSelectionHandler().getTextSelection();
				// Only a bare caret move goes through the delayed job; a real text selection is
				// handled right away by the text selection listener.
				if (selection == null) {
					mCaretPositionChangeJob.scheduleJob();
				}
			}
		});

		HandlerRegistration operationListenerHandlerRegistration = controller.addOperationListener(new OperationListener() {

			private ContentDesignerTaskRunner mTaskRunner = null;

			public void beforeExecuteOperation() {
				ContextRegistry.getInstance().push(OperationContext.class, mOperationContext);
			}

			public void afterExecuteOperation() {
				OperationContext operationContext = (OperationContext)ContextRegistry.getInstance().get(OperationContext.class);
				// Pop only if the top entry is this page's context, so a context pushed by someone
				// else during the operation is not removed.
				if (operationContext == mOperationContext) {
					ContextRegistry.getInstance().pop(OperationContext.class);
				}
			}

			public void operationFinished(Enum actionCode, Object actionParameter, Operation operation, TreePosition position) {
				// The page ids are compared for every finished operation, even when the result is
				// only added to a pending runner.
				Runnable runnable = createOperationRunnable(operation, position, updatePageSectionIds());
				// Runnables are batched: while the current runner has not executed, new ones join
				// it; once it has run, a fresh runner is created and handed to the scheduler.
				if (mTaskRunner == null || mTaskRunner.isExecuted()) {
					mTaskRunner = new ContentDesignerTaskRunner();
					mTaskRunner.addRunnable(runnable);
					DelayedExecuteScheduler.getInstance().add(this, mTaskRunner);
				}
				else {
					mTaskRunner.addRunnable(runnable);
				}
			}

			public void operationExecuted(Operation operation, TreePosition position) {
				// Captures the page ids before the operation's effects are compared, but only the
				// first time; later calls keep the existing list.
				initPageSectionIds();
				Tree tree = mStructureTree.getTree();
				tree.setRedraw(false);
				// On success these flags stay set after this method returns; only the failure path
				// below clears them again.
				mEditorStateFlags.setIgnoreEditorSelection(true);
				try {
					if (operation instanceof PropertyOperation) {
						mUIContributionEditorInput.updateUICotributionsParts();
						mUIContributionEditorGuide.updateUICotributionsParts();
					}
					mEditorStateFlags.setDataOperationInProgress(isDataOperation(operation) || isDataDefOperation(operation));
					mEditorStateFlags.setOperationInProgress(true);
					if (isDataOperation(operation) || isElementOperation(operation)) {
						getTestCaseManager().setDirty(true); // Set dirty flag when doing operation on data or elements
					}
				}
				catch (Exception e) {
					tree.setRedraw(true);
					mEditorStateFlags.setIgnoreEditorSelection(false);
					mEditorStateFlags.setDataOperationInProgress(false);
					mEditorStateFlags.setOperationInProgress(false);
				}
				finally {
					tree.setRedraw(true);
				}

				// The property checks below only act when the element to select has the matching
				// type.
				Object elementToSelect = getElementToSelect(operation, position); // get element where to select next
				if ( isChangeSelectorChildDefaultProperty(operation) && elementToSelect instanceof PartSelectorChild) {
					handlePartSelectorChildrenVisibilities((PartSelectorChild)elementToSelect);
				}
				if ( isChangeSelectorConstraintProperty(operation) && elementToSelect instanceof PartSelector) {
					handlePartSelectorConstraintChanged ((PartSelector)elementToSelect);
				}

				if ( operation instanceof StyleViewManager.AbstractStyleViewOperation){
					StyleViewManager.AbstractStyleViewOperation styleViewOperation = (StyleViewManager.AbstractStyleViewOperation)operation;
					if (styleViewOperation.getOperation() instanceof IAffectingResponsiveContextOperation){
						// the formatter's responsive context has to be rebuilt after such operations
						getController().clearFormatterResponsiveContext();
					}
				}
			}
		});

		mInformationControlManager = new ContentDesignerInformationPresenter(new ContentDesignerInformationControlCreator(this) , mContentDesignerEditor);
		Control contentDesignerEditorControl = mContentDesignerEditor.getControl();
		mInformationControlManager.install(contentDesignerEditorControl);
		HandlerRegistration controllerEventHandlerRegistration = controller.addControllerEventListener(mInformationControlManager.getEditorActionListener());

		// Removes every registration made above when the page is disposed, so the controller keeps
		// no listeners pointing at a dead page.
		addDisposeListener(e -> {
			textSelectionHandlerRegistration.removeHandler();
			caretListenerHandlerRegistration.removeHandler();

			operationListenerHandlerRegistration.removeHandler();
			controllerEventHandlerRegistration.removeHandler();

			mInformationControlManager.dispose();
		});

		controller.addLockStateListener(this, 0);
	}

	/**
	 * Only acts on a PropertyOperation named "AbstractPart.ForEachAlias"; any other operation
	 * leaves the data untouched.
	 */
	protected void checkAndRemoveAliasDataNodes(AbstractPart part, Operation operation) {
		// remove the loop data nodes of all part instances when the for-each alias changes
		if ( operation instanceof PropertyOperation && operation.name().equals("AbstractPart.ForEachAlias") ) {
			AbstractPartInstance[] partInstances = part.getPartInstanceIndex().getPartInstances(part);
			for ( AbstractPartInstance partInstance : partInstances ) {
				DataContainer dataContainer = partInstance.getDataContainer();
				Iterable<DataNode> dataNodeList = dataContainer.getData();
				// Loop nodes are collected first and removed afterwards, so the container is not
				// changed while its data is being iterated.
				List<DataNode> listForRemoving = new ArrayList<DataNode>();
				for ( DataNode dataNode : dataNodeList ) {
					if ( dataNode instanceof DataNodeRef && ((DataNodeRef)dataNode).isLoopNode()) {
						listForRemoving.add(dataNode);
					}
				}
				for ( DataNode dataNode : listForRemoving ) {
					dataContainer.remove(dataNode);
				}
			}
		}
	}

	/**
	 * Filled only once; with no document view the list stays empty but non-null, so it is never
	 * filled later.
	 */
	private void initPageSectionIds() {
		if (mPageSectionIds == null) {
			mPageSectionIds = new ArrayList<String>();
			DocumentView documentView = getController().getDocumentView();
			if (documentView != null) {
				for (PageView pageView : documentView.getChildren()) {
					mPageSectionIds.add(pageView.getElementId());
				}
			}
		}
	}

	/**
	 * Syncs the cached ids with the current page views and reports whether an entry was changed or
	 * added. Example: cached [a, b, c] and pages [a, x] set index 1 to x (dirty) and drop c,
	 * returning true. Cached [a, b] and pages [a] only trim, so it returns false. Unlike
	 * initPageSectionIds, this needs a non-null document view.
	 */
	private boolean updatePageSectionIds() {
		int indexPage = 0;
		if (mPageSectionIds == null) {
			mPageSectionIds = new ArrayList<String>();
		}
		boolean dirty = false;
		DocumentView documentView = getController().getDocumentView();
		for (PageView pageView : documentView.getChildren()) {
			String sectionId = pageView.getElementId();
			if (indexPage < mPageSectionIds.size()) {
				if (!mPageSectionIds.get(indexPage).equals(sectionId)) {
					mPageSectionIds.set(indexPage, sectionId);
					dirty = true;
				}
			}
			else {
				mPageSectionIds.add(sectionId);
				dirty = true;
			}
			indexPage++;
		}
		while (mPageSectionIds.size() > indexPage) {
			mPageSectionIds.remove(mPageSectionIds.size()-1);
		}
		return dirty;
	}

	public ContentDesignerInformationPresenter getInformationControlManager() {
		return mInformationControlManager;
	}

	protected void updateGlobalActions() {
		// Skipped while an operation runs so that actions are not recomputed from an intermediate
		// document state.
		if (mEditorStateFlags.isOperationInProgress()) {
			return; // do not update the actions while an operation is in progress
		}
		ContentDesignerController controller = getController();

		mUndoAction.setController(controller);
		mUndoAction.setEnabled(controller.canUndo());

		mRedoAction.setController(controller);
		mRedoAction.setEnabled(controller.canRedo());

		mTreeInsertForeachAction.setController(controller);
		mTreeInsertForeachAction.updateAction();

		mTreeInsertConditionAction.setController(controller);
		mTreeInsertConditionAction.updateAction();

		mTreeInsertElseAction.setController(controller);
		mTreeInsertElseAction.updateAction();

		mTreeInsertSwitchAction.setController(controller);
		mTreeInsertSwitchAction.updateAction();

		mTreeInsertCaseAction.setController(controller);
		mTreeInsertCaseAction.updateAction();

		mTreeInsertSwitchElseAction.setController(controller);
		mTreeInsertSwitchElseAction.updateAction();

		mTreeInsertBlockAction.setController(controller);
		mTreeInsertBlockAction.updateAction();

		mTreeInsertForEachMarkerAction.setController(controller);
		mTreeInsertForEachMarkerAction.updateAction();

		mTreeInsertVisibleIfMarkerAction.setController(controller);
		mTreeInsertVisibleIfMarkerAction.updateAction();

		mTreeInsertPartSelectorAction.setController(controller);
		mTreeInsertPartSelectorAction.updateAction();

		mFirstPageAction.setController(controller);
		mFirstPageAction.setEnabled(mDesignModeEnabled);

		mFrontPageAction.setController(controller);
		mFrontPageAction.setEnabled(mDesignModeEnabled);

		mBackPageAction.setController(controller);
		mBackPageAction.setEnabled(mDesignModeEnabled);

		mDefaultPageAction.setController(controller);
		mDefaultPageAction.setEnabled(mDesignModeEnabled);

		updatePageHyperlinkVisibility();

		mConstituteSpanAction.updateAction();

		getContentDesigner().getEditorSite().getActionBars().updateActionBars();
	}

	protected void updatePageHyperlinkVisibility() {
		if (mPageTypeHyperlink != null) {
			ContentDesignerController controller = getController();
			// The page type link is shown only in design mode and never in responsive page mode.
			boolean hyperLinkVisible = mDesignModeEnabled && !controller.getFormatterConfiguration().isResponsivePageMode();
			// Layout and text work is done only when the visibility actually changes, so the text
			// is refreshed only when the link becomes visible.
			if (mPageTypeHyperlink.getVisible() != hyperLinkVisible) {
				mPageTypeHyperlink.setVisible(hyperLinkVisible);
				((GridData)mPageTypeHyperlink.getLayoutData()).exclude = !hyperLinkVisible;
				if ( hyperLinkVisible ) {
					PageView pageView = controller.getCurrentPageView();
					if ( pageView != null ) {
						Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(pageView);
						PageType pageType = (PageType)pageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
						PageType forcedPageType = getForcedPageType(pageNumber);
						// A forced page type for this page number takes priority over the page's
						// own PAGE_TYPE, and the second argument marks it as forced.
						updatePageTypeHyperlinkText( forcedPageType == null ? pageType : forcedPageType , forcedPageType != null );
					}
				}
				// The layout is redone two levels up so the toolbar area resizes after the link is
				// shown or hidden.
				mPageTypeHyperlink.getParent().getParent().layout(true, true);
			}
		}
	}

	protected void updateResponsiveLayoutTypeHyperlinkVisibility() {
		if (mResponsiveLayoutTypeHyperlink != null) {
			try {
				// Redraw is suspended on the same grandparent that gets laid out, and turned back
				// on in finally even if an update throws.
				mResponsiveLayoutTypeHyperlink.getParent().getParent().setRedraw(false);
				ContentDesignerController controller = getController();
				boolean hyperLinkVisible = controller.getFormatterConfiguration().isResponsivePageMode();
				mResponsiveLayoutTypeHyperlink.setVisible(hyperLinkVisible);
				((GridData) mResponsiveLayoutTypeHyperlink.getLayoutData()).exclude = !hyperLinkVisible;
				// update the page type hyperlink visibility as well
				if ( mDesignModeEnabled ) {
					updatePageHyperlinkVisibility();
				}
				if ( hyperLinkVisible ) {
					updateResponsiveLayoutTypeHyperlink();
				}
			}
			finally {
				mResponsiveLayoutTypeHyperlink.getParent().getParent().setRedraw(true);
			}
		}
	}
	
	protected IPropertyChangeListener createInsertLogicActionPropertyListener () {
		return new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// A null event forces the update; otherwise only changes to the "enabled" property
				// are handled.
				if (!isDisposed() && (event == null || "enabled".equals(event.getProperty())) ) {

					boolean enable = true;
					mTreeLogicButton.setEnabled(true);

					Menu contextMenu = mStructureTree.getControl().getMenu();
					// JFace stores the MenuManager in the SWT menu's data under this key; any
					// other value leaves the menu unchanged.
					Object menuManager = contextMenu.getData("org.eclipse.jface.action.MenuManager.managerKey");
					if (menuManager instanceof MenuManager) {
						IContributionItem item = ((MenuManager)menuManager).find("de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu");
						item.setVisible(enable);
					}
				}
			}
		};
	}

	private void updateEditorActions() {
		if (mEditorStateFlags.isOperationInProgress()) {
			return; // do not update the actions while an operation is in progress
		}
		ContentDesignerController controller = getController();
		
		mEditorCopyAction.setController(controller);
		mEditorCopyAction.setEnabled(controller.canCopy());
		
		mEditorCutAction.setController(controller);
		mEditorCutAction.setEnabled(controller.canCut());
		
		// Paste and paste-as-text share the controller's canPaste state.
		mEditorPasteAction.setController(controller);
		mEditorPasteAction.setEnabled(controller.canPaste());
		
		mEditorPasteTextAction.setController(controller);
		mEditorPasteTextAction.setEnabled(controller.canPaste());
		
		mEditorDeleteAction.setController(controller);
		mEditorDeleteAction.setEnabled(controller.canDelete());
		
		// Select-all only gets the controller; its enabled state is not changed here.
		mEditorSelectAllAction.setController(controller);
		
		mEditorInsertModelAction.setController(controller);
		// The allowed model types are recomputed on every update because they depend on the
		// current selection context.
		mEditorInsertModelAction.setAllowedModels(getAllowedModelTypes());
	}

    /**
     * Never returns null. The list stays empty when there is no current instance or when the
     * caret's default element is not a Span.
     */
    private List<Class> getAllowedModelTypes() {
        List<Class> allowedModelTypes = new ArrayList<Class>();

        AbstractPartInstance currentInstance = getController().getCurrentInstance();
        Element element = null;
        if (currentInstance != null) {
            element = getCaretPosition().resolveDefaultElement((Element) currentInstance);
        }
        if (element instanceof Span) {
            allowedModelTypes = ContentDesignerUtils.getAllowedModelTypes(element);
        }
        return allowedModelTypes;
    }

    /**
     * Editor and global actions are refreshed before the guard, so their enablement follows every
     * selection, including internal or ignored ones.
     */
    protected void editorSelectionChanged(TextSelection selection) {
        updateEditorActions();
        updateGlobalActions();
        // mEditorStateFlags starts out null, so it must be assigned before the first selection
        // event arrives.
        if (mEditorStateFlags.isInternalEditorSelection() || mEditorStateFlags.isIgnoreEditorSelection())
            return;

        ContentDesignerController controller = getController();
        List<Element> selectedElements = controller.getSelectedElements(selection);

        controller.highlightElements(selectedElements, true);

        AbstractObject input = (AbstractObject) mStructureTree.getInput();

        selectObjects(selectedElements, input, selection);
        // While a data operation runs, the data view keeps its current instance instead of
        // following the selection.
        if (!mEditorStateFlags.isDataOperationInProgress()) {
            changeDataViewCurrentInstance(false);
        }
    }

    /**
     * Prefers the selected instance. Otherwise, when the tree root is a PartRef but not a
     * RootObject, it falls back to the first instance of the referenced part. Returns null if
     * neither applies.
     */
    private DataInstance getCurrentInstance() {
        DataInstance currentInstance = getSelectedDataInstance();

        if (currentInstance == null && mRootObject != null) {
            AbstractElement element = mRootObject.getElement();
            if (!(mRootObject instanceof RootObject) && element instanceof PartRef) {
                AbstractPart part = ((PartRef) element).getPart();
                if (part != null) {
                    // Only the first instance is used; a null or empty array leaves the result
                    // null.
                    DataInstance[] instances = element.getRoot().getPartInstanceIndex().getPartInstances(part);
                    if (instances != null && instances.length > 0)
                        currentInstance = instances[0];
                }
            }
        }
        return currentInstance;

    }

    /**
     * providerData may be null when there is no usable instance, and it is passed on as is in both
     * branches.
     */
    public void changeDataViewCurrentInstance(boolean reload) {
        DataViewProvider.DataViewProviderData providerData = createProviderData();
        if (reload) {
            mDataViewProvider.reloadCurrentInstance(providerData);
        } else {
            mDataViewProvider.changeCurrentInstance(providerData);
        }
    }

    /**
     * Returns null when there is no instance, or when the instance or any nested instance has no
     * part.
     */
    private DataViewProvider.DataViewProviderData createProviderData() {
        DataInstance currentInstance = getCurrentInstance();
        if (currentInstance == null)
            return null;
        if (invalidInstance(currentInstance))
            return null;

        ExtensionDef currentExtensionDef = getSelectedExtensionDef();

        DataViewProvider.DataViewProviderData dataViewProviderData = new DataViewProvider.DataViewProviderData(
                currentInstance, currentExtensionDef, mDataViewProvider.getSelectedElement());
        return dataViewProviderData;
    }

    // NOTE: instances ohne parts behandeln wir als ungültig
    private static boolean invalidInstance(DataInstance instance) {
        return constainsInstanceWithoutPart(instance);
    }

    /**
     * Depth-first walk that stops at the first DataInstance without a part. Only DataInstance
     * children are descended into, so part-less instances below other element kinds are not found.
     * Null children count as valid.
     */
    private static boolean constainsInstanceWithoutPart(DataInstance instance) {
        AbstractPart part = instance.getPart();
        if (part == null)
            return true;
        ElementList<Element> children = instance.getChildren();
        if (children != null) {
            for (Element element : children) {
                if (element instanceof DataInstance) {
                    boolean constainsInstanceWithoutPart = constainsInstanceWithoutPart((DataInstance) element);
                    if (constainsInstanceWithoutPart)
                        return true;
                }
            }
        } else
            return false;

        return false;
    }

    /**
     * In the editor panel, or while no panel has had the focus, the controller decides. Otherwise
     * the extension definition comes from the element selected in the tree.
     */
    private ExtensionDef getSelectedExtensionDef() {
        if (mActivePagePanel == PagePanel.EDITOR || mActivePagePanel == null) {
            ExtensionDef currentExtensionDefinition = getController().getCurrentExtensionDefinition();
            return currentExtensionDefinition;
        } else {
            AbstractObject selectedObject = getSelectedObject();
            if (selectedObject == null)
                return null;
            Object element = selectedObject.getElement();
            // A SpanItem carries no extension definition of its own here, so its tree parent's
            // element is used. Such a selection must therefore have a parent.
            if (element instanceof SpanItem)
                element = selectedObject.getParent().getElement();

            if (element instanceof AbstractElement)
                return ((AbstractElement) element).getExtensionDefParent();
        }
        return null;
    }

    protected DataInstance getSelectedStructureTreeDataInstance() {
        return getSelectedDataInstance(mStructureTreeSelectionProvider.getSelection());
    }

    /**
     * Reads the selection provider of the editor site.
     */
    protected DataInstance getSelectedDataInstance() {
        ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
        return getSelectedDataInstance(selectionProvider);
    }

    // Get the instance the selection selects
    protected DataInstance getSelectedDataInstance(ISelectionProvider selectionProvider) {
        // Only a ContentDesignerSelectionProvider yields an instance. In the editor panel, and
        // while no panel has had the focus (the structure tree hidden, or a run opened the
        // document anew), its selection is ignored and the controller's current instance wins.
        if (selectionProvider instanceof ContentDesignerSelectionProvider) {
            if (mActivePagePanel == PagePanel.EDITOR || mActivePagePanel == null) {
                return getController().getCurrentInstance();
            } else {
                ISelection selection = selectionProvider.getSelection();
                return getSelectedDataInstance(selection);
            }
        } else
            return null;
    }

    /**
     * Only the first element of a structured selection counts. Anything that is not an
     * AbstractObject gives null.
     */
    private DataInstance getSelectedDataInstance(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object selected = ((IStructuredSelection) selection).getFirstElement();
            if (selected instanceof AbstractObject) {

                // A ModelObject stands for its first child. An empty model gives null.
                if ((selected instanceof ModelObject)) {
                    List<AbstractObject> children = ((AbstractObject) selected).getChildren();
                    if (children.isEmpty())
                        return null;
                    selected = children.get(0);
                }
                Part part = StructureTreeUtils.getNearestPart((AbstractObject) selected);
                if (part != null) {
                    DataInstance[] partInstances = part.getPartInstanceIndex().getPartInstances(part);
                    // Fallback when the part itself has no instances: use the instances registered
                    // for the PartRef that contains it.
                    if (partInstances == null || partInstances.length == 0)
                        if (part.getParent() instanceof PartRef) {
                            partInstances = part.getPartInstanceIndex().getPartInstances((PartRef) part.getParent());
                        }
                    if (partInstances != null && partInstances.length > 0) {
                        // Output settings, their references and targets resolve to an
                        // OutputSettingsInstance of the first part instance when it holds them. If
                        // none matches, the result is null, not the part instance.
                        if ((selected instanceof OutputSettingsObject
                                || selected instanceof OutputSettingsRefObject
                                || selected instanceof TargetObject)
                                && partInstances[0] instanceof OutputSettingsInstancesHolder) {
                            List<OutputSettingsInstance> instances = ((OutputSettingsInstancesHolder) partInstances[0])
                                    .getOutputSettingsInstances();
                            return getSelectedOutputSettingsInstance((AbstractObject) selected, instances);

                        }
                        // Every other selection maps to the first part instance.
                        return partInstances[0];
                    }
                }
            }
        }

        return null;
    }

    /**
     * A TargetObject is resolved through its parent. Matching uses equals on OutputSettings, and
     * the first match wins. A null or empty list, or an unresolvable selection, gives null.
     */
    private DataInstance getSelectedOutputSettingsInstance(AbstractObject selected,
            List<OutputSettingsInstance> instances) {
        if (instances != null && instances.size() > 0) {
            OutputSettings selectedOutputSettings = null;

            if (selected instanceof TargetObject) {
                selected = selected.getParent();
            }

            if (selected instanceof OutputSettingsRefObject) {
                selectedOutputSettings = ((OutputSettingsRefObject) selected).getReferencedOutputSettings();
            } else if (selected instanceof OutputSettingsObject) {
                selectedOutputSettings = ((OutputSettingsObject) selected).getElement();
            }
            if (selectedOutputSettings != null) {
                for (OutputSettingsInstance instance : instances) {
                    if (selectedOutputSettings.equals(instance.getOutputSettings()))
                        return instance;
                }
            }

        }

        return null;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public ContentDesignerEditorUI getUI() {
        if (mUI == null) {
            mUI = new ContentDesignerEditorUI();
        }
        return mUI;
    }

    private void createTreeComposite(SashFormKW parent, ContentDesignerFocusDispatcher focusDispatcher) {
        final Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
        mTreeComposite = composite;
        GridLayout layout = createGridLayoutWithoutMargins();
        composite.setLayout(layout);

        GridData treeGd = new GridData(GridData.FILL_BOTH);
        // The tree area keeps at least 100 pixels of height.
        treeGd.minimumHeight = 100;

        Composite treeArea = createSection(composite, Messages.getString("ContentDesignerPage.StructureTreeTitle"),
                treeGd, false); //$NON-NLS-1$

        // Relies on the composite from createSection being a direct child of a Section. Any other
        // parent makes this cast throw ClassCastException.
        mTreeSection = (Section) treeArea.getParent();
        final GridData sectionLayoutData = (GridData) mTreeSection.getLayoutData();
        // The section itself keeps at least 150 pixels, more than the tree area inside it.
        sectionLayoutData.minimumHeight = 150;
        mTreeSection.setLayoutData(sectionLayoutData);
        // Built only after the section layout is fixed, so the tree is created inside the final
        // section client.
        createStructureTree(treeArea, focusDispatcher);

        composite.layout(true, true);
        mTreeParent = composite;
    }

    /**
     * A gridData passed in is used directly and modified, because its minimumWidth is overwritten
     * below. Without one, a fill-both default with a 100 pixel minimum height is used.
     */
    private Composite createSection(Composite parent, String sectionTitle, GridData gridData, boolean expandable) {
        GridData sectionGridData;
        if (gridData != null) {
            sectionGridData = gridData;
        } else {
            sectionGridData = new GridData(GridData.FILL_BOTH);
            sectionGridData.minimumHeight = 100;
        }

        final int style = expandable ? 354 : 256;
        Composite sectionComposite = SWTUtils.createSection(parent, mFormToolkit, sectionTitle, style,
                SWT.BORDER, sectionGridData);

        Point textSize = SWTUtils.calcTextSize(sectionComposite.getParent(), sectionTitle);
        // Scales the minimum width from the title width and truncates the result. Example: a title
        // 50 pixels wide gives 180; one 51 pixels wide gives 183 (183.6 truncated).
        sectionGridData.minimumWidth = (int) (textSize.x * 3.6);

        GridLayout sectionGridLayout = createGridLayoutWithoutMargins();
        sectionComposite.setLayout(sectionGridLayout);
        return sectionComposite;
    }

    /**
     * The action fields and mTreeSection must be assigned before this runs, because each button is
     * bound to whatever the fields hold at this moment.
     */
    private ToolBar createTreeSectionToolbar() {

        final ToolBar toolbar = new ToolBar(mTreeSection, SWT.FLAT);
        GridData groupGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        groupGridData.widthHint = 150;
        toolbar.setLayoutData(groupGridData);

        mTreeInsertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DROP_DOWN);
        mTreeInsertButton.setImage(ContentDesignerPlugin.getImage("icons/insert.gif"));//$NON-NLS-1$
        mTreeInsertButton.setToolTipText(Messages.getString("ContentDesignerPage.InsertAction")); //$NON-NLS-1$
        mTreeInsertButton.addSelectionListener( //
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Places the drop-down menu at the button's lower-left corner, converted
                        // from toolbar to display coordinates.
                        Rectangle rect = mTreeInsertButton.getBounds();
                        Point pt = new Point(rect.x, rect.y + rect.height);
                        pt = toolbar.toDisplay(pt);
                        // The insert menu is rebuilt on every click, so it always reflects the
                        // current tree selection.
                        AbstractObject selected = getMenuTreeSelection();
                        showDropDownMenu(createInsertMenu(selected,
                                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu"), pt);
                    }
                });
        mTreeInsertButton.setEnabled(false);

        mTreeDeleteButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeDeleteButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));//$NON-NLS-1$
        mTreeDeleteButton.setToolTipText(Messages.getString("ContentDesignerPage.DeleteAction")); //$NON-NLS-1$
        mTreeDeleteButton.setupAction(mTreeDeleteAction);
        mTreeDeleteButton.setEnabled(false);

        new ToolItem(toolbar, SWT.SEPARATOR);

        mTreeMoveUpButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeMoveUpButton.setImage(ContentDesignerPlugin.getImage("icons/up.gif"));//$NON-NLS-1$
        mTreeMoveUpButton.setToolTipText(Messages.getString("ContentDesignerPage.MoveUpAction"));//$NON-NLS-1$
        mTreeMoveUpButton.setupAction(mTreeMoveUpAction);
        mTreeMoveUpButton.setEnabled(false);

        mTreeMoveDownButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeMoveDownButton.setImage(ContentDesignerPlugin.getImage("icons/down.gif"));//$NON-NLS-1$
        mTreeMoveDownButton.setToolTipText(Messages.getString("ContentDesignerPage.MoveDownAction"));//$NON-NLS-1$
        mTreeMoveDownButton.setupAction(mTreeMoveDownAction);
        mTreeMoveDownButton.setEnabled(false);

        new ToolItem(toolbar, SWT.SEPARATOR);

        mTreeExtractModelButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeExtractModelButton.setImage(ContentDesignerPlugin.getImage("icons/extract.gif"));//$NON-NLS-1$
        mTreeExtractModelButton.setToolTipText(Messages.getString("ContentDesignerPage.ExtractModelAction"));//$NON-NLS-1$
        mTreeExtractModelButton.setupAction(mTreeExtractModelAction);
        mTreeExtractModelButton.setEnabled(false);

        mTreeLogicButton = new ToolItem(toolbar, SWT.FLAT | SWT.DROP_DOWN);
        mTreeLogicButton.setImage(ContentDesignerPlugin.getImage("icons/logic.gif"));//$NON-NLS-1$
        mTreeLogicButton.setToolTipText(Messages.getString("ContentDesignerPage.LogicAction"));//$NON-NLS-1$
        mTreeLogicButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Rectangle rect = mTreeLogicButton.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolbar.toDisplay(pt);
                showDropDownMenu(createLogicMenu(true), pt);
            }
        });
        mTreeLogicButton.setEnabled(true);
        new ToolItem(toolbar, SWT.SEPARATOR);
        ActionContributionItem actionContributionItem = new ActionContributionItem(mTreeChangeModelsLockStateAction);
        // Inserting at the current item count appends the lock-state item right after the
        // preceding separator.
        actionContributionItem.fill(toolbar, toolbar.getItemCount());
        new ToolItem(toolbar, SWT.SEPARATOR);
        mTreeSearchButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeSearchButton.setImage(ContentDesignerPlugin.getImage("icons/search.gif"));//$NON-NLS-1$
        mTreeSearchButton.setToolTipText(Messages.getString("ContentDesignerPage.SearchAction"));//$NON-NLS-1$
        mTreeSearchButton.setupAction(mTreeSearchAction);

        // The toolbar becomes the section's text client, so it is drawn in the section header. The
        // width hint of 150 limits its width there.
        mTreeSection.setTextClient(toolbar);

        return toolbar;
    }

    /**
     * The same action instances are shared by the tree and editor menus. The two variants differ
     * only in definition id and in the part selector entry, which only the tree menu offers. The
     * order of the add calls is the order shown in the menu.
     */
    protected MenuManager createLogicMenu(boolean treeMenu) {

        MenuManager menu = new MenuManager(Messages.getString("ContentDesignerPage.LogicAction"),
                ContentDesignerPlugin.getImageDescriptor("icons/logic.gif"),
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu");
        String actionDefinitionId = null;
        if (treeMenu) {
            actionDefinitionId = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeLogicMenu";
        } else {
            actionDefinitionId = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorLogicMenu";
        }
        menu.setActionDefinitionId(actionDefinitionId);
        menu.add(mTreeInsertForeachAction);
        menu.add(mTreeInsertConditionAction);
        menu.add(mTreeInsertElseAction);
        menu.add(mTreeInsertSwitchAction);
        menu.add(mTreeInsertCaseAction);
        menu.add(mTreeInsertSwitchElseAction);
        menu.add(mTreeInsertForEachMarkerAction);
        menu.add(mTreeInsertVisibleIfMarkerAction);
        if (treeMenu)
            menu.add(mTreeInsertPartSelectorAction);
        menu.add(mTreeInsertBlockAction);
        return menu;
    } // Dummy

    /**
     * Checks whether the insert menu can be created in the current situation or not.
     *
     * @param menuId
     *            The menu id.
     * @return <code>true</code> if the insert menu can be created. Otherwise <code>false</code>.
     */
    private boolean canInsertMenu(String menuId) {
        // Only a single selected object of one of the listed kinds can get an insert menu; no
        // selection or a multi-selection always gives false.
        boolean result = false;
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            AbstractObject selectedObject = selectedObjects.get(0);
            if (selectedObject instanceof AbstractElementObject || selectedObject instanceof AbstractInlineFieldObject
                    || selectedObject instanceof ActionLinkObject || selectedObject instanceof ContentLinkObject
                    || selectedObject instanceof GroupObject || selectedObject instanceof GuideFolderObject
                    || selectedObject instanceof MarkerObject || selectedObject instanceof OutputSettingsObject
                    || selectedObject instanceof OutputSettingsRefObject
                    || selectedObject instanceof UIContributionObject) {
                if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
                    // A model object qualifies for the into-menu only when it has children,
                    // because createInsertMenu then uses its first child as the insertion parent.
                    result = !(selectedObject instanceof ModelObject) || !selectedObject.getChildren().isEmpty();
                } else {
                    AbstractObject selectedObjectParent = selectedObject.getParent();
                    // Before/after insertion needs an element object as parent, and the listed
                    // kinds are excluded even when their parent is one.
                    if (selectedObjectParent instanceof AbstractElementObject
                            && !(selectedObject instanceof AbstractInlineFieldObject)
                            && !(selectedObject instanceof EndnoteContainerObject)
                            && !(selectedObject instanceof OutputSettingsObject)
                            && !(selectedObject instanceof UIContributionObject)
                            && !(selectedObject instanceof GroupObject)
                            && !(selectedObject instanceof ContentLinkObject)
                            && !(selectedObject instanceof GuideFolderObject)
                            && !(selectedObject instanceof ActionLinkObject)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the tree selection for the insert menu.
     *
     * @return The selection.
     */
    private AbstractObject getMenuTreeSelection() {
        // Fails when nothing is selected, so callers must first confirm a selection, for example
        // through canInsertMenu.
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        return selectedObjects.get(0);
    }

    /**
     * Creates the insert sub menu for the given tree elements.
     *
     * @param selectedObject
     *            The selected object.
     * @param menuId
     *            The menu id.
     * @return The menu.
     */
    private MenuManager createInsertMenu(AbstractObject selectedObject, String menuId) {
        String prefix = "ContentDesignerPage.";
        String label;
        if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            label = "InsertIntoMenuLabel";
        } else if (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")) {
            label = "InsertBeforeMenuLabel";
        } else {
            label = "InsertAfterMenuLabel";
        }
        // Only the into-menu carries an icon; before and after menus get none.
        ImageDescriptor icon = menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")
                ? ContentDesignerPlugin.getImageDescriptor("icons/insert.gif") : null;
        MenuManager insertMenu = new MenuManager(Messages.getString(prefix + label), icon, menuId);
        if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            insertMenu.setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
            // For model object we use the first content element as 'parent'
            if (selectedObject instanceof ModelObject && !selectedObject.getChildren().isEmpty()) {
                selectedObject = (AbstractObject) selectedObject.getChildren().get(0);
            }
            // Index -1 is passed with ELEMENT_INTO, where the position comes from the filter
            // rather than from an index.
            createInsertActions(insertMenu, selectedObject, InsertMenuProvider.FilterChildren.ELEMENT_INTO, -1);
            // Visibility follows the object actually used as parent, which is the first child when
            // a model object was selected.
            insertMenu.setVisible(selectedObject.canBeEdited());
        } else {
            if (selectedObject instanceof AbstractElementObject) {
                AbstractObject selectedObjectParent = selectedObject.getParent();
                AbstractElementObject selectedElementObject = (AbstractElementObject) selectedObject;
                AbstractElement selectedElement = selectedElementObject.getElement();
                // The selected element's parent must be an AbstractElement, or this cast throws.
                AbstractElement parentElement = (AbstractElement) selectedElement.getParent();
                boolean isHeader = selectedElement instanceof TableHeader;
                boolean isFooter = selectedElement instanceof TableFooter;
                int selectedElementIndex = parentElement.getChildElementIndex(selectedElement);
                // Header and footer are offered insertion even when the parent would not accept
                // the selected object as a child.
                boolean allowInsertion = selectedObjectParent.canAcceptChild(selectedObject) || isHeader || isFooter;
                InsertMenuProvider.FilterChildren filterChildren = isHeader
                        ? InsertMenuProvider.FilterChildren.HEADER_ON_INDEX
                        : isFooter ? InsertMenuProvider.FilterChildren.FOOTER_ON_INDEX
                        : InsertMenuProvider.FilterChildren.ELEMENT_ON_INDEX;
                if (allowInsertion) {
                    if (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")) {
                        createInsertActions(insertMenu, selectedObjectParent, filterChildren, selectedElementIndex);
                    } else {
                        // For a plain element at index 3 the after-menu inserts at index 4; for a
                        // header or footer it passes index - 1 together with the header or footer
                        // filter.
                        int newElementIndex = !isHeader && !isFooter ? selectedElementIndex + 1 : selectedElementIndex - 1;
                        createInsertActions(insertMenu, selectedObjectParent, filterChildren, newElementIndex);
                    }
                    // When insertion is not allowed the menu stays empty and its visibility is
                    // left unchanged.
                    insertMenu.setVisible(selectedObjectParent.canBeEdited());
                }
            }
        }
        return insertMenu;
    }

    /**
     * Creates the insert sub menu for the editor at the current caret position.
     *
     * @return The menu.
     */
    private MenuManager createInsertEditorMenu() {
        MenuManager menu = new MenuManager(Messages.getString("ContentDesignerPage.InsertAction"),
                ContentDesignerPlugin.getImageDescriptor("icons/insert.gif"),
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
        menu.setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertMenu");
        AbstractPartInstance currentInstance = getController().getCurrentInstance();
        // Without a current part instance the menu is returned empty and its visibility is left
        // unchanged.
        if (currentInstance != null) {
            Element element = getCaretPosition().resolve((Element) currentInstance);
            createEditorInsertMenu(menu, element);
            // Visibility depends on the roles of the current user, not only on the element itself.
            menu.setVisible(((AbstractElement) element).canBeEdited(UserRolesContext.getUserRolesFromContext()));
        }
        return menu;
    }

    /**
     * Retrieves the menu label for the given class.
     *
     * @param cls
     *            The class.
     * @return The menu label.
     */
    private String getMenuLabelByClass(Class cls) {
        String messageId = Messages.getString(cls.getSimpleName() + ".Label");
        // The first matching branch wins, so a class assignable to several of these types gets the
        // label of the earliest one; keep this order when adding types.
        if (ExtensionDef.class.isAssignableFrom(cls)) {
            messageId = "ExtensionDef.Label";
        } else if (Part.class.isAssignableFrom(cls)) {
            messageId = "PartObject.Label";
        } else if (PartRef.class.isAssignableFrom(cls)) {
            messageId = "ModelObject.Label";
        } else if (Translation.class.isAssignableFrom(cls)) {
            messageId = "TranslationItems.Label";
        } else if (UIContribution.class.isAssignableFrom(cls)) {
            messageId = "UIContributionModel.Label";
        } else if (OutputSettingsRef.class.isAssignableFrom(cls)) {
            messageId = "OutputSettingsRef.LabelInsertion";
        } else if (PartSelector.class.isAssignableFrom(cls)) {
            messageId = "PartSelectorObject.Label";
        } else if (ActionLink.class.isAssignableFrom(cls)) {
            messageId = "ActionLinkModel.Label";
        } else if (ContentLink.class.isAssignableFrom(cls)) {
            messageId = "ContentLinkModel.Label";
        } else if (GuideFolder.class.isAssignableFrom(cls)) {
            messageId = "GuideFolderModel.Label";
        } else if (Field.class.isAssignableFrom(cls)) {
            messageId = "FieldModel.Label";
        } else if (Group.class.isAssignableFrom(cls)) {
            messageId = "GroupModel.Label";
        }
        return Messages.getString(messageId);
    }

    /**
     * Creates the insert actions for the given sub menu manager for a structure tree object.
     *
     * @param menu
     *            The menu manager.
     * @param target
     *            The target object.
     * @param filterChildren
     *            The child flag.
     * @param newElementIndex
     *            The index for the new element.
     */
    private void createInsertActions(MenuManager menu, AbstractObject target,
            InsertMenuProvider.FilterChildren filterChildren, int newElementIndex) {
        // External factory actions are added only once, just before the first separator; if the
        // insertable classes contain no separator, no external actions appear.
        boolean externalInsertMenuActionsAdded = false;
        for (Class<?> c : target.getInsertableClasses(filterChildren)) {
            if (Separator.class.isAssignableFrom(c)) {
                if (!externalInsertMenuActionsAdded) {
                    externalInsertMenuActionsAdded = true;
                    // When the target's element is not an Element, the external factories are
                    // skipped, but the separator is still added.
                    Object element = target.getElement();
                    if (element instanceof Element) {
                        forEachInsertMenuActionFactory(factory -> {
                            AbstractContentDesignerAction[] actions = factory.createStructureTreePopupActions((Element) element,
                                    getShell(), getContentDesigner());
                            for (AbstractContentDesignerAction action : actions) {
                                menu.add(action);
                            }
                        });
                    }
                }
                // Every separator entry yields a menu separator, including the one that follows
                // the external actions.
                menu.add(new Separator());
            } else {
                createInsertAction(menu, target, c, getMenuLabelByClass(c), filterChildren, newElementIndex);
            }
        }
    }

    /**
     * Retrieves the part ref class to use by the given parent object class.
     *
     * @param parentObject
     *            The parent object.
     * @return The part ref class to use or <code>null</code>, if the class is not suitable for the insertion.
     */
    private Class getModelClassByParent(Object parentObject) {
        // Returns null for any parent not listed. Each branch accepts the tree object, the DOM
        // element, its extension definition and its part selector alike.
        Class result = null;
        if (parentObject instanceof DocumentObject || parentObject instanceof Document
                || parentObject instanceof DocumentExtensionDef || parentObject instanceof DocumentPartSelector) {
            result = DocumentPartRef.class;
        } else if (parentObject instanceof SectionObject || parentObject instanceof de.dorrevia.mtext.tonic.dom.Section
                || parentObject instanceof SectionExtensionDef || parentObject instanceof SectionPartSelector) {
            result = SectionPartRef.class;
        } else if (parentObject instanceof AttachmentSectionObject || parentObject instanceof AttachmentSection) {
            result = SectionPartRef.class;
        } else if (parentObject instanceof ContainerObject || parentObject instanceof Container
                || parentObject instanceof StaticContainerObject || parentObject instanceof StaticContainer
                || parentObject instanceof ContainerExtensionDef || parentObject instanceof ContainerPartSelector) {
            result = ContainerPartRef.class;
        } else if (parentObject instanceof TableObject || parentObject instanceof Table
                || parentObject instanceof TableExtensionDef || parentObject instanceof TablePartSelector) {
            result = TablePartRef.class;
        } else if (parentObject instanceof TableRowObject || parentObject instanceof Row
                || parentObject instanceof RowExtensionDef || parentObject instanceof RowPartSelector) {
            result = RowPartRef.class;
        } else if (parentObject instanceof ParObject || parentObject instanceof Par
                || parentObject instanceof ParExtensionDef || parentObject instanceof ParPartSelector) {
            result = ParPartRef.class;
        }
        return result;
    } // getModelClassByParent

    /**
     * Adds the given actions list to the given menu manager.
     *
     * @param menu
     *            The menu manager.
     * @param actions
     *            The actions.
     */
    private void addActions(MenuManager menu, List<IAction> actions) {
        // A separator goes in front of each group only when the menu already has items, so the
        // menu never starts with a separator.
        if (!menu.isEmpty()) {
            menu.add(new Separator());
        }
        for (IAction action : actions) {
            // SEPARATOR is a placeholder compared by identity; it is never added itself but
            // replaced by a fresh Separator.
            if (action == SEPARATOR) {
                menu.add(new Separator());
            } else {
                // The action lists are fields reused on every menu build, so the marker action's
                // enabled state is set in both directions each time; setting only false would
                // leave it disabled later.
                if ((action instanceof EditorInsertElementAction)
                        && ((EditorInsertElementAction) action).getElementClass().equals(Marker.class)) {
                    if (!ContentDesignerDOMUtils
                            .canInsertMarker(getController().getTextSelectionHandler().getTextSelection())) {
                        action.setEnabled(false);
                    } else {
                        action.setEnabled(true);
                    }
                }
                menu.add(action);
            }
        }
    }

    /**
     * Creates the insert actions for the given sub menu manager for an editor view.
     *
     * @param menu
     *            The menu manager.
     * @param selected
     *            The currently selected element.
     */
    private void createEditorInsertMenu(MenuManager menu, Element selected) {
        // Only a span caret position produces entries; for any other element the menu stays empty.
        if (selected instanceof Span) {
            // mInsertPopup must hold lists for Span, Container and Document; a missing key yields
            // null, and addActions fails when it iterates over it.
            addActions(menu, mInsertPopup.get(Span.class));
            Element selectedParent = selected.getParent();
            boolean containerActionsCreated = false;
            // Walks up the ancestors and stops at a Part, a Table or the root, so a span inside a
            // table gets no container or document actions.
            while (selectedParent != null 
                    && !(selectedParent instanceof Part)
                    && !(selectedParent instanceof Table)) {
                // Nested section containers add the container actions only once.
                if (selectedParent instanceof AbstractSectionContainer  && !containerActionsCreated){
                    addActions(menu, mInsertPopup.get(Container.class));
                    containerActionsCreated = true;
                } else if (selectedParent instanceof Document){
                    addActions(menu, mInsertPopup.get(Document.class));
                }
                selectedParent = selectedParent.getParent();
            }
            // When the walk stopped on a container part, its container actions are still added
            // unless an enclosing section container already added them.
            if (selectedParent instanceof ContainerPart) {
                if (!containerActionsCreated){
                    addActions(menu, mInsertPopup.get(Container.class));
                }
            }
            // The model action is shown only when enabled and gets its own separator, added by
            // hand because it is not part of a list passed to addActions.
            if (mEditorInsertModelAction.isEnabled()) {
                if (!menu.isEmpty()) {
                    menu.add(new Separator());
                }
                menu.add(mEditorInsertModelAction);
            }
            addActions(menu, mSpanSecondaryPopupActions);
            // Marker insertion is hidden when the caret lies above an existing marker.
            if (!ContentDesignerDOMUtils.isAboveMarker(selected, getCaretPosition(), getController().getCurrentInstance())) {
                addActions(menu, mSpanSecondaryPopupMarkerActions);
            }
            addActions(menu, mSpanSecondaryPopupNoteActions);
            addActions(menu, mSpanSecondaryPopupInlineFieldActions);
        } // if
    }

    /**
     * Creates a new insert action for an editor view.
     *
     * @param clazz
     *            The element class.
     * @param label
     *            The action label.
     * @param code
     *            The insert action code.
     * @return The action.
     */
    private IAction createEditorInsertAction(Class clazz, String label, InsertActionCode code) {
        if (InsertActionCode.INSERT_DATA.equals(code)) {
            // The tab-separated suffix is shown as the shortcut text in the menu; it does not bind
            // the key.
            label += "\tCtrl+Space";
        }
        AbstractAction action = new EditorInsertElementAction(clazz, label, getContentDesigner(), code);
        // The controller is set on each new action so it acts on this page's controller.
        action.setController(getController());
        return action;
    }

    /**
     * Creates the action for the given action code.
     *
     * @param code
     *            The action code.
     * @param parameter
     *            The action parameter.
     * @param accelerator
     *            The accelerator.
     * @return The action.
     */
    private IAction createEditorAction(ActionCode code, Object parameter, int accelerator) {
        // An action already registered for this code and parameter is reused; otherwise it is
        // created and registered, so the next call with the same pair finds it.
        de.dorrevia.mtext.tonic.module.Action action = getUI().getDocumentEditorUI().getAction(code, parameter);
        if (action == null) {
            action = new de.dorrevia.mtext.tonic.module.Action(getController().getActionHandler(), code);
            action.setProperty(de.dorrevia.mtext.tonic.module.Action.PARAMETER, parameter, false);
            getUI().getDocumentEditorUI().registerAction(action, getUI().getDocumentEditorUI().getI18n());
        }
        // A new adapter is made on every call, and the accelerator is set on the SWT action it
        // returns.
        SWTActionAdapter actionAdapter = new SWTActionAdapter(action);
        IAction swtAction = actionAdapter.getSWTAction();
        swtAction.setAccelerator(accelerator);
        return swtAction;
    }

    /**
     * Creates an insert action and adds it to the menu
     *
     * @param menu         The menu manager
     * @param parent       The parent to insert children
     * @param elementClass The class of the object to insert
     * @param label        The optional label to enter into the menu text
     */
    private void createInsertAction(MenuManager menu, AbstractObject parent, Class<? extends Object> elementClass,
                                    String label, InsertMenuProvider.FilterChildren filterChildren, int newElementIndex) {
        AbstractTreeAction action;

        String menuId = menu.getId();

        if (elementClass.equals(UIContribution.class))
            action = new TreeInsertUIContributionAction(parent, mStructureTree, label, getContentDesigner());
        else if (menuId != null && (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")
                || menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu"))) {
            action = new TreeInsertElementAction(elementClass, parent, mStructureTree, label, getContentDesigner(), newElementIndex);
        } else {
            action = new TreeInsertElementAction(elementClass, parent, mStructureTree, label, getContentDesigner(), -1);
        }

        // Output settings, inline or by reference, can only be inserted while the holder has none.
        // Otherwise the action is shown disabled.
        if ((elementClass.equals(OutputSettings.class) || elementClass.equals(OutputSettingsRef.class))
                && parent.getElement() instanceof OutputSettingsHolder) {
            OutputSettings outputSettings = ((OutputSettingsHolder) parent.getElement())
                    .getOutputSettings();
            action.setEnabled(outputSettings == null);
        }
        action.setController(getController());
        action.addActionListener(this);
        // The action holds the controller and this page as a listener. Both are detached when the
        // page is disposed, so the menu does not keep them alive.
        addDisposeListener(e -> {
            action.setController(null);
            action.removeActionListener(this);
        });

        menu.add(action);
    }

    /**
     * Creates the context menu for table/columns
     *
     * @return The contribution item, or null if none applies
     */
    private IContributionItem createColumnActions() {
        // Table and column entries exist only for a single selected object. Any other selection
        // yields null and adds no item.
        List<AbstractObject> selectedObjects = StructureTreeUtils
                .getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            AbstractObject abstractObject = selectedObjects.get(0);
            // A table gets a single derive-columns action rather than a submenu.
            if (abstractObject instanceof TableObject) {
                TreeDeriveColumnsAction action = new TreeDeriveColumnsAction(
                        mStructureTree, getContentDesigner(),
                        ((TableObject) abstractObject).getElement());
                return new ActionContributionItem(action);
            } else if (abstractObject instanceof ColumnObject) {
                MenuManager menu = new MenuManager(
                        Messages.getString("ContentDesignerPage.ColumnPopup"),
                        ContentDesignerPlugin.getImageDescriptor("icons/column.gif"),
                        "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu");
                ColumnObject selected = (ColumnObject) selectedObjects.get(0);
                createColumnActions(selected, menu);
                return menu;
            }
        }
        return null;

    }

    /**
     * Fills the column submenu in a fixed order: insert after, insert before, move up, move down,
     * delete.
     */
    private void createColumnActions(ColumnObject selected, MenuManager menu) {
        // The boolean selects insert after (true) or insert before (false).
        TreeInsertColumnAction insertAfterAction = new TreeInsertColumnAction(
                mStructureTree, getContentDesigner(), true,
                selected.getElement());
        menu.add(insertAfterAction);
        TreeInsertColumnAction insertBeforeAction = new TreeInsertColumnAction(
                mStructureTree, getContentDesigner(), false,
                selected.getElement());
        menu.add(insertBeforeAction);
        TreeMoveWholeColumnAction moveWholeColumnActionUp = new TreeMoveWholeColumnAction(
                mStructureTree, getContentDesigner(), true,
                selected.getElement());
        // Moving is disabled at the ends of the column sequence, as reported by the column itself.
        moveWholeColumnActionUp.setEnabled(selected.canMoveUp());
        menu.add(moveWholeColumnActionUp);
        TreeMoveWholeColumnAction moveWholeColumnActionDown = new TreeMoveWholeColumnAction(
                mStructureTree, getContentDesigner(), false,
                selected.getElement());
        moveWholeColumnActionDown.setEnabled(selected.canMoveDown());
        menu.add(moveWholeColumnActionDown);
        TreeDeleteWholeColumnAction deleteWholeColumnAction = new TreeDeleteWholeColumnAction(
                mStructureTree, getContentDesigner(),
                selected.getElement());
        menu.add(deleteWholeColumnAction);
    }

    /**
     * Builds the submenu for switching a container to another container type. It returns null
     * unless exactly one content element is selected whose element's parent is a SectionElement.
     */
    private MenuManager createSwitchContainerMenu() {
        List<AbstractObject> selectedObjects = StructureTreeUtils
                .getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            MenuManager menu = new MenuManager(
                    Messages.getString("ContentDesignerPage.switchToContainerTitle"),
                    ContentDesignerPlugin
                            .getImageDescriptor("icons/switchContainer.gif"),
                    "de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu");
            AbstractObject abstractObject = selectedObjects.get(0);
            SwitchContainerTypeAction.SwitchType switchTypeAction1;
            SwitchContainerTypeAction.SwitchType switchTypeAction2;

            // Only content elements directly under a section can switch type.
            if (abstractObject instanceof ContentElementObject
                    && ((ContentElementObject) abstractObject).getElement()
                    .getParent() instanceof SectionElement) {
                // Each container kind is offered the two kinds it is not. The menu is returned for
                // every qualifying element, but it only gets entries for these three kinds.
                if (abstractObject instanceof ContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.OPTIONAL_CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.STATIC_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                } else if (abstractObject instanceof StaticContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.OPTIONAL_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                } else if (abstractObject instanceof OptionalContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.STATIC_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                }

                return menu;
            }
        }
        return null;
    }

    /**
     * Adds one switch action per target type, in the order given.
     */
    private void createSwitchContainerActions(SwitchContainerTypeAction.SwitchType switchTypeAction1,
                                              SwitchContainerTypeAction.SwitchType switchTypeAction2,
                                              MenuManager menu) {
        menu.add(new SwitchContainerTypeAction(getStructureTree(), getContentDesigner(), getController(), switchTypeAction1));
        menu.add(new SwitchContainerTypeAction(getStructureTree(), getContentDesigner(), getController(), switchTypeAction2));
    }

    /**
     * Creates the structure tree
     *
     * @param parent          The parent of the control
     * @param focusDispatcher The focus dispatcher (create listener to track focus changes for the control)
     */
    private void createStructureTree(Composite parent,
                                     ContentDesignerFocusDispatcher focusDispatcher) {
        // The tree allows multi-selection, but the column and switch-container menus only appear
        // when exactly one object is selected.
        mStructureTree = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION) {

            @Override
            public void setSelection(ISelection selection, boolean reveal) {
                super.setSelection(selection, reveal);
                // An empty selection leaves nothing to scroll to.
                if (selection.isEmpty()) {
                    return;
                } else {
                    Tree tree = (Tree) getControl();
                    TreeItem[] treeSelection = tree.getSelection();
                    // The viewer's selection may not map to any tree item, so this check is needed
                    // before reading the first item.
                    if (treeSelection == null || treeSelection.length == 0)
                        return;
                    TreeItem selectedItem = treeSelection[0];
                    List<TreeItem> visibleItems = new ArrayList<>();
                    Rectangle treeBounds = new Rectangle(0, 0, 0, 0);
                    Point treeSize = tree.getSize();
                    treeBounds.width = treeSize.x;
                    treeBounds.height = treeSize.y;
                    // Places a window one tree-height tall, centred on the selected item. For
                    // example, a height of 400 and an item at y = 900 give a window from 700 to
                    // 1100.
                    treeBounds.y = treeBounds.y - treeSize.y / 2 + selectedItem.getBounds().y;

                    getVisibleItems(tree.getItems(), treeBounds, visibleItems);

                    // The first item found becomes the top item. This scrolls the tree so the
                    // selected item sits about mid-height.
                    if (visibleItems.isEmpty() || visibleItems.get(0) == null) {
                        return;
                    } else {
                        tree.setTopItem(visibleItems.get(0));
                        try {
                            // Reflection failures are ignored, so the selection and the top item
                            // set above stay in effect.
                            StructureTreeUtils.fixedShowItem(tree, selectedItem);
                        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException
                                | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        }

                    }
                }
            }

            /**
             * This method will get all visible items in the current visible scroller
             */
            private void getVisibleItems(TreeItem[] items, Rectangle treeBounds,
                                         List<TreeItem> visibleItems) {
                // Walks the tree depth-first in display order, so the first match is the topmost
                // item that intersects the window. Every child is visited, not only the visible
                // rows.
                for (TreeItem treeItem : items) {
                    if (treeBounds.intersects(treeItem.getBounds()))
                        visibleItems.add(treeItem);
                    this.getVisibleItems(treeItem.getItems(), treeBounds, visibleItems);
                }

            }
        };

        Tree tree = mStructureTree.getTree();
        // Hash lookup maps model elements to tree items. The elements' equals and hashCode must
        // stay stable while they are shown.
        mStructureTree.setUseHashlookup(true);

        tree.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        StructureTreeContentProvider provider = new StructureTreeContentProvider(this);
        mStructureTree.setContentProvider(provider);
        mStructureTree.setLabelProvider(new StructureTreeLabelProvider(0, this));
        // NO_RECREATE keeps an open tooltip while the pointer stays over the same cell.
        ColumnViewerToolTipSupport.enableFor(mStructureTree, ToolTip.NO_RECREATE);

        focusDispatcher.addControl(tree);
        installStructureTreeListeners();
    }

  /**
   * Installiert die Listener des Strukturbaums.
   */
  protected void installStructureTreeListeners()
  {
    ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
          // An ignored selection also skips the action updates at the end.
          if (mEditorStateFlags.isIgnoreEditorSelection())
          {
              return;
          }
        ISelection eventSelection = event.getSelection();

        // Only selections made by the user in the tree are pushed to the editors. Selections the
        // page sets itself come in with the internal-tree flag set and go to the branch below,
        // which keeps tree and editor from feeding each other.
        if ((mContentDesignerEditor != null) && !mEditorStateFlags
            .isInternalTreeSelection() && (eventSelection instanceof IStructuredSelection))
        {
            // Selection from structural tree -> XML editor
            List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);

            List<Element> elements = new ArrayList<>();
            List<BasicModel> uiElements = new ArrayList<>();
            List<UIContributionModel> activeUIContributions = new ArrayList<>();

            // Special case: The span items are handled separately; the parent spans of the span items are
            // highlighted in the editor
            List<AbstractObject> spanItems = new ArrayList<>();
            boolean spanItemsOnly = true;

            for (AbstractObject selected : selectedObjects)
            {
                if (selected instanceof UIContributionAwareObject)
                {
                  UIContributionModel uiContribution = ((UIContributionAwareObject) selected).getUIContributionModel();
                  if (uiContribution != null && !activeUIContributions.contains(uiContribution))
                  {
                    activeUIContributions.add(uiContribution);
                  }
                }

              // An object can add a UI contribution both here and in the check above. Duplicates
              // are skipped, so each contribution appears once.
              if (selected instanceof AbstractElementObject || selected instanceof AbstractInlineFieldObject)
              {
              // The UI contribution of the referenced root part becomes active as well
              UIContributionModel uiContribution = getUIContribution(selected);
              if (uiContribution != null && !activeUIContributions.contains(uiContribution))
              {
                activeUIContributions.add(uiContribution);
              }

              Element element = (selected instanceof AbstractInlineFieldObject)
                  ? ((AbstractInlineFieldObject) selected).getElement() : ((AbstractElementObject) selected).getElement();
                elements.add(element);
              }
              else if (selected instanceof AbstractInputAreaContributionObject)
              {
                uiElements.add(((AbstractInputAreaContributionObject) selected).getElement());
              }
              else if (selected instanceof AbstractGuideAreaContributionObject)
              {
                uiElements.add(((AbstractGuideAreaContributionObject) selected).getElement());
              }
              else if (selected instanceof UIContributionObject)
              {
                uiElements.add(((UIContributionObject) selected).getElement());
              }
              else if (selected instanceof AbstractSpanItemObject)
              {
                spanItems.add(selected);
              }
              else if (selected instanceof TargetObject)
              {
                // A target is shown in the editor through its grandparent element.
                Element element = ((TargetObject)selected).getElement().getParent().getParent();
                elements.add(element);
              }
              else if (selected instanceof OutputSettingsObject)
              {
                // Output settings are shown in the editor through their parent element.
                Element element = ((OutputSettingsObject)selected).getElement().getParent();
                elements.add(element);
              }
              else if (selected instanceof OutputSettingsRefObject)
              {
                Element element = ((OutputSettingsRefObject)selected).getElement().getParent();
                elements.add(element);
              }
              else if (selected instanceof CommentObject)
              {
                // A comment is shown in the editor through the element of its parent tree object.
                Element element = (Element) selected.getParent().getElement();
                elements.add(element);
              }
              else if (selected instanceof AbstractAnnotationObject)
              {
                ((List) elements).add(((AbstractAnnotationObject) selected).getAnnotatedElement());
              }
        	}

            // Not only span items are selected if any UI element or element is selected
            if (!uiElements.isEmpty())
            {
                spanItemsOnly = false;
            }

            if (!elements.isEmpty())
            {
              spanItemsOnly = false;
              // This marks the editor selection as internal so the editor's own selection handling
              // does not write back into the tree. The finally block clears the flag even if
              // selecting fails.
              mEditorStateFlags.setInternalEditorSelection(true);
              try
              {
                ContentDesignerController controller = getController();
                controller.selectElements(elements);

                // Only the first selected element decides which event fires, even in a mixed
                // multi-selection.
                if (elements.get(0) instanceof AbstractInlineField)
                {
                    fireContentDesignerInlineFieldSelection();
                }
                else
                {
                    fireContentDesignerSelectionChanged();
                }
              }
                finally
                {
                    mEditorStateFlags.setInternalEditorSelection(false);
              }
            }

            if (!spanItems.isEmpty()) 
            {
              // This restores the previous flag value instead of clearing it, so a call made while
              // an outer internal tree selection is running keeps that outer state.
              boolean setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
              try 
              {
            	  // If only span items are selected and the first one is a span item, the tree
            	  // selection is narrowed to those span items before the change is announced.
            	  if (spanItemsOnly && selectedObjects.get(0) instanceof AbstractSpanItemObject)
                  { 
            		  select(spanItems, false);
                      fireContentDesignerSelectionChanged();
                  }
                  // Highlighting is reset only when no other elements were just selected in the
                  // editor. Otherwise the span parents are added to that selection.
                  selectSpanItemsParents(spanItems, elements.isEmpty(), spanItemsOnly && selectedObjects.get(0) instanceof AbstractSpanItemObject);
              }
              finally
              {
                mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
              }
            }
                    
            // This flag tells the UI contribution editors' listeners that this selection comes
            // from the tree.
            mInternalUIContributionSelection = true;
            try
            {
              mUIContributionEditorInput.selectElements(uiElements);
              mUIContributionEditorInput.setActiveUIContributions(activeUIContributions);

              mUIContributionEditorGuide.selectElements(uiElements);
              mUIContributionEditorGuide.setActiveUIContributions(activeUIContributions);
                if (!selectedObjects.isEmpty() && (selectedObjects.get(0) instanceof AbstractUIContributionObject
                    || selectedObjects.get(0) instanceof UIContributionObject))
              {
                    getController().resetCaret();
                    // The part of the first active UI contribution is highlighted, after the caret
                    // is reset.
                    getController().highlightElements(Collections.singletonList(activeUIContributions.get(0).getPart()), true);
                    fireContentDesignerSelectionChanged();
                }

            }
            finally
            {
              mInternalUIContributionSelection = false;
            }

            // The data view is only changed when no data operation is in progress
            if (!mEditorStateFlags.isDataOperationInProgress())
            {
                // The forced-reload flag decides whether the data view is reloaded even when its
                // current instance did not change.
                changeDataViewCurrentInstance(mEditorStateFlags.isForceDataViewReload());
            }
        }
        else if ((eventSelection instanceof TreeSelection) && mEditorStateFlags
            .isInternalTreeSelection())
        {
            /*
             * Selection from structure tree
             */
            TreeSelection selection = (TreeSelection) eventSelection;
            // For internal tree selections, only the event type is chosen here. Nothing is pushed
            // to the editors.
            if (selection.getFirstElement() instanceof AbstractInlineFieldObject)
            {
                fireContentDesignerInlineFieldSelection();
            }
            else
            {
                fireContentDesignerSelectionChanged();
        }
            }
            
            // Tree and global actions are updated after both kinds of selection.
            updateTreeActions();
            updateGlobalActions();
          }

          // This returns null unless the referenced root is a Part whose tree object carries a UI
          // contribution.
          private UIContributionModel getUIContribution(AbstractObject selected) {
            IReferenceObject referencedRoot = selected.getReferencedRoot();
            if (referencedRoot != null) {
              Element root = (Element) referencedRoot.getReferencedRootElement();
              if (root instanceof Part) {
                AbstractObject partObject = mRootObject.findByElement(root);
                if (partObject instanceof UIContributionAwareObject) {
                  return ((UIContributionAwareObject)partObject).getUIContributionModel();
                }
              }
            }

            return null;
          }
        
      };
    mStructureTree.addSelectionChangedListener(selectionChangedListener);

    FocusListener focusListener = new FocusListener()
    {
      public void focusLost(FocusEvent e)
      {
        // Disable highlighting (outside of the editor and outside the tree -> highlighting not necessary)
        getController().setShowElementOutline(false);
        // This leaves the tree context. Focus gained activates it again.
        deactivateContext(ContextType.TREE);
      }

      public void focusGained(FocusEvent e)
      {
          // This records the tree as the active panel before the selection event fires, so
          // listeners see the tree as active.
          mActivePagePanel = PagePanel.STRUCTURE_TREE;

          getController().setShowElementOutline(true);
          activateContext(ContextType.TREE);
          fireContentDesignerSelectionChanged();
      }
    };
    mStructureTree.getTree().addFocusListener(focusListener);

    ITreeViewerListener treeViewerListener = new ITreeViewerListener()
    {
      private void asyncRefresh(final TreeExpansionEvent event)
      {
          // Expansion caused by an internal tree selection does not trigger a refresh.
          if (mEditorStateFlags.isInternalTreeSelection())
          {
              return;
          }

        final TreeViewer treeViewer = (TreeViewer) event.getTreeViewer();
        // The refresh is deferred until the expansion event has finished. Display.getCurrent() is
        // only non-null on the UI thread.
        Display.getCurrent().asyncExec(new Runnable()
        {
          public void run()
          {
            if (treeViewer != null)
            {
              Tree tree = treeViewer.getTree();
              // Redraw is turned off during the refresh and turned back on in finally, even if the
              // refresh throws.
              tree.setRedraw(false);
              try
              {
                // The tree is refreshed while redrawing is disabled
                treeViewer.refresh();
              }
              finally
              {
                tree.setRedraw(true);
              }
            }
          }
        });
      }

      public void treeExpanded(TreeExpansionEvent event)
      {
        asyncRefresh(event);
      }

      public void treeCollapsed(TreeExpansionEvent event)
      {
        asyncRefresh(event);
      }
    };
    mStructureTree.addTreeListener(treeViewerListener);

    Listener measureListener = new Listener()
    {
      public void handleEvent(Event event)
      {
          // Every tree row gets the same fixed height, overriding the native measurement. The
          // divisor is integer division: a device zoom of 150 gives 150 / 100 = 1, so the
          // scaled-up 20 is used unchanged, while a zoom of 200 halves it.
          event.height = STRUCTURE_TREE_ENTRY_ADJUSTED_HEIGHT;
      }
    };


    mStructureTree.getTree().addListener(SWT.MeasureItem, measureListener);

    IDoubleClickListener doubleClickListener = new IDoubleClickListener()
    {
      public void doubleClick(DoubleClickEvent event)
      {
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        // Double-click acts only on a single selection. Opening a referenced file takes precedence
        // over activating the object in source code.
        if(selectedObjects.size()==1)
        {
        	AbstractObject obj = selectedObjects.get(0);
        	if(obj instanceof IReferenceObject && ((IReferenceObject)obj).getReferencedFile()!=null) 
        	{
        		((IReferenceObject)obj).openReferencedResource();
        	}
        	else if(StructureTreeUtils.canActivateInSourceCode(obj))
        	{
        		mTreeActivateInSourceCodeAction.run();
        	}
        }
      }
    };
    mStructureTree.addDoubleClickListener(doubleClickListener);

  
    
    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override
      public void mouseUp(MouseEvent e)
      {
        TreeItem item = StructureTreeUtils.findTreeItem(e);
        // Only left-button releases on part rows are handled here.
        if (e.button==1 && item != null && item.getData() instanceof AbstractPartObject)
        {
          DesignerContext designModeContext = (DesignerContext) ContextRegistry.getInstance().get(DesignerContext.class);
          // Clicks on a part in design mode never toggle visibility.
          if (designModeContext != null
              && designModeContext.isDesignModeEnabled(((AbstractPartObject) item.getData()).getElement()))
          {
            return;
          }
          Rectangle bounds = item.getTextBounds(0);
          
          // Visibility changes only when the click hits the row's checkbox area, not the rest of
          // the row.
          if (StructureTreeUtils.isCheckboxClicked(bounds, e))
          {
            AbstractPartObject part = (AbstractPartObject) item.getData();
            AbstractPartObject.PartObjectType toFind = null;
            AbstractPart element = (AbstractPart) part.getElement();
            
            // Visibility has three states: null means not forced, and TRUE or FALSE mean forced.
            // Each click cycles it: a forced value is reset to null, and an unforced part becomes
            // forced FALSE if it has a visible instance, otherwise forced TRUE.
            Boolean visibility = part.isVisible();
            //must reset visibility , e.g, when selector is unchecked , but sub-selected part is visible or when selected part is unchecked
            if (visibility != null)
            {
              //reset
              visibility = null;
            }
            else if (part.hasVisibleInstance())
            {
              visibility = Boolean.FALSE;
            }
            else
            {
              visibility = Boolean.TRUE;
            }

            setPartVisibility(part, visibility);
            
            Element elementParent = element.getParent();
            if (elementParent instanceof PartSelector)
            {
              PartSelector partSelector = (PartSelector) elementParent;
              
              PartSelectorConstraint constraint = partSelector.getConstraint();
              //Constraint ONE_OF: only one part may be visible -> reset visibility of other parts 
              if (constraint != null && PartSelectorConstraint.ONE_OF.equals(constraint))
              {
                if (part instanceof PartSelectorChildObject)
                {
                  if(!((PartSelectorChildObject) part).isMandatory()){
                    List<AbstractObject> partSelectorObjectChildren = ((PartSelectorObject) part.getParent()).getChildren();
                    for (AbstractObject child : partSelectorObjectChildren)
                    {
                      if (child instanceof PartSelectorChildObject && !child.equals(part))
                      {
                        PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
                        if(!partSelectorChildObject.isMandatory()){
	                        // Under ONE_OF, each other non-mandatory sibling is adjusted. An
	                        // unforced but visible sibling is forced hidden, and a forced-visible
	                        // sibling is reset to unforced. A sibling already forced hidden is
	                        // left alone. This runs whatever new state the clicked part got,
	                        // including a reset to null.
	                        Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
	                        //reset visibility
	                        if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
	                        {
	                          setPartVisibility((PartSelectorChildObject) child, Boolean.FALSE);
	                        }
	                        else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
	                        {
	                          setPartVisibility((PartSelectorChildObject) child, null);
	                        }
                        }
                      }
                    }
                  }
                }
              }
            }
            else
            {
              //if selected: get related partobject if visibleIf=else ->if or vice versa
              if (!StringUtilities.isEmpty(element.getVisibleIf()))
              {
                //if
                if ("else".equalsIgnoreCase(element.getVisibleIf()))
                {
                  // A part whose condition is "else" looks for its IF partner. Any other non-empty
                  // condition looks for its ELSE partner.
                  toFind = AbstractPartObject.PartObjectType.IF;
                }
                else
                //else 
                {
                  toFind = AbstractPartObject.PartObjectType.ELSE;
                }
              }
              // A non-empty case script is checked after visibleIf, so it overrides the partner
              // type chosen there. Without either, toFind stays null.
              if (element instanceof Part && ((Part) element).getCase() != null
                  && !StringUtilities.isEmpty(((Part) element).getCase().getScript()))
              {
                String caseExpression = ((Part) element).getCase().getScript();
                if ("else".equalsIgnoreCase(caseExpression))
                {
                  toFind = AbstractPartObject.PartObjectType.CASE;
                }
                else
                {
                  toFind = AbstractPartObject.PartObjectType.SWITCH_ELSE;
                }
              }
              
              //a part with a condition was selected -->set visibility of related part in the reverse way
              List<AbstractPartObject> relatedPartObjects = part.findRelatedPartObjects(toFind, visibility);
              if (Utils.isNotEmpty(relatedPartObjects))
              {
                for (AbstractPartObject relatedPartObject : relatedPartObjects)
                {
                  // Related parts get the inverse forced state, and a reset stays a reset. For
                  // example, TRUE on the clicked part gives FALSE on its partner, and null gives
                  // null.
                  Boolean relatedVisible = (visibility == null) ? null : !visibility ? Boolean.TRUE
                      : Boolean.FALSE;
                  setPartVisibility(relatedPartObject, relatedVisible);
                }
              }
            }

            // Refresh the structure tree and select the corresponding element (otherwise the selection remains the same)
            mEditorStateFlags.setInternalEditorSelection(true);
            try
            {
              // The refresh runs as an internal editor selection, so it is not treated as a user
              // selection. The element is selected only after the flag is cleared, so that
              // selection propagates normally.
              refresh((Element) element);
            }
            finally
            {
              mEditorStateFlags.setInternalEditorSelection(false);
            }
            selectElement(element);
            forceTreeSelectionChange();
          }
        }
      }
    };
    mStructureTree.getTree().addMouseListener(mouseAdapter);

    // Dispose listener
    final Tree tree = mStructureTree.getTree();
    tree.addDisposeListener(e -> 
    {
      // Every listener added above is removed when the tree is disposed.
      mStructureTree.removeSelectionChangedListener(selectionChangedListener);
      mStructureTree.removeTreeListener(treeViewerListener);
      mStructureTree.removeDoubleClickListener(doubleClickListener);
      tree.removeFocusListener(focusListener);
      tree.removeListener(SWT.MeasureItem, measureListener);
      tree.removeMouseListener(mouseAdapter);
    });
  }

  /**
   * Span items are mapped to their parent spans. Several items of the same span highlight that
   * span only once. Nothing is sent to the controller when the list is empty.
   */
  protected void selectSpanItemsParents(List<AbstractObject> spanItemObjects, boolean resetHighlighting, boolean selectInEditor) {
    List<Element> elementsToHighlight = new ArrayList<>();
    for (AbstractObject object : spanItemObjects) {
      AbstractSpanItemObject spanItemObject = (AbstractSpanItemObject) object;
      Span span = spanItemObject.getSpan();
      if (!elementsToHighlight.contains(span)) {
        elementsToHighlight.add(span);
      }
    }
    if (!elementsToHighlight.isEmpty())
    {
      // This is an internal editor selection, so highlighting the spans does not feed back into
      // the tree selection.
      mEditorStateFlags.setInternalEditorSelection(true);
      try
      {
        ContentDesignerController controller = getController();
        controller.selectSpanItemParentElements(elementsToHighlight, resetHighlighting, selectInEditor);
      }
      finally
      {
        mEditorStateFlags.setInternalEditorSelection(false);
      }
    }
  }
  
  /**
   * Sets the forced visibility of a part
   * @param part part object
   * @param visibility new visibility: true -> force visible; false -> force hidden; null -> no forced visibility
   */
  private void setPartVisibility(AbstractPartObject part, Boolean visibility)
  {
    // Update test case
    TestCaseManager manager = getTestCaseManager();
    TestCase activeTestCase = manager.getActiveTestCase();
    if (activeTestCase != null) // There may be no test case selected
    {
      // Forced visibilities are kept in a separate map per design mode state, so a change affects
      // only the current mode.
      Map<AbstractPart, Boolean> map = activeTestCase.getForceVisibilityMap(mDesignModeEnabled);
      AbstractPart partElement = (AbstractPart)part.getElement();
      // Null removes the entry, so the part falls back to its normal visibility. The test case is
      // marked dirty in both cases.
      if (visibility == null)
        map.remove(partElement);
      else
        map.put(partElement, visibility); 
      // Without an active test case only the model object changes, and nothing is persisted.
      manager.setDirty(true);
    }
    
    // Update object
    part.setForceVisible(visibility);
  }
  
  /**
   * Refreshes the editor. This method is called after elements were inserted or removed. The element that should be
   * selected afterwards may be provided - if it is <code>null</code> the previous selection is restored. 
   * @param element {@link Element} to select after the refresh 
   */
  private void refresh(Element element)
  {
    if (mRootObject != null)
    {
      ContentDesignerController controller = getController();
      // The caret is only shown in filled empty regions if the editor control currently has the
      // focus.
      boolean showCaret = mContentDesignerEditor.getControl().equals(Display.getDefault().getFocusControl());
      // With a target element, the caret position is captured before instantiation. Otherwise it
      // is captured after reformatting (see below), so it refers to the reformatted document.
      boolean restoreCaret = element != null ? controller.storeCaretPositionInfo() : false;
      boolean storeTreeState = getDataViewProvider().storeTreeState();
      try
      {
        // Validation is bracketed so that endValidation runs even when instantiation or
        // reformatting throws.
        controller.beginValidation();
        try
        {
          // Instantiate and reformat
          AbstractElement dom = mRootObject.getElement();
          getContentDesigner().instantiate(dom);
          controller.fireInstantiationFinished();
          controller.reformatDocument();
          controller.fillEmptyRegions(dom, showCaret);
          
          // Store caret position if not already stored
          if (!restoreCaret && element == null)
            restoreCaret = controller.storeCaretPositionInfo();
          
          // Reload structure tree and data view 
          reloadStructureTree(element);
          changeDataViewCurrentInstance(true);
          
          // Update forced visibilities
          TestCaseManager manager = getTestCaseManager();
          TestCase testCase = manager.getActiveTestCase();
          // Reloading creates new model objects, so the forced visibilities of the active test
          // case are applied again.
          if (testCase != null)
            updateForceVisibility(mRootObject, testCase.getForceVisibilityMap(mDesignModeEnabled));
        }
        finally
        {
          controller.endValidation(); 
        }
      }
      finally
      {
        // Restore the stored caret position and data view tree state
        if (restoreCaret)
          controller.applyCaretPositionInfo();
        if (storeTreeState)
          getDataViewProvider().restoreTreeState();
      }
    }
  }
  
  /**
   * Informs content designer selection listeners. This method is called when the structure tree selection has been
   * modified.
   */
  protected void fireContentDesignerSelectionChanged()
  {
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).fireSelectionChanged();
  }

  /**
   * Informs content designer selection listeners about an inline field selection.
   */
  protected void fireContentDesignerInlineFieldSelection()
  {
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).fireInlineFieldSelection();
  }

  /**
   * Loads content into editor
   * @param element root element - may be <code>null</code>
   * @param root root object that contains the element - may be <code>null</code>
   * @param readOnly flag whether editor is read only
   */
  public void load(Element element, Root root, boolean readOnly)
  {
    mStructureTree.getTree().setRedraw((false));
    try
    {
      // The previous flag is kept so that a nested load does not clear a flag set by an outer
      // caller.
      boolean editorSelectionAlreadyIgnored = mEditorStateFlags.isIgnoreEditorSelection();
      mEditorStateFlags.setIgnoreEditorSelection(true);
      try
      {
        ContentDesignerController controller = getController();
        
        // Set read only flag
        controller.setReadOnly(readOnly);
        
        // The editor control is hidden when there is no document.
        mContentDesignerEditor.getControl().setVisible(root != null);
        if (root != null)
        {
          DocumentProvider documentProvider = new DefaultDocumentProvider(root);
          mContentDesignerEditor.setDocuments(documentProvider);
        }
        
        getPartElementTypes().clear();
        getFilePartRefMap().clear(); // Clear the map between part references and files on every load
        mUIContributionEditorContext.setCurrentFile(getCurrentTemplateFile());
        if (element != null)
        {
          // Build up models
          Element rootElement = element.getParent() == null ? element : element.getParent();
          mUIContributionEditorContext.setRoot(root);
          setRootObject(ObjectFactory.createModelObjectTree(rootElement, mUIContributionEditorContext.getRootModel(),
                  controller, getContentDesigner()));
          controller.setRootElement(rootElement);
          
          // Set tree elements
          List<AbstractObject> rootChildren = mRootObject.getChildren();
          AbstractObject input;
          // For a root or root part with children, the first child becomes the tree input, so the
          // root node itself is not shown. An empty root shows the root object.
          if (((element instanceof Root) || (element instanceof RootPart)) && (rootChildren.size() > 0))
            input = rootChildren.get(0);
          else
            input = mRootObject;
          Object oldInput = mStructureTree.getInput();
          mStructureTree.setInput(input);
          mStructureTree.expandToLevel(1);
          // The old model is disposed only after the viewer has switched to the new input.
          if (oldInput != null)
            ((AbstractElementObject)oldInput).dispose();
        }
        else
        {
          // With no element, the tree input becomes null and the selection provider loses its
          // root.
          setRootObject(null);
          mUIContributionEditorContext.setRoot(null);
          mStructureTree.setInput(mRootObject);
        }
        controller.showProperties(root != null);
      }
      finally
      {
        if (!editorSelectionAlreadyIgnored)
          mEditorStateFlags.setIgnoreEditorSelection(false);
      }
    }
    finally
    {
      // Redraw is re-enabled in finally so a failed load does not leave the tree frozen.
      mStructureTree.getTree().setRedraw(true);
    }
  }
  
  public IFile getCurrentFile()
  {
    return getContentDesigner().getCurrentFile();
  }
  
  public IFile getCurrentTemplateFile()
  {
    return getContentDesigner().getCurrentTemplateFile();
  }

  public Editor getSWTEditor()
  {
    return mContentDesignerEditor;
  }

  public void reloadStructureTree(Object selectedElement)
  {
    reloadStructureTree(selectedElement, true);
  }

  /**
   * Reloads the content designer structure tree.
   * @param selectedElement element of the structure tree that should be selected - may be <code>null</code>
   * @param preserveSelection flag whether selection in structure tree shall be preserved if possible
   */
  public void reloadStructureTree(Object selectedElement, boolean preserveSelection)
  {
    // Only do this if edit part has been initialized
    if (mRootObject != null)
    {
      Element element = mRootObject.getElement();
      
      // Partly re-create editor context (re-creates roots model)
      mUIContributionEditorContext.setCurrentFile(getCurrentTemplateFile());
      // Setting the root rebuilds the roots model, which needs the design mode. The context reads
      // the flag on each call and is popped in finally.
      ContextRegistry.getInstance().push(DesignModeContext.class, new DesignModeContext()
          {
            @Override
            public boolean isDesigModeEnabled()
            {
              return ContentDesignerPage.this.isDesignModeEnabled();
            }
          });
      try
      {
        // Mark the UI contribution selection as internal while the root is set
        mInternalUIContributionSelection = true;
        mUIContributionEditorContext.setRoot(element.getRoot());
      }
      finally
      {
        mInternalUIContributionSelection = false;
        ContextRegistry.getInstance().pop(DesignModeContext.class);
      }
      
      // Reload structure tree
      List toExpand = new ArrayList();
      if (selectedElement != null)
        toExpand.add(selectedElement);
      reloadStructureTree(toExpand, element, preserveSelection);
    }
  }

  /**
   * Reloads the content designer structure tree.
   * @param selectedElements List of elements that should be selected after the reload; empty if no selection has to
   *        be made
   * @param element element from which the model object tree is built
   * @param preserveSelection flag whether selection in structure tree shall be preserved if possible
   */
  private void reloadStructureTree(List selectedElements, Element element, boolean preserveSelection)
  {
    Tree tree = mStructureTree.getTree();
    
    // First collect elements with forced visibility
    Map<Element, Boolean> map = new HashMap<>();
    // Forced visibilities are read from the old model, keyed by element, before it is replaced.
    // They are then copied onto the new objects.
    StructureTreeUtils.getItemsWithForcedVisibility(mRootObject, map);
    
    RootModel rootModel = mUIContributionEditorContext.getRootModel();
    // Part reference to file entries are rebuilt while the model object tree is created.
    getFilePartRefMap().clear(); // Clear the map between part references and files on every tree reload
    AbstractElementObject newRootObject = ObjectFactory.createModelObjectTree(element, rootModel, getController(),
            getContentDesigner());
    setRootObject(newRootObject);
    StructureTreeUtils.setItemsWithForcedVisibility(mRootObject, map);
    tree.setRedraw(false); // stop redrawing (we don't need it while we reload the tree and adapt
                           // the selection)
    try
    {
      // Save old state (expanded elements and selection)
      List<StructureTreeUtils.StructureTreePath> expanded = StructureTreeUtils.getExpandedTreePaths(mStructureTree);
      List<StructureTreeUtils.StructureTreePath> selected = StructureTreeUtils.getSelectedTreePaths(mStructureTree);
      
      List<AbstractObject> rootChildren = mRootObject.getChildren();
      AbstractObject structureTreeInput;
      if (((element instanceof Root) || (element instanceof RootPart)) && (rootChildren.size() > 0))
        structureTreeInput = rootChildren.get(0);
      else
        structureTreeInput = mRootObject;
      Object oldInput = mStructureTree.getInput();
      // Returns the previous flag value, which is restored in finally so nested calls keep the
      // outer state.
      boolean setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
      try
      {
        mStructureTree.setInput(structureTreeInput);
        
        // The old input is disposed only if it is a different object from the new one, so a reused
        // input stays alive.
        if ((oldInput != null) && (oldInput != structureTreeInput))
          ((AbstractElementObject)oldInput).dispose();
        
        StructureTreeUtils.expandStructureTree(expanded, mStructureTree, selectedElements);
        StructureTreeUtils.selectInStructureTree(selected, mStructureTree, selectedElements, preserveSelection);
        // The property view is refreshed only when the input object changed.
        if ((oldInput != null) && (oldInput != structureTreeInput))
          refreshPropertyView();
      }
      finally
      {
        mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
      }
    }
    finally
    {
      tree.setRedraw(true);
    }
  }

  /**
   * Sets root element and updates all dependent objects
   * @param rootObject root object - may be <code>null</code>
   */
  private void setRootObject(AbstractElementObject rootObject)
  {
    mRootObject = rootObject;
    
    // Update selection provider
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    // Only a content designer selection provider tracks the root object. Other providers are left
    // untouched.
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).setRootObject(getRootObject());
  }
  
  /**
   * Selects the structural object of the tree that corresponds to a DOM element.
   * @param element DOM element
   */
  public void selectElement(Object element)
  {
    selectElement(element, true);
  }
  
  /**
   * Selects the structural object of the tree that corresponds to a DOM element.
   * @param element DOM element
   * @param internalSelection flag whether the tree selection is marked as internal while selecting
   */
  private void selectElement(Object element, boolean internalSelection)
  {
    // Requires a loaded model. An element without a tree object selects nothing.
    AbstractObject object = mRootObject.findByElement(element);
    if (object != null)
    {
      List<AbstractObject> selection = new ArrayList<>();
      selection.add(object);
      select(selection, internalSelection, false);
    }
  }
  
  /**
   * Select elements in structure tree.
   * @param selection selected {@link Element} objects or their generated ids
   * @param root root of structure tree
   * @param textSelection identifies selected text area, may be <code>null</code>
   */
  private void selectObjects(List selection, AbstractObject root, TextSelection textSelection)
  {
    if (root == null)
      return;
    List<AbstractObject> toSelect = new ArrayList<>();
    for (Object o : selection)
    {
      // Entries may be generated ids or elements. Anything else yields a null id.
      Long id = o instanceof Long ? (Long)o : (o instanceof AbstractElement ? ((AbstractElement)o).getGeneratedId(): null);
      AbstractObject obj = root.findByGeneratedId(id);
      if (obj != null) 
      {
        // In case of spans: if a specific text area is selected determine the span items
        // and select them individually
        if (obj instanceof SpanObject)
        {
          // Caret position
          if (textSelection == null)
          {
            TreePosition caretPosition = getController().getCaretPosition();
            AbstractSpanItemObject spanItem = getSpanItemObjectByTreePosition(caretPosition, (SpanObject)obj);
            if (spanItem != null)
              toSelect.add(spanItem);
            else
              toSelect.add(obj);
          }
          // Text or tag selection
          else
          {
            // Check if we have a selection of a tag
            TreePosition startPosition = textSelection.getStartPosition();
            TreePosition endPosition = textSelection.getEndPosition();
            Object element = obj.getElement();
            if (element instanceof Element)
            {
              TreePosition elementTreePosition = new TreePosition((Element)element);
              // Begin is at the begin of the element
              if (elementTreePosition.equalElement(startPosition))
              {
                // Complete tag is selected
                if (elementTreePosition.equalElement(endPosition))
                {
                  AbstractSpanItemObject spanItemObjectStart = getSpanItemObjectByTreePosition(startPosition, (SpanObject)obj);
                  AbstractSpanItemObject spanItemObjectEnd = getSpanItemObjectByTreePosition(endPosition, (SpanObject)obj);
                  if ((spanItemObjectEnd != null) && (spanItemObjectStart != null))
                  {
                    List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObjectStart, spanItemObjectEnd);
                    toSelect.addAll(spanItemObjects);
                  }
                  else
                  {
                    toSelect.add(obj);
                  }
                }
                // Select begin tag item
                else
                {
                  AbstractSpanItemObject spanItemObject = getSpanItemObjectByTreePosition(startPosition, (SpanObject)obj);
                  if (spanItemObject != null)
                  {
                    List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObject, true);
                    toSelect.addAll(spanItemObjects);
                  }
                  else
                  {
                    toSelect.add(obj);
                  }
                }
              }
              // End is at the end of the element
              else if (elementTreePosition.equalElement(endPosition))
              {
                AbstractSpanItemObject spanItemObject = getSpanItemObjectByTreePosition(endPosition, (SpanObject)obj);
                if (spanItemObject != null)
                {
                  List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObject, false);
                  toSelect.addAll(spanItemObjects);
                }
                else
                {
                  toSelect.add(obj);
                }
              }
              else
              {
                List<AbstractSpanItemObject> allSpanItemObjects = StructureTreeUtils.getAllSpanItemObjects((SpanObject)obj); 
                if (!Utils.isEmpty(allSpanItemObjects))
                  toSelect.addAll(allSpanItemObjects);
                else
                  toSelect.add(obj);
              }
            }
          }
        }
        // Select element as-is
        else
        {
          toSelect.add(obj);
        }
      }
    }
    // Collapses the tree before selecting and marks the selection as internal.
    select(toSelect, true);
  }

  private AbstractSpanItemObject getSpanItemObjectByTreePosition(TreePosition caretPosition, SpanObject spanObject)
  {
    Span span = (Span)spanObject.getElement();
    AbstractPartInstance instance = getController().getCurrentInstance();
    ExceptionCollector exceptionCollector = new ExceptionCollector();
    
    // Collect exceptions raised during evaluation; if any occur, no result is returned
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
    try
    {
      // Clamps the caret offset to the span length for the current instance. For example, offset
      // 12 in a span of length 10 is looked up as 10, so a stale caret past the end still maps to
      // a position.
      int offset = Math.min(caretPosition.getOffset(), span.length(instance));
      
      // Evaluating the length reports errors to the pushed collector instead of throwing. A span
      // that failed to evaluate yields no item, and callers fall back to selecting the whole span.
      if (exceptionCollector.hasExceptions())
        return null;
      
      Span.CharPosition charPosition = span.getCharPosition(offset, caretPosition.isInclusive(),
          instance, caretPosition.getSpanItemId());

      int itemIndex = charPosition.getItemIndex();
      SpanItem itemToSelect = (SpanItem)span.getItems().get(itemIndex);
      // A marker holds its own items, so the lookup descends one level to select the inner item.
      // If the inner item is null, the marker itself stays selected.
      if (itemToSelect instanceof Marker)
      {
        Marker marker = (Marker)itemToSelect;
        Marker.MarkerCharPosition markerCharPosition = marker.getCharPosition(
            charPosition.getItemOffset(), caretPosition.isInclusive(), instance,
            caretPosition.getSpanItemId());

        int markerItemIndex = markerCharPosition.getItemIndex();
        SpanItem markerItemToSelect = (SpanItem)marker.getItems().get(markerItemIndex);
        if (markerItemToSelect != null)
          itemToSelect = markerItemToSelect;
      }
      
      // Check whether an exception happened within last two method calls.
      // If so, we assume the outcome is unreliable - and not return a result.
      AbstractSpanItemObject spanItemObjectById = StructureTreeUtils.findSpanItemObjectById(spanObject, itemToSelect.getSpanItemId());
      // Errors from the character position lookups above are also only collected. Any error makes
      // the result unreliable, so null is returned.
      if (!exceptionCollector.hasExceptions())
        return spanItemObjectById;
    }
    finally
    {
      // Popped in finally so a failed lookup never leaves the collector registered for later
      // evaluations.
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
    
    return null;
  }

  /**
   * Selects objects in the structure tree.
   * @param toSelect list of {@link AbstractObject}s that shall be selected in the structure tree
   * @param editorSelection flag whether the structure tree is collapsed before selecting
   */
  public void select(List<AbstractObject> toSelect, boolean editorSelection)
  {
    select(toSelect, true, editorSelection);
  }

  /**
   * Selects objects in the structure tree.
   * @param toSelect list of {@link AbstractObject}s that shall be selected in the structure tree
   * @param internalSelection flag whether the tree selection is marked as internal while selecting
   * @param editorSelection flag whether the structure tree is collapsed before selecting
   */
  private void select(List<AbstractObject> toSelect, boolean internalSelection, boolean editorSelection)
  {
    mStructureTree.getTree().setRedraw(false); // speedup
    // The flag is captured and restored only for internal selections, so external ones never
    // change it.
    boolean setInternalTreeSelection = false;
    if (internalSelection)
      setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
    try
    {
      if (editorSelection)
      {
        // Collapse the tree while editor selections are ignored
        boolean setIgnoreEditorSelection = mEditorStateFlags.setIgnoreEditorSelection(true);
        try
        {
          // Collapsing a row that holds the selection or the cursor changes the selection, and GTK
          // posts that as a selection event which arrives after these flags are restored; so the
          // top-level items, which no collapse moves away from, are selected silently beforehand.
          mStructureTree.getTree().setSelection(mStructureTree.getTree().getItems());
          mStructureTree.collapseAll();
        }
        finally
        {
          mEditorStateFlags.setIgnoreEditorSelection(setIgnoreEditorSelection);
        }
      }
      
      setStructureTreeSelection(toSelect);
      // The viewer is refreshed after the selection is set.
      mStructureTree.refresh();
      
    }
    finally
    {
      mStructureTree.getTree().setRedraw(true);
      if (internalSelection)
        mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionAboutToExecute(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionAboutToExecute(List<AbstractObject> list, AbstractTreeAction action)
  {
    // Editor selections caused by the action count as internal. Both actionExecuted and
    // actionFailed reset the flag, so every execution must end in one of them.
    mEditorStateFlags.setInternalEditorSelection(true);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionExecuted(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionExecuted(List<AbstractObject> objects, AbstractTreeAction action)
  {
    mEditorStateFlags.setInternalEditorSelection(false);
    
    // If a move action or move out action has been executed select the affected object(s) in the structure tree.
    // After a move out action the content is also marked as modified.
    if (action instanceof TreeMoveAction || action instanceof TreeMoveOutAction)
      setStructureTreeSelection(objects);
    if (action instanceof TreeMoveOutAction)
    {
      PartRef partRef = ((TreeMoveOutAction)action).getPartRef();
      // The part is looked up by element in the current tree. A part without a tree object is
      // passed as null.
      if (partRef != null)
        mParentEditor.contentModified(mRootObject.getElement().getRoot(),
                (AbstractElementObject)mRootObject.findByElement(partRef.getPart()));
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionFailed(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionFailed(List<AbstractObject> list, AbstractTreeAction action)
  {
    mEditorStateFlags.setInternalEditorSelection(false);
  }
  
  /**
   * Adds an action handler to the provided handler list
   * @param handler action handler to register
   * @param handlers handler list
   */
  private void registerHandler(ActionHandler handler, List<ActionHandler> handlers)
  {
    handlers.add(handler);
  }
  
  /**
   * Removes an action handler from the provided handler list
   * @param handler action handler to unregister
   * @param handlers active handler list
   */
  private void unregisterHandler(ActionHandler handler, List<ActionHandler> handlers)
  {
    // Disposes the handler, then its action if disposable, and only then drops it from the list.
    handler.dispose();
    IAction action = handler.getAction();
    if (action instanceof IDisposable)
      ((IDisposable)action).dispose();
    handlers.remove(handler);
  }
  
  /**
   * Removes all registered action handlers from the provided handler list
   * @param handlers list of action handlers
   */
  private void unregisterHandlers(List<ActionHandler> handlers)
  {
    // Iterates over a copy because unregisterHandler removes entries. Iterating the list itself
    // would throw ConcurrentModificationException.
    for (ActionHandler handler : handlers.toArray(new ActionHandler[handlers.size()]))
       unregisterHandler(handler, handlers);
  }

  /**
   * Activates the registered handlers if none are active yet
   */
  protected void activateHandlers(List<ActionHandler> handlers, List<IHandlerActivation> activations)
  {
    IHandlerService handlerService = (IHandlerService)mParentEditor.getSite().getService(IHandlerService.class);
    // Activates only when the list is empty, so repeated calls do not activate the handlers twice.
    if (activations.isEmpty())
    {
      for (ActionHandler handler : handlers)
      {
        IHandlerActivation activation =
            handlerService.activateHandler(handler.getAction().getActionDefinitionId(), handler);
        // An activation already in the list is not added again.
        if (!activations.contains(activation))
          activations.add(activation);
      }
    }
  }

  /**
   * Deactivates the registered handlers
   */
  protected void deactivateHandlers(List<IHandlerActivation> activations)
  {
    IHandlerService handlerService = (IHandlerService)mParentEditor.getSite().getService(IHandlerService.class);
    for (IHandlerActivation handlerActivation : activations)
      handlerService.deactivateHandler(handlerActivation);
    // Cleared so that the next activateHandlers call activates the handlers again.
    activations.clear();
  }

  @Override
  public void dispose() {
    // remove the listener for locking state changes first
    ContentDesignerController controller = getController();
    if (controller != null) {
      controller.removeLockStateListener(this);
    }

    // deactivate actions
    deactivate();

    // deactivate designer support for the current page
    ContentDesignerPlugin.getDefault().getDesignerSupport().deactivateDesigner(this);
    ContentDesignerPlugin.getDefault().getDesignerSupport().setDesignModeEnabled(this, false);

    // dispose site selection provider
    if (mSiteSelectionProviderRegistration != null) {
      mSiteSelectionProviderRegistration.removeHandler();
      // Cleared so that a later call cannot remove the handler a second time.
      mSiteSelectionProviderRegistration = null;
    }

    // dispose tree actions
    disposeTreeActions();

    // dispose editor actions
    disposeEditorActions();

    // dispose global actions
    disposeGlobalActions();

    deactivateContext(ContextType.EDITOR);
    deactivateContext(ContextType.TREE);
    deactivateContext(ContextType.GLOBAL);

    // dispose model
    if (mRootObject != null) {
      mRootObject.dispose();
    }

    // dispose generic context
    disposeEditorContexts(true);

    if (controller != null) {
      disposeDefaultStyleCollectionInfoMap();
      controller.setValidationManager(null);
      controller.setContentDesigner(null);
    }

    // unregister exception handler
    if (mContentDesignerEditor != null) {
      mContentDesignerEditor.getContentRenderer().setExceptionHandler(null);
      mContentDesignerEditor = null;
    }

    if (mUIContributionEditorInput != null) {
      mUIContributionEditorInput.dispose();
      mUIContributionEditorInput = null;
    }

    if (mUIContributionEditorGuide != null) {
      mUIContributionEditorGuide.dispose();
      mUIContributionEditorGuide = null;
    }

    if (mDropDownMenu != null) {
      mDropDownMenu.dispose();
    }

    // The nested UI contribution editors are disposed before the composite itself.
    super.dispose();

    mContentDesignerEditor = null;
    mDataViewProvider = null;
    mActivePagePanel = null;
    mParentEditor = null;
  }

  private void disposeDefaultStyleCollectionInfoMap() {
    getController().disposeDefaultStyleCollectionInfoMap();
  }

  private void disposeEditorActions() {
    unregisterHandlers(mEditorHandlers);
  }

  private void disposeTreeActions() {
    // Iterates a snapshot array so that changes to mTreeHandlers made while unregistering do not
    // disturb the loop.
    for (ActionHandler handler : mTreeHandlers.toArray(new ActionHandler[0])) {
      mTreeDeleteAction.removeActionListener(this);
      unregisterHandler(handler, mTreeHandlers);
    }
  }

  private void disposeGlobalActions() {
    mRefreshAction.setEditor(null);
    unregisterHandlers(mGlobalHandlers);
  }

  /**
   * The context is activated before its handlers, and the global actions are updated last so their
   * state matches the active handlers.
   */
  public void activate() {
    activateContext(ContextType.GLOBAL);
    activateHandlers(mGlobalHandlers, mGlobalHandlerActivations);
    updateGlobalActions();
  }

  /**
   * Hides the find/replace dialog. A failure is ignored so that the global handlers and context
   * are still deactivated.
   */
  public void deactivate() {
    try {
      getController().performAction(ActionCode.SHOW_FIND_REPLACE_DIALOG, Boolean.FALSE);
    } catch (OperationFailedException e) {
    }
    deactivateHandlers(mGlobalHandlerActivations);
    deactivateContext(ContextType.GLOBAL);
  }

  protected void createEditorPopupMenu() {
    Control control = mContentDesignerEditor.getControl();

    // create popup menu and its context
    final MenuManager popupMenu = new MenuManager("#PopUp");
    final ContextMenuManager contextMenuManager = new ContextMenuManager(getUI()
        .getDocumentEditorUI().getContextMenu(), control, popupMenu, getController()
        .getKeyboardHandler());
    Menu menu = popupMenu.createContextMenu(control);

    control.setMenu(menu);
    control.addDisposeListener((e) -> {
      popupMenu.dispose();
    });
    menu.addMenuListener(contextMenuManager);

    control.addMenuDetectListener(new MenuDetectListener() {
      // The insert menu is rebuilt each time the menu is requested. Only the first item is checked
      // because the insert menu is always placed at index 0. The old manager is disposed after
      // removal so repeated openings do not leak menu managers.
      public void menuDetected(MenuDetectEvent e) {
        IContributionItem[] items = popupMenu.getItems();
        if (items.length > 0) {
          if (items[0].getId().equals(
              "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            IContributionItem contributionItem = popupMenu.remove(items[0]);
            if (contributionItem != null) {
              contributionItem.dispose();
            }
          }
        }
        MenuManager insertMenu = createInsertEditorMenu();
        popupMenu.insert(0, insertMenu);
      }
    });

    popupMenu.add(createLogicMenu(false));
    popupMenu.add(mConstituteSpanAction);
    popupMenu.add(new Separator());

    // Entries built by the context menu manager end up between the logic and span entries above
    // and the edit actions below. Moving this call changes their position in the menu.
    contextMenuManager.buildMenu();

    // add edit actions
    popupMenu.add(new Separator());
    popupMenu.add(mUndoAction);
    popupMenu.add(mRedoAction);
    popupMenu.add(new Separator());
    popupMenu.add(mEditorCutAction);
    popupMenu.add(mEditorCopyAction);
    popupMenu.add(mEditorPasteAction);
    popupMenu.add(mEditorPasteTextAction);
    popupMenu.add(new Separator());
    popupMenu.add(mEditorDeleteAction);
    popupMenu.add(mEditorSelectAllAction);

    // unregister the context menu manager from the controller when the control is disposed
    HandlerRegistration handlerRegistration =
        getController().addControllerEventListener(contextMenuManager);
    control.addDisposeListener((e) -> {
      handlerRegistration.removeHandler();
    });
  }

  protected void createTreePopupMenu() {
    Control control = mStructureTree.getControl();

    // create popup menu and its context
    final MenuManager popupMenu = new MenuManager("#PopUp");

    // tree handling
    popupMenu.add(createLogicMenu(true));
    popupMenu.add(new Separator());
    popupMenu.add(mTreeActivateInEditorAction);
    popupMenu.add(mTreeActivateInSourceCodeAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeMoveUpAction);
    popupMenu.add(mTreeMoveDownAction);
    popupMenu.add(mTreeMoveOutAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeExtractModelAction);
    popupMenu.add(mTreeExtractOutputSettingsAction);
    popupMenu.add(mTranslationReviewAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeCopyAction);
    popupMenu.add(mTreeCutAction);
    popupMenu.add(mTreePasteAction);
    popupMenu.add(mTreeDeleteAction);

    popupMenu.addMenuListener(new IMenuListener() {

      IPropertyChangeListener mInsertLogicActionPropertyListener;

      {
        mInsertLogicActionPropertyListener = createInsertLogicActionPropertyListener();
      }

      public void menuAboutToShow(IMenuManager manager) {
        // Invoked with a null event before each showing so the insert logic actions are updated
        // for the current tree selection.
        mInsertLogicActionPropertyListener.propertyChange(null);

        IContributionItem[] items = popupMenu.getItems();
        List<String> menuIdentifiers =
            Arrays.asList(new String[] {
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu",
                "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu",
                "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu",
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu", "deriveColumns" });

        // remove existing insert logic and column actions from menu. We don't know which and how
        // many existing actions exists in the menu and also we don't know the correct position in
        // the menu
        for (int i = 0; i < 4; i++) {
          if (items.length > i) {
            if (menuIdentifiers.contains(items[i].getId())) {
              IContributionItem contributionItem = popupMenu.remove(items[i]);
              if (contributionItem != null) {
                contributionItem.dispose();
              }
            }
          }
        }

        // calculate the first position for the logic actions in the popup menu
        int insertIndex = 0;

        boolean canInsertIntoMenu =
            canInsertMenu("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
        boolean canInsertOnIndexMenu =
            canInsertMenu("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu");
        if (canInsertIntoMenu || canInsertOnIndexMenu) {
          AbstractObject selected = getMenuTreeSelection();

          if (canInsertIntoMenu) {
            MenuManager insertIntoMenu =
                createInsertMenu(selected, "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
            popupMenu.insert(insertIndex, insertIntoMenu);
            insertIndex++;
          }

          if (canInsertOnIndexMenu) {
            MenuManager insertBeforeMenu =
                createInsertMenu(selected, "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu");
            MenuManager insertAfterMenu =
                createInsertMenu(selected, "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu");
            popupMenu.insert(insertIndex, insertBeforeMenu);
            popupMenu.insert(insertIndex + 1, insertAfterMenu);
            insertIndex = insertIndex + 2;
          }
        }

        IContributionItem item = createColumnActions();
        if (item != null) {
          popupMenu.insert(insertIndex, item);
        }

        // Switch container
        int switchContainerMenuIndex = popupMenu.indexOf(mTreeExtractModelAction.getId()) - 1;
        if (popupMenu.getItems().length > switchContainerMenuIndex) {
          String id = popupMenu.getItems()[switchContainerMenuIndex].getId();

          if ("de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu".equals(id)) {
            IContributionItem contributionItem =
                popupMenu
                    .remove("de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu");
            if (contributionItem != null) {
              contributionItem.dispose();
            }
          }
        }

        MenuManager switchContainerMenu = createSwitchContainerMenu();
        if (switchContainerMenu != null) {
          popupMenu.insertBefore(mTreeExtractModelAction.getId(), switchContainerMenu);
        }

        // Resolve model
        popupMenu.remove(mTreeResolveModelAction.getId());
        if (mTreeResolveModelAction.isEnabled()) {
          popupMenu
              .insertAfter(mTreeExtractModelAction.getId(), mTreeResolveModelAction);
        }

        // Review
        popupMenu.remove(mTranslationReviewAction.getId());
        if (mTranslationReviewAction.isEnabled()) {
          popupMenu.insertAfter(mTreeExtractOutputSettingsAction.getId(),
              mTranslationReviewAction);
        }
      }
    });

    Menu menu = popupMenu.createContextMenu(control);

    control.setMenu(menu);
    control.addDisposeListener((e) -> {
      popupMenu.dispose();
    });
  }

  public IAction getAction(String actionID) {
    // Editor actions are wrapped lazily and cached, so later calls with the same id return the
    // same adapter. For example, "ActionCode.UNDO" is looked up as ActionCode UNDO. An unknown
    // name after the prefix makes ActionCode.valueOf throw IllegalArgumentException. An editor
    // action that the editor's UI does not hold yet (such as the View menu's zoom actions) is
    // created and registered for the controller's action handler, as createEditorAction does.
    // One that the editor's UI gives a list of values (the zoom levels) is a list, so the adapter
    // offers them and performs the chosen one.
    AbstractAction result = mGlobalActions.get(actionID);
    if (result == null) {
      if (actionID.startsWith("ActionCode.")) {
        ActionCode code = ActionCode.valueOf(actionID.substring("ActionCode.".length()));
        de.dorrevia.mtext.tonic.module.Action action =
            mUI.getDocumentEditorUI().getAction(code, de.dorrevia.mtext.tonic.module.Action.ANY_PARAMETER);
        if (action == null && getController() != null) {
          action = new de.dorrevia.mtext.tonic.module.Action(getController().getActionHandler(), code);
          mUI.getDocumentEditorUI().registerAction(action, mUI.getDocumentEditorUI().getI18n());
          if (action.getProperty(de.dorrevia.mtext.tonic.module.Action.VALUES) != null)
            action.setRole(de.dorrevia.mtext.tonic.module.AbstractAction.Role.LIST);
        }
        if (action != null) {
          result = new EditorActionAdapter(getShell(), action);
          mGlobalActions.put(actionID, result);
        }
      }
    }
    return result;
  }

  public ContentDesignerController getController() {
    return (ContentDesignerController) mContentDesignerEditor.getController();
  }

  public void toggleStructureTree() {
    // Redraw is switched off so that the hide/show and the relayout appear as one change. The
    // finally block turns it back on even if the layout throws.
    mContentDesignerSashForm.setRedraw(false);
    try {
      mTreeParent.setVisible(!mTreeParent.isVisible());
      mContentDesignerSashForm.layout(true, true);
      // The stored value is read back from the control after toggling, so it records the actual
      // new state.
      mPreferenceStore.setValue("STRUCTURE_TREE_SECTION_VISIBILITY",
          mTreeParent.isVisible());
    } finally {
      mContentDesignerSashForm.setRedraw(true);
    }
  }

  public void toggleRulers() {
    ContentDesignerEditorContentRenderer contentRenderer =
        ((ContentDesignerEditor) getSWTEditor()).getContentRenderer();
    contentRenderer.setRulersVisible(!contentRenderer.isRulersVisible());

    // The state is stored after toggling, so the preference matches what is now shown.
    mPreferenceStore.setValue("RULERS_VISIBILITY",
        contentRenderer.isRulersVisible());
  }

  public void toggleUIContribution() {
    mUIContributionContentSashForm.setRedraw(false);
    try {
      mUIContributionControl.setVisible(!mUIContributionControl.isVisible());
      // Unlike the structure tree toggle, this layout does not go through all descendants.
      mUIContributionContentSashForm.layout(true, false);
      mPreferenceStore.setValue("UI_CONTRIBUTION_SECTION_VISIBILITY",
          mUIContributionControl.isVisible());
    } finally {
      mUIContributionContentSashForm.setRedraw(true);
    }
  }

  public List<IReferenceObject> getReferencedModels() {
    // Always returns a new list, empty when there is no root object. Callers may modify it.
    List<IReferenceObject> result = new ArrayList<>();

    if (mRootObject != null) {
      List<IReferenceObject> referencedChildren = mRootObject.getReferencedChildren();
      result.addAll(referencedChildren);
    }

    return result;
  }

  public void dirtyPropertyChanged() {
    // The tree is not refreshed while an operation is in progress, so it is not rebuilt in the
    // middle of a change.
    if (!mEditorStateFlags.isOperationInProgress() && !mStructureTree.getTree().isDisposed()) {
      CommonPlugin.syncExec(new Runnable() {
        @Override
        public void run() {
          mStructureTree.refresh();
        }
      });
    }
  }

  protected boolean isInsertOperation(Operation operation) {
    // Comment changes, builder operations and inserted logic are treated like inserts.
    if (OperationUtils.isOperationType(operation, "Element.Insert")
        || OperationUtils.isOperationType(operation, "Span.Insert")
        || operation instanceof BuilderOperation
        || operation instanceof AbstractElement.SetCommentOperation
        || operation instanceof InsertLogicOperation) {
      return true;
    }
    return false;
  }

  protected boolean isDeleteOperation(Operation operation) {
    if (OperationUtils.isOperationType(operation, "Element.Delete")) {
      return true;
    }
    return false;
  }

  protected boolean isModifyPartOperation(Operation operation) {
    // Changes to a part's for-each, alias or visibility condition.
    if (OperationUtils.isOperationType(operation, "AbstractPart.ForEach")
        || OperationUtils.isOperationType(operation, "AbstractPart.ForEachAlias")
        || OperationUtils.isOperationType(operation, "AbstractPart.VisibleIf")) {
      return true;
    }
    return false;
  }

  protected boolean isExtractModelOperation(Operation operation) {
    if (OperationUtils.isOperationType(operation, "ExtractModelOperation.Name")) {
      return true;
    }
    return false;
  }

  protected boolean isInsertLogicOperation(Operation operation) {
    // Wrapping elements in a part is counted together with inserting logic.
    if (OperationUtils.isOperationType(operation, "WrapElementsWPartOperation.Name")
        || OperationUtils.isOperationType(operation, "InsertLogicOperation.Name")) {
      return true;
    }
    return false;
  }

	protected boolean isSwitchContainerOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "SwitchContainerOperation.Name");
	}

	/**
	 * Union of extract-model, element, parameter and insert operations.
	 */
	protected boolean isReselectElementAfterFinishOperation(Operation operation) {
		return isExtractModelOperation(operation) || isElementOperation(operation)
				|| isParamOperation(operation) || isInsertOperation(operation);
	}

	/**
	 * Unwraps to the base operation, so wrapped operations are matched too.
	 * isChangePropertyOperation below does not unwrap.
	 */
	protected boolean isSetTargetPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof Target.SetTargetPropertyOperation;
	}

	protected boolean isChangePropertyOperation(Operation operation) {
		return operation instanceof PropertyOperation;
	}

	protected boolean isChangeSelectorChildDefaultProperty(Operation operation) {
		return OperationUtils.isOperationType(operation, "PartSelectorChild.SelectorDefault");
	}

	protected boolean isChangeSelectorConstraintProperty(Operation operation) {
		return OperationUtils.isOperationType(operation, "PartSelector.Constraint");
	}

	public InstantiateListener createInstantiateListener() {
		return new InstantiateListener() {

			// Lookup order: the active test case's force map for the current mode, then the root
			// object's forced value, then the part object's own visibility. A null result means no
			// override is known, including when no root object is set.
			public Boolean getForceVisible(AbstractPart part) {
				TestCase testCase = getTestCaseManager().getActiveTestCase();
				if (testCase != null) {
					// The test case is initialized for this part before its map is read.
					getTestCaseManager().initForceVisibility(part);
					Boolean mapResult = testCase.getForceVisibilityMap(isDesigModeEnabled())
							.get(part);
					if (mapResult != null) {
						return mapResult;
					}
				}

				if (mRootObject == null) {
					return null;
				}

				// Without an explicit setting from the test case, the force setting
				// provided by the model is used.
				RootObject root = mRootObject.getRoot();
				if (root != null) {
					return root.getForcedVisible(part);
				}
				AbstractObject partObject = mRootObject.findByElement(part);
				if (partObject instanceof AbstractPartObject) {
					return ((AbstractPartObject) partObject).isVisible();
				}
				return null;
			}

			public boolean isDesigModeEnabled() {
				return mDesignModeEnabled;
			}
		};
	}

	public DataViewProvider getDataViewProvider() {
		return mDataViewProvider;
	}

	public StyleViewManager getStyleViewManager() {
		return mStyleViewManager;
	}

	/**
	 * Runs the operation with two contexts pushed: an exception handler and a design-mode context
	 * built from createInstantiateListener(). They are popped in reverse order in nested finally
	 * blocks, so each pop runs even if executeOperation or the inner pop throws.
	 */
	public void executeOperation(final Operation operation) {
		ContextRegistry.getInstance().push(ContextExceptionHandler.class,
				new ContextExceptionHandler() {

					// Data, serialization and resource loading errors are swallowed so the
					// operation continues. Any other exception is rethrown wrapped in an unchecked
					// RuntimeException.
					@Override
					public void handleUncategorizedException(Exception e) {
						// Data, serialization and resource loading errors are ignored here.
						if (!(e instanceof DataException) && !(e instanceof SerializationException)
								&& !(e instanceof ResourceLoaderException)) {
							throw new RuntimeException(e);
						}
					}
				});
		try {
			ContextRegistry.getInstance().push(DesignModeContext.class, createInstantiateListener());
			try {
				ContentDesignerController controller = getController();
				controller.executeOperation(operation);
			} finally {
				ContextRegistry.getInstance().pop(DesignModeContext.class);
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	public TestCaseManager getTestCaseManager() {
		return getContentDesigner().getTestCaseManager();
	}

	public void changeTestCase(final TestCase testCase, final boolean returnInstance,
			final boolean setDirty) {
		// The caret position is saved before the test case is switched and restored afterwards.
		// The data view's current instance is cleared before the manager switches test cases.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			public void run() {
				if (mRootObject != null) {
					boolean caretPositionStored = getController().storeCaretPositionInfo();

					TestCaseManager manager = getTestCaseManager();
					AbstractElement element = mRootObject.getElement();
					Root root = element.getRoot();
					mDataViewProvider.changeCurrentInstance(null);
					manager.changeTestCase(root, testCase, returnInstance);

					afterChangeTestCase(testCase, setDirty, manager, root);

					if (caretPositionStored) {
						// The caret is restored with CaretFocusContext pushed, and the pop sits in
						// finally so the context never leaks.
						ContextRegistry.getInstance().push(CaretFocusContext.class,
								CaretFocusContext.INSTANCE);
						try {
							getController().applyCaretPositionInfo();
						}
						finally {
							ContextRegistry.getInstance().pop(CaretFocusContext.class);
						}
						// The data view's current instance is only resynced when no data operation
						// is in progress. mEditorStateFlags is only dereferenced on this path.
						if (!mEditorStateFlags.isDataOperationInProgress()) {
							changeDataViewCurrentInstance(false);
						}
					}
					else {
						// Without a stored caret position, the selection is reset instead.
						editorSelectionChanged(null);
					}
				}
			}

		});
	}

	/**
	 * Steps run in this order: mark dirty, push force visibility into the model objects, swap
	 * embedded objects, rebuild the attachment handler and clear the formatter caches. Only then
	 * does refreshAndRevalidate run. A null test case skips the force-visibility update but still
	 * clears embedded objects through setEmbeddedObjects(null).
	 */
	private void afterChangeTestCase(final TestCase testCase, final boolean setDirty,
			TestCaseManager manager, Root root) {
		if (setDirty) {
			manager.setDirty(true);
		}
		if (testCase != null)  {
			if (mRootObject != null) {
				updateForceVisibility(mRootObject, testCase.getForceVisibilityMap(mDesignModeEnabled));
			}
		}

		getContentDesigner().setEmbeddedObjects(testCase);

		updateDocumentAttachmentHandlerContext();
		cleanResourceCaches();

		refreshAndRevalidate(root);
	}

	/**
	 * Only acts when the resource provider is a ResourceProviderDecorator wrapping an
	 * EmbeddedObjectsResourceProvider. Otherwise the previously registered handler stays in the
	 * context registry.
	 */
	private void updateDocumentAttachmentHandlerContext() {
		IResourceProvider resourceProvider = getContentDesigner().getResourceProvider();
		if (resourceProvider instanceof ResourceProviderDecorator && ((ResourceProviderDecorator)resourceProvider).getDecorated() instanceof EmbeddedObjectsResourceProvider) {
			EmbeddedObjects embeddedObjects = ((EmbeddedObjectsResourceProvider) ((ResourceProviderDecorator)resourceProvider).getDecorated()).getEmbeddedObjects();
			mDocumentAttachmentHandler = new DocumentAttachmentHandlerJVM(embeddedObjects);
			ContextRegistry.getInstance().remove(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
			ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		}
	}

	/**
	 * The data view tree state is restored in finally, so it comes back even if the refresh
	 * throws. It is only restored when storing it succeeded.
	 */
	public void contentUpdated() {
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			public void run() {
				if (mRootObject != null) {
					boolean storeTreeState = getDataViewProvider().storeTreeState();
					try {
						TestCaseManager manager = getTestCaseManager();
						TestCase testCase = manager.getActiveTestCase();
						AbstractElement element = mRootObject.getElement();
						manager.contentUpdated(element.getRoot());

						getContentDesigner().setEmbeddedObjects(testCase);
						updateDocumentAttachmentHandlerContext();
						cleanResourceCaches();

						refresh(null);
					}
					finally {
						if (storeTreeState) {
							getDataViewProvider().restoreTreeState();
						}
					}
				}
			}

		});
	}

	/**
	 * Depth-first walk: descendants are updated before the part itself. Recursion continues only
	 * through AbstractElementObject children.
	 */
	private void updateForceVisibility(AbstractElementObject rootObject,
			Map<AbstractPart, Boolean> map) {
		for (AbstractObject object : rootObject.getChildren()) {
			if (object instanceof AbstractElementObject) {
				updateForceVisibility((AbstractElementObject) object, map);
				if (object instanceof AbstractPartObject) {
					AbstractPartObject target = (AbstractPartObject) object;
					changeForceVisibility(target, map);
				}
			}
		}
	}

	/**
	 * A map entry sets the override. Without an entry, an existing override is cleared, and
	 * setForceVisible is skipped when none is set.
	 */
	private void changeForceVisibility(AbstractPartObject target, Map<AbstractPart, Boolean> map) {
		Boolean visible = map.get(target.getElement());
		if (visible != null) {
			target.setForceVisible(visible);
		}
		else if (target.isVisible() != null) {
			target.setForceVisible(null);
		}
	}

	/**
	 * Returns "" when the instance has no output settings reference, or when its model object is
	 * not an OutputSettingsRefObject.
	 */
	private String getOutputSettingsResourceName(OutputSettingsInstance currentInstance) {
		OutputSettingsRef osReference = currentInstance.getOutputSettingsRef();
		if (osReference != null) {
			AbstractObject osRefObj = mRootObject.findByElement(osReference);
			if (osRefObj != null && osRefObj instanceof OutputSettingsRefObject) {
				return ((OutputSettingsRefObject)osRefObj).getReferencedFileNameWithExtension();
			}
		}
		return "";
	}

	/**
	 * Output settings instances are resolved first. For other instances the referenced document's
	 * name wins, with the current template file as fallback. Returns "" for a null instance, a
	 * null part, or no root object.
	 */
	public String getCurrentResourceName(DataInstance currentInstance) {
		if (currentInstance instanceof OutputSettingsInstance) {
			return getOutputSettingsResourceName((OutputSettingsInstance) currentInstance);
		}

		if (currentInstance != null && currentInstance.getPart() != null && mRootObject != null) {
			AbstractPart part = currentInstance.getPart();
			AbstractObject obj = mRootObject.findByElement(part);
			IReferenceObject referencedRoot = obj == null ? null : obj.getReferencedRoot();
			if (referencedRoot != null) {
				DocumentName referencedDocumentName = referencedRoot.getReferencedDocumentName();
				if (referencedDocumentName != null) {
					return referencedDocumentName.getName();
				}
			}
			return getCurrentTemplateFile().getName();
		}

		return "";
	}

	/**
	 * For parameters, obj must be non-null. The result is the referenced root element if there is
	 * one, else the part's own element. Otherwise the nearest PartObject, starting at the part
	 * itself, is used, with the instance root's root part as fallback. Returns null when the
	 * instance, its part or the root object is missing.
	 */
	public Part getDataDefParent(DataInstance currentInstance, boolean isParam) {
		if (currentInstance != null && currentInstance.getPart() != null && mRootObject != null) {
			AbstractPart part = currentInstance.getPart();
			AbstractObject obj = mRootObject.findByElement(part);
			if (isParam) {
				IReferenceObject referencedRoot = obj.getReferencedRoot();
				if (referencedRoot != null) {
					return referencedRoot.getReferencedRootElement();
				}
				return (Part)obj.getElement();
			}
			else {
				while (obj != null) {
					if (obj instanceof PartObject) {
						return ((PartObject) obj).getElement();
					}
					obj = obj.getParent();
				}
				return currentInstance.getRoot().getRootPart();
			}
		}
		return null;
	}

	public ResourceLoaderContext getResourceLoaderContext() {
		return getContentDesigner().getResourceLoaderContext();
	}

	public TreePosition getCaretPosition() {
		return getController().getCaretPosition();
	}

	/**
	 * The input editor is searched first, then the guide editor. Returns null if neither holds the
	 * element.
	 */
	public de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart findUIContributionEditPart(BasicModel element) {
		de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart part = null;
		part = mUIContributionEditorInput.findByElement(element);
		if (part == null) {
			part = mUIContributionEditorGuide.findByElement(element);
		}
		return part;
	}

	/**
	 * Index 0 and 1 are the first and second child of each sash form, so both forms must hold at
	 * least two weighted children.
	 */
	public void storeSashesWeights() {
		mPreferenceStore.setValue(
				"STRUCTURE_TREE_SECTION_WEIGHT", mContentDesignerSashForm.getWeights()[0]);
		mPreferenceStore.setValue(
				"UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT", mContentDesignerSashForm.getWeights()[1]);
		mPreferenceStore.setValue(
				"UI_CONTRIBUTION_SECTION_WEIGHT", mUIContributionContentSashForm.getWeights()[0]);
		mPreferenceStore.setValue(
				"CONTENT_SECTION_WEIGHT", mUIContributionContentSashForm.getWeights()[1]);
	}

	/**
	 * A ComplexOperation decides for itself. A style view operation is judged by the style
	 * operation it wraps. Any other operation counts only if it implements
	 * AffectingTemporaryRegionsOperation.
	 */
	public boolean needRecreateTemporaryRegions(Operation operation) {
		if (operation instanceof ComplexOperation) {
			return ((ComplexOperation) operation).needRecteateTemporaryRegions();
		}
		else if (isStyleViewStyleOperation(operation)) {
			StyleViewManager.StyleViewStyleOperation styleViewOperation = (StyleViewManager.StyleViewStyleOperation) operation;
			AbstractStyleOperation abstractStyleOperation = styleViewOperation.getOperation();
			return isAffectingTemporaryRegions(abstractStyleOperation);
		}
		else {
			return isAffectingTemporaryRegions(operation);
		}
	}

	private boolean isAffectingTemporaryRegions(Operation operation) {
		if (operation instanceof AffectingTemporaryRegionsOperation) {
			return ((AffectingTemporaryRegionsOperation) operation).isAffectingTemporaryRegions();
		} else {
			return false;
		}
	}

	/**
	 * True only for insert operations whose element is a section or a container.
	 */
	public static boolean isInsertSectionContainer(Operation operation) {
		if (operation instanceof AbstractElement.InsertOperation) {
			AbstractElement element = ((AbstractElement.InsertOperation) operation).getElement();
			if ((Object) element instanceof SectionElement || element instanceof ContainerElement) {
				return true;
			}
		}
		return false;
	}

	void cleanResourceCaches() {
		FormatterFactory formatterFactory = getController().getFormatterFactory();
		formatterFactory.getAttachmentService().cleanup();
		formatterFactory.getImageService().cleanup();
	}

	/**
	 * The field is set first; listeners from createInstantiateListener read it at call time, not
	 * when created. The new mode is also persisted to the preference store.
	 */
	public void setDesignModeEnabled(boolean designModeEnabled) {
		mDesignModeEnabled = designModeEnabled;

		ContentDesignerPlugin.getDefault().getDesignerSupport().setDesignModeEnabled(this,
				designModeEnabled);

		mPreferenceStore.setValue("DESIGN_MODE_SECTION_VISIBILITY",
				mDesignModeEnabled);

		if (mRootObject != null) {
			AbstractElement element = mRootObject.getElement();
			refreshAndRevalidate(element.getRoot());
		}

		updatePageHyperlinkVisibility();
	}

	public boolean isDesignModeEnabled() {
		return mDesignModeEnabled;
	}

	/**
	 * Returns null when no page type is stored for that page number; the int is boxed to match the
	 * map's Integer keys.
	 */
	public PageType getForcedPageType(int pageNumber) {
		return mPageTypes.get(pageNumber);
	}

	public UIContributionEditor getUIContributionEditorInput() {
		return mUIContributionEditorInput;
	}

	public UIContributionEditor getUIContributionEditorGuide() {
		return mUIContributionEditorGuide;
	}

	public void showDataInsertionDialog() {
		if (mInformationControlManager != null) {
			mInformationControlManager.showInformation();
		}
	}

	/**
	 * Null when no root object is set.
	 */
	public Root getRoot() {
		if (mRootObject == null) {
			return null;
		}
		return mRootObject.getElement().getRoot();
	}

	public AbstractElementObject getRootObject() {
		return mRootObject;
	}

	/**
	 * True only when a root object exists and its element is not a Root.
	 */
	public boolean isModel() {
		if (mRootObject == null || mRootObject.getElement() instanceof Root) {
			return false;
		}
		return true;
	}

	public ContentDesignerEditor getContentDesignerEditor() {
		return mContentDesignerEditor;
	}

	/**
	 * Must be paired with endUpdate(). setRedraw(false) suspends painting of the control until
	 * redraw is turned back on.
	 */
	public void beginUpdate() {
		mContentDesignerEditor.getControl().setRedraw(false);
	}

	public void endUpdate() {
		mContentDesignerEditor.getControl().setRedraw(true);
	}

	public void pageTypeChanged(PageType type, boolean overriden) {
		updatePageTypeHyperlinkText(type, overriden);
		// layout(true, true) on the hyperlink's grandparent recomputes the sizes of all its
		// descendants, since the hyperlink text may have changed length.
		mPageTypeHyperlink.getParent().getParent().layout(true, true);
		refresh(null);
	}

	protected boolean isInsertUIContributionOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "InsertUIContributionOperation.Name");
	}

	protected boolean isElementOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "Element.Insert")
				|| OperationUtils.isOperationType(operation, "Element.Delete")
				|| OperationUtils.isOperationType(operation, "Element.Move")
				|| OperationUtils.isOperationType(operation, "Element.Replace");
	}

	protected boolean isCreateNewConstantOperation(Operation operation) {
		return operation instanceof ConstantsEditor.CreateNewConstantOperation;
	}

	protected boolean isSpanItemOperation(Operation operation) {
		return operation instanceof Span.AbstractSpanItemOperation;
	}

	protected boolean isSetOutputSettingsRefUriPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof OutputSettingsRef.SetOutputSettingsRefUriPropertyOperation;
	}

	protected boolean isInsertOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof InsertOutputSettingsOperation;
	}

	protected boolean isInsertTargetOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof InsertTargetOperation;
	}

	protected boolean isDeleteTargetOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof DeleteTargetOperation;
	}

	protected boolean isInsertOutputSettingsRefOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof InsertOutputSettingsRefOperation);
	}

	protected boolean isDeleteOutputSettingsRefOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof DeleteOutputSettingsRefOperation);
	}

	protected boolean isDeleteOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof DeleteOutputSettingsOperation);
	}

	protected boolean isExtractOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof ExtractOutputSettingsOperation);
	}

	protected boolean isOutputSettingsSetPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof OutputSettings.SetOutputSettingsPropertyOperation;
	}

	protected boolean isOutputSettingsRelatedOperation(Operation operation) {
		// Each check unwraps the operation through getBaseOperation, so wrapped operations are
		// classified by their base operation.
		if (isInsertOutputSettingsRefOperation(operation) || isInsertOutputSettingsOperation(operation)
				|| isDeleteOutputSettingsRefOperation(operation) || isDeleteOutputSettingsOperation(operation)
				|| isExtractOutputSettingsOperation(operation) || isInsertTargetOperation(operation)
				|| isDeleteTargetOperation(operation) || isOutputSettingsSetPropertyOperation(operation)) {
			return true;
		}
		return false;
	}

	protected boolean isOnReferencedOutputSettingsOperation(Operation operation, Element rootElement) {
		// True only when the root holds an output settings reference and the operation changes a
		// property or a target.
		if (rootElement instanceof OutputSettingsHolder && ((OutputSettingsHolder) rootElement).getOutputSettingsRef() != null && (isOutputSettingsSetPropertyOperation(operation) ||
				isInsertTargetOperation(operation) || isDeleteTargetOperation(operation) || isSetTargetPropertyOperation(operation) )) {
			return true;
		}
		return false;
	}

	protected boolean isStyleViewStyleOperation(Operation operation) {
		// Unlike isStyleOperation, this tests the operation itself without unwrapping it.
		return operation instanceof StyleViewManager.StyleViewStyleOperation;
	}

	protected boolean isStyleOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof AbstractStyle.StyleOperation;
	}

	protected boolean isStyleViewStyleVariantOperation(Operation operation) {
		return operation instanceof StyleViewManager.StyleViewStyleVariantOperation;
	}

	protected void updatePageTypeHyperlinkText(PageType type, boolean overriden) {
		// Italic marks a page type that differs from the page's own. The label key is
		// "ChangePageTypeAction." plus the enum constant name.
		mPageTypeHyperlink.setFont(overriden ? JFaceResources.getFontRegistry().getItalic(
				JFaceResources.DEFAULT_FONT) : JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
		mPageTypeHyperlink.setText(Messages.getString("ChangePageTypeAction." + type.name()));
	}

	public void updateResponsiveLayoutTypeHyperlink() {

		double responsiveContentWidth = getController().getResponsiveContentSizeProvider().getContentWidth();
		try {
			// A content width of -1 means responsive mode, so no layout is matched and the width
			// is left unchanged.
			if (responsiveContentWidth == -1) {
				mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
				return;
			}

			double minMinMediaWidth = Double.MAX_VALUE;
			boolean defaultFound = false;

			List<ResponsiveLayouts> responsiveLayoutsList = ElementFinder.getResponsiveLayouts(getController()
					.getDocument());

			for (ResponsiveLayouts responsiveLayouts : responsiveLayoutsList) {

				for (ResponsiveLayout responsiveLayout : responsiveLayouts.getLayouts()) {
					// A layout without a media query or without a min-width counts as the default
					// layout. It takes no part in the smallest-width search.
					if (responsiveLayout.getMediaQuery() == null || responsiveLayout.getMediaQuery().getMinMediaWidth() == null) {
						defaultFound = true;
						continue;
					}
					PixelValue minMediaWidth = responsiveLayout.getMediaQuery().getMinMediaWidth();
					double value = minMediaWidth.getValue();
					// A layout whose min-width equals the current content width wins at once, and
					// its width becomes the label.
					if (value == responsiveContentWidth) {
						mResponsiveLayoutTypeHyperlink.setText(createResponsiveLabel(minMediaWidth));
						return;
					}
					if (minMinMediaWidth > value) {
						minMinMediaWidth = value;
					}
				}
			}

			if (defaultFound) {
				mResponsiveLayoutTypeHyperlink.setText(createResponsiveLabel(null));
				
				// Setting the width one pixel below the smallest min-width puts the default layout
				// in effect, e.g. breakpoints 600 and 1024 give 599. With no min-width at all, the
				// value stays Double.MAX_VALUE, since subtracting 1 does not change it. The
				// document is reformatted only when the width actually changes.
				if (responsiveContentWidth != (minMinMediaWidth - 1)) {
					getController().getResponsiveContentSizeProvider().setContentWidth(minMinMediaWidth - 1);
					getController().reformatDocument(true);
				}
				
				return;
			}
			// With no exact match and no default layout, the view falls back to responsive mode
			// (-1) and is always reformatted.
			mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
			getController().getResponsiveContentSizeProvider().setContentWidth(-1);
			getController().reformatDocument(true);
		} finally {
			// Runs on every return path so the parent composite is laid out again for the new
			// hyperlink text length.
			mResponsiveLayoutTypeHyperlink.getParent().getParent().layout(true,true);
		}
	}

	public void switchPageType(PageType type) {
		PageView currentPageView = getController().getCurrentPageView();
		if (currentPageView != null) {
			Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(currentPageView);
			PageType originalPageType = (PageType) currentPageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
			boolean overriden;
			// Choosing the page's own type removes the entry instead of storing it, so the map
			// holds only real overrides. The overridden flag then drives the italic font.
			if (type.equals(originalPageType)) {
				mPageTypes.remove(pageNumber);
				overriden = false;
			} else {
				mPageTypes.put(pageNumber, type);
				overriden = true;
			}
			pageTypeChanged(type, overriden);
		}
	}

	public PageType getPageType() {
		PageView currentPageView = getController().getCurrentPageView();
		if (currentPageView != null) {
			Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(currentPageView);
			PageType originalPageType = (PageType) currentPageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
			PageType pageType = mPageTypes.get(pageNumber);
			// Precedence: user override, then the page view's PAGE_TYPE property, then
			// PageType.DEFAULT. The default also applies when there is no current page view.
			if (pageType != null) {
				return pageType;
			}
			if (originalPageType != null) {
				return originalPageType;
			}
		}
		return PageType.DEFAULT;
	}

	public void showEditorInsertMenu() {
		Control control = mContentDesignerEditor.getControl();
		MenuManager popupMenu = new MenuManager();
		Element element = getCaretPosition().resolve((Element) getController().getCurrentInstance());
		createEditorInsertMenu(popupMenu, element);

		Menu menu = popupMenu.createContextMenu(control);
		de.dorrevia.mtext.tonic.view.proptypes.Point caretScreenPosition = mContentDesignerEditor.getContentRenderer()
				.getCaretScreenPosition();
		// The caret position is relative to the editor control and is converted to display
		// coordinates for the menu.
		menu.setLocation(control.toDisplay(caretScreenPosition.getX(), caretScreenPosition.getY()));
		menu.setVisible(true);
	}

	public void showEditorLogicMenu() {
		Control control = mContentDesignerEditor.getControl();
		MenuManager popupMenu = createLogicMenu(false);

		Menu menu = popupMenu.createContextMenu(control);
		de.dorrevia.mtext.tonic.view.proptypes.Point caretScreenPosition = mContentDesignerEditor.getContentRenderer()
				.getCaretScreenPosition();
		menu.setLocation(control.toDisplay(caretScreenPosition.getX(), caretScreenPosition.getY()));
		menu.setVisible(true);
	}

	public void showTreeInsertMenu() {
		Point position = getTreeMenuLocation();
		
		Control control = mStructureTree.getControl();
		AbstractObject selected = getMenuTreeSelection();  
		MenuManager popupMenu = createInsertMenu(selected,
				"de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
		
		Menu menu = popupMenu.createContextMenu(control);
		menu.setLocation(position);
		menu.setVisible(true);
	}

	/**
	 * Shows the given menu at the display point pt, as the drop-down of a header link or tree
	 * toolbar button. The drop-down menu shown before is disposed; the last one goes with the page.
	 */
	private void showDropDownMenu(MenuManager menuManager, Point pt) {
		if (mDropDownMenu != null)
			mDropDownMenu.dispose();
		mDropDownMenu = menuManager;
		Menu menu = menuManager.createContextMenu(getShell());
		menu.setLocation(pt.x, pt.y);
		menu.setVisible(true);
	}

	public void showTreeLogicMenu() {
		Control control = mStructureTree.getControl();
		Point position = getTreeMenuLocation();
		MenuManager popupMenu = createLogicMenu(true);

		Menu menu = popupMenu.createContextMenu(control);
		menu.setLocation(position);
		menu.setVisible(true);
	}

	// Uses the cursor when it is over the selected row, otherwise a point inside that row.
	private Point getTreeMenuLocation() {
		Tree tree = (Tree) mStructureTree.getControl();
		TreeItem[] selectionItems = tree.getSelection();
		Point displayCursorLocation = tree.getDisplay().getCursorLocation();
		Point position;
		if (selectionItems != null && selectionItems.length > 0) {
			TreeItem treeItem = selectionItems[0];
			Rectangle itemBounds = treeItem.getBounds();
			Rectangle treeBounds = tree.getBounds();
			Point itemLocation = tree.toDisplay(itemBounds.x, itemBounds.y);
			Point treeLocation = tree.toDisplay(treeBounds.x, treeBounds.y);
			// The hit band spans the full tree width at the row's height, so the cursor counts as
			// on the row even left or right of the item's text.
			Rectangle displayItemBounds = new Rectangle(treeLocation.x, itemLocation.y, treeBounds.width,
					itemBounds.height);
			if (SWTUtils.isPointInside(displayCursorLocation, displayItemBounds)) {
				position = displayCursorLocation;
			} else {
				// Otherwise the menu opens 10 pixels into the row, at half its height.
				position = new Point(itemLocation.x + 10, itemLocation.y + itemBounds.height / 2);
			}
		} else {
			// With no selection the cursor position is used as is.
			position = displayCursorLocation;
		}
		return position;
	}

	public void updateDataBinding() {
		getContentDesigner().updateDataBinding();
	}

	public TreeViewer getStructureTree() {
		return mStructureTree;
	}

	public void updateEditorContexts() {
		// Popping first keeps repeated calls from stacking a second set of contexts on top of the
		// previous ones.
		disposeEditorContexts(false);
		ContextRegistry.getInstance().push(ModelEditingTemplateContext.class,
				getController().getModelEditingTemplatesManager().getModelEditingTemplateContext());

		DocumentNameContext documentNameContext = (DocumentNameContext) ContextRegistry.getInstance()
				.get(DocumentNameContext.class);
		// The document name context is pushed only when none exists and is then reused.
		// disposeEditorContexts never removes it.
		if (documentNameContext == null) {
			documentNameContext = new DocumentNameContextDOMImpl();
			ContextRegistry.getInstance().push(DocumentNameContext.class, (DocumentNameContext) documentNameContext);
		}
		documentNameContext.setActiveDocumentName(getContentDesigner().getCurrentDocumentName());

		mResourceLoaderContext = getResourceLoaderContext();
		ContextRegistry.getInstance().push(ResourceLoaderContext.class, mResourceLoaderContext);

		TestCases testCases = getTestCaseManager().getTestCases();
		// An attachment handler is pushed only when an active test case exists.
		if (testCases != null && testCases.getActiveTestCase() != null) {
			mDocumentAttachmentHandler = new DocumentAttachmentHandlerJVM(testCases.getActiveTestCase()
					.getEmbeddedObjects());
			ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		}

		mBaseContext = new WorkspaceBaseContext(getContentDesigner().getCurrentTemplateFile());
		ContextRegistry.getInstance().push(BaseContext.class, mBaseContext);

		mValidationManagerContext = new ValidationManagerContext((ContentDesignerValidationManager) getController()
				.getValidationManager());
		ContextRegistry.getInstance().push(ValidationManagerContext.class, mValidationManagerContext);

		ExpressionExecutorFactory factory = (ExpressionExecutorFactory) ServiceRegistry.getInstance()
				.getService(ExpressionExecutorFactory.class);
		// Assumes the registered factory is the Rhino implementation; any other type throws
		// ClassCastException here. The listener is kept so disposeEditorContexts can unregister
		// it.
		mResourceChangeListener = ((ExpressionExecutorFactoryRhino) factory).getResourceChangeListener();
		ResourceChangeListenerUtil.addResourceChangeListener(CommonPlugin.getWorkbenchResourceProvider(),
				mResourceChangeListener);
	}

	void disposeEditorContexts(boolean checkEditorContexts) {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		// With true, entries are removed by instance, so contexts pushed by others for the same
		// class stay. With false, the top of each stack is popped whoever pushed it.
		if (checkEditorContexts) {
			// remove only the instances pushed by this page
			contextRegistry.remove(ResourceLoaderContext.class, mResourceLoaderContext);
			contextRegistry.remove(BaseContext.class, mBaseContext);
			contextRegistry.remove(ValidationManagerContext.class, mValidationManagerContext);
			contextRegistry.remove(ModelEditingTemplateContext.class,
					getController().getModelEditingTemplatesManager().getModelEditingTemplateContext());
			contextRegistry.remove(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		} else {
			contextRegistry.pop(ResourceLoaderContext.class);
			contextRegistry.pop(BaseContext.class);
			contextRegistry.pop(ValidationManagerContext.class);
			contextRegistry.pop(ModelEditingTemplateContext.class);
			contextRegistry.pop(DocumentAttachmentHandler.class);
		}
		if (mResourceChangeListener != null) {
			ResourceChangeListenerUtil.removeResourceChangeListener(CommonPlugin.getWorkbenchResourceProvider(),
					mResourceChangeListener);
			// Cleared so a second dispose does not unregister the same listener again.
			mResourceChangeListener = null;
		}
	}

	public void updateProperties() {
		getController().updateProperties();
	}

	private void refreshAndRevalidate(Root root) {
		// A missing validation state is treated as "OK"; only "ERROR" counts as errors.
		boolean hasErrors = "ERROR".equals(root.getMetadata(Metadata.VALIDATION_STATE, "OK"));
		ContentDesignerController controller = getController();
		refresh(null);
		// The second refresh happens only when the controller asks for revalidation given the
		// error state read before the first refresh.
		if (controller.shouldRevalidate(hasErrors)) {
			refresh(null);
		}
	}

	public boolean isInternalEditorSelection() {
		return mEditorStateFlags.isInternalEditorSelection();
	}

	StructureTreeUtils.StructureTreeState getStructureState() {
		return new StructureTreeUtils.StructureTreeState(mStructureTree);
	}

	void applyStructuredTreeState(StructureTreeUtils.StructureTreeState structureTreeState) {
		structureTreeState.apply(mStructureTree);
	}

	public AbstractObject getSelectedObject() {
		AbstractObject object = (AbstractObject) SWTUtils.getSelectionNode(mStructureTree);
		return object;
	}

	public PagePanel getLastActivePagePanel() {
		return mActivePagePanel;
	}

	public void inlineFieldFocused() {
		mActivePagePanel = PagePanel.INLINE_FIELD;
	}

	@Override
	public void lockStateChanged(ContentDesignerModelLockingManager.ModelsLockedState lockedState) {
		// A change in lock state changes what may be edited, so the tree is rebuilt and the edit
		// actions are re-enabled or disabled.
		reloadStructureTree(null);
		getController().getActionManager().updateEditActionsState();
	}

	public void reInputProcessStarted() {
		// Sets the flag directly without saving the previous value, so Finished always turns it
		// off.
		mEditorStateFlags.setIgnoreEditorSelection(true);
	}

	public void reInputProcessFinished() {
		mEditorStateFlags.setIgnoreEditorSelection(false);
	}

	public void setUndoAffectedResources(UndoManager.OperationInfo undo, UndoManager undoManager) {
		mUndoAffectedResources = undo.getAffectedResources();
		mUndoManager = undoManager;
	}

	public boolean checkOutputSettingsRefObject(AbstractObject object, OutputSettings outputSettings) {
		if (object instanceof OutputSettingsRefObject
				&& outputSettings.equals(((OutputSettingsRefObject) object).getReferencedOutputSettings())) {
			return true;
		}
		return false;
	}

	public OutputSettingsRefObject findOutputSettingsRefObject(OutputSettings outputSettings) {
		// A selected match is returned first, even if an earlier match exists in tree order.
		AbstractObject selectedObject = getSelectedObject();
		if (checkOutputSettingsRefObject(selectedObject, outputSettings)) {
			return (OutputSettingsRefObject) selectedObject;
		}
		OutputSettingsRefObject result = findOutputSettingsRefObject(mRootObject, outputSettings);
		return result;
	}

	/**
	 * Depth-first pre-order search that returns the first match, or null when nothing in the
	 * subtree matches.
	 */
	private OutputSettingsRefObject findOutputSettingsRefObject(AbstractObject object, OutputSettings outputSettings) {
		if (checkOutputSettingsRefObject(object, outputSettings)) {
			return (OutputSettingsRefObject) object;
		}
		List<AbstractObject> children = object.getChildren();
		for (AbstractObject child : children) {
			OutputSettingsRefObject outputSettingsRefObject = findOutputSettingsRefObject(child, outputSettings);
			if (outputSettingsRefObject != null) {
				return outputSettingsRefObject;
			}
		}
		return null;
	}

	protected void handleDelayedRefresh() {
		ContentDesignerDelayedRefreshContext delayedRefreshContext = (ContentDesignerDelayedRefreshContext) ContextRegistry
				.getInstance().get(ContentDesignerDelayedRefreshContext.class);
		if (delayedRefreshContext != null) {
			boolean pendingRefresh = delayedRefreshContext.isPendingRefresh();
			// The pending flag is read before the context is popped, because the lookup cannot be
			// repeated once the context is gone.
			ContextRegistry.getInstance().pop(ContentDesignerDelayedRefreshContext.class);
			try {
				ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
				if (pendingRefresh) {
					// keep the tree state and ignore editor selection events while the contents are rebuilt
					StructureTreeUtils.StructureTreeState structureState = getStructureState();
					// setIgnoreEditorSelection returns the previous value, and the finally block
					// restores it. A nested call therefore keeps the caller's state instead of
					// forcing it to false.
					boolean previousIgnoreEditorSelection = mEditorStateFlags.setIgnoreEditorSelection(true);
					try {
						getContentDesigner().updateContents();
					} finally {
						mEditorStateFlags.setIgnoreEditorSelection(previousIgnoreEditorSelection);
					}
					// Tree state is captured before updateContents and applied after it, so
					// expansion and selection survive the rebuild.
					applyStructuredTreeState(structureState);
				}
			} finally {
				// CaretFocusContext is popped even if the update throws, so the registry stack
				// stays balanced.
				ContextRegistry.getInstance().pop(CaretFocusContext.class);
			}
		}
	}	// ---------------------------------------------------------------------------------------------

	public enum PagePanel
	{	STRUCTURE_TREE
	,	EDITOR
	,	UI_CONTRIBUTOR_EDITOR_GUIDE
	,	UI_CONTRIBUTOR_EDITOR_INPUT
	,	INLINE_FIELD
	};

	// ---------------------------------------------------------------------------------------------

	public PropertySheet activatePropertyView()
	{
		// Activates the standard property sheet by its view id. The cast assumes the activated
		// view is a PropertySheet.
		return (PropertySheet) EclipseUtils.activateView("org.eclipse.ui.views.PropertySheet", true);
	}

	// ---------------------------------------------------------------------------------------------

	public ImageHyperlink getResponsiveLayoutTypeHyperlink()
	{
		return mResponsiveLayoutTypeHyperlink;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void showTreeSearchComposite()
	{
		// The search composite is created lazily and reused until compositeSearchTreeClosed()
		// clears the field, so the next call builds a new one.
		if (mStructureTreeSearchComposite == null)
		{
			mStructureTreeSearchComposite = new TreeSearchComposite(mTreeParent, mFormToolkit, mParentEditor.getSite(),
					mStructureTree, this);
			mStructureTreeSearchComposite.setLabelProvider(new TreeSearchableLabelProvider(SWT.NONE, this, mStructureTreeSearchComposite));
			// A deep relayout is needed so the newly added composite gets space in the tree area.
			mStructureTreeSearchComposite.getParent().layout(true, true);
		}
		mStructureTreeSearchComposite.setFocus();
	}

	// ---------------------------------------------------------------------------------------------

	public String getItemLabel(Object item)
	{
		// Items that are not AbstractObject get an empty label, so the search never sees a null
		// label.
		if (item instanceof AbstractObject)
			return ((AbstractObject) item).getLabel(true, true).toString();
		else
			return ""; //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void compositeSearchTreeClosed()
	{
		// Re-enables the action so the search can be opened again after the composite closes.
		mTreeSearchAction.setEnabled(true);
		mStructureTreeSearchComposite = null;
	}

	// ---------------------------------------------------------------------------------------------

	public boolean isOperationInProgress()
	{
		// mEditorStateFlags starts as null, so it must be set before this is called.
		return mEditorStateFlags.isOperationInProgress();
	}

	// ---------------------------------------------------------------------------------------------

	public ModelParametersDialogContent handleParametersDialog(AbstractPartInstance partInstance, Language language)
	{
		ModelParametersDialog dialog = new ModelParametersDialog(getShell(), partInstance, language);
		// Returns null when the dialog has nothing to show, so callers must handle null. Otherwise
		// the content is built once open() returns, without checking the dialog's return code.
		if (dialog.shouldOpen())
		{
			dialog.open();
			return new ModelParametersDialogContent(dialog);
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------

	private void handlePartSelectorChildrenVisibilities(PartSelectorChild partSelectorChild)
	{
		Element parent = partSelectorChild.getParent();
		if (parent instanceof PartSelector)
		{
			if (((PartSelector) parent).getConstraint() != null
					&& PartSelectorConstraint.ONE_OF.equals(((PartSelector) parent).getConstraint()))
			{
				AbstractObject elementObject = mRootObject.findByElement(partSelectorChild);
				if (elementObject instanceof PartSelectorChildObject)
				{
					PartSelectorChildObject partSelectorChildElementObject = (PartSelectorChildObject) elementObject;
					if (partSelectorChildElementObject.hasVisibleInstance() && !partSelectorChildElementObject.isMandatory())
					{
						AbstractObject parentObject = elementObject.getParent();
						if (parentObject instanceof PartSelectorObject)
						{
							List<AbstractObject> partSelectorObjectChildren = parentObject.getChildren();
							for (AbstractObject child : partSelectorObjectChildren)
							{
								if (child instanceof PartSelectorChildObject && !child.equals(elementObject))
								{
									PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
									if (!partSelectorChildObject.isMandatory())
									{
										Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
										if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
											setPartVisibility((PartSelectorChildObject) child, false);
										else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
											setPartVisibility((PartSelectorChildObject) child, null);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void handlePartSelectorConstraintChanged(PartSelector partSelector)
	{
		if (partSelector.getConstraint() != null && PartSelectorConstraint.ONE_OF.equals(partSelector.getConstraint()))
		{
			AbstractObject elementObject = mRootObject.findByElement(partSelector);
			if (elementObject instanceof PartSelectorObject)
			{
				PartSelectorObject partSelectorObject = (PartSelectorObject) elementObject;
				List<AbstractObject> partSelectorObjectChildren = partSelectorObject.getChildren();
				
				boolean selectorChildSelected = false;
				for (AbstractObject child : partSelectorObjectChildren)
				{
					if (child instanceof PartSelectorChildObject)
					{
						PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
						if (!partSelectorChildObject.isMandatory())
						{
							Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
							if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
							{
								// The first match only sets the flag, so that child keeps its
								// visibility.
								if(selectorChildSelected)
									setPartVisibility((PartSelectorChildObject) child, false);
								else
									selectorChildSelected = true;
							}
							else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
								setPartVisibility((PartSelectorChildObject) child, null);
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	void testCaseManagerChanged()
	{
		mDataViewProvider.testCaseManagerChanged();
	}

	// ---------------------------------------------------------------------------------------------

	public void handleNewConstantCreated()
	{
		RootPart rootPart = getRoot().getRootPart();
		Iterable<StyleCollection> defaultStyles = rootPart.getDefaultStyles();
		// Only the first default style collection is reported as modified. If the styles are not a
		// List, or the list is empty, nothing is reported.
		if(defaultStyles instanceof List<?>) {
			List<StyleCollection> stylesList = (List<StyleCollection>) defaultStyles;
			if(!stylesList.isEmpty()) {
				StyleCollection styleCollection = stylesList.get(0);
				mParentEditor.contentModified(styleCollection);
			}
		}

	}


	// ---------------------------------------------------------------------------------------------

	private Map<IFile, List<PartRef>> getFilePartRefMap()
	{
		return getContentDesigner().getFilePartRefMap();
	}

	// ---------------------------------------------------------------------------------------------

	private Map<Element, AbstractPartObject.PartObjectType> getPartElementTypes()
	{
		return getContentDesigner().getPartElementTypes();
	}

	// ---------------------------------------------------------------------------------------------

	public static class ValidationManagerContext implements Context
	{
		private final ContentDesignerValidationManager mManager;

		// -----------------------------------------------------------------------------------------

		public ValidationManagerContext(ContentDesignerValidationManager manager)
		{
			mManager = manager;
		}

		// -----------------------------------------------------------------------------------------

		public boolean hasValidationError(DataNode dataNode)
		{
			// Reading the value while a validator is pushed is what validates a node that has not
			// been checked yet. The pop in the finally keeps push and pop balanced if getValue
			// throws.
			if (!mManager.isValidated(dataNode))
			{
				mManager.pushValidator();
				try
				{
					dataNode.getValue();
				}
				finally
				{
					mManager.popValidator();
				}
			}
			return mManager.hasValidationError(dataNode);
		}

		// -----------------------------------------------------------------------------------------

		public String getErrorMessage(DataNode dataNode)
		{
			DataValidator.Error error = mManager.getValidator().getError(dataNode);
			return error != null ? error.getMessage() : null;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class SimpleActionToolItem extends ToolItem
	{
		Action			action;

		/**
		 * Left empty because SWT refuses subclasses of its widgets unless checkSubclass is
		 * overridden.
		 */
		protected void checkSubclass()
		{
		};

		public SimpleActionToolItem(ToolBar parent, int style)
		{
			super(parent, style);
		}

		public void setupAction(final Action a)
		{
			action = a;
			addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// SWT sends a selection event to the radio item being deselected as well as to
					// the newly selected one. Only the item that ends up selected runs the action.
					if (!action.isEnabled())
						return;

					int style = action.getStyle();
					if (style == IAction.AS_RADIO_BUTTON)
					{
						if (!((SimpleActionToolItem) e.widget).getSelection())
							return; // don't run action
					}
					action.run();
				}

				public void widgetDefaultSelected(SelectionEvent e)
				{
				}

			});
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler
	{
		public ExceptionCollector()
		{
		}
	} // class ExceptionCollector

	// ---------------------------------------------------------------------------------------------

	private class DropListener implements IContentDesignerDNDResultListener, IContentDesignerDNDValidator
	{
		@Override
		public boolean eventOccured(Element targetElement, int location, IFile file)
		{
			// validateDrop rejects a null target before this runs. Any location other than ON,
			// BEFORE or AFTER yields null here.
			Element parent = getDNDTargetElement(targetElement, location);

			// -1 is passed both for LOCATION_ON and when the position would fall past the last
			// child. For example, with three children, dropping after the child at index 2 gives
			// 3, which is at least size 3, so -1 is used.
			int index = -1;

			if(location != ViewerDropAdapter.LOCATION_ON) {
				index = parent.getChildElementIndex(targetElement);
				if(ViewerDropAdapter.LOCATION_AFTER == location) {
					++index;
					if(index >= parent.getChildren().size()) {
						index = -1;
					}
				}
			}

			mEditorInsertModelAction.run(file, parent, index);

			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean elementDropped(AbstractObject[] objects, Object target, int operation, int position)
		{
			try
			{
				// The drop counts as a move only for DND.DROP_MOVE. Every other operation is
				// passed as a non-move.
				getController().pasteOperation(objects, target, position, DND.DROP_MOVE == operation);
			}
			catch (OperationFailedException e)
			{
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				return false;
			}
			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean isReadOnly()
		{
			return getController().isReadOnly();
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean validateDrop(Element targetElement, int location, IFile file)
		{
			// A read-only controller rejects every drop before the file type or target is
			// examined.
			if(getController().isReadOnly()) {
				return false;
			}

			final WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
			if(!WorkbenchResourceType.TONIC_MODEL.equals(resourceType))
			{
				return false;
			}

			Element dndElement = getDNDTargetElement(targetElement, location);
			if(dndElement == null)
			{
				return false;
			}
			// Only the model class belonging to the drop parent is allowed, so the file filter
			// accepts only models that fit that parent.
			Class modelClassByParent = getModelClassByParent(dndElement);
			List<Class> allowedModelClasses = new ArrayList<Class>(Arrays.asList(modelClassByParent));

			final Shell shell = mStructureTree.getControl().getShell();
			final ContentDesigner editor = mParentEditor.getParentEditor();

			final InsertActionHelper helper = new InsertActionHelper(editor, shell, allowedModelClasses);
			final IFileDialogFilter modelDialogFilter = helper.createModelDialogFilter();

			if(!modelDialogFilter.accept(file))
			{
				return false;
			}


			return true;
		}

		private Element getDNDTargetElement(Element targetElement, int location) {
			Element result = null;

			if(location == ViewerDropAdapter.LOCATION_ON) {
				result = targetElement;
			} else if(location == ViewerDropAdapter.LOCATION_BEFORE || location == ViewerDropAdapter.LOCATION_AFTER) {
				result = targetElement.getParent();
			}

			return result;
		}

	} // class DropListener

	// ---------------------------------------------------------------------------------------------

	public enum ContextType {
		EDITOR,
		TREE,
		GLOBAL
	}

	// ---------------------------------------------------------------------------------------------

	private class ContentDesignerTaskRunner implements Runnable {
		private List<Runnable> mRunnables = new ArrayList<>();

		private boolean mExecuted = false;

		@Override
		public void run() {
			// Set before anything is posted, so isExecuted() is true even if posting fails. It
			// only means run() was called, not that the runnables have finished.
			mExecuted = true;
			try {
				// Every step is posted with asyncExec, so the runnables run later on the UI thread
				// in posting order, between the redraw-off and redraw-on steps. The tree therefore
				// repaints once after all of them, not after each one.
				Display.getDefault().asyncExec(new Runnable() {public void run() {mTreeComposite.setRedraw(false);}});
				for(Runnable runnable : mRunnables) {
					Display.getDefault().asyncExec(runnable);
				}
			} finally {
				Display.getDefault().asyncExec(new Runnable() {public void run() {mTreeComposite.setRedraw(true);}});
			}
		}

		public void addRunnable(Runnable runnable) {
			mRunnables.add(runnable);
		}

		public boolean isExecuted() {
			return mExecuted;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class ContentDesignerPageMarkerUpdateInfoHandler extends AbstractControllerEventListener {

		private boolean mMarkerWarningShown = false;

		@Override
		public void editorAction(ActionCode actionCode, Object data)
		{
			switch(actionCode) {
				case CONTENT_CHANGED: {
					// The status-line notice is shown once per series of content changes, not on
					// every change.
					if(!mMarkerWarningShown) {
						showMarkerUpdateInfo();
						mMarkerWarningShown = true;
					}
					break;
				}
				default: {
					break;
				}
			}
			// The superclass always receives the event, whatever the action code.
			super.editorAction(actionCode, data);
		}

		public void reformattingFinished(boolean complete)
		{
			// The notice is cleared only after a complete reformat. An incomplete one leaves it in
			// place and keeps the flag set.
			if(complete && mMarkerWarningShown) {
				hideMarkerUpdateInfo();
				mMarkerWarningShown = false;
			}
		}

		private void showMarkerUpdateInfo()
		{
			final IStatusLineManager statusLineManager = getContentDesigner().getEditorSite().getActionBars().getStatusLineManager();
			statusLineManager.setMessage(Messages.getString("ContentDesignerController.MarkersNotUpdated")); //$NON-NLS-1$
		}

		private void hideMarkerUpdateInfo() {
			final IStatusLineManager statusLineManager = getContentDesigner().getEditorSite().getActionBars().getStatusLineManager();
			statusLineManager.setMessage(null);
		}
	}

  private class ContentDesignerPageDataViewProvider extends DataViewProvider
  {
    public ContentDesignerPageDataViewProvider(ContentDesignerPage editor, Language language)
    {
      super(editor, language);
    }

    @Override
    public Action getUndoAction()
    {
      return ContentDesignerPage.this.mUndoAction;
    }

    @Override
    public Action getRedoAction()
    {
      return ContentDesignerPage.this.mRedoAction;
    }

    @Override
    public boolean executeDataBindingData(boolean resetData)
    {
      TestCaseManager testCaseManager = ContentDesignerPage.this.getTestCaseManager();
      TestCase activeTestCase = testCaseManager.getActiveTestCase();
      if (activeTestCase != null)
      {
        Root root = getRoot();

        RootPartInstance rootPartInstance = root.getRootPartInstance();
        // The caret must be recorded before the current instance is cleared and the root part
        // instance handed back, because both steps invalidate the caret's position.
        boolean caretPositionStored = ContentDesignerPage.this.getController().storeCaretPositionInfo();
        this.changeCurrentInstance(null);
        // The old instance goes back to the test case before binding runs. If binding fails, the
        // root keeps this instance.
        activeTestCase.returnRootPartInstance(rootPartInstance);

        if (testCaseManager.executeDataBinding(true, resetData))
        {
          // Update root part instance cause data binding sets a new root part instance
          RootPartInstance rootPartInstance2 = activeTestCase.getRootPartInstance();
          root.changeRootPartInstance(rootPartInstance2);
        }
        ContentDesignerPage.this.afterChangeTestCase(activeTestCase, true, testCaseManager, root);

        if (caretPositionStored)
        {
          // The caret is restored under the caret focus context. The finally block pops it even if
          // applying throws, so the registry stays balanced.
          ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
          try
          {
            ContentDesignerPage.this.getController().applyCaretPositionInfo();
          }
          finally
          {
            ContextRegistry.getInstance().pop(CaretFocusContext.class);
          }
          // While a data operation is in progress, the data view is not refreshed here.
          if (!ContentDesignerPage.this.mEditorStateFlags.isDataOperationInProgress())
          {
            ContentDesignerPage.this.changeDataViewCurrentInstance(false);
          }
        }
        else
        {
          // With no stored caret position, the selection is cleared instead.
          ContentDesignerPage.this.editorSelectionChanged(null);
        }

        return true;

      }
      // Returns false without touching the root when no test case is active.
      return false;
    }

  }

  public static class Barcode extends Image
  {
    protected Barcode(ContainerElement parent)
    {
      super(parent);
    }

    public static Builder builder(ContainerElement parent)
    {
      Image.Builder builder = Image.builder(parent);
      // A barcode is built as an image that carries this type string.
      builder.setType("de.dorrevia.mtext.tonic.barcode");
      return builder;
    }

  }

}
