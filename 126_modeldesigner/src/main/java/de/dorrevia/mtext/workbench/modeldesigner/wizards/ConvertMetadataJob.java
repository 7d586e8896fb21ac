/*
 * Moves DSC properties out of the selected model files and into their resource metadata, then
 * rewrites each model without the lines it consumed. For each file, run calls processModel. It
 * first strips DSC lines through the shared mParser and mHandler pair, then loads the model's
 * metadata and finds the keys it lacks. It reacts to those according to mNotFoundHandling, writes
 * the typed values and finally replaces the model content. Because mHandler holds only the
 * properties of the latest parse, every parse must come directly before the lookups and stores
 * that read from it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * One instance serves one wizard submission: mHandler and mUpdatedProjectMetadata carry state from
 * file to file within the job.
 */
public class ConvertMetadataJob extends Job
{
    /**
     * Files are visited in list order; run announces a new project subtask only when consecutive
     * files belong to different projects.
     */
    private final List<IFile> mSelected;
    /**
     * Built around mHandler, so each DSC command it parses reports its key and value into that
     * handler.
     */
    private final MTextDocumentSyntaxParser mParser;
    private final DscPropertyHandler mHandler;
    /**
     * Chosen in the wizard; it decides whether undefined keys are skipped, end the job with an
     * error, or are added to project.metadata.
     */
    private final MetadataNotFoundHandling mNotFoundHandling;
    /**
     * Gets one entry per project whose metadata received new fields, each project listed once.
     */
    private final ArrayList<String> mUpdatedProjectMetadata = new ArrayList<String>();

    /**
     * Only stores the files and the mode; no work starts until the job is scheduled.
     */
    public ConvertMetadataJob(List<IFile> selected, MetadataNotFoundHandling notFoundHandling)
    {
        super(Messages.getString("ConvertMetadataJob.JobTitle")); //$NON-NLS-1$
        mSelected = selected;
        mHandler = new DscPropertyHandler();
        mParser = new MTextDocumentSyntaxParser(mHandler);
        mNotFoundHandling = notFoundHandling;
    }

