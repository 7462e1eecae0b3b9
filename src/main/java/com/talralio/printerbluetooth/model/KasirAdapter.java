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
 * Draws lines using the size and space given per item and picks between the struk and struk2 font
 * sets.
 */
public class KasirAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> dataJudul;

    private Context context;

    public KasirAdapter(Context context) {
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
        final float scale = context.getResources().getDisplayMetrics().density;
        // Unboxing getSize, getSpace and the flags throws NullPointerException when the JSON lacks
        // them.
        float size = nisn.getSize() * scale;
        float wide = nisn.getSize() * 2 * scale;
        int marginInDP2 = (int) (nisn.getSpace() * scale);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  nisn.getSize() / 2.6f - 2 * (nisn.getSize() / 2.6f), context.getResources().getDisplayMetrics());
        int marginInMM3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  nisn.getSize() / 4 - 2 * (nisn.getSize() / 4), context.getResources().getDisplayMetrics());
        // For scaled rows the text is doubled, so the pull-up doubles too: size 13 gives -10dp and
        // -6.5dp.
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((nisn.getSize() * 2) / 2.6f) - 2 * ((nisn.getSize() * 2) / 2.6f), context.getResources().getDisplayMetrics());
        int marginInMM4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (nisn.getSize() * 2 / 4) - 2 * (nisn.getSize() * 2 / 4), context.getResources().getDisplayMetrics());
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        if(nisn.getCenter()){
            nisnVH.tvNama.setGravity(Gravity.CENTER_HORIZONTAL);
        }else {
            nisnVH.tvNama.setGravity(Gravity.START);
        }

        if(nisn.getFont()){
            if(nisn.getTebal()){
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/strukbold.ttf");
                nisnVH.tvNama.setTypeface(type);
            }else{
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk.ttf");
                nisnVH.tvNama.setTypeface(type);
            }
            if(nisn.getScale()){
                layoutParams.setMargins(0, marginInMM2, 0, 0);
            }else {
                layoutParams.setMargins(0, marginInMM, 0, 0);
            }
        }else {
            if(nisn.getTebal()){
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2bold.ttf");
                nisnVH.tvNama.setTypeface(type);
            }else{
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2.ttf");
                nisnVH.tvNama.setTypeface(type);
            }
            if(nisn.getScale()){
                layoutParams.setMargins(0, marginInMM4, 0, 0);
            }else {
                layoutParams.setMargins(0, marginInMM3, 0, 0);
            }
        }
        // Padding is set on both branches because holders are reused and would otherwise keep the
        // last row's padding.
        if (nisn.getSpace()!=0){
            nisnVH.tvNama.setPadding(0,0,0, marginInDP2);
        }else {
            nisnVH.tvNama.setPadding(0,0,0, 0);
        }

        nisnVH.tvNama.setLayoutParams(layoutParams);
        // Scale doubles the height and halves the width, so scaled text takes the same line width
        // as plain text.
        if(nisn.getScale()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            nisnVH.tvNama.setTextScaleX(0.5f);
        }else{
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Resets the stretch to 1 so a recycled holder drops an earlier 0.5.
            nisnVH.tvNama.setTextScaleX(1);
        }
    }

    @Override
    public int getItemCount() {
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

    /**
     * Each removal is notified separately instead of as one range change.
     */
    public void clear() {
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
