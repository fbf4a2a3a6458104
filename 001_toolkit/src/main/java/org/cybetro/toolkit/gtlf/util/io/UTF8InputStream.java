package org.cybetro.toolkit.gtlf.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This class is designed to automate detecting the encoding
 * of the xml file and reading. And If the encoding is UTF-8,
 * invalid lead bytes are replaced at the stream level to correct input.
 */
public class UTF8InputStream extends InputStream {
    /**
     * Always a BufferedInputStream, because detectEncoding needs mark and reset to peek at the
     * prolog and then rewind.
     */
    BufferedInputStream in = null;
    String encoding = null;

    /**
     * Encoding detection runs here. The first bytes of is are read and rewound before any read
     * call, and a byte order mark is consumed.
     */
    public UTF8InputStream(InputStream is) {
        if (is instanceof BufferedInputStream) {
            this.in = (BufferedInputStream)is;
        }
        else {
            this.in = new BufferedInputStream(is);
        }
        checkEncoding();
    }

    /**
     * An I/O error during detection leaves encoding null, and read then passes bytes through
     * unchanged.
     */
    private void checkEncoding() {
        try {
            encoding = detectEncoding(in);
        }
        catch (IOException e) {
            encoding = null;
        }
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public synchronized void reset() throws IOException {
        in.reset();
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    /**
     * Bytes are filtered only when the detected encoding is UTF-8, in any letter case. Every other
     * encoding returns the raw bytes.
     */
    public int read() throws IOException {
        if("UTF-8".equalsIgnoreCase(encoding)) {
            return readValidUTF8Byte(in);
        }
        else {
            return in.read();
        }
    }

    /**
     * Number of bytes still expected after the last lead byte. Those bytes are returned without
     * inspection.
     */
    int multiByteCounts = 0;

    /**
     * Read and filter invalid UTF-8 characters.
     * @param in the underlying stream
     * @return the next valid UTF-8 byte
     */
    private int readValidUTF8Byte(BufferedInputStream in) throws IOException {
        // distingtuish the introduction and subsequent byte
        int c = in.read();

        // the end of the stream is reached
        if( c == -1)
            return c;

        // the multi-byte sequence
        if(multiByteCounts > 0) {
           // Bytes that follow a lead byte pass unchanged, whatever their value.
           multiByteCounts--;
           return c;
        }

        // single-byte ASCII
        if( (c & 0x80) == 0)
            return c;

        // C0 to DF. 2 bytes
        if((c & 0x60) == 0x40) {
            // 0xC3 & 0x60 = 0x40, so 0xC3 opens a 2-byte sequence. A stray byte in 0x80..0xBF
            // gives 0x00 or 0x20 here and 0x00..0x30 under the 0x70 mask, so it matches no lead
            // test and is returned as a space.
            multiByteCounts = 1;
            return c;
        }

        // E0 to EF. 3 bytes
        if((c & 0x70) == 0x60) {
            multiByteCounts = 2;
            return c;
        }

        // F0 and above. 4 bytes
        if((c & 0x70) == 0x70) {
            multiByteCounts = 3;
            return c;
        }

        // Others are invalid characters. filtering as 0x20
        return 0x20;
    }

    /**
     * Peeks at up to 400 bytes inside a mark and picks an encoding from the first four. It then
     * rewinds and skips the byte order mark, so callers never see it.
     */
    private static String detectEncoding(InputStream stream)
            throws IOException {

        String encoding = null;
        int ignoreBytes = 0;
        if(!(stream instanceof BufferedInputStream)) {
            throw new IllegalArgumentException("InputSteam should be instance of BufferedInputStream");
        }
        // The mark limit equals the buffer size, so reset stays valid after all 400 bytes are
        // read.
        stream.mark(400);
        byte[] b4 = new byte[400];
        boolean fFindEncoding = false;
        int count = stream.read(b4, 0, 4);
        switch (b4[0]) {
            case 0x00: {
                if (b4[1] == 0x00) {
                    if (b4[2] == (byte) 0xFE && b4[3] == (byte) 0xFF) {
                        // UTF-32, big-endian
                        encoding = "UTF_32BE";
                        ignoreBytes = 4;
                    } else if (b4[2] == 0x00 && b4[3] == 0x3C) {
                        // UTF-32, big-endian
                        encoding = "UTF_32BE";
                        fFindEncoding = true;
                    }
                } else if (b4[1] == 0x3C) {
                    if (b4[2] == 0x00 && b4[3] == 0x3F) {
                        encoding = "UnicodeBigUnmarked";
                        fFindEncoding = true;
                    }
                }
                break;
            }
            case (byte) 0xEF: {
                if ((b4[1] == (byte) 0xBB) && (b4[2] == (byte) 0xBF)) {
                    encoding = "UTF-8";
                    ignoreBytes = 3;
                }
                break;
            }
            case (byte) 0xFF: {
                if ((b4[1] == (byte) 0xFE) && (b4[2] == (byte) 0x00) && (b4[3] == (byte) 0x00)) {
                    // UTF-32, little-endian
                    ignoreBytes = 4;
                    encoding = "UTF_32LE";
                } else if ((b4[1] == (byte) 0xFE) ) {
                    // UTF-16, little-endian
                    ignoreBytes = 2;
                    encoding = "UnicodeLittleUnmarked";
                }
                break;
            }
            case (byte) 0xFE: {
                if ((b4[1] == (byte) 0xFF)) {
                    // UTF-16, big-endian
                    encoding = "UnicodeBigUnmarked";
                    ignoreBytes = 2;
                }
                break;
            }
            case 0x3C: {
                // A prolog start without a byte order mark: the encoding declaration read below
                // decides the final value.
                fFindEncoding = true;
                if (b4[1] == 0x00 && b4[2] == 0x00 && b4[3] == 0x00) {
                    // UTF-32, little-endian
                    encoding = "UTF_32LE";
                } else if (b4[1] == 0x00 && b4[2] == 0x3F && b4[3] == 0x00) {
                    // UTF-16, little-endian
                    encoding = "UnicodeLittleUnmarked";
                } else {
                    // "<?xm", or a tag or comment with no declaration before it.
                    encoding = "UTF-8";
                }
                break;
            }
            case 0x4C: {
                // Comparisons rely on sign extension: (byte)0xA7 widened to int equals 0xffffffa7.
                if (b4[1] == 0x6f && b4[2] == 0xffffffa7 && b4[3] == 0xffffff94) {
                    encoding = "CP037";
                }
                break;
            }
        } // switch

        // Reached only when the first four bytes begin the XML prolog. The rest of the buffer is
        // decoded in the guessed encoding and searched for an encoding declaration.
        if (fFindEncoding) {
            // Read the rest of the buffered prolog to look for the
            // encoding declaration.
            count = stream.read(b4, 4, b4.length-4);
            Charset cs = Charset.forName(encoding);
            String xmlStr = new String(b4,4,count,cs.name());
            int pos = xmlStr.indexOf("encoding");
            // With no declaration the result is UTF-8, even when the prolog was sniffed as UTF-16
            // or UTF-32.
            if (pos == -1) {
                encoding = "UTF-8";
            } else {
                char quote = (char) 0;
                // Whichever quote comes first after "encoding" opens the value.
                int first = xmlStr.indexOf((int)'\'',pos);
                int dquote = xmlStr.indexOf((int)'"',pos);
                if (first == -1 || (dquote != -1 && dquote < first)) {
                    first = dquote;
                    quote = '"';
                } else {
                    quote = '\'';
                }
                int second = xmlStr.indexOf(quote, first+1);
                if (first != -1 && second != -1) {
                    encoding = xmlStr.substring(first+1, second);
                } else {
                    encoding = "UTF-8";
                }
            }
        } // fFindEncoding
        // Reset the inputStream to ignore bytes.
        stream.reset();
        // After reset the byte order mark is consumed: 3 bytes for UTF-8, 2 for UTF-16 and 4 for
        // UTF-32.
        while (ignoreBytes-- > 0)
            stream.read();

        return encoding;
    }   // detectEncoding(InputStream): String

}
