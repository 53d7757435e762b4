package callbacks;

/**
 * Result of the new-playlist sheet: the name entered, or cancel.
 */
public interface PlaylistCreateCallback {
    void onCreate(String name);

    void onCancel();
}
