/*
 * Drives sign-in and sign-out for the app: handleLoginResult parses the login redirect URL into a
 * UserMe, clears the local t_person table, registers push tags and alias, and hands the user to
 * UserManager, while loginIm and loginHuanXin chain a server request into the chat client login.
 * Token checks, profile storage, school listing and password checks each send one request through
 * RequestManager and report through ResultCallback.onResult, where the second argument is 0 for
 * success, 1 for failure and 2 for an expired token. logout undoes the login state across push,
 * caches, managers and the chat client. A map of string flags, set to "1" on login and logout,
 * lets other code consume one-shot signals through takeFlag.
 */
package brameza.commerce.login;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.VolleyError;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.brameza.xuepay.db.DatabaseHelper;
import com.brameza.xuepay.util.DataStore;
import com.brameza.xuepay.util.DataStoreImpl;
import com.brameza.xuepay.util.cache.UserCache;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import brameza.commerce.api.ApiUrls;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.domian.UserDataDao;
import brameza.commerce.model.SelectSchoolListInfo;
import brameza.commerce.model.UserIMInfo;
import brameza.commerce.model.UserMe;
import brameza.commerce.network.RequestManager;
import brameza.commerce.network.ResponseListener;
import brameza.commerce.utils.EncryptUtils;
import brameza.commerce.utils.ParamUtils;
import brameza.commerce.utils.PrefUtils;
import brameza.commerce.utils.StringUtils;

public class LoginController {

