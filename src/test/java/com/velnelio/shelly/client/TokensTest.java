package com.velnelio.shelly.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.models.ShellyResponse;
import com.velnelio.shelly.repositories.UserRepository;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;

public class TokensTest extends ShellyTestBase {
    private static final UserRepository user = UserRepository.INSTANCE;

    /** The app's preferences request, on an io thread as the app runs it. */
    private static ShellyResponse<Preferences> preferences() {
        return Client.INSTANCE.getPreferencesService().getPreferences().subscribeOn(Schedulers.io()).blockingGet();
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    @Test
    public void requestsCarryTheBearerWhenSignedInAndTheLanguageAlways() throws Exception {
        signUp("headers@example.com", "secret123");
        String jwt = user.getJwt();
        List<Request> sent = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(JwtInterceptor.INSTANCE)
                .addInterceptor(chain -> { sent.add(chain.request()); return chain.proceed(chain.request()); }).build();
        Request me = new Request.Builder().url(backend.baseUrl() + "v2/preferences/me").build();
        try (Response r = client.newCall(me).execute()) { assertEquals(200, r.code()); }
        user.setJwt(null);
        try (Response r = client.newCall(me).execute()) { assertEquals(401, r.code()); }
        assertEquals("Bearer " + jwt, sent.get(0).header("Authorization"));
        assertNull(sent.get(1).header("Authorization"));
        for (Request r : sent) assertEquals(Locale.getDefault().toString(), r.header("Accept-Language"));
    }

    @Test
    public void jwtIsRefreshedOnlyWhenLessThanTenMinutesAreLeft() {
        signUp("refresh@example.com", "secret123");
        String first = user.getRefreshToken();
        assertEquals(200, preferences().getStatusCode());
        assertEquals(first, user.getRefreshToken()); // an hour left: used as it is

        user.setJwt(backend.jwt(user.getCurrentUid(), now() + 300));
        assertEquals(200, preferences().getStatusCode());
        assertNotEquals(first, user.getRefreshToken());
        assertTrue(user.getJwtExpiration() > now() + 3000);
    }

    @Test
    public void aRejectedJwtIsReplacedThroughFirebaseAndTheRequestRetried() {
        signUp("reauth@example.com", "secret123");
        String jwt = user.getJwt(), uid = user.getCurrentUid();
        String rejected = jwt.substring(0, jwt.lastIndexOf('.') + 1) + "bm90IHRoZSBzZXJ2ZXIncw"; // not the server's signature
        user.setJwt(rejected);
        ShellyResponse<Preferences> answer = preferences();
        assertEquals(uid, answer.getData().getUid());
        assertNotEquals(rejected, user.getJwt());

        FirebaseAuth.getInstance().signOut(); // nobody to re-authenticate: the call fails
        user.setJwt(rejected);
        assertThrows(RuntimeException.class, TokensTest::preferences);
    }
}
