// Stand-in for Realm's io.realm.annotations.PrimaryKey (Realm needs native libraries and its build
// plugin, which a JVM build cannot run). The in-memory Realm stand-in keys copyToRealmOrUpdate by it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
