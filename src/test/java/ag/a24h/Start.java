/*
 * One test walks the chain of activities. Each is built from the intent the previous one started,
 * then given time on the main looper while the server answers on its own threads, and a showing
 * dialog is dismissed. The last activity's view tree is printed and drawn to a PNG.
 */
package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android would: the replacement API server, then the launcher activity of the manifest
 * (the Application first), following each activity it starts; prints the visible texts and saves target/start.png.
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The server and the providers are set up before any activity issues requests.
        Jobs.server();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        System.out.println("[start] launcher: " + launch.getComponent().getClassName());
        Activity activity = null;
        // The loop stops when an activity starts nothing or starts an intent without a component,
        // so activity holds the last one created.
        for (Intent next = launch; next != null && next.getComponent() != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup runs create, start and resume, and visible attaches the window so views lay
            // out and can be drawn.
            activity = Robolectric.buildActivity(cls, next).setup().visible().get();
            System.out.println("[start] activity " + cls.getName());
            // The wait comes from the start.seconds system property, 8 by default; with
            // -Dstart.seconds=3 each activity gets 3 s.
            Jobs.run(Long.getLong("start.seconds", 8));
            // Closing a dialog can set off a further step, so the same wait is given again.
            if (Jobs.dismissDialog()) Jobs.run(Long.getLong("start.seconds", 8));
            // Only the first intent queued by this activity is followed.
            next = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        dump(root, 0);
        // createBitmap rejects zero sizes, which a root never laid out would have.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screenshot " + out);
    }

    private static void dump(View v, int depth) {
        // A view that is invisible or gone is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each level indents two spaces; the root is at depth 0.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("[start] " + "  ".repeat(depth) + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
