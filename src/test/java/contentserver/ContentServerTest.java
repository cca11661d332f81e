package contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/**
 * The download hosts reach the content stand-in through the hosts file and trust store of the
 * surefire argLine; once it stops, a download fails as it would offline.
 * (Stands in until an app download path compiles, e.g. a sticker pack in StickersActivity.)
 */
public class ContentServerTest {

    @Test
    public void servesAnimatedGifThenFailsWhenStopped() throws Exception {
        URL gif = new URL("https://media.example/stickers/gif3/1.gif");
        ContentServer.start();
        try {
            HttpsURLConnection c = (HttpsURLConnection) gif.openConnection();
            byte[] body = c.getInputStream().readAllBytes();
            assertEquals(body.length, c.getContentLength());
            try (ImageInputStream in = ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(body))) {
                ImageReader reader = ImageIO.getImageReaders(in).next();
                reader.setInput(in);
                assertEquals("gif", reader.getFormatName());
                assertTrue(reader.getNumImages(true) > 1);
            }
        } finally {
            ContentServer.stop();
        }
        try {
            gif.openStream().close();
            fail("served while stopped");
        } catch (IOException expected) {
        }
    }
}
