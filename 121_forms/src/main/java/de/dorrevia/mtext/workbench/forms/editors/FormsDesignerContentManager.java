/*
 * Builds the page model of a forms designer from the edited model file. It loads a test document
 * that includes that model, formats it, and places each graphic, barcode, form field and text
 * frame syntax element on a formatted page. reload throttles itself, then loadTestDocument reads
 * the test document, falling back to an empty reader. The inner document factory loads it and
 * appends an include of the edited model when the debugger reports the resource was not found.
 * loadPages then formats the document, groups elements into FormsDesignerPageInfo objects by page
 * offset, and attaches guidelines, virtual groups and grid settings from the model properties.
 * mImageSearchDebugger is the shared state: it is created for each load and reset by the factory,
 * and its element map and model ranges feed loadPages, so loadTestDocument must run first.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.ColorOption;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.EditorViewPageBreakListener;
import de.dorrevia.mtext.editor.view.FormattedState;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.Hyphenation;
import de.dorrevia.mtext.editor.view.ViewFactory;
import de.dorrevia.mtext.editor.view.ViewFactoryColors;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DocumentFactory;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.IReferencedDocumentChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelContextProvider;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.common.util.EmptyDocumentReader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.overview.ITestDocumentChangeListener;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.model.AddChildModelListener;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DisplayTextResolvingObject;
import de.dorrevia.mtext.workbench.forms.model.GuidelineData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class FormsDesignerContentManager implements AddChildModelListener {

    /**
     * Only elements whose exact runtime class is in this list are collected by loadSyntaxList. The
     * contains check compares Class objects by equality, so subclasses of these classes are not
     * matched.
     */
    private static List<Class> ALLOWED_SYNTAX_ELEMENT_CLASSES = new ArrayList<Class>();

    static {
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(BarcodeSyntax.class);
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(GrfVectorGraphicSyntax.class);
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(BitmapImageSyntax.class);
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(GrfBitmapSyntax.class);
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(TextFrameSyntax.class);
        ALLOWED_SYNTAX_ELEMENT_CLASSES.add(FormFieldContainerSyntax.class);
    }

    /**
     * The model file open in the designer. It may be null, in which case the resource and test
     * document names stay null and project lookups yield null or an empty name.
     */
    private final IFile mEditedFile;
    /**
     * Formatted test document from the last load. It is set to null when loading fails, which
     * makes loadPages return right after clearing the pages.
     */
    protected Document mDocument;
    protected final DocumentProviderDocumentFactory mDocumentFactory;

    /**
     * Formatted view of mDocument, rebuilt by each loadPages call and handed to every page info
     * created in that call.
     */
    private DocumentView mDocumentView;

    /**
     * Full document name of the edited file; it binds each debugger and builds the include
     * reference appended to the test document.
     */
    private final String mEditedResourceName;

    /**
     * Holds mEditedResourceName only while DocumentProviderDocumentFactory.loadDocumentStream
     * runs; the finally block there sets it back to null.
     */
    protected String mCurrentEditedResourceName;

    /**
     * Notified when a referenced document other than the edited model changes; may be null, in
     * which case nothing is notified.
     */
    private final ITestDocumentChangeListener mTestDocumentChangeHandler;

    private final ModelProperties mModelProperties;

    /**
     * Name under which the test document is loaded, derived once in the constructor and never
     * changed afterwards.
     */
    private final DocumentName mTestDocumentName;

    /**
     * Accumulator filled by loadSyntaxList; each getSyntaxList call replaces it with a new list.
     */
    private List<ISyntaxElement> mSyntaxList;

    /**
     * Created anew by every loadTestDocument call. It carries the element-to-part map, model
     * ranges and field types gathered while the document was read.
     */
    private ImageSearchDebugger mImageSearchDebugger;

    /**
     * Wall-clock start time of the last accepted reload, in milliseconds.
     */
    private long mLastReloadAt;
    /**
     * Duration of the last accepted reload in milliseconds; getTimeToNextReload waits ten times
     * this value.
     */
    private long mLastReloadTimeTaken;
    /**
     * Resolves the display texts of the designer objects.
     */
    private FormsDesignerDisplayTextResolver mResolver;
    /**
     * Set when a test content error marker was placed on the edited file, so that the next read
     * without error removes it.
     */
    private boolean mErrorMarkerSet;
    /**
     * Optional; resolves the test scenario name to a scenario object for dataBinding test
     * documents.
     */
    private ScenariosModel mScenariosModel;

    /**
     * Derives the edited resource name and the test document name from the edited file. The test
     * document path defaults to _default_.mtx in the edited file's project unless the model
     * properties name a test document file. Example: with no configured file and project P,
     * "/P/_default_.mtx" becomes "\P\_default_.mtx" before parsing. The factory is created last
     * through the overridable createDocumentProviderDocumentFactory.
     */
    public FormsDesignerContentManager(IFile editedFile, ModelProperties modelProperties, ITestDocumentChangeListener testDocumentChangeHandler) {
        mEditedFile = editedFile;
        mModelProperties = modelProperties;
        mTestDocumentChangeHandler = testDocumentChangeHandler;
        if (mEditedFile != null) {
            IPath fullPath = mEditedFile.getFullPath();
            String name = PathUtil.toMTextPath(fullPath);
            mEditedResourceName = new DocumentName(name).getFullName();
            name = DocumentName.fromPath(name).getName();
            String path = "/" + getEditedFileProjectName() + "/_default_.mtx";
            IFile testDocumentFile = getTestDocumentFile();
            if (testDocumentFile != null) {
                path = testDocumentFile.getFullPath().toString();
            }
            // Convert to a backslash-separated path with a leading backslash
            path = '\\' + path.replace('/', '\\');
            mTestDocumentName = DocumentName.fromPath(path);
        } else {
            mEditedResourceName = null;
            mTestDocumentName = null;
        }
        mResolver = new FormsDesignerDisplayTextResolver();
        mDocumentFactory = createDocumentProviderDocumentFactory();
    }

    /**
     * Subclasses can override this to supply another factory. Because it runs inside the
     * constructor, an override must not rely on subclass fields being initialized yet.
     */
    protected DocumentProviderDocumentFactory createDocumentProviderDocumentFactory() {
        return new DocumentProviderDocumentFactory();
    }

    /**
     * Prefers the configured test document file and falls back to the default one. Returns null
     * when there are no model properties or neither file is set.
     */
    public IFile getTestDocumentFile() {

        IFile testDocumentFile = null;

        if (mModelProperties != null) {
            testDocumentFile = mModelProperties.getTestDocumentFile();

            if (testDocumentFile == null) {
                testDocumentFile = mModelProperties.getDefaultTestDocumentFile();
            }
        }
        return testDocumentFile;
    }

    /**
     * Parses the test document through the model properties using the plugin's syntax analysis
     * helper. An IOException and missing model properties both yield null.
     */
    public MTextDocumentSyntax getTestDocument() {
        if (mModelProperties != null) {
            try {
                return mModelProperties.getTestDocumentSyntax(CommonPlugin.getInstance().getSyntaxAnalysisHelper(), false);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Computes how long to wait before triggering the next reload.
     *
     * @return the time to next reload or 0 if a reload can be done immediately.
     */
    public long getTimeToNextReload() {
        long now = System.currentTimeMillis();
        long pause = now - mLastReloadAt;
        // The wait grows with the cost of the last reload and is capped at six seconds. Example: a
        // reload that took 200 ms gives waitTime 2000, so 1500 ms after it started the method
        // returns 500. A reload that took 800 ms gives 8000, which is capped to 6000.
        long waitTime = 10 * mLastReloadTimeTaken;
        if (waitTime > 6000) {
            waitTime = 6000;
        }
        if (pause < waitTime) {
            return waitTime - pause;
        } else {
            return 0;
        }
    }

    /**
     * Returns false without doing anything while inside the throttle window. Otherwise it loads
     * the test document with a limit of 16000 on the initial call and 3000 on later ones, and
     * rebuilds the pages. It returns true unless the debugger reports it was terminated.
     */
    public boolean reload(FormsDesignerContentManagerContext data, boolean initial) {
        long now = System.currentTimeMillis();
        if (getTimeToNextReload() > 0) {
            // Too soon after the last reload - try later
            return false;
        }
        // Recorded before loading, so the throttle measures pauses from the start of this reload
        // rather than its end.
        mLastReloadAt = now;
        // The factory reads this flag through showAllConditionalGraphics while loading, so it is
        // copied before loadTestDocument runs.
        mDocumentFactory.mShowAllConditionalGraphics = data.showAllConditionalGraphics();
        MTextDocumentSyntax syntaxTree = data.getSyntaxTree();
        loadTestDocument(syntaxTree, initial ? 16000 : 3000);
        loadPages(data);
        mLastReloadTimeTaken = System.currentTimeMillis() - mLastReloadAt;
        return !mImageSearchDebugger.isTerminated();
    }

    public String[] getFieldTypes() {
        // Yields an empty array before the first reload, when no debugger exists yet.
        return mImageSearchDebugger == null ? new String[0] : mImageSearchDebugger.getFieldTypes();
    }

    /**
     * Rebuilds every page from scratch. It clears the existing pages, formats mDocument, and walks
     * the document parts of the collected syntax elements in offset order. A new page starts
     * whenever a part's page offset differs from the current page's top. Positions are stored
     * relative to the page top: a part at absolute top 2300 on a page starting at 2000 gets y 300.
     */
    private void loadPages(FormsDesignerContentManagerContext data) {
        // Allow garbage collection
        mDocumentView = null;
        data.clearPages();
        if (mDocument == null) {
            return;
        }
        FormsDesignerPageInfo currentPageInfo = null;

        Map<AbstractDocumentPart, ISyntaxElement> elementPartMap = getElementPartMap(data.getSyntaxTree());
        List<AbstractDocumentPart> images = new ArrayList<AbstractDocumentPart>(elementPartMap.keySet());

        ViewFactory factory = mDocumentFactory.getViewFactory();
        mDocument.getVisibilityFilter().removeHidden(ElementType.IMAGE);
        mDocumentView = new DocumentView(mDocument, factory, new Hyphenation(mDocumentFactory.getHyphenationEngine()));
        mDocumentView.addPageBreakListener(new EditorViewPageBreakListener(mDocument));
        // A formatting error is only logged; page building continues with whatever the view holds.
        try {
            mDocumentView.reformat(createFormattedState());
        } catch (MTextFormatException e) {
            CommonPlugin.logError(getClass(), e.getMessage());
        }

        // Sorting by start offset makes parts on the same page consecutive, which the page-change
        // test below relies on. Collections.sort is stable, so parts with equal offsets keep their
        // relative order.
        Collections.sort(images, new Comparator<AbstractDocumentPart>() {
            @Override
            public int compare(AbstractDocumentPart o1, AbstractDocumentPart o2) {
                return Integer.valueOf(o1.getStartOffset()).compareTo(o2.getStartOffset());
            }
        });

        MTextDocumentSyntax syntaxTree = data.getSyntaxTree();
        // The loading flag is cleared in the finally block, so it is reset even when page building
        // throws.
        syntaxTree.setLoading(true);
        try {
            // Provides the test document and the project to the syntax elements
            syntaxTree.setModelContextProvider(new ModelContextProvider() {
                @Override
                public MTextDocumentSyntax getTestDocument() {
                    return FormsDesignerContentManager.this.getTestDocument();
                }

                @Override
                public IProject getProject() {
                    return FormsDesignerContentManager.this.getEditedFileProject();
                }
            });
            // remove any existing FormPageSyntax elements in the model
            removeFormPageSyntaxElements(data);
            // Text frame views are detached only after the loop, so removing them cannot disturb
            // view lookups for later parts.
            ArrayList<FormattedView> toRemove = new ArrayList<FormattedView>();
            for (AbstractDocumentPart image : images) {
                int position = image.getStartOffset();
                // find page in document view
                int pageTop = mDocumentView.getPageOffset(position);
                // create new page in model if required
                if (currentPageInfo == null || pageTop != currentPageInfo.getPageTop()) {
                    // createPageInfo returns null when the document has no usable section;
                    // elements are then skipped until a part with another page offset yields a
                    // page.
                    currentPageInfo = createPageInfo(data.getSyntaxTree(), pageTop, position);
                    if (currentPageInfo != null) {
                        data.addPage(currentPageInfo);
                    }
                }
                // add image to page
                if (currentPageInfo != null) {
                    ISyntaxElement syntaxElement = elementPartMap.get(image);

                    AbstractPageHeaderInstance parentHeaderInstance = image.getParentHeaderInstance();
                    // Vector graphics, bitmaps and form field containers get the formatted view's
                    // absolute left and page-relative top. Vector graphics also keep their
                    // document offset, while barcodes and plain form fields keep only the offset.
                    if (syntaxElement instanceof GrfVectorGraphicSyntax) {
                        FormattedView view = mDocumentView
                                .modelToFormattedView(position, Drift.BOTTOM, true, parentHeaderInstance);
                        ((GrfVectorGraphicSyntax) syntaxElement)
                                .setViewPosition(new Point(view.getAbsLeft(), view.getAbsTop() - pageTop));
                        ((GrfVectorGraphicSyntax) syntaxElement).setDocumentPosition(position);
                        // Line height is copied only when the formatted element is an Image.
                        if (view.getElement() instanceof Image) {
                            ((GrfVectorGraphicSyntax) syntaxElement)
                                    .setLineHeight(((Image) view.getElement()).getLineHeight());
                        }
                    } else if (syntaxElement instanceof BitmapObjectSyntax) {
                        FormattedView view = mDocumentView
                                .modelToFormattedView(position, Drift.BOTTOM, true, parentHeaderInstance);
                        ((BitmapObjectSyntax) syntaxElement)
                                .setViewPosition(new Point(view.getAbsLeft(), view.getAbsTop() - pageTop));
                        if (view.getElement() instanceof Image) {
                            ((BitmapObjectSyntax) syntaxElement)
                                    .setLineHeight(((Image) view.getElement()).getLineHeight());
                        }
                    } else if (syntaxElement instanceof BarcodeSyntax) {
                        ((BarcodeSyntax) syntaxElement).setDocumentPosition(position);
                    } else if (syntaxElement instanceof FormFieldContainerSyntax) {
                        FormattedView view = mDocumentView
                                .modelToFormattedView(position, Drift.BOTTOM, true, parentHeaderInstance);
                        ((FormFieldContainerSyntax) syntaxElement)
                                .setViewPosition(new Point(view.getAbsLeft(), view.getAbsTop() - pageTop));
                    } else if (syntaxElement instanceof AbstractFormFieldSyntax) {
                        ((AbstractFormFieldSyntax) syntaxElement).setDocumentPosition(position);
                    } else if (syntaxElement instanceof TextFrameSyntax) {

                        FormattedView view = mDocumentView
                                .modelToFormattedView(position, Drift.BOTTOM, true, parentHeaderInstance);
                        TextFrameSyntax textFrame = (TextFrameSyntax) syntaxElement;
                        // Climbs from the view at the frame's position to the nearest enclosing
                        // section view, or stops at the root when there is none.
                        while (!(view instanceof DocumentSectionView) && view.getParent() != null) {
                            view = view.getParent();
                        }
                        DocumentSection section = view instanceof DocumentSectionView ?
                                (DocumentSection) view.getElement() : null;
                        // A frame whose position does not resolve to a text frame section is
                        // skipped before addElement, so it does not appear on any page.
                        if (section == null || !section.isTextFrame()) {
                            continue;
                        }
                        int outerLeft = section.getOuterLeft();
                        int width = view.getWidth();
                        int height = view.getHeight();
                        int x = view.getAbsLeft();
                        int y = view.getAbsTop() - pageTop;
                        if (view instanceof DocumentSectionView) {
                            y -= ((DocumentSectionView) view).getAlignShift();
                        }
                        textFrame.setViewPosition(new Point(x, y));
                        // Remove the view from the document view so the text frame is not painted twice
                        toRemove.add(view);
                        Point viewSize = new Point(width, height);
                        textFrame.setViewSize(viewSize);
                        textFrame.setContentView(view);
                        // The parent position carries only the section's outer left, with 0 as its
                        // vertical part.
                        textFrame.setParentViewPosition(new Point(outerLeft, 0));
                    }
                    currentPageInfo.addElement(syntaxElement);
                }
            }
            // remove text frame views from the document views
            for (FormattedView formattedView : toRemove) {
                FormattedView parent = formattedView.getParent();
                int idx = parent.getChildIndex(formattedView);
                // An index of -1 means the view is no longer a child of that parent, and it is
                // then left alone.
                if (idx > -1) {
                    parent.removeChild(idx);
                }
            }
            // no page created, create at least one page
            if (data.getPageCount() == 0) {
                // The fallback page is anchored at the end of the first recorded model range, or
                // at offset 0 when the debugger recorded none.
                int endPosition = 0;
                if (mImageSearchDebugger.getModelRanges().size() > 0) {
                    endPosition = ((ImageSearchDebugger.ModelPositionRange) mImageSearchDebugger.getModelRanges()
                            .get(0)).mModelEndPosition;
                }
                int pageTop = mDocumentView.getPageOffset(endPosition);
                currentPageInfo = createPageInfo(data.getSyntaxTree(), pageTop, endPosition);
                if (currentPageInfo != null) {
                    data.addPage(currentPageInfo);
                }
            }
            // Guidelines and virtual groups are attached only after all pages exist, since both
            // are assigned page by page.
            orderGuidelines(data);

            loadVirtualGroups(data);
        } finally {
            syntaxTree.setLoading(false);
        }
        // Grid settings are matched to pages by index after sorting, so setting i goes to the i-th
        // sorted page. Surplus settings or pages stay unmatched.
        data.sortPages();
        // Apply the grid settings loaded from the model properties
        List<String> gridSettings = loadGridSettings();
        for (int i = 0; gridSettings != null && i < data.getPageCount() && i < gridSettings.size(); i++) {
            FormsDesignerPageInfo page = data.getPage(i);
            page.setGridSettings(gridSettings.get(i));
        }
    }


    /**
     * Returns the map collected by the debugger during the last load, so it depends on
     * loadTestDocument having run. Subclasses may override it.
     */
    protected Map<AbstractDocumentPart, ISyntaxElement> getElementPartMap(MTextDocumentSyntax documentSyntax) {
        return mImageSearchDebugger.getElementPartMap();
    }

    /**
     * Assigns each stored guideline to the page holding the first of its attached element ids
     * found on any page, or to the first page when none is found. It then adds the guideline to
     * that page's list unless it is already present. Example: a guideline attached to ids a and b,
     * where only b lies on page 2, goes to page 2.
     */
    private void orderGuidelines(FormsDesignerContentManagerContext data) {

        // Map <GuidelineData, PageInfo>
        Map<GuidelineData, FormsDesignerPageInfo> map = new HashMap<GuidelineData, FormsDesignerPageInfo>();

        List<GuidelineData> guidelinesData = loadGuidelinesData();
        for (int i = 0; i < guidelinesData.size(); i++) {
            GuidelineData guidelineData = guidelinesData.get(i);
            Iterator<String> iterator = guidelineData.getAttachedIds().iterator();
            FormsDesignerPageInfo page = null;
            while (iterator.hasNext()) {
                String id = iterator.next();
                page = data.findPageByElementId(id);
                if (page != null) {
                    break;
                }
            }
            if (page == null) {
                page = data.getPage(0);
            }
            map.put(guidelineData, page);
        }
        for (GuidelineData guidelineData : map.keySet()) {
            FormsDesignerPageInfo page = map.get(guidelineData);
            List<AbstractGuidelineData> guidelineDataList = page.getGuidelineDataList();
            if (!guidelineDataList.contains(guidelineData)) {
                guidelineDataList.add(guidelineData);
            }
        }
    }

    /**
     * Every page receives the same virtual groups, parsed afresh from the model properties for
     * each page.
     */
    private void loadVirtualGroups(FormsDesignerContentManagerContext data) {
        for (int i = 0; i < data.getPageCount(); i++) {
            FormsDesignerPageInfo pageInfo = data.getPage(i);
            pageInfo.getVirtualGroups().addAll(loadVirtualGroups());
        }
    }

    /**
     * Replaces the FormPageSyntax elements in the model by their children, so that the pages are
     * built anew from the test document.
     */
    private void removeFormPageSyntaxElements(FormsDesignerContentManagerContext data) {
        MTextDocumentSyntax syntaxTree = data.getSyntaxTree();
        List<ISyntaxElement> list = new ArrayList<ISyntaxElement>();
        for (int i = 0; i < syntaxTree.getChildCount(); i++) {
            if (syntaxTree.getChild(i) instanceof FormPageSyntax) {
                list.add(syntaxTree.getChild(i));
            }
        }
        for (ISyntaxElement page : list) {
            // Children are inserted at the page's former index in reverse order, so they keep
            // their original order. Example: children c0 and c1 are inserted as c1 then c0 at
            // index i, leaving c0, c1.
            int index = syntaxTree.indexOf(page);
            syntaxTree.remove(index);
            for (int i = page.getChildCount() - 1; i >= 0; i--) {
                syntaxTree.addChild(index, page.getChild(i));
            }
        }
    }


    /**
     * Finds the outermost section at the position, falling back to the last top-level section when
     * none is found there. It builds a page info sized to that section's physical page, and
     * returns null when the document has no top-level section.
     */
    protected FormsDesignerPageInfo createPageInfo(MTextDocumentSyntax root, int pageTop, int position) {

        // Find the physical page at this position
        DocumentSection section = mDocument.getSectionAtPosition(position);
        // Walks up while the parent is itself a section, so nested sections resolve to the
        // page-level one.
        while (section != null && section.getParent() instanceof DocumentSection) {
            section = (DocumentSection) section.getParent();
        }
        if (section == null) {
            // take last section
            for (int i = mDocument.getChildCount() - 1; i >= 0; i--) {
                if (mDocument.getChild(i) instanceof DocumentSection) {
                    section = (DocumentSection) mDocument.getChild(i);
                    break;
                }
            }
        }
        if (section != null) {
            Rectangle pageBoundaries = new Rectangle(0, 0, section.getPhysicalPageWidth(), section
                    .getPhysicalPageHeight());
            return new FormsDesignerPageInfo(mDocumentView, pageBoundaries, pageTop, root, position,
                    this);
        } else {
            return null;
        }
    }

    /**
     * Uses no clip rectangle and switches on editor formatting for the reformat in loadPages.
     */
    private FormattedState createFormattedState() {
        Rectangle clipRect = null;
        FormattedState formattedState = new FormattedState(clipRect);
        formattedState.setEditorFormat(true);
        return formattedState;
    }

    /**
     * Reads the test document content, then creates a fresh debugger over the allowed syntax
     * elements under root. The debugger must exist before loadDocumentStream, because the factory
     * resets it and passes it to the reader configuration. After a successful load, the current
     * range is closed at the document's end offset.
     */
    private void loadTestDocument(ISyntaxElement root, int maxLoadTime) {
        IFile testDocumentFile = getTestDocumentFile();
        SourceContent data = readTestDocument(mEditedFile, testDocumentFile);
        try {
            mImageSearchDebugger = createImageSearchDebugger(root, maxLoadTime);
            mDocument = mDocumentFactory.loadDocumentStream(
                    CommonPlugin.getInstance().getDocumentUserInformationProvider(), mTestDocumentName,
                    data, "", null, null);
            mImageSearchDebugger.closeCurrentRange(mDocument.getEndOffset());
            mResolver.setDocument(mDocument);
        } catch (OperationFailedException e) {
            // On failure, mDocument is cleared so no pages are built, and the resolver is not
            // updated.
            mDocument = null;
            FormsEditorPlugin.logError(getClass(), "Failed to load document from stream", e);
        }
    }

    /**
     * Depth-first walk that adds allowed elements in pre-order, so a parent comes before its
     * descendants. The children of matching elements are searched as well, and a null root adds
     * nothing.
     */
    private void loadSyntaxList(ISyntaxElement root) {
        if (root != null) {
            for (int i = 0; i < root.getChildCount(); i++) {
                ISyntaxElement child = root.getChild(i);
                if (ALLOWED_SYNTAX_ELEMENT_CLASSES.contains(child.getClass())) {
                    mSyntaxList.add(child);
                }
                loadSyntaxList(child);
            }
        }
    }

    /**
     * @param modelFile The mtext model file
     * @param testDocumentFile the test document file
     */
    private SourceContent readTestDocument(IFile modelFile, IFile testDocumentFile) {
        SourceContent sourceContent = null;
        try {
            if (testDocumentFile != null) {
                String fileExtension = testDocumentFile.getFileExtension();
                // A null extension becomes the empty string, so files without an extension take
                // the last branch.
                fileExtension = fileExtension == null ? "" : fileExtension.toLowerCase();
                if (ResourceType.isImageSuffix(fileExtension)) {
                    sourceContent = TestDocumentContentManager.getInstance().createSourceContent(
                            testDocumentFile, mEditedFile);
                } else if ("dataBinding".equalsIgnoreCase(fileExtension)) {
                    Object parameter = null;
                    if (modelFile != null) {
                        ModelProperties props = ModelProperties.getModelProperties(modelFile);
                        try {
                            props.load(new NullProgressMonitor());
                            String scenarioName = props.getTestScenarioName();
                            // The scenario object is preferred when the scenarios model knows the
                            // name; otherwise the plain scenario name is passed on.
                            if (mScenariosModel != null) {
                                parameter = mScenariosModel.getScenario(scenarioName);
                            }
                            if (parameter == null) {
                                parameter = scenarioName;
                            }
                            props.release();
                        } catch (IOException e) {
                            CommonPlugin.logError(getClass(), "Error reading model properties of '"
                                    + modelFile + "'. " + e.getMessage());
                        }
                    }
                    // parameter stays null when there is no model file or reading the properties
                    // failed, and the single-argument variant is used then.
                    if (parameter != null) {
                        sourceContent = TestDocumentContentManager.getInstance()
                                .createSourceContent(testDocumentFile, parameter);
                    } else {
                        sourceContent = TestDocumentContentManager.getInstance()
                                .createSourceContent(testDocumentFile);
                    }
                } else {
                    sourceContent = TestDocumentContentManager.getInstance().createSourceContent(
                            testDocumentFile);
                }
            }
            if (mEditedFile != null && mErrorMarkerSet) {
                try {
                    // The flag is cleared before deleting, so a failed delete is only logged and
                    // not attempted again on the next pass.
                    mErrorMarkerSet = false;
                    mEditedFile.deleteMarkers(
                            "de.dorrevia.mtext.workbench.forms.TestContentErrorMarker", false,
                            IResource.DEPTH_ONE);
                } catch (CoreException ex) {
                    CommonPlugin.logError(getClass(), ex.getMessage(), ex);
                }
            }
        } catch (CoreException e) {
            if (mEditedFile != null) {
                // The marker carries the exception's localized message and is anchored at the
                // start of the file with error severity.
                Map attributes = new HashMap();
                MarkerUtilities.setMessage(attributes, e.getLocalizedMessage());
                MarkerUtilities.setCharStart(attributes, 0);
                MarkerUtilities.setCharEnd(attributes, 0);
                MarkerUtilities.setLineNumber(attributes, 0);
                attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                mErrorMarkerSet = true;
                try {
                    // Older markers of this type are deleted first, so repeated failures leave one
                    // marker instead of piling them up.
                    mEditedFile.deleteMarkers(
                            "de.dorrevia.mtext.workbench.forms.TestContentErrorMarker", false,
                            IResource.DEPTH_ONE);
                    IMarker marker = mEditedFile
                            .createMarker("de.dorrevia.mtext.workbench.forms.TestContentErrorMarker");
                    marker.setAttributes(attributes);
                } catch (CoreException ex) {
                    CommonPlugin.logError(getClass(), ex.getMessage(), ex);
                }
            }
        }
        if (sourceContent == null) {
            sourceContent = new SourceContent(new EmptyDocumentReader(getEditedFileName(),
                    getEditedFileProjectName()));
        }
        return sourceContent;
    }

    /**
     * Empty string when there is no edited file.
     */
    private String getEditedFileName() {
        if (mEditedFile == null) {
            return "";
        } else {
            return WorkspaceResourceUtils.getModelName(mEditedFile);
        }
    }

    /**
     * Empty string when there is no edited file or project.
     */
    private String getEditedFileProjectName() {
        IProject editedFileProject = getEditedFileProject();
        return editedFileProject == null ? "" : editedFileProject.getName();
    }

    private IProject getEditedFileProject() {
        if (mEditedFile == null) {
            return null;
        }
        return mEditedFile.getProject();
    }

    public DocumentName getTestDocumentName() {
        return mTestDocumentName;
    }

    /**
     * Each debugger is bound to the edited resource name and a freshly collected list of allowed
     * syntax elements.
     */
    private ImageSearchDebugger createImageSearchDebugger(ISyntaxElement root, int maxLoadTime) {
        return new ImageSearchDebugger(mEditedResourceName, getSyntaxList(root), maxLoadTime);
    }

    /**
     * mSyntaxList is replaced before the walk, so elements from earlier loads are not carried
     * over.
     */
    private List<ISyntaxElement> getSyntaxList(ISyntaxElement root) {
        mSyntaxList = new ArrayList<ISyntaxElement>();
        loadSyntaxList(root);
        return mSyntaxList;
    }

    /**
     * Document factory that loads the test document while the outer manager's debugger watches
     * what the reader meets. It resolves resources through a document provider with a cache-backed
     * fallback and reports changes of referenced documents. It reads the outer manager's debugger,
     * edited file and test document, so it only works bound to that manager.
     */
    protected class DocumentProviderDocumentFactory extends DocumentFactory {
        protected IResourceProvider mResourceProvider;
        protected boolean mShowAllConditionalGraphics;

        /**
         * Notifies the handler when a referenced model other than the edited file changes. Names
         * that do not map to a path are ignored.
         */
        protected IReferencedDocumentChangeListener mRefresh = new IReferencedDocumentChangeListener() {

            @Override
            public void resourceChanged(DocumentName name) {
                IPath path = PathUtil.fromDocumentName(name, ResourceType.MODEL);
                if (path != null && !path.equals(mEditedFile.getFullPath())
                        && mTestDocumentChangeHandler != null) {
                    mTestDocumentChangeHandler.testDocumentContentChanged();
                }
            }
        };

        protected boolean getInsertCommands() {
            return true;
        }

        /**
         * @return the colors with a gray color for protected text.
         */
        @Override
        protected ViewFactoryColors getViewFactoryColors() {
            ViewFactoryColors colors = super.getViewFactoryColors();
            // Gray is the default, and loading the option from the editor storage can replace it
            // with a stored value.
            ColorOption option = new ColorOption("ColorProtectedText", "", true, Color.GRAY);
            OptionStorage storage = UI.getInstance().getOptionStorage().getSubStorage("editor");
            storage.loadOption(option);
            de.dorrevia.mtext.editor.device.Color color = option.getValue();
            colors.setProtectedTextColor(color, false);
            return colors;
        }

        /**
         * Buffers the input into a character array so it can be read twice, then loads it. If the
         * debugger did not find the edited resource, an include line for the edited model is
         * appended and the document is loaded again. The test and edited projects are linked
         * through addProjectToReferences for the duration, and unlinked only when that call
         * returned true. Example: content "ABC" without a trailing newline becomes "ABC",
         * separator, ".INC ", reference, separator.
         */
        @Override
        public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName,
                SourceContent input, String variable90Value, List loadErrors, MTextClient client)
                throws OperationFailedException {
            // Reset before the first pass, so results from earlier loads cannot affect
            // isResourceFound.
            mImageSearchDebugger.reset();
            IFile testDocument = getTestDocumentFile();
            IProject testProject = testDocument == null ? null : testDocument.getProject();
            CharArrayReaderWriter contents = new CharArrayReaderWriter();
            try {
                contents.loadFrom(input.getDocumentContent());
                // Reset reader for next use
                input.setDocumentContent(contents.toReader());
                boolean removeProject =
                        WorkspaceResourceUtils.addProjectToReferences(testProject, getEditedFileProject());
                mCurrentEditedResourceName = mEditedResourceName;
                try {
                    Document result =
                            super.loadDocumentStream(user, documentName, input, variable90Value,
                                    loadErrors, client);
                    if (!mImageSearchDebugger.isResourceFound()) {
                        // test document does not reference the edited model; include it
                        if (!contents.isEmpty()) {
                            char lastChar = contents.getCharAt(contents.size() - 1);
                            if (lastChar != '\n' && lastChar != '\r') {
                                contents.write(Constants.getSystemLineSeparator());
                            }
                        }
                        IPath resourcePath = new Path(mEditedResourceName);
                        // A resource name whose last segment begins with # gets its reference
                        // written without the .INC prefix.
                        if (!resourcePath.lastSegment().startsWith("#")) {
                            contents.write(".INC ");
                        }
                        DocumentName docName = DocumentName.fromPath(mEditedResourceName);
                        contents.write(docName.toReference());
                        contents.write(Constants.getSystemLineSeparator());
                        // Reset reader for next use
                        input.setDocumentContent(contents.toReader());
                        // Reset again so that the second pass's results replace those of the
                        // first.
                        mImageSearchDebugger.reset();
                        result =
                                super.loadDocumentStream(user, documentName, input, variable90Value, loadErrors,
                                        client);
                    }
                    return result;
                } finally {
                    mCurrentEditedResourceName = null;
                    if (removeProject) {
                        WorkspaceResourceUtils.removeProjectFromReferences(testProject,
                                getEditedFileProject());
                    }
                }
            } catch (IOException e) {
                // Read errors of the buffered input are wrapped, so callers see only
                // OperationFailedException.
                throw new OperationFailedException(e);
            }
        }

        @Override
        public void applyFormattingOptions(Document document) {
            // After the base options are applied, bitmaps and barcodes are resolved through the
            // UI's resolvers.
            super.applyFormattingOptions(document);
            document.setBitmapResolver(getUI().getBitmapResolver());
            document.setBarcodeResolver(getUI().getBarcodeResolver());
        }

        public IResourceProvider getResourceProvider() {
            // Created lazily once and reused afterwards. The document resource provider is
            // decorated with the default provider over the plugin's resource caches, in
            // FIRST_NONRESOLVING mode.
            if (mResourceProvider == null) {
                mResourceProvider = ResourceProviderDecorator.decorate(
                        new DocumentResourceProvider(mRefresh), new DefaultResourceProvider(CommonPlugin
                                .getInstance().getResourceCaches()),
                        ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
            }
            return mResourceProvider;
        }

        /**
         * Both overloads hand the outer manager's current debugger to the reader configuration, so
         * the debugger observes documents read through this factory.
         */
        public MTextDocumentReaderConfiguration getReaderConfiguration(MTextClient client) {
            return getUI().newReaderConfiguration( client, FormsDesignerContentManager.this.mImageSearchDebugger );
        }

        public MTextDocumentReaderConfiguration getReaderConfiguration(MTextClient client, IInternalDebugger debugger) {
            return getUI().newReaderConfiguration( client, FormsDesignerContentManager.this.mImageSearchDebugger );
        }
        
        /**
         * Delegates to the outer manager's debugger, which must already exist when this is called.
         */
        void reset() {
            mImageSearchDebugger.reset();
        }

        /**
         * Reports the flag that reload copies from the context before each load.
         */
        protected boolean showAllConditionalGraphics() {
            return mShowAllConditionalGraphics;
        }
    }

    public GrfDisplayTextResolver getDisplayTextResolver() {
        return mResolver;
    }

    @Override
    public void childAdded(DesignerObject model) {
        if (model instanceof DisplayTextResolvingObject) {
            ((DisplayTextResolvingObject) model).setDisplayTextResolver(mResolver);
        }
    }

    /**
     * Loads the list of guidelines from the model properties
     */
    public List<GuidelineData> loadGuidelinesData() {

        // One GuidelineData is built per stored string; without model properties the list is
        // empty.
        List<GuidelineData> result = new ArrayList<GuidelineData>();
        if (mModelProperties != null) {

            for (String s : mModelProperties.getGuidelines()) {
                result.add(new GuidelineData(s));
            }
            return result;
        }
        return result;
    }

    /**
     * Saves the list of guidelines in the model properties
     */
    public void saveGuidelinesData(List<AbstractGuidelineData> guidelines) {

        // Stores the toString form of each guideline in place of the previous list; this does
        // nothing without model properties.
        List<String> list = new ArrayList<String>();
        if (mModelProperties != null) {
            for (AbstractGuidelineData guidelineData : guidelines) {
                list.add(guidelineData.toString());
            }
            mModelProperties.setGuidelines(list);
        }
    }

    public void saveVirtualGroups(List<VirtualGroupItems> virtualGroups) {
        if (mModelProperties != null) {
            mModelProperties.setVirtualGroups(virtualGroups);
        }
    }

    public List<VirtualGroupItems> loadVirtualGroups() {
        // Each stored string is a comma-separated id list, so "a,b" becomes a group of a and b.
        // Without model properties the list is empty.
        List<VirtualGroupItems> result = new ArrayList<VirtualGroupItems>();
        if (mModelProperties != null) {
            for (String s : mModelProperties.getVirtualGroups()) {
                result.add(new VirtualGroupItems(Arrays.asList(s.split(","))));
            }
            return result;
        }
        return result;
    }

    /**
     * Saves a grid setting string for each page
     */
    public void saveGridSettings(List<String> gridSettings) {
        if (mModelProperties != null) {
            mModelProperties.setGridSettings(gridSettings);
        }
    }

    /**
     * Loads grid settings for each page from the model properties
     */
    public List<String> loadGridSettings() {
        // Returns null without model properties, which loadPages treats as no grid settings.
        if (mModelProperties != null) {
            return mModelProperties.getGridSettings();
        }
        return null;
    }

    public Document getDocument() {
        return mDocument;
    }

    /**
     * Takes effect on the next test document read, where it turns the scenario name into a
     * scenario object.
     */
    public void setScenarioModel(ScenariosModel scenariosModel) {
        mScenariosModel = scenariosModel;
    }
}
