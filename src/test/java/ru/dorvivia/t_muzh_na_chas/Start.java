package ru.dorvivia.t_muzh_na_chas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the backend stand-in on this machine, then A_First launched under
 * Robolectric; leaves a picture of its screen in target/a_first.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        // The backend is started first, so its ports are open when A_First is set up.
        backend.Backend.start();
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        View root = a.getWindow().getDecorView();
        // createBitmap throws on a zero size; setup lays the decor view out at the Config
        // qualifiers' size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/a_first.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("A_First is showing; its screen is in target/a_first.png");
    }
}
