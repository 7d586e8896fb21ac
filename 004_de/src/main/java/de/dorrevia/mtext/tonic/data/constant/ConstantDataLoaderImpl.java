/*
 * Loads a constant data file named by a parameter definition and binds it to that parameter in a
 * data container. The file extension, in any case, selects a CSV, JSON or XML data source over the
 * loaded text. The source's data provider is wrapped and set as the parameter value. Any load,
 * parse or binding failure is only logged at debug level, and the parameter is then not set by
 * this method.
 */
package de.dorrevia.mtext.tonic.data.constant;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataProviderDataSource;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.io.FilenameUtils;

@Service(platform = Service.Platform.JVM)
public class ConstantDataLoaderImpl implements ConstantDataLoader {

  @Override
  public void loadConstantData(DataContainer container, ParamDef param, ResourceLoader resourceLoader) {
    String path = param.getConstantDataRef();

    try {
      // The path becomes a document name; a bad folder name or a failed load ends up in the catch
      // below.
      Resource resource = resourceLoader.loadResource(null, new DocumentName(path), null);
      DataSource dataSource = getDataSource(path, resource.getRepresentation(Resource.CONTENT));
      container.setParam(param.getName(), new DataProviderDataSource(dataSource.getDataProvider()));
    } catch (SerializationException | DataContainer.UndefinedParameterException | IOException | UnsupportedFileFormat
        | InvalidFolderNameException | ResourceLoaderException e1) {
      // Logs the wrapped cause when there is one, so the message shows the underlying error
      // instead of the wrapper.
      Throwable reason = e1.getCause() != null ? e1.getCause() : e1;
      Debug.message("load constant data '" + path + "' failed: " + reason.toString(), 3);
      return;
    }
  }

  private DataSource getDataSource(String path, String content) throws UnsupportedFileFormat, IOException {
    // Example: 'data/rates.Json' gives 'Json', upper-cased to JSON; a path without an extension
    // gives an empty string and reaches default.
    switch (FilenameUtils.getExtension(path).toUpperCase()) {
    case "CSV":
      return new CSVDataSource(path, new StringReader(content));
    case "JSON":
      return new JSONDataSource(content);
    case "XML":
      return new XMLDataSource(new StringReader(content));
    default:
      throw new UnsupportedFileFormat();
    }
  }

  /**
   * Signals an extension other than CSV, JSON or XML; loadConstantData catches it and only logs
   * it.
   */
  static class UnsupportedFileFormat extends Exception {
    public UnsupportedFileFormat() {}
  }
}
