/*
 * Builds and shows the app's dialogs: progress indicators, one- or two-button confirmation and
 * message boxes, a network prompt that opens system settings, a text entry box driven by the soft
 * keyboard, and a picker for the service stack. Nearly all confirmation and message overloads
 * resolve string resource ids to text and funnel into the single String-title confirmation
 * builder. That builder inflates dialog_confirmation, wires the button clicks and a dismiss
 * fallback, and shows the dialog only while the activity is alive. The text entry dialogs share
 * one input filter, built from a fixed punctuation whitelist plus ASCII letters and digits, and
 * chain it with a length limit. A resource id of 0 is treated as "absent" by the confirmation
 * builder and its overloads, and every show method except the stack picker returns the dialog it
 * created.
 */
package co.evbedex.alaska.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStack;
import co.evbedex.alaska.oobemodel.SetupModel;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible to show all types of dialogs.
 */
public class DialogUtils {
    /**
     * Punctuation accepted by getBasicCharactersFilter besides ASCII letters, digits and space
     * characters; it is filled once in the static block and only read afterwards.
     */
    private static Set<Character> sValidSpecialCharacters;
    public static long MIN_PROGRESS_DURATION = 1000;

    static {
        // Seventeen entries follow, matching the initial capacity; any character not added here,
        // for example '@' or '%', is dropped by the filter.
        sValidSpecialCharacters = new HashSet<>(17);
        sValidSpecialCharacters.add('\'');
        sValidSpecialCharacters.add('.');
        sValidSpecialCharacters.add(',');
        sValidSpecialCharacters.add('/');
        sValidSpecialCharacters.add('-');
        sValidSpecialCharacters.add('+');
        sValidSpecialCharacters.add('=');
        sValidSpecialCharacters.add('_');
        sValidSpecialCharacters.add('!');
        sValidSpecialCharacters.add('?');
        sValidSpecialCharacters.add('$');
        sValidSpecialCharacters.add('#');
        sValidSpecialCharacters.add('&');
        sValidSpecialCharacters.add('*');
        sValidSpecialCharacters.add('(');
        sValidSpecialCharacters.add(')');
        sValidSpecialCharacters.add(':');
    }

    /**
     * Cannot create instances of this class.
     */
    private DialogUtils() {
    }

