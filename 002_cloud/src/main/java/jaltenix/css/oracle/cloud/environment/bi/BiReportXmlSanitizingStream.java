package jaltenix.css.oracle.cloud.environment.bi;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Drops every "<?...?>" declaration from the report XML. Once the nested row set is unescaped, its
 * own XML declaration sits inside the report's data element, where a parser refuses it.
 */
public class BiReportXmlSanitizingStream extends InputStream {
    private final PushbackInputStream mIn;

    public BiReportXmlSanitizingStream(InputStream pInputStream) {
        // One byte of pushback is enough, since only the byte after '<' is ever unread.
        mIn = new PushbackInputStream(pInputStream, 1);
    }

    /**
     * InputStream's bulk reads go through this method, so they also skip declarations.
     */
    @Override
    public int read() throws IOException {
        int b = mIn.read();
        // A loop, because a declaration may be followed directly by another '<'.
        while (b == '<') {
            int next = mIn.read();
            if (next != '?') {
                if (next != -1) {
                    mIn.unread(next);
                }
                return b;
            }
            // skip up to and including the closing "?>"
            int previous = -1;
            // An unclosed declaration swallows the rest of the input, and the next read returns
            // -1.
            while ((next = mIn.read()) != -1 && !(previous == '?' && next == '>')) {
                previous = next;
            }
            b = mIn.read();
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
