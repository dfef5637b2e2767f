package app.resources;

import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void arrowDrawablesLoadByTheirPinnedNumbers() {
        Drawable back = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), ResourceIds.ic_arrow_back_black_24dp);
        Drawable forward = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), ResourceIds.ic_arrow_forward_black_24dp);
        assertNotNull(back);
        assertNotNull(forward);
    }
}
