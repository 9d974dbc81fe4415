/*
 * Static helpers shared by the screens and services: message-store Uris and offset ids, number
 * checks, flags the server sets for the user, pictures and files, location messages and dialogs.
 * Server flags are written by the setXxxFlag methods and read by the matching getters, through
 * PrefManager keys and defaults that both sides must agree on; the copy flag is stored inverted.
 * The single instance, made by getInstance, keeps three caches keyed by message id: download
 * progress, IP message items and preview bitmaps. storeLocationImage writes a location's picture
 * and then drops that message's cached preview so it is drawn again.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.IParticipant;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Shared helpers of the app; the instance keeps the caches of the message screens (download
 * progress, IP message items and preview pictures, by message id).
 */
public class CommonUtils {
    /** The query parameter that marks a message Uri as an IP (app-to-app) message. */
    public static final String IP_PARAMETER = "ip_message";
    /**
     * Ids of this store's rows shown beside another store's are offset by this much; the offset is
     * taken off again to reach the row (an id below it is already a row id).
     */
    public static final long IP_ID_OFFSET = 1000000000000L;
    /** The text of a location message: "geo:" latitude "," longitude. */
    public static final String LOCATION_PREFIX = "geo:";
    private static final String TAG = "CommonUtils";
    /** How many last digits two numbers share when they are the same number. */
    private static final int MIN_MATCH = 7;
    /**
     * The spaces are part of the marker, so "CB#:" at the very start of a text, or with no space
     * after it, is not found.
     */
    private static final String CALLBACK_MARKER = " CB#: ";
    /**
     * The pixel bound, for both sides, that convertAndCompressUriToBitmap(String) scales avatars
     * down to.
     */
    private static final float AVATAR_SIZE = 256;
    /**
     * CIRCLES and CONTACT_COLORS are both five long and indexed by the same hash, so a name gets
     * the circle and the colour at the same position.
     */
    private static final int[] CIRCLES = {R.drawable.circle_blue, R.drawable.circle_green, R.drawable.circle_orange,
            R.drawable.circle_purple, R.drawable.circle_red};
    private static final int[] CONTACT_COLORS = {0xFF1E5AA8, 0xFF2E7D32, 0xFFD35400, 0xFF6A1B9A, 0xFFC62828};

    /** Whether the recipients may get app-to-app messages: all use the app, or some do not. */
    public enum ContactStatus {
        AUTHORIZED, NOT_AUTHORIZED_IP
    }

    /**
     * Made on the first getInstance call and kept for the life of the process.
     */
    private static CommonUtils _instance;
    private final Context mContext;
    /**
     * Plain HashMaps, so they are only touched inside the synchronized methods at the end of the
     * class.
     */
    private final HashMap<Long, TMProgress> mProgress = new HashMap<>();
    private final HashMap<Long, IPMsgItem> mIPMsgItems = new HashMap<>();
    /**
     * The default LruCache sizeOf counts entries, so at most 64 previews are kept and the least
     * recently used one is dropped first.
     */
    private final LruCache<Long, Bitmap> mPreviews = new LruCache<>(64);

    private CommonUtils(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // singleton.
        mContext = context.getApplicationContext();
    }

    public static synchronized CommonUtils getInstance(Context context) {
        // getInstance is synchronized, so two threads calling it first cannot make two instances
        // with separate caches.
        if (_instance == null) {
            _instance = new CommonUtils(context);
        }
        return _instance;
    }

    // ---- message store Uris and ids

    public static Uri appendIPParameter(Uri uri) {
        // buildUpon starts from a copy, so the Uri passed in is unchanged.
        Uri.Builder builder = uri.buildUpon();
        appendIPParameter(builder);
        return builder.build();
    }

    public static Uri.Builder appendIPParameter(Uri.Builder builder) {
        // appendQueryParameter adds the parameter again on each call, so a Uri marked twice
        // carries "ip_message" twice.
        return builder.appendQueryParameter(IP_PARAMETER, "true");
    }

    public static boolean isOffsetID(long id) {
        // For example, 1000000000005 is an offset id and revertOffsetID gives 5, while 5 is
        // returned as it is.
        return id >= IP_ID_OFFSET;
    }

