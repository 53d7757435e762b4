package dialog;

import android.content.Context;

import com.garvodex.base.utils.DialogHelper;

/**
 * A message dialog with a title, shown through DialogHelper.
 */
public class DialogUtil {

    public static void showMessage(Context context, String title, String message) {
        new DialogHelper().showMessage(context, title, message);
    }
}
