// Stand-in for Wikimedia's image host (upload.wikimedia.org), which serves the country and
// stadium photos named in src/main/assets/aura_backgrounds.json (LiveBackdrop's backdrops):
// any .jpg or .png path gets a generated 960x540 picture, a vertical gradient in a colour of
// the path.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class WikimediaHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean png = path.endsWith(".png");
        if (!png && !path.endsWith(".jpg")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        float hue = (path.hashCode() & 0xFFFF) / 65536f;
        for (int y = 0; y < 540; y++) {
            int rgb = Color.HSBtoRGB(hue, 0.5f, 0.85f - 0.6f * y / 540);
            for (int x = 0; x < 960; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        StubServer.send(exchange, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
