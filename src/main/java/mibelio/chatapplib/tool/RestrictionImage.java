package mibelio.chatapplib.tool;

import mibelio.chatapplib.R;

import android.app.Activity;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Image check with the Cloud Vision safe search. The API key is the string vision_api_key.
 */
public class RestrictionImage {
    /**
     * Where the Vision requests go. Runs and tests may point it at another server.
     */
    public static String ROOT_URL = Vision.DEFAULT_ROOT_URL;

    /**
     * The annotate request for the safe search of the image bytes. execute() sends it, so it must
     * run off the main thread.
     */
    public static Vision.Images.Annotate prepareAnnotationRequest(byte[] data, Activity activity) throws IOException {
        // A client is built on every call. The API key goes in through the request initializer,
        // not through credentials, which are null here.
        Vision vision = new Vision.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(ROOT_URL)
                .setApplicationName(activity.getPackageName())
                .setVisionRequestInitializer(new VisionRequestInitializer(activity.getString(R.string.vision_api_key)))
                .build();

        // encodeContent carries the raw bytes as the image content. Only the safe search feature
        // is asked for.
        AnnotateImageRequest request = new AnnotateImageRequest()
                .setImage(new Image().encodeContent(data))
                .setFeatures(Collections.singletonList(new Feature().setType("SAFE_SEARCH_DETECTION")));
        // There is exactly one request in the batch, so the answer is read from responses index 0
        // alone.
        BatchAnnotateImagesRequest batch = new BatchAnnotateImagesRequest()
                .setRequests(Collections.singletonList(request));
        return vision.images().annotate(batch);
    }

    /**
     * True when adult, racy or violence is LIKELY or VERY_LIKELY. A response without a safe search
     * annotation is not bad.
     */
    public static boolean isBad(BatchAnnotateImagesResponse response) {
        // With no annotation, the image counts as not bad.
        SafeSearchAnnotation safeSearch = getSafeSearch(response);
        return safeSearch != null
                && (isLikely(safeSearch.getAdult()) || isLikely(safeSearch.getRacy()) || isLikely(safeSearch.getViolence()));
    }

    /**
     * A readable line for logs. It also shows medical and spoof, which isBad does not use.
     */
    public static String convertResponseToString(BatchAnnotateImagesResponse response) {
        SafeSearchAnnotation safeSearch = getSafeSearch(response);
        if (safeSearch == null) {
            return "no safe search annotation";
        }
        return "adult: " + safeSearch.getAdult() + ", racy: " + safeSearch.getRacy()
                + ", violence: " + safeSearch.getViolence() + ", medical: " + safeSearch.getMedical()
                + ", spoof: " + safeSearch.getSpoof();
    }

    private static SafeSearchAnnotation getSafeSearch(BatchAnnotateImagesResponse response) {
        List<AnnotateImageResponse> responses = response.getResponses();
        // A null or empty list yields null here, and both callers handle that case.
        if (responses == null || responses.isEmpty()) {
            return null;
        }
        return responses.get(0).getSafeSearchAnnotation();
    }

    /**
     * POSSIBLE and the lower levels are not counted. The constant is on the left of equals, so a
     * null likelihood gives false.
     */
    private static boolean isLikely(String likelihood) {
        return "LIKELY".equals(likelihood) || "VERY_LIKELY".equals(likelihood);
    }
}
