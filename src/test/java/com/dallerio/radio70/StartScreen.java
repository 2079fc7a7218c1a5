package com.dallerio.radio70;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens a screen under Robolectric the way Android would, prints
 * the text it shows and writes a PNG of it to target/screen-NAME.png. -Dscreen=NAME opens the
 * named screen (a class of com.dallerio.radio70); without it, the start screen. The host's part
 * (the services the screen binds and starts) is StationScreenHost's, and the stand-in station
 * server answers on -Dstation.port (8070) unless one runs there already. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "StationListActivity");
		Class<? extends Activity> type = Class.forName("com.dallerio.radio70." + name).asSubclass(Activity.class);
		StationServer server = new StationServer(Integer.getInteger("station.port", 8070));
		try {
			server.start();
		} catch (java.io.IOException alreadyRunning) {
			server = null;
		}
		StationScreenHost host = new StationScreenHost();
		Activity activity = Robolectric.buildActivity(type).setup().visible().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			host.run();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getTitle());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
		if (server != null)
			server.stop();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