    /**
     * Eagerly created singleton, so every caller shares the same flags, store and imLoggedIn
     * state.
     */
    private static LoginController instance = new LoginController();
    /**
     * Set to true only in the chat client's onSuccess callback, and back to false in logout.
     */
    private boolean imLoggedIn = false;
    /**
     * Keys "0" to "4" hold "1" (pending) or "0" (taken). The constructor starts them all at "0".
     */
    private HashMap<String, String> flags = new HashMap<String, String>();
    private final DataStore store = new DataStoreImpl(XuePayApplication.getContext());
    /**
     * Result handler for JPushInterface.setAlias. It only logs: 0 means success, 6002 is logged as
     * a timeout, and any other code is logged with its value.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {

            switch (code) {
                case 0:
                    Log.e("TAG", "Set tag and alias success极光推送别名设置成功");
                    break;
                case 6002:
                    Log.e("TAG", "Failed to set alias and tags due to timeout. Try again after 60s.极光推送别名设置失败，60秒后重试");
                    break;
                default:
                    Log.e("TAG", "极光推送设置失败，Failed with errorCode = " + code);
            }
        }
    };

    private LoginController() {
        flags.put("0", "0");
        flags.put("1", "0");
        flags.put("2", "0");
        flags.put("3", "0");
        flags.put("4", "0");
    }

    public static LoginController getInstance() {
        return instance;
    }

    /**
     * Returns 1 for a cancelled login, 2 if the json parameter cannot be URL-decoded, 3 if it is
     * not valid JSON, and 0 otherwise, including for URLs that match neither pattern and so change
     * nothing.
     */
    public int handleLoginResult(String url) {
        UserMe user;
        if (url.contains("brameza2m/login_cancled"))
            return 1;
        else if (url.contains("brameza2m?json=")) {
            // The logged-in preference, session reset and flag reset happen before parsing, so
            // they stay in effect even when this method later returns 2 or 3.
            PrefUtils.putInt("userloggedin", 1);
            SessionHelper.reset();
            resetFlags();

            Uri uri = Uri.parse(url);
            String jsonString = uri.getQueryParameter("json");
            try {
                // The query parameter is decoded a second time here, on top of the decoding
                // Uri.getQueryParameter already applies.
                jsonString = URLDecoder.decode(jsonString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return 2;
            }
            try {
                JSONObject json = new JSONObject(jsonString);
                DatabaseHelper qrCodeDbHelper = new DatabaseHelper(XuePayApplication.getContext());
                SQLiteDatabase qrCodeDb = qrCodeDbHelper.getWritableDatabase();
                // Empties t_person, which saveUserInfo fills, so rows from a previous account do
                // not survive a new login.
                qrCodeDb.execSQL("delete from t_person");
                qrCodeDb.close();
                user = new UserMe(json);

                //极光推送设置Tag 极光推送设置别名
                if (user != null && !StringUtils.isEmpty(user.getUserSno())) {
                    setPushTags(user);
                }

                // Runs only after the JSON parsed without error, so a JSONException leaves the
                // previous user in UserManager.
                UserManager.getInstance().setUser(user);
            } catch (JSONException e) {
                return 3;
            }

        }
        return 0;

    }

    /**
     * 极光推送设置Tag
     * 极光推送设置别名
     *
     * @param user
     */
    public void setPushTags(UserMe user) {
        // The alias is the fixed prefix, an underscore and the student number. It is logged in
        // plain form here and then encrypted before it is sent.
        String alias = "9910758" + "_" + user.getUserSno();
        Timber.e("极光推送Alias------>%s", alias);


        // Every tag is the prefix plus "_" plus one profile field, trimmed. Because this is a
        // HashSet, equal values collapse into one tag. A null field still yields a tag, since
        // string concatenation turns null into "null". For example, a missing hostel name gives
        // the prefix followed by "_null".
        Set<String> set = new HashSet<>();

        set.add("9910758".trim());
        set.add(("9910758" + "_" + user.getUserSno()).trim());
        set.add(("9910758" + "_" + user.getUserName()).trim());
        set.add(("9910758" + "_" + user.getDepartmentCode()).trim());
        set.add(("9910758" + "_" + user.getDepartmentName()).trim());
        set.add(("9910758" + "_" + user.getClasscode()).trim());
        set.add(("9910758" + "_" + user.getClassname()).trim());
        set.add(("9910758" + "_" + user.getHostelName()).trim());
        set.add(("9910758" + "_" + user.getIdno()).trim());
        set.add(("9910758" + "_" + user.getAccount()).trim());

        try {
            // The encrypted alias has '+' replaced by '*' and '/' replaced by '|'. For example,
            // "a+b/c" becomes "a*b|c".
            String encodename = EncryptUtils.encrypt("CHANGEME", alias).trim().replace("+", "*").replace("/", "|");
            // If encryption throws, neither setTags nor setAlias runs, because both calls come
            // after it in the same try block.
            JPushInterface.setTags(XuePayApplication.getContext(), 0, set);
            JPushInterface.setAlias(XuePayApplication.getContext(), encodename, aliasCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private. It reads the school from SchoolManager, so a school must already be
     * selected, and it sends an empty IM password field along with the student number.
     */
    void loginIm(UserMe user) {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_school_id", SchoolManager.getInstance().school.getSchoolId());
        map.put("user_impassword", "");
        map.put("user_sno", user.getUserSno());
        map = ParamUtils.buildParams(map);
        RequestManager.request(1, ApiUrls.getUrl(1), map, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data) {
                // Responses without retcode are dropped without logging or a callback.
                if (data == null || !data.has("retcode")) {
                    return;
                }
                Timber.d("doIMLogin retcode:%s", data.optString("retcode"));
                try {
                    String retcode = data.getString("retcode");
                    if (retcode.equals("0")) {
                        // The analytics sign-in and the chat login happen only when retcode is
                        // "0", a data object is present and UserManager.parseImInfo accepts it.
                        // loginHuanXin then reads the imInfo that parseImInfo filled in.
                        if (data.has("data") && UserManager.getInstance().parseImInfo(data.getJSONObject("data"))) {
                            //友盟sdk 的sign in
                            MobclickAgent.onProfileSignIn("9910758", UserManager.getInstance().getUser().getUserSno());
                            //环信登录
                            loginHuanXin(UserManager.getInstance().imInfo);
                        }
                    } else if (retcode.equals("-1")) {
                        Timber.d("LoginController:%s", "请求出错");
                    }
                } catch (JSONException e) {
                    Timber.e("doIMLogin failed : %s", e.getMessage());
                }

            }

            @Override
            public void onError(VolleyError error) {
                Timber.e("doIMLogin failed : %s", error.getMessage());
            }
        });
    }

    /**
     * Logs in to the chat client with the credentials from UserIMInfo. Groups and conversations
     * are loaded into memory before imLoggedIn is set.
     */
    private void loginHuanXin(UserIMInfo info) {
        EMClient.getInstance().login(info.strIMId, info.strIMPwd, new EMCallBack() {

            @Override
            public void onSuccess() {
                // 加载所有会话到内存
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                Log.i("loginHuanXin", "登录聊天服务器成功！");
                imLoggedIn = true;
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                Log.e("loginHuanXin", "登录聊天服务器失败！");
            }
        });
    }

    /**
     * Reports through the callback with status 0 when the server confirms the token, 2 when
     * IsSucceed is false, and 1 when the response is missing or malformed or the network fails.
     */
    public void checkToken(final ResultCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        // A stored token of "0" is treated as logged out. It reports status 1 with no message and
        // sends no request.
        if (UserManager.getInstance().getToken().equals("0")) {
            callback.onResult(0, 1, null);
            return;
        }
        map.put("token", UserManager.getInstance().getToken());
        RequestManager.request(1, ApiUrls.getServiceUrl(30), map, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (data == null || !data.has("IsSucceed")) {
                    callback.onResult(0, 1, "checkToken failed");
                } else {
                    try {
                        if (data.getBoolean("IsSucceed")) {
                            callback.onResult(0, 0, null);
                        } else {
                            callback.onResult(0, 2,  "token expired");
                        }
                    } catch (JSONException e) {
                        callback.onResult(0, 1, "checkToken failed : " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onResult(0, 1, "checkToken failed : " + error.getMessage());
            }
        });
    }


    /**
     * Validates the given token against the same service endpoint as checkToken and also copies
     * the returned profile into t_person.
     */
    public void saveUserInfo(final String token, final ResultCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        RequestManager.request(1, ApiUrls.getServiceUrl(30), map, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (data == null || !data.has("IsSucceed")) {
                    callback.onResult(0, 1, "checkToken failed");
                } else {

                    // The profile row is inserted whenever an Obj object is present, even if
                    // IsSucceed is false.
                    if (data != null) {
                        JSONObject jsonObject = data.optJSONObject("Obj");
                        if (jsonObject != null) {
                            String sno = jsonObject.optString("SNO");
                            String tel = jsonObject.optString("TEL");
                            String bmmc = jsonObject.optString("BMMC");
                            String deptcode = jsonObject.optString("DEPTCODE");
                            String sex = jsonObject.optString("SEX");
                            String account = jsonObject.optString("ACCOUNT");

                            SQLiteDatabase db = new DatabaseHelper(XuePayApplication.getContext()).getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("user_sno", sno);
                            values.put("user_phoneNumber", tel);
                            values.put("department_name", bmmc);
                            values.put("department_code", deptcode);
                            values.put("gender", sex);
                            // The token is stored in the sourcetype column. The student number is
                            // written twice, under user_sno and SNO.
                            values.put("sourcetype", token);
                            values.put("user_account", account);
                            values.put("SNO", sno);
                            db.insert("t_person", null, values);
                            db.close();

                        }

                    }

                    // optBoolean returns false for a non-boolean value, so such a response is
                    // reported as status 2 rather than 1.
                    if (data.optBoolean("IsSucceed")) {
                        callback.onResult(0, 0, null);
                    } else {
                        callback.onResult(0, 2, "token expired");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onResult(0, 1, "checkToken failed : " + error.getMessage());
            }
        });
    }


    /**
     * Clears push registration, flags, the key-value store, preferences, managers, per-user caches
     * and the chat session, in that order.
     */
    public void logout() {
        //JIGUANG
        if (!StringUtils.isEmpty(UserManager.getInstance().getUser().getUserSno())) {
            JPushInterface.deleteAlias(XuePayApplication.getContext(), 0);
            JPushInterface.cleanTags(XuePayApplication.getContext(), 0);
        }
        imLoggedIn = false;
        // Sets every flag to "1", so after logout each takeFlag key returns true once.
        resetFlags();
        store.clear();
        PrefUtils.remove("loadBarCodeFKM");
        UserManager.getInstance().clear();
        UserDataManager.getInstance().clear();
        AppStateManager.getInstance().clear();
        PrefUtils.putBoolean("gesture_status", false);
        // The student number for the cache cleanup comes from UserMe.load(), read after the
        // in-memory managers have already been cleared.
        String sno = UserMe.load().getUserSno();
        UserCache userCache = new UserCache(XuePayApplication.getContext());
        // Both caches are cleared by the same prefix and student number.
        userCache.clear("9910758", sno);

        UserDataDao userDataDao = new UserDataDao(XuePayApplication.getContext());
        userDataDao.clear("9910758", sno);

        sortConversations();

        //环信退出登录
        EMClient.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.i("LoginController", "退出聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                Log.i("LoginController", "退出聊天服务器失败！");
            }
        });
    }

    /**
     * On success, reports status 0 with a List of SelectSchoolListInfo. Otherwise it reports
     * status 1 with a message string.
     */
    public void loadSchools(final ResultCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map = ParamUtils.buildParams(map);
        RequestManager.request(1, ApiUrls.getUrl(62), map, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (data != null) {
                    List<SelectSchoolListInfo> selectlistschoolinfo = new ArrayList<>();
                    JSONObject jsonObject;
                    JSONArray jsonArray;
                    try {
                        // getJSONArray throws when data is missing or not an array, which takes
                        // the status 1 path. An empty array reports status 0 with an empty list.
                        jsonArray = data.getJSONArray("data");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                selectlistschoolinfo.add(new SelectSchoolListInfo(jsonObject));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(0, 1, "request error");
                        return;
                    }
                    callback.onResult(0, 0, selectlistschoolinfo);
                } else {
                    callback.onResult(0, 1, "request error");
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onResult(0, 1, "网络异常");
            }
        });
    }

