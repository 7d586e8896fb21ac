/*
 * Formats the document open in the content designer for one configured destination, writes the
 * result to a file in the text work folder and opens that file. run calls export under a busy
 * cursor and then tells the optional listener that the action ran. export picks a free file name,
 * calls tonicFormat, reports every failure through the helper, and opens the file unless the error
 * was fatal. tonicFormat builds a formatter from the current formatter configuration and copies in
 * the active test case's embedded objects. While it formats, it changes shared state:
 * designer-support flags, a pushed GuidelineLoaderContext and the DesignerContext items taken out
 * of ContextRegistry, all restored in finally blocks.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.GuidelineLoaderContext;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DestinationImageHelper;
import de.dorrevia.mtext.workbench.common.OpenExportedFileHelper;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Tests the printing of a destination.
 */
public class TestDestinationAction extends AbstractAction {
    public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.testDestination";

    private Destination mDestination;
    private ContentDesigner mContentDesigner;
    /**
     * Receives every error report, together with the export file it concerns.
     */
    private TestDestinationActionHelper mHelper;
    /**
     * May be null; run then skips the notification.
     */
    private TestDestinationActionHelper.ExecuteActionListener mListener;

    public TestDestinationAction(Shell shell, ContentDesignerController controller, ContentDesigner designer,
                                 Destination destination,
                                 TestDestinationActionHelper helper,
                                 TestDestinationActionHelper.ExecuteActionListener listener) {
        super(shell);
        setActionDefinitionId(ACTION_DEFINITION_ID);

        mDestination = destination;
        // getFormatName reads mDestination, so the destination must be assigned before the text
        // and tooltip are set.
        setToolTipText(getFormatName());
        setText(getFormatName());
        setController(controller);
        setEnabled(true);
        mHelper = helper;
        mListener = listener;
        mContentDesigner = designer;
        // Calls the overriding getImageDescriptor below, which also needs mDestination already
        // set.
        setImageDescriptor(getImageDescriptor());
    }

