package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.LegacyResourceSupport;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

/**
 * Static helpers around the Eclipse workbench, resources and extension registry. Methods that
 * reach the workbench need it running, since PlatformUI.getWorkbench throws IllegalStateException
 * otherwise.
 */
public final class EclipseUtils {
    /**
     * Extension point that openWizard searches for wizard ids.
     */
    public static final String NEW_WIZARDS_EXTENSION_POINT_ID = "org.eclipse.ui.newWizards";
    public static final String XML_VALIDATOR_ID = "org.eclipse.wst.xml.core.xml";
    public static final String VALIDATION_BUILDER_ID = "org.eclipse.wst.validation.validationbuilder";
    public static final String ANNOTATION_TYPE_ERROR = "org.eclipse.ui.workbench.texteditor.error";
    public static final String ANNOTATION_TYPE_WARNING = "org.eclipse.ui.workbench.texteditor.warning";
    public static final String ANNOTATION_TYPE_INFO = "org.eclipse.ui.workbench.texteditor.info";

    public static final String CONTENT_TYPE_XML_FILE = "org.eclipse.core.runtime.xml";
    public static final String CONTENT_TYPE_TEXT_FILE = "org.eclipse.core.runtime.text";

    /**
     * Key that getSystemPropertyInt knows a default for.
     */
    public static final String SYSTEM_PROPERTY_JDK_XML_XPATH_EXPR_OP_LIMIT = "jdk.xml.xpathExprOpLimit";

    /**
     * Retrieves a possibly enclosing file URL from the given URL (e.g. a JAR URL entry), if required.
     *
     * @param url The URL.
     * @return The returned URL could be the same URL if no transformation is required.
     */
    public static URL toFileURL(URL url) throws IOException {
        URL fileURL = FileLocator.toFileURL(url);

        return fileURL;
    }

    /**
     * Retrieves an absolute path string (possible including enclosing file URL) from the given URL (e.g. a JAR URL
     * entry), if required.
     *
     * @param url The URL.
     * @return The returned absolute path string could be the same if no transformation is required.
     */
    public static String toFilePath(URL url) throws IOException {
        // FileLocator resolves bundle or platform URLs to file URLs, extracting JAR entries to a
        // local cache when needed.
        URL fileURL = FileLocator.toFileURL(url);

        String filePath;

        try {
            URI uri = fileURL.toURI();
            filePath = uri.toString();
        } catch (URISyntaxException e) {
            // URISyntaxException is wrapped unchecked so the signature only declares IOException.
            throw new RuntimeException(e);
        }

        // normalize file URIs without a slash after the scheme:
        final String FILE_SCHEME = "file:";
        if (filePath.startsWith(FILE_SCHEME) && !filePath.startsWith(FILE_SCHEME + "/")) {
            filePath = FILE_SCHEME + "///" + filePath.substring(FILE_SCHEME.length());
        }

        return filePath;
    }

