// Stand-in for Realm's RecyclerView adapter (io.realm), see Realm.java: with autoUpdate its rows
// follow the live results.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    /**
     * Every change redraws all rows, unlike Realm's adapter, which reports only the changed
     * ranges.
     */
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();
    private OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        this.data = data;
        listen(data, true);
    }

    /** Follows the new collection instead of the old one, and redraws every row. */
    public void updateData(OrderedRealmCollection<T> data) {
        listen(this.data, false);
        this.data = data;
        listen(data, true);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void listen(OrderedRealmCollection<T> data, boolean on) {
        if (!autoUpdate || !(data instanceof RealmResults)) return;
        if (on) ((RealmResults<T>) data).addChangeListener(listener);
        else ((RealmResults<T>) data).removeChangeListener(listener);
    }

    @Override
    public int getItemCount() {
        // Null data throws here; Realm's adapter returns zero.
        return data.size();
    }

    public T getItem(int index) {
        return data.get(index);
    }
}
