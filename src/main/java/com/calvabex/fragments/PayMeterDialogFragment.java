/*
 * A dialog that states how many free items remain, or that none remain, using PaymeterModel read
 * once when the view is built. Each path out — login, the dismiss button, or cancel by back or an
 * outside tap — runs once, guarded by the handled flag. Only the dismiss paths may use up a free
 * item, and only if one is still left at that moment, before the listener is told.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;

/**
 * The paymeter: how many free items are left, or that none are. "Continue" (or back) dismisses it;
 * with free items left that uses one of them before the listener opens the content.
 */
public class PayMeterDialogFragment extends DialogFragment {
    public static final String TAG = "PayMeterDialogFragment";

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();

        void onPaymeterDismissed();
    }

    private OnPaymeterDialogEventListener eventListener = null;
    /**
     * Set by whichever exit path runs first. Every later path returns at once, so the model and
     * the listener are reached only once per dialog.
     */
    private boolean handled = false;

    /**
     * Returns this so the listener can be set in the same expression that creates the dialog.
     */
    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        this.eventListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_meter_dialog, container, false);
        PaymeterModel model = PaymeterModel.getInstance();
        // The same count serves twice: it picks the plural form and fills in the number, as in
        // quantity 3 giving the form for "3 left".
        boolean freeLeft = model.canUseFreeContent();
        int left = model.getFreeContentLeft();
        ((TextView) view.findViewById(R.id.paymeterMessage)).setText(freeLeft
                ? getResources().getQuantityString(R.plurals.paymeter_free_left, left, left)
                : getString(R.string.paymeter_exhausted));
        TextView dismissButton = view.findViewById(R.id.paymeterDismiss);
        dismissButton.setText(freeLeft ? R.string.paymeter_continue : R.string.paymeter_close);
        dismissButton.setOnClickListener(v -> onUserDismissed());
        view.findViewById(R.id.paymeterLogin).setOnClickListener(v -> {
            // Login does not use up a free item and does not call onPaymeterDismissed.
            if (handled)
                return;
            handled = true;
            dismissAllowingStateLoss();
            if (eventListener != null)
                eventListener.onLoginButtonClicked();
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onUserDismissed();
    }

    private void onUserDismissed() {
        if (handled)
            return;
        handled = true;
        // Dismisses only while the dialog still shows, because the cancel path reaches this method
        // while the dialog is already closing.
        if (getDialog() != null && getDialog().isShowing())
            dismissAllowingStateLoss();
        PaymeterModel model = PaymeterModel.getInstance();
        // Checked again at dismissal time. Closing with nothing left ("Close") therefore does not
        // add to the used count.
        if (model.canUseFreeContent())
            model.incrementFreeContentUsedCount();
        // Runs after the count is updated, so the listener sees the new count.
        if (eventListener != null)
            eventListener.onPaymeterDismissed();
    }
}
