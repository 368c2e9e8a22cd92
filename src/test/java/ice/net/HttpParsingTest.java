/*
 * Unit tests, with no network, of the pieces the client reads replies with. HttpParser turns a
 * status line into an HttpResponse and adds header fields to it. HeaderMap keeps fields in
 * insertion order and matches names without regard to case. ChunkDecoderInputStream decodes a
 * chunked body that begins in an already-read buffer and continues on a live stream. Each test
 * feeds well-formed and malformed input, and checks both the parsed values and the
 * ProtocolException or IOException that bad input must raise.
 */
package ice.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import ice.util.net.HeaderMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The rules the response reading rests on: status lines, header fields, the header map, chunks. */
class HttpParsingTest {

    @Test
    void statusLineForms() throws Exception {
        HttpResponse r = HttpParser.parseStatusLine("HTTP/1.1 301 Moved Permanently");
        assertEquals("HTTP/1.1", r.getHttpVersion());
        assertEquals(301, r.getStatusCode());
        assertEquals("Moved Permanently", r.getReasonPhrase());
        // A status line with no reason phrase still parses: the phrase is empty, and getStatusLine
        // gives back the line exactly as read.
        r = HttpParser.parseStatusLine("HTTP/1.0 404");
        assertEquals(404, r.getStatusCode());
        assertEquals("", r.getReasonPhrase());
        assertEquals("HTTP/1.0 404", r.getStatusLine());
        // Rejected cases are a two-digit code, a four-digit code, a version without a minor
        // number, a protocol other than HTTP, and null; each must throw ProtocolException.
        for (String bad : new String[] {"HTTP/1.1 20 OK", "HTTP/1.1 2000 OK", "HTTP/1 200 OK", "ICY 200 OK", null})
            assertThrows(ProtocolException.class, () -> HttpParser.parseStatusLine(bad), bad);
    }

    @Test
    void headerFieldForms() throws Exception {
        HttpResponse r = new HttpResponse("HTTP/1.1", 200, "OK");
        HttpParser.parseHeader("Location: http://h:8080/a?b=c\r", r);
        // Continuation lines that start with a space or a tab join the previous value with single
        // spaces, so "one", " two" and "\tthree" become "one two three".
        HttpParser.parseHeader("X-Folded:  one\r\n two\r\n\tthree\r\n\r\n", r);
        // Spaces around the name are dropped, and an empty value is kept as "". This is field
        // index 2, because fields count from 0 in the order they were added.
        HttpParser.parseHeader(" Empty :\r\n\r\n", r);
        assertEquals("http://h:8080/a?b=c", r.getFieldValues("location")[0]);
        assertEquals("one two three", r.getFieldValues("X-Folded")[0]);
        assertEquals("Empty", r.getFieldName(2));
        assertEquals("", r.getFieldValue(2));
        // Each malformed line must throw and add nothing, so the count stays at the three good
        // fields.
        for (String bad : new String[] {"Bad Name: v", ": v", "no colon", "\r\n"})
            assertThrows(ProtocolException.class, () -> HttpParser.parseHeader(bad, r), bad);
        assertEquals(3, r.getHeaderCount());
    }

    @Test
    void headerMapIsOrderedAndCaseBlind() {
        HeaderMap map = new HeaderMap();
        map.putHeader("Set-Cookie", "a");
        map.putHeader("Content-length", "5");
        map.putHeader("set-cookie", "b");
        assertArrayEquals(new String[] {"a", "b"}, map.getFieldValues("SET-COOKIE"));
        assertTrue(map.containsFieldName("content-Length"));
        assertEquals(0, map.getFieldValues("X").length);

        HeaderMap copy = (HeaderMap) map.clone();
        // The true flag removes every field of that name, whatever its case, and appends the new
        // one at the end, so three entries become two.
        map.putHeader("SET-COOKIE", "c", true); // replaces both, appended at the end
        assertEquals(2, map.getSize());
        assertEquals("Content-length", map.getFieldName(0));
        assertEquals("c", map.getFieldValue(1));
        // An index out of range on either side gives null instead of throwing.
        assertNull(map.getFieldName(2));
        assertNull(map.getFieldValue(-1));
        // The clone taken before the replace still holds all three entries, so changing the
        // original leaves the copy untouched.
        assertEquals(3, copy.getSize());

        copy.removeHeaders("SET-cookie");
        assertEquals(1, copy.getSize());
    }

    /**
     * Puts two filler bytes in front of the text and passes offset 2 with the text's length, so
     * the decoder starts with that text already buffered and takes the rest from the stream.
     */
    private static ChunkDecoderInputStream decoder(String buffered, InputStream in) {
        Vector v = new Vector();
        v.addElement(("XX" + buffered).getBytes(ISO_8859_1));
        return new ChunkDecoderInputStream(v, 2, buffered.length(), in);
    }

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(ISO_8859_1));
    }

    @Test
    void chunkDecoderEdgeCases() throws Exception {
        // a chunk split between the buffer and the stream, an extension, hex in upper case, a trailer
        InputStream in = bytes("lo\r\nA\r\n0123456789\r\n0\r\nX-T: 1\r\n\r\nNEXT");
        // The 5-byte chunk starts in the buffer ("hel") and ends on the stream ("lo"). A 10-byte
        // chunk under hex A follows, then the zero chunk and a trailer field.
        ChunkDecoderInputStream d = decoder("5;ext=1\r\nhel", in);
        assertEquals("hello0123456789", new String(d.readAllBytes(), ISO_8859_1));
        assertEquals(-1, d.read(new byte[4], 0, 4));
        assertEquals(-1, d.read());
        // The decoder must stop right after the trailer's blank line and leave the 4 bytes of NEXT
        // unread.
        assertEquals(4, in.available()); // nothing read past the body's end

        in = bytes("0\r\n\r\nNEXT");
        assertEquals(-1, decoder("", in).read(new byte[4], 0, 4));
        assertEquals(4, in.available());

        // A size that is not hex, a chunk shorter than its declared size, and a body that ends
        // without the zero chunk must each raise IOException.
        for (String bad : new String[] {"zz\r\n", "5\r\nab", "2\r\nab\r\n"})
            assertThrows(IOException.class, () -> decoder(bad, bytes("")).readAllBytes(), bad);
    }
}
