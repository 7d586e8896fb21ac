package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.IListBox;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.IDialogListbox;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The control for a listbox.
 *
 */
public class ListBox extends VariableDialogItem implements IDialogListItems, IDialogListbox
{
    /**
     * List box whose entries come lazily from a configured text file or database table. Each item
     * pairs a displayed text with a returned value.
     */
    private DialogUnitValue mWidth;
    private DialogUnitValue mHeight;

    private final boolean mSorted;
    /**
     * Null means not loaded yet. Anything that creates the list (addItem, getLBItems, setItems, a
     * load attempt) counts as loaded, so the source is only read again after clearItems.
     */
    private List mLBItems; // list of ListItems, initialised lazyly using data source information
    private final String mDataSource; 
    private final Context mLBContext;
	private final String mMTextEncoding;   // M/TEXT file encoding to use.
    
    private VariableName mDisplayTextNode;
    private VariableName mValueNode;

    /**
     * Constructor of list box object.
     *
     * @param row Row position in dialog unit space where the top-left corner of the item is to be placed.
     * @param column Column position in dialog unit space where the top-left corner of the item is to be placed.
     * @param width Width of the item.
     * @param height Height of the item.
     * @param name Name of the item.
     * @param value Current value.
     * @param sorted Should the list be sorted?
     * @param dataSource Access information on source for list data.
     * @param config Configuration object.
     * @param mtextEncoding Encoding to use for text files imported into the dialog.
     */
    public ListBox( DialogUnitValue row, DialogUnitValue column,
                    DialogUnitValue width, DialogUnitValue height,
                    VariableName name, String value, boolean sorted,
                    String dataSource, Context config, String mtextEncoding, VariableName valueNode, VariableName displayTextNode )
    {
        super(row,column,name,value);
        mWidth = width;
        mHeight = height;
        mSorted = sorted;
        mDataSource = dataSource;
        mLBContext = config;
        mMTextEncoding = mtextEncoding;
        mValueNode = valueNode;
        mDisplayTextNode = displayTextNode;
    }

    public DialogFieldType getId()
    {
        return DialogFieldType.LISTBOX;
    }

    public DialogUnitValue getWidth()
    {
        return mWidth;
    }

    public DialogUnitValue getHeight()
    {
        return mHeight;
    }

    /**
     * Returns the internal value of a element, which might be different on the
     * value actually displayed.
     *
     * @return Internal value to use.
     */
    String getControlText()
    {
        // With a real list control, the selected index picks the returned value. No selection
        // (negative index) yields the empty string.
        if ( mControl instanceof IListBox )
        {
            int result = ((IListBox)mControl).getSelectedIndex();
            if ( result < 0 )
                return "";
            return getItem(result).getReturnValue();
        }

        // if control is not instance of IListBox then this is
        // a non-visual representation of a list box.
        
        String displayedValue = super.getControlText();
        // Without such a control, the text is matched against displayed values and translated to
        // its returned value. The first match wins, and unmatched text is returned as is.
        int cnt = getItemCount();
        for ( int i = 0; i < cnt; i++ )
        {
            ListItem it = getItem(i);
            if ( it.getDisplayedValue().equals(displayedValue) )
            {
                return it.getReturnValue();
            }
        }
        return displayedValue;
    }
    
    /**
     * Sets the internal value of a element, which might be different on the
     * value actually displayed.
     *
     * @param value Internal value to use.
     */
    void setControlText( String value )
    {
        // Reverse mapping: the first item whose returned value matches is shown by its displayed
        // text. Otherwise the value itself is shown.
        int cnt = getItemCount();
        for ( int i = 0; i < cnt; i++ )
        {
            ListItem it = getItem(i);
            if ( it.getReturnValue().equals(value) )
            {
                super.setControlText( it.getDisplayedValue() );
                return;
            }
        }
        super.setControlText(value);
    }

    public String getText()
    {
        // Same mapping for the original text. A null original text matches no item and comes back
        // as null.
        String originalValue = getOriginalText();
        int cnt = getItemCount();
        for ( int i = 0; i < cnt; i++ )
        {
            ListItem it = getItem(i);
            if ( it.getReturnValue().equals(originalValue) )
            {
                return it.getDisplayedValue();
            }
        }
        return originalValue;
    }

