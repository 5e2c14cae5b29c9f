package com.calvabex.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.calvabex.utils.Utils;

/**
 * Base of the app's content fragments; writes their lifecycle to the debug log like
 * MFFragmentActivity does for activities.
 */
public class MFFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Utils.log(getClass().getSimpleName() + "::onAttach()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.log(getClass().getSimpleName() + "::onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.log(getClass().getSimpleName() + "::onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.log(getClass().getSimpleName() + "::onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.log(getClass().getSimpleName() + "::onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.log(getClass().getSimpleName() + "::onDetach()");
    }
}
