/*
 * Drives ScriptureActivity's layout screens from its navigation drawer under Robolectric: the
 * single-pane collection list, the two-pane spinners, and the verse-by-verse third pane. Each test
 * opens a screen by menu id, changes a choice, and checks the collection ids stored in the
 * Project's selection for that layout. The test holds that selection list by reference and reads
 * it again after each change. One test also recreates the activity to check that the project, the
 * current screen and the back stack survive a configuration change.
 */
package org.renvaren.app.android.scripture.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.common.util.Translations;
import app.resources.fragments.SettingsFragment;
import lib.app.core.shared.scripture.model.BookCollection;
import lib.app.core.shared.scripture.model.Project;
import lib.shared.app.scripture.model.layout.PaneLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutScreensTest {

    /**
     * Kept so a test can recreate the activity as a device turn does.
     */
    private ActivityController<ScriptureActivity> controller;
    private ScriptureActivity activity;
    private Project project;
    /**
     * The project's own collection list; the verse-by-verse test removes an entry from it so the
     * next screen it opens has one fewer collection.
     */
    private List<BookCollection> collections;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, and idle() lets the first
        // layout screen attach.
        controller = Robolectric.buildActivity(ScriptureActivity.class).setup();
        activity = controller.get();
        idle();
        project = activity.getProject();
        collections = project.getBookCollections();
    }

    @Test
    public void singlePaneListsCollectionsInStyleAndStoresTheTappedOne() {
        Fragment screen = currentScreen();
        // The app starts on the single-pane screen.
        assertTrue(screen instanceof SinglePaneFragment);
        RecyclerView list = screen.requireView().findViewById(ResourceIds.listView);
        // Every collection gets a row, and all rows are laid out at once.
        assertEquals(collections.size(), list.getChildCount());
        // Row text colour comes from the "color" style property of ui.layouts.list in the app
        // definition.
        int color = Color.parseColor(activity.getAppConfig().getAppDefinition()
                .getStylePropertyValue("ui.layouts.list", "color"));
        for (int i = 0; i < collections.size(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            assertEquals(collections.get(i).getName(), row.getText().toString());
            assertEquals(color, row.getCurrentTextColor());
        }

        // Tapping row 1 stores that collection's id. The stored list is checked after moving to
        // another screen.
        list.getChildAt(1).performClick();
        open(R.id.menu_two_pane);
        List<String> stored = project.getSelection(PaneLayout.SINGLE_PANE).getItems();
        assertEquals(Collections.singletonList(id(1)), stored);
        // back on the screen the stored choice shows, and leaving keeps it
        list = open(R.id.menu_single_pane).findViewById(ResourceIds.listView);
        // On return, the stored row is highlighted light grey.
        assertEquals(Color.LTGRAY, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        open(R.id.menu_two_pane);
        assertEquals(Collections.singletonList(id(1)), stored);
    }

    @Test
    public void twoPanesStartAtTheStoredSelectionAndStoreBothIds() {
        List<String> stored = project.getSelection(PaneLayout.TWO_PANE).getItems();
        // Seeds the stored selection before the screen opens, so the spinners must start at
        // collections 2 and 1.
        stored.addAll(Arrays.asList(id(2), id(1)));
        View view = open(R.id.menu_two_pane);
        Spinner first = view.findViewById(ResourceIds.spnCollection1);
        Spinner second = view.findViewById(ResourceIds.spnCollection2);
        assertEquals(names(), items(first));
        assertEquals(names(), items(second));
        assertEquals(2, first.getSelectedItemPosition());
        assertEquals(1, second.getSelectedItemPosition());

        // Changing the second spinner replaces only the second stored id.
        second.setSelection(0);
        idle();
        assertEquals(Arrays.asList(id(2), id(0)), stored);
        first.setSelection(1);
        idle();
        assertEquals(Arrays.asList(id(1), id(0)), stored);

        // turning the device keeps the project, its layout and its choices
        activity = controller.recreate().get();
        idle();
        assertSame(project, activity.getProject());
        assertTrue(currentScreen() instanceof TwoPaneFragment);

        // Settings stays through a turn; Back then shows one screen, the current layout's
        open(R.id.menu_settings);
        activity = controller.recreate().get();
        idle();
        assertTrue(currentScreen() instanceof SettingsFragment);
        // The first Back returns from Settings to two-pane, and the second returns to single-pane.
        // Each time exactly one fragment remains and the project's current layout follows the
        // screen.
        for (PaneLayout layout : new PaneLayout[] {PaneLayout.TWO_PANE, PaneLayout.SINGLE_PANE}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
            assertEquals(layout, ((BaseLayoutFragment) currentScreen()).getLayoutType());
            assertEquals(layout, project.getCurrentLayout());
        }
    }

    @Test
    public void verseByVerseOffersNoneOrACollectionForTheThirdPane() {
        List<String> stored = project.getSelection(PaneLayout.VERSE_BY_VERSE).getItems();
        View view = open(R.id.menu_interlinear);
        Spinner third = view.findViewById(ResourceIds.spnCollection3);
        assertEquals(View.VISIBLE, third.getVisibility());
        List<String> expected = new ArrayList<>(names());
        // The third spinner puts a translated "None" entry before the collection names.
        expected.add(0, Translations.INSTANCE.translate("Layout_None"));
        assertEquals(expected, items(third));

        // Index 3 is collection 2 because of the leading "None". The first two stored ids are
        // filled with collection 0.
        third.setSelection(3);
        idle();
        assertEquals(Arrays.asList(id(0), id(0), id(2)), stored);
        // Choosing "None" drops the third id and leaves the list two long.
        third.setSelection(0);
        idle();
        assertEquals(Arrays.asList(id(0), id(0)), stored);

        // With only two collections left, the third spinner and its label are hidden.
        collections.remove(2);
        view = open(R.id.menu_interlinear);
        assertEquals(View.GONE, view.findViewById(ResourceIds.spnCollection3).getVisibility());
        assertEquals(View.GONE, view.findViewById(ResourceIds.lblCollection3).getVisibility());
    }

    /**
     * Fires the drawer menu action, idles so the fragment transaction runs, and returns the new
     * screen's view.
     */
    private View open(int menuItemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(menuItemId, 0);
        idle();
        return currentScreen().requireView();
    }

    private Fragment currentScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String id(int index) {
        return collections.get(index).getId();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (BookCollection collection : collections) {
            names.add(collection.getName());
        }
        return names;
    }

    /**
     * Casts each adapter entry to String, so it suits only spinners whose adapters hold strings.
     */
    private static List<String> items(Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
