/*
 * Holds one name/value entry per data source row and per parameter row of the panel, in row order,
 * and announces every value change through the shared PropertyChangeSupport. Each entry is itself
 * the DocumentListener of its text field, so any edit copies the field's full text into the entry
 * and fires panelValuesProperty. clear must run before the rows are rebuilt, since add only
 * appends and old entries would otherwise stay ahead of the new ones.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.IServerSideProvider;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DataSelectionPanelModel
{
// instance data ---------------------------------------------------------------------------------

	private ArrayList<DatasourceInformation> mDatasources = new ArrayList<DatasourceInformation>();
	private ArrayList<ParameterInformation> mParameters = new ArrayList<ParameterInformation>();
	/**
	 * May be null, in which case value changes are not announced.
	 */
	private PropertyChangeSupport mPropertyChangeSupport;


	DataSelectionPanelModel(PropertyChangeSupport propertyChangeSupport)
	{
		mPropertyChangeSupport = propertyChangeSupport;
	}
	
	public void clear()
	{
		mDatasources.clear();
		mParameters.clear();
	}

	public DatasourceInformation addDatasource(String name) 
	{
		DatasourceInformation ds = new DatasourceInformation(name);
		mDatasources.add(ds);
		return ds;
	}
	
	/**
	 * The index follows the order of addDatasource calls, which is the row order.
	 */
	public DatasourceInformation getDatasource(int index)
	{
		return mDatasources.get(index);
	}
	
	public ParameterInformation addParameter(String name) 
	{
		ParameterInformation par = new ParameterInformation(name);
		mParameters.add(par);
		return par;
	}
	
	public ParameterInformation getParameter(int index)
	{
		return mParameters.get(index);
	}
	
	/**
	 * Each call makes a new result around the live lists and never returns null.
	 */
	public DataSelectionPanelResult getResult()
	{
		DataSelectionPanelResult result = new DataSelectionPanelResult(mDatasources, mParameters);
		return result;
	}
	
	/**
	 * Old and new values are both null, so PropertyChangeSupport does not skip the event as
	 * unchanged; listeners must re-read the values themselves.
	 */
	protected void fireValuesChanged()
	{
		if (mPropertyChangeSupport != null)
			mPropertyChangeSupport.firePropertyChange("panelValuesProperty", null, null);
	}

	
// DatasourceInformation -------------------------------------------------------------------------

	public class DatasourceInformation extends IServerSideProvider.KeyValueInformation implements DocumentListener
	{

		DatasourceInformation(String name)
		{
			super(name);
		}
		
		public DocumentListener getDocumentListener() 
		{
			return this;
		}

		public void changedUpdate(DocumentEvent e)
		{
			updatePath(e);
		}

		public void insertUpdate(DocumentEvent e)
		{
			updatePath(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			updatePath(e);
		}

		/**
		 * Replaces the value with the whole document text on every insert, remove or attribute
		 * change, so after each edit the value equals what the field shows.
		 */
		private void updatePath(DocumentEvent e)
		{
			Document doc = e.getDocument();
			try
			{
				setValue(doc.getText(0 , doc.getLength()));
				fireValuesChanged();
			}
			catch (BadLocationException e1)
			{
				e1.printStackTrace();
			}
		}

	} // DatasourceInformation


// ParameterInformation --------------------------------------------------------------------------
	public class ParameterInformation extends IServerSideProvider.KeyValueInformation implements DocumentListener
	{
		ParameterInformation(String name)
		{
			super(name);
		}

		public DocumentListener getDocumentListener() 
		{
			return this;
		}

		public void changedUpdate(DocumentEvent e)
		{
			updateValue(e);
		}

		public void insertUpdate(DocumentEvent e)
		{
			updateValue(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			updateValue(e);
		}

		private void updateValue(DocumentEvent e)
		{
			Document doc = e.getDocument();
			try
			{
				setValue(doc.getText(0 , doc.getLength()));
				fireValuesChanged();
			}
			catch (BadLocationException e1)
			{
				e1.printStackTrace();
			}
		}
	} // ParameterInformation


} // DataSelectionPanelModel
