/*
 * Robolectric run that starts MainActivity fully, with native graphics, and waits until rows exist
 * and the last visible row's photo has a drawable. It then prints each visible row's title and
 * description, and renders the whole window into target/main.png. Waiting is done by
 * MainActivityTest.waitFor, which advances the main looper between polls.
 */
package com.cyvatro.ilyke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app against the stand-in site; prints the rows and writes target/main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainActivity {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Waits on the last visible row's photo rather than the first.
        MainActivityTest.waitFor(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.itemPhotoView)).getDrawable() != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.itemTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.itemDescription)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The decor view already has its size, because setup() has resumed the activity and laid
        // it out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
