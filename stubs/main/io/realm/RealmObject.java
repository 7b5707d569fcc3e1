// Stand-in for Realm's io.realm.RealmObject (Realm needs native libraries and its build plugin):
// the base class of stored models; fields are copied by the in-memory Realm stand-in.
package io.realm;

/**
 * Has no body, so none of Realm's RealmObject methods (isValid, deleteFromRealm, change listeners)
 * exist here.
 */
public abstract class RealmObject implements RealmModel {
}