    /**
     * Appends one field per key to the project's project.metadata and saves it. The project file
     * is passed as both model and metadata file, so a project.metadata that does not exist yet is
     * built from empty metadata and created on save.
     */
    private void defineMetadata(IProject project, List<String> values, IProgressMonitor monitor) throws CoreException
    {
        IFile file = project.getFile("project.metadata"); //$NON-NLS-1$
        MetadataNodeInstance root = loadMetadata(file, file, -1);

        for (String prop : values)
        {
            // Every new field is a single-valued, overwritable, searchable text field of model
            // resource type, named after the DSC key.
            MetadataNode newNode = new MetadataNode(prop);
            newNode.setMultiple(false);
            newNode.setCanBeOverWritten(true);
            newNode.setDataType(DataModelNode.DataModelNodeDataType.TEXT);
            newNode.setMetadataResourceType(MetadataNode.METADATA_RESOURCETYPE_MODEL);
            newNode.setSearchable(true);

            root.getNode().appendChild(newNode);
            // Besides adding the node to the definition tree, this registers a child instance for
            // it with an empty value.
            root.addChildNodeInstance(newNode, "", true);
        }

        storeMetadata(file, root, monitor);

        // The contains check keeps each project name once, even when several models of one project
        // lead to new fields.
        if (!mUpdatedProjectMetadata.contains(project.getName()))
            mUpdatedProjectMetadata.add(project.getName());
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        int size = mSelected.size();
        monitor.beginTask(Messages.getString("ConvertMetadataJob.ProcessingTaskTitle"), size); //$NON-NLS-1$
        String currentProject = ""; //$NON-NLS-1$
        int processed = 0;
        for (int i = 0; i < size; i++)
        {
            // Cancellation is checked before each file; files already converted stay written and
            // no result dialog appears.
            if (monitor.isCanceled())
                return Status.CANCEL_STATUS;

            IFile file = mSelected.get(i);
            // The label changes only when the project differs from the previous file's, so a list
            // sorted by project shows each name once.
            if (!currentProject.equals(file.getProject().getName()))
            {
                currentProject = file.getProject().getName();
                monitor.subTask(currentProject);
            }

            // Execute model processing subtask
            try
            {
                // processModel returns false for files where no DSC line was consumed, so
                // processed counts only the files that were rewritten.
                if (processModel(file, monitor))
                    processed++;
            }
            catch (CoreException e)
            {
                // A failure on one file ends the whole job with that status; later files are not
                // touched and no summary dialog is shown.
                return e.getStatus();
            }

            monitor.worked(1);
        }

        monitor.done();

        // Reports the number selected against the number rewritten; for example, 5 selected files
        // of which 2 held DSC properties give the values 5 and 2.
        final StringBuilder message = new StringBuilder(Messages.format("ConvertMetadataJob.ResultMessage", size,
            processed));

        // Project names are joined with commas, so projects A and B become "A, B", and the text is
        // appended on a new line.
        if (mUpdatedProjectMetadata.size() > 0)
        {
            message.append("\n");

            StringBuilder projects = new StringBuilder();
            
            for (String p : mUpdatedProjectMetadata)
            {
                if (projects.length() > 0)
                    projects.append(", "); //$NON-NLS-1$

                projects.append(p);
            }

            message.append(MessageFormat.format(Messages.getString("ConvertMetadataJob.ProjectMetadataUpdateMessage"),
                projects));
        }

        // Show result message in UI thread
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // The job runs off the UI thread, so the dialog is posted asynchronously and the
                // job returns OK without waiting for it to close.
                Shell shell = CommonPlugin.getActiveShell();
                MessageDialog.openInformation(shell, Messages.getString("ConvertMetadataJob.ResultMessageTitle"), //$NON-NLS-1$
                    message.toString());
            }
        };
        
        CommonPlugin.asyncExec(r);

        return Status.OK_STATUS;
    }

    /**
     * Converts one model file and returns true only when its content was rewritten. The first pass
     * parses without a missing list, so all DSC properties are collected and their lines dropped.
     * The metadata lookups then decide whether to run a second pass, extend project.metadata, or
     * let storeMetadata fail.
     */
    private boolean processModel(IFile file, IProgressMonitor monitor) throws CoreException
    {
        try
        {
            // Process model and transfer DSC properties to metadata
            InputStreamReader in = CharsetHelper.newInputStreamReader(file.getContents(), file.getCharset());
            try
            {
                // A null result means no DSC line produced a property, so neither the metadata nor
                // the model is touched.
                InputStream newContent = processModel(new BufferedReader(in), file.getCharset(), null);
                if (newContent == null)
                    return false;

                // Load target metadata of the model
                IFile metadataFile = MetadataLoader.getResourceMetadataFile(file);
                MetadataNodeInstance current = loadMetadata(file, metadataFile, MetadataNode.METADATA_RESOURCETYPE_MODEL);
                        
                // Locate metadata fields that are not defined in target metadata
                ArrayList<String> missing = findMissingProperties(mHandler.getProperties(), current);

                if (missing.size() > 0)
                {
                    // In error mode nothing happens here: storeMetadata throws on the first
                    // undefined key, before the model is rewritten.
                    switch (mNotFoundHandling)
                    {
                        case ignore:
                        {
                            // Ignore missing fields, skip them in conversion
                            InputStreamReader contentReader = CharsetHelper.newInputStreamReader(file.getContents(),
                                file.getCharset());
                            try
                            {
                                // The second pass excludes the missing keys, so their DSC lines
                                // stay in the model and only defined keys are collected. For
                                // example, three DSC lines with one undefined key leave that one
                                // line in place and two properties in mHandler. If every key is
                                // undefined, nothing is removed and the method returns false.
                                newContent = processModel(new BufferedReader(contentReader), file.getCharset(), missing);
                            }
                            finally
                            {
                                contentReader.close();
                            }
                            break;
                        }

                        case autocreate:
                            defineMetadata(file.getProject(), missing, monitor);
                            // Reloaded after project.metadata was written, so the lookups in
                            // storeMetadata run against the updated definitions; any key still not
                            // found there makes storeMetadata throw.
                            current = loadMetadata(file, metadataFile, MetadataNode.METADATA_RESOURCETYPE_MODEL);
                            break;
                    }
                }

                // Check if content could be transfered (not if missing metadata fields)
                if (newContent == null)
                    return false;

                // Store properties to metadata instance structure
                storeMetadata(current, file, metadataFile, mHandler
                    .getProperties(), monitor);
                
                // Store adjusted model content
                file.setContents(newContent, true, true, monitor);
            }
            finally
            {
                // The reader is closed on every path, including the early false returns.
                in.close();
            }
        }
        catch (IOException e)
        {
            // IO failures while reading or rewriting the model are wrapped, so run can return them
            // as the job status.
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                "ConvertMetadataJob.UnexpectedFailure", file.getFullPath()), e)); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * Writes each property into its matching metadata field, then saves the whole instance tree to
     * metadataFile. Undefined keys are logged and skipped in ignore mode, but throw in error and
     * autocreate mode before anything is saved.
     */
    private void storeMetadata(MetadataNodeInstance current, IFile modelFile, IFile metadataFile,
        List<KeyValuePair> properties, IProgressMonitor monitor) throws CoreException
    {
        // Add MText metadata
        for (KeyValuePair prop : properties)
        {
            DataProvider dataProvider = current.getSubProvider(prop.getKey());
            if (!(dataProvider instanceof DataModelNodeInstance))
            {
                switch (mNotFoundHandling)
                {
                    case ignore:
                        // Do not report missing exception
                        CommonPlugin.logWarning(getClass(), MessageFormat.format(
                            "Metadata key {0} set in model {1} is not defined in project.metadata. Ignored.", //$NON-NLS-1$
                            "Metadata." + prop.getKey(), modelFile.getFullPath())); //$NON-NLS-1$
                        break;

                    case error:
                    case autocreate:
                        throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages //$NON-NLS-1$
                            .format(
                                "ConvertMetadataJob.MissingMetadataDefinition", "Metadata." + prop.getKey(), modelFile.getFullPath()))); //$NON-NLS-1$ //$NON-NLS-2$
                }

                continue;
            }

            // Parse DSC property value into typed metadata
            String value = prop.getValue();
            DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
            MetadataNode node = (MetadataNode) instance.getNode();
            // Converts the raw DSC text according to the field's declared type before it is
            // stored.
            value = DataModelNodeValueParser.parse(node, value);

            instance.setValueModified(true);
            node.setTopLevel(true);

            ((WritableDataProvider) dataProvider).setValue(value);
        }

        storeMetadata(metadataFile, current, monitor);
    }

    /**
     * Collects the keys for which the metadata has no typed field; a key appears once per DSC
     * occurrence, and an empty list means every key is defined.
     */
    private ArrayList<String> findMissingProperties(List<KeyValuePair> properties, MetadataNodeInstance current)
    {
        ArrayList<String> missing = new ArrayList<String>();

        for (KeyValuePair prop : properties)
        {
            DataProvider dataProvider = current.getSubProvider(prop.getKey());
            if (!(dataProvider instanceof DataModelNodeInstance))
                missing.add(prop.getKey());
        }

        return missing;
    }

    private void storeMetadata(IFile metadataFile, MetadataNodeInstance root, IProgressMonitor monitor)
        throws CoreException
    {
        ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
        try
        {
            // The flag passed to saveMetadata is false only for a file named
            // MetadataBuilder.METADATAFILENAME.
            MetadataLoader.saveMetadata(root, data, !MetadataBuilder.METADATAFILENAME.equals(metadataFile.getName()));
            // Creating the file on first save is how metadata built from empty in loadMetadata
            // reaches the workspace.
            if (metadataFile.exists())
                metadataFile.setContents(data.toInputStream(), true, true, monitor);
            else
                metadataFile.create(data.toInputStream(), true, monitor);
        }
        catch (IOException e)
        {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                "ConvertMetadataJob.SaveError", metadataFile.getFullPath()), e)); //$NON-NLS-1$
        }
    }

    /**
     * Loads metadataFile when it exists; otherwise it builds the tree from empty metadata,
     * addressed by the file's workspace path, without writing anything. A null metadataFile ends
     * in the CoreException at the bottom.
     */
    private MetadataNodeInstance loadMetadata(IFile modelFile, IFile metadataFile, int resourceType)
        throws CoreException
    {
        // Load target metadata structure
        if (metadataFile != null)
        {
            if (metadataFile.exists())
            {
                try
                {
                    return MetadataLoader.loadMetadata(metadataFile, CommonPlugin.getWorkbenchResourceProvider(), resourceType, -1, false, true, false);
                }
                catch (IOException e)
                {
                    throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                        "ConvertMetadataJob.LoadError", metadataFile.getFullPath()), e)); //$NON-NLS-1$
                }
                catch (ProviderException e)
                {
                    throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                        "ConvertMetadataJob.LoadError", metadataFile.getFullPath()), e)); //$NON-NLS-1$
                }
            }
            else
            {
                // Create a new virtual metadata file
                Content content = new Content();
                try
                {
                    // Empty metadata is serialized into an in-memory Content and loaded back, so
                    // the new tree goes through the same loader as a stored file.
                    MetadataLoader.saveMetadata(MetadataBuilder.createEmptyMetadata(), content,
                        !MetadataBuilder.METADATAFILENAME.equals(metadataFile.getName()));

                    return MetadataBuilder.loadMetadata(null, content, CommonPlugin.getWorkbenchResourceProvider(), new DocumentName(PathUtil
                        .toMTextPath(metadataFile.getFullPath())), resourceType, -1, false, true, false, false);
                }
                catch (IOException e)
                {
                    throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                        "ConvertMetadataJob.UnexpectedEmptyMetadataCreationError", modelFile.getFullPath()), e)); //$NON-NLS-1$
                }
                catch (ProviderException e)
                {
                    throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", Messages.format( //$NON-NLS-1$
                        "ConvertMetadataJob.UnexpectedEmptyMetadataCreationError", modelFile.getFullPath()), e)); //$NON-NLS-1$
                }
            }
        }

        throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", MessageFormat.format( //$NON-NLS-1$
            "Unable to determine metadata file name \"{0}\"", modelFile.getFullPath()))); //$NON-NLS-1$
    }

    /**
     * Copies the model line by line into memory in the given charset, dropping every DSC line that
     * adds a property to mHandler. Returns null when no line was dropped.
     */
    private InputStream processModel(BufferedReader reader, String charset, List<String> missing) throws IOException
    {
        ByteArrayInputOutputStream processed = new ByteArrayInputOutputStream();

        Writer modelOut = new OutputStreamWriter(processed, charset);
        String crlf = Constants.getSystemLineSeparator();
        String line;

        boolean modified = false;
        
        // Resetting before each pass keeps properties from carrying over between files or between
        // the two passes on one file.
        mHandler.reset();
        mHandler.setMissing(missing);

        while ((line = reader.readLine()) != null)
        {
            boolean write = true;
            // Only lines starting with a dot are treated as commands; all other lines are copied
            // unchanged.
            if (line.length() > 0 && line.charAt(0) == '.')
            {
                MTextCommand cmd = MTextCommand.getCommand(line);
                if (MTextCommand.DSC.equals(cmd))
                {
                    int prev = mHandler.size();
                    mParser.parseCommand(cmd, line);

                    // A DSC line is kept when parsing added no property, for example when its key
                    // is in the missing list.
                    write = (mHandler.size() == prev);
                }
            }

            if (write)
            {
                modelOut.write(line);
                // Every kept line is ended with the system line separator, so the file's original
                // line endings are replaced.
                modelOut.write(crlf);
            }
            else
                modified = true;
        }

        // Returning null lets the caller skip the write and leave the file out of the processed
        // count.
        if (!modified)
            return null;

        modelOut.flush();

        return processed.toInputStream();
    }

    /**
     * Parser callback that collects the DSC key and value pairs of the current pass. getProperties
     * returns the live list, so a later reset also empties what a caller already holds.
     */
    private static class DscPropertyHandler extends AbstractMTextDocumentSyntaxHandler
    {
        private final ArrayList<KeyValuePair> mProperties = new ArrayList<KeyValuePair>();
        private List<String> mMissing;

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
        {
            // Do not resolve variables in model instances, return command line verbatim
            return line;
        }

        /**
         * A null list means no key is filtered out.
         */
        public void setMissing(List<String> missing)
        {
            mMissing = missing;
        }

        @Override
        public void handleDscProperty(String key, String value)
        {
            // Remember property for processing later, skipping those
            // properties listed as missing
            if (mMissing == null || !mMissing.contains(key))
                mProperties.add(new KeyValuePair(key, value));
        }

        /**
         * Returns null rather than an exception object for commands this handler does not
         * implement.
         */
        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method)
        {
            return null;
        }

        int size()
        {
            return mProperties.size();
        }

        void reset()
        {
            mProperties.clear();
        }

        public List<KeyValuePair> getProperties()
        {
            return mProperties;
        }
    }

    /**
     * ignore skips undefined keys, error stops the job at the first one, and autocreate adds them
     * to project.metadata before the values are stored.
     */
    public enum MetadataNotFoundHandling
    {
        ignore, error, autocreate;
    }
}
