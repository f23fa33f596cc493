/*
 * Runs the launcher under Robolectric with native graphics so that drawing a view into a bitmap
 * gives real pixels. Each shown screen goes through show, which prints the visible texts and
 * writes a PNG. The open property is a dashboard list position; the intent its click starts is
 * turned back into an activity class and built with that intent. Without open, only the dashboard
 * is shown.
 */
package com.velvinia.instrumentalmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: Robolectric hosts the launcher, as a device would, and the README's
 * stand-in server serves the network entries (started here unless it runs). It prints what the
 * screen shows and writes target/start-dashboard.png. With -Dopen=N it then chooses entry N and does the
 * same for the screen that opens (target/start-screen.png), with its services hosted by AppHost; -Dtap=R then
 * taps row R of its list and shows the screen again once the track has played for a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost.serveNetworkEntries();
        AppHost host = new AppHost();
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        show(dashboard, "start-dashboard.png");
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty())
        {
            ListView list = (ListView) dashboard.findViewById(android.R.id.list);
            shadowOf(list).performItemClick(Integer.parseInt(open));
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            // The started intent only names a class, so it is loaded by name and narrowed to
            // Activity for buildActivity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.run();
            show(activity, "start-screen.png");
            String tap = System.getProperty("tap");
            if (tap != null && !tap.isEmpty())
            {
                RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
                // The list is measured and laid out in a 1000 by 2000 box so that a view holder
                // exists for the tapped position; a position that doesn't fit leaves
                // findViewHolderForAdapterPosition null.
                rows.measure(0, 0);
                rows.layout(0, 0, 1000, 2000);
                rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                host.run();
                // Advancing the main looper by a second runs what the tap scheduled within that
                // time before the screen is drawn again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                show(activity, "start-screen.png");
            }
        }
    }

    private static void show(Activity activity, String png) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and the target folder must already
        // exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        // Only shown, non-empty texts are printed, two spaces in, visiting children depth first in
        // their order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
