/*
 * Mutable holder for four independent values: a user-information provider, a container of any
 * type, an internal debugger and an API configuration. Each has a plain getter and setter with no
 * checks, and unset values stay null. The fields are package-visible, so code in the same package
 * can also set them directly.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;

public class ShowWindowConfiguration {

  /**
   * Information about the user
   */
  DocumentUserInformationProvider mUser;

  /**
   * Display specific container object
   */
  Object mContainer;

  /**
   * An internal debugger
   */
  IInternalDebugger mDebugger;

  /**
   * The API configuration
   */
  Configuration mApiConfiguration;

  public DocumentUserInformationProvider getDocumentUserInformation() {
    return mUser;
  }

  public void setDocumentUserInformation(DocumentUserInformationProvider user) {
    mUser = user;
  }

  public Object getContainer() {
    return mContainer;
  }

  public void setContainer(Object container) {
    mContainer = container;
  }

  public IInternalDebugger getDebugger() {
    return mDebugger;
  }

  public void setDebugger(IInternalDebugger debugger) {
    mDebugger = debugger;
  }

  public Configuration getApiConfiguration() {
    return mApiConfiguration;
  }

  public void setApiConfiguration(Configuration apiConfiguration) {
    mApiConfiguration = apiConfiguration;
  }

}
