/*
 * RecyclerView adapter that renders WeightList entries into weightchild rows showing date and
 * weight strings, with each row's background shaded from that entry's colorweight.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MyWeightAdapter extends RecyclerView.Adapter<MyWeightAdapter.ViewHolder> {
    Context context;
    private final ArrayList<WeightList> i_weightarray;
    private final int mAppWidgetId;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate;
        TextView textViewWeight;

        ViewHolder(View itemView) {
            super(itemView);
            this.textViewDate = itemView.findViewById(R.id.childdate);
            this.textViewWeight = itemView.findViewById(R.id.childweight);
        }
    }

    @Override
    public int getItemCount() {
        return this.i_weightarray.size();
    }

    /**
     * The list is held by reference, not copied; getItemCount reads its size on each call, so
     * edits by the caller need an adapter notification to appear.
     */
    MyWeightAdapter(ArrayList<WeightList> array, Context con, int appWidgetId) {
        this.i_weightarray = array;
        this.context = con;
        this.mAppWidgetId = appWidgetId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weightchild, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textViewDate.setText(this.i_weightarray.get(position).datestr);
        holder.textViewWeight.setText(this.i_weightarray.get(position).weightstr);
        // Green and blue drop by the same colorweight*30/100 step while red stays 250: colorweight
        // 0 gives rgb(250,255,215), 100 gives rgb(250,225,185), and 33 gives 990/100 = 9 after
        // truncation, rgb(250,246,206).
        holder.itemView.setBackgroundColor(Color.rgb(250, 255 - ((this.i_weightarray.get(position).colorweight * 30) / 100), 215 - ((this.i_weightarray.get(position).colorweight * 30) / 100)));
    }
}
