package veltato.bashgid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): MainActivity in Robolectric, the app's host here, with the stand-in
 * server on stubs/content. It lets the app run, writes target/start.png and prints the texts on
 * the screen. -Dstart.flag=usa|russia|china taps that flag first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		serve(new File("stubs/content"));
		startApp();
		String flag = System.getProperty("start.flag", "");
		if (flag.length() > 0) {
			activity.findViewById(getIdentifier("image_flag_" + flag)).performClick();
			waitFor(() -> activity.GetDatabaseDownloadProgress() == 100 && activity.GetNewsDownloadProgress() == 100);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric draws no frames, so no animation reaches its end by itself: the flags'
		// fade-in is ended here, as two seconds on a phone end it.
		endAnimations(window);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("target/start.png written; on the screen:");
		for (String text : texts(window))
			if (text.length() > 0)
				System.out.println("  " + text);
	}

	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				endAnimations(((ViewGroup) view).getChildAt(i));
	}

	private int getIdentifier(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
