/*
 * Picks which base URL GovernanceInitializer assigns, CERT or PROD.
 */
package com.draratia.governance.governance;

public enum Environment {
    CERT,
    PROD
}
