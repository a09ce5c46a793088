/*
 * Starts the app from Host's reset state as Android would launch it, prints every text its first
 * activity shows and renders that activity into target/launch.png, so the first screen can be
 * looked at without a device.
 */
package cz.dorvaria.game;

import android.app.Activity;

import java.io.File;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=Launch): starts the app as Android does, prints what its
 * first screen shows and draws it into target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@org.junit.Test
	public void start() throws Exception {
		Host.reset();
		Activity menu = Host.launch();
		for (String text : Host.shownTexts(menu)) {
			System.out.println("screen: " + text);
		}
		File png = new File("target/launch.png");
		Host.screenshot(menu, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
