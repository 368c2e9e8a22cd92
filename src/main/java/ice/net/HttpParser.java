package ice.net;

import java.net.ProtocolException;

/**
 * Parses status lines and header fields.
 */
public class HttpParser {

    /**
     * Parses a status line: "HTTP/x.y code[ reason]" with a three-digit code.
     * @param line the status line, without its line end.
     * @return a response holding the version, the code and the reason.
     * @exception ProtocolException when the line has another form.
     */
    public static HttpResponse parseStatusLine(String line) throws ProtocolException {
        if (line == null || !line.matches("HTTP/\\d+\\.\\d+ \\d{3}( .*)?"))
            throw new ProtocolException("Invalid status line: " + line);
        int space = line.indexOf(' ');
        String reason = (line.length() > space + 4) ? line.substring(space + 5).trim() : "";
        return new HttpResponse(line.substring(0, space),
                Integer.parseInt(line.substring(space + 1, space + 4)), reason);
    }

    /**
     * Parses one header field and appends it to a message. The text may carry line ends and
     * continuation lines starting with a space or a tab; these are joined with one space.
     * @param text the field as cut from the stream.
     * @param message the message the field is appended to.
     * @exception ProtocolException when the name is empty or holds white space.
     */
    public static void parseHeader(String text, HttpMessage message) throws ProtocolException {
        String[] lines = text.trim().split("\r?\n|\r");
        StringBuffer joined = new StringBuffer(lines[0].trim());
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().length() > 0)
                joined.append(' ').append(lines[i].trim());
        }
        String field = joined.toString();
        int colon = field.indexOf(':');
        String name = (colon > 0) ? field.substring(0, colon).trim() : "";
        if (name.length() == 0 || !name.matches("\\S+"))
            throw new ProtocolException("Invalid header: " + text);
        message.putHeader(name, field.substring(colon + 1).trim());
    }
}
