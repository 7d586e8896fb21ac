/*
 * Keeps the default command values in memory, keyed by their command value id, and persists them
 * as one serialized string under the preference key "commandDefaultValues". load fills the map
 * from that string or, when it is blank, from clones of the built-in defaults. save writes the
 * name-sorted list back through the reader/writer and flushes the store if it is persistent.
 * Callers get the live map from getValues and may change it before calling save.
 */
package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

public class CommandDefaultValueStore
{
    private IPreferenceStore mPreferenceStore;

    private Map<String, CommandDefaultValue> mValues = new HashMap<String, CommandDefaultValue>();

    public CommandDefaultValueStore( IPreferenceStore store )
    {
        mPreferenceStore = store;
    }

    public void load() throws IOException
    {
        // The map is cleared first, so load replaces any earlier content rather than merging.
        mValues.clear();
        String pref = mPreferenceStore.getString( "commandDefaultValues" );
        // A null, empty or whitespace-only preference counts as not set and selects the built-in
        // defaults.
        if( ( pref != null ) && ( pref.trim().length() > 0 ) )
        {
            Reader input = new StringReader( pref );
            CommandValuesReaderWriter reader = new CommandValuesReaderWriter();
            CommandDefaultValue[] values = reader.read( input );
            for( int i = 0; i < values.length; i++ )
            {
                CommandDefaultValue value = values[i];
                // Entries sharing an id overwrite each other, so the last one read wins.
                mValues.put( MomsConfigurationHandler.getCommandValueId( value ), value );
            }
        }
        else
        {
            // Keys are sorted so the order of insertion is fixed; with duplicate ids the entry
            // under the later key wins.
            List<String> list = new ArrayList<String>( PreferenceConstants.DEFAULT_VALUES.keySet() );
            Collections.sort( list );
            for( String key : list )
            {
                CommandDefaultValue value = PreferenceConstants.DEFAULT_VALUES.get( key );
                if( value != null )
                {
                    // Clones are stored so editing a loaded value never alters the shared built-in
                    // default objects.
                    CommandDefaultValue clone = value.clone();
                    mValues.put( MomsConfigurationHandler.getCommandValueId( clone ), clone );
                }
            }
        }
    }

    public void restoreDefaults()
    {
        // After reset, load reads the store's default for the key; if that is blank, the built-in
        // defaults are used.
        mPreferenceStore.setToDefault( "commandDefaultValues" );
        try
        {
            load();
        }
        catch( IOException e )
        {
            // A failed reload is only logged; the map may then be left cleared.
            CommonPlugin.logError( getClass(), e.getLocalizedMessage(), e );
        }
    }

    public void save() throws IOException
    {
        StringWriter output = new StringWriter();
        CommandValuesReaderWriter writer = new CommandValuesReaderWriter();
        // The array is sized from the map; getValuesAsList holds the same number of entries,
        // sorted by name.
        writer.save( getValuesAsList().toArray( new CommandDefaultValue[mValues.size()] ), output );
        mPreferenceStore.setValue( "commandDefaultValues", output.toString() );
        // Only persistent stores are written to disk here; other stores keep the value in memory.
        if( mPreferenceStore instanceof IPersistentPreferenceStore )
        {
            ( (IPersistentPreferenceStore)mPreferenceStore ).save();
        }
    }

    public Map<String, CommandDefaultValue> getValues()
    {
        return mValues;
    }

    public List<CommandDefaultValue> getValuesAsList()
    {
        List<CommandDefaultValue> result = new ArrayList<CommandDefaultValue>( mValues.values() );
        Collections.sort( result, new Comparator<CommandDefaultValue>() {
            public int compare( CommandDefaultValue o1, CommandDefaultValue o2 )
            {
                // Sorted by name for stable output; a null name would throw here.
                return o1.getName().compareTo( o2.getName() );
            }
        } );
        return result;
    }
}
