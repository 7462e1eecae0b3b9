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
 * Like CasAdapter, but the base size is 13.5dp when fontb is set and 18dp otherwise, with wide at
 * twice that.
 */
public class CusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> dataJudul;

    private Context context;

    public CusAdapter(Context context) {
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
        float size = (nisn.getFontb()) ? 13.5f * scale : 18f * scale;
        float wide = (nisn.getFontb()) ? 13.5f * 2 * scale : 18f * 2 * scale;
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nisn.getFontb() ? (13.5f/4 - 2*(13.5f/4)) : (18f/4 - 2*(18f/4)), context.getResources().getDisplayMetrics());
        // Same for the doubled size: -6.75dp for fontb, -9dp otherwise; at density 2.0 that is
        // -13px and -18px.
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nisn.getFontb() ? 13.5f * 2 / 4 - 2 * (13.5f * 2 / 4) : 18f * 2 / 4 - 2 * (18f * 2 / 4), context.getResources().getDisplayMetrics());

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
        // Here fontb alone does not pick the larger margin; only scale or wide does, as fontb
        // already changed the sizes above.
        if(nisn.getScale() || nisn.getWide()){
            layoutParams.setMargins(0, marginInMM2, 0, marginInMM + 5);
        }else {
            layoutParams.setMargins(0, marginInMM, 0, 0);
        }
        nisnVH.tvNama.setLayoutParams(layoutParams);
        nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        nisnVH.tvNama.setTextScaleX(0.9f);
        // Scale together with wide gives double height at the normal 0.9 width, i.e. a plainly
        // larger glyph; alone, each flag stretches only one axis.
        if(nisn.getScale() && nisn.getWide()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            nisnVH.tvNama.setTextScaleX(0.9f);
        }else if(nisn.getWide()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            nisnVH.tvNama.setTextScaleX(1.8f);
        }else if(nisn.getScale()){
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            nisnVH.tvNama.setTextScaleX(0.44f);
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

    /**
     * Uses indexOf, so with duplicate or equal items only the first match goes; a missing item is
     * ignored.
     */
    public void remove(DataKasir r) {
        int position = dataJudul.indexOf(r);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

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
