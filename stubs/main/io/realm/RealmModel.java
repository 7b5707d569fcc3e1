// Stand-in for Realm's io.realm.RealmModel (Realm needs native libraries and its build plugin):
// the marker of classes the in-memory Realm stand-in stores.
package io.realm;

public interface RealmModel {
}
