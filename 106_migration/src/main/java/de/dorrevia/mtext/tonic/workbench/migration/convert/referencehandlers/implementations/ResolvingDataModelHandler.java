/*
 * Extends the map-based handler so that storing a data provider segment also resolves its related
 * resources. After the entry is stored, the referenced .datamodel is copied when the context asks
 * for related copies. The configured data binding is then loaded and searched for mappings whose
 * name equals the parameter definition name, ignoring case. Each match sets the mapping URL on the
 * segment and, when copying, copies the .mapping. Every failure is reported through the context's
 * report handler and logged, so put itself never throws after the entry is stored.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DefaultDataBindingDefinitionLoader;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.MPath;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.DataProviderSegment;

import java.util.Objects;

public class ResolvingDataModelHandler extends SimpleDataModelHandler {
    /**
     * One binding path serves every put; it is turned into a resource and reparsed on each call.
     */
    private final MPath mDataBindingPath;
    private final ResourceProcessor mResourceProcessor;

    private final static Log LOG = LogFactory.getLog(ResolvingDataModelHandler.class);


    public ResolvingDataModelHandler(Context context, ResourceProcessor resourceProcessor, MPath dataBindingPath) {
        super(context);
        // A null processor or binding path fails here with a NullPointerException; the context
        // goes to the superclass unchecked.
        Objects.requireNonNull(resourceProcessor);
        mResourceProcessor = resourceProcessor;
        Objects.requireNonNull(dataBindingPath);
        mDataBindingPath = dataBindingPath;
    }

    @Override
    public void put(String tonicParamDefName, DataProviderSegment providerSegment){
        // Stored first, so the entry exists even if resolution below fails; setMapping later
        // changes this same object, which is already in the map.
        super.put(tonicParamDefName, providerSegment);

        final String reference = providerSegment.getTonicParamDefRef();
        try {
            if (mContext.copyRelated())
            {
                // An absolute reference becomes a workspace path; a relative one is resolved
                // against the base currently on top of the context's stack.
                final MPath dataModel = DocumentName.fromResourceName(reference).isAbsolute()
                                        ? MPath.ofWorkspacePathToResourceBasename(reference, ResourceType.DATA_MODEL)
                                        : MPath.ofProject(mContext.peekBase()).resolveFile(reference, ResourceType.DATA_MODEL);

                // Copy the .datamodel unchanged
                try {
                    // A copy failure is reported but does not stop the binding lookup below.
                    mResourceProcessor.copyIfPresent(dataModel, null, null);
                } catch (Exception e) {
                    mContext.getReportHandler().error(Messages.format("PlainModelConverter.ERROR_COPYING_DATAMODEL", dataModel),
                            e);

                    LOG.error("Error while copying .datamodel", e);
                }
            }
            final IResource resolvedDatabinding = mDataBindingPath.getResource(mResourceProcessor.getResourceProvider());
            // With no binding resource found, no mapping is set and no error is reported.
            if (resolvedDatabinding != null) {

                final DefaultDataBindingDefinitionLoader loader = new DefaultDataBindingDefinitionLoader();
                try {
                    final DataBindingDefinition def = loader.load(resolvedDatabinding, mResourceProcessor.getResourceProvider());

                    LOG.trace(String.format("Processing> Searching DataBinding %s for DataMapping reference",
                            resolvedDatabinding));
                    def.getDataSources().forEachRemaining(dataSource -> {
                        LOG.trace("Processing>     Searching in DataSource " + dataSource);
                        dataSource.getMappings().forEachRemaining(mappingDef -> {
                            // Matching ignores case, so a parameter "Customer" matches a mapping
                            // named "customer". If several data sources hold matches, each match
                            // sets its URL in turn and the last one wins, while every matching
                            // mapping is copied.
                            if (mappingDef.getName().equalsIgnoreCase(tonicParamDefName)) {
                                LOG.trace("Processing>     Processing DataMapping " + mappingDef);
                                providerSegment.setMapping(mappingDef.getMappingUrl());
                                if (mContext.copyRelated())
                                {
                                    {
                                        final String mapping = mappingDef.getMappingUrl();
                                        final MPath dataMapping = DocumentName.fromResourceName(mapping).isAbsolute()
                                                ? MPath.ofWorkspacePathToResourceBasename(mapping, ResourceType.DATA_MAPPING)
                                                : MPath.ofProject(mContext.peekBase()).resolveFile(mapping, ResourceType.DATA_MAPPING);

                                        // Copy the .mapping unchanged
                                        try {
                                            mResourceProcessor.copyIfPresent(dataMapping, null, null);
                                        } catch (Exception e) {
                                            mContext.getReportHandler().error(Messages.format("PlainModelConverter.ERROR_COPYING_MAPPING", dataMapping),
                                                    e);

                                            LOG.error("Error while copying .mapping", e);
                                        }
                                    }
                                }
                            }
                        });
                    });
                } catch (IllegalArgumentException | MTextException e) {
                    // Only the binding path goes to the report; the exception itself appears just
                    // in the log.
                    mContext.getReportHandler().error(Messages.format("PlainModelConverter.ERROR_PARSING_DATABINDING", mDataBindingPath));
                    LOG.error("Error while parsing .databinding", e);
                }
            }
        }
        catch(Exception e){
            // Catches anything else, for example from building the data model path; the segment
            // stays stored even then.
            mContext.getReportHandler().error(Messages.format("PlainModelConverter.ERROR_PROCESSING_DATAMODEL_REF", reference));
            LOG.error("Error while processing datamodel reference ", e);
        }
   }

}
