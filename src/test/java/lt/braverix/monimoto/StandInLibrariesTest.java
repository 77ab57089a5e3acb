package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import de.halfbit.tinybus.Subscribe;
import de.halfbit.tinybus.TinyBus;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandInLibrariesTest {

    public static class Listener {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            got.add(event);
        }
    }

    @Test
    public void busDeliversOncePerObjectAndCancelsDelayedEvents() {
        TinyBus bus = TinyBus.from(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        bus.register(listener);
        bus.register(listener);
        bus.post("now");
        bus.postDelayed("dropped", 100);
        bus.cancelDelayed(String.class);
        bus.postDelayed("later", 100);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        bus.unregister(listener);
        bus.post("gone");
        assertEquals(List.of("now", "later"), listener.got);
    }

    @Test
    public void httpClientSendsJsonAndReportsServerErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] answer = (ok ? "{\"echo\":" + body + ",\"auth\":\"" + exchange.getRequestHeaders().getFirst("Auth") + "\"}" : "taken")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 409, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Object[] results = new Object[2];
        try {
            AndroidNetworking.post(base + "/ok").addHeaders("Auth", "t1").addJSONObjectBody(new JSONObject().put("n", 1))
                    .build().getAsJSONObject(recorder(results, 0));
            AndroidNetworking.get(base + "/taken").build().getAsJSONObject(recorder(results, 1));
            for (int i = 0; i < 500 && (results[0] == null || results[1] == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        JSONObject response = (JSONObject) results[0];
        assertEquals(1, response.getJSONObject("echo").getInt("n"));
        assertEquals("t1", response.getString("auth"));
        ANError error = (ANError) results[1];
        assertEquals(409, error.getErrorCode());
        assertEquals("taken", error.getErrorBody());
    }

    private static JSONObjectRequestListener recorder(final Object[] results, final int slot) {
        return new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                results[slot] = response;
            }

            @Override
            public void onError(ANError anError) {
                results[slot] = anError;
            }
        };
    }

    @Test
    public void signedInUserPersistsAndTokenNamesTheCaller() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signInWithLogin("+37060000001");
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
        JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("+37060000001", payload.getString("phone_number"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), payload.getString("user_id"));
        FirebaseAuth.getInstance().signOut();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void collectionGroupQueryFindsUserUnderItsCampaign() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map<String, Object> user = new HashMap<>();
        user.put("login", 37060000002L);
        firestore.collection("campaigns").document("c7").collection("users").document("u1").set(user);
        List<DocumentSnapshot> found = firestore.collectionGroup("users").whereEqualTo("login", 37060000002L)
                .get().getResult().getDocuments();
        assertEquals(1, found.size());
        assertEquals("c7", found.get(0).getReference().getParent().getParent().getId());
        assertTrue(firestore.collectionGroup("users").whereEqualTo("login", 1L).get().getResult().isEmpty());
    }
}
