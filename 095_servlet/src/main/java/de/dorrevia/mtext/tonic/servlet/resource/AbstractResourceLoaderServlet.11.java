package de.dorrevia.mtext.tonic.servlet.resource;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.clientserver.ResultRoleInformation;
import de.dorrevia.mtext.clientserver.ResultUserInformation;
import de.dorrevia.mtext.clientserver.TaskResultRoleList;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.format.dataprovider.RolesDataProviderFactory;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataNodeBuilder;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.user.EUserNotFoundException;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.util.streamio.StringInputStream;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

@Singleton
@PermitAll
@Produces("application/xml")
public abstract class AbstractResourceLoaderServlet {

    @POST
    @Consumes("multipart/form-data")
    @Produces("text/html")
    @Path("uploadDatasource/{path:.+}")
    public Response uploadDatasourceContent(
            @Context HttpServletRequest httpRequest,
            @QueryParam("datasourceName") String datasourceName,
            @PathParam("path") String templateName)
            throws SerializationException, XMLStreamException, JobExecutionException, IOException,
            FileUploadException {
        InputStream input = null;
        JakartaServletFileUpload servletFileUpload = ServletFileUploadFactory.create();
        String temporaryDocumentPath = null, csrfToken = null;
        String datasourceType = "xml";
        List<FileItem> fileItems = servletFileUpload.parseRequest(httpRequest);
        try {
            for (FileItem item : fileItems) {
                switch (item.getFieldName()) {
                    case "content":
                        if (item.getSize() > 0) {
                            input = item.getInputStream();
                        }
                        break;
                    case "datasources":
                        temporaryDocumentPath = new String(item.get(), StandardCharsets.UTF_8);
                        break;
                    case "datasourceType":
                        datasourceType = new String(item.get(), StandardCharsets.UTF_8).toLowerCase();
                        break;
                    case "csrfToken":
                        csrfToken = new String(item.get(), StandardCharsets.UTF_8);
                        break;
                    default:
                        break;
                }
            }

            MTextServer srv = getMText(httpRequest);

            Response errorResponse = checkCSRFToken(srv, csrfToken);
            if (errorResponse != null) {
                return errorResponse;
            }

            String base = DocumentName.fromResourceName(templateName).getFolderName().getProjectName();
            ServerJob job;
            PersistentTextDocument tmpDoc;
            if ((temporaryDocumentPath != null) && !temporaryDocumentPath.isEmpty()) {
                tmpDoc = openHiddenDocument(srv, temporaryDocumentPath, DocumentAccessMode.READ_WRITE);

                // create a job to add the content
                job = createJob(srv, tmpDoc);
            } else {
                // create a job to add the content
                job = createJob(srv);

                tmpDoc = createHiddenDocument((MTextImpl) srv, job, base);
            }

            // clear any existing datasource with this name, whatever its type
            Iterator<String> embeddedObjectsNames = tmpDoc.getEmbeddedObjectsNames();
            while (embeddedObjectsNames.hasNext()) {
                String name = embeddedObjectsNames.next();
                if (name.endsWith("/" + datasourceName)) {
                    tmpDoc.addEmbeddedObject(name, new StringInputStream(""));
                }
            }

            tmpDoc.addEmbeddedObject(datasourceType + "/" + datasourceName,
                    (input == null) ? new StringInputStream("") : input);
            temporaryDocumentPath = tmpDoc.getDocumentInformation().getQualifiedDocumentName();
            tmpDoc.save();
            tmpDoc.close();
            job.execute();
        } finally {
            for (FileItem fi : fileItems) {
                fi.delete();
            }
        }

        Response.ResponseBuilder response = Response.ok();
        response.entity(buildXML(new DatasourceUploadResultInfo(temporaryDocumentPath, templateName, datasourceName)));
        return response.build();
    }

    public static IResourceProvider getResourceProvider(ServletRequest request) {
        MTextServer mtext = getMText(request);

        IResourceProvider internalResourceProvider = ((MTextServerImpl) mtext).getInternalResourceProvider();
        DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
        if (designerSupport != null) {
            ResourceProviderDecorator resourceProvider = (ResourceProviderDecorator) designerSupport
                    .getResourceProvider(internalResourceProvider);
            ((MTextServerImpl) mtext).clearTreeCaches();
            return resourceProvider;
        }
        return internalResourceProvider;
    }

    public static IResourceProvider getResourceProvider(HttpServletRequest request, boolean forceInternal) {
        if (forceInternal) {
            MTextServer mtext = getMText(request);
            return ((MTextServerImpl) mtext).getInternalResourceProvider();
        }

        return getResourceProvider(request);
    }

