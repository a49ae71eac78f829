package app.governance;

/**
 * The callback type that HttpService2.getAppMaintenances takes; it is the Governance.MaintenanceListener
 * that the request answers.
 */
public interface MaintenanceCallback extends Governance.MaintenanceListener {
}
