// Stand-in for the androidtagview library (not served by any registry): the tag click
// listener under the renamed name a_2.c_2 that app code implements.
package co.lujun.androidtagview;

public class a_2 {
    public interface c_2 extends TagView.OnTagClickListener {
    }
}