    public void run() {
        // The listener call sits in a finally block, so it is notified even when export throws.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            @Override
            public void run() {
                try {
                    export(getFileExtension());
                } finally {
                    if (mListener != null) {
                        mListener.actionExecuted(getFormatName());
                    }
                }
            }
        });
    }

    public ImageDescriptor getImageDescriptor() {
        // unknown.gif is passed as the fallback icon for destinations the helper cannot map.
        return DestinationImageHelper.getImageDescriptor(mDestination,
                ContentDesignerPlugin.getImageDescriptor("icons/unknown.gif"));
    }

    protected String getFormatName() {
        return mDestination.getName();
    }

    public String getFileExtension() {
        // The extension is the destination's default output extension, without a leading dot,
        // since export adds the dot itself.
        return FileOutputPostProcessor.getDefaultExt(mDestination);
    }

    protected void export(String fileExtension) {
        File exportFile = null;
        TestDestinationActionHelper.MultiStream outputStream = null;
        try {
            File textWork = UI.getInstance().getConfiguration().getTextWork();
            // A backslash is appended as the separator between the folder and the file name.
            String folder = textWork.getAbsolutePath() + "\\";
            String fn = mContentDesigner.getCurrentFile().getName();
            int idx = fn.lastIndexOf('.');
            // Only the last extension is removed; for example "letter.v2.xml" gives "letter.v2",
            // and a name without a dot is kept whole.
            String name = (idx > -1) ? fn.substring(0, idx) : fn;
            exportFile = new File(folder + name + "." + fileExtension);

            // If the file exists and cannot be deleted we try "name-1", then "name-2" and so on
            int index = 1;
            // A name that does not exist, or whose file can be deleted, ends the loop at once; for
            // example, if "letter.pdf" is locked, "letter-1.pdf" is tried next.
            while (exportFile.exists() && !exportFile.delete()) {
                String freeDocName = name + "-" + String.valueOf(index++) + "." + fileExtension;
                exportFile = new File(folder + freeDocName);
            }
            outputStream = new TestDestinationActionHelper.MultiStream(exportFile);

            try {
                FormatterConfiguration formatterConfiguration = UI.getInstance().getFormatterConfiguration(null);
                // A destination with the same name in the current formatter configuration wins
                // over the instance given at construction, which is used only when the lookup
                // returns null.
                Destination destination = formatterConfiguration.getDestination(mDestination.getName());
                if (destination == null) {
                    destination = mDestination;
                }
                // Formats with no post-processor and with the plugin's formatter destination.
                tonicFormat(mContentDesigner, destination, outputStream, null,
                        CommonPlugin.getInstance().getFormatterDestination());
            } catch (MultipleFormatExceptions e) {
                mHelper.reportException(exportFile, e);
                // Validation errors do not abort; the exported file is opened anyway
                for (MTextFormatException err : e.getErrors()) {
                    // The file is opened only if every collected error is a validation failure;
                    // any other kind returns without opening it.
                    if (err.getIdent() != MTextFormattingErrorType.DATA_MODEL_NODE_VALIDATION_FAILED) {
                        return;
                    }
                }
            } catch (MTextFormatException e) {
                mHelper.reportException(exportFile, e);
                // Validation errors do not abort; the exported file is opened anyway
                if (e.getIdent() != MTextFormattingErrorType.DATA_MODEL_NODE_VALIDATION_FAILED) {
                    return;
                }
            } catch (RuntimeException e) {
                // Both format-exception clauses above come before this one, so they must stay
                // first to keep their validation-only handling; any other runtime error aborts.
                mHelper.reportException(exportFile, e);
                return;
            } finally {
                // The stream is closed on every path, including the early returns, before the file
                // is opened.
                outputStream.close();
            }
        } catch (FOPException | IOException | IFException | ExtensionException | SerializationException |
                XMLStreamException | FactoryConfigurationError | ConfigurationException e) {
            // Covers failures in the configuration lookup, stream creation and formatting;
            // exportFile may still be null if the failure came before the name was built.
            mHelper.reportException(exportFile, e);
            return;
        }

        AwtEnvironment awtEnviroment = AwtEnvironment.getInstance(Display.getCurrent());
        // exportFile is reassigned in the name loop, so the anonymous Runnable needs an
        // effectively final copy.
        final File exportFileParam = exportFile;
        // Read after the stream is closed and passed on to openInProgram.
        final boolean multiStream = outputStream.isMultiStreamOutput();
        awtEnviroment.invokeAndBlockSwt(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenExportedFileHelper.openInProgram(mDestination, exportFileParam, multiStream,
                            getFileExtension());
                } catch (RuntimeException e) {
                    // Failures while opening the file are reported but not rethrown.
                    mHelper.reportException(exportFileParam, e);
                }
            }
        });
    }


    /**
     * Builds the page-layout visualization settings from this plugin's preferences, falling back
     * value by value to PageLayoutImageConfiguration.createDefault. The two boolean flags have no
     * such fallback: an unset preference yields false.
     */
    private static PageLayoutImageConfiguration createPageLayoutImageConfig() {
        PageLayoutImageConfiguration defaults = PageLayoutImageConfiguration.createDefault();

        IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();

        boolean printRegions = prefs.getBoolean("pli_PrintRegions");
        boolean printGuidelines = prefs.getBoolean("pli_PrintGuidelines");
        String fontName = prefs.getString("pli_fontName");
        // An unset or blank font name keeps the default font.
        if ((fontName == null) || fontName.isBlank()) {
            fontName = defaults.getFontName();
        }
        Color regionLineColor = rgbToColor(PreferenceConverter.getColor(prefs, "pli_regionLineColor"),
                defaults.getRegionLineColor());
        Color regionLabelColor = rgbToColor(PreferenceConverter.getColor(prefs, "pli_regionLabelColor"),
                defaults.getRegionLabelColor());
        Color regionLabelBackground = rgbToColor(PreferenceConverter.getColor(prefs, "pli_regionLabelBackground"),
                defaults.getRegionLabelBackground());
        Color guidelineColor = rgbToColor(PreferenceConverter.getColor(prefs, "pli_guidelineColor"),
                defaults.getGuideLineColor());
        UnitValue.Unit labelUnit = defaults.getLabelUnit();
        String prefUnit = prefs.getString("pli_units");
        // valueOf needs the exact, case-sensitive constant name; a blank or unknown value keeps
        // the default unit.
        if ((prefUnit != null) && !prefUnit.isBlank()) {
            try {
                labelUnit = UnitValue.Unit.valueOf(prefUnit);
            } catch (IllegalArgumentException e) {
                // Unknown unit: keep the default
            }
        }

        return new PageLayoutImageConfiguration(printRegions, printGuidelines, fontName,
                regionLineColor, regionLabelColor, regionLabelBackground, guidelineColor, labelUnit);
    }

    private static Color rgbToColor(RGB value, Color defaultValue) {
        // PreferenceConverter.getColor returns the shared COLOR_DEFAULT_DEFAULT instance when
        // nothing is stored, so an identity check is enough to detect an unset color.
        if ((value == null) || (value == PreferenceConverter.COLOR_DEFAULT_DEFAULT)) {
            return defaultValue;
        } else {
            // Preference colors have no alpha, so the result is always fully opaque (alpha 255).
            return Color.fromRGBA(value.red, value.green, value.blue, 255);
        }
    }

    /**
     * Formats the designer's current document to outputStream for the given destination. A run
     * that yields zero pages throws MTextFormatException, which is unchecked because it is thrown
     * without being declared.
     */
    public static void tonicFormat(ContentDesigner contentDesigner, final Destination destination,
                                   OutputStream outputStream, PostProcessor postProcessor, Destination formatterDestination) throws SerializationException, XMLStreamException, FactoryConfigurationError, FOPException, IOException, IFException, ExtensionException, ConfigurationException {
        FormatterConfiguration formatterConfiguration = UI.getInstance().getFormatterConfiguration(null);
        MTextFormatterFactoryTonic factory = new MTextFormatterFactoryTonic(formatterConfiguration,
                contentDesigner.getResourceProvider(), TestUserPlugin.getDefault().getTestUserProvider());

        // Retrieve current language from formatter config default language
        Locale defaultLocale = formatterConfiguration.getGlobal().getDefaultLocale();
        // The locale's string form is used; for example, Locale.GERMANY gives "de_DE".
        Language defaultLanguage = Language.fromString(defaultLocale.toString());

        boolean visualizeLayout = contentDesigner.isPageLayoutVisualization();
        PageLayoutImageConfiguration pliConfig = null;
        GuidelineLoaderContext guidelineLoaderContext = null;
        // With visualization off, both values stay null: the formatter gets no layout
        // configuration and no guideline context is pushed.
        if (visualizeLayout) {
            pliConfig = createPageLayoutImageConfig();
            guidelineLoaderContext = TonicCommonPlugin.getDefault().createGuidelineLoaderContext();
        }


        MTextFormatterTonic formatter = factory.createFormatter(destination,
                destination.getRendererMimeType(), postProcessor, defaultLanguage, pliConfig);

        // A null formatterDestination leaves the formatter's own setting unchanged.
        if (formatterDestination != null) {
            formatter.setFormatterDestination(formatterDestination);
        }

        Content content = new Content();
        // The body comes from the designer's serialized root, not from any stored file.
        content.setTonicContent(contentDesigner.getSerializedRoot());

        TestCase activeTestCase = contentDesigner.getTestCaseManager().getActiveTestCase();
        if (activeTestCase != null) {
            EmbeddedObjects designerEmbeddedObjects = activeTestCase.getEmbeddedObjects();
            Iterator<String> entryNames = designerEmbeddedObjects.getEntryNames();
            while (entryNames.hasNext()) {
                String entryName = entryNames.next();
                // The test case's own /content.xml is not copied, so the serialized root set above
                // stays the content.
                if ("/content.xml".equals(entryName)) {
                    continue;
                }
                AbstractContentData entry = designerEmbeddedObjects.getEntry(entryName);
                // Every other embedded object of the active test case is added under its original
                // entry name.
                content.setEntry(entryName, entry);
            }
        }

        DocumentName docName = contentDesigner.getCurrentDocumentName();
        DocumentMetadata metadata = new DocumentMetadata(docName);

        // Both designer-support settings stay in effect only for this call; the outer finally sets
        // them back to true and null.
        ContentDesignerPlugin.getDefault().getDesignerSupport().setNeedComputeAll(false);
        ContentDesignerPlugin.getDefault().getDesignerSupport().setRequestedOutputTargetMedia(
                MediumSelectionDropDownAction.getSelectedMedias());

        if (guidelineLoaderContext != null) {
            // Pushed under the same condition that guards the pop in the outer finally, so each
            // push is matched by exactly one pop.
            ContextRegistry.getInstance().push(GuidelineLoaderContext.class, guidelineLoaderContext);
        }

        try {
            ContextRegistry contextRegistry = ContextRegistry.getInstance();

            List<DesignerContext> contextItems = new ArrayList<>();
            try {
                // Remove all designer context items
                popAllDesignerContextItems(contextRegistry, contextItems);

                // A page count of zero becomes a POSTPROCESSOR_ERROR; export reports it and, since
                // it is not a validation failure, does not open the file.
                int pages = formatter.format(metadata, content, outputStream);
                // Check if any pages have been formatted
                if (pages == 0) {
                    String message = MessageFormat.format("Formatting the document \"{0}\" did not produce any pages.", docName.getName());
                    String localizedMessage = MessageFormat.format(
                            Messages.getString("TestDestinationAction.ErrorEmptyDocument"), docName.getName());
                    throw new MTextFormatException(MTextFormattingErrorType.POSTPROCESSOR_ERROR, message, localizedMessage);
                }
            } finally {
                // Put all designer context items back
                pushAllDesignerContextItems(contextRegistry, contextItems);
            }
        } finally {
            ContentDesignerPlugin.getDefault().getDesignerSupport().setNeedComputeAll(true);
            ContentDesignerPlugin.getDefault().getDesignerSupport().setRequestedOutputTargetMedia(null);
            if (guidelineLoaderContext != null) {
                ContextRegistry.getInstance().pop(GuidelineLoaderContext.class);
            }
        }
    }

    private static void popAllDesignerContextItems(ContextRegistry registry, List<DesignerContext> items) {
        // Pops until the registry returns null, collecting the items in the order pop hands them
        // out.
        DesignerContext item = registry.pop(DesignerContext.class);
        while (item != null) {
            items.add(item);
            item = registry.pop(DesignerContext.class);
        }
    }

    private static void pushAllDesignerContextItems(ContextRegistry registry, List<DesignerContext> items) {
        // Pushes from the end of the list backwards, reversing the pop order; items popped as A,
        // B, C are pushed back as C, B, A.
        while (items.size() > 0) {
            registry.push(DesignerContext.class, items.remove(items.size() - 1));
        }
    }

    @Override
    protected boolean isContentModification() {
        // Exporting does not count as a content modification.
        return false;
    }

}
