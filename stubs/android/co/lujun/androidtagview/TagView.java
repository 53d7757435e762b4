// Stand-in for the androidtagview library's TagView (not served by any registry): only its
// click listener is used, with a and d under the renamed names that app code uses; a tap on
// a tag reaches onTagClick, a long press reaches onTagCrossClick (the cross: remove).
package co.lujun.androidtagview;

public class TagView {

    public interface OnTagClickListener {
        void a(int position, String text);

        void onTagCrossClick(int position);

        void onTagClick(int position, String text);

        void d(int position, String text);
    }
}
