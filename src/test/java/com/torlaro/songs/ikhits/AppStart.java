/*
 * Launches Audio573050 through Robolectric with a launcher intent and drives it to resumed with
 * setup. It then prints the activity title, each row title, the track title and each control's
 * visibility, and saves the drawn decor view as a PNG.
 */
package com.torlaro.songs.ikhits;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens Audio573050 as the launcher intent does, does the phone's part, prints what
 * the screen shows and saves a PNG of the window (-Dstart.png, target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, Audio573050.class);
        Audio573050 activity = Robolectric.buildActivity(Audio573050.class, launch).setup().get();
        // Views are read after the Phone has settled, so they show the state it leaves.
        phone.settle();

        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(R.id.recycler), "Row");
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // isShown is false if the control or any ancestor is not visible; the entry name is the
        // id's name, for example play.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.seekbar }) {
            View control = activity.findViewById(id);
            System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": " + (control.isShown() ? "visible" : "hidden"));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // put real pixels in it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    /**
     * Walks the tree depth first and prints each row_title text in child order; other leaf views
     * print nothing.
     */
    private static void print(View view, String label) {
        if (view.getId() == R.id.row_title) {
            System.out.println(label + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }
}