    public static long revertOffsetID(long id) {
        return isOffsetID(id) ? id - IP_ID_OFFSET : id;
    }

    /** Tells the screens that the message store changed. */
    public static void sendObserverEvent(Context context) {
        // Every subscriber registered on the default EventBus for ObserverEvent receives this, on
        // the thread its subscription asks for.
        EventBus.getDefault().post(new ObserverEvent());
    }

    // ---- the user and the messaging mode

    public static String getMyNum() {
        return PrefManager.getStringPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.my_phone_number);
    }

    public static boolean isEqualToMyNum(String number) {
        String mine = getMyNum();
        // An empty value on either side is never a match. PhoneNumberUtils.compare ignores
        // formatting, so "+1 555-0100" and "+15550100" compare equal.
        return !TextUtils.isEmpty(number) && !TextUtils.isEmpty(mine) && PhoneNumberUtils.compare(number, mine);
    }

    /** The value as the type the caller expects; for the untyped results of requests. */
    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object value) {
        // The cast is not checked here. A wrong type fails with ClassCastException where the
        // caller first uses the value as T.
        return (T) value;
    }

    /** Whether the number is in the company directory or a known group member (tm_contacts). */
    public static boolean isTmNumber(Context context, String number) {
        // Only the cache is asked. A number absent from ServerContactsCache counts as not a
        // company number.
        return ServerContactsCache.getServerContactFromCache(number, context) != null;
    }

    /** Whether the contact uses the app, as the directory says. */
    public static boolean isTmContact(Context context, Contact contact) {
        ServerContactsCache.ServerContactDetails details = ServerContactsCache.getServerContactFromCache(contact.getNumber(), context);
        // A contact missing from the cache counts as not using the app.
        return details != null && details.isHasTmApp();
    }

    /** Whether this user sends app-to-app (IP) messages: always in an IP-only flavor. */
    public boolean getSupportIpMessaging() {
        // In a flavor with SMS this is true only once the IP token registration has stored
        // has_reg_ip_token.
        return !FlavorConfig.instance().isAllowSms() || PrefManager.getBooleanPref(mContext, R.string.has_reg_ip_token, false);
    }

    /** Whether SMS is off, so that every message goes app-to-app. */
    public boolean onlyIpMessaing() {
        // The SMS switch defaults to off, so a user who never turned it on is IP-only.
        return !FlavorConfig.instance().isAllowSms() || !PrefManager.getBooleanPref(mContext, R.string.pref_key_sms_turn_on, false);
    }

    public void setOnlyIpMessaing(Activity activity, boolean onlyIp) {
        // Stored inverted: onlyIp true writes pref_key_sms_turn_on false, which onlyIpMessaing
        // reads back as true.
        PrefManager.setBooleanPref(mContext, R.string.pref_key_sms_turn_on, !onlyIp);
    }

    /** SMS is switched on in a flavor that sends no SMS. */
    public static boolean isAbsurdCase(Context context) {
        // Both conditions must hold: a flavor that allows no SMS, and the SMS switch still stored
        // as on.
        return !FlavorConfig.instance().isAllowSms() && PrefManager.getBooleanPref(context, R.string.pref_key_sms_turn_on, false);
    }

    /** Whether the server enabled voice calls for this user (stored by setVoiceCallFlag). */
    public static boolean getVoiceCallFlag(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_voice_call_flag, false);
    }

    public static boolean hasEnterpriseNumber(Context context) {
        return ServerSettings.getInstance(context).hasEnterpriseNumber();
    }

    /** Whether notifications may show who sent a message and what it says. */
    public static boolean isShowNotificationPreview(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_key_notification_preview, true);
    }

    /** Whether the server forbids sharing received media out of the app. */
    public static boolean getDisableSharedMedia(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_disable_shared_media, false);
    }

    /** This device's id: the platform's, or one made once and kept. */
    public static String getIdentifier(Context context) {
        // ANDROID_ID is used first. When it is empty, an id stored earlier is used. Only when
        // neither exists is a random UUID made and stored, so later calls return the same value.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PrefManager.getStringPref(context, R.string.device_identifier);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PrefManager.setStringPref(context, R.string.device_identifier, id);
            }
        }
        return id;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A number as stored for comparison: digits and a leading +, nothing else ("" for none). */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // normalizeNumber drops separators such as spaces and dashes, so "+1 (555) 010-0" becomes
        // "+15550100". A null result becomes "".
        String normalized = PhoneNumberUtils.normalizeNumber(number);
        return normalized == null ? "" : normalized;
    }

    // ---- screen and text

    public static boolean isPortraitMode(Context context) {
        LayoutManager layout = LayoutManager.getInstance();
        // LayoutManager's view is used when it exists. Otherwise any orientation other than
        // landscape, including an undefined one, counts as portrait.
        return layout != null ? layout.isPortrait()
                : context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean IsApi16AndAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static int dpToPx(int dp) {
        // This uses the system density, so it needs no context. At density 2.0, 16 dp gives 32 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // At density 2.0, 33 px gives round(16.5) = 17 dp.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public int dpToPx(float dp, Context context) {
        // Unlike the static form, this uses the given context's density.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Not rounded. Callers that need whole pixels round for themselves.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void ScaleImageViewParams(ImageView view, Context context, float dp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // The view becomes square, with the height copied from the converted width. A view
            // with no layout params yet is left alone.
            params.width = dpToPx(dp, context);
            params.height = params.width;
            view.setLayoutParams(params);
        }
    }

    /** The first link in the text, or "" when it has none. */
    public static String extractLinks(String body) {
        if (body == null) {
            return "";
        }
        // WEB_URL also matches bare domains, so "see example.com now" gives "example.com". Only
        // the first match is returned.
        Matcher m = Patterns.WEB_URL.matcher(body);
        return m.find() ? m.group() : "";
    }

    public static boolean isLocationMessage(String body) {
        // Both the prefix and a parseable pair are required, so the text "geo:" on its own is not
        // a location.
        return body != null && body.startsWith(LOCATION_PREFIX) && getLatLonCordinetsFromLocationString(body) != null;
    }

    /** [0] latitude and [1] longitude of a location message, or null when it is none. */
    public static String[] getLatLonCordinetsFromLocationString(String body) {
        // "geo:32.1,34.8" gives ["32.1", "34.8"], while "geo:1,2,3" and "geo:a,b" give null.
        // parseDouble allows surrounding spaces, so "geo:32.1, 34.8" passes, and parts[1] keeps
        // its leading space.
        String[] parts = body.substring(LOCATION_PREFIX.length()).split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Double.parseDouble(parts[0]);
            Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }

    /** The text as a message shows it: its smileys as emoji. */
    public static CharSequence changeBodyExpressions(Context context, String body) {
        if (body == null) {
            return "";
        }
        SmileyParser parser = SmileyParser.getInstance();
        // When no SmileyParser exists yet, the text is shown as it is, without emoji.
        return parser != null ? parser.addSmileySpans(body) : body;
    }

    /** Up to two initials of a name, for an avatar without a picture. */
    public String getTwoLettersName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder letters = new StringBuilder();
        // Words are split on runs of whitespace, and a word not starting with a letter is skipped.
        // "new york office" gives "NY", and "2 new york" also gives "NY". A name with no letters
        // gives "".
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && Character.isLetter(word.charAt(0))) {
                letters.append(Character.toUpperCase(word.charAt(0)));
                if (letters.length() == 2) {
                    break;
                }
            }
        }
        return letters.toString();
    }

    private static int hash(String name) {
        // The mask clears the sign bit, so the modulo below is never negative. A null name hashes
        // to 0 and gets the first entry.
        return name == null ? 0 : (name.hashCode() & 0x7fffffff);
    }

    /** The circle drawn behind a name's initials; the same name always gets the same one. */
    public static int getCircleHashBased(String name) {
        // A name whose masked hash is 12 gets 12 % 5 = 2, which is circle_orange.
        return CIRCLES[hash(name) % CIRCLES.length];
    }

    public int getComposeCircleHashBased(String name) {
        return getCircleHashBased(name);
    }

    public ColorStateList getContactColorHashBased(Context context, String name) {
        return ColorStateList.valueOf(CONTACT_COLORS[hash(name) % CONTACT_COLORS.length]);
    }

    /** Whether the name is the app's own sender (system messages come from "Admin"). */
    public boolean isSystemThread(String name, Context context) {
        // Both comparisons ignore case, so "ADMIN" also counts as a system thread.
        return "Admin".equalsIgnoreCase(name) || context.getString(R.string.app_label).equalsIgnoreCase(name);
    }

    public RoundedDrawable createRoundedDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    public static void startContactInfoWindow(Context context, Contact contact, boolean existsInDb, long serverId) {
        // ContactDetailsActivity reads these extras by the keys "num", "isDbContact" and
        // "serverContactId".
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        intent.putExtra("num", contact.getNumber());
        intent.putExtra("isDbContact", existsInDb);
        intent.putExtra("serverContactId", serverId);
        context.startActivity(intent);
    }

    // ---- pictures and files

    /** The file path of a file:// or content:// Uri (its _data), or the text itself. */
    public static String getRealPathFromURI(String uriString) {
        Uri uri = Uri.parse(uriString);
        // A file Uri gives its path directly. Any string that is neither file nor content, such as
        // a plain path, is returned unchanged.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Context context = TeleMessageAppBase.getTeleMessageAppContext();
            // The path is the _data column of the first row. A failed query or a Uri with no row
            // gives null.
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"_data"}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }
        return uriString;
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on, for a smoother scaled picture. The aspect ratio is not kept unless the
        // caller's width and height keep it.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The picture at the Uri, scaled down to fit height x width. */
    public static Bitmap convertAndCompressUriToBitmap(String uri, float height, float width) {
        String path = getRealPathFromURI(uri);
        if (path == null) {
            throw new IllegalArgumentException("no file for " + uri);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the picture's size is read here; no pixels are decoded.
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // The sample doubles while halving again still leaves both sides at least the target. With
        // 3000x4000 and a target of 256: sample 2 gives 1500x2000, sample 4 gives 750x1000, sample
        // 8 gives 375x500, and 16 would give 187x250, so 8 is used. A file that cannot be read
        // leaves sizes that are not positive, so the loop does not run.
        while (bounds.outHeight / (sample * 2) >= height && bounds.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The file exists but could not be decoded as a picture.
        if (bitmap == null) {
            throw new IllegalArgumentException("not a picture: " + uri);
        }
        return bitmap;
    }

    // ---- helpers of the contacts and group screens

    /** The app-type part of the screens' theme names, AndroidTheme.<skin>.<app type>. */
    public static String getAppType(Context context) {
        return FlavorConfig.instance().isSemOrSEmSecure() ? "SEM" : "TM";
    }

    /** Shows text for the duration given; with no text, duration is the string resource to show. */
    public static void makeToast(Context context, String text, int duration) {
        // Without text, duration is used as a string resource id and shown as a short toast. For
        // example, noDataErrorMsg passes R.string.no_data_connection this way.
        if (text == null) {
            Toast.makeText(context, duration, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, text, duration).show();
        }
    }

    public static void noDataErrorMsg(Context context) {
        makeToast(context, null, R.string.no_data_connection);
    }

    public static boolean isWifiOr3GConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected active network counts, whatever its type. No network service or no active
        // network gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- what the server decides for this user (user updates)

    /** The server deleted or suspended the user: the user is signed out, with no requests left running. */
    public static void handleUserDisabled(Context context) {
        // Running requests are cancelled first. The stored credentials and tokens are then set to
        // "", and the sign-in flag is cleared.
        TMNetworkManager.getInstance().cancelAllRequest();
        TMCredentialsStore.getInstance().setCredentials(context, "", "");
        TMCredentialsStore.getInstance().setTokens(context, "", "");
        PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, false);
    }

    /** Gets new tokens where the flavor signs in with tokens; a refused refresh disables the user. */
    public static void refreshToken() {
        final Context context = TeleMessageAppBase.getTeleMessageAppContext();
        // Flavors that do not sign in with tokens send no request.
        if (!FlavorConfig.instance().useToken()) {
            return;
        }
        TMNetworkManager.getInstance().refreshTokenRequest(context, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object result) {
                // The result maps "access_token" and "refresh_token", and both are stored
                // together.
                Map<String, String> tokens = uncheckedCast(result);
                TMCredentialsStore.getInstance().setTokens(context, tokens.get("access_token"), tokens.get("refresh_token"));
            }

            @Override
            public void onFailure(TMRequest request, Object error) {
                Log.e(TAG, "token not refreshed: " + error);
            }
        });
    }

    /** Whether voice calls are on but the device is not registered for them yet. */
    public static boolean needEnsureVoice(Context context) {
        // True only while voice is enabled and has_voice_ip_token has not yet been stored.
        return getVoiceCallFlag(context) && !PrefManager.getBooleanPref(context, R.string.has_voice_ip_token, false);
    }

    public static boolean isPincodeEnabled(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_user_enable_pincode, false);
    }

    public static void setScreenCaptureFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_screen_capture_flag, disabled);
    }

    /** DISABLE_COPY: copying is allowed when it is not disabled. */
    public static void setCopyFlag(Context context, boolean disabled) {
        // The stored value means "copy allowed". setCopyFlag(ctx, true) stores false, and
        // getCopyFlag then returns false.
        PrefManager.setBooleanPref(context, R.string.pref_copy_flag, !disabled);
    }

    public static void setEmailFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_email_flag, display);
    }

    /** Whether the server lets this user see e-mail addresses (stored by setEmailFlag). */
    public static boolean getEmailFlag(Context context) {
        // The default is true, so addresses show until the server has sent the flag.
        return PrefManager.getBooleanPref(context, R.string.pref_email_flag, true);
    }

    public static void setMobileFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_mobile_flag, display);
    }

    public static void setENAFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_ena_flag, display);
    }

    public static void setDisableSharedMedia(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_disable_shared_media, disabled);
    }

    public static void setVoiceCallFlag(Context context, boolean enabled) {
        PrefManager.setBooleanPref(context, R.string.pref_voice_call_flag, enabled);
    }

    // ---- the chat info screen

    /** Whether this app is the device's default SMS app. */
    public static boolean isAppDefaultSms(Context context) {
        // A device with no default SMS app gives null here, which never equals the package name.
        return context.getPackageName().equals(android.provider.Telephony.Sms.getDefaultSmsPackage(context));
    }

    public static boolean isPhoneNumer(String number) {
        // Separators are stripped first, so "+1 555-0100" is checked as "+15550100".
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number));
    }

    public static boolean isValidEmail(String address) {
        // The whole string must be an address; an address inside other text does not match.
        return !TextUtils.isEmpty(address) && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /** The number kept left to right (a leading + stays in front) in a right-to-left text. */
    public static String supportHebNumberWithPlus(String number) {
        // U+202A (left-to-right embedding) and U+202C (pop directional formatting) wrap the
        // number, so the surrounding right-to-left text does not move its "+".
        return number == null ? null : "\u202A" + number + "\u202C";
    }

    /** A contact's picture: the device contact's photo, else the initials of the name on a colour of it. */
    public static void setLettersAndImage(Context context, boolean existsInDb, long personId, String name, String number,
                                          TextView initials, ImageView avatar) {
        // The photo is looked up only for a contact known to the device's contacts.
        BitmapDrawable photo = existsInDb ? getInstance(context).loadAvatarById(personId, context) : null;
        if (photo != null) {
            // INVISIBLE keeps the initials' space in the layout, so the avatar does not shift.
            initials.setVisibility(View.INVISIBLE);
            avatar.setImageDrawable(photo);
            return;
        }
        // With no name, the number picks the circle colour. A number has no letters, so the
        // initials are empty.
        String label = TextUtils.isEmpty(name) ? number : name;
        initials.setVisibility(View.VISIBLE);
        initials.setText(getInstance(context).getTwoLettersName(label));
        avatar.setImageResource(getCircleHashBased(label));
    }

    /** A short notice at the bottom of the screen. */
    public static void showSnackBarWithoutAction(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    /** Opens the conversation with the number. */
    public static void startMessaging(Activity activity, String number) {
        activity.startActivity(ComposeMessageActivity.createIntent(activity, number, 0));
    }

    // ---- received messages (inbox)

    /** The name of a location's picture, as a received location's file and a sent one's. */
    public static final String LOCATION_IMAGE_NAME = "location.png";

    /**
     * The files of a location message, as the inbox reads fileMessages: its picture, which
     * storeLocationImage writes once the message is stored (the text stays the "geo:" text).
     */
    public static JSONArray createLocation(JSONObject message) {
        try {
            // This is a single entry with the fixed picture name, type image/png. A JSON error
            // returns null instead.
            return new JSONArray().put(new JSONObject().put("value", LOCATION_IMAGE_NAME)
                    .put("fileName", LOCATION_IMAGE_NAME).put("mimeType", "image/png"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the location's map picture into the picture part of the stored message. A preview
     * an open conversation drew before the picture was written is dropped.
     */
    public static void storeLocationImage(String text, Uri messageUri, long mmsId) {
        if (messageUri == null) {
            return;
        }
        Context context = TeleMessageAppBase.getTeleMessageAppContext();
        // The text part has cid "<text_0>", so the first other part of the stored message receives
        // the picture.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms/" + mmsId + "/part"),
                new String[]{"_id"}, "cid != ?", new String[]{"<text_0>"}, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                try (OutputStream out = context.getContentResolver().openOutputStream(
                        UriChooser.getUri(Uri.parse("content://mms/part/" + c.getLong(0))))) {
                    writeLocationImage(context, out);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "location picture not stored: " + e);
        } finally {
            c.close();
        }
        // The cached preview is dropped whenever a cursor was obtained, even if writing failed. An
        // open conversation then draws the part again from the store.
        getInstance(context).removePreviewBitmap(mmsId);
    }

    /**
     * The picture of a location: a plain placeholder, as there is no map renderer here; a tap on
     * it opens the location's coordinates.
     */
    public static void writeLocationImage(Context context, OutputStream out) throws IOException {
        // The resource is copied in 8 KB chunks. Only the input is closed here; the caller owns
        // and closes out.
        try (InputStream in = context.getResources().openRawResource(R.drawable.location_map)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** A location sent from a mail client: the coordinates followed by a text of the sender's. */
    public static boolean isMUALocation(String text) {
        return isLocationMessage(text) && text.trim().indexOf(' ') > 0;
    }

    /** The text that came with a mail client's location, after its subject when it has one. */
    public static String getMUAMessage(Context context, String subject, String text) {
        // Everything after the first space of the trimmed text is kept, so "geo:1,2 meet here"
        // gives "meet here". A subject that is empty or the text "null" counts as no subject.
        String message = text.trim().substring(text.trim().indexOf(' ') + 1).trim();
        return TextUtils.isEmpty(subject) || "null".equals(subject) ? message
                : String.format(context.getString(R.string.message_body_with_subject_format), subject, message);
    }

    /** Stores the text of a mail client's location as a received message of its own. */
    public static void insertMUALocationMessage(Context context, String from, String text, long date) {
        // The capacity of 5 matches the five values put below.
        ContentValues values = new ContentValues(5);
        values.put("address", from);
        values.put("body", text);
        values.put("date", date);
        values.put("read", 0);
        // The type marks the row as an app message, and appendIPParameter sends the insert to the
        // IP store.
        values.put("tm_msg_type", MessageItem.TM_TYPE_IP);
        SqliteWrapper.insert(context, context.getContentResolver(), appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI), values);
    }

    /** Whether the subject is only the sender's number, which the enterprise number's gateway adds. */
    public static boolean removeSubject(String subject) {
        // True when the whole subject, with separators stripped, is a phone number, so callers
        // drop it.
        return !TextUtils.isEmpty(subject) && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(subject));
    }

    /** The callback number after " CB#: " in the text, or null. */
    public static String getCallbackFromBody(String body) {
        // "Call me CB#: 5551234 thanks" gives "5551234". The number ends at the first space after
        // the marker. A text without the marker, or null, gives null.
        int at = body == null ? -1 : body.indexOf(CALLBACK_MARKER);
        if (at < 0) {
            return null;
        }
        String rest = body.substring(at + CALLBACK_MARKER.length()).trim();
        int end = rest.indexOf(' ');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** Whether the conversation open in front is this thread. */
    public static boolean insideSameConv(Context context, long threadId, String phone) {
        // A thread id of 0 or below never matches, even when no conversation is open.
        return threadId > 0 && ComposeMessageActivityBase.getCurrentConversationThreadId() == threadId;
    }

    /** Plays the sound (a raw resource) once. */
    public static void makeSound(Context context, int rawRes) {
        // MediaPlayer.create returns null when the sound cannot be prepared. play then does
        // nothing.
        play(MediaPlayer.create(context, rawRes));
    }

    /** Plays the sound (a ringtone's Uri) once. */
    public static void makeSound(Context context, Uri sound) {
        play(MediaPlayer.create(context, sound));
    }

    private static void play(MediaPlayer player) {
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player releases itself when it finishes, because no one else keeps a
                    // reference to it.
                    mp.release();
                }
            });
            player.start();
        }
    }

    /** Whether the server lets this user copy message text (stored by setCopyFlag). */
    public static boolean getCopyFlag(Context context) {
        // The default is true, so copying is allowed until the server has sent the flag.
        return PrefManager.getBooleanPref(context, R.string.pref_copy_flag, true);
    }

    /** Whether the server lets this user see phone numbers (stored by setMobileFlag). */
    public static boolean getMobileFlag(Context context) {
        // The default is true, so numbers show until the server has sent the flag.
        // PhoneListAdapter blanks company numbers when this is false.
        return PrefManager.getBooleanPref(context, R.string.pref_mobile_flag, true);
    }

    public static boolean isValidPhoneNo(String number) {
        // The whole string must match Patterns.PHONE, so a number with trailing text fails.
        return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number).matches();
    }

    /** The last digits of the number, which a stored number ends with whatever its prefix; a short number whole. */
    public static String subPhoneNumber(String number) {
        String digits = PhoneNumberUtils.stripSeparators(number);
        // "+972-54-123-4567" is stripped to "+972541234567" and gives "1234567". A number of seven
        // characters or fewer is returned whole.
        return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits;
    }

    /** Sorts the participants by name, ignoring case. */
    public static void orderArrayOfParticipants(ArrayList<IParticipant> participants) {
        Collections.sort(participants, new Comparator<IParticipant>() {
            @Override
            public int compare(IParticipant a, IParticipant b) {
                // The list is sorted in place, and compareToIgnoreCase puts "alpha" and "Alpha"
                // together.
                return a.getParticipantName().compareToIgnoreCase(b.getParticipantName());
            }
        });
    }

    /** Whether the conversation holds starred (locked) messages, among those the extra condition picks when one is given. */
    public static boolean isThereLockedMessages(Context context, String where, Conversation conversation) {
        // The extra condition is wrapped in parentheses, so an OR inside it cannot widen "locked =
        // 1".
        String selection = "locked = 1" + (where == null ? "" : " AND (" + where + ")");
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, conversation.getThreadId()),
                new String[]{"_id"}, selection, null, null);
        if (c == null) {
            return false;
        }
        try {
            // Only the count of rows is read; the _id values are not used.
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** The notification sounds of the device, by name. */
    public static Map<String, String> getNotificationSoundsMap(Context context) {
        Map<String, String> sounds = new LinkedHashMap<>();
        // LinkedHashMap keeps the device's order for the dialog. Two sounds with the same title
        // keep only the later one's Uri.
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor c = manager.getCursor();
        if (c != null) {
            while (c.moveToNext()) {
                // The Uri is taken by the cursor's current position, so it matches the title on
                // the same row.
                sounds.put(c.getString(RingtoneManager.TITLE_COLUMN_INDEX), manager.getRingtoneUri(c.getPosition()).toString());
            }
        }
        return sounds;
    }

    /** The first key that maps to the value, or null. */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // This is a linear scan, and the first key in the map's order wins when several share
            // the value.
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Lets the user pick the thread's notification sound from the device's: a pick plays it (held in
     * holder so that the next pick stops it), OK stores it for the thread and shows its name in label.
     */
    public static void showRingtoneAlertDialog(final Activity activity, ThreadObj threadObj, Map<String, String> sounds,
                                               final Ringtone[] holder, final TextView label, final long threadId, final String phone) {
        // keySet and values of one map iterate in the same order, so index i pairs a name with its
        // Uri.
        final String[] names = sounds.keySet().toArray(new String[0]);
        final String[] uris = sounds.values().toArray(new String[0]);
        // When there is no ThreadObj, or its sound is not among the device's, the index is -1 and
        // nothing starts checked.
        int checked = threadObj == null ? -1 : Arrays.asList(uris).indexOf(threadObj.getSound());
        // A one-element array, so the listeners below can change the choice.
        final int[] choice = {checked};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notification_sound)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice[0] = which;
                        // The sound playing from the previous pick is stopped first, so two picks
                        // never sound together.
                        if (holder[0] != null) {
                            holder[0].stop();
                        }
                        holder[0] = RingtoneManager.getRingtone(activity, Uri.parse(uris[which]));
                        if (holder[0] != null) {
                            holder[0].play();
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (holder[0] != null) {
                            holder[0].stop();
                        }
                        // Pressing OK without any pick stores nothing and leaves the label as it
                        // is.
                        if (choice[0] >= 0) {
                            ThreadsStorage.getInstance(activity).updateSound(activity, threadId, phone, uris[choice[0]]);
                            label.setText(names[choice[0]]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Tells the user that a permission is missing, with the way to the app's settings. */
    public static void showSnackBarPermission(final Activity activity, View view) {
        Snackbar.make(view, R.string.permission_needed, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This opens the system's details page for this app, where its permissions
                        // are granted.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                }).show();
    }

    /** Copies what the Uri holds (a picture picked from another app) to a file of the app's; its path, or null. */
    public static String createTempfileForGoogleApp(Context context, Uri uri) {
        // The file name is unique by the time of the call in milliseconds, inside the app's cache
        // directory.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "picked file not copied: " + e);
            return null;
        }
    }

    /** The bitmap saved as a JPEG file of the app's, by its Uri. */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap is written as JPEG at quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "image not saved: " + e);
            return null;
        }
    }

    /** The picture at the Uri, scaled down to the size of an avatar. */
    public static Bitmap convertAndCompressUriToBitmap(String uri) {
        // Both sides are bounded by AVATAR_SIZE; see the sampling loop for how the scale is
        // chosen.
        return convertAndCompressUriToBitmap(uri, AVATAR_SIZE, AVATAR_SIZE);
    }

    /** The device contact's photo, or null when it has none. */
    public BitmapDrawable loadAvatarById(long personId, Context context) {
        // This gives null when the contact has no photo.
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId));
        if (in == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            // A failure while closing is ignored, because the bitmap has already been decoded.
            in.close();
        } catch (IOException ignored) {
        }
        // A stream that does not decode as a picture gives null rather than an empty drawable.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    // ---- caches of the message screens

    public synchronized TMProgress getProgress(long msgId) {
        // The progress and IP-item methods all lock this instance, so the service writing the maps
        // and the screens reading them do not collide.
        return mProgress.get(msgId);
    }

    public synchronized void putProgress(long msgId, TMProgress progress) {
        mProgress.put(msgId, progress);
    }

    public synchronized void removeProgress(long msgId) {
        mProgress.remove(msgId);
    }

    public synchronized IPMsgItem getIPMsgItem(long msgId) {
        return mIPMsgItems.get(msgId);
    }

    public synchronized void putIPMsgItem(long msgId, IPMsgItem item) {
        mIPMsgItems.put(msgId, item);
    }

    public synchronized void removeIPMsgItem(long msgId) {
        mIPMsgItems.remove(msgId);
    }

    public Bitmap getPreviewBitmap(long msgId) {
        // LruCache locks by itself, so the preview methods need no synchronized. A read also marks
        // the entry as recently used.
        return mPreviews.get(msgId);
    }

    public void putPreviewBitmap(long msgId, Bitmap bitmap) {
        // LruCache.put throws on a null value, so a missing bitmap is simply not cached.
        if (bitmap != null) {
            mPreviews.put(msgId, bitmap);
        }
    }

    public void removePreviewBitmap(long msgId) {
        mPreviews.remove(msgId);
    }
}
