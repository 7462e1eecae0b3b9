/*
 * Renders DataKasir lines in a RecyclerView as TextViews, using the same holder, layout and list
 * helpers as the other adapters. Here fontb picks the base height (13.5 dp with it, 18 dp
 * without), and every margin is derived from that height. scale and wide combine: both together
 * give double height at normal stretch, wide alone stretches glyphs sideways, and scale alone
 * doubles height and narrows glyphs. The add, remove and clear helpers notify per item; setData
 * and edits made through getData do not.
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

public class CusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> rows;

    private Context context;

    public CusAdapter(Context context) {
        this.context = context;
        rows = new ArrayList<>();
    }

    public List<DataKasir> getData() {
        return rows;
    }

    /**
     * Swaps the backing list without notifying, so the view keeps showing the old rows until
     * something calls a notify method.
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
        // Each Boolean flag read below is unboxed, so a row missing center, tebal, scale, wide or
        // fontb cannot be bound.
        final DataKasir row = rows.get(position);
        final RowViewHolder rowHolder = (RowViewHolder) holder;
        rowHolder.tvNama.setText(row.getNama());
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.0, fontb rows get 27 px and 54 px, and other rows get 36 px and 72 px.
        float size = (row.getFontb()) ? 13.5f * scale : 18f * scale;
        float wide = (row.getFontb()) ? 13.5f * 2 * scale : 18f * 2 * scale;
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, row.getFontb() ? (13.5f/4 - 2*(13.5f/4)) : (18f/4 - 2*(18f/4)), context.getResources().getDisplayMetrics());
        // The same rule applied to the doubled height gives -6.75 dp or -9 dp. The result is
        // truncated after conversion, so -13.5 px becomes -13.
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, row.getFontb() ? 13.5f * 2 / 4 - 2 * (13.5f * 2 / 4) : 18f * 2 / 4 - 2 * (18f * 2 / 4), context.getResources().getDisplayMetrics());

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
        // Only scale or wide rows take the larger pull-up, plus a bottom margin of the small
        // offset plus 5 px, for example -9 + 5 = -4 px. fontb alone does not trigger this branch.
        if(row.getScale() || row.getWide()){
            layoutParams.setMargins(0, marginInMM2, 0, marginInMM + 5);
        }else {
            layoutParams.setMargins(0, marginInMM, 0, 0);
        }
        rowHolder.tvNama.setLayoutParams(layoutParams);
        // These defaults are reapplied on every bind because holders are recycled. A row with
        // neither flag keeps the base height at 0.9 stretch.
        rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        rowHolder.tvNama.setTextScaleX(0.9f);
        // The combined case is tested first; checking wide alone earlier would swallow rows that
        // have both flags.
        if(row.getScale() && row.getWide()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            rowHolder.tvNama.setTextScaleX(0.9f);
        }else if(row.getWide()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // wide keeps the base height and draws glyphs 1.8 times as broad.
            rowHolder.tvNama.setTextScaleX(1.8f);
        }else if(row.getScale()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            rowHolder.tvNama.setTextScaleX(0.44f);
        }
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    public void add(DataKasir r) {
        rows.add(r);
        // Reports the index of the appended element, which is the list size minus one after the
        // add.
        notifyItemInserted(rows.size() - 1);
    }

    public void addAll(List<DataKasir> items) {
        for (DataKasir result : items) {
            add(result);
        }
    }

    public void remove(DataKasir r) {
        // Removes only the first element equal to r. DataKasir shows no equals override, so this
        // matches the same instance.
        int position = rows.indexOf(r);
        if (position > -1) {
            rows.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Each pass removes and notifies index 0, stopping once getItemCount is zero. It stops
        // immediately when the list is null.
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
