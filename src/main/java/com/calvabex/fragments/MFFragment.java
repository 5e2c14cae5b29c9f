package com.calvabex.fragments;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.Utils;

/**
 * Base of the app's content fragments; writes their lifecycle to the debug log like
 * MFFragmentActivity does for activities. On the section front, Back takes the list out of its
 * container when a home screen can take over (SectionFrontActivity.shouldFinishAppOnBackPress), so
 * that the container's onChildViewRemoved brings it up; otherwise the activity finishes.
 */
public class MFFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Utils.log(getClass().getSimpleName() + "::onAttach()");
        if (context instanceof SectionFrontActivity) {
            SectionFrontActivity activity = (SectionFrontActivity) context;
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!activity.shouldFinishAppOnBackPress())
                        getParentFragmentManager().beginTransaction().remove(MFFragment.this).commitAllowingStateLoss();
                }
            });
        }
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
