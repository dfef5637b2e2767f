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

public class InterlinearFragment extends BaseLayoutFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param av list of collections to start with
     * @return A new instance of fragment InterlinearFragment.
     */
    public static InterlinearFragment newInstance(Passages av) {
        InterlinearFragment fragment = new InterlinearFragment();
        fragment.setPassages(av);
        return fragment;
    }

    /**
     * Constructor
     */
    public InterlinearFragment() {
    }

    public void updateSelection() {
        Selection xsel = getSelection();
        xsel.getItems().clear();
        Passage p1 = getFirstSelected();
        if (p1 != null) {
            xsel.getItems().add(p1.getId());
        }
        Passage p2 = getSecondSelected();
        if (p2 != null) {
            xsel.getItems().add(p2.getId());
        }
        if (getPaneCount() > 2) {
            Passage p3 = getThirdSelected();
            if (p3 != null) {
                xsel.getItems().add(p3.getId());
            }
        }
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

    private Passage getThirdSelected() {
        Passage psg = null;
        int pos3 = thirdSpinner.getSelectedItemPosition();
        if (pos3 >= 0) {
            psg = thirdPanePassages.get(pos3);
        }
        return psg;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater1, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater1.inflate(LayoutResources.layout_interlinear, container, false);

        // Set the headings
        TextView lblTitle = (TextView) view.findViewById(ResourceIds.lblTitle);
        lblTitle.setText(getText("Layout_Interlinear"));
        applyStyle(lblTitle, "ui.layouts.title");

        collectionNames = new ArrayList<>();
        collectionPassages = new ArrayList<>();
        loadCollectionPassages(collectionPassages, collectionNames);
        thirdPaneNames = new ArrayList<>();
        thirdPanePassages = new ArrayList<>();
        loadThirdPanePassages(thirdPanePassages, thirdPaneNames, BaseLayoutFragment.thirdPaneFilter);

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
                // Pass the passages of all panes, with this pane's new choice
                Passage passage1 = getPassageAt(position);
                Passage passage2 = getSecondSelected();
                Passage passage3 = getThirdSelected();
                Passage[] passages = {passage1, passage2, passage3};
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
                // Pass the passages of all panes, with this pane's new choice
                Passage passage1 = getFirstSelected();
                Passage passage2 = getPassageAt(position);
                Passage passage3 = getThirdSelected();
                Passage[] passages = {passage1, passage2, passage3};
                updatePanes(passages, 1);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        TextView lblPane3 = (TextView) view.findViewById(ResourceIds.lblCollection3);
        thirdSpinner = (Spinner) view.findViewById(ResourceIds.spnCollection3);
        if (getPaneCount() > 2) {
            lblPane3.setText("3");
            applyStyle(lblPane3, "ui.layouts.number");

            // Set up the passage spinner
            ArrayAdapter<String> pa3 = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, thirdPaneNames);
            pa3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            thirdSpinner.setAdapter(pa3);
            thirdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                    styleSelectedItem(view);
                    // Pass the passages of all panes, with this pane's new choice
                    Passage passage1 = getFirstSelected();
                    Passage passage2 = getSecondSelected();
                    Passage passage3 = null;
                    if (position >= 0) {
                        passage3 = thirdPanePassages.get(position);
                    }
                    Passage[] passages = {passage1, passage2, passage3};
                    updatePanes(passages, 2);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });
        } else {
            lblPane3.setVisibility(View.GONE);
            thirdSpinner.setVisibility(View.GONE);
        }

        // Return the view
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        int paneNum = getPaneSelection(0);
        firstSpinner.setSelection(Math.max(paneNum, 0));
        paneNum = getPaneSelection(1);
        secondSpinner.setSelection(Math.max(paneNum, 0));
        if (getPaneCount() > 2) {
            paneNum = getPaneSelection(2);
            // The third spinner's position is the stored index plus one; 0 when none is stored.
            thirdSpinner.setSelection(paneNum >= 0 ? paneNum + 1 : 0);
        }
    }

    @Override
    public PaneLayout getLayoutType() {
        return PaneLayout.VERSE_BY_VERSE;
    }
}
