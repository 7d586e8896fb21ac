/*
 * Declares an output for tag-based clipboard data: a header naming a class, tags that are opened
 * and closed, text data, attributes typed as string, double, int or boolean, and a flush, where
 * every method may throw IOException.
 */
package de.dorrevia.mtext.editor.model;

import java.io.IOException;

public interface ClipboardObjectWriter
{
	public void writeHeader(String className) throws IOException;
	public void openTag(String name) throws IOException;
	public void writeData(String data) throws IOException; 
	public void writeAttribute(String name, String value) throws IOException;
	public void writeAttribute(String name, double value) throws IOException;
	public void writeAttribute(String name, int value) throws IOException;
	public void writeAttribute(String name, boolean value) throws IOException;
	public void closeTag() throws IOException;
	public void flush() throws IOException;
} // ClipboardObjectWriter
