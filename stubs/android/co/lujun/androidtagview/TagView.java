// Stand-in for the androidtagview library's TagView (not served by any registry): only its
// click listener is used. The app names the methods a, b, c, d; a tap on a tag reaches c,
// a long press reaches b (the cross: remove), which some callers name onTagCrossClick.
package co.lujun.androidtagview;

public class TagView {

    public interface OnTagClickListener {
        void a(int position, String text);

        default void b(int position) {
            onTagCrossClick(position);
        }

        default void onTagCrossClick(int position) {
        }

        void c(int position, String text);

        void d(int position, String text);
    }
}
