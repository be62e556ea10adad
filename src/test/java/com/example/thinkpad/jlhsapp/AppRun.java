package com.example.thinkpad.jlhsapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start, not a test: the MainServer stand-in and the app in its host. Robolectric
 * creates JlhsApp from the manifest, the launcher screen starts, and once the guest login and the
 * home images are in, this prints what the home page shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice(null, null);
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the guest login", () -> NetInterface.netState == 2, 30000);
        AppHost.waitUntil("the home images", () -> Transaction.homenewsList.size() > 0
                && Transaction.homenewsList.get(0).bmp != null, 30000);
        System.out.println("Home page (" + NetInterface.userName + "):");
        View screen = home.getWindow().getDecorView();
        print(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
