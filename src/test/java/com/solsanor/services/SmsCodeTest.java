/*
 * Calls GarvodexSMSBroadcastReceiver's onReceive directly with two SMS_RETRIEVED intents, a
 * success carrying a message and a timeout carrying none, and records the listener's callbacks in
 * order. The message holds a six-digit run followed by an eight-digit one, and only the six digits
 * must be reported. A TIMEOUT status must reach onTimeout and nothing else.
 */
package com.solsanor.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SMS code auto-read: the first six-digit run of a retrieved SMS reaches the listener; a timeout is reported. */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest {

    @Test
    public void firstSixDigitRunIsTheCode() {
        List<String> heard = new ArrayList<>();
        GarvodexSMSBroadcastReceiver receiver = new GarvodexSMSBroadcastReceiver();
        // Both callbacks append to one list, so the assertion checks which were called and in what
        // order.
        receiver.setListener(new GarvodexSMSBroadcastReceiver.SmsCodeListener() {
            @Override
            public void onCodeReceived(String code) {
                heard.add(code);
            }

            @Override
            public void onTimeout() {
                heard.add("timeout");
            }
        });

        // The eight-digit reference comes after the code, so taking the first run of six digits
        // yields 482913.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: 482913 (ref 12345678)"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));

        // One code and then one timeout, in that order; an extra callback from either broadcast
        // would fail this.
        assertEquals(Arrays.asList("482913", "timeout"), heard);
    }
}
