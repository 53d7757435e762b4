/*
 * Receives SMS Retriever broadcasts and turns them into callbacks on one registered listener. On a
 * successful retrieval it passes on the first six-digit run found in the message text, or null
 * when there is none, and on a timeout it calls onTimeout. Broadcasts with another action, no
 * extras, no status or another status code are ignored, as is a success without a message.
 */
package com.solsanor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GarvodexSMSBroadcastReceiver extends BroadcastReceiver {

    public interface SmsCodeListener {
        void onCodeReceived(String code);
        void onTimeout();
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and with none set every
     * result is dropped.
     */
    private SmsCodeListener listener;

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), SmsRetriever.SMS_RETRIEVED_ACTION)) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status == null) return;

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (message == null) break;

                    // Extract the one-time code from the message and pass it to the listener
                    String otpCode = extractAuthNumFromMsg(message);
                    if(otpCode != null){
                        if (listener != null) {
                            listener.onCodeReceived(otpCode);
                        }
                    }
                    else{
                        // A message without a six-digit run still reaches the listener as a null
                        // code, so the caller can stop waiting.
                        if (listener != null) {
                            listener.onCodeReceived(null);
                        }
                    }

                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    break;
            }
        }
    }

    private String extractAuthNumFromMsg(String message) {
        // The pattern is unanchored, so it matches six digits anywhere, even inside a longer
        // number: for "Code 1234567", find returns "123456".
        Pattern pattern = Pattern.compile("(\\d{6})");
        Matcher matcher = pattern.matcher(message);

        return matcher.find() ?
                matcher.group(0) : null;
    }
}
