package com.zallavio.wordsinapic.friends.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.loopj.android.image.RecyclingBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureLoadingTest {

    /** A picture URL (answering with a redirect) shows in the view, downsampled and cached on disk. */
    @Test
    public void pictureFromUrlShowsInImageView() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/level.png");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/level.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
            ImageView view = new ImageView(app);
            app.getImageFetcher(150).loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/moved", view);
            assertFalse(view.getDrawable() instanceof RecyclingBitmapDrawable);

            for (int i = 0; i < 200 && !(view.getDrawable() instanceof RecyclingBitmapDrawable); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(200, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            assertEquals(1, new File(app.getCacheDir(), "cached_images_150").list().length);
        } finally {
            server.stop(0);
        }
    }
}
