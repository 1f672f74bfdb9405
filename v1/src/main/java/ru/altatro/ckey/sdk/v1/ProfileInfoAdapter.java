/*
 * RecyclerView adapter that shows each ProfileItem as a pair of text views, one for the name and
 * one for the value. Rows compare by key, so callers can sort the list before passing it in. The
 * view holder looks up its two views and records in initialized whether both were found;
 * onBindViewHolder skips holders that failed this lookup. Label styles from the global appearance
 * are applied only when an appearance exists and layoutMapper.isUsed() is false.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class ProfileInfoAdapter extends ItemListAdapter {

    /**
     * key is used only for ordering; name and value are the texts shown.
     */
    protected static final class ProfileItem implements Comparable<ProfileItem> {
        final String key, name, value;

        ProfileItem(String key, String name, String value) {
            this.key = key;
            this.name = name;
            this.value = value;
        }

        @Override
        public int compareTo(@NonNull ProfileItem o) {
            // This is String.compareTo, so it compares UTF-16 code units: "B" sorts before "a",
            // and the empty key sorts before every other key.
            return key.compareTo(o.key);
        }
    }

    protected static final class ProfileInfoViewHolder extends BaseViewHolder {
        public ProfileInfoViewHolder(View view) {
            super(view);

            try {
                itemName = view.findViewById(R.id.ckey_profile_item_name);
                itemValue = view.findViewById(R.id.ckey_profile_item_value);
            } catch (ClassCastException e) {
                Logger.error("ProfileInfoAdapter", "Error custom mapping view", e);
                initialized = false;
            }

            // initialized is true only when isMappingAllSdkViews accepts both views. This result
            // replaces the value set in the catch block.
            initialized = isMappingAllSdkViews(itemName, itemValue);
        }

        public TextView itemName;
        public TextView itemValue;
    }

    /**
     * The list is raw, but onBindViewHolder casts each element to ProfileItem, so every item must
     * be one.
     */
    ProfileInfoAdapter(Context context, List items, ProfileFragment fragment) {
        super(context, items, fragment);
    }

    @NonNull
    @Override
    public ProfileInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutMapper.getListItems().getProfileInfoItemLayoutId(), parent, false);
        return new ProfileInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ProfileInfoViewHolder holder = (ProfileInfoViewHolder) viewHolder;
        // A holder whose views were not found is left unbound and only logged, so the row shows
        // whatever the inflated layout contains.
        if (!holder.initialized) {
            Logger.error("ProfileInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        ProfileItem item = (ProfileItem) items.get(position);

        // Both texts are made visible again because holders are recycled between positions.
        holder.itemName.setVisibility(View.VISIBLE);
        holder.itemValue.setVisibility(View.VISIBLE);

        holder.itemName.setText(item.name);
        holder.itemValue.setText(item.value);

        Appearance appearance = CKey.getAppearance();
        if (appearance != null && !layoutMapper.isUsed()) {
            appearance.applyLabel(holder.itemName, appearance.labels.key);
            appearance.applyLabel(holder.itemValue, appearance.labels.value);
        }
    }
}
