package zendesk.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.configurations.Configuration;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.messaging.MessagingActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestConfiguration;
import zendesk.support.request.RequestDeepLinkReceiver;
import zendesk.support.requestlist.RequestListActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportStandInTest {

    /** Collects what a callback answers. */
    private static class Answer<T> extends ZendeskCallback<T> {
        T result;
        String error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onError(ErrorResponse errorResponse) {
            error = errorResponse.getReason();
        }
    }

    @Test
    public void uploadsAndRequestsAreKeptListedAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Zendesk.INSTANCE.init(app, "https://help.example", "app", "client");
        Zendesk.INSTANCE.setIdentity(new JwtIdentity("user-a"));
        Support.INSTANCE.init(Zendesk.INSTANCE);
        ProviderStore provider = Support.INSTANCE.provider();

        File file = new File(app.getCacheDir(), "log.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        Answer<UploadResponse> upload = new Answer<>();
        provider.uploadProvider().uploadAttachment("log.bin", file, "data/bin", upload);
        assertEquals("log.bin", upload.result.getAttachment().getFileName());
        assertArrayEquals(new byte[]{1, 2, 3}, upload.result.getAttachment().getBytes());

        Answer<UploadResponse> missing = new Answer<>();
        provider.uploadProvider().uploadAttachment("none", new File(app.getCacheDir(), "none"), "data/bin", missing);
        assertTrue(missing.error.startsWith("No such file"));

        CreateRequest create = new CreateRequest();
        create.setSubject("Diagnostic data");
        create.setTags(Arrays.asList("android", "diagnostic"));
        create.setCustomFields(Collections.singletonList(new CustomField(15L, "1.0")));
        List<String> tokens = new ArrayList<>(Collections.singletonList(upload.result.getToken()));
        create.setAttachments(tokens);
        Answer<Request> created = new Answer<>();
        provider.requestProvider().createRequest(create, created);
        tokens.clear();

        create.setAttachments(Collections.singletonList("unknown"));
        Answer<Request> refused = new Answer<>();
        provider.requestProvider().createRequest(create, refused);
        assertEquals("Unknown attachment token: unknown", refused.error);

        Answer<List<Request>> listed = new Answer<>();
        provider.requestProvider().getAllRequests(listed);
        assertEquals(1, listed.result.size());
        assertEquals("log.bin", listed.result.get(0).getAttachments().get(0).getFileName());

        RequestListActivity list = Robolectric.buildActivity(RequestListActivity.class).setup().get();
        assertTrue(allText(list.getWindow().getDecorView()).contains(
                "Diagnostic data (#" + created.result.getId() + ")\nTags: android, diagnostic\nFields: 1.0\nAttachments: log.bin"));

        Intent up = new Intent(app, RequestListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent deepLink = new RequestConfiguration.Builder().withRequestId(created.result.getId())
                .deepLinkIntent(app, new ArrayList<Configuration>(), up);
        new RequestDeepLinkReceiver().onReceive(app, deepLink);
        Intent requestIntent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(up, Shadows.shadowOf(app).getNextStartedActivity());
        RequestActivity shown = Robolectric.buildActivity(RequestActivity.class, requestIntent).setup().get();
        assertTrue(allText(shown.getWindow().getDecorView()).contains("Attachments: log.bin"));
        assertTrue(Support.INSTANCE.refreshRequest(created.result.getId(), app));

        Zendesk.INSTANCE.setIdentity(new JwtIdentity("user-b"));
        Answer<List<Request>> other = new Answer<>();
        provider.requestProvider().getAllRequests(other);
        assertEquals(0, other.result.size());
    }

    @Test
    public void chatScreenKeepsSentMessages() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MessagingActivity.builder().withEngines(ChatEngine.engine()).show(caller, ChatConfiguration.builder().build());
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class, intent).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) page.getChildAt(0);
        ((TextView) column.getChildAt(2)).setText("hello");
        column.getChildAt(3).performClick();
        assertEquals(Collections.singletonList("hello"), ChatEngine.engine().getMessages());
        assertTrue(allText(chat.getWindow().getDecorView()).contains("hello"));
    }

    private static String allText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
