package org.cybetro.toolkit.gtlf.util.xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Reader;

import org.cybetro.toolkit.gtlf.util.io.UTF8InputStream;
import org.xml.sax.InputSource;

/**
 * An InputSource that adds the feature of having an input filter on the
 * input stream.<br>
 * Byte streams are wrapped in a UTF8InputStream.
 */
public class FilterableInputSource extends InputSource {
    /**
     * Shadows the superclass field. getByteStream returns this wrapped stream, not the stream that
     * was passed in.
     */
    protected InputStream byteStream = null;

    /**
     * Create a new input source with a byte stream.
     *
     * @param byteStream The raw byte stream containing the document.
     */
    public FilterableInputSource (InputStream byteStream)
    {
        // Goes through the overriding setter, so the stream is wrapped here.
        setByteStream(byteStream);
    }

    /**
     * Create a new input source with a character stream.
     *
     * @param characterStream The raw character stream containing the document.
     */
    public FilterableInputSource (Reader characterStream)
    {
        setCharacterStream(characterStream);
    }

    /**
     * Set the byte stream for this input source.
     *
     * @param byteStream the raw byte stream containing the document.
     */
    public void setByteStream (InputStream byteStream)
    {
        // A null stream leaves any earlier value in place instead of clearing it. Wrapping detects
        // the encoding at once, reading and rewinding the first bytes.
        if(byteStream != null)
            this.byteStream = new UTF8InputStream(
                new BufferedInputStream(byteStream));
    }

    /**
     * Get the byte stream for this input source.
     *
     * @return The byte stream, or null if none was supplied.
     */
    public InputStream getByteStream ()
    {
        return byteStream;
    }
}
