package ice.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes a chunked body. It never reads past the body's final line end, so the connection can
 * carry the next response.
 */
public class ChunkDecoderInputStream extends InputStream {

    private final byte[] buffer;
    private int position;
    private final int limit;
    private final InputStream in;
    private int chunkRemaining = 0;
    private boolean afterChunk = false;
    private boolean finished = false;

    /**
     * Creates the decoder.
     * @param buffers the first element holds bytes already read.
     * @param offset start of those bytes.
     * @param length number of those bytes.
     * @param in the stream the rest of the body comes from.
     */
    public ChunkDecoderInputStream(Vector buffers, int offset, int length, InputStream in) {
        this.buffer = (byte[]) buffers.elementAt(0);
        this.position = offset;
        this.limit = offset + length;
        this.in = in;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xff;
    }

    /**
     * Reads decoded bytes of at most one chunk.
     * @return the number of bytes read, or -1 once the last chunk and the trailer are read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (finished)
            return -1;
        if (len == 0)
            return 0;
        if (chunkRemaining == 0) {
            if (afterChunk)
                readLine(); // the line end after the chunk's data
            afterChunk = true;
            String sizeLine = readLine();
            int semicolon = sizeLine.indexOf(';');
            if (semicolon != -1)
                sizeLine = sizeLine.substring(0, semicolon);
            try {
                chunkRemaining = Integer.parseInt(sizeLine.trim(), 16);
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid chunk size: " + sizeLine);
            }
            if (chunkRemaining == 0) {
                while (readLine().length() > 0)
                    ; // trailer fields
                finished = true;
                return -1;
            }
        }
        int n;
        if (position < limit) {
            n = Math.min(Math.min(len, chunkRemaining), limit - position);
            System.arraycopy(buffer, position, b, off, n);
            position += n;
        } else {
            n = in.read(b, off, Math.min(len, chunkRemaining));
            if (n < 0)
                throw new EOFException("Chunked body ended early");
        }
        chunkRemaining -= n;
        return n;
    }

    private int readByte() throws IOException {
        return (position < limit) ? buffer[position++] & 0xff : in.read();
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = readByte()) != '\n') {
            if (c < 0)
                throw new EOFException("Chunked body ended early");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
