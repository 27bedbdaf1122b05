/*
 * Starts an operating-system process from a command string and passes it to a consumer. Any
 * failure, including one thrown by the consumer, is rethrown unchecked with the command in the
 * message.
 */
package unnamed;

import java.util.function.Consumer;

public final class ProcessRunner {
    private ProcessRunner() {
        // Throws so the class cannot be created at all, not even through reflection.
        throw new UnsupportedOperationException(Triple.decodeString(""));
    }

    public static void execute(String command, Consumer<Process> consumer) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            consumer.accept(process);
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder.decodeString("") + command + Triple.decodeString(""), ex);
        }
    }
}