    /**
     * Retrieves an URL to a resource within a plugin.
     *
     * @param pluginId The plugin-ID.
     * @param resourcePath The path to the needed resource (inside the plugin).
     * @return The returned URL to the resource. Will be {@code null} if path is wrong.
     */
    public static URL getResource(String pluginId, String resourcePath) {
        IPath uriPath = new Path("/plugin").append(pluginId).append(resourcePath);

        try {
            // The multi-argument URI constructor quotes illegal characters in the path, e.g.
            // plugin "a.b" and path "icons/my x.png" give "platform:/plugin/a.b/icons/my%20x.png".
            // Null comes back only when the URI or URL cannot be built; whether the resource
            // exists is not checked.
            URI uri = new URI("platform", null, uriPath.toString(), null);

            // Needs the "platform" URL handler that the Eclipse runtime registers; without it
            // toURL throws MalformedURLException and null is returned.
            URL url = uri.toURL();

            return url;
        } catch (MalformedURLException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * Retrieves the active workbench-window.
     *
     * @return
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        IWorkbench workbench = getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();

        return activeWorkbenchWindow;
    }

    /**
     * Retrieves the active page of the active workbench-window.
     *
     * @return
     */
    public static IWorkbenchPage getActiveWorkbenchPage() {
        // The active workbench window is null when called off the UI thread or when no window is
        // active, and then null is returned.
        IWorkbenchWindow activeWorkbenchWindow = getActiveWorkbenchWindow();
        if (activeWorkbenchWindow == null) {
            return null;
        }
        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();

        return activePage;
    }

    public static IWorkbenchPage getWorkbenchPage(IWorkbenchPart aPart) {
        // The part must already be initialised so that its site and page exist.
        IWorkbenchPartSite site = aPart.getSite();
        IWorkbenchPage page = site.getPage();

        return page;
    }

    /**
     * Retrieves the active editor of the active page. The returned editor will be {@code null} if there is no active
     * page.
     *
     * @return
     */
    public static IEditorPart getActiveWorkbenchEditor() {
        IWorkbenchPage activeWorkbenchPage = getActiveWorkbenchPage();
        if (activeWorkbenchPage == null) {
            return null;
        }

        IEditorPart result = activeWorkbenchPage.getActiveEditor();

        return result;
    }

    /**
     * Retrieves the active part of the active page.
     *
     * @return
     */
    public static IWorkbenchPart getActiveWorkbenchPart() {
        IWorkbenchPage activeWorkbenchPage = getActiveWorkbenchPage();
        if (activeWorkbenchPage == null) {
            return null;
        }

        IWorkbenchPart result = activeWorkbenchPage.getActivePart();

        return result;
    }

    /**
     * Retrieves the file of the active editor.
     *
     * @return
     */
    public static IFile getActiveEditorFile() {
        IEditorPart activeWorkbenchEditor = getActiveWorkbenchEditor();
        if (activeWorkbenchEditor != null) {
            IEditorInput editorInput = activeWorkbenchEditor.getEditorInput();
            if (editorInput != null) {
                // Passing true lets adapter factories from not yet active plugins be loaded.
                // Inputs that do not adapt to an IFile, such as files outside the workspace, give
                // null.
                IFile file = Adapters.adapt(editorInput, IFile.class, true);
                return file;
            }
        }

        return null;
    }

    /**
     * Retrieves the current workbench.
     *
     * @return
     */
    public static IWorkbench getWorkbench() {
        return PlatformUI.getWorkbench();
    }

    /**
     * Retrieves the display of the workbench.
     *
     * @return
     */
    public static Display getDisplayOfWorkbench() {
        IWorkbench workbench = getWorkbench();

        Display display = workbench.getDisplay();

        return display;
    }

    /**
     * Retrieves the display of the current thread. If there is none, the display of the workbench (see
     * {@link #getDisplayOfWorkbench()}) is returned, otherwise {@link Display#getDefault()}.
     *
     * @return
     */
    public static Display getDisplay() {
        // The calling thread's own display comes first, so UI-thread callers get the display they
        // run on; the workbench display and then Display.getDefault, which creates a display if
        // none exists, are only fallbacks.
        Display current = Display.getCurrent();
        if (current != null) {
            return current;
        }

        current = getDisplayOfWorkbench();
        if (current != null) {
            return current;
        }

        return Display.getDefault();
    }

    /**
     * Creates a new clipboard object.
     * <p>
     * WARNING: The new created clipboard should be disposed by caller (via {@link Clipboard#dispose()}) with a finally
     * block (to avoid leaks).
     * </p>
     */
    public static Clipboard getClipboard() {
        Display display = getDisplayOfWorkbench();

        Clipboard clipboard = new Clipboard(display);

        return clipboard;
    }

    /**
     * Sets the content of the clipboard as plain text.
     *
     * @param aText
     */
    public static void setClipboardPlainText(String aText) {
        // The caller here owns the new clipboard and releases its native resources right after
        // setting the contents.
        Clipboard clipboard = getClipboard();
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            clipboard.setContents(new String[] { aText }, new Transfer[] { textTransfer });
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Read string file with the charset of the file.
     *
     * @param aSourceFile
     * @return
     */
    public static String readStringFile(IFile aSourceFile) {
        String charset;

        try {
            // Uses the charset Eclipse resolves for the file, which may be inherited from its
            // container or the workspace.
            charset = aSourceFile.getCharset();
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }

        String stringFile = readStringFile(aSourceFile, charset);

        return stringFile;
    }

    /**
     * Read string file with given charset.
     *
     * @param aSourceFile
     * @param aCharset
     * @return
     */
    public static String readStringFile(IFile aSourceFile, String aCharset) {
        InputStream contents;

        try {
            contents = aSourceFile.getContents();

            InputStreamReader reader = null;
            try {
                reader = CharsetHelper.newInputStreamReader(contents, aCharset);
                String xmlText = StreamUtilities.readString(reader);

                return xmlText;
            } finally {
                // The reader, or the stream if no reader was created, is closed even when reading
                // throws; an IOException from close is rethrown unchecked and, if raised while
                // another exception is propagating, replaces it.
                try {
                    if (reader != null) {
                        reader.close();
                    } else {
                        contents.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (CoreException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if a builder with given id is attached to the project.
     *
     * @param project
     * @param builderId
     * @return
     */
    public static boolean hasBuilder(IProject project, String builderId) {
        // Reading the description of a closed project throws a CoreException, so a closed project
        // reports no builder.
        if (!project.isOpen()) {
            // project not open, so its builders cannot be read
            return false;
        }

        IProjectDescription description;
        try {
            description = project.getDescription();
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }

        ICommand[] cmds = description.getBuildSpec();
        for (int j = 0; j < cmds.length; j++) {
            String builderName = cmds[j].getBuilderName();
            if (builderName.equals(builderId)) {
                // builder already added
                return true;
            }
        }

        return false;
    }

    /**
     * Add builder to project.
     *
     * @param aProject
     * @param aBuilderId
     */
    public static void addBuilderToProject(IProject aProject, String aBuilderId) {
        if (!aProject.isOpen()) {
            // project not open, so nothing we can add to it
            return;
        }

        IProjectDescription description;
        try {
            description = aProject.getDescription();
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }

        ICommand[] cmds = description.getBuildSpec();
        for (int j = 0; j < cmds.length; j++) {
            String builderName = cmds[j].getBuilderName();
            if (builderName.equals(aBuilderId)) {
                // builder already added
                return;
            }
        }

        ICommand newCmd = description.newCommand();
        newCmd.setBuilderName(aBuilderId);

        List<ICommand> newCmds = new ArrayList<>();
        // The new builder goes last, so it runs after every builder already in the build spec. An
        // existing entry with the same id returns early above, so the spec never gets a duplicate.
        newCmds.addAll(Arrays.asList(cmds));
        newCmds.add(newCmd);

        ICommand[] commands = newCmds.toArray(new ICommand[newCmds.size()]);
        // getDescription hands out a description that only takes effect once written back with
        // setDescription; editing the build spec alone changes nothing on the project.
        description.setBuildSpec(commands);

        try {
            aProject.setDescription(description, null);
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Remove builder from project.
     *
     * @param aProject
     * @param aBuilderId
     */
    public static void removeBuilderFromProject(IProject aProject, String aBuilderId) {
        if (!aProject.isOpen()) {
            // project not open, so nothing we can remove from it
            return;
        }

        IProjectDescription description;

        try {
            description = aProject.getDescription();
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }

        int index = -1;
        ICommand[] cmds = description.getBuildSpec();

        for (int j = 0; j < cmds.length; j++) {
            // Only the first matching entry is removed; if the id appears more than once, later
            // entries stay in the build spec.
            if (cmds[j].getBuilderName().equals(aBuilderId)) {
                index = j;
                break;
            }
        }

        // Nothing is written back when the builder is absent, so the project description is left
        // untouched.
        if (index == -1) {
            return;
        }

        List<ICommand> newCmds = new ArrayList<ICommand>();
        newCmds.addAll(Arrays.asList(cmds));
        newCmds.remove(index);

        description.setBuildSpec(newCmds.toArray(new ICommand[newCmds.size()]));

        try {
            aProject.setDescription(description, null);
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static IEditorPart openEditor(IFile file) throws PartInitException {
        // The active page must exist; IDE.openEditor picks the editor from the file's content type
        // and registered editors.
        IWorkbenchPage page = getActiveWorkbenchPage();

        IEditorPart editorPart = IDE.openEditor(page, file);

        return editorPart;
    }

    /**
     * Retrieves the handler-service of the workbench. Handlers need to be registered by commands!
     *
     * @return
     */
    public static IHandlerService getWorkbenchHandlerService() {
        IHandlerService service = getWorkbench().getService(IHandlerService.class);

        return service;
    }

    /**
     * Retrieves a descriptor of an (shared) image.
     *
     * @param symbolicName Image name of constants from
     *            {@link org.eclipse.ui.ISharedImages}.
     * @return The returned descriptor or {@code null} if symbolicName not exists.
     */
    public static ImageDescriptor getSharedImageDescriptor(String symbolicName) {
        ImageDescriptor image = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(symbolicName);

        return image;
    }

    /**
     * Retrieves an (shared) image. <br>
     * Caller must not dispose of the returned image.
     *
     * @param symbolicName Image name of constants from
     *            {@link org.eclipse.ui.ISharedImages}.
     * @return The returned image or {@code null} if symbolicName not exists.
     */
    public static Image getSharedImage(String symbolicName) {
        Image image = PlatformUI.getWorkbench().getSharedImages().getImage(symbolicName);

        return image;
    }

    /**
     * Executes an command (known by eclipse, therefore be part of an .plugin). This is equal to pushing the associated
     * key-binding.
     *
     * @param aCommandId Id of the command (plugin.xml-entry of command-extension).
     */
    public static void executeCommand(String aCommandId) {
        IHandlerService handlerService = EclipseUtils.getWorkbenchHandlerService();
        try {
            handlerService.executeCommand(aCommandId, null);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (NotDefinedException e) {
            throw new RuntimeException(e);
        } catch (NotEnabledException e) {
            throw new RuntimeException(e);
        } catch (NotHandledException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves the extension-point for given ID.
     *
     * @param pointId
     * @return
     */
    public static IExtensionPoint getExtensionPoint(String pointId) {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IExtensionPoint point = extensionRegistry.getExtensionPoint(pointId);

        return point;
    }

    /**
     * Retrieves the configuration-element (configurationElement) for given extension-point with given ID (identified by
     * attribute name and value). This is done within all elements of that point.
     *
     * @param aPointId The extension-point to use.
     * @param aAttrNameId The attribute to search for.
     * @param aAttrValueId The value of the attribute to compare with.
     * @return The returned element or {@code null}.
     */
    public static IConfigurationElement getConfigurationElementByElementId(String aPointId, String aAttrNameId,
            String aAttrValueId) {
        IExtensionPoint point = getExtensionPoint(aPointId);

        IConfigurationElement elementById = getElementById(point, aAttrNameId, aAttrValueId);

        return elementById;
    }

    /**
     * Retrieves the configuration-element for given extension-point with specified ID. <br>
     * Usually the given configuration-element will be a sub-element.
     *
     * @param aPoint The extension-point to use.
     * @param aAttributeName The attribute to search for.
     * @param aAttributeValue The value of the attribute to compare with.
     * @return
     */
    public static IConfigurationElement getElementById(IExtensionPoint aPoint, String aAttributeName,
            String aAttributeValue) {
        IExtension[] extensions = aPoint.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
            // Extensions are searched in registry order and the first match wins.
            IConfigurationElement element = getElementById(configurationElements, aAttributeName, aAttributeValue);
            if (element != null) {
                return element;
            }
        }

        return null;
    }

    private static IConfigurationElement getElementById(IConfigurationElement[] aElements, String aAttributeName,
            String aAttributeValue) {
        // first search on current level:
        for (int i = 0; i < aElements.length; i++) {
            String attribute = aElements[i].getAttribute(aAttributeName);
            // Only the attribute's value is compared, and a missing attribute reads as null and
            // never matches, so aAttributeValue must not be null. Each level is scanned completely
            // before any child level, so a match among these siblings wins over a deeper match
            // under an earlier sibling.
            if (aAttributeValue.equals(attribute)) {
                return aElements[i];
            }
        }

        // search on sub-level:
        for (int i = 0; i < aElements.length; i++) {
            IConfigurationElement element = getElementById(aElements[i].getChildren(), aAttributeName, aAttributeValue);
            if (element != null) {
                return element;
            }
        }

        return null;
    }

    /**
     * Opens wizard with given id.
     *
     * @param wizardId id which identify the wizard to open.
     */
    public static void openWizard(String wizardId) {
        // The wizard is looked up by its "id" attribute in the new-wizards extension point; an
        // unknown id leaves the element null and the next step fails.
        IConfigurationElement configurationElementByElement = getConfigurationElementByElementId(
                NEW_WIZARDS_EXTENSION_POINT_ID, "id", wizardId);

        IWorkbenchWizard wizard;
        try {
            // Instantiates the class named by the element's "class" attribute; a class that is not
            // an IWorkbenchWizard fails the cast.
            wizard = (IWorkbenchWizard) configurationElementByElement.createExecutableExtension("class");
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ISelection selection = window.getSelectionService().getSelection();
        // A selection that is not structured, such as a text selection, is passed on as an empty
        // selection.
        IStructuredSelection selectionToPass = StructuredSelection.EMPTY;
        if (selection instanceof IStructuredSelection) {
            selectionToPass = (IStructuredSelection) selection;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        // The wizard must be initialised before the dialog is built around it.
        wizard.init(workbench, selectionToPass);

        Shell shell = window.getShell();
        WizardDialog dialog = new WizardDialog(shell, wizard);
        // JFace dialogs block on open by default, so this returns only after the wizard is closed;
        // its return code is not used.
        dialog.open();
    }

    /**
     * Retrieves the current project based on the active editor. If the active editor has no file, {@code null} will
     * be returned.
     *
     * @return
     */
    public static IProject getCurrentProject() {
        IWorkbench workbench = Workbench.getInstance();

        IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
        IEditorPart part = (page == null) ? null : page.getActiveEditor();

        if (part != null) {
            IEditorInput input = part.getEditorInput();
            // A null file class is treated as no file, so no project is resolved.
            Class fileClass = LegacyResourceSupport.getFileClass();
            if (input != null && fileClass != null) {
                // Only inputs that adapt to a workspace file yield a project; the project is the
                // one owning that file.
                IFile file = (IFile) Adapters.adapt(input, fileClass, true);
                if (file != null) {
                    IProject project = file.getProject();
                    return project;
                }
            }
        }

        // no file behind the active editor
        return null;
    }

    public static IFile getEditorInputFile(IEditorInput aEditorInput) {
        if (aEditorInput != null) {
            IFile file = Adapters.adapt(aEditorInput, IFile.class, true);
            if (file != null) {
                return file;
            }
        }

        return null;
    }

    /**
     * Retrieves all workbench-windows of the active workbench.
     *
     * @return
     */
    public static IWorkbenchWindow[] getWorkbenchWindows() {
        IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();

        return workbenchWindows;
    }

    /**
     * Retrieves all workbench-pages of all workbench-windows of the active workbench. Returns a new allocated array
     * (independent from given sources).
     *
     * @return
     */
    public static IWorkbenchPage[] getWorkbenchPages() {
        List<IWorkbenchPage> result = new ArrayList<>();

        IWorkbenchWindow[] workbenchWindows = getWorkbenchWindows();
        for (IWorkbenchWindow window : workbenchWindows) {
            // Pages come out grouped by window, in window order.
            IWorkbenchPage[] pages = window.getPages();
            for (IWorkbenchPage page : pages) {
                result.add(page);
            }
        }

        return result.toArray(new IWorkbenchPage[result.size()]);
    }

    /**
     * Retrieves all editor-references of all workbench-pages of all workbench-windows of the active workbench. Returns
     * a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IEditorReference[] getWorkbenchEditorReferences() {
        List<IEditorReference> result = new ArrayList<>();

        IWorkbenchPage[] workbenchPages = getWorkbenchPages();
        for (IWorkbenchPage page : workbenchPages) {
            IEditorReference[] editorReferences = page.getEditorReferences();
            if (editorReferences != null) {
                result.addAll(Arrays.asList(editorReferences));
            }
        }

        return result.toArray(new IEditorReference[result.size()]);
    }

    /**
     * Retrieves the opened editor-references of all workbench-pages of all workbench-windows of the active workbench.
     * Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    private static IEditorReference[] getOpenedWorkbenchEditorReferences() {
        // all editor-references are only opened references:
        IEditorReference[] editorReferences = getWorkbenchEditorReferences();

        return editorReferences;
    }

    /**
     * Retrieves all opened editors from all editor-references of all workbench-windows / -pages of the active
     * workbench. Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IEditorPart[] getOpenedWorkbenchEditors() {
        List<IEditorPart> result = new ArrayList<>();

        IEditorReference[] editorReferences = getOpenedWorkbenchEditorReferences();
        for (IEditorReference editorReference : editorReferences) {
            // False keeps editors that have not been restored yet from being instantiated; such
            // references return null and are skipped.
            IEditorPart editor = editorReference.getEditor(false);
            if (editor != null) {
                result.add(editor);
            }
        }

        return result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * Retrieves all opened editors from all editor-references of all workbench-windows / -pages of the active
     * workbench. Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IEditorPart[] getOpenedWorkbenchEditors(Class aType) {
        IEditorPart[] openedWorkbenchEditors = getOpenedWorkbenchEditors();
        // A null type returns every opened editor; a non-null type also accepts subclasses and
        // implementers.
        if (aType == null) {
            return openedWorkbenchEditors;
        }

        List<IEditorPart> result = new ArrayList<>();

        for (IEditorPart editor : openedWorkbenchEditors) {
            if (aType.isAssignableFrom(editor.getClass())) {
                result.add(editor);
            }
        }

        return result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * Retrieves all opened editors from all editor-references of all workbench-windows / -pages of the active
     * workbench. Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IEditorPart[] getOpenedWorkbenchEditors(String... aEditorIds) {
        // A null array returns every opened editor.
        if (aEditorIds == null) {
            return getOpenedWorkbenchEditors();
        }

        List<IEditorPart> result = new ArrayList<>();

        IEditorReference[] editorReferences = getOpenedWorkbenchEditorReferences();
        for (IEditorReference editorReference : editorReferences) {
            String id = editorReference.getId();
            // An editor is added once for every id that matches, so a duplicate id such as {"x",
            // "x"} lists the same editor twice. An empty array yields an empty result, not all
            // editors.
            for (String editorId : aEditorIds) {
                if (editorId.equals(id)) {
                    IEditorPart editor = editorReference.getEditor(false);
                    if (editor != null) {
                        result.add(editor);
                    }
                }
            }
        }

        return result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * Retrieves the opened editors matching the given type whose file input has one of the given paths.
     *
     * @param <T>
     * @param aInputType
     * @param aInputFilePaths
     * @return
     */
    public static <T extends IEditorInput> IEditorPart[] getOpenedWorkbenchEditors(Class<T> aInputType,
            IPath... aInputFilePaths) {
        List<IEditorPart> result = new ArrayList<>();

        for (IEditorPart editor : getOpenedWorkbenchEditors()) {
            IEditorInput editorInput = editor.getEditorInput();
            // A null type accepts every input, and without paths every editor of the type is kept.
            if (aInputType != null && !aInputType.isInstance(editorInput)) {
                continue;
            }
            if (aInputFilePaths == null) {
                result.add(editor);
            } else if (editorInput instanceof FileEditorInput) {
                IPath editorInputFilePath = ((FileEditorInput) editorInput).getFile().getFullPath();

                // An editor is added once for every equal path, so duplicate paths duplicate the
                // editor in the result. Inputs that are not FileEditorInput never match.
                for (IPath filePath : aInputFilePaths) {
                    if (filePath.equals(editorInputFilePath)) {
                        result.add(editor);
                    }
                }
            }
        }

        return result.toArray(new IEditorPart[result.size()]);
    }

    public static IEditorPart[] getOpenedWorkbenchEditors(String aEditorId, IPath[] aInputFilePaths) {
        // The single id goes through the varargs overload as a one-element array, so a null
        // aEditorId becomes {null} and fails on equals instead of returning all editors.
        IEditorPart[] openedWorkbenchEditors = getOpenedWorkbenchEditors(aEditorId);
        if (aInputFilePaths == null) {
            return openedWorkbenchEditors;
        }

        List<IEditorPart> result = new ArrayList<>();

        for (IEditorPart editor : openedWorkbenchEditors) {
            IEditorInput editorInput = editor.getEditorInput();
            if (editorInput instanceof FileEditorInput) {
                IPath editorInputFilePath = ((FileEditorInput) editorInput).getFile().getFullPath();

                // Same matching as the type-based overload: only FileEditorInput inputs match, and
                // duplicate paths duplicate the editor.
                for (IPath filePath : aInputFilePaths) {
                    if (filePath.equals(editorInputFilePath)) {
                        result.add(editor);
                    }
                }
            }
        }

        return result.toArray(new IEditorPart[result.size()]);
    }

    public static boolean closeEditor(EditorPart aEditorPart, boolean aSaveState) {
        IWorkbenchPage workbenchPage = getWorkbenchPage(aEditorPart);
        // Returns false when the user cancels the close, for example at the save prompt.
        boolean closeEditor = workbenchPage.closeEditor(aEditorPart, aSaveState);

        return closeEditor;
    }

    /**
     * Retrieves the text file buffer for the file.
     *
     * @param aFile The file.
     * @return
     */
    public static ITextFileBuffer getTextFileBuffer(IFile aFile) {
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();

        // Returns only a buffer some client has already connected; for a file nobody has connected
        // this gives null.
        ITextFileBuffer textFileBuffer = manager.getTextFileBuffer(aFile.getFullPath(), LocationKind.IFILE);

        return textFileBuffer;
    }

    /**
     * Retrieves all view-references of all workbench-pages of all workbench-windows of the active workbench.
     * Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IViewReference[] getWorkbenchViewReferences() {
        List<IViewReference> result = new ArrayList<>();

        IWorkbenchPage[] workbenchPages = getWorkbenchPages();
        for (IWorkbenchPage page : workbenchPages) {
            IViewReference[] viewReferences = page.getViewReferences();
            if (viewReferences != null) {
                result.addAll(Arrays.asList(viewReferences));
            }
        }

        return result.toArray(new IViewReference[result.size()]);
    }

    /**
     * Retrieves all view-references of the active workbench-page of the active workbench-window of the active
     * workbench. Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IViewReference[] getActiveWorkbenchPageViewReferences() {
        List<IViewReference> result = new ArrayList<>();

        IWorkbenchPage workbenchPage = getActiveWorkbenchPage();
        // Requires an active page; without one this throws NullPointerException.
        IViewReference[] viewReferences = workbenchPage.getViewReferences();
        if (viewReferences != null) {
            result.addAll(Arrays.asList(viewReferences));
        }

        return result.toArray(new IViewReference[result.size()]);
    }

    /**
     * Retrieves all opened views from all view-references of all workbench-windows / -pages of the active workbench.
     * Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IViewPart[] getOpenedWorkbenchViews() {
        List<IViewPart> result = new ArrayList<>();

        IViewReference[] viewReferences = getWorkbenchViewReferences();
        for (IViewReference viewReference : viewReferences) {
            // Views that have not been restored yet are skipped rather than created.
            IViewPart view = viewReference.getView(false);
            if (view != null) {
                result.add(view);
            }
        }

        return result.toArray(new IViewPart[result.size()]);
    }

    /**
     * Retrieves all opened views from all view-references of all workbench-windows / -pages of the active workbench.
     * Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IViewPart[] getOpenedWorkbenchViews(Class aType) {
        IViewPart[] openedWorkbenchViews = getOpenedWorkbenchViews();
        // A null type returns every opened view; a non-null type also accepts subclasses and
        // implementers.
        if (aType == null) {
            return openedWorkbenchViews;
        }

        List<IViewPart> result = new ArrayList<>();

        for (IViewPart view : openedWorkbenchViews) {
            if (aType.isAssignableFrom(view.getClass())) {
                result.add(view);
            }
        }

        return result.toArray(new IViewPart[result.size()]);
    }

    /**
     * Retrieves all opened views from all view-references of all workbench-windows / -pages of the active workbench.
     * Returns a new allocated array (independent from given sources).
     *
     * @return
     */
    public static IViewPart[] getOpenedWorkbenchViews(String... aViewIds) {
        // A null array returns every opened view; an empty array yields none. A view matching
        // duplicate ids is listed once per match.
        if (aViewIds == null) {
            return getOpenedWorkbenchViews();
        }

        List<IViewPart> result = new ArrayList<>();

        IViewReference[] viewReferences = getWorkbenchViewReferences();
        for (IViewReference viewReference : viewReferences) {
            String id = viewReference.getId();
            for (String viewId : aViewIds) {
                if (viewId.equals(id)) {
                    // False keeps views that have not been restored yet from being instantiated;
                    // they return null and are left out.
                    IViewPart view = viewReference.getView(false);
                    if (view != null) {
                        result.add(view);
                    }
                }
            }
        }

        return result.toArray(new IViewPart[result.size()]);
    }

    /**
     * Retrieves the opened view for specified id.
     * <p>
     * See {@link IWorkbenchPage#findView(String)}.
     *
     * @param aViewId
     * @return The returned view or {@code null}.
     */
    public static IViewPart getOpenedWorkbenchView(String aViewId) {
        IWorkbenchPage activePage = getActiveWorkbenchPage();
        if (activePage != null) {
            IViewPart findView = activePage.findView(aViewId);

            return findView;
        }

        return null;
    }

    /**
     * Sets new location of shell to center of given shell.
     *
     * @param aShell The shell to set.
     * @param aPlaceToShell The shell to set aShell position.
     */
    public static void setLocationToCenter(Shell aShell, Shell aPlaceToShell) {
        Rectangle parentBounds = aPlaceToShell.getBounds();

        setLocationToCenter(aShell, parentBounds);
    }

    /**
     * Sets new location of shell to center of given boundaries.
     *
     * @param aShell The shell to set.
     * @param aPlaceToBounds The boundaries to set aShell position.
     */
    public static void setLocationToCenter(Shell aShell, Rectangle aPlaceToBounds) {
        Rectangle shellBounds = aShell.getBounds();

        // Integer division centres on the target, e.g. parent x=100, width=800 and shell width=300
        // give x = 100 + 500/2 = 350. A shell larger than the target gets a negative offset and
        // extends past the target's left and top edges.
        aShell.setLocation(aPlaceToBounds.x + (aPlaceToBounds.width - shellBounds.width) / 2,
                aPlaceToBounds.y + (aPlaceToBounds.height - shellBounds.height) / 2);
    }

    /**
     * Sets new location of shell to center of screen.
     *
     * @param aShell The shell to set.
     */
    public static void setLocationToCenterScreen(Shell aShell) {
        Display display = EclipseUtils.getDisplay();
        // The display bounds, which with several monitors span all of them, so the shell is
        // centred on the combined area.
        Rectangle bounds = display.getBounds();

        setLocationToCenter(aShell, bounds);
    }

    public static void setLocationToCenterScreen(Window aWindow) {
        // The window's shell exists only after the window has been created; before that there is
        // no shell to place.
        Shell shell = aWindow.getShell();
        setLocationToCenterScreen(shell);
    }

    public static Command getCommand(String aCommandId) {
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        // The command service hands back a command object even for an undefined id, so the handler
        // below may be null.
        Command command = service.getCommand(aCommandId);

        return command;
    }

    public static IHandler getHandler(String aCommandId) {
        Command command = getCommand(aCommandId);
        IHandler handler = command.getHandler();

        return handler;
    }

    /**
     * Save all dirty editors referring to any of the specified resources.
     *
     * @param aResources The resources to save; must not be {@code null}
     * @param aConfirm If {@code true} the user is prompted for confirmation for each editor; otherwise they are saved
     *            without prompting.
     * @return {@code true} if all editors were saved, {@code false} if not.
     */
    public static boolean saveAll(IResource[] aResources, boolean aConfirm) {
        boolean saveAll = IDE.saveAllEditors(aResources, aConfirm);

        return saveAll;
    }

    /**
     * Tries to find a specific view.
     *
     * @param viewID
     * @return
     */
    public static IViewPart findView(String viewID) {
        IViewPart view = null;

        IWorkbenchPage activePage = getActiveWorkbenchPage();
        if (activePage != null) {
            view = activePage.findView(viewID);
        }

        return view;
    }

    /**
     * Tries to find all views.
     *
     * @return
     */
    public static IViewReference[] getViews() {
        // Returns null, not an empty array, when there is no active page, unlike getViews(String),
        // which then returns an empty array.
        IViewReference[] result = null;

        IWorkbenchPage activePage = getActiveWorkbenchPage();
        if (activePage != null) {
            result = activePage.getViewReferences();
        }
        return result;
    }

    /**
     * Tries to find all views with given ID.
     *
     * @param viewID
     * @return
     */
    public static IViewReference[] getViews(String viewID) {
        IViewReference[] views = null;
        List<IViewReference> result = new ArrayList<>();

        IWorkbenchPage activePage = getActiveWorkbenchPage();
        if (activePage != null) {
            views = activePage.getViewReferences();
            if (views != null) {
                for (IViewReference viewReference : views) {
                    if (viewReference.getId().equals(viewID)) {
                        result.add(viewReference);
                    }
                }
            }
        }

        return result.toArray(new IViewReference[result.size()]);
    }

    /**
     * Activates the specified view. If view is not open, it will be opened.
     *
     * @param viewID
     * @param setFocus
     * @return
     */
    public static IViewPart activateView(String viewID, boolean setFocus) {
        IViewPart view = null;

        IWorkbenchPage activePage = getActiveWorkbenchPage();
        if (activePage != null) {
            view = activePage.findView(viewID);

            // if the view is not already open in the page then showView will open a new one
            if (view == null) {
                // A failure to open the view is ignored; the second findView then stays null and
                // null is returned.
                try {
                    activePage.showView(viewID);
                } catch (PartInitException e) {
                    // do nothing
                }

                view = activePage.findView(viewID);
            }

            // activate the view in the page it belongs to
            if (view != null) {
                IWorkbenchPartSite site = view.getViewSite();
                IWorkbenchPage page = site.getPage();
                // Activates in the page the view belongs to, which is the active page here.
                page.activate(view);

                // give UI focus to view
                if (setFocus) {
                    view.setFocus();
                }
            }
        }
        return view;
    }

    /**
     * Retrieves the system specific line-separator (e.g. \r\n for Windows).
     *
     * @return
     */
    public static String getSystemLineSeparator() {
        String systemLineSeparator = System.lineSeparator();

        return systemLineSeparator;
    }

    /**
     * Retrieves the configured line-separator for editor (via property), falling back to the system line-separator.
     *
     * @return
     */
    public static String getLineSeparatorForEditor() {
        String systemLineSeparator = getSystemLineSeparator();

        // Only the default scope is searched, so the result is either the default-scope preference
        // or, when that is unset, the system separator.
        IScopeContext[] c = new IScopeContext[] { DefaultScope.INSTANCE };
        String lineSeparator = Platform.getPreferencesService().getString(Platform.PI_RUNTIME,
                Platform.PREF_LINE_SEPARATOR, systemLineSeparator, c);

        return lineSeparator;
    }

    /**
     * Checks if file is an XML-file.
     *
     * @param aFile The file to check.
     * @return
     */
    public static boolean isXMLFile(IFile aFile) {
        boolean isFileContentTypeBasedOf = isFileContentTypeBasedOf(aFile, CONTENT_TYPE_XML_FILE);

        return isFileContentTypeBasedOf;
    }

    /**
     * Checks if file is based of content-type.
     *
     * @param aFile The file to check.
     * @param aContentTypeId The ID of content-type (e.g. {@link #CONTENT_TYPE_XML_FILE}).
     * @return
     */
    public static boolean isFileContentTypeBasedOf(IFile aFile, String aContentTypeId) {
        // The content type of the file must be determinable; a null result here makes isKindOf
        // fail.
        IContentType contentTypeFile = IDE.getContentType(aFile);
        IContentType contentType = Platform.getContentTypeManager().getContentType(aContentTypeId);
        boolean isKindOf = contentTypeFile.isKindOf(contentType);

        return isKindOf;
    }

    /**
     * Retrieves the file of a plugin's resource.
     * <p>
     * Works also if plugin is packaged (converted into file).
     * </p>
     *
     * @param plugin
     * @param filename
     * @return
     * @throws IOException
     * @throws URISyntaxException
     */
    public static File getPluginResource(AbstractUIPlugin plugin, String filename) throws IOException, URISyntaxException {
        Bundle bundle = plugin.getBundle();

        URL resourceURL = bundle.getResource(filename);
        // Converts a bundle-internal URL to a file URL, extracting the entry to a local cache when
        // the plugin is packaged, so that a File can be built from it.
        URL fileURL = FileLocator.toFileURL(resourceURL);

        String urlString = fileURL.toString();

        // FileLocator's file URLs may hold characters such as spaces unescaped, which strict URI
        // parsing rejects, so the string is escaped before new File(URI), which needs an absolute
        // hierarchical file URI.
        URI uri = URIEscaper.toUri(urlString);

        File file = new File(uri);

        return file;
    }

    /**
     * Retrieves the integer value of a system-property. If the property is not set, a known default or {@code null}
     * will be returned.
     *
     * @param propertyName
     * @return
     */
    public static Integer getSystemPropertyInt(String propertyName) {
        Integer resultValue;

        String value = System.getProperty(propertyName);
        if (value != null) {
            // A set value wins over any known default; a non-numeric value throws
            // NumberFormatException.
            resultValue = Integer.valueOf(value);
        } else {
            // defaults of known properties:
            switch (propertyName) {
                case SYSTEM_PROPERTY_JDK_XML_XPATH_EXPR_OP_LIMIT:
                    resultValue = 100;
                    break;

                default:
                    resultValue = null;
                    break;
            }
        }

        return resultValue;
    }

    /**
     * Sets the value of an system-property.
     *
     * @param propertyName
     * @param propertyValue
     */
    public static void setSystemProperty(String propertyName, Integer propertyValue) {
        // Stored as a decimal string, e.g. 250 becomes "250", which getSystemPropertyInt reads
        // back. A null value throws NullPointerException.
        String value = propertyValue.toString();
        System.setProperty(propertyName, value);
    }

    /**
     * Checks if given String holds a valid URL.
     *
     * @param value
     * @return
     */
    public static boolean isUrl(String value) {
        try {
            // Only the syntax and a known protocol are checked: "http:x" passes, while "abc" (no
            // protocol) and "C:\\dir" (unknown protocol "c") fail. Nothing is resolved or
            // connected.
            new URL(value);

            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Returns an image for "warning" status.
     *
     * @return
     */
    public static Image getWarningImage() {
        // The image belongs to the JFace image registry and must not be disposed by the caller.
        Image image = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);

        return image;
    }

    /**
     * Returns an image for "error" status.
     *
     * @return
     */
    public static Image getErrorImage() {
        // The image belongs to the JFace image registry and must not be disposed by the caller.
        Image image = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);

        return image;
    }

    /**
     * Returns an image for "info" status.
     *
     * @return
     */
    public static Image getInfoImage() {
        // The image belongs to the JFace image registry and must not be disposed by the caller.
        Image image = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);

        return image;
    }
}
