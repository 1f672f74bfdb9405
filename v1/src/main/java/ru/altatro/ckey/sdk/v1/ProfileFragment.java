/*
 * Builds a confirmation screen that lists sorted name/value rows and offers a confirm and a
 * decline button whose actions depend on the runtime type of viewModel. getRootView supplies the
 * layout, mapViews binds and checks the five views, and initializeViews fills a list of
 * ProfileInfoAdapter.ProfileItem rows and wires the buttons. For a CommonViewModel the rows come
 * from the user's profile JSON; for an AwaitingDeviceViewModel they come from the QR code's
 * printable data. setAppearance and the enter and exit animation overrides use the global CKey
 * appearance when one is set.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class ProfileFragment extends BaseFragment {

    /**
     * These views are bound in mapViews, which passes all five to checkMappingAllSdkViews, so the
     * later methods dereference them without their own null checks.
     */
    private Toolbar toolbar;
    private TextView profileTitle;
    private RecyclerView recyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // The layout id is looked up through layoutsMapper rather than fixed. attachToRoot is
        // false, so the container is used only for layout parameters.
        return inflater.inflate(
                layoutsMapper.getFragments().getProfileFragmentLayoutId(),
                container, false);
    }

    @Override
    protected Error mapViews() {
        // findViewById is generic, so a ClassCastException here means a view with one of these ids
        // exists but has an incompatible type. That case returns Error 41 before the null check
        // below runs.
        try {
            toolbar = rootView.findViewById(R.id.ckey_toolbar);
            profileTitle = rootView.findViewById(R.id.ckey_profile_title);
            recyclerView = rootView.findViewById(R.id.ckey_recycler_view_profile);
            confirmButton = rootView.findViewById(R.id.ckey_button_confirm_changes);
            declineButton = rootView.findViewById(R.id.ckey_button_decline_changes);
        } catch (ClassCastException e) {
            Logger.error("ProfileFragment", "Error custom mapping view", e);
            return new Error(41);
        }
        // When no cast failed, the result of checkMappingAllSdkViews alone decides whether mapping
        // succeeded.
        return checkMappingAllSdkViews(toolbar, profileTitle, recyclerView, confirmButton, declineButton);
    }

    @Override
    protected void initializeViews() {
        // The toolbar title is cleared; the screen's heading is shown in profileTitle instead.
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Only one of the two branches below fills this list. If viewModel is neither type, the
        // list stays empty and the adapter shows no rows.
        List<ProfileInfoAdapter.ProfileItem> profileItemList = new ArrayList<>();

        if (viewModel instanceof CommonViewModel) {
            profileTitle.setText(R.string.ckey_title_confirm_profile);
            try {
                // The profile string must be a JSON object holding two objects, "keys" (id to
                // display name) and "values" (id to value). If either one is absent, no rows are
                // added and no error is raised.
                JSONObject profile = new JSONObject(((ScannerViewModel) viewModel).user.profile);
                if (profile.has("keys") && profile.has("values")) {
                    JSONObject storedProfileKeys = profile.getJSONObject("keys");
                    JSONObject storedProfileValues = profile.getJSONObject("values");
                    Iterator<String> keys = storedProfileKeys.keys();
                    while (keys.hasNext())  {
                        String curKey = keys.next();
                        // Only ids present in both objects become rows. For example, keys
                        // {"a":"Name","b":"Phone"} with values {"a":"X"} gives one row with key
                        // "a", name "Name" and value "X", and "b" is skipped.
                        if (storedProfileValues.has(curKey)) {
                            profileItemList.add(new ProfileInfoAdapter.ProfileItem(
                                    curKey,
                                    storedProfileKeys.getString(curKey),
                                    storedProfileValues.getString(curKey)));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as malformed JSON or a non-string entry, appends one row with
                // an empty key and name and the raw profile string as its value. A failure partway
                // through the loop keeps the rows already added, so the raw row is shown alongside
                // them.
                Logger.error("ProfileFragment", "Failed to parse profile, showing raw data");
                profileItemList.add(new ProfileInfoAdapter.ProfileItem("", "",
                        ((ScannerViewModel)viewModel).user.profile));
            }
        } else if (viewModel instanceof AwaitingDeviceViewModel) {
            profileTitle.setText(R.string.ckey_title_confirm_awaiting_device);
            // Each entry of the printable data uses its key as both the sort key and the displayed
            // name.
            HashMap<String,String> printableData = ((AwaitingDeviceViewModel)viewModel).qrCode.getPrintableData();
            for (String key : printableData.keySet()) {
                profileItemList.add(new ProfileInfoAdapter.ProfileItem(key, key, printableData.get(key)));
            }
        }

        // ProfileItem.compareTo orders rows by key, which makes the display order independent of
        // JSON and HashMap iteration order. The fallback row, whose key is empty, sorts first.
        Collections.sort(profileItemList);
        recyclerView.setAdapter(new ProfileInfoAdapter(requireContext(), profileItemList, this));

        // The buttons are wired with the same type test as the rows above, so a view model of
        // neither type leaves both buttons without text or listeners.
        if (viewModel instanceof CommonViewModel) {
            confirmButton.setText(R.string.ckey_action_confirm_profile);
            confirmButton.setOnClickListener(
                    v -> ((CommonViewModel)viewModel).checkQrVerification());
            declineButton.setText(R.string.ckey_action_cancel);
            // Declining closes the scanner flow with Error 32.
            declineButton.setOnClickListener(
                    v -> ((ScannerViewModel)viewModel).closeWithError(new Error(32)));
        } else if (viewModel instanceof AwaitingDeviceViewModel) {
            confirmButton.setText(R.string.ckey_action_approve_awaiting_device);
            // Both buttons set the approval flag first and then call confirmDecision; they differ
            // only in the flag value, true here and false for decline.
            confirmButton.setOnClickListener(v -> {
                ((AwaitingDeviceViewModel)viewModel).setDeviceToBeApproved(true);
                ((AwaitingDeviceViewModel)viewModel).confirmDecision();
            });
            declineButton.setText(R.string.ckey_action_reject_awaiting_device);
            declineButton.setOnClickListener(v -> {
                ((AwaitingDeviceViewModel)viewModel).setDeviceToBeApproved(false);
                ((AwaitingDeviceViewModel)viewModel).confirmDecision();
            });
        }

    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // All five SDK views are forced back to visible, undoing any visibility change made on a
        // previous use.
        toolbar.setVisibility(View.VISIBLE);
        profileTitle.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        // Confirm gets the primary button style, decline the secondary style, and the title the h1
        // label style.
        appearance.applyToolbar(toolbar);
        appearance.applyButtonToTextView(confirmButton, appearance.buttons.primary);
        appearance.applyButtonToTextView(declineButton, appearance.buttons.secondary);
        appearance.applyLabel(profileTitle, appearance.labels.h1);
    }

    @Override
    protected int getEnterAnimation() {
        // Without a global appearance, the base fragment's default animation is used.
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.profileFragment.animationEnter;
        } else {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.profileFragment.animationExit;
        } else {
            return super.getExitAnimation();
        }
    }
}
