/*
 * Provides a text editor for JavaScript scripts on top of the JSDT document provider, wrapped so
 * that each document gets the partitioner of ScriptDocumentSetupParticipant under
 * JAVA_PARTITIONING. On each input change doSetInput unconfigures the viewer, moves the JSDT
 * working copy connection from the old input to the new one and installs a fresh configuration
 * from the subclass. That configuration colours each partition type through a
 * PresentationReconciler and runs ProblemReconcilingStrategy, which reparses the whole text and
 * swaps the problem annotations. Colours come from one ScriptColorManager per editor, disposed
 * after the editor.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.wst.jsdt.core.compiler.IProblem;
import org.eclipse.wst.jsdt.core.dom.AST;
import org.eclipse.wst.jsdt.core.dom.ASTParser;
import org.eclipse.wst.jsdt.core.dom.JavaScriptUnit;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitDocumentProvider;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.WorkingCopyManager;
import org.eclipse.wst.jsdt.ui.text.IColorManager;

/**
 * Base of the script editors nested in the data model and subtypes editors: a text editor for a
 * JavaScript file with the script partitions (comments, doc comments, strings), their colouring,
 * the script's syntax problems as annotations and a JSDT working copy of the script, which the
 * content assist completes in. The source viewer configuration comes from
 * {@link #createJavaSourceViewerConfiguration}; it is created again for every new input, so that
 * it can refer to the input.
 */
public abstract class AbstractScriptEditor extends AbstractDecoratedTextEditor
{
    /** The partitioning of the script documents. */
    public static final String JAVA_PARTITIONING = "___java_partitioning"; //$NON-NLS-1$

    /**
     * Partition content types; the partition scanner emits them as token data, and
     * getConfiguredContentTypes and the presentation reconciler must use the same strings.
     */
    public static final String JAVA_SINGLE_LINE_COMMENT = "__java_singleline_comment"; //$NON-NLS-1$
    public static final String JAVA_MULTI_LINE_COMMENT = "__java_multiline_comment"; //$NON-NLS-1$
    public static final String JAVA_DOC = "__java_javadoc"; //$NON-NLS-1$
    public static final String JAVA_STRING = "__java_string"; //$NON-NLS-1$
    public static final String JAVA_CHARACTER = "__java_character"; //$NON-NLS-1$

    /**
     * Every type the partitioner can produce; text matched by no rule gets
     * IDocument.DEFAULT_CONTENT_TYPE.
     */
    private static final String[] PARTITION_TYPES = { JAVA_SINGLE_LINE_COMMENT, JAVA_MULTI_LINE_COMMENT, JAVA_DOC,
        JAVA_STRING, JAVA_CHARACTER };

