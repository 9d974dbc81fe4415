/*
 * Checks downloadMultimediaRequest and the automatic download of attachments. @Before queues an
 * MMS with a PDF attachment on a local server and runs a GET_INBOX service until the stored MMS
 * row's st column reads 10. That message's URI is then kept in mms. One test shows that a failed
 * download leaves st at 10, and that a later successful one sets it to 12 and writes the exact
 * bytes into the part. The other shows that binding a conversation's rows starts the download of a
 * small image without any explicit request.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerHandleManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class DownloadMultimediaTest extends AppTest {
    /**
     * The attachment's bytes, which the download test compares byte for byte with what ends up in
     * the part.
     */
    private static final byte[] FILE = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n'};
    private StandInServer server;
    private final List<Object> results = new ArrayList<>();
    /**
     * status() sets this each time it finds a row, pointing it at the first MMS row. It is valid
     * only after status() has returned something other than -1.
     */
    private Uri mms;

    @Before
    public void receive() throws Exception {
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
        PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
        PrefManager.setBooleanPref(app, R.string.signin_is_activated_key, true);
        server.sendAs("bob", "+15550101", "a document", "doc.pdf", "application/pdf", FILE);
        ServiceController<CommunicateWithServerService> service = Robolectric.buildService(CommunicateWithServerService.class,
                new Intent(app, CommunicateWithServerService.class)
                        .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_INBOX"));
        service.create().startCommand(0, 1);
        // The tests start from st 10, so setup waits until the fetched MMS shows that value.
        assertTrue(TestSupport.idleUntil(() -> status() == 10));
        service.destroy();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns -1 when the provider gives no cursor or no rows, so a caller waiting for a status
     * just keeps polling.
     */
    private int status() {
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://mms"), new String[]{"_id", "st"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return -1;
            }
            mms = Uri.parse("content://mms/" + c.getLong(0));
            return c.getInt(1);
        }
    }

    private Object download() throws Exception {
        results.clear();
        // Each call uses a new listener that writes into results. The wait ends at the first
        // callback, and only that result is returned.
        TMNetworkManager.getInstance().downloadMultimediaRequest(app, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object result) {
                results.add("success");
            }

            @Override
            public void onFailure(TMRequest request, Object error) {
                results.add(error);
            }
        }, mms);
        assertTrue(TestSupport.idleUntil(() -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void theFileComesIntoItsPartAndAFailedDownloadStaysDownloadable() throws Exception {
        // With the server gone the download fails, and st must stay at 10 so the message can still
        // be downloaded.
        server.stop();
        download();
        assertEquals(10, status());

        // A new server with a new base URL. The attachment is posted to it again so the stored
        // path can resolve there.
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        server.sendAs("bob", "+15550101", "again", "doc.pdf", "application/pdf", FILE);
        // the new server numbers its messages anew: the stored path names the first one
        assertEquals("success", download());
        // The successful download moves st from 10 to 12.
        assertEquals(12, status());
        try (Cursor part = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse(mms + "/part"),
                new String[]{"_id"}, "ct = 'application/pdf'", null, null)) {
            assertTrue(part.moveToFirst());
            // The part's id is mapped through IPMultimedia.getMultimediaUri before opening, and
            // the bytes read must equal FILE exactly.
            try (InputStream in = app.getContentResolver().openInputStream(IPMultimedia.getMultimediaUri(Uri.parse("content://mms/part/" + part.getLong(0))))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[64];
                // Copies in 64-byte chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                assertArrayEquals(FILE, out.toByteArray());
            }
        }
    }

    @Test
    public void aSmallPictureDownloadsByItselfWhenItsConversationOpens() throws Exception {
        // a second message, a real picture (1x1 PNG), after the document of receive()
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
        // Posted after the document, so the store will hold two MMS rows.
        server.sendAs("bob", "+15550101", "a picture", "pic.png", "image/png", png);
        ServiceController<CommunicateWithServerService> service = Robolectric.buildService(CommunicateWithServerService.class,
                new Intent(app, CommunicateWithServerService.class)
                        .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_INBOX"));
        service.create().startCommand(0, 1);
        // Both messages must reach st 10, meaning neither has been downloaded when the
        // conversation opens.
        assertTrue(TestSupport.idleUntil(() -> count("st = 10") == 2));
        service.destroy();

        long thread;
        // Uses the first MMS row's thread. The test relies on the picture being in that same
        // conversation.
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://mms"), new String[]{"thread_id"}, null, null, null)) {
            c.moveToFirst();
            thread = c.getLong(0);
        }
        ListView history = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(app, ComposeMessageActivity.class)
                        .putExtra(ComposeMessageActivityBase.THREAD_ID, thread)).setup().get()
                .findViewById(R.id.history);
        // Calling getView for each row makes every row bind, with no clicks. That binding alone is
        // expected to start the picture's download.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            history.getAdapter().getView(i, null, history);
        }
        // One MMS reaching 12 is enough, because the document is not required to download on its
        // own.
        assertTrue(TestSupport.idleUntil(() -> count("st = 12") >= 1));
    }

    private int count(String where) {
        return TestSupport.count(app, "content://mms", where);
    }
}
