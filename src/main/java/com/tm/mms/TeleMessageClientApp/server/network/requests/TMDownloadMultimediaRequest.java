/*
 * Downloads the single non-body attachment of an IP multimedia message, tracks its progress and
 * records each stage as the message's "st" status in the MMS provider. The constructor registers a
 * TMProgress under the message id. initialize() reads the attachment's part row to set the
 * download URL, content type, local path and download target, and marks the message downloading.
 * updateDownloadProgress feeds the progress on the main thread. postRun then either reverts the
 * status after an error response or builds preview parts, records the size (possibly turning a
 * small text file into the body), runs auto-forwarding and notifies observers; cancel, error and
 * result paths all unregister the progress.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class TMDownloadMultimediaRequest extends TMRequest {
    /**
     * Message URI whose trailing id is parsed as msgId to key the progress registry, the part
     * queries and the IPMsgItem cache.
     */
    Uri mMsgUri;
    /**
     * Local file path from the attachment part's _data column; stays null when initialize finds no
     * non-body part.
     */
    String mPath;
    /**
     * MIME type from the part's ct column; it chooses the preview kind in postRun and gates
     * text-to-body conversion.
     */
    String _contentType;
    Handler handler;
    Runnable runnable;
    TMProgress progress;

    public TMDownloadMultimediaRequest(Context context, ITMRequest subRequest, ITMNetorkManager manager, Uri msgUri) {
        super(context, subRequest, manager);
        this.mMsgUri = msgUri;
        // Bound to the main looper, so progress setters posted from updateDownloadProgress run on
        // the UI thread whatever thread reports progress.
        this.handler = new Handler(_context.getMainLooper());
        this.disableTimeOut = true;
        long msgId = ContentUris.parseId(mMsgUri);
        progress = new TMProgress(this);
        // Registered in the shared CommonUtils registry under the message id; removeProgress takes
        // it out again.
        CommonUtils.getInstance(_context).putProgress(msgId, progress);
        // Placeholder maximum of 2,048,000 (2 * 1024 * 1000) until the first progress callback
        // supplies the real total.
        progress.setMaximum(2 * 1024 * 1000);
    }


    @Override
    public boolean workSerial() {
        return true;
    }

    @Override
    public void cancelRequest() {
        // The status goes to cancelled and the progress is unregistered before the base
        // cancellation runs.
        updateMessageStatus(MessageItem.STATUS_CANCELLED);
        removeProgress();
        super.cancelRequest();
    }

    @Override
    public void updateDownloadProgress(final int downloadSize, final int totalSize) {
        super.updateDownloadProgress(downloadSize, totalSize);
        if(progress != null) {
            // Each call replaces the runnable field with a new one. The inner null check covers
            // removeProgress clearing the field after posting but before the runnable runs.
            runnable = new Runnable() {
                public void run() {
                    if (progress != null) {
                        progress.setCurrent(downloadSize);
                        progress.setMaximum(totalSize);
                    }
                }
            };
            handler.post(runnable);
        }
    }

    public void initialize() {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        this._postString = builder.getRequest().toString();
        Uri partUri = Uri.parse("content://mms/" + ContentUris.parseId(mMsgUri) + "/part");
        // The selection skips the text_0 body part, and only the first remaining row is read, so
        // one attachment per message is handled.
        Cursor c = SqliteWrapper.query(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(partUri), new String[]{
                "cl",
                "_id", "_data",
                "ct"
        }, "cid!='<text_0>'", null, null);

        // With no matching row, URL, type, path and downloadUri stay unset and only the status
        // changes below.
        if (c.moveToNext()) {
            _contentType = c.getString(c
                    .getColumnIndex("ct"));

            String downloadUrl = c.getString(c
                    .getColumnIndex("cl"));
            // Index one past the last slash, so only the file name is URL-encoded: "files/a b.jpg"
            // becomes "files/" + "a+b.jpg". With no slash the index is 0 and the whole value is
            // encoded.
            int slashIndex = downloadUrl.lastIndexOf('/') + 1;
            try {
                downloadUrl = downloadUrl.substring(0, slashIndex) +
                        URLEncoder.encode(downloadUrl.substring(slashIndex), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            setUrl(Definitions.getBase() + "/" + downloadUrl);

            // The download target is derived from the attachment's own part row, so the bytes land
            // in that part.
            long multimediaId = c.getLong(c.getColumnIndex("_id"));
            Uri multimediaUri = Uri.parse("content://mms/part/" + multimediaId);
            downloadUri = IPMultimedia.getMultimediaUri(multimediaUri);
            mPath = c.getString(c.getColumnIndex("_data"));
        }
        c.close();
        // Runs whether or not a part row was found.
        updateMessageStatus(MessageItem.STATUS_DOWNLOADING);
    }

    /**
     * Moves a small plain-text attachment into the message's text_0 body part. It proceeds only
     * for a positive size under 4096 bytes (4095 / 1024 = 3 passes, 4096 / 1024 = 4 stops) whose
     * type is text and not vCard.
     */
    private void convertTextToBody(long totalSize) {
        Log.d("TMDownloadMultimediaRequest", "convertTextToBody size:" + totalSize);
        if (totalSize <= 0)
            return;
        // convert only text file that is less then 4K
        if (totalSize / 1024 >= 4 || !MultimediaSupportedTypes.isTextType(_contentType) || MultimediaSupportedTypes.isVcardType(_contentType))
            return;
        // in case the message body already has a text
        long msgId = ContentUris.parseId(mMsgUri);
        Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
        Cursor c = SqliteWrapper.query(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(partUri), new String[]{
                "text",
        }, "cid= '<text_0>'", null, null);

        // Stays true when no text_0 part exists; when one exists, conversion happens only if its
        // text is empty.
        boolean shouldConvert = true;
        if (c.moveToNext()) {
            shouldConvert = TextUtils.isEmpty(c.getString(c.getColumnIndex("text")));
        }
        c.close();

        if (!shouldConvert)
            return;

        Log.d("TMDownloadMultimediaRequest", "start convert");

        // The file is read before it is deleted below, and the new text_0 part is inserted before
        // the attachment row is removed.
        String text = readTextFile();
        Uri messageUri = Uri.parse("content://mms/" + msgId + "/part");
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("cl", "text_0.txt");
        values.put("cid", "<text_0>");
        values.put("ct", "text/plain");
        SqliteWrapper.insert(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(messageUri), values);
        boolean deleted = (new File(mPath)).delete();
        Log.d("TMDownloadMultimediaRequest", "delete file = " + deleted);
        // The cached IPMsgItem is rebuilt after the part changes so it shows the new body instead
        // of the removed attachment.
        deletePart(msgId);
        // update cache
        CommonUtils.getInstance(_context).getIPMsgItem(msgId).reBuildMsgItem(_context, mMsgUri);
    }

    /**
     * Matches on both ct and _data, so only the row of the downloaded attachment is deleted.
     */
    private void deletePart(long msgId) {
        Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
        int count = SqliteWrapper.delete(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(partUri), "ct = ?"
                + " AND " + "_data = ?", new String[]{_contentType, mPath});
        Log.d("TMDownloadMultimediaRequest", "deletePart msgId=" + msgId + " res= " + count);
    }

    /**
     * Appends '\n' after every line, including the last. On an IOException it returns whatever was
     * read before the failure, possibly an empty string.
     */
    private String readTextFile() {
        File file = new File(mPath);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {

        }
        return text.toString();
    }

    @Override
    protected void preExecute() throws Exception {

    }

    @Override
    protected void postExecute() throws Exception {

    }

    /**
     * A non-null _messageData is taken as an error reply, and the status goes back to
     * downloadable.
     */
    @Override
    protected void postRun() throws Exception {
        // there is an error
        if (_messageData != null) {
            getJasonObject();
            updateMessageStatus(MessageItem.STATUS_DOWNLOADABLE);
        } else {
            // With an empty path the size stays 0, so updateMessageStatus records neither m_size
            // nor a text conversion.
            long totalSize = 0;
            if (!StringUtils.isEmpty(mPath)) {
                File file = new File(mPath);
                totalSize = file.length();
            }
            // Video gets a thumbnail part and images a scaled preview; the cached IPMsgItem is
            // dropped so it is rebuilt with the new preview part.
            if (MultimediaSupportedTypes.isVideoType(_contentType)) {
                long msgId = ContentUris.parseId(mMsgUri);
                Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
                createPreviewPart(partUri);
                CommonUtils.getInstance(_context).removeIPMsgItem(msgId);
            } else if (MultimediaSupportedTypes.isImageType(_contentType)) {
                long msgId = ContentUris.parseId(mMsgUri);
                Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
                createImagePreview(partUri);
                CommonUtils.getInstance(_context).removeIPMsgItem(msgId);
            }
            // Preview parts exist before the downloaded status is written, and forwarding runs
            // only after the status and size are stored.
            updateMessageStatus(MessageItem.STATUS_DOWNLOADED, totalSize);
            handleForwardMessage();
            CommonUtils.sendObserverEvent(_context);
        }
    }

    /**
     * Forwards the message only when auto-forward is on and a destination number is set. The
     * sender is resolved to a contact name, the destination's conversation is found or created,
     * and the text is built as "Sender:<name>\nFWD: <body>". A signature is added except for audio
     * and type 15 attachments, and a draft is created and sent through TMForwardManager.
     */
    public void handleForwardMessage() {
        boolean autoForwardingEnabled = PrefManager.getBooleanPref(_context, R.string.pref_key_enable_auto_forward, false);
        if (autoForwardingEnabled) {
            // Get the auto forward destination number
            String autoForwardDstNumber = PrefManager.getStringPref(_context, R.string.pref_key_set_auto_forward_number, "");
            if (!TextUtils.isEmpty(autoForwardDstNumber)) {
                TMForwardManager mForwardManager = new TMForwardManager(_context);
                long mMessageId = ContentUris.parseId(mMsgUri);
                Cursor cursor = SqliteWrapper.query(_context, _context.getContentResolver(),
                        CommonUtils.appendIPParameter(mMsgUri), null,
                        null, null, null);
                String sender = "";
                if (cursor != null && cursor.moveToFirst()) {
                    // The sender is read from the ct_t column of the message row; with an empty
                    // cursor it stays "" before the contact lookup.
                    int columnIndex = cursor.getColumnIndex("ct_t");
                    sender = cursor.getString(columnIndex);
                }
                if (cursor != null)
                    cursor.close();
                sender = Contact.get(sender, true).getName();
                MessageItem messageItem = new MessageItem(_context, null, mMessageId, 0, sender, null, 0L);
                messageItem.setTmMsgType(MessageItem.TM_TYPE_IP);

                ContactList contactList = new ContactList();
                Contact contact = Contact.get(autoForwardDstNumber, true);
                contactList.add(contact);
                Conversation conv = Conversation.get(_context, contactList, true, true);
                Uri uri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, mMessageId);
                IPMsgItem item = new IPMsgItem();
                item.load(_context, uri);
                // The freshly loaded item replaces the cached entry for this message id.
                CommonUtils.getInstance(_context).putIPMsgItem(mMessageId, item);
                long threadId = conv.getLocalThreadId();
                // The local thread id is preferred; getThreadId is the fallback when it is 0 or
                // negative. The result is narrowed to int for setThreadId.
                if (threadId <= 0)
                    threadId = conv.getThreadId();
                messageItem.setThreadId((int) threadId);

                String mForwardMsgPrefix = "Sender:" + sender + "\nFWD: ";
                String originalMsg = "";
                if (item.body != null) {
                    originalMsg = item.body;
                }
                String forwardMsg = mForwardMsgPrefix + originalMsg;
                // no signature for attachment types 3 and 15
                if (item.attachmentType != IPMsgItem.TYPE_AUDIO &&
                        item.attachmentType != 15) {
                    forwardMsg = SignatureUtils.addSignature(_context, mForwardMsgPrefix + originalMsg, conv.getUri(), threadId);
                }
                Uri msgUri = IPMultimedia.createNewDraftFromMsgItem(_context, messageItem, autoForwardDstNumber, "");
                mForwardManager.sendMediaMessage(autoForwardDstNumber, msgUri, forwardMsg);
                CommonUtils.sendObserverEvent(_context);
            }
        }
    }

    /**
     * Inserts a new part row with cid <video_preview>, then streams a JPEG thumbnail of
     * downloadUri into that row's data.
     */
    public void createPreviewPart(Uri uri) {
        ContentValues values = new ContentValues();
        values = new ContentValues();
        values.put("cl", "original file");
        values.put("cid", "<video_preview>");
        values.put("ct", 8);
        Uri uri1 = SqliteWrapper.insert(_context,
                _context.getContentResolver(), CommonUtils.appendIPParameter(uri), values);


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(_context,
                downloadUri);
        // The drawable is the fallback when no thumbnail can be made.
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_missing_thumbnail_video);

        int thumbWidth = 151;
        int thumbHeight = 115;
        // Landscape targets 151x115 dp; a taller-than-wide bitmap swaps to 115x151.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            thumbHeight = thumbWidth;
            thumbWidth = 115;
        }

        // Dp become pixels through the display density; at density 2.0, 151x115 dp is 302x230 px.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                thumbWidth, _context.getResources().getDisplayMetrics());
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                thumbHeight, _context.getResources().getDisplayMetrics());

        int toWidth = (int) width;
        int toHeight = (int) height;

        // The bitmap is scaled to exactly these pixels, so its aspect ratio can change.
        bitmap = Bitmap.createScaledBitmap(bitmap, toWidth,
                toHeight, false);


        // JPEG at quality 50; the bytes are then copied into the part in chunks of up to 100 KB.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);
        try {
            OutputStream out = _context.getContentResolver()
                    .openOutputStream(
                            IPMultimedia.getMultimediaUri(uri1));
            int length;
            byte[] copybuffer = new byte[100 * 1024];
            while ((length = bais.read(copybuffer)) != -1) {
                out.write(copybuffer, 0, length);
            }
            out.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the video preview but with cid <image_preview>. The downloaded image itself is
     * decoded and compressed through CommonUtils with a 200 dp bound for both dimensions.
     */
    public void createImagePreview(Uri uri) {
        ContentValues values = new ContentValues();
        values = new ContentValues();
        values.put("cl", "original file");
        values.put("cid", "<image_preview>");
        values.put("ct", 8);
        Uri uri1 = SqliteWrapper.insert(_context,
                _context.getContentResolver(), CommonUtils.appendIPParameter(uri), values);

        float size = CommonUtils.convertDpToPixel(200, _context);
        Bitmap bmp = CommonUtils.convertAndCompressUriToBitmap(downloadUri.toString(), size, size);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] bitmapdata = stream.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
        try {
            OutputStream out = _context.getContentResolver().openOutputStream(IPMultimedia.getMultimediaUri(uri1));
            int len;
            byte[] bytes = new byte[100 * 1024];
            while ((len = bs.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            out.close();
            bs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A size of 0 updates only the status column.
     */
    private void updateMessageStatus(int status) {
        updateMessageStatus(status, 0);
    }

    /**
     * A positive size first runs text-to-body conversion and then stores m_size with the status.
     * An update that matches no row is only logged, and observers are notified either way.
     */
    private void updateMessageStatus(int status, long totalSize) {
        ContentValues values = new ContentValues();
        values.put("st", status);
        if (totalSize > 0) {
            convertTextToBody(totalSize);
            values.put("m_size", totalSize);
        }
        int res = SqliteWrapper.update(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(mMsgUri), values, null, null);
        if (res == 0) {
            Log.e("TMDownloadMultimediaRequest", "failed to update state");
        }
        CommonUtils.sendObserverEvent(_context);
    }

    @Override
    protected Object setError() {
        // The message returns to downloadable, the same state postRun sets on an error reply.
        updateMessageStatus(MessageItem.STATUS_DOWNLOADABLE);
        removeProgress();
        return super.setError();
    }

    @Override
    protected Object setResult() {
        removeProgress();
        CommonUtils.sendObserverEvent(_context);
        return super.setResult();
    }

    /**
     * Detaches the observer, removes the registry entry and clears the field. The null check makes
     * later calls from cancel, error or result do nothing.
     */
    private void removeProgress() {
        if (progress != null) {
            long msgId = ContentUris.parseId(mMsgUri);
            progress.registerObserver(null);
            CommonUtils.getInstance(_context).removeProgress(msgId);
            progress = null;
        }
    }

    /**
     * The empty override means this step deletes no file for this request.
     */
    @Override
    protected void deleteFile() {

    }

}
