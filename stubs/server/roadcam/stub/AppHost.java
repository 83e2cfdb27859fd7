/*
 * Stand-in for the Android device that hosts the app, used by the start command (stubs/start): under
 * Robolectric it starts the stub server, launches the launcher activity that the manifest names, lets its
 * main looper run as a device would, and writes what the user sees to target/screen.png. Only the host's
 * part is here; everything on the screen is the app's own.
 */
package roadcam.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void launch() throws Exception {
		System.out.println("Stub server: " + StubServer.ensureStarted());
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File out = new File("target/screen.png");
		try (FileOutputStream fo = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		System.out.println("Launched " + launcher.activityInfo.name + "; screen: " + out.getAbsolutePath());
	}
}
