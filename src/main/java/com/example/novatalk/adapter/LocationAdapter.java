/*
 * Feeds a RecyclerView one item_location row per LocationInfo, showing callsign, device status,
 * coordinates, battery level and time of day. setLocations swaps in the whole list and redraws
 * every row. Each bind reads the entry's fields and puts a placeholder in place of any null or
 * unparsable value, so a sparse entry still renders.
 */
package com.example.novatalk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.novatalk.R;
import com.example.novatalk.model.LocationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    
    /**
     * Starts empty so getItemCount returns 0 before the first setLocations call.
     */
    private List<LocationInfo> locations = new ArrayList<>();
    /**
     * Output-only 24-hour formatter shared by every row; a parsed time of 14:05:09 displays as
     * exactly that.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    
    public void setLocations(List<LocationInfo> locations) {
        // A null list becomes an empty one. A non-null list is kept by reference, so after
        // changing it the caller must call setLocations again for the rows to redraw.
        this.locations = locations != null ? locations : new ArrayList<>();
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
        LocationInfo location = locations.get(position);
        holder.bind(location);
    }
    
    @Override
    public int getItemCount() {
        return locations.size();
    }
    
    static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCallsign;
        private TextView tvStatus;
        private TextView tvLocation;
        private TextView tvBattery;
        private TextView tvTime;
        
        public LocationViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCallsign = itemView.findViewById(R.id.tvCallsign);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvBattery = itemView.findViewById(R.id.tvBattery);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
        
        public void bind(LocationInfo location) {
            tvCallsign.setText(location.getCallsign() != null ? location.getCallsign() : "未知");
            tvStatus.setText(location.getDeviceStatus() != null ? location.getDeviceStatus() : "未知");
            
            // 显示经纬度
            String coordinates = String.format(Locale.getDefault(), "%.6f, %.6f",
                    location.getLatitude() != null ? location.getLatitude() : 0.0,
                    location.getLongitude() != null ? location.getLongitude() : 0.0);
            // A null latitude or longitude is shown as 0.0, and each value is printed to six
            // decimals in the default locale; for example 31.2 and null give "31.200000,
            // 0.000000".
            tvLocation.setText(coordinates);
            
            // 显示电池电量
            Integer batteryLevel = location.getBatteryLevel();
            // A level of 85 shows as "85%", while a null level shows "--%".
            if (batteryLevel != null) {
                tvBattery.setText(batteryLevel + "%");
            } else {
                tvBattery.setText("--%");
            }
            
            // 显示时间
            if (location.getLocationTime() != null) {
                try {
                    // Expects the time text in yyyy-MM-dd HH:mm:ss form. A new parser is built on
                    // each bind, and only the clock part is kept, so the date never reaches the
                    // display.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .parse(location.getLocationTime());
                    tvTime.setText(dateFormat.format(date));
                } catch (Exception e) {
                    // Any parse error, such as text in another pattern, shows the same placeholder
                    // as a null time.
                    tvTime.setText("--:--:--");
                }
            } else {
                tvTime.setText("--:--:--");
            }
        }
    }
}