    public static InputFilter getBasicCharactersFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            //sometimes source is instance of SpannableStringBuilder class
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                // Walks backwards so that deleting index i shifts only characters already checked;
                // a forward walk would skip the character that slides into position i. Example: in
                // "a@@b" the right '@' is removed first, then the left one, leaving "ab".
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (!isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar) && !sValidSpecialCharacters.contains(currentChar)) {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                }
                // The builder was edited in place, so the same object is handed back as the
                // replacement text.
                return source;
            } else {
                // For any other CharSequence, the accepted characters between start and end are
                // copied into a new string that is inserted instead of the typed span; an empty
                // result means nothing is inserted.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar) || sValidSpecialCharacters.contains(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    }
                }

                return filteredStringBuilder.toString();
            }
        };
    }


    /**
     * Shows a bare spinner from progress_spinner with no text. Only outside touches are disabled,
     * so the back key can still cancel it. The dialog is returned even when it was not shown, so
     * callers can dismiss it without checking.
     */
    public static AlertDialog showProgressSpinner(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.progress_spinner, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        if (progressDialog.getWindow() != null) {
            // A transparent window background means only the inflated layout is drawn, without the
            // default dialog window background behind it.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }

        // Adding a dialog window for an activity that is finishing or destroyed can make the
        // window manager throw, so the dialog is shown only while the activity is alive; otherwise
        // it is returned unshown.
        if (!activity.isFinishing() && !activity.isDestroyed())
            progressDialog.show();
        return progressDialog;
    }

    /**
     * Shows dialog_progress with the message placed in progress_message. forceUpdate goes straight
     * to setCancelable: true lets the back key cancel the dialog, false blocks it, and outside
     * touches never cancel it.
     */
    public static AlertDialog showProgressDialog(Activity activity, String message, boolean forceUpdate) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        TextView messageText = dialogView.findViewById(R.id.progress_message);
        messageText.setText(message);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(forceUpdate);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }

        if (!activity.isFinishing() && !activity.isDestroyed())
            progressDialog.show();
        return progressDialog;
    }

    /**
     * messageId is passed to getString as is; unlike the confirmation overloads, 0 is not turned
     * into an empty message.
     */
    public static AlertDialog showProgressDialog(Activity activity, int messageId, boolean forceUpdate) {
        return showProgressDialog(activity, activity.getString(messageId), forceUpdate);
    }
    /**
     * Defaults forceUpdate to false, so the back key cannot cancel this dialog.
     */
    public static AlertDialog showProgressDialog(Activity activity, String message) {
        return showProgressDialog(activity, message, false);
    }

    public static AlertDialog showProgressDialog(Activity activity, int messageId) {
        return showProgressDialog(activity, messageId, false);
    }

    /**
     * Core builder that the confirmation, message, OTA, service error and network dialogs all end
     * up in. Zero ids act as switches: positiveButtonText 0 falls back to R.string.ok,
     * negativeButtonText 0 hides the second button, and imageId 0 hides the image. Example:
     * imageId 0, positiveButtonText 0 and negativeButtonText R.string.cancel give an imageless
     * dialog with an OK button and a cancel button.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String title, String message,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction,
                                                    Runnable onNegativeAction) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_confirmation, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        TextView messageView = dialogView.findViewById(R.id.message);
        ImageView image = dialogView.findViewById(R.id.image);
        Button positiveButton = dialogView.findViewById(R.id.positive_button);
        Button negativeButton = dialogView.findViewById(R.id.negative_button);

        titleView.setText(title);
        messageView.setText(message);
        if (positiveButtonText != 0) positiveButton.setText(positiveButtonText);
        else positiveButton.setText(R.string.ok);
        if (negativeButtonText != 0) negativeButton.setText(negativeButtonText);
        else negativeButton.setVisibility(View.GONE);
        if (imageId != 0) image.setImageResource(imageId);
        else image.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Outside touches do not close the dialog, but the back key does, and that path goes
        // through the dismiss listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }

        // Runs the positive action before dismissing, then removes the dismiss listener so the
        // same action is not run a second time when dismiss() fires it.
        positiveButton.setOnClickListener(v -> {
            if (onPositiveAction != null) onPositiveAction.run();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        // The listener is cleared here too; otherwise dismissing after the negative action would
        // also run the positive action through the fallback below.
        negativeButton.setOnClickListener(v -> {
            if (onNegativeAction != null) onNegativeAction.run();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        // Fallback for any dismissal not made by the two buttons, such as the back key or a caller
        // calling dismiss() on the returned dialog. It runs onPositiveAction, so closing the
        // dialog counts as accepting it. A caller that dismisses programmatically and does not
        // want the positive action must clear this listener first.
        dialog.setOnDismissListener(d -> {
            if (onPositiveAction != null) onPositiveAction.run();
        });


        // Same lifetime check as the progress dialogs. When the activity is going away the dialog
        // is returned unshown, and showNetworkDialog relies on isShowing() to detect that case.
        if (!activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    /**
     * A title id of 0 becomes an empty title; any other id is resolved with getString. The message
     * is used as given.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, int titleId, String message,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction,
                                                    Runnable onNegativeAction) {
        return showConfirmationDialog(activity, titleId == 0 ? "" : activity.getString(titleId), message,
                imageId, positiveButtonText, negativeButtonText, onPositiveAction, onNegativeAction);
    }

    /**
     * Same rule for the message id: 0 gives an empty message.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String title, int messageId,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction,
                                                    Runnable onNegativeAction) {
        return showConfirmationDialog(activity,title, messageId == 0 ? "" : activity.getString(messageId),
                imageId, positiveButtonText, negativeButtonText, onPositiveAction, onNegativeAction);
    }

    /**
     * Resolves only the message here and delegates to the int-title overload, which resolves the
     * title with the same 0 rule.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, int titleId, int messageId,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction,
                                                    Runnable onNegativeAction) {
        return showConfirmationDialog(activity, titleId, messageId == 0 ? "" : activity.getString(messageId),
                imageId, positiveButtonText, negativeButtonText, onPositiveAction, onNegativeAction);
    }
    /**
     * Variant without a negative action. If negativeButtonText is non-zero, the second button
     * still shows and only closes the dialog, running neither action.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String title, String message,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction) {
        return showConfirmationDialog(activity, title, message, imageId, positiveButtonText, negativeButtonText, onPositiveAction,
                null);
    }
    public static AlertDialog showConfirmationDialog(Activity activity, int titleId, String message,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, message, imageId, positiveButtonText, negativeButtonText, onPositiveAction,
                null);
    }

    public static AlertDialog showConfirmationDialog(Activity activity, String title, int messageId,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction) {
        return showConfirmationDialog(activity, title, messageId, imageId, positiveButtonText, negativeButtonText, onPositiveAction,
                null);
    }

    /**
     * Both ids are resolved through the int-title overload chain, each with the 0-to-empty rule.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, int titleId, int messageId,
                                                    @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                    @StringRes int negativeButtonText, Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, messageId, imageId, positiveButtonText, negativeButtonText, onPositiveAction,
                null);
    }

    /**
     * Single-button variant: the button reads R.string.ok and there is no image and no second
     * button. Because of the dismiss fallback, onPositiveAction runs whether the user taps OK or
     * presses back.
     */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, title, message, 0, R.string.ok, 0, onPositiveAction);
    }

    /**
     * Resolves the title here with the 0-to-empty rule and calls the String-title confirmation
     * builder directly.
     */
    public static AlertDialog showMessageDialog(Activity activity, int titleId, String message,
                                                Runnable onPositiveAction) {

        return showConfirmationDialog(activity, titleId == 0? "": activity.getString(titleId), message, 0, R.string.ok, 0, onPositiveAction);
    }

    public static AlertDialog showMessageDialog(Activity activity, String title, int messageId,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, title, messageId == 0 ? "" : activity.getString(messageId), 0, R.string.ok, 0, onPositiveAction);
    }

    /**
     * A message id of 0 gives an empty message; the title id is resolved further down by the
     * int-title confirmation overload.
     */
    public static AlertDialog showMessageDialog(Activity activity, int titleId, int messageId,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, messageId == 0 ? "" : activity.getString(messageId), 0, R.string.ok, 0, onPositiveAction);
    }

    /**
     * Adds an image to the single-button message; imageId 0 hides it, as in the core builder.
     */
    public static AlertDialog showMessageDialog(Activity activity, int titleId, int messageId,
                                                @DrawableRes int imageId,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, messageId, imageId, R.string.ok, 0, onPositiveAction);
    }

    public static AlertDialog showMessageDialog(Activity activity, String title, String message,
                                                @DrawableRes int imageId,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, title, message, imageId, R.string.ok, 0, onPositiveAction);
    }

    /**
     * Single-button dialog whose button text is R.string.ota_dialog_button_text instead of OK; as
     * with the other message dialogs, a back-key dismissal also runs onPositiveAction.
     */
    public static AlertDialog showOtaErrorDialog(Activity activity, int titleId, int messageId, @DrawableRes int imageId,
                                                 Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, messageId, imageId, R.string.ota_dialog_button_text, 0, onPositiveAction);

    }

    /**
     * A positiveButtonText of 0 still falls back to R.string.ok in the core builder.
     */
    public static AlertDialog showMessageDialog(Activity activity, int titleId, int messageId,
                                                @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, messageId, imageId, positiveButtonText, 0, onPositiveAction);
    }

    public static AlertDialog showMessageDialog(Activity activity, int titleId, String message,
                                                @DrawableRes int imageId, @StringRes int positiveButtonText,
                                                Runnable onPositiveAction) {
        return showConfirmationDialog(activity, titleId, message, imageId, positiveButtonText, 0, onPositiveAction);
    }

    /**
     * With no action, both OK and the back key simply close the dialog; the cast picks the
     * overload that takes a Runnable.
     */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message) {
        return showMessageDialog(activity, title, message, (Runnable) null);
    }

    public static AlertDialog showMessageDialog(Activity activity, int titleId, String message) {
        return showMessageDialog(activity, titleId, message, (Runnable) null);
    }

    public static AlertDialog showMessageDialog(Activity activity, String title, int messageId) {
        return showMessageDialog(activity, title, messageId, (Runnable) null);
    }

    public static AlertDialog showMessageDialog(Activity activity, int titleId, int messageId) {
        return showMessageDialog(activity, titleId, messageId, (Runnable) null);
    }

    /**
     * Image variant with no action; it goes straight to the confirmation builder with R.string.ok
     * as the button text.
     */
    public static AlertDialog showMessageDialog(Activity activity, int titleId, int messageId, @DrawableRes int imageId) {
        return showConfirmationDialog(activity, titleId, messageId, imageId, R.string.ok, 0, null);
    }

    /**
     * Fixed title, message and service_unavailable image taken from resources; no action runs on
     * close.
     */
    public static AlertDialog showServiceErrorDialog(Activity activity) {
        return showMessageDialog(activity, R.string.dialog_service_error_title, R.string.dialog_service_error_msg,
                R.drawable.service_unavailable);
    }

    /**
     * Same dialog, but onPositiveAction runs on OK or on a back-key dismissal.
     */
    public static AlertDialog showServiceErrorDialog(Activity activity, Runnable onPositiveAction) {
        return showMessageDialog(activity, R.string.dialog_service_error_title, R.string.dialog_service_error_msg,
                R.drawable.service_unavailable, onPositiveAction);
    }

    /**
     * Builds a two-button confirmation labeled enable_wifi and cancel, then replaces its click
     * handlers. The first button opens the system Wi-Fi settings, the optional third button opens
     * network operator settings, and the second button cancels. onCancelListener both receives the
     * cancellation and decides whether the cancel button is shown at all.
     */
    public static AlertDialog showNetworkDialog(Activity activity, int titleId, int messageId,
                                                boolean showCellularButton, DialogInterface.OnCancelListener onCancelListener) {
        // A null positive action leaves the inherited dismiss fallback with nothing to run, so
        // only the handlers set below take effect.
        AlertDialog dialog = showConfirmationDialog(activity, titleId, messageId, 0, R.string.enable_wifi,
                R.string.cancel, null);
        // When the activity was finishing, the confirmation builder did not show the dialog, and
        // it is returned without any of the setup below.
        if (!dialog.isShowing()) return dialog;

        // Buttons are looked up through the dialog because the layout was inflated inside
        // showConfirmationDialog; the third button belongs to the same dialog_confirmation layout.
        Button okButton = dialog.findViewById(R.id.positive_button);
        Button cancelButton = dialog.findViewById(R.id.negative_button);
        Button cellularButton = dialog.findViewById(R.id.third_button);
        cellularButton.setText(R.string.enable_cellular);

        // Replaces the confirmation click handler. With request code 0, the calling activity's
        // onActivityResult sees requestCode 0 when the Wi-Fi settings screen returns. The dismiss
        // listener is cleared before dismissing, as in the confirmation builder.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        });

        cellularButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses plain startActivity, so no result comes back from the operator settings
                // screen.
                activity.startActivity(new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS));
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel() runs the OnCancelListener set below and then dismisses the dialog; the
                // inherited dismiss listener finds no positive action to run.
                dialog.cancel();
            }
        });

        // When the flag is false, the third button keeps whatever visibility the layout gives it.
        if (showCellularButton) {
            cellularButton.setVisibility(View.VISIBLE);
        }

        // With no listener the cancel button is hidden, but the back key can still cancel the
        // dialog because the confirmation builder made it cancelable.
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        } else {
            dialog.findViewById(R.id.negative_button).setVisibility(View.GONE);
        }

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }
        return dialog;
    }

    /**
     * Callback for the text entry dialogs. It receives the text after trim(), and both the OK
     * button and the Done key fire it only when that trimmed text is non-empty.
     */
    public interface OnTextEntryCompleteListener {
        void OnTextEntryComplete(String text);
    }


    /**
     * Shows a text entry dialog capped at 18 characters. Input passes the basic characters filter,
     * and OK stays disabled and dimmed until the trimmed text is non-empty. The keyboard is forced
     * up on show and hidden again by OK, Cancel, Done or a cancel. Unlike the confirmation
     * dialogs, it is shown without checking whether the activity is finishing.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, String title, String hint, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_text_entry, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        EditText inputText = dialogView.findViewById(R.id.text_input);
        Button positiveButton = dialogView.findViewById(R.id.positive_button);
        Button negativeButton = dialogView.findViewById(R.id.negative_button);

        // The button starts disabled at 30% opacity because the field starts empty;
        // afterTextChanged below keeps both in step with the text.
        positiveButton.setEnabled(false);
        positiveButton.setAlpha(.3f);

        titleView.setText(title);
        inputText.setHint(hint);

        // Filters run in array order, so disallowed characters are dropped before LengthFilter
        // counts what is left. Example: pasting 20 characters that include three '@' leaves 17,
        // and all of them fit within 18.
        inputText.setFilters(new InputFilter[]{getBasicCharactersFilter(), new InputFilter.LengthFilter(18)});

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the trimmed text, so a field holding only spaces such as "   " keeps the
                // button disabled. The opacity change is animated over 300 ms.
                String stringWithoutSpaces = inputText.getText().toString().trim();
                boolean isStringNotEmpty = !stringWithoutSpaces.isEmpty();
                positiveButton.setEnabled(isStringNotEmpty);
                positiveButton.animate().alpha(isStringNotEmpty ? 1f : .3f).setDuration(300).start();
            }
        });

        // The dialog_text_entry style is applied through the builder's theme argument.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_text_entry);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        // Unlike the confirmation dialogs, tapping outside cancels this one, which runs the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Hides the keyboard on the back key or an outside touch, using the input field's token;
        // the null check skips the call when the field is no longer attached to a window.
        dialog.setOnCancelListener(d -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && inputText.getWindowToken() != null)
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Hides the keyboard for the focused view, passes the trimmed text to the listener, then
        // dismisses. There is no emptiness check here, because the button is enabled only for
        // non-empty trimmed text.
        positiveButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
            dialog.dismiss();
        });

        // Hides the keyboard and dismisses without calling the listener; dismiss() does not run
        // the cancel listener.
        negativeButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dialog.dismiss();
        });

        dialog.setOnShowListener(dialogInterface -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. The button and Done
            // handlers hide it before dismissing, and the cancel listener above hides it on cancel.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        });

        // Handles the keyboard's Done action with the same trimmed-text check as the OK button.
        // Returning true consumes the action once the dialog closes. Returning false, for other
        // actions or for empty text, leaves the event to the default handling.
        inputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = inputText.getText().toString().trim();
                if (!text.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                    onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
                    dialog.dismiss();
                    return true;
                }
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }
        // Focus is requested before show, so the field already has focus when the show listener
        // raises the keyboard; any text in it is selected when it gains focus.
        inputText.setSelectAllOnFocus(true);
        inputText.requestFocus();
        // There is no isFinishing or isDestroyed check here, unlike in the other dialogs, so
        // callers must only call this while the activity is alive.
        dialog.show();
        return dialog;
    }

    /**
     * Same dialog as the four-argument version, except that the LengthFilter limit comes from
     * maxLen instead of 18; the OK, Done, cancel and keyboard paths behave the same.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, String title, String hint, int maxLen, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_text_entry, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        EditText inputText = dialogView.findViewById(R.id.text_input);
        Button positiveButton = dialogView.findViewById(R.id.positive_button);
        Button negativeButton = dialogView.findViewById(R.id.negative_button);

        positiveButton.setEnabled(false);
        positiveButton.setAlpha(.3f);

        titleView.setText(title);
        inputText.setHint(hint);

        // Example: with maxLen 10, pasting "abc@defghijkl" first loses the '@' (12 characters
        // left), then LengthFilter keeps only "abcdefghij".
        inputText.setFilters(new InputFilter[]{getBasicCharactersFilter(), new InputFilter.LengthFilter(maxLen)});

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String stringWithoutSpaces = inputText.getText().toString().trim();
                boolean isStringNotEmpty = !stringWithoutSpaces.isEmpty();
                positiveButton.setEnabled(isStringNotEmpty);
                positiveButton.animate().alpha(isStringNotEmpty ? 1f : .3f).setDuration(300).start();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_text_entry);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(d -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && inputText.getWindowToken() != null)
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        positiveButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
            dialog.dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dialog.dismiss();
        });

        // Forces the keyboard up in the same way as the four-argument version.
        dialog.setOnShowListener(dialogInterface -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        });

        inputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = inputText.getText().toString().trim();
                if (!text.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                    onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
                    dialog.dismiss();
                    return true;
                }
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }
        inputText.setSelectAllOnFocus(true);
        inputText.requestFocus();
        dialog.show();
        return dialog;
    }

    /**
     * Same as the maxLen overload, except that the title is set from a string resource with
     * setText(int), so titleId must name one. No cancel listener is attached in this variant. A
     * back key or outside touch therefore closes the dialog without running any keyboard-hiding
     * code.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, int titleId, String hint, int maxLen, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_text_entry, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        EditText inputText = dialogView.findViewById(R.id.text_input);
        Button positiveButton = dialogView.findViewById(R.id.positive_button);
        Button negativeButton = dialogView.findViewById(R.id.negative_button);

        positiveButton.setEnabled(false);
        positiveButton.setAlpha(.3f);

        titleView.setText(titleId);
        inputText.setHint(hint);

        inputText.setFilters(new InputFilter[]{getBasicCharactersFilter(), new InputFilter.LengthFilter(maxLen)});

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String stringWithoutSpaces = inputText.getText().toString().trim();
                boolean isStringNotEmpty = !stringWithoutSpaces.isEmpty();
                positiveButton.setEnabled(isStringNotEmpty);
                positiveButton.animate().alpha(isStringNotEmpty ? 1f : .3f).setDuration(300).start();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_text_entry);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        positiveButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
            dialog.dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialog.getWindow().getCurrentFocus();
            if (view != null && imm != null && view.getWindowToken() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dialog.dismiss();
        });

        // Raises the keyboard with SHOW_FORCED; in this variant only the OK, Cancel and Done paths
        // contain code that hides it again.
        dialog.setOnShowListener(dialogInterface -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        });

        inputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = inputText.getText().toString().trim();
                if (!text.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                    onTextEntryCompleteListener.OnTextEntryComplete(inputText.getText().toString().trim());
                    dialog.dismiss();
                    return true;
                }
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }
        inputText.setSelectAllOnFocus(true);
        inputText.requestFocus();
        dialog.show();
        return dialog;
    }

    /**
     * Resolves both ids with getString and keeps the caller's maxLen.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, int titleId, int hintId, int maxLen, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        return showTextEntryDialog(activity, activity.getString(titleId), activity.getString(hintId), maxLen, onTextEntryCompleteListener);
    }

    /**
     * Resolves both ids and uses the fixed 18-character limit of the four-argument String version.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, int titleId, int hintId, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        return showTextEntryDialog(activity, activity.getString(titleId), activity.getString(hintId), onTextEntryCompleteListener);
    }

    /**
     * Only the hint is resolved; the title string is used as given with the 18-character limit.
     */
    public static AlertDialog showTextEntryDialog(Activity activity, String title, int hintId, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        return showTextEntryDialog(activity, title, activity.getString(hintId), onTextEntryCompleteListener);
    }

    public static AlertDialog showTextEntryDialog(Activity activity, int titleId, String hint, OnTextEntryCompleteListener onTextEntryCompleteListener) {
        return showTextEntryDialog(activity, activity.getString(titleId), hint, onTextEntryCompleteListener);
    }


    /**
     * Shows dialog that allows developer to choose which stack to run application against
     */
    public static void showServiceStackPicker(Activity activity) {
        // A single-choice list styled with dialog_text_entry, with no confirm button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_text_entry);
        KushStack currentKushStack = KushHelper.getInstance().getServiceStack();
        // Index 1 stays preselected when no entry matches the current stack's name. Example: if
        // getStacks returns three names and the current name equals the third, index 2 is checked
        // instead.
        int currentStackIndex = 1;

        final String[] stacks = KushStack.getStacks();

        for (int i = 0; i < stacks.length; i++) {
            // contentEquals compares characters, so the match depends only on the text of the
            // name.
            if (stacks[i].contentEquals(currentKushStack.getName())) {
                currentStackIndex = i;
                break;
            }
        }

        builder.setTitle(R.string.select_service_stack_title);
        // Tapping an entry applies it at once: SetupModel.initInstance() runs first, then the
        // chosen name is stored through KushHelper.setServiceStack.
        builder.setSingleChoiceItems(stacks, currentStackIndex, (dialog, selectedStackIndex) -> {
            String newStack = stacks[selectedStackIndex];
            SetupModel.initInstance();
            KushHelper.getInstance().setServiceStack(newStack);

            // A background thread waits 750 ms before dismissing, so the newly checked item stays
            // visible briefly. Dialog.dismiss called off the main thread posts the dismissal to
            // the dialog's handler. If the sleep is interrupted, the dialog closes at once.
            new Thread(() -> {
                try {
                    Thread.sleep(750);
                } catch (Exception ignore) {
                }
                dialog.dismiss();
            }).start();

        });

        AlertDialog stackPickerDialog = builder.create();
        // It is shown without the activity lifetime check, and since nothing is returned, callers
        // cannot dismiss it themselves.
        stackPickerDialog.show();
    }

    /**
     * ASCII-only test, narrower than Character.isLetterOrDigit. Characters such as 'é', 'ß' or
     * Arabic-Indic digits return false here, so the basic characters filter drops them.
     */
    public static boolean isLetterOrDigit(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

}
