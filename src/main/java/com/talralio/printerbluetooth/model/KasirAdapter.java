/*
 * Binds DataKasir lines to RecyclerView TextViews, taking the sizing from each row: size gives the
 * text height in dp, and space gives an optional bottom padding. The font flag chooses between two
 * font families and tebal chooses the bold variant. Each family has its own negative top margin, a
 * fraction of the text height that doubles for scale rows. scale also doubles the height and
 * halves glyph width. Holder creation and the list helpers match the other adapters.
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

public class KasirAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DataKasir> rows;

    private Context context;

    public KasirAdapter(Context context) {
        this.context = context;
        rows = new ArrayList<>();
    }

    public List<DataKasir> getData() {
        return rows;
    }

    /**
     * Replaces the list without notifying; getItemCount treats a null list as empty.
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
        // Every branch below sets its property on both sides so a recycled holder never keeps an
        // earlier row's style. size, space and every flag read here are unboxed and must be
        // non-null.
        final DataKasir row = rows.get(position);
        final RowViewHolder rowHolder = (RowViewHolder) holder;
        rowHolder.tvNama.setText(row.getNama());
        final float scale = context.getResources().getDisplayMetrics().density;
        // With size 13 at density 2.0, size is 26 px and wide is 52 px.
        float size = row.getSize() * scale;
        float wide = row.getSize() * 2 * scale;
        // Plain multiply and truncate: space 4 at density 2.0 gives 8 px, and space 1.3 gives 2
        // px.
        int marginInDP2 = (int) (row.getSpace() * scale);
        // negative margins tighten the line spacing
        int marginInMM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  row.getSize() / 2.6f - 2 * (row.getSize() / 2.6f), context.getResources().getDisplayMetrics());
        int marginInMM3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  row.getSize() / 4 - 2 * (row.getSize() / 4), context.getResources().getDisplayMetrics());
        int marginInMM2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((row.getSize() * 2) / 2.6f) - 2 * ((row.getSize() * 2) / 2.6f), context.getResources().getDisplayMetrics());
        int marginInMM4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (row.getSize() * 2 / 4) - 2 * (row.getSize() * 2 / 4), context.getResources().getDisplayMetrics());
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        if(row.getCenter()){
            rowHolder.tvNama.setGravity(Gravity.CENTER_HORIZONTAL);
        }else {
            rowHolder.tvNama.setGravity(Gravity.START);
        }

        // The font flag picks both the typeface family and which pair of margins applies:
        // marginInMM and marginInMM2, or marginInMM3 and marginInMM4.
        if(row.getFont()){
            if(row.getTebal()){
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/strukbold.ttf");
                rowHolder.tvNama.setTypeface(type);
            }else{
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk.ttf");
                rowHolder.tvNama.setTypeface(type);
            }
            if(row.getScale()){
                layoutParams.setMargins(0, marginInMM2, 0, 0);
            }else {
                layoutParams.setMargins(0, marginInMM, 0, 0);
            }
        }else {
            if(row.getTebal()){
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2bold.ttf");
                rowHolder.tvNama.setTypeface(type);
            }else{
                Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/struk2.ttf");
                rowHolder.tvNama.setTypeface(type);
            }
            if(row.getScale()){
                layoutParams.setMargins(0, marginInMM4, 0, 0);
            }else {
                layoutParams.setMargins(0, marginInMM3, 0, 0);
            }
        }
        // Padding is set back to 0 when there is no space, so a recycled holder drops the previous
        // row's padding.
        if (row.getSpace()!=0){
            rowHolder.tvNama.setPadding(0,0,0, marginInDP2);
        }else {
            rowHolder.tvNama.setPadding(0,0,0, 0);
        }

        rowHolder.tvNama.setLayoutParams(layoutParams);
        // Double height at 0.5 stretch keeps glyphs about as wide as the normal size. The else
        // branch restores scaleX 1 because the holder may have been scaled before.
        if(row.getScale()){
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, wide);
            rowHolder.tvNama.setTextScaleX(0.5f);
        }else{
            rowHolder.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            rowHolder.tvNama.setTextScaleX(1);
        }
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    public void add(DataKasir r) {
        rows.add(r);
        // Notifies the appended index, which is the size minus one after the add.
        notifyItemInserted(rows.size() - 1);
    }

    public void addAll(List<DataKasir> items) {
        for (DataKasir result : items) {
            add(result);
        }
    }

    public void remove(DataKasir r) {
        // Removes only the first match found by equals, and ignores a row that isn't in the list.
        int position = rows.indexOf(r);
        if (position > -1) {
            rows.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Each pass removes and notifies index 0 until the list is empty; it stops immediately for
        // a null list.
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
