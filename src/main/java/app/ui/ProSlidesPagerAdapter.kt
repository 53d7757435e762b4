/*
 * Pages through slide fragments created in advance. addSlide appends a fragment together with its
 * slide data, and createFragment returns the stored fragment for a position. The page count
 * follows the fragment list, so slides must be added before the pager asks for them.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.purchase.slides.PurchaseSlideFragment
import com.garvodex.purchase.model.ValueProSlide
import androidx.viewpager2.adapter.FragmentStateAdapter as FragmentPagerBase

class ProSlidesPagerAdapter(fm: FragmentActivity) : FragmentPagerBase(fm) {
	private val fragments = ArrayList<PurchaseSlideFragment>()
	private val slides = ArrayList<ValueProSlide>()

	override fun createFragment(position: Int): Fragment {
		return fragments[position]
	}

	override fun getItemCount(): Int {
		return fragments.size
	}

	fun addSlide(fragment: PurchaseSlideFragment, data: ValueProSlide) {
		fragments.add(fragment)
		slides.add(data)
	}
}
