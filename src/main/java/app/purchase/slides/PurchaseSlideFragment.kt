/*
 * Displays one slide of a purchase carousel, with an image, a title and a description taken from a
 * ValueProSlide. newInstance stores the slide in the arguments Bundle under the key "data".
 * onCreateView reads it back before inflating, and onViewCreated binds the views to it.
 */
package app.purchase.slides

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvodex.base.utils.UiUtils
import com.garvodex.purchase.model.ValueProSlide
import app.resources.LayoutIds
import app.resources.ViewIds

class PurchaseSlideFragment : Fragment() {

    /**
     * The view fields are lateinit and only set in onViewCreated; reading them earlier throws.
     */
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView

    private lateinit var data: ValueProSlide

    /**
     * The key "data" must match the one read in onCreateView, or the slide cannot be recovered.
     */
    fun newInstance(data: ValueProSlide): PurchaseSlideFragment {
        val f = PurchaseSlideFragment()
        val args = Bundle()
        args.putSerializable("data", data)
        f.arguments = args
        return f
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // API 33 and above use the typed getSerializable; older levels use the untyped call and a
        // cast. Both throw if the argument is missing.
        this.data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getSerializable(
                "data",
                ValueProSlide::class.java
            )!!
        else
            arguments?.getSerializable("data") as ValueProSlide

        return inflater.inflate(LayoutIds.purchaseSlide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        image = view.findViewById(ViewIds.slideImage)
        title = view.findViewById(ViewIds.slideTitle)
        subtitle = view.findViewById(ViewIds.slideSubtitle)

        title.text = data.title
        subtitle.text = data.description

        val ui = UiUtils()
        // Image loading is handed to UiUtils, using the slide's image value and the fragment's
        // context.
        ui.loadPicassoImage(requireContext(), image, data.image)
    }
}
