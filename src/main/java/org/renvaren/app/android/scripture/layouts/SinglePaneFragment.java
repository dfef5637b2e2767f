/*
 * Shows all passages in one scrolling list and keeps the last one the user picks, so that
 * updateSelection can publish that single id to the shared Selection. onCreateView wires a
 * PassageAdapter whose selection callback sets selectedPassage. Nothing resets that field, so
 * until a pick is made, updateSelection leaves the selection empty.
 */
package org.renvaren.app.android.scripture.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.shared.app.scripture.model.selection.Selection;
import lib.shared.app.scripture.model.passage.Passage;
import lib.shared.app.scripture.model.passage.Passages;
import lib.shared.app.scripture.model.layout.PaneLayout;

import org.renvaren.app.android.scripture.LayoutResources;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.adapters.PassageAdapter;

public class SinglePaneFragment extends BaseLayoutFragment {

    /**
     * Last passage reported by the adapter's selection callback. It is null until the user picks
     * one and is not written to any saved state here.
     */
    private Passage selectedPassage;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param passages passages to start with
     * @return A new instance of fragment SinglePaneFragment.
     */
    public static SinglePaneFragment newInstance(Passages passages) {
        SinglePaneFragment fragment = new SinglePaneFragment();
        fragment.setPassages(passages);
        return fragment;
    }

    /**
     * Constructor
     */
    public SinglePaneFragment() {
    }

    /**
     * Clears and refills the selection with at most one id; if nothing has been picked yet, the
     * selection ends up empty.
     */
    public void updateSelection() {
        Selection selection = getSelection();
        selection.getItems().clear();
        // Add the selected passage, if any
        if (selectedPassage != null) {
            selection.getItems().add(selectedPassage.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutResources.layout_single_pane, container, false);

        // Set the title
        TextView lblTitle = view.findViewById(ResourceIds.lblTitle);
        lblTitle.setText(getText("Layout_Single_Pane"));
        applyStyle(lblTitle, "ui.layouts.title");

        final RecyclerView listView = view.findViewById(ResourceIds.listView);
        // Tells RecyclerView that changes to the items do not change the size of the list view
        // itself.
        listView.setHasFixedSize(true);
        // LinearLayoutManager lays items out as a vertical list by default.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        PassageAdapter adapter = new PassageAdapter(listView, this.getActivity(), getConfig());
        // Both the full item set and the visible item set receive every passage, so the list
        // starts unfiltered.
        adapter.setItems(getAllPassages());
        adapter.setVisibleItems(getAllPassages());
        // Remember the passage the user selects
        adapter.setOnPassageSelectedListener(new PassageAdapter.OnPassageSelectedListener() {
            @Override
            public void onPassageSelected(View view, Passage item) {
                selectedPassage = item;
            }
        });

        // Set the adapter
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public PaneLayout getLayoutType() {
        // Identifies this fragment's arrangement as PaneLayout.SINGLE_PANE.
        return PaneLayout.SINGLE_PANE;
    }

}
