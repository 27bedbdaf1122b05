/*
 * Reads an InputStream as UTF-8 text and returns its lines without line terminators. The class
 * cannot be instantiated.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LineReader {
    private LineReader() {
        throw new UnsupportedOperationException(ChatStringDecoder.decodeString(""));
    }

    public static List<String> readLines(final InputStream inputStream) {
        final List<String> lines = new ArrayList<>(10);
        // The try-with-resources closes the reader, and with it the given stream, on every path.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        catch (final Exception exception) {
            // Any exception during reading returns the lines read up to that point, so the caller
            // cannot tell a partial read from a complete one.
            return lines;
        }
        return lines;
    }
}
