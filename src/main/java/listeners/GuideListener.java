package listeners;

/**
 * Reply of a guide or info request; the text is empty or null when nothing came back.
 */
public interface GuideListener {
    void onComplete(String message);
}
