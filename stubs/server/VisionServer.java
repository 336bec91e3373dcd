// Stand-in for Google Cloud Vision (not served here): POST /v1/images:annotate with SAFE_SEARCH_DETECTION.
// The likelihoods are computed from the image sent: the share of skin-toned pixels gives adult and
// racy, the share of blood-red pixels gives violence; spoof and medical are not judged.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VisionServer {
    public static final int DEFAULT_PORT = 8090;
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("VisionServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) until the returned server is stopped. */
    public static HttpServer start(int port) throws IOException {
        return Http.serve(port, "/v1/images:annotate", VisionServer::annotate);
    }

    private static void annotate(HttpExchange exchange) throws IOException {
        // No API key is checked, and the requested features are ignored.
        String body = Http.postBody(exchange);
        if (body == null)
            return;
        // Only the first image is answered; Vision answers each request in the batch.
        Matcher m = CONTENT.matcher(body);
        BufferedImage image = null;
        if (m.find()) {
            // Plain or URL-safe base64, maybe with line breaks; JSON may escape '/' and '='.
            String content = m.group(1).replace("\\n", "").replace("\\r", "").replace("\\/", "/")
                    .replace("\\u003d", "=").replace('-', '+').replace('_', '/');
            try {
                image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(content)));
            } catch (IllegalArgumentException | IOException e) {
                // Not an image: answered below.
            }
        }
        if (image == null) {
            Http.reply(exchange, 200, "{\"responses\":[{\"error\":{\"code\":3,\"message\":\"Bad image data.\"}}]}");
            return;
        }
        int skin = 0, blood = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                if (r > 95 && g > 40 && b > 20 && r - g > 15 && r > b && r - Math.min(g, b) > 15)
                    skin++;
                else if (r > 120 && g < 50 && b < 50)
                    blood++;
            }
        }
        double pixels = (double) image.getWidth() * image.getHeight();
        String nudity = likelihood(skin / pixels);
        Http.reply(exchange, 200, "{\"responses\":[{\"safeSearchAnnotation\":{\"adult\":\"" + nudity
                + "\",\"spoof\":\"VERY_UNLIKELY\",\"medical\":\"VERY_UNLIKELY\",\"violence\":\""
                + likelihood(blood / pixels) + "\",\"racy\":\"" + nudity + "\"}}]}");
    }

    private static String likelihood(double share) {
        if (share >= 0.8)
            return "VERY_LIKELY";
        if (share >= 0.5)
            return "LIKELY";
        if (share >= 0.3)
            return "POSSIBLE";
        if (share >= 0.1)
            return "UNLIKELY";
        return "VERY_UNLIKELY";
    }
}
