// Stand-in for Realm's io.realm.RealmQuery (Realm needs native libraries and its build plugin):
// filters the objects of one class in the in-memory Realm stand-in by field equality.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    private final List<E> candidates;

    RealmQuery(List<E> candidates) {
        this.candidates = candidates;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        List<E> matches = new ArrayList<>();
        for (E object : candidates) {
            if (Objects.equals(Realm.read(object, field), value)) matches.add(object);
        }
        // Builds a new query over the matches, while Realm's equalTo narrows the same query and
        // returns it.
        return new RealmQuery<>(matches);
    }

    /** The first match (the stored, live object), or null. */
    public E findFirst() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
