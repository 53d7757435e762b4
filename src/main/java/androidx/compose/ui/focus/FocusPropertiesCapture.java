/*
 * Runs as a callback: r() asks the given node for its focus properties through W(), stores them in
 * the shared holder's field a for the caller to read, and returns y_2.a.
 */
package androidx.compose.ui.focus;

import ij.y_2;

import vj.b0_2;

final class FocusPropertiesCapture extends vj.n_2 implements uj.a_2 {
    final b0_2 focusProperties;
    final FocusTargetModifierNode node;

    FocusPropertiesCapture(b0_2 focusProperties, FocusTargetModifierNode node) {
        super(0);
        this.focusProperties = focusProperties;
        this.node = node;
    }

    public final void captureFocusProperties() {
        this.focusProperties.a = this.node.W();
    }

    @Override
    public Object r() {
        captureFocusProperties();
        return y_2.a;
    }
}
