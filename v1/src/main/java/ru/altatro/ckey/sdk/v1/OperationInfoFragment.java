/*
 * Bottom sheet that lists an operation's caption items as title/value rows. The view is inflated
 * from the layout mapper. onViewCreated then finds the recycler and the optional title, attaches
 * an inner adapter over the same item list and applies Appearance styling unless custom layouts
 * are in use. An empty list, a missing recycler or a wrongly typed view each lead to
 * dismissSafely.
 */
package ru.altatro.ckey.sdk.v1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public final class OperationInfoFragment extends BottomSheetDialogFragment {
    /**
     * The list is held by reference, as passed to the constructor. The no-argument constructor
     * supplies an empty list, which makes the sheet close itself in onCreateView.
     */
    private final List<Operation.Caption> items;
    private final LayoutMapper layoutMapper = CKey.getLayoutsMapper();

    public OperationInfoFragment() {
        this.items = new ArrayList<>();
    }

    public OperationInfoFragment(List<Operation.Caption> items) {
        this.items = items;
    }

    /**
     * dismiss can throw, for example IllegalStateException after the fragment's state has been
     * saved. The exception is caught here and logged.
     */
    private void dismissSafely() {
        try {
            this.dismiss();
        } catch (Exception e) {
            Logger.error("OperationInfoFragment", "Failed to dismiss dialog", e);
        }

    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.items.isEmpty()) {
            Logger.info("OperationInfoFragment", "No caption items available, quitting");
            this.dismissSafely();
        }

        return inflater.inflate(this.layoutMapper.getFragments().getOperationInfoFragmentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView operationRecyclerView;
        TextView title;
        try {
            operationRecyclerView = view.findViewById(R.id.ckey_recycler_view_operation_info);
            title = view.findViewById(R.id.ckey_sliderTitle);
        } catch (ClassCastException e) {
            Logger.error("OperationInfoFragment", "Error custom mapping view", e);
            this.dismissSafely();
            return;
        }

        // Without a recycler there is nothing to show, so the sheet closes. The title is optional
        // and is filled only when present.
        if (operationRecyclerView == null) {
            this.dismissSafely();
        } else {
            operationRecyclerView.setVisibility(View.VISIBLE);
            operationRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            operationRecyclerView.setHasFixedSize(true);
            operationRecyclerView.setAdapter(new BottomSheetOperationInfoAdapter());
            if (title != null) {
                title.setText(R.string.ckey_title_about_operation);
                title.setVisibility(View.VISIBLE);
            }

            Appearance appearance = CKey.getAppearance();
            if (appearance != null && !this.layoutMapper.isUsed()) {
                if (title != null) {
                    appearance.applyLabel(title, appearance.labels.sliderTitle);
                }

                // The sheet's root view receives the slide-up view styling.
                appearance.applyView(view, appearance.views.slideUpView);
            }

        }
    }

    /**
     * Adapter bound directly to the fragment's items, reusing the view holder from
     * OperationInfoAdapter and the same item layout.
     */
    protected class BottomSheetOperationInfoAdapter extends RecyclerView.Adapter<OperationInfoAdapter.OperationInfoViewHolder> {
        protected BottomSheetOperationInfoAdapter() {
        }

        @Override
        @NonNull
        public OperationInfoAdapter.OperationInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OperationInfoAdapter.OperationInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(OperationInfoFragment.this.layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OperationInfoAdapter.OperationInfoViewHolder holder, int position) {
            // A holder whose mapping failed is logged and its row is left empty.
            if (!holder.initialized) {
                Logger.error("OperationInfoFragment", "Error custom mapping view: view not found");
            } else {
                Operation.Caption item = OperationInfoFragment.this.items.get(position);
                holder.infoTitle.setText(item.getTitle());
                holder.infoValue.setText(item.getValue());
                Appearance appearance = CKey.getAppearance();
                if (appearance != null && !OperationInfoFragment.this.layoutMapper.isUsed()) {
                    appearance.applyLabel(holder.infoTitle, appearance.labels.key);
                    appearance.applyLabel(holder.infoValue, appearance.labels.value);
                }

            }
        }

        /**
         * The count follows the shared list, so an empty list shows no rows.
         */
        public int getItemCount() {
            return OperationInfoFragment.this.items.size();
        }
    }
}
