// Stand-in for the Realm database (io.realm): its native library and bytecode enhancer do not run
// on the JVM. A small in-memory object store, shared by every instance, that lives as long as the
// process (Realm.init starts it empty): write transactions, copy, delete, queries by field name and
// live results that are run again after each commit. A closed instance can no longer be used.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {
    static final List<RealmObject> objects = new ArrayList<>();
    private static final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        objects.clear();
        liveResults.clear();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        // every instance shares the one in-memory store
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public boolean isEmpty() {
        checkOpen();
        return objects.isEmpty();
    }

    public void beginTransaction() {
        checkOpen();
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    /** Runs every live query again and tells its listeners. */
    public void commitTransaction() {
        for (WeakReference<RealmResults<?>> ref : new ArrayList<>(liveResults)) {
            RealmResults<?> results = ref.get();
            if (results == null) liveResults.remove(ref);
            else results.refresh();
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // Needs no transaction and keeps the object itself; real Realm throws outside a write
        // transaction and returns a managed copy.
        objects.add(object);
        return object;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Runs the transaction, then delivers the outcome on this thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Handler handler = new Handler(Looper.myLooper());
        beginTransaction();
        try {
            // Runs at once on the calling thread; real Realm runs it on a background thread.
            transaction.execute(this);
        } catch (RuntimeException error) {
            // Changes made before the failure stay; real Realm cancels the transaction, undoing
            // them.
            if (onError != null) handler.post(() -> onError.onError(error));
            return;
        }
        commitTransaction();
        if (onSuccess != null) handler.post(onSuccess::onSuccess);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    static void track(RealmResults<?> results) {
        liveResults.add(new WeakReference<>(results));
    }
}
