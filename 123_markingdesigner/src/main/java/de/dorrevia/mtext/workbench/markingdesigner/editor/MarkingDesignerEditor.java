package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.render.PreviewDocumentHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.editor.IRefreshableEditor;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeAdapter;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.EmptyDocumentReader;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerProperties;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.actions.CopyAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.NextPageAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.PasteAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.PrevPageAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.SelectDocumentAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.SelectElementInEditorAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowImagesAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowMarkingsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowModificationsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowOnlyActiveMarkingsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowOnlyActiveModificationsAction;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.model.ModelListener;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.ModelEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.StructureChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackReferenceWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.palette.PaletteFactory;
import de.dorrevia.mtext.workbench.markingdesigner.parts.AbstractEditPart;
import de.dorrevia.mtext.workbench.markingdesigner.parts.MarkingDesignerEditPartFactory;
import de.dorrevia.mtext.workbench.markingdesigner.parts.ModelContainerEditPart;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.InternalGEFPlugin;
import org.eclipse.gef.internal.ui.palette.PaletteColorUtil;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.ToggleRulerVisibilityAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Document;

public class MarkingDesignerEditor extends GraphicalEditorWithFlyoutPalette
        implements ZoomListener, IPartListener, IRefreshableEditor, ModelListener
{
    /**
     * Literal text of an empty default namespace declaration; removeEmptyNamespace strips every
     * occurrence of it from the serialized configuration before it is written to the buffer.
     */
    private static final String EMPTY_NS = "xmlns=\"\"";

    /**
     * Each constant switches one kind of designer object on or off in createDesignerObjects;
     * mContentFilter holds the enabled constants.
     */
    public static enum MarkingDesignerContentTypes
    {
        MARKINGS, IMAGES, MODIFICATIONS
    }

    /**
     * Numeric zoom steps that createOwnActions installs next to the fit-all, fit-width and
     * fit-height contributions; ZoomInAction and ZoomOutAction move through them in ascending
     * order, for example from 1.0 up to 1.5 and then 2.0.
     */
    private final double ZOOM_LEVELS[] = {0.5, 0.75, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0};
    /**
     * Built lazily by getIFRendererFactory; it also supplies the font manager that the preview
     * document handler is built with.
     */
    private MTextIFRendererFactory mRendererFactory;
    private MTextIFRenderer mRenderer;
    /**
     * Holds the CommonDocumentHandler wrapping mPreviewDocumentHandler; clearDocumentHandlers
     * nulls both together, so the next access rebuilds a fresh pair and the previous sample's
     * pages are not reused.
     */
    private IFDocumentHandler mDocHandler;
    /**
     * Created in configureGraphicalViewer; until then getZoomManager returns null and
     * recreateModel falls back to zoom 1.
     */
    private RootEditorPart mDesignerRootEdit;
    /**
     * Created by the first recreateModel and afterwards only cleared and refilled, so the editor
     * registers itself as model listener exactly once.
     */
    private DesignerObjectContainer mModelContainer;
    /**
     * Zero-based page of the sample document; changeDocument resets it to 0, and every change goes
     * through canMoveToPage, which keeps it below the preview handler's page count.
     */
    private int mCurrentPageIndex;
    private PaletteRoot mPaletteModel;
    /**
     * True while designer edits exist that have not yet been serialized into the text buffer;
     * saveCurrentState and doSave test it to decide whether updateFileBuffer must run.
     */
    private boolean mTmpDirtyState;
    private MarkingDesignerProperties mProperties;
    /**
     * Created by getMomsConfigurationHandler and connected to the DOM in doSetInput; doSave,
     * saveCurrentState, partActivated and installConfigurationView read the field directly and so
     * depend on doSetInput having run first.
     */
    private MomsConfigurationHandler mMomsConfigurationHandler;
    public int getCurrentPageIndex()
    {
        return mCurrentPageIndex;
    }


    /**
     * Sample document currently rendered, or null when none is chosen; then getCurrentDocumentName
     * returns null and changeDocument formats an empty document instead.
     */
    private IFile mDocument = null;
    private ModelPropertyChangeListener mModelPropertyChangeListener;
    private MTextFormatter mFormatter;
    private MTextFormatterFactory mFormatterFactory;
    private RulerComposite mRulerComposite;
    /**
     * Obtained lazily from the document provider registry for the editor input; the element state
     * listener is attached when it is first obtained and removed in disconnectEditorInput.
     */
    private IDocumentProvider mDocumentProvider;
    /**
     * Text file buffer of the configuration file, connected in getFileBuffer and released in
     * disconnectBuffer; its dirty flag counts towards isDirty.
     */
    private ITextFileBuffer mBuffer;
    private IElementStateListener mElementStateListener;
    /**
     * Last value of the command stack's isDirty, kept so the element state listener knows whether
     * a new save location must be marked once the provider reports the input clean.
     */
    private boolean mCommandStackDirty;
    /**
     * True only while updateFileBuffer writes text into the buffer; the element state listener
     * reads it so the editor's own write is not taken for an outside change.
     */
    private boolean mUpdating;
    /**
     * Set when the buffer content changes from outside this editor; partActivated reloads the
     * configuration from the buffer's DOM and clears it.
     */
    protected boolean mNeedUpdate = false;
    private IDocumentListener mDocumentListener;
    /**
     * True after this editor was activated and false after another editor was activated;
     * partDeactivated pushes pending edits into the buffer only while it is true.
     */
    private boolean mActiveEditor = false;
    /**
     * Ids of the next-page and previous-page actions; recreateModel updates them after each
     * rebuild so their enablement follows the current page index.
     */
    private List mChangePageActions = new ArrayList();
    protected Composite mPaletteComposite;
    private MarkingConfigurationComposite mConfigurationComposite;
    private ConfigurationTitleCanvas mCanvas;
    /**
     * Activate entry of the configuration tree's context menu; the tree composite's updateActions
     * sets its enablement through canActivateElement(null).
     */
    private IAction mActivateAction;
    /**
     * Set by rename, add and delete in the configuration tree and by an owner change that flushes
     * a dirty command stack; only doSave clears it.
     */
    protected boolean mConfigurationDirty;
    /**
     * Vertical sash that holds the palette above the configuration view;
     * ConfigurationPaletteViewerPage returns it as the page control.
     */
    private SashForm mPaletteSashForm;
    /**
     * All three content types start enabled, so markings, images and modifications are all shown
     * until an action removes one.
     */
    private EnumSet<MarkingDesignerContentTypes> mContentFilter = EnumSet.allOf(MarkingDesignerContentTypes.class);
    /**
     * Both flags start true, so only the objects of the owner's current marking and modification
     * configurations are shown at first.
     */
    private boolean mShowOnlyActiveMarkings = true;
    private boolean mShowOnlyActiveModifications = true;

    /**
     * Preference keys of the palette state and the palette dock location; a change to either
     * triggers a relayout in the listener registered by getPalettePreferences.
     */
    private static final String PALETTE_STATE = "org.eclipse.gef.pstate";
    private static final String PALETTE_DOCK_LOCATION = "org.eclipse.gef.pdock";

    private PreviewDocumentHandler mPreviewDocumentHandler;

    /**
     * Registered with the GEF plugin preferences in getPalettePreferences and removed again in
     * dispose.
     */
    private Preferences.IPropertyChangeListener mGefPropertyChangeListener;

    private CommandStackEventListener mCommandStackEventListener;

    private CommandStackListener mCommandStackListener;


    /**
     * SWT canvas that hosts a draw2d LightweightSystem whose only figure is
     * ConfigurationTitleLabel, used as the heading above the configuration tree.
     */
    private class ConfigurationTitleCanvas extends Canvas
    {
        private LightweightSystem mLws;

        public ConfigurationTitleCanvas(Composite parent)
        {
            super(parent, SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
            init();
        }


        private void init()
        {
            IFigure contents = new ConfigurationTitleLabel();
            mLws = new LightweightSystem(this);
            mLws.setContents(contents);
        }


        /**
         * Returns the label figure's preferred size widened to the hints by Dimension.union, which
         * keeps the larger value per axis; a preferred size of 120x24 with hints 200 and
         * SWT.DEFAULT (-1) yields 200x24.
         */
        public Point computeSize(int wHint, int hHint, boolean changed)
        {
            Dimension size = mLws.getRootFigure().getPreferredSize(wHint, hHint);
            size.union(new Dimension(wHint, hHint));
            return new Point(size.width, size.height);
        }
    }


    /**
     * Palette page whose control is the whole sash form, so wherever the page is hosted it shows
     * both the palette and the configuration view.
     */
    private class ConfigurationPaletteViewerPage extends CustomPalettePage
    {
        public ConfigurationPaletteViewerPage(PaletteViewerProvider provider)
        {
            super(provider);
        }


        public Control getControl()
        {
            return mPaletteSashForm;
        }
    }


    /**
     * Left-aligned heading with a configuration icon and a margin of 6 pixels on top and 4 on the
     * other sides.
     */
    private class ConfigurationTitleLabel extends Label
    {
        private ConfigurationTitleLabel()
        {
            super(Messages.getString("MarkingDesignerEditor.ConfigurationLabel"),
                  MarkingDesignerPlugin.getImage("icons/configuration.gif"));
            setLabelAlignment(PositionConstants.LEFT);
            setBorder(new MarginBorder(6, 4, 4, 4));
        }


        @Override
        protected void paintFigure(Graphics graphics)
        {
            // Fills the bounds with a vertical gradient from the list background to the widget
            // background and draws a shadow line along the top edge; pushState and popState
            // restore the colors before the label paints its text and icon. The shared
            // Rectangle.SINGLETON is only valid within this call.
            graphics.pushState();
            Rectangle r = org.eclipse.draw2d.geometry.Rectangle.SINGLETON;
            r.setBounds(getBounds());
            graphics.setForegroundColor(PaletteColorUtil.WIDGET_LIST_BACKGROUND);
            graphics.setBackgroundColor(PaletteColorUtil.WIDGET_BACKGROUND);
            graphics.fillGradient(r, true);
            graphics.setForegroundColor(PaletteColorUtil.WIDGET_NORMAL_SHADOW);
            graphics.drawLine(r.getTopLeft(), r.getTopRight());
            graphics.popState();
            super.paintFigure(graphics);
        }
    }


    public MarkingDesignerEditor()
    {
        // The edit domain is set first because getCommandStack, used by the listener below, reads
        // the command stack from it.
        setEditDomain(new DefaultEditDomain(this));
        // Hears execute, undo and redo: each sets mTmpDirtyState, also an undo or redo back to the
        // save point. Once any command has run, the next deactivation or save writes the buffer.
        // Only partActivated, doSave, saveCurrentState and a clean element state reset the flag.
        mCommandStackEventListener = new CommandStackEventListener()
        {
            public void stackChanged(CommandStackEvent event)
            {
                boolean dirty = getCommandStack().isDirty();
                mTmpDirtyState = true;
                mCommandStackDirty = dirty;
                firePropertyChange(PROP_DIRTY);
            }
        };
        getCommandStack().addCommandStackEventListener(mCommandStackEventListener);
        // Registered with the document provider only when getDocumentProvider first creates it.
        // When the provider reports this input clean after a save or revert, a dirty command stack
        // gets a new save location so GEF's dirty flag agrees, and pending buffer writes are
        // dropped; content replaced outside updateFileBuffer flags a reload for the next
        // activation.
        mElementStateListener = new IElementStateListener()
        {
            public void elementMoved(Object originalElement, Object movedElement)
            {
            }

            public void elementDirtyStateChanged(Object element, boolean isDirty)
            {
                // Events for other inputs handled by the same provider are ignored.
                if (element.equals(getEditorInput()))
                {
                    if (!isDirty)
                    {
                        if (mCommandStackDirty)
                        {
                            getCommandStack().markSaveLocation();
                        }
                        mTmpDirtyState = false;
                    }
                    firePropertyChange(PROP_DIRTY);
                }
            }

            public void elementDeleted(Object element)
            {
            }

            public void elementContentReplaced(Object element)
            {
                if (!mUpdating)
                {
                    mNeedUpdate = true;
                }
            }

            public void elementContentAboutToBeReplaced(Object element)
            {
            }
        };
        // Applies the single selected tree item and does nothing for any other selection size. An
        // owner becomes the current owner; an extension pack reference activates the owner of its
        // overrides; a configuration wrapper becomes the current marking or modification
        // configuration of its owner, which then becomes current; markings and modifications
        // activate their parent configuration. Each branch that acts refreshes the tree at the
        // selected item.
        mActivateAction = new Action()
        {
            public void run()
            {
                if (mConfigurationComposite != null && mConfigurationComposite.getSelectedList().size() == 1)
                {
                    Object selection = mConfigurationComposite.getSelectedList().get(0);
                    if (selection instanceof AbstractExtensionOwner)
                    {
                        changeExtensionOwner((AbstractExtensionOwner)selection);
                        mConfigurationComposite.refresh(selection);
                    }
                    else if (selection instanceof ExtensionPackReferenceWrapper)
                    {
                        changeExtensionOwner(((ExtensionPackReferenceWrapper)selection).getExtPackOverridesOwner());
                        mConfigurationComposite.refresh(selection);
                    }
                    else if (selection instanceof AbstractConfigurationWrapper)
                    {
                        AbstractConfigurationWrapper conf = (AbstractConfigurationWrapper)selection;
                        if (conf instanceof MarkingConfigurationWrapper)
                        {
                            conf.getOwner().setCurrentMarkingConfigurationWrapper(
                                (MarkingConfigurationWrapper)conf);
                        }
                        else if (conf instanceof ModificationConfigurationWrapper)
                        {
                            conf.getOwner().setCurrentModificationConfigurationWrapper(
                                (ModificationConfigurationWrapper)conf);
                        }
                        // changeExtensionOwner rebuilds the model only when the owner actually
                        // changes; when the configuration changes within the current owner,
                        // onDoubleClickItem does the rebuild.
                        changeExtensionOwner(conf.getOwner());
                        mConfigurationComposite.refresh(selection);
                    }
                    else if (selection instanceof MarkingWrapper)
                    {
                        // A marking without a parent configuration leaves everything unchanged.
                        MarkingConfigurationWrapper conf = ((MarkingWrapper)selection).getParent();
                        if (conf != null)
                        {
                            conf.getOwner().setCurrentMarkingConfigurationWrapper(conf);
                            changeExtensionOwner(conf.getOwner());
                            mConfigurationComposite.refresh(selection);
                        }
                    }
                    else if (selection instanceof ModificationWrapper)
                    {
                        ModificationConfigurationWrapper conf =
                            ((ModificationWrapper)selection).getParent();
                        if (conf != null)
                        {
                            conf.getOwner().setCurrentModificationConfigurationWrapper(conf);
                            changeExtensionOwner(conf.getOwner());
                            mConfigurationComposite.refresh(selection);
                        }
                    }
                }
            }
        };
        mActivateAction.setText(Messages.getString("MarkingDesignerEditor.ACTIVATE"));
    }


    /**
     * Second stack listener, registered in initializeGraphicalViewer. Unlike the event listener it
     * only ORs the stack's dirty flag into mTmpDirtyState: an undo that makes the stack clean
     * leaves the flag as it was.
     */
    private CommandStackListener createCommandStackListener()
    {
        return new CommandStackListener()
        {
            public void commandStackChanged(EventObject event)
            {
                boolean dirty = getCommandStack().isDirty();
                mTmpDirtyState |= dirty;
                mCommandStackDirty = dirty;
                firePropertyChange(PROP_DIRTY);
            }
        };
    }


    public DesignerObjectContainer getModelContainer()
    {
        return mModelContainer;
    }


    private MTextIFRendererFactory getIFRendererFactory() throws ConfigurationException
    {
        // Created once; the font aliases and the workbench resource provider are set only at
        // creation.
        if (mRendererFactory == null)
        {
            mRendererFactory =
                new MTextIFRendererFactory(UI.getInstance().getFormatterConfiguration(), null);
            mRendererFactory.setFontAliasesOverride(UI.getInstance().getFontNameAliases());
            mRendererFactory.setResourceProvider(CommonPlugin.getWorkbenchResourceProvider());
        }
        return mRendererFactory;
    }


    /**
     * Creates a "preview" renderer once, with its target resolution set to the screen's horizontal
     * DPI so page images match the display's pixel density; configuration and FOP failures are
     * rethrown unchecked.
     */
    public MTextIFRenderer getRenderer()
    {
        if (mRenderer == null)
        {
            try
            {
                mRenderer = getIFRendererFactory().newRenderer("preview");
                mRenderer.getUserAgent().setTargetResolution(Display.getCurrent().getDPI().x);
            }
            catch (ConfigurationException e)
            {
                throw new RuntimeException(e);
            }
            catch (FOPException e)
            {
                throw new RuntimeException(e);
            }
        }
        return mRenderer;
    }


    protected PaletteRoot getPaletteRoot()
    {
        if (mPaletteModel == null)
        {
            // Built once from the handler's configuration; calling this creates the handler if it
            // does not exist yet.
            mPaletteModel = PaletteFactory.createPalette(getMomsConfigurationHandler());
        }
        return mPaletteModel;
    }


    /**
     * Order matters: command values are pushed into the configuration first; then, if designer,
     * configuration or stack changes are pending, the save location is marked and the
     * configuration is serialized into the buffer; then the buffer is committed to the file and
     * modified properties are stored. Any failure is rethrown unchecked and skips the final
     * PROP_DIRTY notification.
     */
    public void doSave(IProgressMonitor monitor)
    {
        try
        {
            if (isDirty())
            {
                mMomsConfigurationHandler.saveCommandValues();
                if (mConfigurationDirty || mTmpDirtyState || getCommandStack().isDirty())
                {
                    // Marking the save point here makes the GEF side report clean once the save
                    // has finished.
                    getCommandStack().markSaveLocation();

                    updateFileBuffer();
                    mTmpDirtyState = false;
                    mConfigurationDirty = false;
                }

                // Committed even when nothing was serialized just now, so content already written
                // by saveCurrentState, or by another editor sharing the buffer, reaches the file.
                if (mBuffer != null)
                {
                    mBuffer.commit(monitor, true);
                }

                if (getProperties().isModified())
                {
                    getProperties().store(monitor);
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        firePropertyChange(PROP_DIRTY);
    }


    /**
     * Serializes the handler's configuration DOM and replaces the whole buffer text with it; a
     * null DOM leaves the buffer untouched, and the returned buffer is null when it could not be
     * connected.
     */
    private ITextFileBuffer updateFileBuffer() throws TransformerFactoryConfigurationError,
            TransformerException, TransformerConfigurationException, IOException, CoreException
    {
        ITextFileBuffer buffer = getFileBuffer();
        Document document = mMomsConfigurationHandler.saveConfiguration();
        if (document != null)
        {
            boolean extensionsFixed = false;
            try
            {
                // Disabling Xerces error checking lets fixExtensions modify the DOM without its
                // structural checks rejecting the edits.
                if (document instanceof CoreDocumentImpl)
                {
                    ((CoreDocumentImpl)document).setErrorChecking(false);
                }
                XMLEditorUtils.fixExtensions(document);
                extensionsFixed = true;
            }
            catch (Exception e)
            {
                // Ignore, they are fixed on the buffer's model below
                extensionsFixed = false;
            }
            // Serialized into memory first, so the buffer is changed with one set call instead of
            // incremental edits.
            ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
            Transformer transformer = DOMUtils.newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(stream));
            if (buffer != null && buffer.getDocument() != null)
            {
                // The document listener is also removed during the write; mUpdating covers the
                // element state listener, which would otherwise flag mNeedUpdate for the editor's
                // own content.
                mUpdating = true;
                try
                {
                    // The serialized bytes are decoded as UTF-8, then the empty namespace
                    // declarations are dropped before the text goes into the buffer.
                    String text = StreamUtilities.toStringUTF8(stream);
                    text = removeEmptyNamespace(text);
                    text = fixConfigurationNamespace(text);
                    IDocument bufferDoc = buffer.getDocument();
                    bufferDoc.removeDocumentListener(mDocumentListener);
                    try
                    {
                        bufferDoc.set(text);
                        if (!extensionsFixed)
                        {
                            // The SSE model is taken for edit on the configuration file, which is
                            // backed by the buffer just set, and released in finally so the model
                            // manager's reference count stays balanced even if fixExtensions
                            // fails.
                            IModelManager modelManager = StructuredModelManager.getModelManager();
                            IStructuredModel model = null;
                            try
                            {
                                model = modelManager.getModelForEdit(getCurrentFile());
                                Document doc = ContentModelUtils.getDocument(model);
                                XMLEditorUtils.fixExtensions(doc);
                            }
                            finally
                            {
                                if (model != null)
                                {
                                    model.releaseFromEdit();
                                }
                            }
                        }
                    }
                    finally
                    {
                        // Re-added in finally, so outside changes are tracked again even if
                        // setting the text fails.
                        bufferDoc.addDocumentListener(mDocumentListener);
                    }
                }
                finally
                {
                    mUpdating = false;
                }
            }
        }
        return buffer;
    }


    /**
     * Strips the declaration together with a leading space first, then any remaining bare
     * occurrence; for example <a xmlns=""> becomes <a>.
     */
    private String removeEmptyNamespace(String text)
    {
        // Be tolerant
        return text.replace(" " + EMPTY_NS, "").replace(EMPTY_NS, "");
    }
    
    
    protected String fixConfigurationNamespace(String text)
    {
        // Replaces an empty default namespace on the root element with the MOMS configuration namespace
        final String missingNamespace = "<Configuration xmlns=\"\"";
        // Only the first occurrence is replaced; replaceFirst reads its first argument as a
        // regular expression, which matches literally here because the search text has no
        // metacharacters.
        if (text.contains(missingNamespace))
        {
            text =
                text.replaceFirst(missingNamespace, "<Configuration xmlns=\"http://www.vendor.example/moms/conf\"");
        }
        return text;
    }

    /**
     * Connects the buffer once per input through the file buffer manager; when connecting fails it
     * returns null without caching anything, so the next call tries again. The attached document
     * listener flags mNeedUpdate for edits made outside updateFileBuffer; disconnectBuffer
     * balances the connection.
     */
    private ITextFileBuffer getFileBuffer()
    {
        if (mBuffer == null)
        {
            ITextFileBufferManager fileBufferManager = FileBuffers.getTextFileBufferManager();
            IPath path = getCurrentFile().getFullPath();
            try
            {
                fileBufferManager.connect(path, LocationKind.IFILE, new NullProgressMonitor());
            }
            catch (CoreException e1)
            {
                return null;
            }
            mBuffer = fileBufferManager.getTextFileBuffer(path, LocationKind.IFILE);
            mDocumentListener = new IDocumentListener()
            {
                public void documentAboutToBeChanged(DocumentEvent event)
                {
                }

                public void documentChanged(DocumentEvent event)
                {
                    if (!mUpdating)
                    {
                        mNeedUpdate = true;
                    }
                }
            };
            mBuffer.getDocument().addDocumentListener(mDocumentListener);
        }
        return mBuffer;
    }


    /**
     * Builds the handler pair once: a preview handler using the renderer factory's font manager,
     * the preview destination's FOP configuration and text antialiasing, wrapped in a
     * CommonDocumentHandler that produces both the target format and the preview; the renderer is
     * then set up with it. Failures are rethrown unchecked.
     */
    private IFDocumentHandler ensureDocumentHandlers()
    {
        if (mDocHandler == null)
        {
            try
            {
                UI ui = UI.getInstance();
                mPreviewDocumentHandler =
                    new PreviewDocumentHandler(getIFRendererFactory().getFontManager(), ui.getDestinationPreview(null)
                        .getFOPConfig(), TextAntialiasingMethod.on);

                CommonDocumentHandler commonDocumentHandler =
                    new CommonDocumentHandler(mPreviewDocumentHandler);
                commonDocumentHandler.setTargetFormatProducer(true);
                commonDocumentHandler.setPreviewProducer(true);
                mDocHandler = commonDocumentHandler;

                getRenderer().setupHandler(mDocHandler);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        return mDocHandler;
    }


    public PreviewDocumentHandler getPreviewDocumentHandler()
    {
        // Page counts and page images come from this handler, so even canMoveToPage may trigger
        // the creation of both handlers.
        ensureDocumentHandlers();
        return mPreviewDocumentHandler;
    }


    private IFDocumentHandler getDocumentHandler()
    {
        ensureDocumentHandlers();
        return mDocHandler;
    }


    private void clearDocumentHandlers()
    {
        // Called by changeDocument before a new sample is rendered, so its pages do not mix with
        // the previous document's.
        mDocHandler = null;
        mPreviewDocumentHandler = null;
    }


    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        super.init(site, input);
        // The editor tab shows the input's name, or an empty string without an input.
        this.setPartName(getName());
    }


    public String getName()
    {
        return getEditorInput() == null ? "" : getEditorInput().getName();
    }


    /**
     * Configure the graphical viewer before it receives contents. This is the
     * place to choose an {@link EditPartFactory} and configure the viewer with
     * any other GEF services you want.
     */
    @Override
    protected void configureGraphicalViewer()
    {
        // Order matters: the edit part factory and root edit part must exist before changeDocument
        // and moveToPage build contents, and the zoom manager used by the actions comes from that
        // root edit part.
        super.configureGraphicalViewer();
        ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer)getGraphicalViewer();
        viewer.setEditPartFactory(new MarkingDesignerEditPartFactory());

        //create and set the root edit part
        mDesignerRootEdit = new RootEditorPart();
        getGraphicalViewer().setRootEditPart(mDesignerRootEdit);
        // Each zoom change rebuilds the model through zoomChanged, so the page image is rendered
        // again at the new scale.
        getZoomManager().addZoomListener(this);

        // set up rulers, snapping and actions
        MarkingDesignerRulerProvider horizontalRuler = new MarkingDesignerRulerProvider(this, true);
        MarkingDesignerRulerProvider verticalRuler = new MarkingDesignerRulerProvider(this, false);
        // Horizontal and vertical ruler providers both refer to this editor, and rulers start
        // visible.
        viewer.setProperty(RulerProvider.PROPERTY_HORIZONTAL_RULER, horizontalRuler);
        viewer.setProperty(RulerProvider.PROPERTY_VERTICAL_RULER, verticalRuler);
        viewer.setProperty(RulerProvider.PROPERTY_RULER_VISIBILITY, Boolean.TRUE);

        viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, Boolean.TRUE);
        // After toggling, a "checked" property change is fired so menu and toolbar items bound to
        // the action update their check mark.
        ToggleRulerVisibilityAction toggleRulerAction = new ToggleRulerVisibilityAction(viewer)
        {
            public void run()
            {
                super.run();
                boolean checked = isChecked();
                firePropertyChange("checked", !checked, checked);
            }
        };
        toggleRulerAction.setText(Messages.getString("MarkingDesignerEditor.TOGGLE_RULER_ACTION"));
        getActionRegistry().registerAction(toggleRulerAction);
        ToggleSnapToGeometryAction snapToGeomertryAction = new ToggleSnapToGeometryAction(viewer)
        {
            public void run()
            {
                super.run();
                boolean checked = isChecked();
                firePropertyChange("checked", !checked, checked);
            }
        };
        snapToGeomertryAction.setText(Messages.getString("MarkingDesignerEditor.TOGGLE_SNAP_TO_GEOMETRY_ACTION"));
        getActionRegistry().registerAction(snapToGeomertryAction);
        // Button color for the canvas area around the page.
        viewer.getControl().setBackground(ColorConstants.button);
        //try to load first document
        IFile document = getProperties().getCurrentDocument();
        try
        {
            // Renders the last chosen sample document; a CoreException is shown to the user and
            // then rethrown unchecked, which aborts the viewer configuration.
            changeDocument(document);
        }
        catch (CoreException e)
        {
            CommonPlugin.errorMessage(getClass(), Messages
                .getString("MarkingDesignerEditor.ErrorDialogTitle"), e.getLocalizedMessage(), e
                .getStatus());
            throw new RuntimeException(e);
        }

        // The actions are registered after the first document is loaded; moveToPage(0) then
        // schedules another rebuild once they exist, so the page actions get their initial
        // enablement.
        createOwnActions();
        moveToPage(0);

        // Grid hidden; the key handler gives keyboard navigation, and the zoom manager is stored
        // as a viewer property under its class name.
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, false);
        viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer));
        viewer.setProperty(ZoomManager.class.toString(), getZoomManager());
    }


    private void refreshPageImage(double zoom)
    {
        // Double check to prevent errors if page cannot be rendered
        if (canMoveToPage(mCurrentPageIndex))
        {
            // Renders the current page scaled by zoom on both axes, for example 1.5 times in width
            // and height, and makes it the container's background image; an out-of-range index
            // leaves the previous image in place.
            BufferedImage image =
                getPreviewDocumentHandler().getPageImage(mCurrentPageIndex, zoom, zoom);
            mModelContainer.setImage(image);
        }
    }


    /**
     * Shows the prev page
     */
    public void prevPage()
    {
        // Unlike moveToPage, the model is rebuilt synchronously here.
        if (canShowPrevPage())
        {
            mCurrentPageIndex--;
            recreateModel();
        }
    }


    /**
     * Shows the next page
     */
    public void nextPage()
    {
        if (canShowNextPage())
        {
            mCurrentPageIndex++;
            recreateModel();
        }
    }


    /**
     * @return <code>true</code> if a prev page may be shown
     */
    public boolean canShowPrevPage()
    {
        // On page 0 this checks index -1, which canMoveToPage rejects.
        return canMoveToPage(mCurrentPageIndex - 1);
    }


    /**
     * @return <code>true</code> if a next page may be shown
     */
    public boolean canShowNextPage()
    {
        return canMoveToPage(mCurrentPageIndex + 1);
    }


    public void moveToPage(int pageIndex)
    {
        // The index is stored immediately but the model is rebuilt later on the UI thread; callers
        // must run on the UI thread, because Display.getCurrent() is null on any other thread.
        if (canMoveToPage(pageIndex))
        {
            mCurrentPageIndex = pageIndex;
            // Assure the model is recreated after the current command has ended
            Display.getCurrent().asyncExec(new Runnable()
            {
                public void run()
                {
                    recreateModel();
                }
            });
        }
    }


    public boolean canMoveToPage(int pageIndex)
    {
        // Valid indices run from 0 to the page count minus one; with 3 pages, 0, 1 and 2 pass and
        // 3 fails, and with no pages every index fails.
        if (getPreviewDocumentHandler().getNumberOfPages() > pageIndex && pageIndex >= 0)
        {
            return true;
        }
        return false;
    }


    public void recreateModel(final double zoom)
    {
        // Runs under a busy cursor: the container is created once, with the handler's orientation
        // at that time, or cleared; then the page image is rendered, the designer objects are
        // added, the viewer gets the container as contents along with a fresh context menu
        // provider, listeners are notified, the Properties view is pointed at the contents, and
        // the page actions are updated.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
        {
            public void run()
            {
                if (mModelContainer == null)
                {
                    mModelContainer =
                        new DesignerObjectContainer(MarkingDesignerEditor.this,
                            getMomsConfigurationHandler().getCurrentOrientation());
                    mModelContainer.addModelListener(MarkingDesignerEditor.this);
                }
                else
                {
                    mModelContainer.clearChildren();
                }

                refreshPageImage(zoom);
                createDesignerObjects(zoom);
                GraphicalViewer viewer = getGraphicalViewer();
                viewer.setContents(mModelContainer);
                // Create context menu provider
                ContextMenuProvider cmProvider =
                    new MarkingDesignerContextMenuProvider(MarkingDesignerEditor.this, viewer, getActionRegistry());
                viewer.setContextMenu(cmProvider);
                // Tells the container's model listeners that its content has been replaced.
                mModelContainer.fireModelEvent(new PropertyChangeEvent(mModelContainer));
                IWorkbenchPage activePage =
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                if (activePage != null)
                {
                    // The Properties view, if open on the active page, is told that the viewer's
                    // contents are selected, so it shows the rebuilt container instead of stale
                    // objects.
                    PropertySheet view =
                        (PropertySheet)activePage.findView(CommonPlugin.getPropertiesViewID());
                    if (view != null)
                    {
                        view.selectionChanged(MarkingDesignerEditor.this, new StructuredSelection(viewer
                            .getContents()));
                    }
                }
                updateActions(mChangePageActions);
            }

        });
    }


    /**
     * Adds nothing without a container, a handler or a current owner. Markings need MARKINGS
     * enabled and either the show-all mode, no current marking configuration, or a parent equal to
     * the current one; each of their formats that can be displayed on the current page becomes one
     * object. With current configuration A and show-only-active on, a marking under B is skipped;
     * turning the flag off shows it.
     */
    private void createDesignerObjects(double zoom)
    {
        if (mModelContainer == null || mMomsConfigurationHandler == null
                || mMomsConfigurationHandler.getCurrentOwner() == null)
        {
            return;
        }
        AbstractExtensionOwner currentOwner = mMomsConfigurationHandler.getCurrentOwner();
        for (MarkingWrapper markingWrapper : currentOwner.getAllMarkingWrappers())
        {
            MarkingConfigurationWrapper parent = markingWrapper.getParent();
            MarkingConfigurationWrapper currentMarkingConfiguration =
                currentOwner.getCurrentMarkingConfigurationWrapper();
            if (mContentFilter.contains(MarkingDesignerContentTypes.MARKINGS)
                    && (!mShowOnlyActiveMarkings || currentMarkingConfiguration == null || parent
                        .equals(currentMarkingConfiguration)))
            {
                for (MarkingFormatWrapper markingFormatWrapper : markingWrapper.getMarkingFormatWrappers())
                {
                    if (mMomsConfigurationHandler.canDisplayMarkingFormat(markingFormatWrapper,
                        mCurrentPageIndex))
                    {
                        mModelContainer.add(DesignerObjectFactory.getNewDesignerObject(markingWrapper,
                            markingFormatWrapper, mMomsConfigurationHandler, zoom));
                    }
                }
            }
        }
        // Images depend only on page visibility and the IMAGES filter; they ignore the
        // active-configuration flags.
        for (ImageConfigurationWrapper imageWrapper : currentOwner.getAllImageWrappers())
        {
            if (mMomsConfigurationHandler.canDisplayImage(imageWrapper, mCurrentPageIndex)
                    && mContentFilter.contains(MarkingDesignerContentTypes.IMAGES))
            {
                mModelContainer.add(DesignerObjectFactory.getNewDesignerObject(imageWrapper,
                    mMomsConfigurationHandler, zoom));
            }
        }
        // Modifications are filtered like markings, against the owner's current modification
        // configuration and mShowOnlyActiveModifications.
        for (ModificationWrapper modificationWrapper : currentOwner.getAllModificationWrappers())
        {
            if (mMomsConfigurationHandler.canDisplayModification(modificationWrapper,
                mCurrentPageIndex))
            {
                ModificationConfigurationWrapper parent = modificationWrapper.getParent();
                ModificationConfigurationWrapper currentModificationConfiguration = currentOwner
                    .getCurrentModificationConfigurationWrapper();
                if (mContentFilter.contains(MarkingDesignerContentTypes.MODIFICATIONS)
                        && (!mShowOnlyActiveModifications || currentModificationConfiguration == null || parent
                            .equals(currentModificationConfiguration)))
                {
                    mModelContainer.add(DesignerObjectFactory.getNewDesignerObject(
                        modificationWrapper, mMomsConfigurationHandler, zoom));
                }
            }
        }
    }


    /**
     * Returns the action with the given id from action registry.
     * 
     * @param actionID id to search.
     * @return the action or null if there is none registered.
     */
    public IAction getAction(String actionID)
    {
        return getActionRegistry().getAction(actionID);
    }


    protected void createOwnActions()
    {
        // Copy, paste and select-element go into the selection actions, which GEF updates on every
        // selection change; the page actions go into mChangePageActions, which recreateModel
        // updates after each rebuild.
        ActionRegistry registry = getActionRegistry();
        IAction action;

        action = new CopyAction(this);
        registry.registerAction(action);
        getSelectionActions().add(action.getId());

        action = new PasteAction(this);
        registry.registerAction(action);
        getSelectionActions().add(action.getId());

        action = new NextPageAction(this);
        registry.registerAction(action);
        mChangePageActions.add(action.getId());

        action = new PrevPageAction(this);
        registry.registerAction(action);
        mChangePageActions.add(action.getId());

        ZoomManager zoomManager = getZoomManager();
        // The fit options appear in the zoom list together with ZOOM_LEVELS, the multiplier 1.0
        // shows zoom values unscaled, and the view starts at 100%.
        List zoomLevels = new ArrayList(3);
        zoomLevels.add(ZoomManager.FIT_ALL);
        zoomLevels.add(ZoomManager.FIT_WIDTH);
        zoomLevels.add(ZoomManager.FIT_HEIGHT);
        zoomManager.setZoomLevelContributions(zoomLevels);
        zoomManager.setZoomLevels(ZOOM_LEVELS);
        zoomManager.setUIMultiplier(1.0);
        zoomManager.setZoom(1.0);
        registry.registerAction(new ZoomInAction(getZoomManager()));
        registry.registerAction(new ZoomOutAction(getZoomManager()));

        // The select-document action of the action bar contributor gets this SelectDocumentAction
        // as menu creator, so its dropdown lists the sample documents; a null contributor skips
        // that link.
        IEditorActionBarContributor actionBarContributor = getEditorSite().getActionBarContributor();
        EditorContributor ec = (EditorContributor)actionBarContributor;
        action = new SelectDocumentAction(this);
        if (ec != null)
        {
            ec.getSelectDocumentAction().setMenuCreator((IMenuCreator)action);
        }
        registry.registerAction(action);

        action = new SelectElementInEditorAction(this);
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new ShowMarkingsAction(this);
        registry.registerAction(action);

        action = new ShowImagesAction(this);
        registry.registerAction(action);

        action = new ShowModificationsAction(this);
        registry.registerAction(action);
        
        action = new ShowOnlyActiveMarkingsAction(this);
        registry.registerAction(action);
        
        action = new ShowOnlyActiveModificationsAction(this);
        registry.registerAction(action);
    }


    public boolean canChangePageOrientation()
    {
        // Always true: every page orientation change is allowed.
        return true;
    }


    public void changeDocument(String fileName) throws CoreException
    {
        // Unknown names are ignored; a known name becomes the last document index and its file is
        // loaded, for example the second stored name sets index 1.
        int index = getProperties().getDocumentNames().indexOf(fileName);
        if (index != -1)
        {
            getProperties().setLastDocumentIndex(index);
            changeDocument(getProperties().getCurrentDocument());
        }
    }


    public void changeDocument(IFile file) throws CoreException
    {
        // Resets to the first page before rendering, so an index from the previous document is
        // never applied to the new one.
        mCurrentPageIndex = 0;
        mDocument = file;
        if (file != null)
        {
            // Force rendering
            clearDocumentHandlers();
            // The comparison is case-sensitive: "mfd" is rendered directly, while "MFD" takes the
            // formatting path.
            if ("mfd".equals(file.getFileExtension()))
            {
                try
                {
                    InputStream stream = file.getContents();
                    try
                    {
                        getRenderer().render(stream, getPreviewDocumentHandler());
                    }
                    finally
                    {
                        // The stream is closed even if rendering fails; the failure is rethrown
                        // unchecked.
                        stream.close();
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            else
            {
                SourceContent sourceContent =
                    TestDocumentContentManager.getInstance().createSourceContent(file);
                formatDocument(file, sourceContent);
            }
        }
        else
        {
            // Without a sample document an empty document named after the configuration file's
            // project is formatted, with the configuration file's path as document name.
            SourceContent sourceContent =
                new SourceContent(new EmptyDocumentReader(getCurrentFile().getProject().getName()));
            file = getCurrentFile();
            formatDocument(file, sourceContent);
        }
        // always recreate the model to ensure that the action buttons are enabled properly
        recreateModel();
    }


    public void formatDocument(IFile file, SourceContent sourceContent) throws CoreException
    {
        // Does nothing for null source content; any formatting failure is wrapped in a
        // CoreException with an error status carrying the original exception.
        if (sourceContent != null)
        {
            DocumentMetadata docMetadata =
                new DocumentMetadata(DocumentName.fromPath(file.getFullPath().toString()));
            List errors = new ArrayList();
            try
            {
                getFormatter().format(sourceContent, docMetadata, errors, getDocumentHandler(), null);
            }
            catch (Exception e)
            {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.markingdesigner", e
                    .getLocalizedMessage(), e));
            }
        }
    }


    public void selectDocument()
    {
        // The dialog is limited to the configuration file's project and to the MFD, document and
        // data binding resource types; only the first selected resource is used, and loading
        // errors are shown in a dialog rather than thrown.
        IFile currentFile = getCurrentFile();
        ResourceTypeFileDialogFilter filter =
            new ResourceTypeFileDialogFilter((currentFile == null ? null : currentFile.getProject()),
                new WorkbenchResourceType[] {WorkbenchResourceType.MFD, WorkbenchResourceType.DOCUMENT,
                        WorkbenchResourceType.DOCUMENT_DATA_BINDING});
        WorkspaceFileDialog fileSelectionDialog =
            new WorkspaceFileDialog(getSite().getShell(), filter, null, false, false);
        if (fileSelectionDialog.open() == Window.OK)
        {
            Object[] selection = fileSelectionDialog.getResult();
            if (selection.length > 0 && selection[0] instanceof IResource)
            {
                // The chosen path is added to the stored names, and then whatever the properties
                // report as current document is loaded.
                getProperties().addToDocumentNames(((IResource)selection[0]).getFullPath().toString());
                try
                {
                    changeDocument(getProperties().getCurrentDocument());
                }
                catch (CoreException e)
                {
                    CommonPlugin.errorMessage(getClass(), Messages
                        .getString("MarkingDesignerEditor.ErrorDialogTitle"), e
                        .getLocalizedMessage(), e.getStatus());
                }
            }
        }
    }


    private MTextFormatter getFormatter()
    {
        // Builds a "preview" formatter from the factory with the plugin's document user
        // information provider.
        if (mFormatter == null)
        {
            MTextFormatterFactory formatterFactory = getFormatterFactory();
            MTextFormatter formatter =
                formatterFactory.newFormatter(CommonPlugin.getInstance().getDocumentUserInformationProvider(),
                    "preview");
            return formatter;
        }
        return mFormatter;
    }


    private MTextFormatterFactory getFormatterFactory()
    {
        // The factory is created once from the workbench resource provider and from the UI's
        // barcode resolver, hyphenation engine, formatter configuration and encoding.
        if (mFormatterFactory == null)
        {
            UI ui = UI.getInstance();
            IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
            mFormatterFactory =
                new MTextFormatterFactory(resourceProvider, ui.getBarcodeResolver(),
                    ui.createHyphenationEngine(), ui.getFormatterConfiguration(null), ui
                        .getConfiguration().getEncoding());
        }
        return mFormatterFactory;
    }


    public MarkingDesignerProperties getProperties()
    {
        // The properties belong to the configuration file and are loaded once; load failures are
        // only logged and the unloaded object is still returned. The listener fires PROP_DIRTY on
        // every property change so the workbench asks isDirty again, which counts modified
        // properties.
        if (mProperties == null)
        {
            IFile currentFile = getCurrentFile();
            mProperties = new MarkingDesignerProperties(currentFile);
            try
            {
                mProperties.load(null);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(),
                    "Error loading properties for " + currentFile + ".", e);
            }
            catch (IOException e)
            {
                CommonPlugin.logError(getClass(),
                    "Error loading properties for " + currentFile + ".", e);
            }
            mModelPropertyChangeListener = new ModelPropertyChangeAdapter()
            {
                public void propertyChange(String propertyName, String value, String oldValue)
                {
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                }
            };
            mProperties.addModelPropertyChangeListener(mModelPropertyChangeListener);
        }
        return mProperties;
    }


    public IFile getCurrentFile()
    {
        // Resolution order: an IFile adapter of the input first, then the storage path mapped into
        // the workspace root; null when neither works, when the storage has no path or when
        // getStorage fails.
        IEditorInput input = getEditorInput();
        if (input != null)
        {
            IFile file = (IFile)Adapters.adapt(input, IFile.class, true);
            if (file != null)
            {
                return file;
            }
        }
        if (input instanceof IStorageEditorInput)
        {
            IStorageEditorInput storageInput = (IStorageEditorInput)input;
            try
            {
                IPath path = storageInput.getStorage().getFullPath();
                if (path == null)
                {
                    return null;
                }
                return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            }
            catch (CoreException e)
            {
                return null;
            }
        }
        return null;
    }


    @Override
    protected void initializeGraphicalViewer()
    {
        // The classic stack listener is added after the superclass has initialized the viewer and
        // is removed again in dispose.
        super.initializeGraphicalViewer();
        mCommandStackListener = createCommandStackListener();
        getCommandStack().addCommandStackListener(mCommandStackListener);
    }


    private IDOMDocument getDomDocument()
    {
        IDOMDocument result = null;
        // The buffer's document is preferred, so unsaved buffer content is what the handler sees.
        if (mBuffer != null)
        {
            // Prefer buffer if buffer exists, for 'Revert' to display prior saved data
            result = XMLEditorUtils.resolveDOMDocument(mBuffer.getDocument());
        }
        if (result == null)
        {
            // Fall back to stored document
            result = XMLEditorUtils.resolveDOMDocument(getCurrentFile());
        }
        return result;
    }


    public MomsConfigurationHandler getMomsConfigurationHandler(boolean forceReload)
    {
        // With forceReload a new handler replaces the old one; it is not connected here,
        // doSetInput does that.
        if (mMomsConfigurationHandler == null || forceReload)
        {
            mMomsConfigurationHandler = new MomsConfigurationHandler(this);
        }
        return mMomsConfigurationHandler;
    }


    public MomsConfigurationHandler getMomsConfigurationHandler()
    {
        return getMomsConfigurationHandler(false);
    }


    /**
     * Changes the current extension owner and recreates the designer model
     * if the owner has changed. The undo and redo history acts on the replaced page's designer
     * objects, so it is cleared; its unsaved edits keep the editor dirty.
     */
    public void changeExtensionOwner(AbstractExtensionOwner owner)
    {
        if (getMomsConfigurationHandler().changeOwner(owner))
        {
            mConfigurationDirty |= getCommandStack().isDirty();
            getCommandStack().flush();
            recreateModel();
        }
    }


    public String getCurrentDocumentName()
    {
        // Full workspace path of the sample document, or null when none is chosen.
        if (mDocument != null)
        {
            return mDocument.getFullPath().toString();
        }
        return null;
    }


    public void selectDesignerObjects(List<AbstractDesignerObject> objects)
    {
        // Clears the selection, then selects every child edit part whose model is in the list;
        // before the container is set as contents nothing happens.
        if (mDesignerRootEdit.getContents() instanceof ModelContainerEditPart)
        {
            getGraphicalViewer().getSelectionManager().deselectAll();
            for (Object child : ((ModelContainerEditPart)mDesignerRootEdit.getContents()).getChildren())
            {
                if (child instanceof AbstractEditPart)
                {
                    AbstractEditPart part = (AbstractEditPart)child;
                    if (objects.contains(part.getModel()))
                    {
                        getGraphicalViewer().getSelectionManager().appendSelection(part);
                    }
                }
            }
        }
    }


    /**
     * @return the zoom manager of the root edit part, or null if there is none.
     */
    public ZoomManager getZoomManager()
    {
        if (mDesignerRootEdit != null)
        {
            return mDesignerRootEdit.getZoomManager();
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class type)
    {
        // Exposes the zoom manager through adaptation, which is how zoom contributions find it.
        if (type == ZoomManager.class)
        {
            return getZoomManager();
        }
        return super.getAdapter(type);
    }


    /** 
     * @see org.eclipse.draw2d.zoom.ZoomListener#zoomChanged(double)
     */
    public void zoomChanged(double zoom)
    {
        recreateModel(zoom);
    }


    @Override
    public void dispose()
    {
        // Every listener the editor registered is removed before the superclass disposes the
        // viewer: zoom, properties (which are also released), part, model, GEF preferences and
        // both command stack listeners.
        getZoomManager().removeZoomListener(this);
        if (mProperties != null)
        {
            mProperties.removeModelPropertyChangeListener(mModelPropertyChangeListener);
            mProperties.release();
        }
        removePartListener();
        if (mModelContainer != null)
        {
            mModelContainer.removeModelListener(this);
        }
        InternalGEFPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(mGefPropertyChangeListener);
        getCommandStack().removeCommandStackEventListener(mCommandStackEventListener);
        getCommandStack().removeCommandStackListener(mCommandStackListener);
        super.dispose();
    }


    public void recreateModel()
    {
        // Falls back to zoom 1 before the root edit part and its zoom manager exist.
        double zoom = 1;
        if (getZoomManager() != null)
        {
            zoom = getZoomManager().getZoom();
        }
        recreateModel(zoom);
    }


    @Override
    protected void createGraphicalViewer(Composite parent)
    {
        // The viewer is placed inside a RulerComposite, which needs the viewer to draw rulers;
        // getGraphicalControl returns this composite so the flyout palette lays out the composite
        // and not the bare viewer control.
        mRulerComposite = new RulerComposite(parent, SWT.NONE);
        super.createGraphicalViewer(mRulerComposite);
        mRulerComposite.setGraphicalViewer((ScrollingGraphicalViewer)getGraphicalViewer());
    }


    protected Control getGraphicalControl()
    {
        return mRulerComposite;
    }


    @Override
    public boolean isDirty()
    {
        // Any one source makes the editor dirty: configuration tree edits, the command stack,
        // modified properties or a dirty buffer. After saveCurrentState has written edits into the
        // buffer, the buffer alone keeps the editor dirty.
        boolean result = mConfigurationDirty;
        result |= super.isDirty();
        result |= isPropertiesDirty();
        if (mBuffer != null)
        {
            result |= mBuffer.isDirty();
        }
        return result;
    }


    private boolean isPropertiesDirty()
    {
        if (mProperties != null)
        {
            return mProperties.isModified();
        }
        return false;
    }


    @Override
    protected void setInput(IEditorInput input)
    {
        // The old input and buffer are released before the superclass switches inputs, while
        // getEditorInput still returns the old input.
        disconnectEditorInput(getEditorInput());
        disconnectBuffer();
        super.setInput(input);
        doSetInput(input);
    }


    @Override
    protected void setInputWithNotify(IEditorInput input)
    {
        disconnectEditorInput(getEditorInput());
        disconnectBuffer();
        super.setInputWithNotify(input);
        doSetInput(input);
    }


    private void doSetInput(IEditorInput input)
    {
        // The buffer is connected first so getDomDocument can prefer it, then the document
        // provider, then the handler is connected to the resulting DOM.
        getFileBuffer();
        connectEditorInput(input);
        getMomsConfigurationHandler().connect(getDomDocument());
    }


    private void connectEditorInput(IEditorInput input)
    {
        // getDocumentProvider also attaches the element state listener; connection failures are
        // only logged.
        IDocumentProvider provider = getDocumentProvider();
        if (provider != null)
        {
            try
            {
                provider.connect(input);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(),
                    "Error connecting editor input to the document provider.", e);
            }
        }
    }


    private void disconnectEditorInput(IEditorInput input)
    {
        // The element state listener is removed whenever a provider exists; disconnecting is
        // skipped for a null input.
        if (mDocumentProvider != null)
        {
            mDocumentProvider.removeElementStateListener(mElementStateListener);
            if (input != null)
            {
                mDocumentProvider.disconnect(input);
            }
        }
    }


    private IDocumentProvider getDocumentProvider()
    {
        IEditorInput editorInput = getEditorInput();
        if (mDocumentProvider == null && editorInput != null)
        {
            // The provider is looked up once per editor and keeps its element state listener while
            // it is attached.
            mDocumentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(editorInput);
            if (mDocumentProvider != null)
            {
                mDocumentProvider.addElementStateListener(mElementStateListener);
            }
        }
        return mDocumentProvider;
    }


    @Override
    protected void setSite(IWorkbenchPartSite site)
    {
        // The listener is removed from the old site's page before moving to the new one, so it is
        // never registered twice.
        removePartListener();
        super.setSite(site);
        addPartListener();
    }


    /**
     * The model is reloaded from the DOM only if the buffer changed behind the editor's back while
     * it was inactive; the undo and redo history acts on the replaced page's designer objects, so
     * it is then cleared. mTmpDirtyState is cleared because the buffer now reflects all pending
     * edits.
     */
    public void partActivated(IWorkbenchPart part)
    {
        if (part instanceof IEditorPart)
        {
            // Only editor parts change the flag; activating a view leaves mActiveEditor as it is.
            if (part.equals(this))
            {
                mActiveEditor = true;
                BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
                {
                    public void run()
                    {
                        // getFileBuffer reconnects the buffer if it was released or never
                        // connected.
                        ITextFileBuffer buffer = getFileBuffer();
                        if (buffer != null && mNeedUpdate)
                        {
                            getCommandStack().flush();
                            mMomsConfigurationHandler.reload(getDomDocument());
                            recreateModel();
                            mNeedUpdate = false;
                        }
                        mTmpDirtyState = false;
                        firePropertyChange(PROP_DIRTY);
                    }
                });
            }
            else
            {
                mActiveEditor = false;
            }
        }
    }


    public void partBroughtToTop(IWorkbenchPart part)
    {
    }


    public void partClosed(IWorkbenchPart part)
    {
        // On close of this editor the input and buffer are released, reverting a buffer dirtied by
        // unsaved designer edits.
        if (equals(part))
        {
            disconnectEditorInput(getEditorInput());
            disconnectBuffer();
        }
    }


    private void disconnectBuffer()
    {
        // The listener is removed first so the revert does not flag mNeedUpdate; a dirty buffer is
        // reverted so unsaved content written by saveCurrentState does not stay in the shared
        // buffer; the field is cleared even if revert or disconnect fails.
        if (mBuffer != null)
        {
            if (mBuffer.getDocument() != null)
            {
                mBuffer.getDocument().removeDocumentListener(mDocumentListener);
            }
            try
            {
                if (mBuffer.isDirty())
                {
                    mBuffer.revert(null);
                }
                ITextFileBufferManager fileBufferManager = FileBuffers.getTextFileBufferManager();
                fileBufferManager.disconnect(mBuffer.getLocation(), LocationKind.IFILE, new NullProgressMonitor());
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), "Error reverting file buffer.", e);
            }
            mBuffer = null;
        }
    }


    public void partDeactivated(IWorkbenchPart part)
    {
        // The deactivated part is not checked: while this editor was the last editor activated,
        // any deactivation pushes pending edits into the buffer, so other editors of the same file
        // see them.
        if (mActiveEditor)
        {
            saveCurrentState();
        }
    }


    public void saveCurrentState()
    {
        try
        {
            // Command values are always written into the configuration; the buffer is rewritten
            // only when designer edits are pending, and failures are logged rather than thrown.
            mMomsConfigurationHandler.saveCommandValues();
            if (mTmpDirtyState)
            {
                updateFileBuffer();
                mTmpDirtyState = false;
            }
        }
        catch (Exception e)
        {
            CommonPlugin.logError(getClass(), "Error updating text file buffer.", e);
        }
    }


    public void partOpened(IWorkbenchPart part)
    {
    }


    private void removePartListener()
    {
        // Both part listener helpers skip silently when there is no editor site or page yet.
        IEditorSite editorSite = getEditorSite();
        if (editorSite != null)
        {
            IWorkbenchPage page = editorSite.getPage();
            if (page != null)
            {
                page.removePartListener(this);
            }
        }
    }


    private void addPartListener()
    {
        IEditorSite editorSite = getEditorSite();
        if (editorSite != null)
        {
            IWorkbenchPage page = editorSite.getPage();
            if (page != null)
            {
                page.addPartListener(this);
            }
        }
    }


    /** 
     * Recreates the designer model.
     */
    public void refresh()
    {
        recreateModel();
    }


    /** 
     * @see org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#createPaletteViewerProvider()
     */
    @Override
    protected PaletteViewerProvider createPaletteViewerProvider()
    {
        return new PaletteViewerProvider(getEditDomain())
        {
            public org.eclipse.gef.ui.palette.PaletteViewer createPaletteViewer(final Composite parent)
            {
                // Kept so the GEF preference listener can relayout the palette area later.
                mPaletteComposite = parent;
                // Inside a PageBook the palette lives in a view; otherwise the parent is the
                // flyout composite with a title and a toolbar, laid out in two columns where the
                // title fills and the toolbar button stays at the end.
                if (!(parent instanceof PageBook))
                {
                    // Adapt layout
                    GridLayout layout = new GridLayout(2, false);
                    layout.horizontalSpacing = 0;
                    layout.verticalSpacing = 0;
                    layout.marginHeight = 0;
                    layout.marginWidth = 0;
                    parent.setLayout(layout);
                    // set layout data of the two controls
                    Control[] children = parent.getChildren();
                    if (children.length > 1)
                    {
                        // Set layout data of target view label
                        Control title = children[0];
                        title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
                        // Set layout data of tool bar
                        Control button = children[1];
                        button.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false));
                    }
                }
                // The sash spans both columns below the title and toolbar row.
                mPaletteSashForm = new SashForm(parent, SWT.VERTICAL);
                mPaletteSashForm.setBackground(SystemColor.LIST_BACKGROUND);
                GridData layoutData = new GridData(GridData.FILL_BOTH);
                layoutData.horizontalSpan = 2;
                mPaletteSashForm.setLayoutData(layoutData);

                Composite paletteComposite = new Composite(mPaletteSashForm, SWT.NONE);
                GridLayout layout = new GridLayout();
                layout.horizontalSpacing = 0;
                layout.verticalSpacing = 0;
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                paletteComposite.setLayout(layout);

                // The palette viewer goes into the upper sash part; when its control is disposed,
                // the whole sash with the configuration view is disposed too.
                PaletteViewer paletteViewer = super.createPaletteViewer(paletteComposite);
                Control paletteViewerControl = paletteViewer.getControl();
                paletteViewerControl.setLayoutData(new GridData(GridData.FILL_BOTH));
                paletteViewerControl.addDisposeListener(new DisposeListener()
                {
                    public void widgetDisposed(DisposeEvent e)
                    {
                        disposePaletteControls(e.getSource());
                    }
                });
                installConfigurationView(mPaletteSashForm);
                // The palette gets 40 percent of the height and the configuration view 60 percent.
                mPaletteSashForm.setWeights(new int[] {40, 60});
                // The relayout runs after the palette is assembled, once the current event has
                // been processed.
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        // the editor may have been closed in the meantime
                        if (!parent.isDisposed())
                        {
                            parent.layout(true, true);
                        }
                    }

                });
                return paletteViewer;
            }

        };
    }


    /**
     * Walks up from the disposed palette control to the nearest SashForm, disposes it and
     * relayouts the grandparent of the sash's parent; a source that is not a composite or is
     * already disposed is ignored.
     */
    protected void disposePaletteControls(Object source)
    {
        if (!(source instanceof Composite))
        {
            return;
        }
        Composite composite = (Composite)source;
        if (((Composite)source).isDisposed())
        {
            // Parent container was already disposed. No action needed.
            return;
        }
        Composite parent = composite.getParent();
        Composite sashParent = null;
        while (parent != null)
        {
            if (parent instanceof SashForm)
            {
                sashParent = parent.getParent();
                parent.dispose();
                break;
            }
            parent = parent.getParent();
        }
        // Dispose not only destroys the controls, it also sets their size
        // to 0, so that 0 will be used for the next layout calculation.
        // GEF does use neither Dispose() nor Pack() to remove the whole toolbar
        // from the parent composite. As workaround a layout is forced here.
        if (sashParent != null && sashParent.getParent() != null)
        {
            sashParent.getParent().layout(true, true);
        }
    }


    private void installConfigurationView(Composite parent)
    {
        // A single column: the title canvas on top at its own height and the configuration
        // composite filling the rest.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        mCanvas = new ConfigurationTitleCanvas(composite);
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        mCanvas.setLayoutData(gridData);

        MarkingConfigurationComposite.MarkingConfigurationChangeListener listener =
            createMarkingConfigurationChangeListener();
        mConfigurationComposite =
            new MarkingConfigurationComposite(composite, false, false, listener, false)
            {
                // Besides the composite's own actions, the activate action's enablement is updated
                // from the current tree selection.
                protected void updateActions()
                {
                    super.updateActions();
                    MarkingDesignerEditor.this.mActivateAction.setEnabled(canActivateElement(null));
                }

            };
        mConfigurationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Uses the handler field directly, so the handler must already exist when the palette is
        // built.
        mConfigurationComposite.initialize(mMomsConfigurationHandler);
        createConfigurationTreePopupMenu();
    }


    public MarkingConfigurationComposite.MarkingConfigurationChangeListener createMarkingConfigurationChangeListener()
    {
        MarkingConfigurationComposite.MarkingConfigurationChangeListener listener =
            new MarkingConfigurationComposite.MarkingConfigurationChangeListener()
            {

                public void onSelectionChanged(List selectedList)
                {
                }


                public boolean onDoubleClickItem(Object item)
                {
                    boolean result = false;
                    // An activatable item is activated first; when only active objects are shown
                    // the visible set changes, so the model is rebuilt. Then the matching designer
                    // objects are selected, and the return value is true if either step acted.
                    if (canActivateElement(item))
                    {
                        mActivateAction.run();
                        if (mShowOnlyActiveMarkings || mShowOnlyActiveModifications)
                        {
                            recreateModel();
                        }
                        result = true;
                    }
                    result |= selectElements(item);
                    return result;
                }


                public void itemRenamed(AbstractMomsConfigurationObject item)
                {
                    // Renaming marks the configuration dirty without rebuilding the model.
                    mConfigurationDirty = true;
                    firePropertyChange(PROP_DIRTY);
                }


                // Every delete marks the configuration dirty. The model is refreshed only if the
                // deleted item belongs to the current extension owner; the undo and redo history
                // acts on the replaced page's designer objects, so it is then cleared. A
                // MarkingFormatWrapper reaches its owner through two parent levels.
                public boolean itemDeleted(AbstractMomsConfigurationObject item)
                {
                    mConfigurationDirty = true;
                    firePropertyChange(PROP_DIRTY);
                    AbstractExtensionOwner currentOwner =
                        mMomsConfigurationHandler.getCurrentOwner();
                    boolean reload = false;
                    if (item instanceof AbstractConfigurationWrapper)
                    {
                        if (((AbstractConfigurationWrapper)item).getOwner().equals(currentOwner))
                        {
                            reload = true;
                        }
                    }
                    else if (item instanceof MarkingWrapper)
                    {
                        if (((MarkingWrapper)item).getParent().getOwner().equals(currentOwner))
                        {
                            reload = true;
                        }
                    }
                    else if (item instanceof MarkingFormatWrapper)
                    {
                        if (((MarkingFormatWrapper)item).getParent().getParent().getOwner().equals(
                            currentOwner))
                        {
                            reload = true;
                        }
                    }
                    else if (item instanceof ModificationWrapper)
                    {
                        if (((ModificationWrapper)item).getParent().getOwner().equals(currentOwner))
                        {
                            reload = true;
                        }
                    }
                    if (reload)
                    {
                        getCommandStack().flush();
                        refresh();
                    }
                    return reload;
                }


                @Override
                public void itemAdded(AbstractMomsConfigurationObject item)
                {
                    // Adding marks the configuration dirty without rebuilding; new items appear at
                    // the next rebuild.
                    mConfigurationDirty = true;
                    firePropertyChange(PROP_DIRTY);
                }
            };
        return listener;
    }


    protected boolean selectElements(Object item)
    {
        // Save selection of designer objects belonging to selected wrapper
        List list = new ArrayList();
        // A marking contributes all its formats, while images, formats and modifications
        // contribute themselves; any other item selects nothing but still clears the selection. A
        // marking with two formats of which one is on the current page selects one object and
        // returns true.
        List<AbstractDesignerObject> toSelect = new ArrayList<AbstractDesignerObject>();
        if (item instanceof MarkingWrapper)
        {
            list.addAll(((MarkingWrapper)item).getMarkingFormatWrappers());
        }
        else if (item instanceof ImageConfigurationWrapper || item instanceof MarkingFormatWrapper
                || item instanceof ModificationWrapper)
        {
            list.add(item);
        }
        for (AbstractDesignerObject object : mModelContainer.getChildren())
        {
            Object adapter = object.getAdapter(AbstractMomsConfigurationObject.class);
            if (list.contains(adapter))
            {
                toSelect.add(object);
            }
        }
        selectDesignerObjects(toSelect);
        if (list.size() > 0)
        {
            return true;
        }
        return false;
    }


    protected boolean canActivateElement(Object element)
    {
        // Without an explicit element the single tree selection is used; && binds tighter than ||,
        // so an explicit element is always checked, whatever the tree selection.
        boolean enabled =
            element != null || mConfigurationComposite != null
                    && mConfigurationComposite.getSelectedList().size() == 1;
        // Enabled only if activation would change something: the current owner itself, or the
        // current marking or modification configuration, gives false. Specific wrapper types are
        // tested before the general configuration wrapper, which excludes extension pack
        // references; other types give false.
        if (enabled)
        {
            Object selected =
                (element != null) ? element : mConfigurationComposite.getSelectedList().get(0);
            AbstractExtensionOwner currentOwner = mMomsConfigurationHandler.getCurrentOwner();
            if (selected instanceof AbstractExtensionOwner)
            {
                enabled = !selected.equals(currentOwner);
            }
            else if (selected instanceof ExtensionPackReferenceWrapper)
            {
                enabled =
                    !((ExtensionPackReferenceWrapper)selected).getExtPackOverridesOwner().equals(
                        currentOwner);
            }
            else if (selected instanceof MarkingConfigurationWrapper)
            {
                MarkingConfigurationWrapper conf = (MarkingConfigurationWrapper)selected;
                enabled = !conf.equals(currentOwner.getCurrentMarkingConfigurationWrapper());
            }
            else if (selected instanceof ModificationConfigurationWrapper)
            {
                ModificationConfigurationWrapper conf = (ModificationConfigurationWrapper)selected;
                enabled = !conf.equals(currentOwner.getCurrentModificationConfigurationWrapper());
            }
            else if (selected instanceof AbstractConfigurationWrapper)
            {
                AbstractConfigurationWrapper conf = (AbstractConfigurationWrapper)selected;
                enabled =
                    !(conf instanceof ExtensionPackReferenceWrapper)
                            && !conf.getOwner().equals(currentOwner);
            }
            else if (selected instanceof MarkingWrapper)
            {
                MarkingConfigurationWrapper conf = ((MarkingWrapper)selected).getParent();
                enabled = (conf != null && !conf.equals(currentOwner
                    .getCurrentMarkingConfigurationWrapper()));
            }
            else if (selected instanceof ModificationWrapper)
            {
                ModificationConfigurationWrapper conf =
                    ((ModificationWrapper)selected).getParent();
                enabled =
                    (conf != null && !conf.equals(currentOwner
                        .getCurrentModificationConfigurationWrapper()));
            }
            else
            {
                enabled = false;
            }
        }
        return enabled;
    }


    private void createConfigurationTreePopupMenu()
    {
        // Add, rename and delete, then extension pack references, then activate, with separators
        // between the groups.
        Tree tree = mConfigurationComposite.getTreeViewer().getTree();
        MenuManager popupMenu = new MenuManager();
        popupMenu.add(mConfigurationComposite.getActionAdd());
        popupMenu.add(mConfigurationComposite.getActionRename());
        popupMenu.add(mConfigurationComposite.getActionDelete());
        popupMenu.add(new Separator());
        popupMenu.add(mConfigurationComposite.getExtPackReferences());
        popupMenu.add(new Separator());
        popupMenu.add(mActivateAction);
        Menu menu = popupMenu.createContextMenu(tree);
        tree.setMenu(menu);
    }


    @Override
    protected FlyoutPaletteComposite.FlyoutPreferences getPalettePreferences()
    {
        // Relayouts the palette parent's parent when the palette state or dock location preference
        // changes; changes that arrive before the palette exists are ignored.
        mGefPropertyChangeListener = new Preferences.IPropertyChangeListener()
        {
            public void propertyChange(Preferences.PropertyChangeEvent event)
            {
                if (mPaletteComposite == null)
                {
                    return;
                }
                if (PALETTE_STATE.equals(event.getProperty())
                        || PALETTE_DOCK_LOCATION.equals(event.getProperty()))
                {
                    // Relayout the palette when its state or dock location changes
                    mPaletteComposite.getParent().layout(true, true);
                }
            }

        };
        InternalGEFPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(
            mGefPropertyChangeListener);
        return super.getPalettePreferences();
    }


    /** 
     * @see de.dorrevia.mtext.workbench.markingdesigner.model.ModelListener#modelChanged(de.dorrevia.mtext.workbench.markingdesigner.model.events.ModelEvent)
     */
    public void modelChanged(ModelEvent event)
    {
        // Only structure changes refresh the configuration tree, at the current owner; other model
        // events are ignored here.
        if (event instanceof StructureChangeEvent)
        {
            if (mConfigurationComposite != null && mMomsConfigurationHandler != null)
            {
                mConfigurationComposite.refresh(mMomsConfigurationHandler.getCurrentOwner());
            }
        }
    }


    /** 
     * @see org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#createPalettePage()
     */
    @Override
    protected CustomPalettePage createPalettePage()
    {
        return new ConfigurationPaletteViewerPage(getPaletteViewerProvider());
    }


    /**
     * Returns which contents should be included in the view as configured with the actions from the content menu.
     * 
     * @return set storing which content types should be shown
     */
    public EnumSet<MarkingDesignerContentTypes> getContentFilter()
    {
        // Returns the live set, not a copy: changes to it take effect at the next recreateModel.
        return mContentFilter;
    }


    /**
     * Returns the value of the 'show only active markings' button state. 
     * If true, only the designer objects for active marking configuration are visible.
     * 
     * @return the value of the 'show only active markings' button state.
     */
    public boolean isShowOnlyActiveMarkings()
    {
        return mShowOnlyActiveMarkings;
    }


    /**
     * Activates/deactivates the 'show only active markings' state.
     * If set to true, only the markings from the active marking configuration are displayed, otherwise all designer objects.
     * 
     * @param showOnlyActiveMarkings the value to set the option
     */
    public void setShowOnlyActiveMarkings(boolean showOnlyActiveMarkings)
    {
        mShowOnlyActiveMarkings = showOnlyActiveMarkings;
        // The model is rebuilt at the current zoom so the change shows at once.
        recreateModel();
    }


    /**
     * Returns the configuration composite.
     * 
     * @return the configuration composite.
     */
    public MarkingConfigurationComposite getConfigurationComposite()
    {
        return mConfigurationComposite;
    }

    /**
     * Returns the value of the 'show only active modifications' button state. 
     * If true, only the designer objects for active modification configuration are visible.
     * 
     * @return the value of the 'show only active modifications' button state.
     */
    public boolean isShowOnlyActiveModifications()
    {
        return mShowOnlyActiveModifications;
    }


    /**
     * Activates/deactivates the 'show only active modifications' state.
     * If set to true, only the modifications from the active modification configuration are displayed, otherwise all designer objects.
     * 
     * @param showOnlyActiveModifications the value to set the option
     */
    public void setShowOnlyActiveModifications(boolean showOnlyActiveModifications)
    {
        mShowOnlyActiveModifications = showOnlyActiveModifications;
        // Rebuilt at once, like the marking flag, at the current zoom.
        recreateModel();
    }


}
