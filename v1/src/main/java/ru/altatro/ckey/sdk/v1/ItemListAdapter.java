/*
 * Base RecyclerView adapter holding a raw item list and the fragment, context and layout mapper
 * used for binding. Subclasses supply view creation and binding.
 */
package ru.altatro.ckey.sdk.v1;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

abstract class ItemListAdapter extends RecyclerView.Adapter {
    protected final LayoutMapper layoutMapper;
    List items;
    final BaseFragment fragment;
    final Context context;

    protected ItemListAdapter(Context context, List items, BaseFragment fragment) {
        this.layoutMapper = CKey.getLayoutsMapper();
        this.items = items;
        this.fragment = fragment;
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    protected void updateItems(List<Object> newItems) {
        Logger.debug("Adapter", "Updating items, new amount = " + newItems.size() + "; old amount = " + (items == null ? 0 : items.size()));
        // The list reference is swapped, not copied. notifyDataSetChanged rebinds every row
        // because no per-item difference is computed.
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * position must lie inside the current list, and only that row is redrawn.
     */
    protected void updateItem(int position, @NonNull Object item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
