/*
 * Lets the user choose a passage for each of two panes from one shared list of collection
 * passages, with a spinner per pane. onCreateView loads collectionNames and collectionPassages and
 * gives both spinners adapters over the same names, so a position means the same passage in either
 * pane. Each spinner's listener sends both panes' passages, with its own new choice, to
 * updatePanes along with its pane index. onResume restores the stored positions and
 * updateSelection reads them back into the Selection. Both need the spinners set by onCreateView.
 */
package org.renvaren.app.android.scripture.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lib.shared.app.scripture.model.selection.Selection;
import lib.shared.app.scripture.model.passage.Passage;
import lib.shared.app.scripture.model.passage.Passages;
import lib.shared.app.scripture.model.layout.PaneLayout;

import java.util.ArrayList;

import org.renvaren.app.android.scripture.LayoutResources;
import org.renvaren.app.android.scripture.ResourceIds;

public class TwoPaneFragment extends BaseLayoutFragment {

    public static TwoPaneFragment newInstance(Passages passages) {
        TwoPaneFragment fragment = new TwoPaneFragment();
        fragment.setPassages(passages);
        return fragment;
    }

    public TwoPaneFragment() {
    }

    /**
     * Reads both spinner positions directly, turns a negative one into null, then rebuilds the
     * selection in pane order. For example, positions 2 and -1 give just the id of
     * collectionPassages[2]. Choosing the same passage in both panes adds its id twice, since
     * nothing here removes duplicates.
     */
    public void updateSelection() {
        Passage passage1 = null;
        int sel = firstSpinner.getSelectedItemPosition();
        if (sel >= 0) {
            passage1 = collectionPassages.get(sel);
        }
        Passage passage2 = null;
        sel = secondSpinner.getSelectedItemPosition();
        if (sel >= 0) {
            passage2 = collectionPassages.get(sel);
        }
        Selection selection = getSelection();
        selection.getItems().clear();
        if (passage1 != null) {
            selection.getItems().add(passage1.getId());
        }
        if (passage2 != null) {
            selection.getItems().add(passage2.getId());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutResources.layout_two_pane, container, false);

        // Set the headings
        TextView lblTitle = view.findViewById(ResourceIds.lblTitle);
        lblTitle.setText(getText("Layout_Two_Pane"));
        applyStyle(lblTitle, "ui.layouts.title");

        // Fresh lists are built each time the view is created. Both spinner adapters share
        // collectionNames, and spinner positions index collectionPassages.
        collectionNames = new ArrayList<>();
        collectionPassages = new ArrayList<>();
        loadCollectionPassages(collectionPassages, collectionNames);

        TextView lblPane = view.findViewById(ResourceIds.lblCollection1);
        lblPane.setText("1");
        applyStyle(lblPane, "ui.layouts.number");

        // Set up the collection spinner
        ArrayAdapter<String> firstAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, collectionNames);
        firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firstSpinner = view.findViewById(ResourceIds.spnCollection1);
        firstSpinner.setAdapter(firstAdapter);
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                // This pane's passage comes from the position argument rather than from the
                // spinner. For example, picking item 1 while pane 2 sits at 4 sends
                // {collectionPassages[1], collectionPassages[4]} with pane index 0.
                styleSelectedItem(view);
                // Pass the passages of both panes, with this pane's new choice
                Passage passage1 = getPassageAt(position);
                Passage passage2 = getSecondSelected();
                Passage[] passages = {passage1, passage2};
                updatePanes(passages, 0);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        TextView lblPane2 = view.findViewById(ResourceIds.lblCollection2);
        lblPane2.setText("2");
        applyStyle(lblPane2, "ui.layouts.number");

        // Set up the collection spinner
        ArrayAdapter<String> secondAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, collectionNames);
        secondAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondSpinner = view.findViewById(ResourceIds.spnCollection2);
        secondSpinner.setAdapter(secondAdapter);
        secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the first listener, but the new position fills the second slot and the
                // pane index passed is 1.
                styleSelectedItem(view);
                // Pass the passages of both panes, with this pane's new choice
                Passage passage1 = getFirstSelected();
                Passage passage2 = getPassageAt(position);
                Passage[] passages = {passage1, passage2};
                updatePanes(passages, 1);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A negative stored selection is clamped to the first entry, so -1 becomes 0 while 3 stays
        // 3.
        int paneNum = getPaneSelection(0);
        firstSpinner.setSelection(Math.max(paneNum, 0));
        paneNum = getPaneSelection(1);
        secondSpinner.setSelection(Math.max(paneNum, 0));
    }

    @Override
    public PaneLayout getLayoutType() {
        // Identifies this fragment's arrangement as PaneLayout.TWO_PANE.
        return PaneLayout.TWO_PANE;
    }

    /**
     * Same mapping that updateSelection does inline: a negative position, such as INVALID_POSITION
     * (-1) when nothing is selected, gives null, and any other position indexes
     * collectionPassages.
     */
    private Passage getPassageAt(int pos) {
        Passage passage = null;
        if (pos >= 0) {
            passage = collectionPassages.get(pos);
        }
        return passage;
    }

    private Passage getFirstSelected() {
        int position = firstSpinner.getSelectedItemPosition();
        return getPassageAt(position);
    }

    private Passage getSecondSelected() {
        int position = secondSpinner.getSelectedItemPosition();
        return getPassageAt(position);
    }
}