    /**
     * JavaScript reserved words and literal names that the code scanner shows in bold.
     */
    private static final String[] KEYWORDS = { "break", "case", "catch", "continue", "debugger", "default", "delete", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "do", "else", "false", "finally", "for", "function", "if", "in", "instanceof", "new", "null", "return", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void", "while", "with" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

    /**
     * Key under which the content assist action is registered; the command binding comes from the
     * definition id set in createActions.
     */
    private static final String CONTENT_ASSIST_ACTION = "ContentAssistProposal"; //$NON-NLS-1$

    /**
     * One cache per editor; every configuration created for a new input shares it, and dispose
     * releases its colours.
     */
    private final ScriptColorManager mColorManager = new ScriptColorManager();

    @Override
    protected void initializeEditor()
    {
        super.initializeEditor();
        // Set here rather than in doSetInput so the provider exists before the first input is
        // connected; the participant installs the partitioner when the provider sets up a
        // document.
        setDocumentProvider(new ForwardingDocumentProvider(JAVA_PARTITIONING, new ScriptDocumentSetupParticipant(),
            new CompilationUnitDocumentProvider()));
    }

    /**
     * @return the source viewer configuration for the current input
     */
    protected abstract AbstractScriptSourceViewerConfiguration createJavaSourceViewerConfiguration(
        IColorManager colorManager, IPreferenceStore preferenceStore, ITextEditor editor, String partitioning);

    @Override
    protected void doSetInput(IEditorInput input) throws CoreException
    {
        // Read before super.doSetInput replaces it, so the old working copy can be disconnected
        // below.
        IEditorInput oldInput = getEditorInput();
        ISourceViewer viewer = getSourceViewer();
        // Removing the old configuration keeps the one installed below from stacking its
        // reconcilers and assistant on top of it; when there is no viewer yet, nothing is removed.
        if (viewer instanceof ISourceViewerExtension2)
        {
            ((ISourceViewerExtension2) viewer).unconfigure();
        }

        super.doSetInput(input);

        // The working copy of the script must exist before the configuration's content assist
        // looks it up.
        WorkingCopyManager workingCopyManager = JavaScriptPlugin.getDefault().getWorkingCopyManager();
        // Disconnecting the old input first keeps each connect matched by one disconnect; dispose
        // disconnects the last input.
        if (oldInput != null)
        {
            workingCopyManager.disconnect(oldInput);
        }
        if (input != null)
        {
            workingCopyManager.connect(input);
        }

        setSourceViewerConfiguration(
            createJavaSourceViewerConfiguration(mColorManager, getPreferenceStore(), this, JAVA_PARTITIONING));
        // Without a viewer the configuration is only stored, for the viewer the editor creates
        // later.
        if (viewer != null)
        {
            viewer.configure(getSourceViewerConfiguration());
        }
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        // Runs the viewer's content assist when the content assist command is invoked; if the
        // viewer cannot do the operation, for instance with no assistant configured, the action
        // does nothing.
        Action contentAssist = new Action()
        {
            @Override
            public void run()
            {
                ITextOperationTarget target = getSourceViewer() instanceof ITextOperationTarget
                    ? (ITextOperationTarget) getSourceViewer() : null;
                if (target != null && target.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS))
                {
                    target.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                }
            }
        };
        contentAssist.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction(CONTENT_ASSIST_ACTION, contentAssist);
    }

    /**
     * @return the source viewer of this editor
     */
    public ISourceViewer getViewer()
    {
        return getSourceViewer();
    }

    @Override
    public void dispose()
    {
        // The working copy connected for the current input in doSetInput is released here,
        // balancing its connect.
        IEditorInput input = getEditorInput();
        if (input != null)
        {
            JavaScriptPlugin.getDefault().getWorkingCopyManager().disconnect(input);
        }
        super.dispose();
        // Colours are released only after super.dispose, since the viewer paints with them until
        // it is torn down.
        mColorManager.dispose();
    }

    /**
     * Sets up the script partitions of a document.
     */
    private static class ScriptDocumentSetupParticipant implements IDocumentSetupParticipant
    {
        public void setup(IDocument document)
        {
            // Documents that don't implement IDocumentExtension3 get no script partitioning and so
            // no colouring by partition.
            if (document instanceof IDocumentExtension3)
            {
                IDocumentExtension3 extension = (IDocumentExtension3) document;
                // The setup may run again for a document; an existing partitioner under this
                // partitioning is kept, not doubled.
                if (extension.getDocumentPartitioner(JAVA_PARTITIONING) == null)
                {
                    FastPartitioner partitioner = new FastPartitioner(createPartitionScanner(), PARTITION_TYPES);
                    extension.setDocumentPartitioner(JAVA_PARTITIONING, partitioner);
                    partitioner.connect(document);
                }
            }
        }

