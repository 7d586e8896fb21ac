/*
 * Spell-checks a whole text field through a TextFieldSpellCheckerController with Integer character
 * offsets as positions, and reacts to its events. check splits the field into words and checks
 * each at its offset. Misspelled words are highlighted and kept in mMisspelled so checkSingleWord
 * can later offer corrections for the word at a position. mKey records the last value and offset
 * checked; shouldCheck compares against it, and a missing dictionary marks it cancelled so
 * dictionaryLoaded reruns the pass. A pass requested while checks are pending is skipped and run
 * through performSpellcheck once requests finish, and bind must be called before any of these
 * events arrive.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TextFieldSpellCheckManager
	implements SpellCheckerController.SpellCheckControllerListener<Integer>, DictionaryProvider.DictionaryProviderListener
{
	private final TextFieldSpellCheckerController mSpellController;
	
	private final DictionaryProvider mProvider;
	
	/**
	 * Misspelled words reported since the last pass began; cleared at the start of each pass.
	 */
	private final List<SpellCheckRequestKey> mMisspelled = new ArrayList<>();
	
	private TextFieldSpellCheckRequestKey mKey;
	
	/**
	 * Set when check was refused because requests were still pending.
	 */
	private boolean mSkipped;
	
	
	public TextFieldSpellCheckManager( SpellChecker spellchecker, DictionaryProvider provider)
	{
		mSpellController = new TextFieldSpellCheckerController( spellchecker, new SpellCheckRequestKeyFactory( provider));
		mProvider = provider;
	}
	
	
	public void bind()
	{
		mSpellController.addListener( this);
		mSpellController.bind();
		mProvider.addListener( this);
	}
	
	
	public void unbind()
	{
		mSpellController.removeListener( this);
		mSpellController.unbind();
		mProvider.removeListener( this);
	}
	
	
	public boolean shouldCheck( String fieldValue, int offset)
	{
		// True when the value or offset differs from the last pass, or when no key is stored.
		return !new TextFieldSpellCheckRequestKey( fieldValue, offset).equals( mKey);
	}
	
	
	public void check( String fieldValue, int fieldOffset)
	{
		if( mSpellController.hasPending())
		{
			// if there are pending requests, spellcheck has to be triggered later
			mSkipped = true;
			return;
		}
		
		mMisspelled.clear();
		
		// offset is the word's index within fieldValue, independent of fieldOffset; an empty field
		// leaves mKey from the previous pass unchanged.
		int offset = 0;
		if( !Utils.isEmpty( fieldValue))
		{
			mKey = new TextFieldSpellCheckRequestKey( fieldValue, fieldOffset);
			
			// white spaces and non-breakable spaces
			String[] words = fieldValue.split( "[\\s\\u00A0]", -1);
			// The -1 limit keeps trailing empty strings, and every separator adds one to offset,
			// so "ab  cd" yields words at 0 and 4.
			for( int i = 0; i < words.length; i ++)
			{
				String word = words[ i];
				int length = word.length();
				if( length > 0)
				{
					if( !checkWord( word, offset))
					{
						// A failed word stops the pass, and the rest of the field stays unchecked
						// until the pass runs again.
						return;
					}
					offset += length;
				}
				offset ++;
			}
		}
	}
	
	
	/**
	 * On a missing dictionary, requests it and marks the key cancelled so dictionaryLoaded repeats
	 * the pass; any other failure clears mKey, so shouldCheck reports a change and checkSingleWord
	 * returns false.
	 */
	private boolean checkWord( String word, int offset)
	{
		try
		{
			mSpellController.checkWord( word, offset);
			return true;
		}
		catch( DictionaryNotLoadedException exception)
		{
			mProvider.loadDictionary( exception.getLanguage());
			mKey.setCancelled( true);
		}
		catch( SpellCheckException exception)
		{
			StaticLoggerFactory.getLogger( getClass()).warn( exception.getMessage(), exception);
			mKey = null;
		}
		return false;
	}
	
	
	public boolean checkSingleWord( String word, int position, int start)
	{
		// Works only after a pass has stored mKey. The controller gets the field value and the
		// word's selection, then looks the word up among mMisspelled; no language is passed, so
		// the language compared is the one on the key the controller builds.
		if( mKey != null)
		{
			mSpellController.setFieldValue( mKey.mFieldValue);
			
			mSpellController.setWordSelection( start, start + word.length());
			
			return mSpellController.checkSingleWord( word, null, position, start, mMisspelled);
		}
		return false;
	}
	
	
	@Override
	public void wordMisspelled( Language language, String word, Collection<Integer> occurrences, boolean async)
	{
		highlightMisspelledWord( word, occurrences);
		// Kept so checkSingleWord can tell this word was reported misspelled.
		mMisspelled.add( new SpellCheckRequestKey( word, language));
	}
	
	
	public abstract void highlightMisspelledWord( String word, Collection<Integer> occurrences);
	
	
	@Override
	public void wordCorrectionsLoaded( Language language, String word, String[] result)
	{
		// The position is the selection start set in checkSingleWord.
		suggestCorrections( word, result, mSpellController.getWordSelection()[ 0]);
	}
	
	
	public abstract void suggestCorrections( String word, String[] corrections, Integer position);
	
	
	@Override
	public void allRequestsFinished()
	{
		// Runs the pass that check skipped, now that the controller reports all requests finished.
		if( mSkipped)
		{
			performSpellcheck();
			mSkipped = false;
		}
	}
	
	
	public abstract void performSpellcheck();
	
	
	@Override
	public void dictionaryLoaded( Dictionary dictionary)
	{
		// Reruns the pass that stopped on the missing dictionary, using the stored value and
		// offset.
		if( mKey != null && mKey.isCancelled())
		{
			check( mKey.mFieldValue, mKey.mFieldOffset);
		}
	}
	
	
	@Override
	public void dictionaryLoadingFailed( Language language)
	{
		// nop
	}
	
	
	public static boolean shouldPerformSpellCheck( int keyCode)
	{
		switch( keyCode)
		{
			// backspace, end, home, arrow and delete keys
		case 8:
		case 35: case 36:
		case 37: case 38:
		case 39: case 40:
		case 46:
			return true;
			
			// Handle whitespaces and punctuations
		default:
			if( Utils.isWhitespace( ( char)keyCode) || Utils.isWordTerminator( ( char)keyCode))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	
	/**
	 * Identifies a pass by field value and offset; the cancelled flag is left out of equals and
	 * hashCode, so a cancelled key still equals a new key for the same text.
	 */
	private static class TextFieldSpellCheckRequestKey
	{
		private final String mFieldValue;
		
		private final int mFieldOffset;
		
		private boolean mCancelled = false;
		
		
		TextFieldSpellCheckRequestKey( String fieldValue, int offset)
		{
			mFieldValue = fieldValue;
			mFieldOffset = offset;
		}
		
		
		void setCancelled( boolean value)
		{
			mCancelled = value;
		}
		
		
		boolean isCancelled()
		{
			return mCancelled;
		}
		
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + mFieldOffset;
			result = prime * result + ( ( mFieldValue == null ) ? 0 : mFieldValue.hashCode());
			return result;
		}
		
		
		@Override
		public boolean equals( Object obj)
		{
			if( obj == null)
			{
				return false;
			}
			if( obj == this)
			{
				return true;
			}
			if( getClass() != obj.getClass())
			{
				return false;
			}
			TextFieldSpellCheckRequestKey other = ( TextFieldSpellCheckRequestKey)obj;
			if( mFieldOffset != other.mFieldOffset)
			{
				return false;
			}
			if( mFieldValue == null)
			{
				if( other.mFieldValue != null)
				{
					return false;
				}
				return true;
			}
			else
			{
				return mFieldValue.equals( other.mFieldValue);
			}
		}
		
	}
	
	
}
