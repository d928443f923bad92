/*
 * Tests CommonUtils' static helpers: JWT signing, lookups of error codes and enum messages, email
 * validation, intents for dialing and links, the clipboard, and network state. Each effect is
 * observed through Robolectric: started intents, the clipboard's primary clip, and the shadowed
 * active network.
 */
package com.example.ekycplugin.eykc.utils;

import static com.example.ekycplugin.eykc.utils.CommonUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.enums.FaceValidationClass;
import com.example.ekycplugin.enums.FaceValidationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a freshly built activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void generateJWTSignsHeaderAndPayload() throws Exception {
        // The split is on a literal dot, since split takes a regex.
        String[] parts = generateJWT("{\"alg\":\"HS256\"}", "{\"sub\":\"42\"}", "secret").split("\\.");
        assertEquals(3, parts.length);
        // The middle part is the payload exactly as given, Base64url-encoded.
        assertEquals("{\"sub\":\"42\"}", new String(Base64.getUrlDecoder().decode(parts[1])));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        // Recomputes HMAC-SHA256 with key "secret" over "header.payload" and encodes it as
        // Base64url without padding; the result must equal the third part.
        byte[] sig = mac.doFinal((parts[0] + "." + parts[1]).getBytes());
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sig), parts[2]);
    }

    @Test
    public void messagesAndFallbacks() {
        // The fallback text for unknown codes.
        String generic = "Đã xảy ra lỗi trong quá trình xử lý.";
        assertEquals("Không xuất hiện khuôn mặt trên ảnh chụp chân dung", getMessageFromErrorCode("E001"));
        // E040 maps to the same text as E101.
        assertEquals(getMessageFromErrorCode("E101"), getMessageFromErrorCode("E040"));
        assertEquals(generic, getMessageFromErrorCode(null));
        // The lookup is case-sensitive: lower-case "e001" falls back to the generic text, as null
        // does.
        assertEquals(generic, getMessageFromErrorCode("e001"));
        assertEquals("INVALID", getName(FaceValidationClass.GLARE));
        assertEquals("Không tồn tại", getVnMessage(FaceValidationClass.LOW_QUALITY));
        // A covered face or sunglasses are not a face too far away.
        assertEquals("Không che mặt", getVnMessage(FaceValidationClass.COVER));
        assertNotEquals(getVnMessage(FaceValidationClass.SMALL_FACE), getVnMessage(FaceValidationClass.SUNGLASSES));
        // DONE has an empty step name.
        assertEquals("", getStep(FaceValidationStatus.DONE));
    }

    @Test
    public void validateEmailRejectsDoubleDot() {
        assertTrue(validateEmail("an.nguyen@example.com"));
        // Two dots in a row make the address invalid.
        assertFalse(validateEmail("an..nguyen@example.com"));
    }

    @Test
    public void dialAndOpenUrlStartIntents() {
        dialPhoneNumber(activity, "0901234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is put after "tel:" unchanged.
        assertEquals("tel:0901234567", dial.getDataString());
        openUrl(activity, "https://example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL becomes the VIEW intent's data unchanged.
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void setClipboardPutsText() {
        setClipboard(activity, "0901234567");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is the first item of the primary clip.
        assertEquals("0901234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void isNetworkConnectedFollowsState() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(isNetworkConnected(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(isNetworkConnected(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the result is false, the same as a disconnected one.
        assertFalse(isNetworkConnected(activity));
    }
}
