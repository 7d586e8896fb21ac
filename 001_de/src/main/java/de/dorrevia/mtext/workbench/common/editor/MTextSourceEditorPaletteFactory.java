package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorComponentResource;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class is responsible to generate the palette used by the
 * MTextSourceEditor.
 * 
 */
public class MTextSourceEditorPaletteFactory
{
    /**
     * Private constructor
     */
    private MTextSourceEditorPaletteFactory()
    {
    }

    /**
     * The singleton instance
     */
    private static final MTextSourceEditorPaletteFactory INSTANCE
        = new MTextSourceEditorPaletteFactory();

    /**
     * Getter for the singleton instance
     * @return instance
     */
    public static MTextSourceEditorPaletteFactory getInstance()
    {
        // The single instance shares its icon cache across all palettes it builds.
        return INSTANCE;
    }

    /**
     * Stores icons
     */
    private final HashMap<Object, ImageDescriptor>
        mIcons = new HashMap<Object, ImageDescriptor>();
    /**
     * Create the palette for a MTextSourceEditor.
     * @param targetEditor Target editor
     * @return Palette root
     */
    public PaletteRoot createPalette(ITextEditor targetEditor)
    {
        // Drawers appear in the order they are added: typography, definition, logic.
        PaletteRoot palette = new PaletteRoot();
        createTypographyGroup(palette, targetEditor);
        createDefinitionGroup(palette, targetEditor);
        createLogicGroup(palette, targetEditor);
        
        return palette;
    }