    @GET
    @Produces("application/xml")
    @Path("favouriteFolder/{path:.+}")
    public Response getFavouriteFolder(@PathParam("path") String path, @Context Request request,
                                       @Context HttpServletRequest httpRequest)
            throws OperationFailedException, SerializationException, XMLStreamException {
        Response.ResponseBuilder response = getResponseOk();

        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        FavouriteFolderResource result = favouritesHandler.loadFavouriteFolder(path);
        response.entity(buildXML(result));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("favourites/{path:.+}")
    public Response getFavouritesFromFolder(@PathParam("path") String path, @Context Request request,
                                            @Context HttpServletRequest httpRequest)
            throws OperationFailedException, SerializationException, XMLStreamException {
        Response.ResponseBuilder response = getResponseOk();

        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        FavouriteFolderResource result = favouritesHandler.loadFavourites(path);
        response.entity(buildXML(result));
        return response.build();
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    @Path("storeFavourite/{path:.+}")
    public Response storeFavourite(@PathParam("path") String path, @FormParam("favouriteData") String favouriteData,
                                   @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException, Content.ContentCompressionException, UnsupportedEncodingException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        String newFavouriteName = favouritesHandler.storeNewFavourite(path, favouriteData);

        response.entity(newFavouriteName);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("updateFavouriteName/{path:.+}")
    public Response updateFavouriteName(@PathParam("path") String path, @QueryParam("objectName") String name,
                                        @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.updateFavouriteName(path, name);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("deleteFavourites/{path:.+}")
    public Response deleteFavourite(@PathParam("path") String parentFolderPath,
                                    @QueryParam("favourites") String favourites, @Context Request request,
                                    @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        String[] favouritesList = favourites.split(",");

        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.deleteFavourites(parentFolderPath, Arrays.asList(favouritesList));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("deleteFavouriteFolders")
    public Response deleteFavouriteFolders(@QueryParam("favourites") String favouritesFolders, @Context Request request,
                                           @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);

        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        String[] favouritesFoldersArray = favouritesFolders.split(",");
        favouritesHandler.deleteFavouriteFolders(Arrays.asList(favouritesFoldersArray));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("createFavouriteFolder/{path:.+}")
    public Response createFavouriteFolder(@PathParam("path") String path, @Context Request request,
                                          @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        String createdFolderName = favouritesHandler.createFavouriteFolder(path);
        response.entity(createdFolderName);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("updateFavouriteFolderName/{path:.+}")
    public Response updateFavouriteFolderName(@PathParam("path") String path, @QueryParam("objectName") String name,
                                              @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.renameFavouriteFolder(path, name);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("moveFavourites")
    public Response moveFavourites(@QueryParam("favouriteSourceFolder") String sourceFolderPath,
                                   @QueryParam("favouriteTargetFolder") String targetFolderPath,
                                   @QueryParam("favourites") String favourites, @Context Request request,
                                   @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        String[] favouritesList = favourites.split(",");
        favouritesHandler.moveFavourites(sourceFolderPath, targetFolderPath, Arrays.asList(favouritesList));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("usersByAttribute")
    public Response loadUsersByAttribute(@QueryParam("attributeName") String name,
                                         @QueryParam("attributeValue") String value,
                                         @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException {
        MTextServer srv = getMText(httpRequest);
        if (srv instanceof MTextImpl srvImpl) {
            try {
                TaskResultUserList resultUserList = srvImpl.getUsersByAttributeValue(name, value);
                DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                for (int i = 0; i < resultUserList.getCount(); i++) {
                    ResultUserInformation userInfo = resultUserList.get(i);

                    try {
                        ExtendedDocumentUserInformation user = ((MTextImpl) srv).getUserInformationProvider()
                                .getByGUID(userInfo.getGuid());
                        builder.addList(UserInformationProvider
                                .createUserDataDefinition(user.getLoginId(),
                                        ((MTextImpl) srv).getUserInformationProvider()));
                    } catch (EUserNotFoundException ignore) {
                        // users that cannot be found are left out
                    }
                }

                Response.ResponseBuilder response = getResponseOk();
                setNoStoreCacheControl(response);
                response.entity(buildXML(builder.build()));
                return response.build();
            } catch (Exception e) {
                // Respond with no content.
                return Response.noContent().build();
            }
        }

        // Respond with no content.
        return Response.noContent().build();
    }

    @GET
    @Produces("application/xml")
    @Path("rolesByNameOrAttribute")
    public Response loadRolesByAttribute(@QueryParam("roleName") String roleName,
                                         @QueryParam("attributeName") String attributeName,
                                         @QueryParam("attributeValue") String attributeValue,
                                         @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException {
        MTextServer srv = getMText(httpRequest);
        if (srv instanceof MTextImpl srvImpl) {
            try {
                Response.ResponseBuilder response = getResponseOk();
                setNoStoreCacheControl(response);
                if (roleName != null && roleName.trim().length() > 0) {
                    Role roleByName = srvImpl.getRoleByName(roleName);
                    RolesDataProviderFactory factory = new RolesDataProviderFactory(
                            ((MTextImpl) srv).getUserInformationProvider(), roleByName.getFullName(), true);
                    DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                    DataNodeBuilder b = new DataNodeBuilder();
                    DataWithDefinition dataWithDefinition = b.buildUserData(factory.createDataProvider());
                    builder.addList(dataWithDefinition);

                    setNoStoreCacheControl(response);

                    response.entity(buildXML(builder.build()));
                    return response.build();
                } else {
                    TaskResultRoleList resultRoleList = srvImpl.getRolesByAttributeValue("Attribute." + attributeName,
                            attributeValue);
                    DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                    for (int i = 0; i < resultRoleList.getCount(); i++) {
                        ResultRoleInformation roleInfo = resultRoleList.get(i);
                        String fullName = roleInfo.getFullName();
                        if (fullName.startsWith("Templates")) {
                            fullName = fullName.substring(("Templates").length() + 1);
                        }
                        RolesDataProviderFactory factory = new RolesDataProviderFactory(
                                ((MTextImpl) srv).getUserInformationProvider(), fullName, true);
                        DataNodeBuilder b = new DataNodeBuilder();
                        DataWithDefinition dataWithDefinition = b.buildUserData(factory.createDataProvider());
                        builder.addList(dataWithDefinition);
                    }

                    response.entity(buildXML(builder.build()));
                    return response.build();
                }
            } catch (Exception e) {
                // Respond with no content.
                return Response.noContent().build();
            }
        }

        // Respond with no content.
        return Response.noContent().build();
    }
}
