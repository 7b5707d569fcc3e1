/*
 * Builds the Realm configuration for the SDK's calibration records, in a "realm" folder under the
 * app's files dir, with a fixed file name.
 */
package com.welnemex;

import io.realm.RealmConfiguration;

import java.io.File;

/** The Realm the SDK keeps its calibration records in: one per app, in the app's files dir. */
public class RealmManager {
    private static final String NAME = "variable-sdk.realm";

    public static RealmConfiguration getRealmConfiguration() {
        // Reads the initialized SDK's Context; before init, Variable.instance() is null and this
        // throws NullPointerException.
        File dir = new File(Variable.instance().getConfiguration().getApplicationContext().getFilesDir(), "realm");
        return new RealmConfiguration.Builder().directory(dir).name(NAME).build();
    }
}
