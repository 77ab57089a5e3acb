package io.realm;

import android.widget.BaseAdapter;

/**
 * Stand-in for Realm's RealmBaseAdapter: a list adapter over an OrderedRealmCollection, managed or
 * not. The owner calls notifyDataSetChanged after the data changes.
 */
public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
    }

    @Override
    public int getCount() {
        // Realm's adapter also gives 0 when the data is no longer valid.
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
