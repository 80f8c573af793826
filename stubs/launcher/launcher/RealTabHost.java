/*
 * Part of the phone stand-in (see StartApp): Robolectric's own TabHost shadows add the tab views
 * outside the tab bar and report a tab change on every setCurrentTab, which no phone does. These
 * shadows replace them with nothing, so the framework's real TabHost code runs.
 */
package launcher;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
