package app.governance;

/**
 * The callback type that HttpService2.getAvailableUpdates takes; it is the Governance.UpdatesListener
 * that the request answers.
 */
public interface UpdateCallback extends Governance.UpdatesListener {
}
