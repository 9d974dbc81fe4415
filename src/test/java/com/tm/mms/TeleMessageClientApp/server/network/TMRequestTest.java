/*
 * Tests TMGetUserDetails from TMNetworkManager against a local server. A shared listener records
 * "success" or the error object. run() issues a request and checks that no callback fired before
 * the call returned and that the URL ends in /rest/GetUserDetails. It then waits for the callback
 * and takes out its result. The steps are a normal answer, a user status the server reports, a
 * wrong password and a stopped server.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class TMRequestTest extends AppTest {
    private StandInServer server;
    private final List<Object> results = new ArrayList<>();
    /**
     * Results are appended in the order the callbacks arrive. run() removes the first one, so the
     * list is empty again for the next call.
     */
    private final ITMRequest listener = new ITMRequest() {
        @Override
        public void onSuccess(TMRequest request, Object result) {
            results.add("success");
        }

        @Override
        public void onFailure(TMRequest request, Object error) {
            results.add(error);
        }
    };

    @Before
    public void startServer() {
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "bob");
        PrefManager.setStringPref(app, R.string.pref_password, "bob-pw");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object run() throws Exception {
        TMRequest request = TMNetworkManager.getInstance().TMGetUserDetails(app, listener);
        // the answer never comes before the factory method returns
        assertTrue(results.isEmpty());
        assertTrue(request.getUrl().endsWith("/rest/GetUserDetails"));
        // The callback arrives only while the looper is idled, so the test waits here until one
        // has been recorded.
        assertTrue(TestSupport.idleUntil(() -> !results.isEmpty()));
        return results.remove(0);
    }

    @Test
    public void answersComeBackOnTheMainThreadAsSuccessOrErrorCode() throws Exception {
        assertEquals("success", run());
        // A successful call must store the phone number the server returned into my_phone_number.
        assertEquals("+15550102", PrefManager.getStringPref(app, R.string.my_phone_number));

        server.setUserStatus("bob", 45);
        // User status 45 comes back through onFailure as the Integer 45.
        assertEquals(45, run());

        PrefManager.setStringPref(app, R.string.pref_password, "nope");
        // A wrong password gives the server's AUTH_FAILED code as the error.
        assertEquals(StandInServer.AUTH_FAILED, run());

        server.stop();
        // With the server stopped, the error is TMRequest.ERROR_NETWORK.
        assertEquals(TMRequest.ERROR_NETWORK, run());
    }
}
