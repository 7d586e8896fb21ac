package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Moves the caret of the source editor from the XML tag at the caret to its matching tag: from a
 * start tag to its end tag and back. Comments, CDATA sections, processing instructions and
 * declarations are skipped; an empty-element tag has no match.
 */
public class GoToMatchingTagAction extends TextEditorAction
{
	private static final Pattern MARKUP = Pattern.compile(
		"<!--.*?-->|<!\\[CDATA\\[.*?\\]\\]>|<\\?.*?\\?>|<![^>]*>|<(/?)([^\\s/>!?]+)[^>]*?(/?)>", Pattern.DOTALL );

	/** A start or end tag of the document. */
	private static class Tag
	{
		final int start;
		final int end;
		final String name;
		final boolean endTag;

		Tag( int start, int end, String name, boolean endTag )
		{
			this.start = start;
			this.end = end;
			this.name = name;
			this.endTag = endTag;
		}

		/** The offset of the tag's name. */
		int nameOffset()
		{
			return start + ( endTag ? 2 : 1 );
		}
	}

	public GoToMatchingTagAction( ResourceBundle bundle, String prefix, ITextEditor editor )
	{
		super( bundle, prefix, editor );
	}

	@Override
	public void update()
	{
		setEnabled( getTextEditor() != null );
	}

	@Override
	public void run()
	{
		ITextEditor editor = getTextEditor();
		if( editor == null || editor.getDocumentProvider() == null )
			return;
		IDocument document = editor.getDocumentProvider().getDocument( editor.getEditorInput() );
		ISelection selection = editor.getSelectionProvider().getSelection();
		if( document == null || !( selection instanceof ITextSelection ) )
			return;

		List<Tag> tags = findTags( document.get() );
		int offset = ( (ITextSelection) selection ).getOffset();
		for( int i = 0; i < tags.size(); i++ )
		{
			Tag tag = tags.get( i );
			if( tag.start <= offset && offset <= tag.end )
			{
				Tag match = findMatch( tags, i );
				if( match != null )
					editor.selectAndReveal( match.nameOffset(), 0 );
				return;
			}
		}
	}

	/** The start and end tags of the text in document order; empty-element tags are left out. */
	private static List<Tag> findTags( String text )
	{
		List<Tag> tags = new ArrayList<Tag>();
		Matcher matcher = MARKUP.matcher( text );
		while( matcher.find() )
		{
			if( matcher.group( 2 ) != null && matcher.group( 3 ).isEmpty() )
				tags.add( new Tag( matcher.start(), matcher.end(), matcher.group( 2 ), !matcher.group( 1 ).isEmpty() ) );
		}
		return tags;
	}

	/** The tag that closes (or opens) the tag at the index, counting nested tags of the same name. */
	private static Tag findMatch( List<Tag> tags, int index )
	{
		Tag tag = tags.get( index );
		int step = tag.endTag ? -1 : 1;
		int depth = 0;
		for( int i = index + step; i >= 0 && i < tags.size(); i += step )
		{
			Tag other = tags.get( i );
			if( !other.name.equals( tag.name ) )
				continue;
			if( other.endTag == tag.endTag )
				depth++;
			else if( depth == 0 )
				return other;
			else
				depth--;
		}
		return null;
	}
}
