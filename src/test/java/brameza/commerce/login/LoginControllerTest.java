package brameza.commerce.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.brameza.xuepay.db.DatabaseHelper;
import com.hyphenate.chat.EMClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brameza.commerce.application.XuePayApplication;
import brameza.commerce.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    static final String SNO = "2024001";

    static JSONObject user() throws Exception {
        return new JSONObject().put("user_sno", SNO).put("user_name", "张三").put("department_code", "D01")
                .put("department_name", "计算机学院").put("class_code", "C1").put("class_name", "一班")
                .put("hostel_name", "H3").put("idno", "110101").put("user_account", "acc1").put("token", "tk123");
    }

    static int signIn() throws Exception {
        String url = "xuepay://brameza2m?json=" + URLEncoder.encode(user().toString(), "UTF-8");
        return LoginController.getInstance().handleLoginResult(url);
    }

    static String des(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes("UTF-8"), "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    static SQLiteDatabase db() {
        return new DatabaseHelper(XuePayApplication.getContext()).getWritableDatabase();
    }

    static SharedPreferences prefs(String name) {
        return XuePayApplication.getContext().getSharedPreferences(name, 0);
    }

    // Robolectric makes a new application for each test, as a new process would: so a new LoginController too.
    @Before
    public void newProcess() throws Exception {
        Constructor<LoginController> constructor = LoginController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = LoginController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    @Test
    public void signInFromRedirect() throws Exception {
        ContentValues row = new ContentValues();
        row.put("user_sno", "old");
        db().insert("t_person", null, row);

        assertEquals(0, signIn());

        assertEquals(SNO, UserManager.getInstance().getUser().getUserSno());
        assertEquals("tk123", UserManager.getInstance().getToken());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(XuePayApplication.getContext()).getInt("userloggedin", 0));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t_person"));
        Set<String> tags = new HashSet<>();
        for (String part : new String[]{"", SNO, "张三", "D01", "计算机学院", "C1", "一班", "H3", "110101", "acc1"}) {
            tags.add(part.isEmpty() ? "9910758" : "9910758_" + part);
        }
        assertEquals(tags, JPushInterface.tags);
        assertEquals(des("9910758_" + SNO).replace("+", "*").replace("/", "|"), JPushInterface.alias);
    }

    @Test
    public void signInErrorsAndFlags() throws Exception {
        LoginController controller = LoginController.getInstance();
        signIn();
        assertEquals(1, controller.handleLoginResult("xuepay://brameza2m/login_cancled"));
        assertEquals("tk123", UserManager.getInstance().getToken());
        assertEquals(3, controller.handleLoginResult("xuepay://brameza2m?json=%7Bbroken"));

        controller.resetFlags();
        assertTrue(controller.takeFlag("2"));
        assertFalse(controller.takeFlag("2"));
        controller.setFlag("2");
        assertTrue(controller.takeFlag("2"));
    }

    @Test
    public void logoutClearsWhatWasKept() throws Exception {
        signIn();
        EMClient.getInstance().currentUser = "im1";
        prefs("data_store").edit().putString("k", "v").commit();
        prefs("user_cache_9910758_" + SNO).edit().putString("k", "v").commit();
        for (String sno : new String[]{SNO, "other"}) {
            ContentValues row = new ContentValues();
            row.put("school_code", "9910758");
            row.put("user_sno", sno);
            db().insert("t_user_data", null, row);
        }
        PrefUtils.putString("loadBarCodeFKM", "1");
        PrefUtils.putBoolean("gesture_status", true);

        LoginController.getInstance().logout();

        assertTrue(prefs("data_store").getAll().isEmpty());
        assertTrue(prefs("user_cache_9910758_" + SNO).getAll().isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t_user_data", "user_sno = ?", new String[]{SNO}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "t_user_data", "user_sno = ?", new String[]{"other"}));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XuePayApplication.getContext());
        assertFalse(prefs.contains("loadBarCodeFKM"));
        assertFalse(prefs.getBoolean("gesture_status", true));
        assertEquals("0", UserManager.getInstance().getToken());
        assertNull(JPushInterface.alias);
        assertTrue(JPushInterface.tags.isEmpty());
        assertNull(EMClient.getInstance().currentUser);
    }

    @Test
    public void logoutWithNobodySignedIn() {
        UserManager.getInstance().clear();
        LoginController.getInstance().logout();
        assertEquals("0", UserManager.getInstance().getToken());
    }
}
