// Stand-in for Realm's io.realm.RealmConfiguration (Realm needs native libraries and its build
// plugin). Its path (directory + name) names one store of the in-memory Realm stand-in.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File directory;
    private final String name;

    private RealmConfiguration(File directory, String name) {
        this.directory = directory;
        this.name = name;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    public static class Builder {
        /**
         * Defaults to the working directory, while Realm's builder defaults to the app's files
         * directory.
         */
        private File directory = new File(".");
        private String name = "default.realm";

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, name);
        }
    }
}
