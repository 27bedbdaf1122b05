package unnamed;

// Every string literal in this plug-in is "" handed to a decoder. This decoder is not part of the
// sources: it hands its argument back unchanged, so the hidden strings stay hidden ("").
public final class StringDecoder {
    private StringDecoder() {
    }

    /**
     * Both methods return their argument exactly as given, null included.
     */
    public static String decode(String input) {
        return input;
    }

    public static String decodeString(String input) {
        return input;
    }
}