    /**
     * Returns a boolean value from the received context information.
     *
     * @param name Name of the variable to return.
     * @param defaultValue Default value to return if no value is found in the
     *                     context.
     * @return Value to use (i.e. either a value read from the context or a default
     *         if no such value exists.
     */
    private boolean getContextBoolean( String[] configSection, String name, boolean defaultValue )
    {
        try
        {
            // A malformed boolean entry falls back to the default instead of failing.
            return mLBContext.getBoolean(configSection,name,defaultValue);
        }
        catch ( ContextBooleanFormatException e )
        {
        }
        return defaultValue;
    }

    /**
     * If the listbox data source has not yet been loaded then this method
     * populates the data source.
     */
    private void loadDataSource()
    {
        if ( mLBItems == null )
        {
            mLBItems = new ArrayList();
            // The empty list is created before these checks, so a missing source or context still
            // counts as loaded and is not retried.
            if ( mDataSource == null || mDataSource.length() == 0 || mLBContext == null )
                return;

            // For example, data source "Cities" reads the section "EDITIMG.Cities".
            String[] configSection = { "EDITIMG." + mDataSource };

            String source = mLBContext.getString(configSection,"Input","");
            if ( "".equals(source) )
            {
                Debug.message("ModelDialog: Invalid data source configuration. Source not "
                           + "found. Source=" + source, 3);
                return;
            }

            // The prefix is matched case-insensitively, so "file,..." and "FILE,..." both select
            // the text file loader.
            if ( source.toUpperCase().startsWith("FILE") )
            {
                loadTextFileDatasource( configSection, source );
            }
            else if ( source.toUpperCase().startsWith("DB") )
            {
                loadDatabaseDatasource( configSection, source );
            }
            else
            {
                Debug.message("ModelDialog: Error reading " + source
                           + ". No file or database configuration found.", 3);
            }
        }
    }

    @SuppressFBWarnings({"SECPTI"})
    private void readTechnicalUser( String[] configSection, Properties properties )
    {
        // Optional entry. Without it, no user or password properties are set.
        String technicalUserFile = mLBContext.getString(configSection,"TechnicalUserDef","");
        if ( "".equals(technicalUserFile) )
            return;

        try
        {
            // Always read as ISO-8859-1, independent of mMTextEncoding. The first line is the user
            // and the second the password, each passed through ModelDialogSetup.decode.
            FileReader in = new FileReader(technicalUserFile, StandardCharsets.ISO_8859_1);
            try
            {
                BufferedReader rdr = new BufferedReader(in);

                String userEncrypted = rdr.readLine();
                String passwordEncrypted = rdr.readLine();

                String user = ModelDialogSetup.decode(userEncrypted);
                // The first 25 characters are dropped only when the decoded value is longer than
                // 25; a 30-character value keeps its last 5. Shorter values are used whole and a
                // message is logged.
                if ( user.length() > 25 )
                {
                    user = user.substring(25);
                }
                else
                {
                    Debug.message("ModelDialog: Decrypted user name not in expected format in " +
                                  technicalUserFile, 3);
                }
                properties.put("user",user);

                String password = ModelDialogSetup.decode(passwordEncrypted);
                if ( password.length() > 25 )
                {
                    password = password.substring(25);
                }
                else
                {
                    Debug.message("ModelDialog: Decrypted password not in expected format in " +
                                  technicalUserFile, 3);
                }
                properties.put("password", password );
            }
            finally
            {
                // Closing the underlying reader also ends use of the BufferedReader wrapping it.
                in.close();
            }
        }
        catch ( IOException e )
        {
            Debug.message("ModelDialog: Error reading technical user from "+ technicalUserFile, 3);
            Debug.message("ModelDialog: " + e.toString(),3);
        }
    }
    
