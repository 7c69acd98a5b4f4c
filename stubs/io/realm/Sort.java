// Stand-in for Realm's sort order (io.realm), see Realm.java.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
