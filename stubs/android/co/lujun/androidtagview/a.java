// Stand-in for the androidtagview library (not served by any registry): the tag click
// listener under the renamed name a.c that app code implements.
package co.lujun.androidtagview;

public class a {
    public interface c extends TagView.OnTagClickListener {
    }
}
