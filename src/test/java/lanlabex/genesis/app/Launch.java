/*
 * Runs as a Robolectric test on a 360 by 640 dp xhdpi screen with native graphics. It finds the
 * launcher activity whose class name ends in the -Dscreen value, or Audio332452 when that is
 * unset, and starts it through Robolectric's full setup with the launcher intent attached. It then
 * runs the Host and lays the window out at its own size. Finally it prints the visible text of the
 * view tree depth-first and renders the whole window into an ARGB_8888 PNG.
 */
package lanlabex.genesis.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens the screen named by -Dscreen through its launcher entry,
 * prints the text it shows and saves a screenshot to target/screenshots/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        String screen = System.getProperty("screen", "Audio332452");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
        {
            // The leading dot means only a whole simple class name matches, not a longer name that
            // ends in the same letters. If several entries match, the last one the package manager
            // returns wins.
            if (info.activityInfo.name.endsWith("." + screen))
            {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // Without a match nothing is built; the run fails with the screen name in the message.
        if (intent == null)
        {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        Host host = new Host();
        // The class comes from the resolved component, so the activity is built exactly as the
        // launcher entry names it, with that intent attached.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.run();

        View root = activity.getWindow().getDecorView();
        // Re-measuring and laying out with EXACTLY specs at the window's current size lets the
        // tree settle after the Host run, before it is read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        print(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen + ".png");
        // mkdirs creates target/screenshots on first use. Its result is not checked, so a failure
        // to create it surfaces as an exception from the output stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view)
    {
        // A view that is invisible or gone is skipped together with all its children, so text
        // under a hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // A TextView with text prints that text. Anything else, including an empty TextView, falls
        // back to its content description in brackets when it has one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        else if (view.getContentDescription() != null)
        {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        // Children are visited in index order, which gives a depth-first listing of the screen.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
