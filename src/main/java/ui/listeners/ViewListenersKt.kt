package ui.listeners

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ancestors
import androidx.core.view.allViews
import androidx.core.view.children
import app.resources.ViewIds as ZipHelper

private val listenerTagKey = ZipHelper.listenerHolderKey

private val flagTagKey = ZipHelper.flagKey

fun View.addListener(listener: ViewListener) = getListenerHolder().add(listener)

fun View.removeListener(listener: ViewListener) = getListenerHolder().remove(listener)

/**
 * allViews covers this view and every descendant, so each one's listeners are notified.
 */
fun View.notifyListeners() = allViews.forEach { it.getListenerHolder().notifyListeners() }

/**
 * Only direct children are notified, not this group itself and not deeper descendants.
 */
fun ViewGroup.notifyChildListeners() = children.forEach { it.getListenerHolder().notifyListeners() }

/**
 * The holder is created on first use and kept in the view's tag, so add, remove and notify on a
 * fresh view all attach an empty holder.
 */
private fun View.getListenerHolder() = (getTag(listenerTagKey) as ListenerHolder?) ?: ListenerHolder().also { setTag(listenerTagKey, it) }

/**
 * A missing tag or a non-Boolean tag reads as false.
 */
fun View.getFlag() =  (getTag(flagTagKey) as? Boolean) ?: false

fun View.setFlag(flag: Boolean) = setTag(flagTagKey, flag)

/**
 * ancestors starts at the parent, so this view's own flag is ignored; the root parent need not be
 * a View, hence the type check.
 */
fun View.hasAncestorFlag() = ancestors.any { it is View && it.getFlag() }
