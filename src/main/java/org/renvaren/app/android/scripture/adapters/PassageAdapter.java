/*
 * Shows a RecyclerView list of passage names, each row a TextView built in code. Callers pass in a
 * list through setItems or setVisibleItems. A tap or a call to select records one selected
 * position, greys that row and tells the listener. The selection is kept as a position, not a
 * passage, so replacing the list clears it.
 */
package org.renvaren.app.android.scripture.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.common.AppConfig;
import app.resources.PlatformHelper;
import app.resources.util.UiUtils;
import lib.shared.app.scripture.model.passage.Passage;

// A list of passage names; tapping a row selects its passage.
public class PassageAdapter extends RecyclerView.Adapter<PassageAdapter.ViewHolder> {

    /**
     * The style selector whose properties and typeface style every row.
     */
    private static final String STYLE = "ui.layouts.list";

    public interface OnPassageSelectedListener {
        void onPassageSelected(View view, Passage item);
    }

    private final RecyclerView recyclerView;
    private final Context context;
    private final AppConfig config;
    private List<Passage> visibleItems = new ArrayList<>();
    private OnPassageSelectedListener listener;
    /**
     * NO_POSITION means no row is selected. Otherwise this must be a valid index into
     * visibleItems.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public PassageAdapter(RecyclerView recyclerView, Context context, AppConfig config) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.config = config;
    }

    // The passages of the list; it shows them all until setVisibleItems
    public void setItems(List<Passage> items) {
        setVisibleItems(items);
    }

    public void setVisibleItems(List<Passage> items) {
        visibleItems = items;
        // Any old index may not match the new list, so the selection is cleared before every row
        // is redrawn.
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setOnPassageSelectedListener(OnPassageSelectedListener listener) {
        this.listener = listener;
    }

    // Selects the passage at the position (none if -1), as a tap does
    public void select(View view, int position) {
        // A position must be NO_POSITION or an index into visibleItems, because it is passed to
        // get.
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous != RecyclerView.NO_POSITION) {
            // Redraws the row that was selected so that its grey background goes back to
            // transparent.
            notifyItemChanged(previous);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
            if (listener != null) {
                // The listener runs after the highlight has been requested. Selecting the same row
                // again calls it again.
                listener.onPassageSelected(view, visibleItems.get(position));
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Twelve dp of padding on every side, converted to pixels for this screen's density.
        int padding = UiUtils.dpToPx(context, 12);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(Color.BLACK);
        UiUtils.applyStyle(config.getAppDefinition(), row, STYLE, PlatformHelper.INSTANCE.getTypeface(config, STYLE, context));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the position at tap time because RecyclerView reuses holders for other
                // positions. During a layout change this can be NO_POSITION, which only clears the
                // selection.
                select(view, recyclerView.getChildAdapterPosition(view));
            }
        });
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(visibleItems.get(position).getName());
        // Every row is redrawn whenever it is bound, so a recycled row loses the highlight of its
        // old position.
        holder.text.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
