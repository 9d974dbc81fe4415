/*
 * Holds the MIME type strings accepted for multimedia attachments and answers whether a given type
 * string is accepted. A static initializer copies the constants into one master list and into
 * per-category lists once, when the class is first used. No shown method changes the lists after
 * that. Each isSupported...Type check combines a case-sensitive prefix test on the category with
 * exact membership in the master list, so a string must match a constant character for character.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import java.util.ArrayList;

public class MultimediaSupportedTypes {

    /**
     * Aliases are separate entries because matching uses exact equality, so "image/jpg" is
     * accepted only because it has its own constant next to "image/jpeg".
     */
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PJPEG = "image/pjpeg";
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_GIF = "image/gif";
    public static final String IMAGE_JPG = "image/jpg";
    public static final String IMAGE_BMP = "image/bmp";

    /**
     * Audio types; "x-" variants such as "audio/x-wav" are separate entries, so every accepted
     * spelling must appear here.
     */
    public static final String AUDIO_MPEG3 = "audio/mpeg3";
    public static final String AUDIO_XMPEG3 = "audio/x-mpeg-3";
    public static final String AUDIO_M4A = "audio/m4a";
    public static final String AUDIO_XM4A = "audio/x-m4a";
    public static final String AUDIO_WAV = "audio/wav";
    public static final String AUDIO_XWAV = "audio/x-wav";
    public static final String AUDIO_AMR = "audio/amr";
    public static final String AUDIO_AMR_WB = "audio/amr-wb";
    public static final String AUDIO_AMR_WB_P = "audio/amr-wb+";
    public static final String AUDIO_3GPP = "audio/3gpp";
    public static final String AUDIO_3GPP2 = "audio/3gpp2";
    public static final String AUDIO_MIDI = "audio/midi";
    public static final String AUDIO_MP4 = "audio/mp4";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_AC3 = "audio/ac3";
    /**
     * Video types; each one is also added to the master list, which is what isSupportedVideoType
     * consults.
     */
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEIO_MPEG4 = "video/mpeg4";
    public static final String VIDEO_XM4V = "video/x-m4v";
    public static final String VIDEO_3GPP = "video/3gpp";
    public static final String VIDEO_3GP = "video/3gp";
    public static final String VIDEO_MP4V_ES = "video/mp4v-es";

    /**
     * Office and PDF document types cover the legacy formats under several alias names and the
     * Office Open XML formats. The long Open XML strings must match exactly.
     */
    public static final String APPLICATION_MSWORD = "application/msword";
    public static final String APPLICATION_EXCEL = "application/excel";
    public static final String APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
    public static final String APPLICATION_X_EXCEL = "application/x-excel";
    public static final String APPLICATION_X_MS_EXCEL = "application/x-msexcel";
    public static final String APPLICATION_MSPOWERPOINT = "application/mspowerpoint";
    public static final String APPLICATION_POWERPOINT = "application/powerpoint";
    public static final String APPLICATION_VND_MS_POWERPOINT = "application/vnd.ms-powerpoint";
    public static final String APPLICATION_X_MS_POWERPOINT = "application/x-mspowerpoint";
    public static final String APPLICATION_PDF = "application/pdf";
    public static final String APPLICATION_DOC = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String APPLICATION_SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String APPLICATION_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /**
     * Generic binary type; it is in the master list, so isSupportedType accepts content of unknown
     * real type as long as it is labelled this way.
     */
    public static final String APPLICATION_OCTET = "application/octet-stream";

    /**
     * Text types; "text/x-vcard" is also matched by the substring test in isVcardType.
     */
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_VCARD = "text/x-vcard";
    public static final String TEXT_HTML = "text/html";

    /**
     * Master list read by isSupportedType, and through it by every isSupported...Type check; the
     * static block adds every constant declared above to it.
     */
    private static final ArrayList<String> supportedMultimediaTypes = new ArrayList<>();
    private static final ArrayList<String> supportedImageTypes = new ArrayList<>();
    private static final ArrayList<String> supportedAudioTypes = new ArrayList<>();
    private static final ArrayList<String> supportedVideoTypes = new ArrayList<>();
    private static final ArrayList<String> supportedApplicationTypes = new ArrayList<>();


    static {

        // Runs once during class initialisation, which the JVM finishes before another class can
        // call a static method here, so callers do not see a partly filled list.
        supportedMultimediaTypes.add(IMAGE_JPEG);
        supportedMultimediaTypes.add(IMAGE_PJPEG);
        supportedMultimediaTypes.add(IMAGE_PNG);
        supportedMultimediaTypes.add(IMAGE_GIF);
        supportedMultimediaTypes.add(IMAGE_JPG);
        supportedMultimediaTypes.add(IMAGE_BMP);
        //audio
        supportedMultimediaTypes.add(AUDIO_MPEG3);
        supportedMultimediaTypes.add(AUDIO_XMPEG3);
        supportedMultimediaTypes.add(AUDIO_M4A);
        supportedMultimediaTypes.add(AUDIO_XM4A);
        supportedMultimediaTypes.add(AUDIO_WAV);
        supportedMultimediaTypes.add(AUDIO_XWAV);
        supportedMultimediaTypes.add(AUDIO_AMR);
        supportedMultimediaTypes.add(AUDIO_AMR_WB);
        supportedMultimediaTypes.add(AUDIO_AMR_WB_P);
        supportedMultimediaTypes.add(AUDIO_3GPP);
        supportedMultimediaTypes.add(AUDIO_3GPP2);
        supportedMultimediaTypes.add(AUDIO_MIDI);
        supportedMultimediaTypes.add(AUDIO_MP4);
        supportedMultimediaTypes.add(AUDIO_MPEG);
        supportedMultimediaTypes.add(AUDIO_AC3);
        //video
        supportedMultimediaTypes.add(VIDEO_MP4);
        supportedMultimediaTypes.add(VIDEIO_MPEG4);
        supportedMultimediaTypes.add(VIDEO_XM4V);
        supportedMultimediaTypes.add(VIDEO_3GPP);
        supportedMultimediaTypes.add(VIDEO_3GP);
        supportedMultimediaTypes.add(VIDEO_MP4V_ES);
        //application
        supportedMultimediaTypes.add(APPLICATION_MSWORD);
        supportedMultimediaTypes.add(APPLICATION_EXCEL);
        supportedMultimediaTypes.add(APPLICATION_VND_MS_EXCEL);
        supportedMultimediaTypes.add(APPLICATION_X_EXCEL);
        supportedMultimediaTypes.add(APPLICATION_X_MS_EXCEL);
        supportedMultimediaTypes.add(APPLICATION_MSPOWERPOINT);
        supportedMultimediaTypes.add(APPLICATION_POWERPOINT);
        supportedMultimediaTypes.add(APPLICATION_VND_MS_POWERPOINT);
        supportedMultimediaTypes.add(APPLICATION_X_MS_POWERPOINT);
        supportedMultimediaTypes.add(APPLICATION_PDF);
        supportedMultimediaTypes.add(APPLICATION_DOC);
        supportedMultimediaTypes.add(APPLICATION_SHEET);
        supportedMultimediaTypes.add(APPLICATION_PRESENTATION);
        //octet stream
        supportedMultimediaTypes.add(APPLICATION_OCTET);
        //text
        supportedMultimediaTypes.add(TEXT_PLAIN);
        supportedMultimediaTypes.add(TEXT_VCARD);
        supportedMultimediaTypes.add(TEXT_HTML);

        supportedImageTypes.add(IMAGE_JPEG);
        supportedImageTypes.add(IMAGE_PJPEG);
        supportedImageTypes.add(IMAGE_PNG);
        supportedImageTypes.add(IMAGE_GIF);
        supportedImageTypes.add(IMAGE_JPG);
        supportedImageTypes.add(IMAGE_BMP);

        supportedAudioTypes.add(AUDIO_MPEG3);
        supportedAudioTypes.add(AUDIO_XMPEG3);
        supportedAudioTypes.add(AUDIO_M4A);
        supportedAudioTypes.add(AUDIO_XM4A);
        supportedAudioTypes.add(AUDIO_WAV);
        supportedAudioTypes.add(AUDIO_XWAV);
        supportedAudioTypes.add(AUDIO_AMR);
        supportedAudioTypes.add(AUDIO_AMR_WB);
        supportedAudioTypes.add(AUDIO_AMR_WB_P);
        supportedAudioTypes.add(AUDIO_3GPP);
        supportedAudioTypes.add(AUDIO_3GPP2);
        supportedAudioTypes.add(AUDIO_MIDI);
        supportedAudioTypes.add(AUDIO_MP4);
        supportedAudioTypes.add(AUDIO_MPEG);
        supportedAudioTypes.add(AUDIO_AC3);

        supportedVideoTypes.add(VIDEO_MP4);
        supportedVideoTypes.add(VIDEIO_MPEG4);
        supportedVideoTypes.add(VIDEO_XM4V);
        supportedVideoTypes.add(VIDEO_3GP);
        supportedVideoTypes.add(VIDEO_MP4V_ES);

        //application
        supportedApplicationTypes.add(APPLICATION_MSWORD);
        supportedApplicationTypes.add(APPLICATION_EXCEL);
        supportedApplicationTypes.add(APPLICATION_VND_MS_EXCEL);
        supportedApplicationTypes.add(APPLICATION_X_EXCEL);
        supportedApplicationTypes.add(APPLICATION_X_MS_EXCEL);
        supportedApplicationTypes.add(APPLICATION_MSPOWERPOINT);
        supportedApplicationTypes.add(APPLICATION_POWERPOINT);
        supportedApplicationTypes.add(APPLICATION_VND_MS_POWERPOINT);
        supportedApplicationTypes.add(APPLICATION_X_MS_POWERPOINT);
        supportedApplicationTypes.add(APPLICATION_PDF);
        supportedApplicationTypes.add(APPLICATION_DOC);
        supportedApplicationTypes.add(APPLICATION_SHEET);
        supportedApplicationTypes.add(APPLICATION_PRESENTATION);
        supportedApplicationTypes.add(APPLICATION_OCTET);

        //text
        supportedApplicationTypes.add(TEXT_HTML);
    }

    // prevent creation of MultimediaSupportedTypes
    private MultimediaSupportedTypes() {

    }

    /**
     * Check if a given mime type is supported
     */
    public static boolean isSupportedType(String mimeType) {
        // Null returns false before the list is consulted. Otherwise contains compares with
        // String.equals, so "image/jpeg" is accepted while "IMAGE/JPEG" or "image/jpeg;
        // name=a.jpg" is not.
        if (mimeType != null) {
            return supportedMultimediaTypes.contains(mimeType);
        } else {
            return false;
        }
    }


    /**
     * Check if a given mime type is Image and supported
     */
    public static boolean isSupportedImageType(String mimeType) {
        // Both tests must pass: "image/tiff" has the prefix but is absent from the master list,
        // giving false. For null, the guard in isImageType returns false before startsWith is
        // reached.
        return isImageType(mimeType) && isSupportedType(mimeType);
    }

    /**
     * Check if a given mime type is Audio and supported
     */
    public static boolean isSupportedAudioType(String mimeType) {
        // For example, "audio/x-m4a" passes the prefix test and is in the master list, giving
        // true, while "audio/ogg" gives false.
        return isAudioType(mimeType) && isSupportedType(mimeType);
    }

    /**
     * Check if a given mime type is Video and supported
     */
    public static boolean isSupportedVideoType(String mimeType) {
        // Membership is checked against the master list, so "video/3gpp" gives true because the
        // master list holds it.
        return isVideoType(mimeType) && isSupportedType(mimeType);
    }

    /**
     * Check if a given mime type is Text and supported
     */
    public static boolean isSupportedTextType(String mimeType) {
        // "text/plain", "text/html" and "text/x-vcard" give true; any other text/ subtype, such as
        // "text/csv", gives false.
        return isTextType(mimeType) && isSupportedType(mimeType);
    }

    /**
     * Check if a given mime type is Image
     */
    public static boolean isImageType(String mimeType) {
        // Prefix tests are case-sensitive and include the slash, so "image/png" matches but
        // "Image/png" and "imagex/png" do not. These category tests say nothing about support.
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * Check if a given mime type is Audio
     */
    public static boolean isAudioType(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /**
     * Check if a given mime type is Video
     */
    public static boolean isVideoType(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Check if a given mime type is Application
     */
    public static boolean isApplicationType(String mimeType) {
        // "application/octet-stream" and any unlisted application/ subtype both return true here;
        // only the master list separates the supported ones.
        return mimeType != null && mimeType.startsWith("application/");
    }

    /**
     * Check if a given mime type is Text
     */
    public static boolean isTextType(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }

    /**
     * Check if a given mime type is vCard
     */
    public static boolean isVcardType(String mimeType) {
        // A substring test anywhere in the string, not a prefix test. "text/x-vcard" and
        // "text/vcard" both return true, "text/x-vCard" returns false because contains is
        // case-sensitive, and the category is not checked.
        return mimeType != null && mimeType.contains("vcard");
    }
}
