/*
 * A single no-argument hook, stored by GovernanceInitializer as Governance.updateFallback.
 */
package com.draratia.governance.governance;

public interface GovernanceCallback {
    void execute();
}
