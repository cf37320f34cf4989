/*
 * RecyclerView adapter that shows StepList entries, one stepchild row per entry with its date and
 * step strings, tinting each row by the entry's colorweight.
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

public class MyStepAdapter extends RecyclerView.Adapter<MyStepAdapter.ViewHolder> {
    Context context;
    private final ArrayList<StepList> i_steparray;
    private final int mAppWidgetId;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate;
        TextView textViewStep;

        ViewHolder(View itemView) {
            super(itemView);
            this.textViewDate = itemView.findViewById(R.id.childstepdate);
            this.textViewStep = itemView.findViewById(R.id.childstep);
        }
    }

    @Override
    public int getItemCount() {
        return this.i_steparray.size();
    }

    /**
     * Keeps the caller's list by reference and reads its size on each getItemCount, so changes the
     * caller makes need an adapter notification to show.
     */
    MyStepAdapter(ArrayList<StepList> array, Context con, int appWidgetId) {
        this.i_steparray = array;
        this.context = con;
        this.mAppWidgetId = appWidgetId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stepchild, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textViewDate.setText(this.i_steparray.get(position).datestr);
        holder.textViewStep.setText(this.i_steparray.get(position).stepstr);
        // Red and blue stay fixed while green drops by colorweight*30/100 with integer division:
        // colorweight 0 gives rgb(205,220,255), 50 gives green 205, and 100 gives
        // rgb(205,190,255).
        holder.itemView.setBackgroundColor(Color.rgb(205, 220 - ((this.i_steparray.get(position).colorweight * 30) / 100), 255));
    }
}
