/*
 * Launches the app against a running NasStub with an admin profile stored for it, then checks the
 * first screen. The NAS list is shown, and the activity's mService is App.service itself. The menu
 * shows preferences and shared NAS but hides edit, and the only texts are the list title and the
 * profile's NAS.
 */
package jp.co.belviren.WebAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.belviren.WebAccessBiz.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherOpensNasListWithItsMenu() throws Exception {
		stubs.NasStub nas = App.startNas();
		App.profile(nas, true);
		WebAccess wa = App.launch();
		View list = wa.findViewById(R.id.NasListView);
		assertTrue(list instanceof ListView);
		assertTrue(list.isShown());
		assertTrue(org.robolectric.util.ReflectionHelpers.getField(wa, "mService") == App.service);
		Menu menu = App.menu(wa);
		assertTrue(menu.findItem(R.id.menu_preference).isVisible());
		assertTrue(menu.findItem(R.id.menu_shared_nas).isVisible());
		assertEquals(false, menu.findItem(R.id.menu_edit).isVisible());
		System.out.println("Screen: " + App.texts(wa.getWindow().getDecorView()));
		App.shot(wa, "target/start.png");
		// The screen text is printed and a screenshot saved before the exact assertion, so a
		// mismatch can still be inspected from the output and target/start.png.
		assertEquals("[NAS list, Office NAS]", App.texts(wa.getWindow().getDecorView()).toString());
		nas.stop();
	}
}
