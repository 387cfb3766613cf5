/*
 * Deletes the t_user_data rows that match a school code and sno.
 */
package brameza.commerce.domian;

import android.content.Context;

import com.brameza.xuepay.db.DatabaseHelper;

public class UserDataDao {

    private final DatabaseHelper helper;

    public UserDataDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void clear(String schoolCode, String sno) {
        helper.getWritableDatabase().delete("t_user_data", "school_code = ? and user_sno = ?", new String[]{schoolCode, sno});
        // The helper is closed after each delete, so every call reopens the database.
        helper.close();
    }
}
