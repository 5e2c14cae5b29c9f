/*
 * Shows the stations from StationsModel in a list, fetching them on a worker thread when the model
 * has not loaded yet. The result is posted back to the main looper. showStations switches between
 * the list and an empty label. The adapter binds name, description, a Glide-loaded icon and the
 * favourite star. A row tap hands the station to SectionFrontActivity for playback.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;

import java.util.ArrayList;

/** Lists the stations of the stations section; a tap plays one, the star marks a favourite. */
public class DiscoverStationsFragment extends Fragment {

    private RecyclerView mList;
    private TextView mEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_stations, container, false);
        mList = view.findViewById(R.id.stationsList);
        mEmpty = view.findViewById(R.id.stationsEmpty);
        mList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StationsModel model = StationsModel.getInstance();
        // Three cases. With no model the empty label shows. A loaded model's list is shown at
        // once. Otherwise the list is fetched off the main thread.
        if (model == null) {
            showStations(null);
        } else if (model.isLoaded()) {
            showStations(model.getStationsList());
        } else {
            new Thread(() -> {
                // getStationsListImmediate runs on a named worker thread so the main thread does
                // not wait. The result is posted back, because views may only be changed on the
                // main thread.
                ArrayList<Station> stations = model.getStationsListImmediate().getStationsList();
                new Handler(Looper.getMainLooper()).post(() -> showStations(stations));
            }, "DiscoverStations").start();
        }
    }

    private void showStations(ArrayList<Station> stations) {
        // The posted result can arrive after the view has been destroyed. With no view, it is
        // dropped.
        if (getView() == null) return;
        // A null list and an empty list are treated alike. The label shows and the adapter is set
        // to null, so no old rows remain.
        boolean empty = stations == null || stations.isEmpty();
        mEmpty.setText("No stations available");
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        mList.setAdapter(empty ? null : new StationsAdapter(stations));
    }

    private void play(Station station) {
        if (getActivity() instanceof SectionFrontActivity) {
            ((SectionFrontActivity) getActivity()).sendPlaybackRequest(station, false);
        }
    }

    private class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.Holder> {
        private final ArrayList<Station> mStations;

        StationsAdapter(ArrayList<Station> stations) {
            mStations = stations;
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name, description;
            final ImageButton favorite;

            Holder(View row) {
                super(row);
                icon = row.findViewById(R.id.stationIcon);
                name = row.findViewById(R.id.stationName);
                description = row.findViewById(R.id.stationDescription);
                favorite = row.findViewById(R.id.stationFavorite);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_station, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Station station = mStations.get(position);
            holder.name.setText(station.getDisplayName());
            holder.description.setText(station.getDescription());
            Glide.with(holder.icon).load(station.getIconUrl()).placeholder(R.drawable.app_icon).into(holder.icon);
            StationsModel model = StationsModel.getInstance();
            // The star shows the model's favourite state at bind time. Without a model, every star
            // shows as off.
            boolean favorite = model != null && model.isFavorite(station);
            holder.favorite.setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
            holder.favorite.setOnClickListener(v -> {
                // The click reads the current favourite state again and flips it. It then rebinds
                // this row, at its position at click time, so the star icon follows.
                if (model == null) return;
                model.setFavorite(station, !model.isFavorite(station));
                notifyItemChanged(holder.getBindingAdapterPosition());
            });
            // Playback is requested only when the host is a SectionFrontActivity; under any other
            // host the tap does nothing.
            holder.itemView.setOnClickListener(v -> play(station));
        }

        @Override
        public int getItemCount() {
            return mStations.size();
        }
    }
}
