/*
 * Static helpers for an Android app that hold no state, so each can be called in any order on its
 * own. Some start dialer or browser intents, check connectivity, check email syntax or copy text
 * to the clipboard. Another builds an HMAC-SHA256 signed JWT string from caller-supplied header
 * and payload text. The rest map face-validation enums and server error-code strings to display
 * text. Each lookup returns a fixed fallback string for values it does not list, and a null enum
 * argument throws NullPointerException at its switch.
 */
package com.example.ekycplugin.eykc.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.enums.FaceValidationClass;
import com.example.ekycplugin.enums.FaceValidationStatus;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call. The
     * number is appended to "tel:" as is and parsed by Uri.parse. If no app handles the intent,
     * startActivity throws ActivityNotFoundException.
     */
    public static void dialPhoneNumber(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }

    /**
     * The header and payload arrive as already-serialized text, such as JSON, and are encoded
     * exactly as given. The method does not check that the header names the HMAC-SHA256 algorithm
     * the signature actually uses.
     */
    public static String generateJWT(String header, String payload, String secretKey) {

        // java.util.Base64 exists only from API level 26 (Android O), so on older devices the
        // whole block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Step 1: Generate Base64Url of header and payload
            String encodedHeader = Base64.getUrlEncoder().withoutPadding().encodeToString(header.getBytes());
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so any
            // non-ASCII characters are UTF-8 encoded before Base64url.
            String encodedPayload = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes());

            // Step 2: Concatenate header and payload with a "."
            String headerPayload = encodedHeader + "." + encodedPayload;

            // Step 3: Generate HMACSHA256 signature
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The key is the raw bytes of the secretKey text, not a Base64-decoded value, so a
                // verifier must use the same text bytes to reproduce the signature.
                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
                mac.init(keySpec);
                // The signed input has to be the two encoded segments joined by the dot, as a
                // standard JWT verifier recomputes it that way. Signing the raw header and payload
                // would give a signature such a verifier rejects.
                byte[] signatureBytes = mac.doFinal(headerPayload.getBytes());
                // HMAC-SHA256 always gives 32 bytes, and unpadded Base64url turns 256 bits into
                // ceil(256/6) = 43 characters, so the third segment is always 43 characters long.
                String encodedSignature = Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);

                // Step 4: Concatenate header, payload, and signature with "."
                String jwt = headerPayload + "." + encodedSignature;

                return jwt;

            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                // Both checked exceptions are wrapped, so callers get an unchecked
                // RuntimeException carrying the original cause instead of a declared exception.
                throw new RuntimeException("Error generating JWT", e);
            }

        }
        // Reached only below API level 26, because the guarded branch either returns the token or
        // throws.
        return "";
    }


    /**
     * Each listed constant returns its name as a fixed literal. Constants not listed, such as
     * GLARE and DARK, fall out of the switch and yield "INVALID". A null argument throws
     * NullPointerException at the switch.
     */
    public static String getName(FaceValidationClass fvc) {
        switch (fvc) {
            case CLOSE_EYES:
                return "CLOSE_EYES";
            case DEEPFAKE:
                return "DEEPFAKE";
            case MISS_TRACKING_FACE:
                return "MISS_TRACKING_FACE";
            case NO_FACE_LEFT:
                return "NO_FACE_LEFT";
            case NO_FACE_RIGHT:
                return "NO_FACE_RIGHT";
            case NO_FACE_FRONT:
                return "NO_FACE_FRONT";
            case TWO_FACE:
                return "TWO_FACE";
            case BIG_FACE:
                return "BIG_FACE";
            case SMALL_FACE:
                return "SMALL_FACE";
            case HAND:
                return "HAND";
            case NO_FACE:
                return "NO_FACE";
            case COVER:
                return "COVER";
            case MASK:
                return "MASK";
            case SUNGLASSES:
                return "SUNGLASSES";
            case VALID:
                return "VALID";
        }
        return "INVALID";
    }

    /**
     * Unlisted constants fall through to the fallback after the switch, and null throws
     * NullPointerException. COVER shares the HAND prompt.
     */
    public static String getVnMessage(FaceValidationClass fvc) {
        // Unlike getName, this switch also lists GLARE and DARK, so those two get their own
        // prompts here while getName maps them to "INVALID".
        switch (fvc) {
            case GLARE:
                return "Quá sáng";
            case DARK:
                return "Quá tối";
            case CLOSE_EYES:
                return "Không được nhắm mắt";
            case DEEPFAKE:
                return "Khuôn mặt không hợp lệ";
            case MISS_TRACKING_FACE:
                return "Giữ khuôn mặt trong khung chụp";
            case NO_FACE_LEFT:
                return "Quay trái";
            case NO_FACE_RIGHT:
                return "Quay phải";
            case NO_FACE_FRONT:
                return "Giữ thẳng khuôn mặt";
            case TWO_FACE:
                return "Đang có nhiều khuôn mặt trong khung hình";
            case BIG_FACE:
                return "Đưa khuôn mặt ra xa khung hình";
            case SMALL_FACE:
                return "Đưa khuôn mặt lại gần khung hình";
            case SUNGLASSES:
                return "Vui lòng không đeo kính râm";
            case COVER:
            case HAND:
                return "Không che mặt";
            case NO_FACE:
                return "Đưa khuôn mặt vào trong khung hình";
            case MASK:
                return "Vui lòng không đeo khẩu trang";
            case VALID:
                return "Khuôn mặt hợp lệ";
        }
        return "Không tồn tại";
    }

    /**
     * Only the six CHECKING_ statuses listed get a prompt, and any other status returns the empty
     * string. A null status throws NullPointerException at the switch.
     */
    public static String getStep(FaceValidationStatus status) {
        switch (status) {
            case CHECKING_UP:
                return "Nhìn lên";
            case CHECKING_DOWN:
                return "Nhìn xuống";
            case CHECKING_CLOSE_ONE_EYE:
                return "Nháy mắt";
            case CHECKING_LEFT:
                // CHECKING_LEFT and CHECKING_RIGHT reuse the exact texts that getVnMessage returns
                // for NO_FACE_LEFT and NO_FACE_RIGHT.
                return "Quay trái";
            case CHECKING_RIGHT:
                return "Quay phải";
            case CHECKING_STRAIGHT:
                return "Nhìn thẳng";
        }
        return "";
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network the null check short-circuits, the second call is skipped, and the result is false.
     */
    public static boolean isNetworkConnected(FragmentActivity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected());
    }

    /**
     * ACTION_VIEW lets the system pick an app by the URI's scheme, and Uri.parse does not validate
     * the text. A bare host name without a scheme may therefore match no app, and startActivity
     * then throws ActivityNotFoundException.
     */
    public static void openUrl(Context context, String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        context.startActivity(myIntent);
    }

    public static boolean validateEmail(String email) {
        if (email.contains(".."))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Matching is exact and case-sensitive, so "E001" gets its own message while "e001" or " E001"
     * gets the default.
     */
    public static String getMessageFromErrorCode(String error_code) {
        // Serves as the result both for a null code and for every code the switch does not list,
        // since the default branch leaves it unchanged.
        String message = "Đã xảy ra lỗi trong quá trình xử lý.";

        if (error_code == null) {
            return message;
        }

        // Many codes share one message through stacked case labels that fall into a single
        // assignment. Each group ends with break so the next group's assignment cannot overwrite
        // the message.
        switch (error_code) {
            case "SUCCESS":
                message = "Thành công";
                break;
            case "ERROR":
                message = "Không thành công";
                break;
            case "E000":
                message = "Không có khuôn mặt trong cả ảnh GTTT và ảnh chụp chân dung";
                break;
            case "E001":
                message = "Không xuất hiện khuôn mặt trên ảnh chụp chân dung";
                break;
            case "E002":
                message = "Không xuất hiện mặt trước thẻ trong ảnh";
                break;
            case "E101":
            case "E040":
            case "E041":
            case "E996":
            case "E997":
            case "E151":
            case "E150":
            case "E010":
            case "E031":
                message = "Đã xảy ra lỗi trong quá trình xử lý dữ liệu. Vui lòng xác thực lại";
                break;
            case "E008":
                message = "Không xuất hiện khuôn mặt trên GTTT";
                break;
            case "E012":
                message = "Không tìm thấy người dùng";
                break;
            case "E011":
                message = "Không đăng ký khuôn mặt với session_id đầu vào";
                break;
            case "E013":
            case "E102":
            case "E219":
            case "E218":
            case "E217":
            case "E216":
            case "E220":
            case "E221":
            case "E223":
            case "E224":
            case "E225":
            case "E226":
            case "E203":
            case "E201":
            case "E200":
            case "E204":
            case "E205":
            case "E202":
            case "E207":
            case "E210":
            case "E315":
            case "E316":
            case "E998":
                message = "Giấy tờ tải lên bị mờ, hết hạn hoặc không hợp lệ. Vui lòng tiến hành chụp lại.";
                break;
            case "E116":
                message = "Input không được None";
                break;
            case "E027":
                message = "Json gửi lên không đúng định dạng";
                break;
            case "E024":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E018":
                message = "Không có input ảnh GTTT";
                break;
            case "E100":
                message = "Không có ảnh input đầu vào (ảnh GTTT hoặc ảnh chân dung)";
                break;
            case "E103":
                message = "Upload ảnh chân dung nhưng cần là GTTT";
                break;
            case "E105":
            case "E309":
            case "E902":
                message = "Dữ liệu khuôn mặt không trùng khớp với giấy tờ đã chụp.";
                break;
            case "E300":
            case "E301":
            case "E303":
            case "E304":
            case "E307":
            case "E308":
            case "E302":
            case "E305":
            case "E319":
            case "E314":
            case "E313":
                message = "Ảnh khuôn mặt của bạn bị mờ hoặc bị che khuất. Vui lòng xác thực lại.";
                break;
            // E306, E311 and E312 set the same text as the E105, E309 and E902 group, and E115 and
            // E813 set it again further down. They are separate assignments but behave
            // identically.
            case "E306":
            case "E311":
            case "E312":
                message = "Dữ liệu khuôn mặt không trùng khớp với giấy tờ đã chụp.";
                break;
            case "E019":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E020":
                message = "Không có đầu vào Embed, trong trường hợp search face/video bằng embedding";
                break;
            case "E022":
                message = "Trong trường hợp xóa User, không được nhập user_id = UNK";
                break;
            case "E021":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E014":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E023":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            // The lowercase literal "exception" is matched as a code like the E-prefixed ones and
            // gets the same text as E014 and E019.
            case "exception":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E016":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E026":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E025":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E028":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E029":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "E030":
                message = "Lỗi hệ thống, bạn không thể đăng ký chứng thư số lúc này. Vui lòng thực hiện lại sau.";
                break;
            case "S999":
                message = "Dữ liệu  khuôn mặt trùng khớp với giấy tờ đã chụp.";
                break;
            case "E015":
                message = "Không tồn tại khách hàng tương ứng với session_id";
                break;
            case "E017":
                message = "Người dùng không tồn tại, và session_id không được nhập";
                break;
            case "E903":
                message = "Hai ảnh chân dung khớp với nhau";
                break;
            case "E904":
                message = "Hai ảnh chân dung không khớp với nhau";
                break;
            case "E206":
                message = "Liveness Card fail vì sử dụng ảnh template";
                break;
            case "E212":
                message = "Liveness Card fail vì sử dụng ảnh bị chụp cắt góc mặt sau";
                break;
            case "E213":
                message = "Liveness Card fail vì sử dụng ảnh bị cắt lẹm vào cạnh mặt sau";
                break;
            case "E214":
                message = "Liveness Card fail vì sử dụng ảnh bị cắt góc mặt trước";
                break;
            case "E215":
                message = "Liveness Card fail vì sử dụng ảnh bị cắt lẹm vào cạnh mặt trước";
                break;
            case "E211":
                message = "Liveness Card fail vì sử dụng ảnh template mặt trước";
                break;
            case "E814":
                message = "Video format có vấn đề, cần check lại vì không đọc được";
                break;
            case "E109":
                message = "Không có ảnh input đầu vào (Video chân dung hoặc ảnh chân dung)";
                break;
            case "E850":
                message = "Khuôn mặt đã tồn tại, không thể đăng ký tiếp";
                break;
            case "E851":
                message = "Đã có khuôn mặt đăng ký với Session ID này, nếu muốn đăng ký tiếp (Replace) thì vui lòng thêm tham số force_replace = True trong Form Data";
                break;
            case "E852":
                message = "Video chân dung đã được đăng ký với Session_ID này, nếu muốn đăng ký tiếp (Replace) thì vui lòng thêm tham số force_replace = True trong Form Data";
                break;
            case "E853":
                message = "Thẻ GTTT đã tồn tại, nếu muốn đăng ký tiếp (Replace) thì vui lòng thêm tham số force_replace = True trong Form Data";
                break;
            case "E854":
                message = "Giấy tờ đã được sử dụng để đăng ký. Vui lòng sử dụng giấy tờ khác và tiến hành chụp lại.";
                break;
            case "E856":
                message = "User này đã được migrate, vui lòng sử dụng force_replace = true nếu cần thay thế";
                break;
            case "E901":
                message = "Khuôn mặt trên GTTT và khuôn mặt trên ảnh chân dung khớp";
                break;
            case "E909":
                message = "Ảnh đăng ký không khớp với ảnh quá khứ đã đăng ký";
                break;
            case "E115":
                message = "Dữ liệu khuôn mặt không trùng khớp với giấy tờ đã chụp.";
                break;
            case "E813":
                message = "Dữ liệu khuôn mặt không trùng khớp với giấy tờ đã chụp.";
                break;
            case "E310":
                message = "Mặt đăng ký hỏng do nhắm mắt";
                break;
            case "E317":
                message = "Mắt không được nhắm";
                break;
            case "E326":
                message = "Customer chưa thực hiện thành công eKYC, chưa verify được";
                break;
            case "E222":
                message = "Không match thông tin nơi cấp giữa mặt sau và mặt trước";
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Replaces whatever primary clip the clipboard holds with a plain-text clip. The "Copied Text"
     * label is only clip description metadata, and pasting yields just the text.
     */
    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }
}
