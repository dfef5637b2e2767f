package org.renvaren.app.android.scripture.layouts;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lib.shared.app.scripture.model.layout.PaneLayout;
import lib.shared.app.scripture.model.passage.Passage;
import lib.shared.app.scripture.model.passage.Passages;
import lib.shared.app.scripture.model.selection.Selection;

import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.adapters.PassageAdapter;
import org.renvaren.app.android.scripture.base.BaseScriptureFragment;

// A screen that chooses the passages (book collections) shown in the panes of a layout.
public abstract class BaseLayoutFragment extends BaseScriptureFragment {

    public interface PassageFilter {
        boolean keep(Passage passage);
    }

    // The third pane offers every passage, so its positions follow the other panes' (plus "none")
    public static final PassageFilter thirdPaneFilter = new PassageFilter() {
        @Override
        public boolean keep(Passage passage) {
            // Keeps every passage, so position p in the third pane is position p-1 in the others;
            // position 0 is "none".
            return passage != null;
        }
    };

    /**
     * Two collections give 2 panes, five give 3, none gives 0.
     */
    private static final int MAX_PANES = 3;

    protected Spinner firstSpinner;
    protected Spinner secondSpinner;
    protected Spinner thirdSpinner;
    protected List<String> collectionNames;
    protected List<Passage> collectionPassages;
    protected List<String> thirdPaneNames;
    protected List<Passage> thirdPanePassages;

    private Passages passages;

    public abstract PaneLayout getLayoutType();

    // Store the panes' current choice in getSelection()
    public abstract void updateSelection();

    public void setPassages(Passages passages) {
        this.passages = passages;
    }

    public Passages getAllPassages() {
        if (passages == null) {
            // Made again by the framework: the project's book collections
            passages = new Passages();
            passages.addAll(getProject().getBookCollections());
        }
        return passages;
    }

    // The project's selection for this screen's layout
    public Selection getSelection() {
        return getProject().getSelection(getLayoutType());
    }

    // The index in the passages of the selection's id for the pane, or -1 if none
    protected int getPaneSelection(int pane) {
        List<String> ids = getSelection().getItems();
        // A selection with fewer ids than the pane index means no choice: -1.
        if (pane < ids.size()) {
            Passages all = getAllPassages();
            for (int i = 0; i < all.size(); i++) {
                // Ids must match exactly; the first matching passage wins.
                if (all.get(i).getId().equals(ids.get(pane))) {
                    return i;
                }
            }
        }
        return -1;
    }

    // The panes the passages can fill
    protected int getPaneCount() {
        return Math.min(getAllPassages().size(), MAX_PANES);
    }

    /**
     * Appends to the lists, keeping names and passages at the same indexes.
     */
    protected void loadCollectionPassages(List<Passage> passageList, List<String> names) {
        for (Passage passage : getAllPassages()) {
            passageList.add(passage);
            names.add(passage.getName());
        }
    }

    // "None" first (a null passage), then the passages the filter keeps
    protected void loadThirdPanePassages(List<Passage> passageList, List<String> names, PassageFilter filter) {
        passageList.add(null);
        names.add(getText("Layout_None"));
        for (Passage passage : getAllPassages()) {
            if (filter.keep(passage)) {
                passageList.add(passage);
                names.add(passage.getName());
            }
        }
    }

    // A pane's choice changed: store the choice of all panes. A pane set to the id the
    // selection holds for it (the screen showing the stored choice) changes nothing.
    protected void updatePanes(Passage[] panePassages, int pane) {
        List<String> ids = getSelection().getItems();
        String stored = pane < ids.size() ? ids.get(pane) : null;
        String chosen = panePassages[pane] != null ? panePassages[pane].getId() : null;
        // Null-safe compare: both null, or equal ids, mean the pane shows what is stored.
        if (chosen == null ? stored != null : !chosen.equals(stored)) {
            updateSelection();
        }
    }

    protected void styleSelectedItem(View view) {
        if (view instanceof TextView) {
            applyStyle((TextView) view, "ui.layouts.list");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen that shows is the project's current layout
        getProject().setCurrentLayout(getLayoutType());
        // The passage list shows the stored choice again
        View list = getView() != null ? getView().findViewById(ResourceIds.listView) : null;
        // Only a RecyclerView with a PassageAdapter is reselected; -1 passes "no choice".
        if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() instanceof PassageAdapter) {
            ((PassageAdapter) ((RecyclerView) list).getAdapter()).select(list, getPaneSelection(0));
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen keeps its choice (the single pane list stores it only here)
        if (getView() != null) {
            updateSelection();
        }
        super.onPause();
    }
}