    /**
     * Create the group for formatting typography.
     * 
     * @param parent    the parent container
     * @return the container
     */
    private PaletteContainer createTypographyGroup(PaletteRoot parent,
            ITextEditor targetEditor)
    {
        // Each entry in this drawer wraps the current selection in a fixed prefix and suffix.
        final PaletteDrawer result = new PaletteDrawer(
                Messages.getString("MTextSourceEditorPaletteFactory_typographyGroup")); //$NON-NLS-1$

        parent.add(result);
        
        
        PaletteEntry entry = null;
        
        // <F>...<N>

        entry = createToolEntry(Messages.getString("MTextSourceEditorPaletteFactory_boldTemplateName"), //$NON-NLS-1$ 
                Messages.getString("MTextSourceEditorPaletteFactory_boldTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_BOLD,
                new TypoTool(targetEditor, "<F>", "<N>"));
        result.add(entry);

        // <K>...<J>

        entry = createToolEntry(Messages.getString("MTextSourceEditorPaletteFactory_italicsTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_italicsTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_ITALIC,
                new TypoTool(targetEditor, "<K>", "<J>"));
        result.add(entry);

        // <U>...<G>

        entry = createToolEntry(Messages.getString("MTextSourceEditorPaletteFactory_underlinedTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_underlinedTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_UNDERLINED, 
                new TypoTool(targetEditor, "<U>", "<G>"));
        result.add(entry);

        // <R>...<S>

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_reversedTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_reversedTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_REVERSED, 
                new TypoTool(targetEditor, "<R>", "<S>"));
        result.add(entry);

        // <C>...<D>

        entry = createToolEntry(Messages.getString("MTextSourceEditorPaletteFactory_strikeoutTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_strikeoutTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_STRIKEOUT, 
                new TypoTool(targetEditor, "<C>", "<D>"));
        result.add(entry);

        // <X>...<Y>

        entry = createToolEntry(Messages.getString("MTextSourceEditorPaletteFactory.hiddenTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory.hiddenTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_HIDDEN, 
                new TypoTool(targetEditor, "<X>", "<Y>"));
        result.add(entry);

        // <P>...<Q>

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_disableLinebreaksTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_disableLinebreaksTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_disableLinebreaksIcon"), //$NON-NLS-1$
                new TypoTool(targetEditor, "<P>", "<Q>"));
        result.add(entry);

        return result;
    }

    /**
     * Create a tool entry
     * @param name      name
     * @param description description
     * @param icon      icon
     * @param tool      the tool
     * @return the tool entry
     */
    private PaletteEntry createToolEntry(String name, String description,
            EditorAction icon, SourceEditTool tool)
    {
        // The same descriptor serves as both small and large icon. A null action gives an entry
        // without an icon.
        ImageDescriptor iconDescriptor = icon == null ? null : getIconDescriptor(icon);
        ImageDescriptor largeIcon = iconDescriptor;
        return new SourceEditToolEntry(name, description, iconDescriptor, largeIcon, tool);
    }

    /**
     * Create a tool entry
     * @param name      name
     * @param description description
     * @param iconPath  icon resource path
     * @param tool      the tool
     * @return the tool entry
     */
    private PaletteEntry createToolEntry(String name, String description,
            String iconPath, SourceEditTool tool)
    {
        ImageDescriptor iconDescriptor = iconPath == null ? null : getIconDescriptor(iconPath);
        ImageDescriptor largeIcon = iconDescriptor;
        return new SourceEditToolEntry(name, description, iconDescriptor, largeIcon, tool);
    }

    /**
     * Get the icon descriptor for the specified image resource path. 
     * @param path Image resource path
     * @return Image descriptor
     */
    private ImageDescriptor getIconDescriptor(String path)
    {
        ImageDescriptor result;
        synchronized (mIcons)
        {
            // One map caches both path-keyed and action-keyed descriptors, and all access is
            // synchronized on it.
            result = mIcons.get(path);
            if (result == null)
            {
                // The path resolves relative to this class's package.
                result = ImageDescriptor.createFromFile(
                    MTextSourceEditorPaletteFactory.class, path);
                mIcons.put(path, result);
            }
        }
        return result;
    }

    /**
     * Get the icon descriptor for the specified editor action. 
     * @param icon Editor action
     * @return Image descriptor
     */
    private ImageDescriptor getIconDescriptor(EditorAction icon)
    {
        synchronized (mIcons)
        {
            ImageDescriptor result = mIcons.get(icon);
            if (result == null)
            {
                SwingLocalizator localizator = SwingLocalizator.getLocalizator(
                    EditorComponentResource.class.getName());
                // The icon path is looked up under "ac_" plus the action name. If no path is
                // found, the icon is null.
                String iconPath = localizator.getIconPath("ac_" + icon.getName());
                result = iconPath == null ? null : ImageDescriptor.createFromFile(
                    EditorComponentResource.class, iconPath);
                // A null result is stored too. Since get also returns null for it, the lookup runs
                // again on the next call.
                mIcons.put(icon, result);
            }
            return result;
        }
    }

    /**
     * Create the group for defining MText elements.
     * 
     * @param parent
     *            the parent container
     * @return the container
     */
    private PaletteContainer createDefinitionGroup(PaletteRoot parent,
            ITextEditor targetEditor)
    {
        final PaletteDrawer result = new PaletteDrawer(
                Messages.getString("MTextSourceEditorPaletteFactory_definitionGroup")); //$NON-NLS-1$

        parent.add(result);
        final TemplateStore templateStore = CommonPlugin.getInstance().getTemplateStore();

        PaletteEntry entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_paragraphTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_paragraphTemplateDescription"), //$NON-NLS-1$
                EditorAction.PARAGRAPH_SETTINGS_DIALOG,
                new TemplateTool(targetEditor, ".PAR ${cursor}\r\n${word_selection}"));
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_styleTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_styleTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_styleTemplateIcon"), //$NON-NLS-1$ 
                new TemplateTool(targetEditor, ".STYLE ${name}${cursor}\r\n${word_selection}"));
        result.add(entry);

        // Entries backed by the template store appear only if the id is found. Entries with inline
        // patterns are always added.
        Template t = templateStore.findTemplateById(
                "de.dorrevia.mtext.workbench.common.template.table"); //$NON-NLS-1$
        if (t != null)
        {
            entry = createToolEntry(
                    Messages.getString("MTextSourceEditorPaletteFactory_tableTemplateName"), //$NON-NLS-1$
                    Messages.getString("MTextSourceEditorPaletteFactory_tableTemplateDescription"), //$NON-NLS-1$
                    EditorAction.INSERT_TABLE,
                    new TemplateTool(targetEditor, t));
            result.add(entry);
        }

        t = templateStore.findTemplateById(
                "de.dorrevia.mtext.workbench.common.template.plaintext"); //$NON-NLS-1$
        if (t != null)
        {
            entry = createToolEntry(
                    Messages.getString("MTextSourceEditorPaletteFactory_plainTextTemplateName"), //$NON-NLS-1$
                    Messages.getString("MTextSourceEditorPaletteFactory_plainTextTemplateDescription"), //$NON-NLS-1$
                    Messages.getString("MTextSourceEditorPaletteFactory_plainTextTemplateIcon"), //$NON-NLS-1$ 
                    new TemplateTool(targetEditor, t));
            result.add(entry);
        }

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_noteTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_noteTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_noteTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".NOTE START type=${cursor} id=''\r\n${word_selection}\r\n.NOTE END")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_footnoteReferenceTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_footnoteReferenceTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_footnoteReferenceIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, "<note ${word_selection}${cursor}>")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_inlineImageTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_inlineImageTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_inlineImageTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, "<img url='${word_selection}${cursor}'>")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_bookmarkTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_bookmarkTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_BOOKMARK, 
                new TypoTool(targetEditor, "<I>", "<L>")); //$NON-NLS-1$ //$NON-NLS-2$
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_namedBookmarkTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_namedBookmarkTemplateDescription"), //$NON-NLS-1$
                EditorAction.FONT_BOOKMARK, 
                new TemplateTool(targetEditor, "<I '${word_selection}${cursor}'><L>")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_hyperlinkTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_hyperlinkTemplateDescription"), //$NON-NLS-1$
                EditorAction.INSERT_HYPERLINK,
                new TemplateTool(targetEditor, "<link '${word_selection}${cursor}'><link>")); //$NON-NLS-1$ 
        result.add(entry);
        return result;
    }

    /**
     * Create the group for definition of logic.
     * @param parent    Parent group/root
     * @param targetEditor Editor
     * @return  Palette container 
     */
    private PaletteContainer createLogicGroup(PaletteRoot parent,
            ITextEditor targetEditor)
    {
        final PaletteDrawer result = new PaletteDrawer(
                Messages.getString("MTextSourceEditorPaletteFactory_logicGroup")); //$NON-NLS-1$

        parent.add(result);
        final TemplateStore templateStore = CommonPlugin.getInstance().getTemplateStore();

        PaletteEntry entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_conditionTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_conditionTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_conditionTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".IF *${variable}='${value}'\r\n${word_selection}\r\n.END\r\n")); //$NON-NLS-1$
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_emptyConditionTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_emptyConditionTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_emptyConditionTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".IF isEmpty(*${variable})\r\n${word_selection}\r\n.END\r\n")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory._switchConditionTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory._switchConditionTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory._switchConditionIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor,
                        ".SWITCH ${variable}\r\n.CASE ${value1}\r\n${word_selection}\r\n.CASE ${value2}\r\n\r\n.CASE_DEFAULT\r\n\r\n.END\r\n")); //$NON-NLS-1$
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_foreachTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_foreachTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_foreachTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".FOREACH $$${provider} as $$${x}\r\n${word_selection}\r\n.END\r\n")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_whileTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_whileTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_whileTemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".WHILE *${variable}<${value}\r\n${word_selection}\r\n.END\r\n")); //$NON-NLS-1$ 
        result.add(entry);

        entry = createToolEntry(
                Messages.getString("MTextSourceEditorPaletteFactory_withTemplateName"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_withTemplateDescription"), //$NON-NLS-1$
                Messages.getString("MTextSourceEditorPaletteFactory_withtemplateIcon"), //$NON-NLS-1$
                new TemplateTool(targetEditor, ".WITH $$${provider} as $$${x}\r\n${word_selection}\r\n.END\r\n")); //$NON-NLS-1$ 
        result.add(entry);

        Template t = templateStore.findTemplateById(
                "de.dorrevia.mtext.workbench.common.template.pfkey"); //$NON-NLS-1$
        if (t != null)
        {
            entry = createTemplateEntry(targetEditor, t, Messages.getString("MTextSourceEditorPaletteFactory_pfkeyTemplateIcon")); //$NON-NLS-1$
            result.add(entry);
        }

        t = templateStore.findTemplateById(
                "de.dorrevia.mtext.workbench.common.template.varcheck"); //$NON-NLS-1$
        if (t != null)
        {
            entry = createTemplateEntry(targetEditor,  t, Messages.getString("MTextSourceEditorPaletteFactory_varcheckTemplateIcon")); //$NON-NLS-1$
            result.add(entry);
        }

        return result;
    }

    /**
     * Create a template entry
     * @param targetEditor  ITextEditor
     * @param t             Template
     * @param iconPath      Icon resource path
     * @return Palette entry
     */
    private PaletteEntry createTemplateEntry(ITextEditor targetEditor, Template t, String iconPath)
    {
        // Name and description come from the stored template, not from message keys.
        return createToolEntry(t.getName(), t.getDescription(), iconPath,
            new TemplateTool(targetEditor, t));
    }

    /**
     * Tool that can perform some kind of modification on the source document.
     */
    private static abstract class SourceEditTool extends AbstractTool
    {
        /**
         * The target editor
         */
        final ITextEditor mTargetEditor;

        /**
         * Create an SourceEditTool
         * @param targetEditor the text editor to manipulate
         */
        public SourceEditTool(ITextEditor targetEditor)
        {
            mTargetEditor = targetEditor;
        }

        @Override
        protected String getCommandName()
        {
            return "";
        }

        @Override
        public void activate()
        {
            // The tool acts on activation, not on a drag. Clicking the entry edits the document at
            // the editor's current selection right away.
            final IDocument document = mTargetEditor.getDocumentProvider().getDocument(mTargetEditor.getEditorInput());
    
            final ITextSelection selection = (ITextSelection)mTargetEditor.
                getSelectionProvider().getSelection();

            try
            {
                execute(document, selection);
                // After a successful edit, the palette returns to its default tool, so each entry
                // acts once per click, and focus goes back to the editor. A BadLocationException
                // from execute skips both steps.
                final EditDomain domain = mTargetEditor.getAdapter(
                    EditDomain.class);
                if (domain != null)
                    domain.getPaletteViewer().setActiveTool(null);
                mTargetEditor.setFocus();
            }
            catch (BadLocationException e)
            {
            }
        }
        
        /**
         * Set selection and scroll into view
         * @param offset    Start offset
         * @param length    Length
         */
        void select(int offset, int length)
        {
            mTargetEditor.selectAndReveal(offset, length);
        }
        
        /**
         * Return the line delimiter used in the MTEXT document.
         * @param document Document
         * @return Line delimiter
         */
        protected String getLineSeparator(IDocument document)
        {
            String crlf = null;
            try
            {
                // The delimiter of line 0 stands for the whole document. A one-line document has
                // none, so the system separator is used instead.
                crlf = document.getLineDelimiter(0);
            }
            catch (BadLocationException e)
            {
            }
            if (crlf == null)
                crlf = Constants.getSystemLineSeparator();
            return crlf;
        }

        /**
         * Perform the action on the specified document and text selection
         * @param document          Document
         * @param selection         Selection
         * @throws BadLocationException Document problem
         */
        abstract void execute(IDocument document, ITextSelection selection) throws BadLocationException;
    }

    /**
     * SourceEditTool class that performs actions by applying templates.
     */
    private static class TemplateTool extends SourceEditTool
    {
        private final Template mTemplate;
    
        /**
         * Create a TemplateTool with a template produced from the specified
         * string.
         * @param targetEditor  Target editor
         * @param templateText  Text of the template to apply
         */
        public TemplateTool(ITextEditor targetEditor, String templateText)
        {
            super(targetEditor);
            // This is an ad-hoc template with empty name, description and context id, flagged
            // auto-insertable. Its ${cursor} and ${word_selection} variables resolve against the
            // context built in execute.
            mTemplate = new Template("", "", "", templateText, true);
        }

        /**
         * Create a TemplateTool with the specified Template
         * @param targetEditor  Target editor
         * @param template      Template
         */
        public TemplateTool(ITextEditor targetEditor, Template template)
        {
            super(targetEditor);
            mTemplate = template;
        }

        void execute(IDocument document, ITextSelection selection) throws BadLocationException
        {
            ITextSelection currentSelection = selection;

            final ISyntaxElement syntaxTree = mTargetEditor.getAdapter(ISyntaxElement.class);
            final IFile file = (IFile)mTargetEditor.getAdapter(IResource.class);
            final String crlf = getLineSeparator(document);
            // The context type is rebuilt on every call from the editor's current syntax tree,
            // file and line delimiter.
            final TemplateContextType templateContext = MTextSourceContentAssistProcessor.
                    createTemplateContext(syntaxTree, crlf, file);
            int offset = currentSelection.getOffset();
            final IRegion currentLine = document.getLineInformationOfOffset(offset);
            final String line = document.get(currentLine.getOffset(), currentLine.getLength());
            
            final MTextCommand cmd = MTextCommand.getCommand(line);
            // A recognised command line is never split. Unless the caret sits at the line start,
            // the insertion point moves to the line end and any selection is dropped, so the
            // template goes on a new line after the command.
            if (!MTextCommand.UNKNOWN.equals(cmd) && currentSelection.getOffset() != currentLine.getOffset())
            {
                // new line mode: start new line with the selection
                offset = currentLine.getOffset() + currentLine.getLength();
                select(offset, 0);
                currentSelection = new TextSelection(document, offset, 0);
            }
    
            // new line mode
            if (offset != currentLine.getOffset())
            {
                // see whether the cursor is at the end of the line
                // if it is not the last line, add delimiter at cursor
                if (offset != currentLine.getOffset()
                        + currentLine.getLength() || offset
                        + crlf.length() > document.getLength())
                {
                    // The delimiter is inserted when the caret is mid-line. It is also inserted at
                    // the end of the last line, which has no delimiter to step over.
                    document.replace(offset, 0, crlf);
                }
                // Steps past either the delimiter just inserted or the one already ending the
                // line.
                offset += crlf.length();
            }
            final DocumentTemplateContext context = new DocumentTemplateContext(templateContext, document,
                    offset, currentSelection.getLength());
            try
            {
                // The selection text is read after any delimiter insertion, from the shifted
                // offset.
                context.setVariable("selection", //$NON-NLS-1$
                    document.get(offset, currentSelection.getLength()));
            }
            catch (BadLocationException e)
            {
            }

            final TemplateProposal proposal = new TemplateProposal(
                mTemplate, context, new Region(offset, currentSelection.getLength()), null);
            final ITextViewer viewer = mTargetEditor.getAdapter(ITextViewer.class);
    
            // adjust the selection so that the result selection will capture
            // the whole insertion.
            // this is important for new line mode.
            if (currentSelection.getLength() == currentLine.getLength() && mTemplate.getPattern().endsWith(crlf))
            {
                // A whole line is selected and the pattern already ends with the delimiter. The
                // delimiter after the selection is deleted so the template's own one replaces it
                // and no blank line is left. The proposal's region lies before the deleted text,
                // so it stays valid.
                try
                {
                    document.replace(offset + currentSelection.getLength(), crlf.length(), ""); //$NON-NLS-1$ 
                }
                catch (BadLocationException e)
                {
                }
            }
    
            // Trigger character 0 and state mask 0 apply the template as if it were chosen without
            // a key. The proposal replaces its region at offset.
            proposal.apply(viewer, (char) 0, 0, offset);
    
            // Selects what the applied template leaves selected, such as the ${cursor} position.
            final Point endSelection = proposal.getSelection(document);
            select(endSelection.x, endSelection.y);
        }
    }

    /**
     * SourceEditTool class that performs actions by inserting a prefix and
     * suffix string around the selection.
     */
    private static class TypoTool extends SourceEditTool
    {
        private final String mPrefix;
        private final String mSuffix;

        /**
         * Create a TypoTool
         * 
         * @param targetEditor  The target editor
         * @param prefix        The prefix string to insert before the selection
         * @param suffix        The suffix string to insert after the selection
         */
        public TypoTool(ITextEditor targetEditor, String prefix, String suffix)
        {
            super(targetEditor);
            mPrefix = prefix;
            mSuffix = suffix;
        }

        void execute(IDocument document, ITextSelection selection) throws BadLocationException
        {
            // The prefix goes in first, so the suffix offset must add the prefix length. For
            // example, with a selection at 10 of length 5 and a 3-character prefix, the suffix is
            // inserted at 18 and 13..17 is reselected.
            document.replace(selection.getOffset(), 0, mPrefix);
            document.replace(selection.getOffset() + selection.getLength() + mPrefix.length(), 0, mSuffix);
            // Reselects the original text, now between prefix and suffix. An empty selection
            // leaves the caret between them.
            select(selection.getOffset() + mPrefix.length(), selection.getLength());
        }
    }

    /**
     * A palette entry for a SourceEditTool
     */
    private static class SourceEditToolEntry extends ToolEntry
    {
        private final SourceEditTool mTool;

        /**
         * Create a SourceEditToolEntry
         * 
         * @param label
         *            the text to show for this palette entry
         * @param shortDesc
         *            the description for this palette entry
         * @param iconSmall
         *            the small icon for this palette entry
         * @param iconLarge
         *            the large icon for this palette entry
         * @param tool
         *            the target tool
         */
        public SourceEditToolEntry(String label, String shortDesc,
            ImageDescriptor iconSmall, ImageDescriptor iconLarge,
            SourceEditTool tool)
        {
            super(label, shortDesc, iconSmall, iconLarge);
            mTool = tool;
        }

        /**
         * Return the SourceEditTool of this entry.
         * 
         * @return Tool the tool
         */
        public Tool createTool() 
        {
            // Every call returns the same tool instance, so one tool per entry is shared across
            // activations. It holds only fields fixed at construction.
            return mTool;
        }
    }
}
