/*
 * Shows the screen used while waiting for and reading an NFC card, built on BaseFragment's
 * lifecycle hooks. It inflates the configured layout, maps its views, sets up the toolbar and
 * applies styling from the global Appearance. The toolbar and progress bar are required. The label
 * and icon may be absent from a custom layout, so every use of them is null-checked. Callers
 * switch between the waiting look and the reading look through setReadState.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

public final class NfcReaderFragment extends BaseFragment
{
private Toolbar toolbar;
private AppCompatImageView icon;
private TextView label;
private ProgressBar progressBar;
protected View getRootView(LayoutInflater inflater, ViewGroup container)
{
return inflater.inflate(this.layoutsMapper.getFragments().getNfcReaderLayoutId(), container, false);
}
/**
 * Returns error 41 when a view found by one of these ids has an unexpected type. Otherwise the
 * base check decides whether the two required views, the toolbar and the progress bar, were found.
 */
protected ru.altatro.ckey.sdk.v1.utils.Error mapViews()
{
try
{
this.toolbar = this.rootView.findViewById(R.id.ckey_toolbar);
this.icon = this.rootView.findViewById(R.id.ckey_icon_nfc);
this.label = this.rootView.findViewById(R.id.ckey_label_nfc);
this.progressBar = this.rootView.findViewById(R.id.ckey_loader_progress_bar);
}
catch (ClassCastException e)
{
Logger.error("NfcReaderFragment","Error custom mapping view", e);
return new ru.altatro.ckey.sdk.v1.utils.Error(41);
}
return super.checkMappingAllSdkViews(this.toolbar, this.progressBar);
}
protected void initializeViews()
{
this.toolbar.setTitle("");
this.toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
// The back arrow hands off to the host activity's back handling, so it acts like the system back
// button.
this.toolbar.setNavigationOnClickListener((v) -> {
this.getHostActivity().onBackPressed();
});
// Hide the soft keyboard once the toolbar has been laid out
this.toolbar.post(() -> {
try
{
// getView() returns null if the fragment lost its view before this posted runnable ran. The
// resulting NullPointerException is caught and only logged, as is the IllegalStateException from
// requireActivity.
View rootView = this.getView().getRootView();
if (rootView != null)
{
InputMethodManager imm = (InputMethodManager)this.requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
}
}
catch (IllegalStateException | NullPointerException e)
{
Logger.error("NfcReaderFragment","Soft keyboard not hide",  e);
}
});
}
protected void resetSdkViewsToDefaultParams()
{
// Restores the base look: toolbar shown, spinner hidden.
this.toolbar.setVisibility(View.VISIBLE);
this.progressBar.setVisibility(View.GONE);
}
protected void setAppearance(@NonNull Appearance appearance)
{
appearance.applyToolbar(this.toolbar);
if (this.label != null)
{
appearance.applyLabel(this.label, appearance.labels.h2);
}
appearance.applyProgressBar(this.progressBar, appearance.views.progressBar);
if (this.icon != null)
{
appearance.applyImage(this.icon, appearance.images.nfcConnect);
}
}
protected int getEnterAnimation()
{
// Without a global Appearance the base class's animation is used; the exit animation below follows
// the same rule.
return CKey.getAppearance() != null ? CKey.getAppearance().animations.slideInFragment.animationEnter : super.getEnterAnimation();
}
protected int getExitAnimation()
{
return CKey.getAppearance() != null ? CKey.getAppearance().animations.slideInFragment.animationExit : super.getExitAnimation();
}
/**
 * true shows the spinner, keeps the screen on and switches the label and icon to their reading
 * variants. false hides the spinner and restores the scan instruction and the connect icon.
 * Appearance styling is re-applied only when an Appearance is set.
 */
public void setReadState(boolean isRead)
{
if (isRead)
{
this.progressBar.setVisibility(View.VISIBLE);
this.progressBar.setKeepScreenOn(true);
if (this.label != null)
{
this.label.setText(R.string.ckey_label_read_nfc);
}
if (CKey.getAppearance() != null)
{
Appearance appearance = CKey.getAppearance();
appearance.applyProgressBar(this.progressBar, appearance.views.progressBar);
if (this.icon != null)
{
appearance.applyImage(this.icon, appearance.images.nfcRead);
}
}
}
else
{
this.progressBar.setVisibility(View.GONE);
if (this.label != null)
{
this.label.setText(R.string.ckey_label_scan_instruction);
}
if (CKey.getAppearance() != null)
{
Appearance appearance = CKey.getAppearance();
if (this.icon != null)
{
appearance.applyImage(this.icon, appearance.images.nfcConnect);
}
}
}
}




}