    /**
     * Populates the list box from a database.
     *
     * @param configSection Section within configuration.
     * @param source Data source name
     */
    @SuppressFBWarnings({"SQL","SECSQLIJDBC"})
    private void loadDatabaseDatasource( String[] configSection, String source )
    {
        String database = mLBContext.getString(configSection,"DBServer","");
        if ( "".equals(database) )
        {
            Debug.message("ModelDialog: Invalid data source configuration. Missing "
                       + "server url. Source=" + source, 3);
            return;
        }

        DataSource dataSource = null;
        try
        {
            // First tries a data source known for the server entry alone. Driver and credentials
            // are read only if that yields none. A NoClassDefFoundError is logged and treated like
            // no data source.
            dataSource = ModelDialogDataSource.getDataSource(database);
        }
        catch ( NoClassDefFoundError e )
        {
            Debug.message("ModelDialog: Cannot connect to database. Source=" + source+", "+e.toString(), 3);
        }
        
        if ( dataSource == null )
        {
            String driver = mLBContext.getString(configSection, "DBDriver", "");
            if ( "".equals(driver) )
            {
                Debug.message("ModelDialog: Invalid data source configuration. Missing "
                           + "database driver name. Source=" + source, 3);
                return;
            }
    
            Properties properties = new Properties();
            readTechnicalUser(configSection,properties);
    
            try
            {
                dataSource = ModelDialogDataSource.getDataSource(database, driver, properties);
            }
            catch ( NoClassDefFoundError e )
            {
                Debug.message("ModelDialog: Cannot connect to database. Source=" + source+", "+e.toString(), 3);
            }
            if ( dataSource == null )
            {
                Debug.message("Error connecting to "+database+", datasource "+source, 3);
                return;
            }
        }
        
        String table = mLBContext.getString(configSection, "Table", "");
        if ( "".equals(table) )
        {
            Debug.message("ModelDialog: Invalid data source configuration. Missing "
                       + "table name. Source=" + source, 3);
            return;
        }
        
        // A schema is prefixed only when the table has no dot. "orders" with schema "SALES"
        // becomes "SALES.orders", while "X.orders" is kept.
        if ( table.indexOf('.') < 0 )
        {
            String schema = mLBContext.getString(configSection,"DatabaseSchema","");
            if ( !"".equals(schema) )
                table = schema + "." + table;
        }

        String field1 = mLBContext.getString(configSection, "Field1", "");
        if ( "".equals(field1) )
        {
            Debug.message("ModelDialog: Invalid data source configuration. Missing "
                       + "field name. Source=" + source, 3);
            return;
        }
        String field2 = mLBContext.getString(configSection, "Field2", "");
        // With one field, displayed text and returned value come from the same column.
        if ( "".equals(field2) )
            field2 = field1;

        Connection conn = null;
        PreparedStatement sql = null;
        // Column 1 gives the displayed text and column 2 the returned value, e.g. "select NAME,
        // CODE from T".
        String query = "select " + field1 + ", " + field2 + " from " + table;

        try
        {
            conn = dataSource.getConnection();
            sql = conn.prepareStatement(query);
            ResultSet rs = sql.executeQuery();
            while ( rs.next() )
            {
                String displayedValue = rs.getString(1);
                // SQL NULL becomes the empty string, so items read here never hold null.
                if ( displayedValue == null )
                    displayedValue = "";
                String resultValue = rs.getString(2);
                if ( resultValue == null )
                    resultValue = "";
                
                addItem(new ListItem(displayedValue, resultValue));
            }
        }
        catch ( SQLException e )
        {
            Debug.message("ModelDialog: Error reading datasource " + source+", query '"+query+"': "+e.toString(), 3);
        }
        finally
        {
            try
            {
                // The statement is closed before the connection; closing the statement also closes
                // its ResultSet. Close errors are ignored so they do not mask the items already
                // read.
                if ( sql != null )
                    sql.close();
                if ( conn != null )
                    conn.close();
            }
            catch ( SQLException e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Populates the list box from a text file.
     *
     * @param configSection Section within configuration.
     * @param source Data source name
     */
    @SuppressFBWarnings({"SECPTI","DM_DEFAULT_ENCODING"})
    private void loadTextFileDatasource( String[] configSection, String source )
    {
        // decides whether OEM or ANSI is used
        boolean oemConvert = getContextBoolean(configSection, "OEMCONVERT", false);
        // With COLUMN2, each line is split at its first semicolon: "A;Alpha" returns "A" and shows
        // "Alpha". A line without a semicolon serves as both.
        boolean twoColumns = getContextBoolean(configSection, "COLUMN2", false);

        int pos = source.indexOf(',');
        if ( pos < 0 )
        {
            Debug.message("ModelDialog: Invalid data source configuration. Missing "
                       + "file name. Source=" + source, 3);
            return;
        }

        // Everything after the first comma is the file name: "FILE,names.txt" gives "names.txt".
        // Later commas stay in the name.
        String fileName = source.substring(pos + 1);

        File file = new File(fileName);
        try
        {
            InputStream in = new FileInputStream( file );
            try
            {
                BufferedReader br;
                Reader ir;
                // OEMCONVERT reads with mMTextEncoding; otherwise the platform default charset is
                // used.
                if ( oemConvert )
                {
                    ir = CharsetHelper.newInputStreamReader(in, mMTextEncoding);
                }
                else
                    ir = new InputStreamReader(in);

                br = new BufferedReader(ir);
                String line;
                while ( ( line = br.readLine() ) != null )
                {
                    String resultValue = line;
                    String displayedValue = line;

                    if ( twoColumns )
                    {
                        int col = line.indexOf(';');
                        if ( col > -1 )
                        {
                            resultValue = line.substring( 0, col );
                            displayedValue = line.substring( col + 1 );
                        }
                    }
                    addItem(new ListItem(displayedValue,resultValue));
                }
            }
            catch ( IOException e )
            {
                // A read error keeps the items already added.
                Debug.message("ModelDialog: Error reading " + fileName + ". "+e.toString(), 3);
            }
            finally
            {
                in.close();
            }
        }
        catch ( IOException e )
        {
            Debug.message("ModelDialog: Error reading " + fileName + ". "+e.toString(), 3);
        }
    }
    
    /**
     * Adds an item to the list. For internal use only as the list of item is automatically
     * populated using the configuration information and then the method <code>getItem()</code>
     * is used to retrieve the elements.
     * @param item Item to add to the list.
     */
    public void addItem( ListItem item ) 
    {
        if ( mLBItems == null )
        {
            mLBItems = new ArrayList();
        }
        // Items equal by ListItem.equals are dropped, and the first occurrence is kept.
        if ( !mLBItems.contains(item) )
            mLBItems.add(item);
    }

    public int getItemCount()
    {
        loadDataSource();
        return mLBItems == null ? 0 : mLBItems.size();
    }

    /**
     * Prepares for working with the item list (e.g. sorting).
     */
    public void prepare()
    {
        loadDataSource();
        
        if ( mSorted && mLBItems != null )
        {
            // Sorting happens only here, not on load. Items added later stay unsorted until
            // prepare runs again.
            Collections.sort(mLBItems,UI.getInstance().getLexicalComparator());
        }
    }
    
    public ListItem getItem( int index )
    {
        loadDataSource();
        if ( mLBItems == null )
            throw new IndexOutOfBoundsException("No listbox items");
        // An index outside the list throws the List's IndexOutOfBoundsException.
        return (ListItem)mLBItems.get(index);
    }

    public void clearItems()
    {
        mLBItems = null;
    }
    
    public DialogUnitPoint getSize()
    {
        return new DialogUnitPoint(getWidth(),getHeight());
    }

    /**
     * Sets the height of the control.
     *
     * @param value New height to use.
     */
    public void setHeight( DialogUnitValue value )
    {
        mHeight = value;
    }

    /**
     * Sets the size of the listbox.
     *
     * @param size New size of listbox.
     */
    public void setSize( DialogUnitPoint size )
    {
        setWidth(size.getX());
        setHeight(size.getY());
    }

    /**
     * Sets the width of the listbox area.
     *
     * @param value Value to use for the width.
     */
    public void setWidth( DialogUnitValue value )
    {
        mWidth = value;
    }

    /**
     * Sets the array of items of the listbox. Used to change the list box entries.
     *
     * @param items Item list. All items of the list are replaced.
     */
    public void setItems( ListItem[] items )
    {
        // Re-adding recreates the list, so the configured source is not read afterwards. Duplicate
        // entries in items collapse into one.
        clearItems();
        for ( int i = 0; i < items.length; i++ )
        {
            addItem(items[i]);
        }
    }
    
    /**
     * Returns the variable name of the node to be used to find the value of a selected
     * value.
     * @return Variable name of value node.
     */
	public VariableName getValueNode() 
	{
		return mValueNode;
	}

    /**
     * Returns the variable name of the node to be used to find the text to be displayed
     * for a given value. 
     * @return Variable name of display text node.
     */
	public VariableName getDisplayTextNode() 
	{
		return mDisplayTextNode;
	}

	/**
	 * Returns the list of list items.
	 * @return List items of the list box.
	 */
	public List getLBItems()
	{
		if ( mLBItems == null )
			mLBItems = new ArrayList();
		return mLBItems;
	}
}
