package org.renvaren.app.android.scripture.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import lib.shared.app.scripture.model.selection.Selection;
import lib.shared.app.scripture.model.passage.Passage;
import lib.shared.app.scripture.model.passage.Passages;
import lib.shared.app.scripture.model.layout.PaneLayout;

import java.util.ArrayList;

import org.renvaren.app.android.scripture.LayoutResources;
import org.renvaren.app.android.scripture.ResourceIds;

public class TwoPaneFragment extends BaseLayoutFragment {

    public static TwoPaneFragment newInstance(Passages av) {
        TwoPaneFragment fragment = new TwoPaneFragment();
        fragment.setPassages(av);
        return fragment;
    }

    public TwoPaneFragment() {
    }

    public void updateSelection() {
        Passage p1 = null;
        int sel = firstSpinner.getSelectedItemPosition();
        if (sel >= 0) {
            p1 = collectionPassages.get(sel);
        }
        Passage p2 = null;
        sel = secondSpinner.getSelectedItemPosition();
        if (sel >= 0) {
            p2 = collectionPassages.get(sel);
        }
        Selection xsel = getSelection();
        xsel.getItems().clear();
        if (p1 != null) {
            xsel.getItems().add(p1.getId());
        }
        if (p2 != null) {
            xsel.getItems().add(p2.getId());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater1, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater1.inflate(LayoutResources.layout_two_pane, container, false);

        // Set the headings
        TextView lblTitle = (TextView) view.findViewById(ResourceIds.lblTitle);
        lblTitle.setText(getText("Layout_Two_Pane"));
        applyStyle(lblTitle, "ui.layouts.title");

        collectionNames = new ArrayList<>();
        collectionPassages = new ArrayList<>();
        loadCollectionPassages(collectionPassages, collectionNames);

        TextView lblPane = (TextView) view.findViewById(ResourceIds.lblCollection1);
        lblPane.setText("1");
        applyStyle(lblPane, "ui.layouts.number");

        // Set up the collection spinner
        ArrayAdapter<String> pa = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, collectionNames);
        pa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firstSpinner = (Spinner) view.findViewById(ResourceIds.spnCollection1);
        firstSpinner.setAdapter(pa);
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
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

        TextView lblPane2 = (TextView) view.findViewById(ResourceIds.lblCollection2);
        lblPane2.setText("2");
        applyStyle(lblPane2, "ui.layouts.number");

        // Set up the collection spinner
        ArrayAdapter<String> pa2 = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, collectionNames);
        pa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondSpinner = (Spinner) view.findViewById(ResourceIds.spnCollection2);
        secondSpinner.setAdapter(pa2);
        secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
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

        int paneNum = getPaneSelection(0);
        firstSpinner.setSelection(Math.max(paneNum, 0));
        paneNum = getPaneSelection(1);
        secondSpinner.setSelection(Math.max(paneNum, 0));
    }

    @Override
    public PaneLayout getLayoutType() {
        return PaneLayout.TWO_PANE;
    }

    private Passage getPassageAt(int pos) {
        Passage psg = null;
        if (pos >= 0) {
            psg = collectionPassages.get(pos);
        }
        return psg;
    }

    private Passage getFirstSelected() {
        int pos1 = firstSpinner.getSelectedItemPosition();
        return getPassageAt(pos1);
    }

    private Passage getSecondSelected() {
        int pos2 = secondSpinner.getSelectedItemPosition();
        return getPassageAt(pos2);
    }
}
