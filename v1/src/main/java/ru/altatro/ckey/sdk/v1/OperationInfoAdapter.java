/*
 * RecyclerView adapter that lists an operation's captions as title/value rows, using the item list
 * and layout mapper from ItemListAdapter. The view holder looks up its two text views once, when
 * it is created. Binding fills those views and, unless custom layouts are in use, styles them from
 * the global Appearance.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class OperationInfoAdapter extends ItemListAdapter {
    OperationInfoAdapter(Context context, List items, OperationFragment fragment) {
        super(context, items, fragment);
    }

    @Override
    public OperationInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false);
        return new OperationInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        OperationInfoViewHolder holder = (OperationInfoViewHolder) viewHolder;
        // A row whose holder failed view mapping is left unbound and only logged.
        if (!holder.initialized) {
            Logger.error("OperationInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        // Every item must be an Operation.Caption; any other type throws ClassCastException at
        // this cast.
        Operation.Caption caption = (Operation.Caption) items.get(position);

        holder.infoTitle.setVisibility(View.VISIBLE);
        holder.infoValue.setVisibility(View.VISIBLE);

        holder.infoTitle.setText(caption.getTitle());
        holder.infoValue.setText(caption.getValue());

        Appearance appearance = CKey.getAppearance();
        // Styling is skipped when the layout mapper reports custom layouts, so those layouts keep
        // their own look.
        if (appearance != null && !layoutMapper.isUsed()) {
            appearance.applyLabel(holder.infoTitle, appearance.labels.key);
            appearance.applyLabel(holder.infoValue, appearance.labels.value);
        }
    }

    /**
     * Shared with the bottom-sheet adapter in OperationInfoFragment.
     */
    protected static final class OperationInfoViewHolder extends BaseViewHolder {
        public AppCompatTextView infoTitle;
        public AppCompatTextView infoValue;

        OperationInfoViewHolder(View view) {
            super(view);
            try {
                infoTitle = view.findViewById(R.id.ckey_label_operation_info_title);
                infoValue = view.findViewById(R.id.ckey_label_operation_info_value);
            } catch (ClassCastException e) {
                Logger.error("OperationInfoAdapter", "Error custom mapping view", e);
                initialized = false;
            }

            // initialized ends up true only when the base check finds both text views.
            initialized = isMappingAllSdkViews(infoTitle, infoValue);
        }
    }
}
