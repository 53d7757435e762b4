// Stand-in for Firebase Cloud Messaging (its service can't be reached here): gives one token
// made on this device for the process's life, and keeps the topics subscribed to. o(), r()
// and E(topic) are the renamed getInstance(), getToken() and subscribeToTopic(topic).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Same as getInstance. */
    public static FirebaseMessaging o() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /** Same as getToken. */
    public Task<String> r() {
        return getToken();
    }

    /** Subscribes to topic. */
    public Task<Void> E(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to, in order. */
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }
}
