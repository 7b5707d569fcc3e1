/*
 * Holds one initialized SDK: its Configuration and a ConnectionManager built from that
 * configuration's application Context. The current instance lives in VariableColorModule's static
 * field and is read through instance().
 */
package com.welnemex;

import com.welnemex.bluetooth.ConnectionManager;

/** The initialized SDK: its configuration and its connection manager. */
public class Variable {
    private final Configuration configuration;
    private final ConnectionManager connectionManager;

    public Variable(Configuration configuration) {
        this.configuration = configuration;
        // Each SDK instance gets its own connection manager, so replacing the SDK also replaces
        // the manager.
        this.connectionManager = new ConnectionManager(configuration.getApplicationContext());
    }

    /** The SDK that VariableColorModule.init set up; null before that. */
    public static Variable instance() {
        return VariableColorModule.variable;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
