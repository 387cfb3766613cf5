/*
 * Robolectric tests for LoginController's sign-in, server calls and logout, run against a local
 * MockWebServer whose address becomes the "server_url" preference, so ApiUrls points every request
 * at it. Each test queues an answer with answer(), triggers a controller call, then reads the
 * recorded form with received(), which can wait for the callback to set code and data. Requests
 * complete on Volley threads, so waitFor polls while draining the main looper, where Robolectric
 * holds the delivered responses. The SDK stubs keep the tags, alias, IM user and analytics id in
 * static fields that the assertions read.
 */
package brameza.commerce.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.brameza.xuepay.db.DatabaseHelper;
import com.hyphenate.chat.EMClient;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brameza.commerce.application.XuePayApplication;
import brameza.commerce.model.SelectSchoolListInfo;
import brameza.commerce.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    private static final String SNO = "2024001";
    private final MockWebServer server = new MockWebServer();
    private LoginController controller;
    /**
     * Stays null until the callback fires; answer() resets it so waitFor can tell a fresh result
     * from an old one.
     */
    private Integer code;
    private Object data;
    /**
     * Records only code and data; these tests ignore the type argument.
     */
    private final ResultCallback callback = (type, resultCode, resultData) -> {
        code = resultCode;
        data = resultData;
    };

    // Robolectric makes a new application for each test, as a new process would: so a new LoginController too.
    @Before
    public void setUp() throws Exception {
        Constructor<LoginController> constructor = LoginController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // The constructor is not public, so reflection builds the instance and writes it into the
        // static field that getInstance returns.
        Field instance = LoginController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        controller = LoginController.getInstance();
        // Port 0 lets the system pick a free port, which getPort reads back for the server_url
        // setting.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Written after the new application exists, since PrefUtils reads XuePayApplication's
        // context.
        PrefUtils.putString("server_url", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private int signIn() throws Exception {
        // Every field UserMe reads is filled, so all the push tags built from them are present.
        JSONObject user = new JSONObject().put("user_sno", SNO).put("user_name", "张三").put("department_code", "D01")
                .put("department_name", "计算机学院").put("class_code", "C1").put("class_name", "一班")
                .put("hostel_name", "H3").put("idno", "110101").put("user_account", "acc1").put("token", "tk123");
        // Returns the controller's result code; the tests expect 0 for a well-formed json
        // parameter.
        return controller.handleLoginResult("xuepay://brameza2m?json=" + URLEncoder.encode(user.toString(), "UTF-8"));
    }

    private static String des(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Repeats EncryptUtils' scheme so expected values are built independently; Java's basic
        // Base64 encoder matches Android's NO_WRAP output.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes("UTF-8"), "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    private static SQLiteDatabase db() {
        // A new helper on each call; the database file lasts through the test, so rows written
        // here are seen by the controller.
        return new DatabaseHelper(XuePayApplication.getContext()).getWritableDatabase();
    }

    private static SharedPreferences prefs(String name) {
        // null selects the default preferences that PrefUtils uses; a name opens that private
        // file, mode 0 being MODE_PRIVATE.
        return name == null ? PreferenceManager.getDefaultSharedPreferences(XuePayApplication.getContext())
                : XuePayApplication.getContext().getSharedPreferences(name, 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, then returns without failing; the
        // following assertion reports the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Volley posts its delivery to the main looper, which Robolectric runs only when told,
            // so it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The form the server received at the path; with awaitResult, once the callback has its result.
    private String received(String path, boolean awaitResult) throws Exception {
        // Blocks up to five seconds for the next request; a null result then fails on getPath with
        // a NullPointerException.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        if (awaitResult) {
            waitFor(() -> code != null);
        }
        // Wrapping the form in "&" lets tests match "&key=value&" without hitting a longer key
        // that ends the same way.
        return "&" + request.getBody().readUtf8() + "&";
    }

    private void answer(String body) {
        // null queues a 500 answer, which Volley reports as an error.
        server.enqueue(body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body));
        // Cleared so that waitFor in received waits for this request's callback, not the previous
        // one.
        code = null;
    }

    @Test
    public void signInFromRedirect() throws Exception {
        // A stale t_person row that sign-in is expected to remove.
        ContentValues row = new ContentValues();
        row.put("user_sno", "old");
        db().insert("t_person", null, row);

        assertEquals(0, signIn());

        assertEquals(SNO, UserManager.getInstance().getUser().getUserSno());
        assertEquals("tk123", UserManager.getInstance().getToken());
        assertEquals(1, prefs(null).getInt("userloggedin", 0));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t_person"));
        Set<String> tags = new HashSet<>();
        // The empty part gives the bare school code tag; every other field is prefixed with the
        // code and "_", ten tags in all.
        for (String part : new String[]{"", SNO, "张三", "D01", "计算机学院", "C1", "一班", "H3", "110101", "acc1"}) {
            tags.add(part.isEmpty() ? "9910758" : "9910758_" + part);
        }
        assertEquals(tags, JPushInterface.tags);
        // Expected alias: the encrypted "9910758_" plus SNO, with "+" changed to "*" and "/" to
        // "|".
        assertEquals(des("9910758_" + SNO).replace("+", "*").replace("/", "|"), JPushInterface.alias);
    }

    @Test
    public void signInErrorsAndFlags() throws Exception {
        signIn();
        // A cancel redirect gives 1 and leaves the earlier sign-in in place, as the token check
        // shows.
        assertEquals(1, controller.handleLoginResult("xuepay://brameza2m/login_cancled"));
        assertEquals("tk123", UserManager.getInstance().getToken());
        // A json parameter that does not parse gives 3.
        assertEquals(3, controller.handleLoginResult("xuepay://brameza2m?json=%7Bbroken"));

        controller.resetFlags();
        // takeFlag returns true once after resetFlags, then false: the first take consumes the
        // flag.
        assertTrue(controller.takeFlag("2"));
        assertFalse(controller.takeFlag("2"));
    }

    @Test
    public void checkToken() throws Exception {
        signIn();
        answer("{\"IsSucceed\":true}");
        controller.checkToken(callback);
        // The token is expected in the form posted to service code 30.
        assertTrue(received("/service/30", true).contains("&token=tk123&"));
        assertEquals(0, (int) code);
        // On success the callback carries code 0 and no data.
        assertNull(data);
    }

    @Test
    public void saveUserInfo() throws Exception {
        answer("{\"IsSucceed\":true,\"Obj\":{\"SNO\":\"2024002\",\"TEL\":\"138\",\"BMMC\":\"计算机学院\","
                + "\"DEPTCODE\":\"D01\",\"SEX\":\"男\",\"ACCOUNT\":\"acc2\"}}");
        controller.saveUserInfo("tk9", callback);
        assertTrue(received("/service/30", true).contains("&token=tk9&"));
        assertEquals(0, (int) code);
        // The server fields fill t_person in column order, the given token lands in sourcetype,
        // and the server SNO fills both user_sno and SNO.
        assertEquals("2024002,138,计算机学院,D01,男,tk9,acc2,2024002", DatabaseUtils.stringForQuery(db(), "select user_sno||','||"
                + "user_phoneNumber||','||department_name||','||department_code||','||gender||','||sourcetype||','||"
                + "user_account||','||SNO from t_person", null));
    }

    @Test
    public void loadSchools() throws Exception {
        answer("{\"data\":[{\"school_id\":\"s1\"},{\"school_id\":\"s2\"}]}");
        controller.loadSchools(callback);
        assertTrue(received("/app/62", true).contains("&school_code=9910758&"));
        // Unchecked cast; the callback's data is expected to be the parsed list, in server order.
        List<SelectSchoolListInfo> schools = (List<SelectSchoolListInfo>) data;
        assertEquals(0, (int) code);
        assertEquals("s2", schools.get(1).getSchoolId());
    }

    @Test
    public void verifyPassword() throws Exception {
        signIn();
        answer("{\"IsSucceed\":true}");
        controller.verifyPassword("123456", callback);
        String form = received("/service/33", true);
        assertTrue(form.contains("&sno=" + SNO + "&") && form.contains("&cometicket=tk123&"));
        // The password travels encrypted and then URL-encoded, since Base64 text may hold "+", "/"
        // and "=".
        assertTrue(form.contains("&passwd=" + URLEncoder.encode(des("123456"), "UTF-8") + "&"));
        // Success here reports the text "succeed" as data.
        assertEquals("succeed", data);
    }

    @Test
    public void loginIm() throws Exception {
        signIn();
        SchoolManager.getInstance().school = new SelectSchoolListInfo(new JSONObject().put("school_id", "s1"));
        answer("{\"retcode\":\"0\",\"data\":{\"user_imid\":\"im1\",\"user_impassword\":\"pw1\"}}");
        controller.loginIm(UserManager.getInstance().getUser());
        // false: loginIm takes no ResultCallback, so completion is watched through the EMClient
        // stub instead.
        String form = received("/app/1", false);
        // user_impassword is expected to be sent empty, and the school id comes from
        // SchoolManager.
        assertTrue(form.contains("&user_school_id=s1&") && form.contains("&user_impassword=&") && form.contains("&user_sno=" + SNO + "&"));
        // The IM login follows the /app/1 answer asynchronously, so the test polls until the stub
        // records a user.
        waitFor(() -> EMClient.getInstance().currentUser != null);
        assertEquals("im1", EMClient.getInstance().currentUser);
        // The analytics profile is expected to be the user's sno.
        assertEquals(SNO, MobclickAgent.profileId);
    }

    @Test
    public void serverErrorPaths() throws Exception {
        signIn();
        answer("{\"IsSucceed\":false}");
        controller.checkToken(callback);
        received("/service/30", true);
        // IsSucceed false is reported as the "token expired" message.
        assertEquals("token expired", data);
        answer(null);
        controller.loadSchools(callback);
        received("/app/62", true);
        // A 500 answer reaches the callback as the network-error message.
        assertEquals("网络异常", data);

        UserManager.getInstance().clear();
        code = null;
        // With no user the token reads "0"; checkToken is expected to answer 1 at once, without a
        // request, which the count of 2 confirms.
        controller.checkToken(callback);
        assertEquals(1, (int) code);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void logoutClearsWhatWasKept() throws Exception {
        signIn();
        // IM is marked signed in, so logout must clear the stub's user.
        EMClient.getInstance().currentUser = "im1";
        prefs("data_store").edit().putString("k", "v").commit();
        prefs("user_cache_9910758_" + SNO).edit().putString("k", "v").commit();
        // Rows for the signed-in user and for another; only the first should go.
        for (String sno : new String[]{SNO, "other"}) {
            ContentValues row = new ContentValues();
            row.put("school_code", "9910758");
            row.put("user_sno", sno);
            db().insert("t_user_data", null, row);
        }
        // Default-preference keys that logout is expected to remove or reset.
        PrefUtils.putString("loadBarCodeFKM", "1");
        PrefUtils.putBoolean("gesture_status", true);

        controller.logout();

        assertTrue(prefs("data_store").getAll().isEmpty());
        assertTrue(prefs("user_cache_9910758_" + SNO).getAll().isEmpty());
        // Only the other user's row survives: the delete matches school code and sno.
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "t_user_data"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "t_user_data", "user_sno = ?", new String[]{"other"}));
        assertFalse(prefs(null).contains("loadBarCodeFKM"));
        // A default of true makes this pass only if logout stores false, not if it removes the
        // key.
        assertFalse(prefs(null).getBoolean("gesture_status", true));
        assertEquals("0", UserManager.getInstance().getToken());
        assertNull(JPushInterface.alias);
        assertTrue(JPushInterface.tags.isEmpty());
        assertNull(EMClient.getInstance().currentUser);
    }

    @Test
    public void logoutWithNobodySignedIn() {
        // Logout with an empty user must not throw; the token stays "0".
        UserManager.getInstance().clear();
        controller.logout();
        assertEquals("0", UserManager.getInstance().getToken());
    }
}
