package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start example, not a test: does the host's part of starting the app. With the stand-in server
 * running, it starts the launcher activity that the manifest names and saves its first screen as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must come first: start() sets http.proxyHost and http.proxyPort. A second call only
        // sets those properties again.
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The package manager supplies the launcher intent, so the manifest decides which activity
        // starts. If the manifest has no launcher activity, the intent is null and the next line
        // throws NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is laid
        // out before it is drawn.
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

        View screen = activity.getWindow().getDecorView();
        // A zero width or height here makes createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory. If the target folder is missing,
        // FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + start.getSimpleName() + "; its first screen is in target/start-screen.png");
    }
}
