/*
 * Checks the app's JWT handling: JwtInterceptor's headers, renewal of a token close to or past
 * expiry, replacement of one the backend rejects, base64url decoding of the uid, and
 * Client.CustomInterceptor used both as an interceptor and as an authenticator. Tokens are made by
 * the stub's jwt(uid, expirySeconds) relative to now() in seconds. Requests go either through
 * Client's services on an io thread, as the app sends them, or through a bare OkHttpClient whose
 * last interceptor records each request that reaches the network.
 */
package com.velnelio.shelly.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.Location;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.models.Report;
import com.velnelio.shelly.models.ShellyResponse;
import com.velnelio.shelly.repositories.UserRepository;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;

public class TokensTest extends ShellyTestBase {
    private static final UserRepository user = UserRepository.INSTANCE;

    /** The app's preferences request, on an io thread as the app runs it. */
    private static ShellyResponse<Preferences> preferences() {
        // blockingGet waits for the answer and rethrows a failure as a RuntimeException, which the
        // rejected-token test expects.
        return Client.INSTANCE.getPreferencesService().getPreferences().subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Seconds, like the stub's expiry argument: now() + 300 is five minutes ahead.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }

    @Test
    public void requestsCarryTheBearerWhenSignedInAndTheLanguageAlways() throws Exception {
        signUp("headers@example.com", "secret123");
        String jwt = user.getJwt();
        List<Request> sent = new ArrayList<>();
        // JwtInterceptor comes before the recorder, so each recorded request already carries the
        // headers it added.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(JwtInterceptor.INSTANCE)
                .addInterceptor(chain -> { sent.add(chain.request()); return chain.proceed(chain.request()); }).build();
        Request me = new Request.Builder().url(backend.baseUrl() + "v2/preferences/me").build();
        try (Response r = client.newCall(me).execute()) { assertEquals(200, r.code()); }
        user.setJwt(null);
        // Without a JWT no Authorization header is sent and the stub answers 401.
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

        // Five minutes left is under the ten-minute threshold, so this request renews first: a new
        // refresh token and an expiry about an hour away.
        user.setJwt(backend.jwt(user.getCurrentUid(), now() + 300));
        assertEquals(200, preferences().getStatusCode());
        assertNotEquals(first, user.getRefreshToken());
        assertTrue(user.getJwtExpiration() > now() + 3000);
    }

    @Test
    public void aRejectedJwtIsReplacedThroughFirebaseAndTheRequestRetried() {
        signUp("reauth@example.com", "secret123");
        String jwt = user.getJwt(), uid = user.getCurrentUid();
        // Keeps the header and payload up to the last '.' and replaces only the signature.
        String rejected = jwt.substring(0, jwt.lastIndexOf('.') + 1) + "bm90IHRoZSBzZXJ2ZXIncw"; // not the server's signature
        user.setJwt(rejected);
        ShellyResponse<Preferences> answer = preferences();
        // The answer still belongs to the same uid: a new JWT was obtained through Firebase and
        // the request sent again.
        assertEquals(uid, answer.getData().getUid());
        assertNotEquals(rejected, user.getJwt());

        FirebaseAuth.getInstance().signOut(); // nobody to re-authenticate: the call fails
        user.setJwt(rejected);
        assertThrows(RuntimeException.class, TokensTest::preferences);
    }

    @Test
    public void aJwtInBase64urlIsRead() {
        String jwt = backend.jwt("uid??????", now() + 3600); // '?'s encode to '_' in base64url
        assertTrue(jwt.contains("_"));
        user.setJwt(jwt);
        assertEquals("uid??????", user.getCurrentUid());
    }

    @Test
    public void anExpiredJwtIsRenewedAndTheRequestSentOnce() {
        signUp("once@example.com", "secret123");
        String uid = user.getCurrentUid();
        Report report = new Report();
        report.setTypeUid("roadworks");
        report.setDescription("Lane closed");
        report.setLocation(new Location("Point", new RealmList<>(11.12, 46.07)));
        user.setJwt(backend.jwt(uid, now() - 10)); // expired: the Firebase login path
        Client.INSTANCE.getReportsService().createPin(report).subscribeOn(Schedulers.io()).blockingGet();
        // Exactly one pin for this uid shows the renewal did not send createPin twice.
        assertEquals(1, backendRecords("pins").values().stream().filter(p -> uid.equals(((Map<?, ?>) p).get("userUid"))).count());
    }

    @Test
    public void customInterceptorRenewsBeforeSendingOnceAndHandsBackA401() throws Exception {
        signUp("custom@example.com", "secret123");
        String uid = user.getCurrentUid(), first = user.getRefreshToken();
        List<Request> sent = new ArrayList<>();
        // The same class serves twice: as an interceptor before the recorder, renewing before
        // sending, and as the authenticator OkHttp calls on a 401.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(JwtInterceptor.INSTANCE).addInterceptor(new Client.CustomInterceptor())
                .addInterceptor(chain -> { sent.add(chain.request()); return chain.proceed(chain.request()); })
                .authenticator(new Client.CustomInterceptor()).build();
        Request me = new Request.Builder().url(backend.baseUrl() + "v2/preferences/me").build();

        user.setJwt(backend.jwt(uid, now() + 300)); // refresh path
        try (Response r = client.newCall(me).execute()) { assertEquals(200, r.code()); }
        // Only one request was recorded: the renewal happened before sending, so no retry went
        // out.
        assertEquals(1, sent.size());
        assertNotEquals(first, user.getRefreshToken());

        String expired = backend.jwt(uid, now() - 10); // Firebase path, on an OkHttp thread as the app's calls run
        user.setJwt(expired);
        Single.fromCallable(() -> { try (Response r = client.newCall(me).execute()) { return r.code(); } }).subscribeOn(Schedulers.io()).blockingGet();
        assertNotEquals(expired, user.getJwt());
        // The idle runs work posted to the main looper; two recorded requests in total means the
        // renewed call went out once.
        idle();
        assertEquals(2, sent.size());

        String valid = backend.jwt(uid, now() + 3600);
        user.setJwt(valid.substring(0, valid.lastIndexOf('.') + 1) + "bm90"); // a signature the server rejects
        // With a fresh expiry but a bad signature nothing is renewed up front, and the 401 is
        // handed back instead of being retried without end.
        try (Response r = client.newCall(me).execute()) { assertEquals(401, r.code()); }
    }
}
