/*
 * Downloads ticker items on a background thread and cycles their titles in one marquee TextView,
 * every eight seconds. The worker hands the parsed array back through a main-looper Handler, so
 * items, index and tickerText are touched only on the main thread. The nextItem runnable reposts
 * itself. onResume starts it, onPause stops it, and setItems restarts it when fresh items arrive.
 * onDestroyView clears the pending posts and the view reference, so a later download only refills
 * the list.
 */
package com.calvabex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.WebkitActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.HttpText;
import com.calvabex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The news ticker above the mini player: the items of the document at the ticker config's "url"
 * ({"items": [{"title", "url"}]}), each scrolling across in turn; a tap opens the shown item.
 */
public class TickerFragment extends Fragment {

    private static final String TAG = "TickerFragment";
    /**
     * Milliseconds each title stays before the next one.
     */
    private static final long ITEM_MS = 8000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<JSONObject> items = new ArrayList<>();
    private int index;
    private TextView tickerText;

    /**
     * Reposts itself after each step, so every place that schedules it removes the pending copy
     * first to keep a single chain running.
     */
    private final Runnable nextItem = new Runnable() {
        @Override
        public void run() {
            showItem(index + 1);
            handler.postDelayed(this, ITEM_MS);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticker, container, false);
        // A positive "height" in the config overrides the layout height after Utils.scalePixels.
        // Zero or a missing value keeps the layout's height.
        int height = getTickerConfig().optInt("height");
        if (height > 0 && view.getLayoutParams() != null)
            view.getLayoutParams().height = Utils.scalePixels(requireContext(), height);
        tickerText = view.findViewById(R.id.tickerText);
        // A marquee TextView only scrolls while it is selected.
        tickerText.setSelected(true);
        tickerText.setOnClickListener(v -> openItem());
        loadItems();
        return view;
    }

    private void loadItems() {
        final String url = getTickerConfig().optString("url");
        // Without a URL nothing is fetched and the ticker stays empty.
        if (TextUtils.isEmpty(url))
            return;
        new Thread(() -> {
            try {
                // Network and parse errors are only logged; the ticker keeps whatever it already
                // showed.
                final JSONArray array = new JSONObject(HttpText.get(url)).optJSONArray("items");
                // A post made after onDestroyView still runs; setItems then stores the items and
                // returns at the tickerText check.
                handler.post(() -> setItems(array));
            } catch (Exception e) {
                Log.w(TAG, "ticker download failed: " + e.getMessage());
            }
        }, "Ticker").start();
    }

    /**
     * A missing or invalid config yields an empty object, so optInt gives 0 and optString gives an
     * empty string.
     */
    private static JSONObject getTickerConfig() {
        try {
            return new JSONObject(AppConfig.getTicker());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void setItems(JSONArray array) {
        items.clear();
        // A null array is treated as empty, and items without a title are dropped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && !TextUtils.isEmpty(item.optString("title")))
                items.add(item);
        }
        if (tickerText == null)
            return;
        showItem(0);
        handler.removeCallbacks(nextItem);
        // Rotation needs at least two items and a resumed fragment; otherwise onResume starts it
        // later.
        if (isResumed() && items.size() > 1)
            handler.postDelayed(nextItem, ITEM_MS);
    }

    private void showItem(int position) {
        if (items.isEmpty() || tickerText == null)
            return;
        // Wraps around: with 3 items, showItem(3) from index 2 shows item 0.
        index = position % items.size();
        tickerText.setText(items.get(index).optString("title"));
    }

    private void openItem() {
        if (items.isEmpty())
            return;
        // index is the item on screen, because showItem sets it.
        JSONObject item = items.get(index);
        String url = item.optString("url");
        if (!TextUtils.isEmpty(url))
            startActivity(new Intent(requireContext(), WebkitActivity.class)
                    .putExtra("WebKitUrl", url).putExtra("Title", item.optString("title")));
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(nextItem);
        if (items.size() > 1)
            handler.postDelayed(nextItem, ITEM_MS);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(nextItem);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending nextItem together with any queued setItems post.
        handler.removeCallbacksAndMessages(null);
        tickerText = null;
        super.onDestroyView();
    }
}
