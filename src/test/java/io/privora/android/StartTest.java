package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher activity comes up from the manifest through PrivoRaApplication.
 * README's start command runs this class: it starts the cloud stand-in and the MQTT broker, prints
 * the texts of the splash screen and of the screen the app reaches, and writes target/splash.png
 * and target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherStartsSplashThroughTheApplication() throws Exception {
        AppHost.cloud();
        MqttBroker.start();
        MqttBroker.joinCloud();
        assertTrue(RuntimeEnvironment.getApplication() instanceof PrivoRaApplication);

        Activity splash = AppHost.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        show(splash, new File("target/splash.png"));

        Activity reached = AppHost.follow(splash, 8);
        assertEquals("a new install has no token, so the app asks to log in", LoginActivity.class, reached.getClass());
        show(reached, new File("target/start.png"));
    }

    static void show(Activity activity, File file) throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
