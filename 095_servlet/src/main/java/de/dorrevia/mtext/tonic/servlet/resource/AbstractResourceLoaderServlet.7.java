package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentPrintException;
import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.OperationResult;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.DocumentSearchTreeFolderImpl;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.streamio.StringInputStream;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamException;
import org.json.JSONObject;

/**
 * Base JAX-RS resource for opening, exporting, printing and browsing documents. Each request
 * obtains its server from getMText. Responses are XML unless a method declares otherwise.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet
{
	/** List of the system metadata fields to return with each document in the search result. */
	private static final String[] SYSTEM_METADATA = { "METADATA.STATE", "METADATA.ASSIGNEE" };

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("openTemporary/{path:.+}")
	public Response openTempoaryDocument(@PathParam("path") String path, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, JobExecutionException, MTextException,
			ScriptEvalException
	{
		MTextServer srv = getMText(httpRequest);
		// Set before the document is opened, so messages use the principal's locale.
		Localizator.setLocale(srv.getPrincipalLocale());

		// De-prefix the path...
		String trimmedPath = ResourceLoaderServletUtil.trimRoot(path);

		// Open the document and return the content...
		PersistentTextDocument tempDoc = openHiddenDocument(srv, trimmedPath, DocumentAccessMode.SHARED_READ_ONLY);
		ServerJob job = createJob(srv, tempDoc);
		InputStream tmp = tempDoc.getEmbeddedObject("/content.xml");
		// A document without an embedded /content.xml is not in the TONIC format and is reported
		// as a server error.
		if (tmp == null)
		{
			// This is not a TONIC document.
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN,
							"Document '" + trimmedPath + "' is not in the TONIC format."));
		}

		// Build and return the Response
		Response.ResponseBuilder resp = Response.ok(tmp);
		setNoStoreCacheControl(resp);

		// The headers are read from the still open document, so this must run before the document
		// is closed below. The job is executed only after that.
		setResponseHeaders(resp, httpRequest, srv, tempDoc.getDocumentInformation(), tempDoc.getProjectName(),
				tempDoc, tmp, true);
		tempDoc.close();
		job.execute();
		return resp.build();
	}

	@GET
	@Produces("application/pdf")
	@Path("export/{path:.+}")
	public Response exportToPrintFormat(@PathParam("path") String path, @QueryParam("document") String original,
			@QueryParam("destinations") String destinations, @QueryParam("userFileName") String userFileName,
			@QueryParam("contentDisposition") String contentDispositionType, @Context HttpServletRequest httpRequest)
			throws SerializationException, XMLStreamException, InvalidFolderNameException, UnsupportedEncodingException,
			IOException, MTextException
	{
		MTextServer mtext = getMText(httpRequest);

		// Marks any exception thrown from here on, so the exception mapper reports it as an export
		// failure.
		httpRequest.setAttribute(AbstractExceptionMapper.ERROR_CODE_ATTRIBUTE, ErrorMessage.Code.EXPORT_FAILED);

		//if a web token is defined the document name must be equal to the forenamed document only
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.UseSecurityToken") != null &&
			httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") == null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		ServerJob job = createJob(mtext);
		PersistentTextDocument doc = job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, null);

		String docName = path;

		// For the current user's hidden working copy, the security token is checked against the
		// name of the original document instead of the hidden path.
		if(ResourceType.isTonicHiddenDocumentName(DocumentName.fromPath(path).getName(),mtext.getCurrentUser().getGuid()))
		{
			docName = original;
		}

		Response errResp = MTextStatelessAuthFilter.checkWebTokenDocumentName(httpRequest,docName);
		if(errResp != null) return  errResp;

		ByteArrayInputOutputStream resultContent = new ByteArrayInputOutputStream();

		ExportResult result = mtext.getConfigurationFactory().newExportResult();
		Configuration configuration = mtext.getConfigurationFactory().newExportDocumentConfiguration();

		String destination;

		if(destinations == null)
			destination = "export-application/pdf";
		else
		{
			String[] destinationList = destinations.split(",");
			// The array is empty only when the parameter consists solely of commas, since split
			// drops trailing empty strings. An empty parameter yields one empty destination
			// instead. For example, "export-application/pdf,a,b" gives destination
			// "export-application/pdf" and additional destinations a and b.
			if(destinationList.length == 0)
				destination = "export-application/pdf";
			else
			{
				destination = destinationList[0];
				List<String> additionalDestinations = new ArrayList<>();
				for(int i = 1; i < destinationList.length; i++)
					additionalDestinations.add(destinationList[i]);

				if(!additionalDestinations.isEmpty())
					configuration.put("additionalDestinations", additionalDestinations
							.toArray(new String[additionalDestinations.size()]));
			}
		}

		// The original name is passed only when it differs from the requested path.
		if(original != null && !original.equals(path))
			configuration.put("original", original);

		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
		if(designerSupport != null)
		{
			// Execute the current job before reading the document content
			job.execute();

			Content content = new Content();
			((DocumentImpl) doc).getEmbeddedObjects().saveToContent(content);
			designerSupport.exportToPrintFormat(mtext, new DocumentName(docName), null, destination, resultContent, content);
		} else
		{
			// A destination without the "export-" prefix is passed on as a named destination and
			// stays unchanged. For a prefixed one the prefix is stripped, so
			// "export-application/pdf" becomes "application/pdf".
			if(!destination.startsWith("export-"))
				configuration.put("destinationName", destination);
			else
				destination = destination.substring("export-".length());
			job.exportDocument(doc, destination, resultContent, configuration, result);

			job.execute();
		}

		Response.ResponseBuilder builder = Response.ok(resultContent.toInputStream());

		// Determine the media type and the file name extension
		MediaType mime = null;
		String lc = destination.toLowerCase();
		String defaultExt = null;

		try
		{
			// The first matching substring wins, so the order of these checks decides the type. On
			// the designer path the destination still carries its "export-" prefix, which the
			// substring match tolerates.
			if (lc.contains("afp"))
			{
				mime = MediaType.valueOf("application/vnd.ibm.modcap");
				defaultExt = ".afp";
			} else if (lc.contains("pcl"))
			{
				mime = MediaType.valueOf("application/vnd.hp-PCL");
				defaultExt = ".pcl";
			} else if (lc.contains("tif"))
			{
				mime = MediaType.valueOf("image/tiff");
				defaultExt = ".tif";
			}
			else if (lc.contains("png"))
			{
				mime = MediaType.valueOf("image/png");
				defaultExt = ".png";
			}
			else if (lc.contains("pdf"))
			{
				mime = MediaType.valueOf("application/pdf");
				defaultExt = ".pdf";
			} else if (lc.contains("html"))
			{
				mime = MediaType.valueOf("text/html; CHARSET=UTF-8");
				defaultExt = ".html";
			} else if (lc.contains("postscript"))
			{
				mime = MediaType.valueOf("application/postscript");
				defaultExt = ".ps";
			} else if (lc.contains("svg"))
			{
				mime = MediaType.valueOf("image/svg+xml");
				defaultExt = ".svg";
			} else
			{
				mime = MediaType.valueOf("application/octet-stream");
				defaultExt = ".att";
			}
		} catch (IllegalArgumentException e)
		{
			// ignore
		}

		// defaultExt stays null only when a media type failed to parse. In that case no type is
		// set and the name is sent without an extension.
		if (defaultExt != null)
			userFileName = userFileName + defaultExt;

		builder.type(mime);

		if (Utils.isEmpty(contentDispositionType))
			contentDispositionType = "inline";

		// URLEncoder applies form encoding, so a space becomes "+". A userFileName of "my file"
		// with ".pdf" is sent as "my+file.pdf".
		String contentDisposition = contentDispositionType + "; filename=\""
				+ URLEncoder.encode(userFileName, "UTF-8") + "\"";
		builder.header("Content-Disposition", contentDisposition);

		return builder.build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	@Path("print/{path:.+}")
	public Response printOnServer(@PathParam("path") String path, @QueryParam("document") String original,
			@QueryParam("destinations") String destinations, @FormParam("content") String content,
			@Context HttpServletRequest httpRequest) throws JobExecutionException, SerializationException,
			IOException, XMLStreamException, MTextException
	{
		MTextServer srv = getMText(httpRequest);
		// Marks any exception thrown from here on, so the exception mapper reports it as a print
		// failure.
		httpRequest.setAttribute(AbstractExceptionMapper.ERROR_CODE_ATTRIBUTE, ErrorMessage.Code.PRINT_FAILED);

		// check CSRF token
		Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
		if (errorResponse != null)
			return errorResponse;

		// we do not allow printing if we have a security token that is not valid for a hidden document (this means that it is not printing of the opened file)
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.UseSecurityToken") != null &&
				httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") == null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		// Opened read-write because the posted content is written into this hidden document before
		// printing.
		PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

		String docName = path;

		if(ResourceType.isTonicHiddenDocumentName(DocumentName.fromPath(path).getName(),srv.getCurrentUser().getGuid()))
		{
			docName = original;
		}

		Response errResp = MTextStatelessAuthFilter.checkWebTokenDocumentName(httpRequest,docName);
		if(errResp != null) return  errResp;

		// Replace the content in the hidden document with the one from the posted form-data.
		updateDocumentContent(srv, doc, "/content.xml", new StringInputStream(content, "UTF-8"),
				MediaType.APPLICATION_XML_TYPE);

		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
		if (designerSupport != null)
		{
			Content contentTonic = new Content();
			((DocumentImpl) doc).getEmbeddedObjects().saveToContent(contentTonic);
			// Set after the embedded objects were copied, so the posted XML is what gets exported.
			contentTonic.setTonicContent(content.getBytes("UTF-8"));

			Map<String, Object> result = designerSupport.exportToOMS(srv, new DocumentName(docName), null, contentTonic);
			return getResponseOk().entity(createJSONFromMap(result).toString()).build();
		} else
		{
			ServerJob job = createJob(srv);

			Configuration configuration = srv.getConfigurationFactory().newPrintConfiguration();

			if(original != null && !original.equals(path))
				configuration.put("original", original);

			List<String> additionalDestinations = new ArrayList<>();
			String destination;
			// Without a destinations parameter the document goes to OMS. Otherwise the first entry
			// is the destination and the rest are additional ones, as in the export.
			if(destinations == null)
				destination = "OMS";
			else
			{
				String[] destinationList = destinations.split(",");
				if(destinationList.length == 0)
					destination = "OMS";
				else
				{
					destination = destinationList[0];
					for(int i = 1; i < destinationList.length; i++)
						additionalDestinations.add(destinationList[i]);

					if(!additionalDestinations.isEmpty())
						configuration.put("additionalDestinations", additionalDestinations
								.toArray(new String[additionalDestinations.size()]));
				}
			}

			// Re-create the job and reopen the document read-only.
			job = createJob(srv);
			doc = job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, null);

			// print the document
			PrintResult printResult = srv.getConfigurationFactory().newPrintResult();
			job.printDocument(doc, destination, configuration, printResult);

			try
			{
				job.execute();
			} catch (JobExecutionException ex)
			{
				// Only an OMS failure is turned into a localized DocumentPrintException carrying
				// the first reason's message. Failures for other destinations propagate unchanged.
				if ("OMS".equals(destination))
				{
					String localizedMessage = Messages.formatMessage("errorPrintToOMSOnServer", srv.getPrincipalLocale(),
							ex.getFirstReason().getMessage());
					throw new DocumentPrintException(localizedMessage, null, docName, null);
				} else
					throw ex;
			}

			Response.ResponseBuilder response = getResponseOk();
			response.entity(createJSONPrintResult(printResult, additionalDestinations).toString());
			return response.build();
		}
	}

	private JSONObject createJSONFromMap(Map<String, Object> printResult)
	{
		JSONObject resultJson = new JSONObject();
		// org.json drops a key whose value is null, so such entries do not appear in the JSON.
		for(Map.Entry<String, Object> entry: printResult.entrySet())
			resultJson.put(entry.getKey(), entry.getValue());

		return resultJson;
	}

	private JSONObject createJSONPrintResult(PrintResult printResult, List<String> additionalDestination)
	{
		JSONObject resultJson = new JSONObject();
		resultJson.put("numberOfPages", printResult.getNumberOfPages());
		String[] keys = printResult.getKeys();
		for(String key: keys)
			resultJson.put(key, printResult.get(key));

		for(String key: additionalDestination)
		{
			OperationResult opResult = printResult.getAdditionalDestinationResult(key);
			if(opResult != null)
			{
				JSONObject opJson = new JSONObject();
				keys = opResult.getKeys();
				for(String opKey: keys)
					opJson.put(opKey, opResult.get(opKey));

				// Each additional destination's result is nested under its name. Because it is
				// added after the main result keys, it replaces a main key of the same name.
				// Destinations without a result are left out.
				resultJson.put(key, opJson);
			}
		}

		return resultJson;
	}

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("folders/{path:.+}")
	public Response getSubfolders(@PathParam("path") String path, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, IllegalArgumentException,
			FolderNotFoundException
	{
		MTextServer srv = getMText(httpRequest);

		// Find the requested folder:
		AbstractFolder folder = findDocumentFolder(srv.getRootFolder(), path);

		// If the folder has not been found, return a node without content.
		DocumentFolderTreeNode resultFolder;
		// An unknown folder still gets a successful response, carrying an empty node for the
		// requested path.
		if (folder == null)
		{
			resultFolder = new DocumentFolderTreeNode(path, false);
		} else
		{
			// Start the tree building procedure:
			DocumentTreeBuilder builder = new DocumentTreeBuilder(false, true, (IDocumentFolder) srv.getDefaultFolder());
			resultFolder = builder.buildFolderTreeNode(path, (IDocumentFolder) folder);
		}

		// Return the result as XML object
		Response.ResponseBuilder response = getResponseOk();
		setNoStoreCacheControl(response);
		response.entity(buildXML(resultFolder));

		return response.build();
	}

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("document/tree/{path:.+}")
	public Response getDocumentTreeNode(@PathParam("path") String path, @QueryParam("from") int from,
			@QueryParam("count") int count, @QueryParam("orderBy") String orderBy,
			@QueryParam("orderDirectionAscending") String directionAscending,
			@QueryParam("fldrTime") String folderTimestamp, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, IllegalArgumentException
	{
		// if there is an security token we must *not* display the document list
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		// gather all query parameters, we need this to get the query parameters for dynamic query folders
		Enumeration<String> params = httpRequest.getParameterNames();
		Map<String, String> queryParams = new HashMap<>();
		while (params.hasMoreElements())
		{
			String param = params.nextElement();
			// Only the first value of a repeated query parameter is kept. These values feed the
			// dynamic query parameters of the requested folder.
			queryParams.put(param, httpRequest.getParameterValues(param)[0]);
		}

		MTextServer srv = getMText(httpRequest);

		try
		{
			// build the tree node
			DocumentTreeNode node = buildSearchTreeFolderNode(srv, path, queryParams, from, count, ResourceLoaderServletUtil.parseOrderBy(orderBy),
					ResourceLoaderServletUtil.parseAscending(directionAscending), folderTimestamp);

			// convert result to XML and return it as result
			Response.ResponseBuilder response = getResponseOk();
			setNoStoreCacheControl(response);
			response.entity(buildXML(node));

			return response.build();
		} catch (FolderNotFoundException e)
		{
			// A missing search tree root or folder is answered with 404 and no body.
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	private DocumentTreeNode buildSearchTreeFolderNode(MTextServer mtext, String path, Map<String, String> queryParams,
			int from, int count, int orderBy, boolean ascending, String folderTimestamp)
			throws IOException, FolderNotFoundException
	{
		RootFolder root = mtext.getDocumentSearchTreeRoot();
		if (root == null)
			throw new FolderNotFoundException("Document tree root not found", null);

		// need to refresh?
		Date initialRequestTimestamp = ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp();
		// Refreshes the root when the client sends "0" or a timestamp older than the server's last
		// subfolder request. With a server time of 1000 and fldrTime 900, the root is refreshed.
		// Once the root has a timestamp, any other value must parse as milliseconds.
		if (initialRequestTimestamp != null &&
				("0".equals(folderTimestamp) || initialRequestTimestamp.getTime() > Long.parseLong(folderTimestamp)))
		{
			// refresh the root folder
			root.refresh();
		}

		// Both separators denote the root. For the root only the folders with their dynamic query
		// parameters are returned, no documents.
		if ("\\".equals(path) || "/".equals(path))
		{
			ReadOnlyListIterator iterator = root.getSubFolders();
			List<DocumentTreeFolderInfo> folderInfo = new ArrayList<>();
			List<DynamicQuery> dynamicParameterNames = new ArrayList<>();
			while (iterator.hasNext())
			{
				dynamicParameterNames.clear();

				DocumentSearchTreeFolderImpl fldr = (DocumentSearchTreeFolderImpl) iterator.next();

				DynamicQueryParameter[] params = fldr.getDynamicQueryParameters();
				for (DynamicQueryParameter parameter : params)
					dynamicParameterNames.add(new DynamicQuery(parameter.getName(), parameter.getDescription()));

				DocumentTreeFolderInfo info = new DocumentTreeFolderInfo(fldr.getName(), fldr.getDescription(), dynamicParameterNames);
				folderInfo.add(info);
			}

			// -1 tells the client that no subfolder timestamp exists yet.
			long time = ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp() == null ? -1 : ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp().getTime();

			// Do not list resources here. Only return the folders...
			return new DocumentTreeNode("", folderInfo, null, -1, time, null);

		} else
		{
			DocumentSearchTreeFolderImpl docFolder = (DocumentSearchTreeFolderImpl) root.getFolderByName(path);
			// if there are dynamic query parameters we have to extract that input, set the data to the folder and then return the results
			DynamicQueryParameter[] params = docFolder.getDynamicQueryParameters();
			// Values follow the order of the folder's parameters. A parameter missing from the
			// request is set to null.
			String[] values = new String[params.length];
			for (int i = 0; i < params.length; i++)
			{
				DynamicQueryParameter folderParameter = params[i];
				String name = folderParameter.getName();
				String value = queryParams.get(name);
				values[i] = value;
			}
			docFolder.setDynamicQueryValues(values);
			IDocumentList documentList = docFolder.getDocumentList();
			List<DocumentTreeResourceInfo> folderResources = null;
			try
			{
				// List the resources of the folder:
				DocumentTreeBuilder listBuilder = new DocumentTreeBuilder();
				folderResources = listBuilder.listResources(docFolder.getQualifiedName(), documentList, from, count, orderBy, ascending,
						SYSTEM_METADATA);
			} catch (MTextCommonException e)
			{
				// ignore, the node is returned without resources
			}
			return new DocumentTreeNode(path, null, folderResources);
		}
	}
}
