package host;

import com.daldebex.kreviewgoogle.review.GoogleReview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native side of GoogleReview: keeps, in order, the name of each
 * native call it receives.
 */
@Implements(GoogleReview.class)
public class ShadowGoogleReview {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void NativeInitialize() {
        received.add("NativeInitialize");
    }

    @Implementation
    protected static void NativeGoogleInAppReviewSuccessResult() {
        received.add("NativeGoogleInAppReviewSuccessResult");
    }

    @Implementation
    protected static void NativeGoogleInAppReviewFailedResult() {
        received.add("NativeGoogleInAppReviewFailedResult");
    }

    public static void reset() {
        received.clear();
    }
}
