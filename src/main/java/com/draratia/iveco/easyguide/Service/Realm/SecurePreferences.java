package com.draratia.iveco.easyguide.Service.Realm;

/**
 * Encrypted preferences of the Realm settings; RealmSettings keeps a field of this type and the
 * Realm key lives in KeyStoreEncryptionManager, so it has no members of its own.
 */
class SecurePreferences {
}
