/*
 * Feeds a RecyclerView with one row per hourly weather record, each inflated from
 * hourly_forecast_item. onCreateViewHolder inflates a row, and ViewHolder caches its four child
 * views so binding does no lookups. onBindViewHolder fills those views for a position. For empty
 * fields it falls back to a blank hour, "--" for temperature, or a hidden precipitation view, and
 * it gives only the last row an end margin. The list and click listener passed to the constructor
 * are stored as given and shared by every row.
 */
package com.calvabex.weather;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

public class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {

    /**
     * The list is not copied, so changes its owner makes show up once the adapter is notified of
     * them.
     */
    private ArrayList<Weather.HourWeather> hourlyForecastList = null;
    private View.OnClickListener onClickListener = null;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView tvHour = null;
        private AppCompatTextView tvTemperature = null;
        private AppCompatImageView ivWeatherThumbnail = null;
        private AppCompatTextView tvPrecipChance = null;

        public ViewHolder(View itemview) {
            super(itemview);
            tvHour = itemview.findViewById(R.id.tvHour);
            tvTemperature = itemview.findViewById(R.id.tvTemperature);
            ivWeatherThumbnail = itemview.findViewById(R.id.ivWeatherThumbnail);
            tvPrecipChance = itemview.findViewById(R.id.tvPrecipChance);
         }
    }

    public HourlyForecastViewAdapter(ArrayList<Weather.HourWeather> hourForecast, View.OnClickListener listener) {
        this.hourlyForecastList = hourForecast;
        this.onClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_forecast_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // This is set on every bind because holders are recycled. The same listener serves
            // every row, so it gets only the clicked view to go on.
            holder.itemView.setOnClickListener(onClickListener);
            Weather.HourWeather weatherInfo = hourlyForecastList.get(position);

            // Clearing the text in the else branch matters, because a recycled holder would
            // otherwise keep the previous row's hour.
            if (!TextUtils.isEmpty(weatherInfo.date)) {
                holder.tvHour.setText(weatherInfo.date);
            } else {
                holder.tvHour.setText("");
            }
            if (!TextUtils.isEmpty(weatherInfo.temp)) {
                // Appends a degree sign, so a temp of "21" shows as 21°.
                holder.tvTemperature.setText(String.format("%s\u00B0",weatherInfo.temp));
            } else {
                holder.tvTemperature.setText("--");
            }
            if (!TextUtils.isEmpty(weatherInfo.precipMM)) {
                // Shows the value with a percent sign, so "40" becomes "40 %"; %% is the escaped
                // literal percent.
                holder.tvPrecipChance.setText(String.format("%s %%", weatherInfo.precipMM));
                holder.tvPrecipChance.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the row collapses; the VISIBLE call above
                // restores it when a recycled holder gets a value again.
                holder.tvPrecipChance.setVisibility(View.GONE);
            }

            // Glide loads the icon URL into the image view, and a new load into a recycled view
            // replaces its earlier request.
            Glide.with(holder.ivWeatherThumbnail)
                    .load(weatherInfo.weatherIconUrl)
                    .into(holder.ivWeatherThumbnail);

            // The cast relies on the row's parent being a RecyclerView, whose params carry
            // margins.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Only the final row gets sideMargin at its end; with 24 items, position 23 gets it.
            // Other rows are reset to 0, so a recycled former last row does not keep its margin.
            if(position == getItemCount() -1) //last item
                layoutParams.setMarginEnd(holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.sideMargin));
            else
                layoutParams.setMarginEnd(0);


        } catch (Exception e) {
            // Any failure while binding is printed and swallowed, so the row can stay partly
            // filled instead of crashing the list.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return hourlyForecastList.size();
    }

}
