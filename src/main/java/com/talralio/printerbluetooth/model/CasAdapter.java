/*
 * Shows a list of DataKasir lines in a RecyclerView, each drawn as one TextView styled like a
 * receipt line. onCreateViewHolder inflates item_kasir into a RowViewHolder, and onBindViewHolder
 * turns the row's center, tebal, fontb, wide and scale flags into gravity, a bundled font, a text
 * size, a horizontal stretch and negative margins. Sizes here are fixed at 12 dp and 24 dp,
 * whatever size the row carries. The add, remove and clear helpers send per-item notifications,
 * while setData swaps the list silently.
 */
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

public class CasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> rows;

    private Context context;

    public CasAdapter(Context context) {
        this.context = context;
        rows = new ArrayList<>();
    }

    public List<DataKasir> getData() {
        return rows;
    }

    /**
     * Replaces the list without any change notification, so the RecyclerView shows the new rows
     * only after a later notify call.
     */
    public void setData(List<DataKasir> rows) {
        this.rows = rows;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, layoutInflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_kasir, parent, false);
        return new RowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every property below is set on both sides of its branch because holders are recycled and
        // would otherwise keep the previous row's style. Each Boolean flag is unboxed in the
        // conditions, so it must be non-null.
        final DataKasir row = rows.get(position);
        final RowViewHolder rowHolder = (RowViewHolder) holder;
        rowHolder.tvNama.setText(row.getNama());
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.0, size2 is 24 px and wide is 48 px.
        float size2 = 12 * scale;
        float wide = 24 * scale;
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3, context.getResources().getDisplayMetrics());
        // The dp value is converted to px and then truncated toward zero. At density 2.0 this
        // gives -6 px and -12 px; at 1.5, -3 dp is -4.5 px and becomes -4.
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -6, context.getResources().getDisplayMetrics());
        if(row.getCenter()){
            rowHolder.tvNama.setGravity(Gravity.CENTER_HORIZONTAL);
        }else {
            rowHolder.tvNama.setGravity(Gravity.START);
        }
        if(row.getTebal()){
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2bold.ttf");
            rowHolder.tvNama.setTypeface(type);
        }else {
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2.ttf");
            rowHolder.tvNama.setTypeface(type);
        }
        // Large or stretched rows get the bigger -6 dp pull-up, plus a bottom margin of the -3 dp
        // value plus 5 px, for example -6 + 5 = -1 px at density 2.0.
        if(row.getScale() || row.getWide() || row.getFontb()){
            layoutParams.setMargins(0, marginInMM2, 0, marginInMM + 5);
        }else {
            layoutParams.setMargins(0, marginInMM, 0, 0);
        }
        rowHolder.tvNama.setLayoutParams(layoutParams);
        // These are the baseline values, overridden below. fontb wins over wide, which wins over
        // scale, so a row with both fontb and scale gets 24 dp at 0.9 stretch.
        rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
        rowHolder.tvNama.setTextScaleX(0.9f);
        if(row.getFontb()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            rowHolder.tvNama.setTextScaleX(0.9f);
        }else if(row.getWide()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
            rowHolder.tvNama.setTextScaleX(1.8f);
        }else if(row.getScale()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            // scale doubles the height to 24 dp and narrows glyphs to 0.44 of their width.
            rowHolder.tvNama.setTextScaleX(0.44f);
        }
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    public void add(DataKasir r) {
        rows.add(r);
        // The position is the new last index: adding to a list of three rows reports item 3.
        notifyItemInserted(rows.size() - 1);
    }

    public void addAll(List<DataKasir> items) {
        for (DataKasir result : items) {
            add(result);
        }
    }

    public void remove(DataKasir r) {
        // indexOf matches by equals, so only the first matching occurrence is removed, and a row
        // that isn't in the list is ignored.
        int position = rows.indexOf(r);
        if (position > -1) {
            rows.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Removes position 0 one at a time, each with its own removal notification, until the
        // count reaches zero.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataKasir getItem(int position) {
        return rows.get(position);
    }

    protected class RowViewHolder extends RecyclerView.ViewHolder {
        private TextView tvNama;

        public RowViewHolder(View itemView) {
            super(itemView);

            tvNama = itemView.findViewById(R.id.text);
        }
    }
}
