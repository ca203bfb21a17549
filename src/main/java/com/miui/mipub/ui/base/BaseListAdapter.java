/*
 * An adapter over an in-memory list. setData swaps the list and notifies. getView reuses a
 * recycled row when one is given and creates a row only otherwise, then binds the row for the
 * current item.
 */
package com.miui.mipub.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over a list of items: a row is made once by createItemView and bound by
 * bindItemView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    private ArrayList<T> data = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        mContext = context;
    }

    public abstract View createItemView(Context context, T item, ViewGroup parent);

    public abstract void bindItemView(View view, int position, T item);

    public void setData(ArrayList<T> items) {
        // A null list becomes an empty one, so getCount and getItem never see null.
        data = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        // A recycled view is bound as it is, so bindItemView has to set every field it uses,
        // whatever item the row last held.
        View view = convertView != null ? convertView : createItemView(mContext, item, parent);
        bindItemView(view, position, item);
        return view;
    }
}