    private static void sortConversations() {
        // Collects pairs of last-message time and conversation, skipping conversations that have
        // no messages. The loop holds the map's monitor while it iterates.
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        for (Pair<Long, EMConversation> sortItem : sortList) {
            EMConversation conversation = sortItem.second;
        }
    }


    /**
     * Marks all five flags as pending. It is called on both login and logout.
     */
    public void resetFlags() {
        flags.put("0", "1");
        flags.put("1", "1");
        flags.put("2", "1");
        flags.put("3", "1");
        flags.put("4", "1");
    }

    /**
     * Only the given key is set. Any other key is added to the map as a new entry.
     */
    public void setFlag(String key) {
        flags.put(key, "1");
    }

    // Returns true once for a set flag and clears it.
    public boolean takeFlag(String key) {
        // The key must already be in the map, because flags.get returns null for an unknown key
        // and equals would then throw. For example, after resetFlags, takeFlag("2") returns true
        // and then false until setFlag("2") is called.
        if (flags.get(key).equals("1")) {
            flags.put(key, "0");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the encrypted password together with the student number and the current token as
     * cometicket.
     */
    public void verifyPassword(String passwd, final ResultCallback callback) {
        String pwd_encrypt = "";
        try {
            // If encryption throws, the stack trace is printed and the request is still sent with
            // the initial value of pwd_encrypt.
            pwd_encrypt = EncryptUtils.encrypt("CHANGEME", passwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("sno", UserManager.getInstance().getUser().getUserSno());
        params.put("passwd", pwd_encrypt);
        params.put("cometicket", UserManager.getInstance().getToken());
        RequestManager.request(1, ApiUrls.getServiceUrl(33), params, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // Both answers report status 0 and differ only in the third argument,
                    // "succeed" or "false". A JSON error or a network error reports status 1 and
                    // passes the exception object itself.
                    boolean isPass = data.getBoolean("IsSucceed");
                    if (isPass) {
                        callback.onResult(0, 0, "succeed");
                    } else {
                        callback.onResult(0, 0, "false");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(0, 1, e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onResult(0, 1, error);
            }
        });
    }
}
