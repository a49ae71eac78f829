package io.realm;

/**
 * Stand-in for Realm Java's RealmConfiguration (stubs/: the served Realm cannot run on a JVM): the
 * name of a Realm and the 64-byte key it is encrypted with.
 */
public class RealmConfiguration {

    final String name;
    final byte[] key;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.key = builder.key;
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] key;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Schema changes need no migration here: the stand-in keeps objects, not a schema. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The encryption key must be 64 bytes long.");
            }
            this.key = key.clone();
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
