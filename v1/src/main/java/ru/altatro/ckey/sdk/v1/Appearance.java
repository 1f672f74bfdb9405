/*
 * Holds the visual settings that the SDK's dialogs and screens are styled from, and applies them
 * to Android views. There are six setting groups: images, views, buttons, labels, base toolbar and
 * bar settings, and animations. Each group is a plain object that its factory fills with resource
 * ids, and create wires them together with the cached screen density. The apply methods read the
 * groups' public fields at call time, so a change made to a field before a view is styled shows up
 * on that view. Every apply method skips ids that are not above zero, resolves the rest through
 * the Context, and logs a warning instead of throwing. Button and rounded view backgrounds are
 * built by the nested Drawables helper as ripple drawables; when no pressed colour is given,
 * darken derives one.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * Класс {@link Appearance} позволяет настроить внешний вид отображаемых
 * {@link android.app.Dialog Диалоговых окон}.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Appearance {


    // Pairs a drawable id with a tint colour id. applyImage treats either id as unset when it is
    // not above zero. An unset tint clears any colour filter already on the view rather than
    // leaving it in place.
    public static class ImageAppearance {

        /**
         * Идентификатор ресурса, содержащего изображение.
         */
        public @DrawableRes
        int icon;

        /**
         * Идентификатор ресурса, содержащего цвет.
         */
        public @ColorRes
        int iconTint;

        /**
         * Leaves both ids at 0, which applyImage handles like -1: the icon is not replaced and the
         * colour filter is cleared.
         */
        protected ImageAppearance() {
        }

        protected ImageAppearance(@DrawableRes int icon, @ColorRes int iconTint) {
            this.icon = icon;
            this.iconTint = iconTint;
        }
    }

    /**
     * Класс {@link Images} содержит параметры изображений, которые
     * можно настроить, а именно:
     * <ul>
     * <li>цвет и изображение.</li>
     * </ul>
     */
    public static class Images {

        /**
         * Instances normally come from makeDefaultImages, which fills every slot. A bare instance
         * leaves all fields null, so its getters would return null until the slots are assigned.
         */
        protected Images() {
        }

        @NonNull
        protected static Images makeDefaultImages() {
            // Every default tint is -1, so applyImage shows each icon in its own colours and
            // removes any colour filter left on the view.
            Images images = new Images();
            images.passedInputImage =
                    new ImageAppearance(R.drawable.ckey_icon_password_success, -1);

            images.keyboardRemove =
                    new ImageAppearance(R.drawable.ckey_icon_reset, -1);

            images.keyboardFingerprint =
                    new ImageAppearance(R.drawable.ckey_icon_fingerprint, -1);

            images.operationInfoIcon =
                    new ImageAppearance(R.drawable.ckey_icon_question, -1);

            images.downloadOriginalDocument =
                    new ImageAppearance(R.drawable.ckey_icon_download_document, -1);

            images.dotsForOperations =
                    new ImageAppearance(R.drawable.ckey_icon_menu, -1);

            images.scannerBackButton =
                    new ImageAppearance(R.drawable.ckey_icon_back_scanner, -1);

            images.scannerFlashOnButton =
                    new ImageAppearance(R.drawable.ckey_icon_enable_flash, -1);

            images.scannerFlashOffButton =
                    new ImageAppearance(R.drawable.ckey_icon_disable_flash, -1);

            images.scannerPickQrButton =
                    new ImageAppearance(R.drawable.ckey_icon_insert_photo, -1);

            images.switchCameraButton =
                    new ImageAppearance(R.drawable.ckey_icon_switch_camera, -1);

            images.keysSourcePhone =
                    new ImageAppearance(R.drawable.ckey_icon_phone, -1);

            images.keysSourceNfc =
                    new ImageAppearance(R.drawable.ckey_icon_nfc, -1);

            images.nfcConnect =
                    new ImageAppearance(R.drawable.ckey_icon_connect_nfc, -1);

            images.nfcRead =
                    new ImageAppearance(R.drawable.ckey_icon_using_nfc, -1);

            return images;
        }

        /**
         * Returns the shared instance rather than a copy, so editing its public icon or iconTint
         * changes every later applyImage call made with it.
         */
        public @NonNull
        ImageAppearance getPassedInputImage() {
            return passedInputImage;
        }

        public @NonNull
        ImageAppearance getKeyboardRemove() {
            return keyboardRemove;
        }

        public @NonNull
        ImageAppearance getKeyboardFingerprint() {
            return keyboardFingerprint;
        }

        public @NonNull
        ImageAppearance getOperationInfoIcon() {
            return operationInfoIcon;
        }

        public @NonNull
        ImageAppearance getDownloadOriginalDocument() {
            return downloadOriginalDocument;
        }

        public @NonNull
        ImageAppearance getDotsForOperations() {
            return dotsForOperations;
        }

        public @NonNull
        ImageAppearance getScannerBackButton() {
            return scannerBackButton;
        }

        public @NonNull
        ImageAppearance getScannerFlashOnButton() {
            return scannerFlashOnButton;
        }

        public @NonNull
        ImageAppearance getScannerFlashOffButton() {
            return scannerFlashOffButton;
        }

        public @NonNull
        ImageAppearance getScannerPickQrButton() {
            return scannerPickQrButton;
        }

        public @NonNull
        ImageAppearance getSwitchCameraButton() {
            return switchCameraButton;
        }

        public @NonNull
        ImageAppearance getKeysSourcePhone() {
            return keysSourcePhone;
        }

        public @NonNull
        ImageAppearance getKeysSourceNfc() {
            return keysSourceNfc;
        }

        public @NonNull
        ImageAppearance getNfcConnect() {
            return nfcConnect;
        }

        public @NonNull
        ImageAppearance getNfcRead() {
            return nfcRead;
        }

        /**
         * Protected and not final, so package code or subclasses can replace a whole slot, while
         * outside callers change only the public fields inside each slot.
         */
        protected ImageAppearance passedInputImage;
        protected ImageAppearance keyboardRemove;
        protected ImageAppearance keyboardFingerprint;
        protected ImageAppearance operationInfoIcon;
        protected ImageAppearance downloadOriginalDocument;
        protected ImageAppearance dotsForOperations;
        protected ImageAppearance scannerBackButton;
        protected ImageAppearance scannerFlashOnButton;
        protected ImageAppearance scannerFlashOffButton;
        protected ImageAppearance scannerPickQrButton;
        protected ImageAppearance switchCameraButton;
        protected ImageAppearance keysSourcePhone;
        protected ImageAppearance keysSourceNfc;
        protected ImageAppearance nfcConnect;
        protected ImageAppearance nfcRead;
    }


    // Text style read by applyLabel. The colour and size ids are applied only when above zero. A
    // null fontWeight is replaced in place by Regular on first use. allCaps is written to the view
    // on every call.
    public static class LabelAppearance {

        /**
         * Идентификатор ресурса, содержащего цвет текста.
         */
        public @ColorRes
        int color;

        /**
         * Идентификатор ресурса, содержащего размер текста.
         */
        public @DimenRes
        int size;

        /**
         * Толщина шрифта.
         */
        public FontWeight fontWeight;

        /**
         * Путь к файлу шрифта.
         */
        public String font;

        /**
         * Перевод текста в верхний регистр.
         */
        public boolean allCaps;

        /**
         * Stores the values without checks. The dots button default passes -1 for the colour and
         * null for the weight, and applyLabel copes with both.
         */
        protected LabelAppearance(int color,
                                  int size,
                                  FontWeight fontWeight,
                                  String font,
                                  boolean allCaps) {
            this.color = color;
            this.size = size;
            this.fontWeight = fontWeight;
            this.font = font;
            this.allCaps = allCaps;
        }

        /**
         * With no font file, Medium selects the sans-serif-medium family and Bold applies
         * Typeface.BOLD to the default face. With a font file, Medium and Bold both become
         * Typeface.BOLD on that file's typeface.
         */
        public enum FontWeight {
            Regular,
            Medium,
            Bold
        }
    }

    /**
     * Класс {@link Labels} содержит тексты в данном интерфейсе, к которым
     * относятся заголовки, подзаголовки, описания, текст на кнопках и т.п.
     * <p>
     * Каждая ячейка текста (метка) имеет следующие настраиваемые параметры:
     * <ul>
     * <li>цвет;</li>
     * <li>размер;</li>
     * <li>толщина шрифта;</li>
     * <li>перевод текста в верхний регистр.</li>
     * </ul>
     */
    public static class Labels {

        /**
         * Instances normally come from makeDefaultLabels. A bare instance leaves every label slot
         * null.
         */
        protected Labels() {
        }

        /**
         * Every default label leaves font null, so applyLabel uses the system typefaces. allCaps
         * is false for all labels built here, while five of the button labels in
         * makeDefaultButtons turn it on.
         */
        static Labels makeDefaultLabels() {
            Labels labels = new Labels();
            labels.h1 = new LabelAppearance(
                    android.R.color.black,
                    R.dimen.ckey_text_caption,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.h2 = new LabelAppearance(
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false);

            labels.subtitle = new LabelAppearance(
                    R.color.ckey_color_grey_6,
                    R.dimen.ckey_text_small,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.key = new LabelAppearance(
                    R.color.ckey_color_grey_5,
                    R.dimen.ckey_text_small,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.value = new LabelAppearance(
                    android.R.color.black,
                    R.dimen.ckey_text_upper_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false);

            labels.modalTitle = new LabelAppearance(
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_text_caption,
                    LabelAppearance.FontWeight.Bold,
                    null,
                    false);

            labels.modalDescription = new LabelAppearance(
                    R.color.ckey_color_grey_3,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.error = new LabelAppearance(
                    R.color.ckey_color_red,
                    R.dimen.ckey_text_small,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.editText = new LabelAppearance(
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_text_caption,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.scannerError = new LabelAppearance(
                    R.color.ckey_color_white,
                    R.dimen.ckey_text_upper_medium,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false);

            labels.sliderTitle = new LabelAppearance(
                    R.color.ckey_color_grey_4,
                    R.dimen.ckey_text_upper_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false);

            return labels;
        }

        /**
         * Returns the live label object, so edits to its public fields reach every later
         * applyLabel call made with it.
         */
        public @NonNull
        LabelAppearance getH1() {
            return h1;
        }

        public @NonNull
        LabelAppearance getH2() {
            return h2;
        }

        public @NonNull
        LabelAppearance getSliderTitle() {
            return sliderTitle;
        }

        public @NonNull
        LabelAppearance getSubtitle() {
            return subtitle;
        }

        public @NonNull
        LabelAppearance getKey() {
            return key;
        }

        public @NonNull
        LabelAppearance getValue() {
            return value;
        }

        public @NonNull
        LabelAppearance getModalTitle() {
            return modalTitle;
        }

        public @NonNull
        LabelAppearance getModalDescription() {
            return modalDescription;
        }

        public @NonNull
        LabelAppearance getError() {
            return error;
        }

        public @NonNull
        LabelAppearance getEditText() {
            return editText;
        }

        public @NonNull
        LabelAppearance getScannerError() {
            return scannerError;
        }

        /**
         * Mutable slots; sliderTitle is filled by the factory like the others and has its own
         * getter.
         */
        protected LabelAppearance h1;
        protected LabelAppearance h2;
        protected LabelAppearance subtitle;
        protected LabelAppearance key;
        protected LabelAppearance value;
        protected LabelAppearance modalTitle;
        protected LabelAppearance modalDescription;
        protected LabelAppearance error;
        protected LabelAppearance editText;
        protected LabelAppearance scannerError;
        protected LabelAppearance sliderTitle;
    }


    // Background colour id and corner radius id used by applyView. applyProgressBar reads only the
    // colour, using it as the spinner tint, and ignores the radius.
    public static class ViewAppearance {

        /**
         * Stores the ids unchecked. A cornerRadius of -1 is the only value applyView treats as "no
         * radius"; any other value is looked up as a dimension.
         */
        protected ViewAppearance(@ColorRes int backgroundColor,
                                 @DimenRes int cornerRadius) {
            this.backgroundColor = backgroundColor;
            this.cornerRadius = cornerRadius;
        }

        /**
         * Идентификатор ресурса, содержащего цвет фона.
         */
        public @ColorRes
        int backgroundColor;

        /**
         * Идентификатор ресурса, содержащего угол закругления
         * корнера элемента.
         * <p>
         * Если значение "-1", то
         * радиус угла не используется.
         */
        public @DimenRes
        int cornerRadius;
    }

    /**
     * Класс {@link Views} содержит декорации для View, а именно:
     * <ul>
     * <li>цвета;</li>
     * <li>закругления.</li>
     * </ul>
     */
    public static class Views {

        /**
         * Instances normally come from makeDefaultViews; a bare instance has null slots.
         */
        protected Views() {
        }

        /**
         * Only modal and documentPreview carry a radius id. applyView gives those two a rounded
         * ripple background, and paints every other slot here, all with -1, as a flat colour.
         */
        static Views makeDefaultViews() {
            Views views = new Views();
            views.main = new ViewAppearance(
                    R.color.ckey_color_white,
                    -1
            );

            views.camera = new ViewAppearance(
                    android.R.color.black,
                    -1
            );

            views.modal = new ViewAppearance(
                    R.color.ckey_color_white,
                    R.dimen.ckey_radius_small
            );

            views.documentPreview = new ViewAppearance(
                    R.color.ckey_color_grey_8,
                    R.dimen.ckey_radius_upper_medium
            );

            views.slideUpView = new ViewAppearance(
                    R.color.ckey_color_white,
                    -1
            );

            views.progressBar = new ViewAppearance(
                    R.color.ckey_color_grey_3,
                    -1
            );

            views.editText = new ViewAppearance(
                    R.color.ckey_color_grey_3,
                    -1
            );

            views.loader = new ViewAppearance(
                    R.color.ckey_colorDialogTransparent,
                    -1
            );

            views.dialogs = new ViewAppearance(
                    R.color.ckey_colorDialogTransparent,
                    -1
            );

            views.pdfPage = new ViewAppearance(
                    R.color.ckey_colorBackground,
                    -1
            );

            views.pdfPageSeparator = new ViewAppearance(
                    R.color.ckey_color_grey_7,
                    -1
            );

            return views;
        }

        /**
         * Returns the live object, so a changed backgroundColor or cornerRadius applies to every
         * later applyView call made with this slot.
         */
        public @NonNull
        ViewAppearance getMain() {
            return main;
        }

        public @NonNull
        ViewAppearance getModal() {
            return modal;
        }

        public @NonNull
        ViewAppearance getCamera() {
            return camera;
        }

        public @NonNull
        ViewAppearance getDocumentPreview() {
            return documentPreview;
        }

        public @NonNull
        ViewAppearance getSlideUpView() {
            return slideUpView;
        }

        public @NonNull
        ViewAppearance getProgressBar() {
            return progressBar;
        }

        public @NonNull
        ViewAppearance getEditText() {
            return editText;
        }

        public @NonNull
        ViewAppearance getLoader() {
            return loader;
        }

        public @NonNull
        ViewAppearance getDialogs() {
            return dialogs;
        }

        public @NonNull
        ViewAppearance getPdfPage() {
            return pdfPage;
        }

        public @NonNull
        ViewAppearance getPdfPageSeparator() {
            return pdfPageSeparator;
        }

        /**
         * Slots stay replaceable by package code; each holds a colour id and a radius id.
         */
        protected ViewAppearance main;
        protected ViewAppearance camera;
        protected ViewAppearance modal;
        protected ViewAppearance documentPreview;
        protected ViewAppearance slideUpView;
        protected ViewAppearance progressBar;
        protected ViewAppearance editText;
        protected ViewAppearance loader;
        protected ViewAppearance dialogs;
        protected ViewAppearance pdfPage;
        protected ViewAppearance pdfPageSeparator;
    }

    // Background colours, radius and optional shape for a clickable view, plus the style for its
    // text. A backgroundColorPressed not above zero makes the button methods darken the normal
    // colour to 80% for the pressed state. A non-null shape replaces the rounded rectangle in
    // createShape, so the radius has no effect for that button.
    public static class ButtonAppearance {
        /**
         * Stores the values as given. The label is kept final, but its own fields, like all the
         * public fields here, stay mutable.
         */
        protected ButtonAppearance(@NonNull LabelAppearance appearance,
                                   @ColorRes int backgroundColor,
                                   @ColorRes int backgroundColorPressed,
                                   int cornerRadius,
                                   @Nullable Shape shape) {
            this.label = appearance;
            this.backgroundColor = backgroundColor;
            this.backgroundColorPressed = backgroundColorPressed;
            this.cornerRadius = cornerRadius;
            this.shape = shape;
        }

        /**
         * Also serves applyButtonToImageView, which uses this label's colour as the icon tint.
         */
        public @NonNull
        LabelAppearance getAppearance() {
            return label;
        }

        /**Метка, надпись содержащаяся в элементе*/
        protected final LabelAppearance label;
        /**Идентификатор ресурса, содержащий цвет фона*/
        public @ColorRes int backgroundColor;
        /**Идентификатор ресурса, который добавлен к фону при OnClick событии*/
        public @ColorRes int backgroundColorPressed;
        /**Идентификатор ресурса, содержащий угол закругления
         * корнера элемента.<p>Если значение "-1", то радиус угла не используется.*/
        public @DimenRes int cornerRadius;
        /**Форма элемента*/
        public Shape shape;
    }

    /**
     * Класс {@link Buttons} содержит декорации для {@link View.OnClickListener
     * кликабельных View}, а именно:
     * <ul>
     * <li>цвета фона соответственно обычном и нажатом состоянии;</li>
     * <li>закругления углов.</li>
     * </ul>
     */
    public static class Buttons {

        /**
         * Instances normally come from makeDefaultButtons; a bare instance leaves every slot null.
         */
        protected Buttons() {
        }

        /**
         * The defaults use -1 to mean "not set" for colours and radius, matching the
         * greater-than-zero checks in the apply methods.
         */
        @NonNull
        protected static Buttons makeDefaultButtons() {
            Buttons buttons = new Buttons();
            buttons.primary = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_white,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Bold,
                    null,
                    true
            ),
                    R.color.ckey_colorButtonNormal,
                    R.color.ckey_colorButtonPressed,
                    R.dimen.ckey_radius_medium,
                    null
            );

            buttons.secondary = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_green_1,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Bold,
                    null,
                    true
            ),
                    R.color.ckey_color_white,
                    R.color.ckey_color_grey_4,
                    R.dimen.ckey_radius_medium,
                    null
            );

            buttons.modalPrimary = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_3,
                    R.dimen.ckey_text_upper_medium,
                    LabelAppearance.FontWeight.Bold,
                    null,
                    true
            ),
                    R.color.ckey_color_white,
                    R.color.ckey_color_grey_4,
                    R.dimen.ckey_radius_extra_extra_small,
                    null
            );

            buttons.modalSecondary = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_3,
                    R.dimen.ckey_text_upper_medium,
                    LabelAppearance.FontWeight.Bold,
                    null,
                    true
            ),
                    R.color.ckey_color_white,
                    R.color.ckey_color_grey_4,
                    R.dimen.ckey_radius_extra_extra_small,
                    null
            );

            buttons.modal = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    true
            ),
                    R.color.ckey_color_white,
                    R.color.ckey_color_grey_4,
                    -1,
                    null
            );

            // applyDots reads this entry in its own way. backgroundColor becomes the icon tint
            // rather than a background, and label.size sets the icon's width and height. The label
            // colour of -1 and null weight are never applied there.
            buttons.dots = new ButtonAppearance(new LabelAppearance(
                    -1,
                    R.dimen.ckey_text_small,
                    null,
                    null,
                    false
            ),
                    R.color.ckey_color_grey_6,
                    R.color.ckey_color_green_2,
                    -1,
                    null
            );

            // No pressed colour and an OvalShape, so keys are drawn as circles. If the background
            // resolves to opaque white (255,255,255), darken at 0.8 gives a pressed colour of
            // (204,204,204). The -1 radius is ignored because the oval replaces the rectangle.
            buttons.keyboard = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_colorKeyboard,
                    R.dimen.ckey_keyboard_item_size,
                    LabelAppearance.FontWeight.Regular,
                    null,
                    false
            ),
                    R.color.ckey_color_white,
                    -1,
                    -1,
                    new OvalShape()
            );

            // Normal and pressed colours are the same resource, so the ripple shows no visible
            // colour change; selectedDocuments, forgotPIN and useStandartKeyboard are set up the
            // same way.
            buttons.documentSnippet = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_colorButtonMoreDetails,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false
            ),
                    R.color.ckey_color_grey_7,
                    R.color.ckey_color_grey_7,
                    R.dimen.ckey_radius_medium,
                    null
            );

            buttons.checkBoxes = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false
            ),
                    R.color.ckey_color_grey_3,
                    R.color.ckey_color_grey_2,
                    R.dimen.ckey_radius_medium,
                    null
            );

            buttons.selectedDocuments = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_4,
                    R.dimen.ckey_text_small,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false
            ),
                    R.color.ckey_color_grey_8,
                    R.color.ckey_color_grey_8,
                    R.dimen.ckey_radius_medium,
                    null
            );

            // Both colours point at the transparent resource, so only the label is visible.
            // Pressing shows nothing, because the ripple colour is that same resource.
            buttons.forgotPIN = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_3,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false
                    ),
                    R.color.ckey_color_transparent,
                    R.color.ckey_color_transparent,
                    R.dimen.ckey_radius_medium,
                    null
            );

            buttons.useStandartKeyboard = new ButtonAppearance(new LabelAppearance(
                    R.color.ckey_color_grey_3,
                    R.dimen.ckey_text_medium,
                    LabelAppearance.FontWeight.Medium,
                    null,
                    false
                    ),
                    R.color.ckey_color_transparent,
                    R.color.ckey_color_transparent,
                    R.dimen.ckey_radius_medium,
                    null
            );

            return buttons;
        }

        /**
         * Returns the live object, so edits to its fields affect every later button apply call
         * made with this slot.
         */
        public @NonNull
        ButtonAppearance getPrimary() {
            return primary;
        }

        public @NonNull
        ButtonAppearance getSecondary() {
            return secondary;
        }

        public @NonNull
        ButtonAppearance getModalPrimary() {
            return modalPrimary;
        }

        public @NonNull
        ButtonAppearance getModalSecondary() {
            return modalSecondary;
        }

        public @NonNull
        ButtonAppearance getModal() {
            return modal;
        }

        public @NonNull
        ButtonAppearance getDots() {
            return dots;
        }

        public @NonNull
        ButtonAppearance getKeyboard() {
            return keyboard;
        }

        public @NonNull
        ButtonAppearance getDocumentSnippet() {
            return documentSnippet;
        }

        public @NonNull
        ButtonAppearance getCheckBoxes() {
            return checkBoxes;
        }

        public @NonNull
        ButtonAppearance getSelectedDocuments() {
            return selectedDocuments;
        }

        public @NonNull
        ButtonAppearance getForgotPIN() {
            return forgotPIN;
        }

        public @NonNull
        ButtonAppearance getUseStandartKeyboard() {
            return useStandartKeyboard;
        }

        /**
         * Appearance of buttons
         */
        protected ButtonAppearance primary;
        protected ButtonAppearance secondary;
        protected ButtonAppearance modalPrimary;
        protected ButtonAppearance modalSecondary;
        protected ButtonAppearance modal;
        protected ButtonAppearance dots;
        protected ButtonAppearance keyboard;
        protected ButtonAppearance documentSnippet;
        protected ButtonAppearance checkBoxes;
        protected ButtonAppearance selectedDocuments;
        protected ButtonAppearance forgotPIN;
        protected ButtonAppearance useStandartKeyboard;
    }


    // Colours for the toolbar. applyToolbar uses toolbarTintColor as the background of the toolbar
    // and of each direct TextView child, and uses tintColor as the colour filter on each direct
    // ImageView child.
    public static class ToolbarAppearance {

        protected ToolbarAppearance(LabelAppearance title,
                                    int toolbarTintColor,
                                    int tintColor) {
            this.title = title;
            this.toolbarTintColor = toolbarTintColor;
            this.tintColor = tintColor;
        }

        /**
         * Returns the title style that applyToolbar applies to every direct TextView child of the
         * toolbar.
         */
        public @NonNull
        LabelAppearance getTitle() {
            return title;
        }

        protected final LabelAppearance title;
        /**
         * Идентификатор ресурса, содержащего цвет фона.
         */
        public @ColorRes
        int toolbarTintColor;

        /**
         * Идентификатор ресурса, содержащего цвет элементов
         * панели инструментов.
         */
        public @ColorRes
        int tintColor;
    }

    /**
     * Класс {@link BaseAppearance} содержит декорации для основных
     * составных элементов интерфейса $(product_name), а именно:
     * <ul>
     * <li>цвета панели инструментов.</li>
     * <li>цвета заднего фона, статус бара и панели навигации.</li>
     * </ul>
     */
    public static class BaseAppearance {

        /**
         * The bar settings start from fixed values, whatever toolbar is passed in: white status
         * bars with the light-status flag on, navigation bar colour ids of 0 (never a valid
         * resource id), and the light-navigation flags off.
         */
        protected BaseAppearance(ToolbarAppearance toolbar) {
            this.toolbar = toolbar;

            statusBarColor = R.color.ckey_color_white;
            statusBarColorForDialogs = R.color.ckey_color_white;

            navigationBarColor = 0;
            navigationBarColorForDialogs = 0;

            isLightStatusBar = true;
            isLightStatusBarForDialogs = true;

            isLightNavigationBar = false;
            isLightNavigationBarForDialogs = false;
        }

        /**
         * Title in bold caption size; toolbarTintColor is the white resource, and tintColor
         * (grey_3) colours the toolbar's icons.
         */
        static BaseAppearance makeDefault() {
            return new BaseAppearance(new ToolbarAppearance(
                    new LabelAppearance(
                            R.color.ckey_color_grey_2,
                            R.dimen.ckey_text_caption,
                            LabelAppearance.FontWeight.Bold,
                            null,
                            false),
                    R.color.ckey_color_white,
                    R.color.ckey_color_grey_3)
            );
        }

        /**
         * Returns the toolbar settings; applyToolbar reads the same object directly from the
         * field.
         */
        public @NonNull
        ToolbarAppearance getMain() {
            return toolbar;
        }

        /**
         * Appearance of the base properties of the library
         */
        protected final ToolbarAppearance toolbar;

        /**
         * Идентификатор ресурса, содержащего цвет панели статуса.
         */
        public @ColorRes
        int statusBarColor;

        /**
         * Идентификатор ресурса, содержащего цвет панели навигации.
         */
        public @ColorRes
        int navigationBarColor;

        /**
         * Идентификатор ресурса, содержащего цвет панели статуса диалогов.
         */
        public @ColorRes
        int statusBarColorForDialogs;

        /**
         * Идентификатор ресурса, содержащего цвет панели навигации диалогов.
         */
        public @ColorRes
        int navigationBarColorForDialogs;

        /**
         * Boolean содержащий признак светлой панели статуса.
         */
        public boolean isLightStatusBar;

        /**
         * Boolean содержащий признак светлой панели навигации.
         */
        public boolean isLightNavigationBar;

        /**
         * Boolean содержащий признак светлой панели статуса диалогов.
         */
        public boolean isLightStatusBarForDialogs;

        /**
         * Boolean содержащий признак светлой панели навигации диалогов.
         */
        public boolean isLightNavigationBarForDialogs;
    }


    // Two animation ids with no checks. The code that plays them, not this class, decides how 0 or
    // -1 is treated.
    public static class AnimationAppearanceView {
        protected AnimationAppearanceView(@AnimRes int animationEnter,
                                          @AnimRes int animationExit) {
            this.animationEnter = animationEnter;
            this.animationExit = animationExit;
        }

        /**
         * Идентификатор ресурса, содержащего анимацию для View при
         * появлении.
         */
        public @AnimRes
        int animationEnter;

        /**
         * Идентификатор ресурса, содержащего анимацию для View при
         * уходе.
         */
        public @AnimRes
        int animationExit;
    }

    // Adds a window animation style id on top of the view animations; the defaults set it only for
    // loader and dialogs.
    public static class AnimationAppearance extends AnimationAppearanceView {

        protected AnimationAppearance(@AnimRes int animationEnter,
                                      @AnimRes int animationExit,
                                      @StyleRes int windowAnimations) {
            super(animationEnter, animationExit);
            this.windowAnimations = windowAnimations;
        }

        /**
         * Идентификатор ресурса, содержащего анимацию для диалоговых окон.
         */
        public @StyleRes
        int windowAnimations;
    }

    /**
     * Класс {@link Animations} содержит настраиваемые анимации элементов
     * интерфейса $(product_name), а именно:
     * <ul>
     * <li>анимации появления и ухода фрагментов и диалогов.</li>
     * </ul>
     */
    public static class Animations {

        /**
         * Private, so makeDefaultAnimations is the only way to obtain an instance, and only code
         * inside Appearance can subclass it.
         */
        private Animations() {
        }

        /**
         * Two patterns appear. loader and dialogs carry only a window style, with -1 for both view
         * animations. Fragment entries carry view animations and -1 for the style, with 0 where an
         * entry has no exit animation or, for createPinFragment, no animation at all.
         */
        protected static Animations makeDefaultAnimations() {
            Animations animations = new Animations();
            animations.loader =
                    new AnimationAppearance(
                            -1,
                            -1,
                            R.style.ckey_LoaderAnimations
                    );

            animations.dialogs =
                    new AnimationAppearance(
                            -1,
                            -1,
                            R.style.ckey_DialogAnimations
                    );

            animations.pinFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_bottom,
                            R.anim.slide_out_to_bottom,
                            -1
                    );

            animations.createPinFragment =
                    new AnimationAppearance(
                            0,
                            0,
                            -1
                    );

            animations.awaitingDeviceFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            0,
                            -1
                    );

            animations.documentFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            R.anim.slide_out_to_right,
                            -1
                    );

            animations.operationFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            0,
                            -1
                    );

            animations.profileFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            0,
                            -1
                    );

            animations.scannerFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            0,
                            -1
                    );

            // The PIN title pair moves in opposite directions: completing the first input slides
            // toward the left, and going back to it slides toward the right.
            animations.titleEnteringPinCompleteFirstInput =
                    new AnimationAppearanceView(
                            R.anim.slide_out_to_left,
                            R.anim.slide_in_from_right
                    );

            animations.titleEnteringPinBackToFirstInput =
                    new AnimationAppearanceView(
                            R.anim.slide_out_to_right,
                            R.anim.slide_in_from_left
                    );

            animations.pinNotMatchError =
                    new AnimationAppearanceView(
                            R.anim.shake,
                            0
                    );

            animations.slideInFragment =
                    new AnimationAppearance(
                            R.anim.slide_in_from_right,
                            0,
                            -1
                    );

            return animations;
        }

        public AnimationAppearance getLoader() {
            return loader;
        }

        public AnimationAppearance getDialogs() {
            return dialogs;
        }

        public AnimationAppearance getPinFragment() {
            return pinFragment;
        }

        public AnimationAppearance getCreatePinFragment() {
            return createPinFragment;
        }

        public AnimationAppearance getAwaitingDeviceFragment() {
            return awaitingDeviceFragment;
        }

        public AnimationAppearance getDocumentFragment() {
            return documentFragment;
        }

        public AnimationAppearance getOperationFragment() {
            return operationFragment;
        }

        public AnimationAppearance getProfileFragment() {
            return profileFragment;
        }

        public AnimationAppearance getScannerFragment() {
            return scannerFragment;
        }

        public AnimationAppearanceView getTitleEnteringPinCompleteFirstInput() {
            return titleEnteringPinCompleteFirstInput;
        }

        public AnimationAppearanceView getTitleEnteringPinBackToFirstInput() {
            return titleEnteringPinBackToFirstInput;
        }

        public AnimationAppearanceView getPinNotMatchError() {
            return pinNotMatchError;
        }

        /**
         * Appearance of the library animations
         */
        protected AnimationAppearance loader;
        protected AnimationAppearance dialogs;
        protected AnimationAppearance pinFragment;
        protected AnimationAppearance createPinFragment;
        protected AnimationAppearance awaitingDeviceFragment;
        protected AnimationAppearance documentFragment;
        protected AnimationAppearance operationFragment;
        protected AnimationAppearance profileFragment;
        protected AnimationAppearance scannerFragment;
        protected AnimationAppearanceView titleEnteringPinCompleteFirstInput;
        protected AnimationAppearanceView titleEnteringPinBackToFirstInput;
        protected AnimationAppearance slideInFragment;

        /**
         * View-level animation for the PIN mismatch: a shake with exit 0.
         */
        protected AnimationAppearanceView pinNotMatchError;
    }

    // Stores the six groups as given, without null checks, and caches the display density. If
    // reading the resources throws, the error is logged through Logger and density falls back to
    // 1, the baseline scale.
    Appearance(@NonNull Context context,
               Images images,
               Views views,
               Buttons buttons,
               Labels labels,
               BaseAppearance baseAppearance,
               Animations animations) {
        this.context = context;
        this.images = images;
        this.views = views;
        this.buttons = buttons;
        this.labels = labels;
        this.baseAppearance = baseAppearance;
        this.animations = animations;

        float defaultDensity;
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            defaultDensity = displayMetrics.density;
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to get screen density", e);
            defaultDensity = 1;
        }

        this.density = defaultDensity;
    }

    // Builds fresh defaults on each call, including a new OvalShape, so two Appearance objects
    // never share group instances or their mutable fields.
    static Appearance create(@NonNull Context context) {
        return new Appearance(context,
                Images.makeDefaultImages(),
                Views.makeDefaultViews(),
                Buttons.makeDefaultButtons(),
                Labels.makeDefaultLabels(),
                BaseAppearance.makeDefault(),
                Animations.makeDefaultAnimations());
    }

    // Returns the live group, so changes made to it take effect on later apply calls.
    public @NonNull
    Images getImages() {
        return images;
    }

    public @NonNull
    Views getViews() {
        return views;
    }

    public @NonNull
    Buttons getButtons() {
        return buttons;
    }

    public @NonNull
    Labels getLabels() {
        return labels;
    }

    public @NonNull
    BaseAppearance getBaseAppearance() {
        return baseAppearance;
    }

    // Only records the flag. In this class it is read back by isPlainProgressBarUsed and nowhere
    // else.
    public void usePlainProgressBar(boolean plainProgressBarUsed) {
        this.plainProgressBarUsed = plainProgressBarUsed;
    }

    public @NonNull
    Animations getAnimations() {
        return animations;
    }

    //region Package methods

    public boolean isPlainProgressBarUsed() {
        return plainProgressBarUsed;
    }

    // Styles a toolbar and its direct children from baseAppearance.toolbar. The toolbar background
    // comes from toolbarTintColor, TextView children get the title style plus that same
    // background, and ImageView children get the tintColor filter.
    void applyToolbar(Toolbar toolbar) {
        ToolbarAppearance toolbarAppearance = baseAppearance.toolbar;
        try {
            @ColorRes int toolbarBackgroundColor = toolbarAppearance.toolbarTintColor;
            // Ids not above zero, including -1, leave the toolbar's own background in place.
            if (toolbarBackgroundColor > 0) {
                toolbar.setBackgroundResource(toolbarBackgroundColor);
            }

            // Only direct children are visited, so a title nested inside another layout is not
            // styled.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                boolean isTextViewChildren = child instanceof TextView;
                if (isTextViewChildren) {
                    LabelAppearance titleAppearance = toolbarAppearance.title;
                    if (titleAppearance != null) {
                        applyLabel(((TextView) child), titleAppearance);
                    }
                }
                // TextView children also get the toolbar background so the title sits on the same
                // colour. A child that is neither a TextView nor an ImageView is left unchanged.
                if (isTextViewChildren) {
                    @ColorRes int backgroundColor = toolbarAppearance.toolbarTintColor;
                    if (backgroundColor > 0) {
                        child.setBackgroundResource(backgroundColor);
                    }
                } else if (child instanceof ImageView) {
                    @ColorRes int color = toolbarAppearance.tintColor;
                    if (color > 0) {
                        applyImageColor((ImageView) child, color);
                    }
                }
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so an exception on one child leaves the later children
            // unstyled.
            Logger.warning("Appearance", "Failed to apply " + toolbarAppearance + " for Toolbar", e);
        }
    }

    // Styles the menu dots icon from buttons.dots. backgroundColor tints the image, and
    // label.size, when above zero, sets both width and height in pixels from that dimension
    // resource.
    void applyDots(AppCompatImageView dotsImageView) {
        try {
            ButtonAppearance dotsAppearance = buttons.dots;
            applyImageColor(dotsImageView, dotsAppearance.backgroundColor);
            if (dotsAppearance.label.size > 0){
                // If the view has no layout params yet, the exception is caught below and the size
                // is left unchanged after the tint was already applied.
                ViewGroup.LayoutParams lp = dotsImageView.getLayoutParams();
                lp.width = (int) context.getResources().getDimension(dotsAppearance.label.size);
                lp.height = (int) context.getResources().getDimension(dotsAppearance.label.size);
                dotsImageView.setLayoutParams(lp);
            }
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply appearance for dots", e);
        }
    }

    // Sets a view's background from a ViewAppearance. When the colour id is not above zero the
    // view is left untouched, whatever the radius.
    void applyView(View view, ViewAppearance viewAppearance) {
        try {
            @ColorRes int backgroundColor = viewAppearance.backgroundColor;
            if (backgroundColor > 0) {
                // Resources.getColor with a null theme resolves the colour without theme
                // attributes, unlike ContextCompat.getColor, which the other methods use.
                int color = context.getResources().getColor(backgroundColor, null);
                // A CardView keeps its own rounded background and elevation, so only its card
                // colour is replaced and cornerRadius is not read.
                if (view instanceof CardView) {
                    ((CardView) view).setCardBackgroundColor(color);
                } else {
                    // A WebView or a radius of -1 gets a flat colour. Otherwise the radius id is
                    // resolved to pixels, and a ripple whose normal and pressed colours are equal
                    // gives rounded corners with no visible press change.
                    if (viewAppearance.cornerRadius != -1 && !(view instanceof WebView))
                        applyBackground(view, color, color, (int) context.getResources().getDimension(viewAppearance.cornerRadius), null);
                    else
                        view.setBackgroundColor(color);
                }
            }
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + viewAppearance + " for View", e);
        }
    }

    // Gives a TextView a ripple background and the button's text style. The label is applied even
    // when no background colour is set.
    void applyButtonToTextView(TextView textView, ButtonAppearance buttonAppearance) {
        try {
            @ColorRes int backgroundColorResId = buttonAppearance.backgroundColor;
            // Without a background id the view keeps its current background; the pressed colour,
            // radius and shape are then not read.
            if (backgroundColorResId > 0) {
                int backgroundColor = ContextCompat.getColor(context,
                        backgroundColorResId);
                backgroundColor = resolveColor(backgroundColor);
                // Stays UNDEFINED_COLOR when no pressed id is given, which makes applyBackground
                // derive the pressed colour with darken.
                int backgroundPressedColor = Appearance.UNDEFINED_COLOR;
                @ColorRes int pressedColorResId = buttonAppearance.backgroundColorPressed;
                if (pressedColorResId > 0) {
                    backgroundPressedColor = ContextCompat.getColor(context,
                            pressedColorResId);
                }

                // -1 passes through and createShape clamps it to a 0-pixel radius; any other value
                // must be a dimension id, or getDimension throws and the whole call is logged and
                // abandoned.
                int rad =  buttonAppearance.cornerRadius == -1 ? -1 : (int) context.getResources().getDimension(buttonAppearance.cornerRadius);

                applyBackground(textView,
                        backgroundColor,
                        backgroundPressedColor,
                        rad,
                        buttonAppearance.shape);
            }

            // The label step runs after the background, so a background failure skips the label
            // too, because both share one try.
            applyLabel(textView, buttonAppearance.label);
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + buttonAppearance + " for TextView", e);
        }
    }

    // Sets the icon and tint of an ImageView. An icon id not above zero keeps the current image.
    void applyImage(ImageView imageView, ImageAppearance imageAppearance) {
        try {
            @DrawableRes int iconResId = imageAppearance.icon;
            if (iconResId > 0) {
                imageView.setImageResource(iconResId);
            }

            @ColorRes int color = imageAppearance.iconTint;
            if (color > 0) {
                imageView.setColorFilter(ContextCompat.getColor(context, color));
            } else {
                // Clearing here removes a tint left by an earlier call when the new appearance has
                // none; applyImageColor instead leaves an existing filter in place.
                imageView.setColorFilter(null);
            }
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + imageAppearance + " for ImageView", e);
        }
    }

    // Applies colour, typeface, size and caps to a TextView in that order. Since one try covers
    // all steps, a failure keeps the steps already done and skips the rest.
    void applyLabel(TextView textView, LabelAppearance labelAppearance) {
        try {
            @ColorRes int textColor = labelAppearance.color;
            if (textColor > 0) {
                textView.setTextColor(ContextCompat.getColor(context, textColor));
            }

            // Writes back into the shared LabelAppearance, so later calls and readers see Regular
            // too; the dots label default arrives here with null.
            if (labelAppearance.fontWeight == null) {
                labelAppearance.fontWeight = LabelAppearance.FontWeight.Regular;
            }

            // The font path is loaded from the file system on every call. A bad path throws, and
            // the size and caps steps below are then skipped.
            if (labelAppearance.font != null) {
                Typeface typeface = Typeface.createFromFile(labelAppearance.font);
                textView.setTypeface(typeface, labelAppearance.fontWeight != LabelAppearance.FontWeight.Regular ? Typeface.BOLD : Typeface.NORMAL);
            } else {
                // Medium maps to a family name and is not a style flag, so it is set with NORMAL
                // style; Bold and Regular use the default face with BOLD or NORMAL.
                if (labelAppearance.fontWeight == LabelAppearance.FontWeight.Medium) {
                    textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                } else {
                    textView.setTypeface(Typeface.DEFAULT, labelAppearance.fontWeight == LabelAppearance.FontWeight.Bold ? Typeface.BOLD : Typeface.NORMAL);
                }
            }

            @DimenRes int textSize = labelAppearance.size;
            if (textSize > 0) {
                // getDimension already returns pixels for the current density, so the size is set
                // in PX units to avoid scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(textSize));
            }

            // Written on every call even when the other fields are unset, so any allCaps set on
            // the view in XML is replaced by the appearance value.
            textView.setAllCaps(labelAppearance.allCaps);
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + labelAppearance + " for TextView", e);
        }
    }

    // Tints the indeterminate spinner with SRC_IN, which keeps the drawable's alpha shape and
    // replaces its colour; only the colour id is used, and ids not above zero change nothing.
    void applyProgressBar(ProgressBar progressBar, ViewAppearance viewAppearance) {
        try {
            @ColorRes int backgroundColor = viewAppearance.backgroundColor;
            if (backgroundColor > 0) {
                progressBar.getIndeterminateDrawable()
                        .setColorFilter(ContextCompat.getColor(context, backgroundColor), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + viewAppearance + " for ProgressBar", e);
        }
    }

    // Same steps as applyButtonToTextView, but the ripple goes on the outer view while the text
    // style goes on a separate TextView, as for a container with a text child.
    void applyButtonToViewAndTextView(View view, TextView textView, ButtonAppearance buttonAppearance) {
        try {
            @ColorRes int backgroundColorResId = buttonAppearance.backgroundColor;
            if (backgroundColorResId > 0) {
                int backgroundColor = ContextCompat.getColor(context,
                        backgroundColorResId);
                backgroundColor = resolveColor(backgroundColor);
                int backgroundPressedColor = UNDEFINED_COLOR;
                @ColorRes int pressedColorResId = buttonAppearance.backgroundColorPressed;
                if (pressedColorResId > 0) {
                    backgroundPressedColor = ContextCompat.getColor(context,
                            pressedColorResId);
                }

                int rad =  buttonAppearance.cornerRadius == -1 ? -1 : (int) context.getResources().getDimension(buttonAppearance.cornerRadius);

                applyBackground(view,
                        backgroundColor,
                        backgroundPressedColor,
                        rad,
                        buttonAppearance.shape);
            }

            applyLabel(textView, buttonAppearance.label);
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + buttonAppearance + " for View and TextView", e);
        }
    }

    // Builds the background like the other button methods, then reuses the label's colour as the
    // icon tint; the label's size, font and caps are not used for an image.
    void applyButtonToImageView(ImageView imageView, ButtonAppearance buttonAppearance) {
        try {
            @ColorRes int backgroundColorResId = buttonAppearance.backgroundColor;
            if (backgroundColorResId > 0) {
                int backgroundColor = ContextCompat.getColor(context,
                        backgroundColorResId);
                backgroundColor = resolveColor(backgroundColor);
                int backgroundPressedColor = UNDEFINED_COLOR;
                @ColorRes int pressedColorResId = buttonAppearance.backgroundColorPressed;
                if (pressedColorResId > 0) {
                    backgroundPressedColor = ContextCompat.getColor(context,
                            pressedColorResId);
                }

                int rad =  buttonAppearance.cornerRadius == -1 ? -1 : (int) context.getResources().getDimension(buttonAppearance.cornerRadius);

                applyBackground(imageView,
                        backgroundColor,
                        backgroundPressedColor,
                        rad,
                        buttonAppearance.shape);
            }

            // applyImageColor skips ids not above zero, so a label colour of -1 leaves the icon's
            // current filter.
            applyImageColor(imageView, buttonAppearance.getAppearance().color);
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + buttonAppearance + " for ImageView", e);
        }
    }

    // No ripple here: backgroundColor becomes the check box's button tint for every state, and the
    // pressed colour, radius and shape are not read before the label is applied.
    void applyButtonToCheckBox(CheckBox checkBox, ButtonAppearance buttonAppearance) {
        try {
            @ColorRes int backgroundColorResId = buttonAppearance.backgroundColor;
            if (backgroundColorResId > 0) {
                int backgroundColor = ContextCompat.getColor(context, backgroundColorResId);
                backgroundColor = resolveColor(backgroundColor);
                checkBox.setButtonTintList(ColorStateList.valueOf(backgroundColor));
            }

            applyLabel(checkBox, buttonAppearance.label);
        } catch (Exception e) {
            Logger.warning("Appearance", "Failed to apply " + buttonAppearance + " for CheckBox", e);
        }
    }

    //endregion

    //region Private methods
    private void applyImageColor(ImageView imageView, @ColorRes int color) {
        // Ids not above zero leave any existing colour filter. Failures are logged inside this
        // method, so callers continue with their next step.
        if (color > 0) {
            try {
                imageView.setColorFilter(ContextCompat.getColor(context, color));
            } catch (Exception e) {
                Logger.warning("Appearance", "Failed to apply color with id " + color + " for ImageView", e);
            }
        }
    }

    // Only the UNDEFINED_COLOR sentinel counts as unset; every other int, including 0, is treated
    // as a real colour.
    private static boolean isColorSet(int color) {
        return color != Appearance.UNDEFINED_COLOR;
    }

    // Scales each RGB channel by the factor and rounds, keeping alpha. With 0.8, (100,200,250)
    // becomes (80,160,200). The 255 caps matter only for factors above 1.
    private static int darken(int baseColor, float darkenFactor) {
        int a = Color.alpha(baseColor);
        int r = Math.round(Color.red(baseColor) * darkenFactor);
        int g = Math.round(Color.green(baseColor) * darkenFactor);
        int b = Math.round(Color.blue(baseColor) * darkenFactor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    // UNDEFINED_COLOR stays undefined, 0 is fully transparent, and any other ARGB value is
    // returned unchanged.
    private int resolveColor(int color) {
        if (color == UNDEFINED_COLOR) {
            return UNDEFINED_COLOR;
        } else if (color == 0) { // Fully transparent color
            return Color.TRANSPARENT;
        }
        return color;
    }

    // Fills in a pressed colour when the caller had none, then hands everything to Drawables;
    // cornerRadius is already in pixels or -1 at this point.
    private void applyBackground(View view, int backgroundColor, int backgroundPressedColor, int cornerRadius, Shape shape) {
        if (!Appearance.isColorSet(backgroundPressedColor)) {
            // Derived from the already resolved normal colour with alpha kept, so a fully
            // transparent background (0) yields a transparent pressed colour as well.
            backgroundPressedColor = Appearance.darken(backgroundColor, 0.8f);
        }

        // A new helper for each call; Drawables holds no fields, so nothing carries over between
        // views.
        new Appearance.Drawables().setRippleBackground(view,
                backgroundColor,
                backgroundPressedColor,
                cornerRadius,
                shape);
    }
    //endregion

    //region Static fields
    private static final int UNDEFINED_COLOR = -1;
    //endregion

    //region Fields
    boolean plainProgressBarUsed;

    // Used for every colour and dimension lookup, and kept for the lifetime of this object.
    final Context context;

    // Final references to the setting groups; their contents stay mutable and are read at each
    // apply call.
    final Images images;
    final Views views;
    final Buttons buttons;
    final Labels labels;
    final BaseAppearance baseAppearance;
    final Animations animations;

    // Display density cached by the constructor, or 1 if it could not be read.
    float density;
    //endregion

    static class Drawables {

        /**
         * Builds the background shape. There are eight radii, an x and a y for each of the four
         * corners, all set to the clamped radius: 12 gives 12 px quarter-circles on every corner,
         * and -1 becomes 0, square corners. A non-null shape, such as the keyboard's OvalShape,
         * replaces the rounded rectangle, so the radius is then ignored.
         */
        public static ShapeDrawable createShape(int initialColor, int cornerRadiusPx, Shape shape) {
            float[] borderRadius = new float[8];
            Arrays.fill(borderRadius, Math.max(cornerRadiusPx, 0));
            RoundRectShape r = new RoundRectShape(borderRadius, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(r);
            if (shape != null) {
                shapeDrawable.setShape(shape);
            }
            shapeDrawable.getPaint().setColor(initialColor);
            return shapeDrawable;
        }

        public Drawable createRipple(int initialColor, int pressedColor, int cornerRadiusPx, Shape shape) {
            // ColorStateList picks the first state set that matches, and the empty set matches
            // everything. It must therefore stay last, or the pressed, focused and activated
            // colours would never be chosen.
            ColorStateList colorStateList = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_activated},
                    new int[]{}
            }, new int[]{
                    pressedColor,
                    pressedColor,
                    pressedColor,
                    initialColor
            });
            // The first shape is the visible content in the normal colour. The second, built
            // separately, is the mask that limits the ripple to the same outline.
            ShapeDrawable shapeDrawable = createShape(initialColor, cornerRadiusPx, shape);
            return new RippleDrawable(colorStateList, shapeDrawable, createShape(initialColor, cornerRadiusPx, shape));
        }

        /**
         * Replaces whatever background the view had with a new ripple; each call builds new
         * drawables, so views never share one.
         */
        public void setRippleBackground(View view, int backgroundColor, int backgroundPressedColor, int cornerRadius, Shape shape) {
            view.setBackground(createRipple(backgroundColor, backgroundPressedColor, cornerRadius, shape));
        }
    }
}
