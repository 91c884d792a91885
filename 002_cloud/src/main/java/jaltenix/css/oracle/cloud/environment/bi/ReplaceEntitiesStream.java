package jaltenix.css.oracle.cloud.environment.bi;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Undoes one level of XML escaping in a byte stream, so the row XML that the BI report nests as
 * escaped text becomes markup again. One pass: "&amp;lt;" becomes "&lt;", not "<".
 */
public class ReplaceEntitiesStream extends InputStream {
    private static final Map<String, Integer> ENTITIES = Map.of("lt", (int) '<', "gt", (int) '>', "amp", (int) '&', "quot", (int) '"', "apos", (int) '\'');
    /**
     * The longest names, "quot" and "apos", have 4 bytes; the buffer and pushback take one more
     * for the ';'.
     */
    private static final int MAX_NAME_LENGTH = 4;

    private final PushbackInputStream mIn;

    public ReplaceEntitiesStream(InputStream pInputStream) {
        mIn = new PushbackInputStream(pInputStream, MAX_NAME_LENGTH + 1);
    }

    @Override
    public int read() throws IOException {
        int b = mIn.read();
        if (b != '&') {
            return b;
        }
        byte[] name = new byte[MAX_NAME_LENGTH + 1];
        int length = 0;
        int next;
        // At most 5 bytes are read. "&nbsp;" fills all 5, is not in the map, and is pushed back
        // unchanged.
        while (length < name.length && (next = mIn.read()) != -1) {
            name[length++] = (byte) next;
            if (next == ';') {
                // A match needs the ';', so "&lt" is left as it is. Numeric references such as
                // "&#60;" are never replaced.
                Integer replacement = ENTITIES.get(new String(name, 0, length - 1, StandardCharsets.US_ASCII));
                if (replacement != null) {
                    return replacement;
                }
                break;
            }
        }
        // The replaced byte is not rescanned, while these pushed-back bytes are read again as
        // ordinary input.
        mIn.unread(name, 0, length);
        return b;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
