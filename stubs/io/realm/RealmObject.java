// Stand-in for Realm's base class of stored objects (io.realm), see Realm.java.
package io.realm;

public abstract class RealmObject {
    /**
     * No transaction check; real Realm throws outside a write transaction.
     */
    public final void deleteFromRealm() {
        Realm.objects.remove(this);
    }
}
