/*
 * Lets a template data-source dialog collect data-source paths and parameters through a
 * DataSelectionPanel and load them into a DocumentDataBinding. prepareUserInteraction must run
 * first: it mounts the panel in the host panel, reloads it and remembers the binding.
 * confirmValidity later checks the panel result and, when a binding was remembered, opens each
 * data-source path and writes data sources and parameters into that binding. Errors appear in a
 * modal dialog unless the caller asks for quiet checking, and every message comes from one
 * localizator that is created lazily.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.api.editor.TemplateDataSourceEvents;
import de.dorrevia.mtext.api.editor.TemplateDataSourceProvider;
import de.dorrevia.mtext.editor.ui.DataMappingComponentResource;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.util.gui.ApplicationFrame;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DefaultTemplateDataSourceService implements TemplateDataSourceProvider
{
  /**
   * Created on first use by getLocalizator; all access goes through the instance lock.
   */
  private Localizator mLocalizator;

  private DataSelectionPanel mDataSelectionPanel;

  /**
   * Set only by prepareUserInteraction; while it is null, confirmValidity checks the panel but
   * fills no binding.
   */
  private DocumentDataBinding mBinding;

  /**
   * Constructor
   */
  public DefaultTemplateDataSourceService(DataSelectionPanel panel)
  {
    mDataSelectionPanel = panel;
  }

  /**
   * Does nothing; the binding is filled later by confirmValidity through prepareDataBinding.
   */
  public void setupDataBinding(DocumentDataBinding documentDataBinding)
  {

  }

  public boolean isDataSourceAvailable(DocumentDataBinding documentDataBinding)
  {
    return true;
  }

  /**
   * Returns false at the first failing check. The quiet flag only suppresses the error dialog and
   * never changes the returned value.
   */
  public boolean confirmValidity(boolean quiet)
  {
    if (mDataSelectionPanel != null)
    {
      // A missing panel result fails validation before any data source is examined.
      if (mDataSelectionPanel.getResult() == null)
      {
        if (!quiet)
        {
          confirmError(getLocalizator().getString("DataMappingUI_mustInputData"));
        }
        return false;
      }
      // check all datasources
      DataSelectionPanelResult dataSelectionResult = (DataSelectionPanelResult) mDataSelectionPanel.getResult();
      Iterator<? extends IServerSideProvider.KeyValueInformation> itDatasources = dataSelectionResult.getDatasources()
          .iterator();
      DataSelectionPanelController controller = mDataSelectionPanel.getController();
      while (itDatasources.hasNext())
      {
        IServerSideProvider.KeyValueInformation dsInfo = itDatasources.next();
        String path = dsInfo.getValue();
        // A required data source fails when its path is null or only whitespace, for example "  ".
        // Sources the controller reports as optional may stay blank.
        if (!controller.isOptionalDataSource(dsInfo.getKey()) && (path == null || "".equals(path.trim())))
        {
          if (!quiet)
          {
            confirmError(getLocalizator().formatString("DataMappingUI_emptyDatasource", dsInfo.getKey()));
          }
          return false;
        }
      }

      // Reached only after every required path is non-blank. Any loading error from
      // prepareDataBinding turns into false, and its message is shown unless quiet.
      if (mBinding != null)
      {
        Collection<? extends IServerSideProvider.KeyValueInformation> datasources = null;
        Collection<? extends IServerSideProvider.KeyValueInformation> parameters = null;
        DataSelectionPanelResult panelResult = (DataSelectionPanelResult) mDataSelectionPanel
            .getResult();
        if ((panelResult != null) && (panelResult instanceof DataSelectionPanelResult))
        {
          datasources = panelResult.getDatasources();
          parameters = panelResult.getParameters();
        }
        try
        {
          // Fills the remembered binding in place; the returned reference is the same object and
          // is ignored.
          prepareDataBinding(datasources, parameters, mBinding);
        }
        catch (IOException e)
        {
          if (!quiet)
          {
            confirmError(e.getMessage());
          }
          return false;
        }
      }
    }
    return true;
  }

  public boolean isUserInteractionNeeded(DocumentDataBinding documentDataBinding)
  {
    return true;
  }

  public void prepareUserInteraction(DocumentDataBinding documentDataBinding, JPanel parentPanel,
      TemplateDataSourceEvents event)
  {
    // With a null parent panel the binding stays unset, so confirmValidity then only checks the
    // panel.
    if (parentPanel != null)
    {
      parentPanel.setLayout(new BorderLayout());
      mBinding = documentDataBinding;

      parentPanel.add(mDataSelectionPanel, BorderLayout.CENTER);
      // Reloads the panel's content each time the interaction is prepared.
      mDataSelectionPanel.reload();
    }
  }

  public Localizator getLocalizator()
  {
    // The lock ensures that concurrent first calls create only one localizator.
    synchronized (this)
    {
      if (mLocalizator == null)
      {
        mLocalizator = SwingLocalizator.getLocalizator(DataMappingComponentResource.class.getName());
      }
      return mLocalizator;
    }
  }

  /**
   * Shows the message modally under the application's owner frame with a localized title;
   * ApplicationFrame.release runs only after the dialog is closed.
   */
  public void confirmError(String message)
  {
    JOptionPane.showMessageDialog(ApplicationFrame.getOwnerFrame(null), message,
        getLocalizator().getString("DataMappingUI_errorTitle"), JOptionPane.ERROR_MESSAGE);
    ApplicationFrame.release();
  }

  /**
   * Opens each non-empty data-source path and sets it on the binding under its key, then sets
   * every parameter whose value is non-null. The same binding is returned.
   */
  @SuppressFBWarnings(value =
  { "SECPTI", "SECSSSRFUC", "DM_DEFAULT_ENCODING" })
  private DocumentDataBinding prepareDataBinding(
      Collection<? extends IServerSideProvider.KeyValueInformation> datasources,
      Collection<? extends IServerSideProvider.KeyValueInformation> parameters, DocumentDataBinding binding)
          throws IOException
  {
    // /////////////////////////////////////////////////////////////////////
    // add the datasources to the data binding
    if (datasources != null)
    {
      Iterator<? extends IServerSideProvider.KeyValueInformation> it = datasources.iterator();
      while (it.hasNext())
      {
        IServerSideProvider.KeyValueInformation dsi = it.next();
        // The datasource path is read as an url, or as a file path if it is no valid url.
        String path = dsi.getValue();
        // Null or empty paths are skipped here; confirmValidity has already rejected the required
        // ones.
        if ((path != null) && (path.length() > 0))
        {
          try
          {
            InputStream data;
            try
            {
              URL url = new URL(path);
              data = url.openStream();
            }
            catch (MalformedURLException e)
            {
              // A string with no URL protocol, such as "/data/in.xml", lands here and is opened as
              // a local file, while "file:/data/in.xml" goes through URL.openStream.
              data = new FileInputStream(path);
            }
            DataSource ds;
            // The type is chosen only by extension, in any letter case: "in.CSV" is read as CSV
            // with the platform default charset, and "in.txt" is read as XML.
            if (path.toLowerCase().endsWith(".csv"))
            {
              ds = new CSVDataSource(dsi.getKey(), new InputStreamReader(data));
            }
            else
            {
              ds = new XMLDataSource(data);
            }
            binding.setDataSource(dsi.getKey(), ds);
          }
          catch (IOException ioe)
          {
            // Cuts the first occurrence of the path out of the underlying message so the path
            // appears only once in the localized text. For example, "/d/x.xml (No such file)"
            // becomes " (No such file)".
            String message = ioe.getMessage();
            if (message != null)
            {
              int pos = message.indexOf(path);
              if (pos > -1)
              {
                message = message.substring(0, pos) + message.substring(pos + path.length());
              }
            }
            // The original exception is kept as the cause.
            throw new IOException(getLocalizator().formatString("DataMappingUI_errorReadingSource",
                new Object[]
                { path, message }), ioe);
          }
        }
      }
    }
    // /////////////////////////////////////////////////////////////////////
    // add the parameters to the data binding
    if (parameters != null)
    {
      Iterator<? extends IServerSideProvider.KeyValueInformation> it = parameters
          .iterator();
      while (it.hasNext())
      {
        IServerSideProvider.KeyValueInformation parInfo = it.next();
        String name = parInfo.getKey();
        String value = parInfo.getValue();
        // Null parameter values are skipped, but empty strings are still set.
        if (value != null)
        {
          binding.setParameter(name, value);
        }
      }
    }
    return binding;
  }

}
