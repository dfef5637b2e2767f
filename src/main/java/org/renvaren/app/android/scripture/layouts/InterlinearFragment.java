/*
 * Lets the user pick a passage for each of two side-by-side panes, or three when getPaneCount()
 * exceeds two, with one spinner per pane. onCreateView fills the name and passage lists behind the
 * spinners. The first two panes share collectionPassages, while the third uses thirdPanePassages,
 * loaded through thirdPaneFilter. Each spinner's listener gathers the current passage of every
 * pane, puts in its own new choice, and hands the array to updatePanes with its pane index.
 * onResume restores stored positions, and updateSelection writes the chosen ids into the shared
 * Selection; both read the spinners, so onCreateView must have run first.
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

public class InterlinearFragment extends BaseLayoutFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param passages list of collections to start with
     * @return A new instance of fragment InterlinearFragment.
     */
    public static InterlinearFragment newInstance(Passages passages) {
        InterlinearFragment fragment = new InterlinearFragment();
        fragment.setPassages(passages);
        return fragment;
    }

    /**
     * Constructor
     */
    public InterlinearFragment() {
    }

    /**
     * Rebuilds the selection from scratch in pane order, skipping any pane with no choice rather
     * than leaving a gap. For example, panes 1 and 3 chosen with pane 2 empty gives two ids. The
     * third pane counts only when more than two panes are shown. Call this only after
     * onCreateView, since it reads the spinners set there.
     */
    public void updateSelection() {
        Selection selection = getSelection();
        selection.getItems().clear();
        Passage passage1 = getFirstSelected();
        if (passage1 != null) {
            selection.getItems().add(passage1.getId());
        }
        Passage passage2 = getSecondSelected();
        if (passage2 != null) {
            selection.getItems().add(passage2.getId());
        }
        if (getPaneCount() > 2) {
            Passage passage3 = getThirdSelected();
            if (passage3 != null) {
                selection.getItems().add(passage3.getId());
            }
        }
    }

    /**
     * Maps a spinner position to its passage, relying on loadCollectionPassages filling
     * collectionNames and collectionPassages side by side, so index i names the passage at index
     * i. A negative position, such as INVALID_POSITION (-1) when a spinner has nothing selected,
     * gives null.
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

    /**
     * Unlike the first two panes, this indexes thirdPanePassages, the list built with
     * thirdPaneFilter for the third spinner. A negative position gives null.
     */
    private Passage getThirdSelected() {
        Passage passage = null;
        int position = thirdSpinner.getSelectedItemPosition();
        if (position >= 0) {
            passage = thirdPanePassages.get(position);
        }
        return passage;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutResources.layout_interlinear, container, false);

        // Set the headings
        TextView lblTitle = view.findViewById(ResourceIds.lblTitle);
        lblTitle.setText(getText("Layout_Interlinear"));
        applyStyle(lblTitle, "ui.layouts.title");

        // Fresh lists are made on each view creation and handed to the loaders to fill; the
        // spinner adapters below hold these same list objects.
        collectionNames = new ArrayList<>();
        collectionPassages = new ArrayList<>();
        loadCollectionPassages(collectionPassages, collectionNames);
        thirdPaneNames = new ArrayList<>();
        thirdPanePassages = new ArrayList<>();
        // The third pane gets its own lists, filtered by the shared thirdPaneFilter, so its
        // positions do not line up with those of the first two spinners.
        loadThirdPanePassages(thirdPanePassages, thirdPaneNames, BaseLayoutFragment.thirdPaneFilter);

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
                // spinner, while the other panes report their current selection. For example,
                // choosing item 3 here with pane 2 at 0 sends {collectionPassages[3],
                // collectionPassages[0], third passage or null} with index 0. Any pane with
                // nothing selected contributes null.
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

        TextView lblPane3 = view.findViewById(ResourceIds.lblCollection3);
        // thirdSpinner is assigned before the pane-count check because getThirdSelected reads it
        // from every listener in both cases. With two panes it stays hidden and gets no adapter or
        // listener.
        thirdSpinner = view.findViewById(ResourceIds.spnCollection3);
        if (getPaneCount() > 2) {
            lblPane3.setText("3");
            applyStyle(lblPane3, "ui.layouts.number");

            // Set up the passage spinner
            ArrayAdapter<String> thirdAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, thirdPaneNames);
            thirdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            thirdSpinner.setAdapter(thirdAdapter);
            thirdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                    styleSelectedItem(view);
                    // Pass the passages of all panes, with this pane's new choice
                    Passage passage1 = getFirstSelected();
                    Passage passage2 = getSecondSelected();
                    Passage passage3 = null;
                    // Same negative-position guard as getThirdSelected, applied to the position
                    // argument so this pane's new choice is used.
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
            // GONE removes the label and spinner from the layout entirely, so they take no space.
            lblPane3.setVisibility(View.GONE);
            thirdSpinner.setVisibility(View.GONE);
        }

        // Return the view
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Math.max clamps a negative stored selection to the first entry, so -1 becomes 0 while 2
        // stays 2.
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
        // Identifies this fragment's arrangement as PaneLayout.VERSE_BY_VERSE.
        return PaneLayout.VERSE_BY_VERSE;
    }
}
