package com.talralio.printerbluetooth.model;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.printerbluetooth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders each DataKasir as one text line with fixed sizes: 12dp normal, 24dp for fontb or scale,
 * all using the struk2 fonts.
 */
public class CasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> dataJudul;

    private Context context;

    public CasAdapter(Context context) {
        this.context = context;
        dataJudul = new ArrayList<>();
    }

    public List<DataKasir> getData() {
        return dataJudul;
    }

    public void setData(List<DataKasir> dataJudul) {
        this.dataJudul = dataJudul;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, layoutInflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder = null;
        View v = inflater.inflate(R.layout.item_kasir, parent, false);
        viewHolder = new NisnVH(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DataKasir nisn = dataJudul.get(position);
        final NisnVH nisnVH = (NisnVH) holder;
        nisnVH.tvNama.setText(nisn.getNama());
        // Sizes are in dp turned into pixels by hand; at density 2.0, size2 is 24px and wide is
        // 48px.
        final float scale = context.getResources().getDisplayMetrics().density;
        float size2 = 12 * scale;
        float wide = 24 * scale;
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3, context.getResources().getDisplayMetrics());
        // Taller lines (scale, wide or fontb) take a larger negative top margin: -6dp against
        // -3dp, or -12px against -6px at density 2.0.
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -6, context.getResources().getDisplayMetrics());
        if(nisn.getCenter()){
            nisnVH.tvNama.setGravity(Gravity.CENTER_HORIZONTAL);
        }else {
            nisnVH.tvNama.setGravity(Gravity.START);
        }
        if(nisn.getTebal()){
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2bold.ttf");
            nisnVH.tvNama.setTypeface(type);
        }else {
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2.ttf");
            nisnVH.tvNama.setTypeface(type);
        }
        // The bottom margin adds 5 raw pixels to a negative dp value, so at density 2.0 it is -6 +
        // 5 = -1px.
        if(nisn.getScale() || nisn.getWide() || nisn.getFontb()){
            layoutParams.setMargins(0, marginInMM2, 0, marginInMM + 5);
        }else {
            layoutParams.setMargins(0, marginInMM, 0, 0);
        }
        nisnVH.tvNama.setLayoutParams(layoutParams);
        // Normal size and 0.9 stretch are set first, so rows with no flag keep them and a recycled
        // holder never keeps an earlier row's size.
        nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
        nisnVH.tvNama.setTextScaleX(0.9f);
        // Only the first matching flag counts: fontb wins over wide, and wide over scale.
        if(nisn.getFontb()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            nisnVH.tvNama.setTextScaleX(0.9f);
        }else if(nisn.getWide()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
            nisnVH.tvNama.setTextScaleX(1.8f);
        }else if(nisn.getScale()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            // Scale doubles the height and squeezes the width to 0.44, so glyphs look tall and
            // narrow.
            nisnVH.tvNama.setTextScaleX(0.44f);
        }
    }

    @Override
    public int getItemCount() {
        // setData may hand in null; the count then reads 0, but add and bind would throw.
        return dataJudul == null ? 0 : dataJudul.size();
    }

    public void add(DataKasir r) {
        dataJudul.add(r);
        notifyItemInserted(dataJudul.size() - 1);
    }

    public void addAll(List<DataKasir> moveResults) {
        for (DataKasir result : moveResults) {
            add(result);
        }
    }

    public void remove(DataKasir r) {
        int position = dataJudul.indexOf(r);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Removes from the head one at a time so each removal is notified at position 0.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataKasir getItem(int position) {
        return dataJudul.get(position);
    }

    protected class NisnVH extends RecyclerView.ViewHolder {
        private TextView tvNama;

        public NisnVH(View itemView) {
            super(itemView);

            tvNama = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
