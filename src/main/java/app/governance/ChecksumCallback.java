package app.governance;

/**
 * The callback type that HttpService2.postAppChecksum takes; it is the ChecksumResultHandler that the
 * request answers.
 */
public interface ChecksumCallback extends ChecksumResultHandler {
}
