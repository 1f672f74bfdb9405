/*
 * Collects the layout resource ids used by the SDK's screens, in four groups: fragments, dialogs,
 * list items and custom views. Each group starts from the SDK's own R.layout defaults. Apps reach
 * a group through the getters and replace ids with its setters. Every setter in DialogsLayouts,
 * ListsItems and CustomViews also sets the used flag on the mapper returned by
 * CKey.getLayoutsMapper(), so the flag records that at least one default was replaced.
 * addLayoutIdForMessageDialog changes layouts without touching that flag.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.HashMap;

public final class LayoutMapper {
    private final FragmentsLayouts fragmentsLayouts;
    private final DialogsLayouts dialogsLayouts;
    private final ListsItems listItems;
    private final CustomViews customViews;
    /**
     * False from construction until a group setter or setUsed changes it; it goes back to false
     * only through setUsed(false).
     */
    private boolean used;

    /**
     * Package-private, so apps cannot build their own mapper; each group is created once here, and
     * the getters hand out the same instances every time.
     */
    LayoutMapper() {
        fragmentsLayouts = new FragmentsLayouts();
        dialogsLayouts = new DialogsLayouts();
        listItems = new ListsItems();
        customViews = new CustomViews();
        used = false;
    }

    void setUsed(boolean value) {
        used = value;
    }

    boolean isUsed() {
        return used;
    }

    @NonNull
    public FragmentsLayouts getFragments() {
        return fragmentsLayouts;
    }

    @NonNull
    public DialogsLayouts getDialogs() {
        return dialogsLayouts;
    }

    @NonNull
    public ListsItems getListItems() {
        return listItems;
    }

    @NonNull
    public CustomViews getCustomViews() {
        return customViews;
    }

    /**
     * Declares no members of its own; its constructor is package-private, so instances come only
     * from LayoutMapper.
     */
    public static final class FragmentsLayouts extends BaseFragmentsCustomLayouts {
        FragmentsLayouts() {}
    }

    public static final class DialogsLayouts {
        /**
         * Maps a string resource id to a layout resource id; a second entry for the same string id
         * replaces the first.
         */
        private final HashMap<Integer, Integer> messageLayoutIds;

        private int loaderDialogLayoutId;
        private int messageDialogLayoutId;
        private int securityWarningDialogLayoutId;

        DialogsLayouts() {
            loaderDialogLayoutId = R.layout.ckey_dialog_loader;
            messageDialogLayoutId = R.layout.ckey_dialog_message;
            securityWarningDialogLayoutId = R.layout.ckey_dialog_security_warning;
            messageLayoutIds = new HashMap<>();
        }

        /**
         * Unlike the setters below, this does not mark the mapper as used.
         */
        public void addLayoutIdForMessageDialog(@StringRes int stringId, @LayoutRes int layoutId) {
            messageLayoutIds.put(stringId, layoutId);
        }

        /**
         * Hands out the live map rather than a copy, so callers in the package see later additions
         * and can change entries.
         */
        HashMap<Integer, Integer> getMessageLayoutIds() {
            return messageLayoutIds;
        }

        @LayoutRes
        public int getLoaderDialogLayoutId() {
            return loaderDialogLayoutId;
        }

        public void setLoaderDialogLayoutId(@LayoutRes int value) {
            loaderDialogLayoutId = value;
            // The flag is set on the mapper from CKey.getLayoutsMapper(), because this static
            // nested group keeps no reference to the LayoutMapper that created it.
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getMessageDialogLayoutId() {
            return messageDialogLayoutId;
        }

        public void setMessageDialogLayoutId(@LayoutRes int value) {
            messageDialogLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getSecurityWarningDialogLayoutId() {
            return securityWarningDialogLayoutId;
        }

        public void setSecurityWarningDialogLayoutId(@LayoutRes int value) {
            securityWarningDialogLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }
    }

    public static final class ListsItems {
        private int documentItemLayoutId;
        private int operationInfoItemLayoutId;
        private int profileInfoItemLayoutId;
        private int documentPageItemLayoutId;

        /**
         * Defaults point at the SDK's bundled item layouts; each setter replaces one id and marks
         * the mapper from CKey.getLayoutsMapper() as used.
         */
        ListsItems() {
            documentItemLayoutId = R.layout.ckey_item_document;
            operationInfoItemLayoutId = R.layout.ckey_item_operation_info;
            profileInfoItemLayoutId = R.layout.ckey_item_profile_info;
            documentPageItemLayoutId = R.layout.ckey_item_document_page;
        }

        @LayoutRes
        public int getDocumentItemLayoutId() {
            return documentItemLayoutId;
        }

        public void setDocumentItemLayoutId(@LayoutRes int value) {
            documentItemLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getOperationInfoItemLayoutId() {
            return operationInfoItemLayoutId;
        }

        public void setOperationInfoItemLayoutId(@LayoutRes int value) {
            operationInfoItemLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getProfileInfoItemLayoutId() {
            return profileInfoItemLayoutId;
        }

        public void setProfileInfoItemLayoutId(@LayoutRes int value) {
            profileInfoItemLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getDocumentPageItemLayoutId() {
            return documentPageItemLayoutId;
        }

        public void setDocumentPageItemLayoutId(@LayoutRes int value) {
            documentPageItemLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }
    }

    public static final class CustomViews {
        private int keyboardLayoutId;
        private int pinLayoutId;
        private int menuDocumentViewOptionsLayoutId;

        /**
         * Starts from the SDK's keyboard, PIN and document-options menu layouts; each setter
         * overrides one of them and marks the mapper from CKey.getLayoutsMapper() as used.
         */
        CustomViews() {
            keyboardLayoutId = R.layout.ckey_layout_keyboard;
            pinLayoutId = R.layout.ckey_layout_pin;
            menuDocumentViewOptionsLayoutId = R.layout.ckey_menu_document_view_options;
        }

        @LayoutRes
        public int getKeyboardLayoutId() {
            return keyboardLayoutId;
        }

        public void setKeyboardLayoutId(@LayoutRes int value) {
            keyboardLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }
        @LayoutRes
        public int getPinLayoutId() {
            return pinLayoutId;
        }

        public void setPinLayoutId(@LayoutRes int value) {
            pinLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getMenuDocumentViewOptionsLayoutId() {
            return menuDocumentViewOptionsLayoutId;
        }

        public void setMenuDocumentViewOptionsLayoutId(@LayoutRes int value) {
            menuDocumentViewOptionsLayoutId = value;
            CKey.getLayoutsMapper().setUsed(true);
        }
    }
}
