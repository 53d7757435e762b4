// Stand-in for the Play services SMS Retriever client (its service can't be had here), under
// the renamed name that app code uses: getClient and startRetriever are the renamed
// SmsRetriever.getClient and startSmsRetriever. Listening starts at once; an SMS arrives only
// as an SMS_RETRIEVED broadcast that a test sends itself.
package sms;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SmsRetrieverProvider {

    private SmsRetrieverProvider() {
    }

    public static SmsRetrieverProvider getClient(Context context) {
        return new SmsRetrieverProvider();
    }

    public Task<Void> startRetriever() {
        return Tasks.forResult(null);
    }
}
