// Stand-in for the WheelView library's item-selected listener (not served by any registry),
// under the renamed name that app code implements: told the wheel, its adapter and the new
// position after the selection changes.
package picker;

import com.zyyoona7.wheel.WheelView;
import com.zyyoona7.wheel.adapter.ArrayWheelAdapter;

public interface WheelItemSelectedListener {
    void onItemSelected(WheelView wheelView, ArrayWheelAdapter<?> adapter, int position);
}