        private static RuleBasedPartitionScanner createPartitionScanner()
        {
            RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
            scanner.setPredicateRules(new IPredicateRule[] {
                new EndOfLineRule("//", new Token(JAVA_SINGLE_LINE_COMMENT)), //$NON-NLS-1$
                new MultiLineRule("/**", "*/", new Token(JAVA_DOC), (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
                new MultiLineRule("/*", "*/", new Token(JAVA_MULTI_LINE_COMMENT), (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
                new SingleLineRule("\"", "\"", new Token(JAVA_STRING), '\\'), //$NON-NLS-1$ //$NON-NLS-2$
                new SingleLineRule("'", "'", new Token(JAVA_CHARACTER), '\\') }); //$NON-NLS-1$ //$NON-NLS-2$
            return scanner;
        }
    }

    /**
     * Colours of this editor, disposed with it.
     */
    private static class ScriptColorManager implements IColorManager
    {
        /**
         * Keyed by RGB, so equal colour values share one Color.
         */
        private final Map<RGB, Color> mColors = new HashMap<RGB, Color>();

        public Color getColor(RGB rgb)
        {
            Color color = mColors.get(rgb);
            if (color == null)
            {
                // Display.getCurrent is only non-null on the UI thread, so colours are to be
                // requested from there.
                color = new Color(Display.getCurrent(), rgb);
                mColors.put(rgb, color);
            }
            return color;
        }

        public void dispose()
        {
            for (Color color : mColors.values())
            {
                color.dispose();
            }
            // Cleared after disposal so a later getColor creates a new Color instead of returning
            // a disposed one.
            mColors.clear();
        }
    }

    /**
     * Configuration of the script editors' source viewer: the script partitions with their
     * colours and the syntax problems of the script. Subclasses add the content assist.
     */
    public static class AbstractScriptSourceViewerConfiguration extends TextSourceViewerConfiguration
    {
        private final IColorManager mColorManager;
        private final ITextEditor mEditor;
        private final String mPartitioning;

        public AbstractScriptSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore,
            ITextEditor editor, String partitioning)
        {
            super(preferenceStore);
            mColorManager = colorManager;
            mEditor = editor;
            mPartitioning = partitioning;
        }

        /**
         * @return the editor whose viewer is configured
         */
        public ITextEditor getEditor()
        {
            return mEditor;
        }

        /**
         * @return the editor part that presents information about the script; by default the
         *         script editor itself
         */
        public IEditorPart getInformationPressnterEditor()
        {
            return mEditor;
        }

        @Override
        public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer)
        {
            return mPartitioning;
        }

        @Override
        public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
        {
            // Default type first, then the five partition types, giving six entries that match the
            // types given a damager and repairer in getPresentationReconciler.
            String[] result = new String[PARTITION_TYPES.length + 1];
            result[0] = IDocument.DEFAULT_CONTENT_TYPE;
            System.arraycopy(PARTITION_TYPES, 0, result, 1, PARTITION_TYPES.length);
            return result;
        }

        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
        {
            PresentationReconciler reconciler = new PresentationReconciler();
            // The reconciler must read the same partitioning the setup participant installed, or
            // it would see only the default partitioning.
            reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

            addDamagerRepairer(reconciler, createCodeScanner(), IDocument.DEFAULT_CONTENT_TYPE);
            // Each non-code partition is painted in one colour by a scanner with no rules; both
            // comment kinds share one colour, and strings and characters share another.
            addDamagerRepairer(reconciler, createSingleTokenScanner(new RGB(63, 127, 95), SWT.NORMAL), JAVA_SINGLE_LINE_COMMENT);
            addDamagerRepairer(reconciler, createSingleTokenScanner(new RGB(63, 127, 95), SWT.NORMAL), JAVA_MULTI_LINE_COMMENT);
            addDamagerRepairer(reconciler, createSingleTokenScanner(new RGB(63, 95, 191), SWT.NORMAL), JAVA_DOC);
            addDamagerRepairer(reconciler, createSingleTokenScanner(new RGB(42, 0, 255), SWT.NORMAL), JAVA_STRING);
            addDamagerRepairer(reconciler, createSingleTokenScanner(new RGB(42, 0, 255), SWT.NORMAL), JAVA_CHARACTER);
            return reconciler;
        }

        /**
         * DefaultDamagerRepairer both computes the damaged region and repaints it with the
         * scanner's tokens.
         */
        private static void addDamagerRepairer(PresentationReconciler reconciler, RuleBasedScanner scanner, String contentType)
        {
            DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
            reconciler.setDamager(damagerRepairer, contentType);
            reconciler.setRepairer(damagerRepairer, contentType);
        }

        private RuleBasedScanner createSingleTokenScanner(RGB rgb, int style)
        {
            RuleBasedScanner scanner = new RuleBasedScanner();
            // With no rules, the whole partition gets this default token.
            scanner.setDefaultReturnToken(new Token(new TextAttribute(mColorManager.getColor(rgb), null, style)));
            return scanner;
        }

        private RuleBasedScanner createCodeScanner()
        {
            IToken keyword = new Token(new TextAttribute(mColorManager.getColor(new RGB(127, 0, 85)), null, SWT.BOLD));
            // Identifier characters make words, so "$" and "_" belong to a word and "forEach" is
            // read whole, not as the keyword "for". Words not in the list yield Token.UNDEFINED
            // and keep the default look.
            WordRule words = new WordRule(new IWordDetector()
            {
                public boolean isWordStart(char c)
                {
                    return Character.isJavaIdentifierStart(c);
                }

                public boolean isWordPart(char c)
                {
                    return Character.isJavaIdentifierPart(c);
                }
            }, Token.UNDEFINED);
            for (String word : KEYWORDS)
            {
                words.addWord(word, keyword);
            }
            RuleBasedScanner scanner = new RuleBasedScanner();
            scanner.setRules(new IRule[] { words });
            return scanner;
        }

        @Override
        public IReconciler getReconciler(ISourceViewer sourceViewer)
        {
            // Not incremental, so the strategy always gets the whole document; the delay waits 500
            // ms after the last edit before reparsing.
            MonoReconciler reconciler = new MonoReconciler(new ProblemReconcilingStrategy(mEditor), false);
            reconciler.setDelay(500);
            return reconciler;
        }
    }

    /**
     * Parses the script and shows its syntax problems as problem annotations in the editor's
     * annotation model.
     */
    private static class ProblemReconcilingStrategy implements IReconcilingStrategy
    {
        private final ITextEditor mEditor;
        private IDocument mDocument;

        ProblemReconcilingStrategy(ITextEditor editor)
        {
            mEditor = editor;
        }

        public void setDocument(IDocument document)
        {
            mDocument = document;
        }

        /**
         * Both reconcile forms ignore the region and reparse the whole text.
         */
        public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
        {
            reconcile();
        }

        public void reconcile(IRegion partition)
        {
            reconcile();
        }

        private void reconcile()
        {
            IDocument document = mDocument;
            // Skips the pass while there is no document, document provider or annotation model.
            if (document == null || mEditor == null || mEditor.getDocumentProvider() == null)
            {
                return;
            }
            IAnnotationModel model = mEditor.getDocumentProvider().getAnnotationModel(mEditor.getEditorInput());
            if (model == null)
            {
                return;
            }

            // The whole text is parsed on each pass; only the parser's problems are used, not the
            // tree.
            ASTParser parser = ASTParser.newParser(AST.JLS3);
            parser.setKind(ASTParser.K_COMPILATION_UNIT);
            parser.setSource(document.get().toCharArray());
            JavaScriptUnit unit = (JavaScriptUnit) parser.createAST((IProgressMonitor) null);

            Map<Annotation, Position> added = new HashMap<Annotation, Position>();
            for (IProblem problem : unit.getProblems())
            {
                // Problem source ends are inclusive, hence the +1, and both ends are clamped to
                // the document. For example, start 10 and end 14 in a 12-character document give
                // start 10, end min(15, 12) = 12 and a position of length 2; since end is at least
                // start, the length is never negative.
                int start = Math.max(0, Math.min(problem.getSourceStart(), document.getLength()));
                int end = Math.max(start, Math.min(problem.getSourceEnd() + 1, document.getLength()));
                added.put(new CompilationUnitDocumentProvider.ProblemAnnotation(problem), new Position(start, end - start));
            }

            // Every ProblemAnnotation in the model is dropped, including ones this strategy did
            // not add, and the new set replaces them. They are collected first so the model is not
            // changed while it is iterated.
            List<Annotation> removed = new ArrayList<Annotation>();
            Iterator<?> iterator = model.getAnnotationIterator();
            while (iterator.hasNext())
            {
                Object annotation = iterator.next();
                if (annotation instanceof CompilationUnitDocumentProvider.ProblemAnnotation)
                {
                    removed.add((Annotation) annotation);
                }
            }

            // replaceAnnotations does the swap as one change; models without the extension get
            // separate removals and additions.
            if (model instanceof IAnnotationModelExtension)
            {
                ((IAnnotationModelExtension) model).replaceAnnotations(removed.toArray(new Annotation[removed.size()]), added);
            }
            else
            {
                for (Annotation annotation : removed)
                {
                    model.removeAnnotation(annotation);
                }
                for (Map.Entry<Annotation, Position> entry : added.entrySet())
                {
                    model.addAnnotation(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
