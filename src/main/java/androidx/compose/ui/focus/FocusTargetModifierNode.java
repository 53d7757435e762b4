/*
 * Keeps a node's focus state, which starts Inactive, and reacts to events by walking the node
 * chain that begins at getNode().G() and continues in each layout node reached through j0(). W()
 * collects focus properties from r0.g_2 nodes on that chain, and b0() hands r0.a_2 nodes to the
 * focus owner. s() re-checks the state through a0(), and L() acts according to the state it finds.
 * The nested element is a singleton that creates fresh nodes.
 */
package androidx.compose.ui.focus;

import e1.a1_2;
import e1.d0_2;
import e1.p0_2;
import e1.t0_2;
import e1.x0_2;
import e1.z0_2;

import vj.b0_2;

public final class FocusTargetModifierNode extends o0.h_2.c_2 implements z0_2, d1.i_2 {

    /**
     * Changed only by c0() and by the ActiveParent case of L(); Y() and Z() both return it.
     */
    private r0.j_2 F = r0.j_2.Inactive;

    /**
     * Equality is identity with c and the hash is constant; e() through h() returns the given node
     * unchanged, so an update keeps its state.
     */
    public static final class FocusTargetModifierElement extends p0_2 {
        public static final FocusTargetModifierElement c = new FocusTargetModifierElement();

        private FocusTargetModifierElement() {
        }

        @Override
        public boolean equals(Object object) {
            return object == this;
        }

        public int hashCode() {
            return 1739042953;
        }

        @Override
        public FocusTargetModifierNode a() {
            return new FocusTargetModifierNode();
        }

        @Override
        public o0.h_2.c_2 e(o0.h_2.c_2 node) {
            return h((FocusTargetModifierNode) node);
        }

        public FocusTargetModifierNode h(FocusTargetModifierNode node) {
            return node;
        }
    }

    /**
     * Throws unless I() is true. A layout node whose l().A() shares no bit with the 2048|1024 mask
     * is skipped whole. Each matching r0.g_2 writes into the same h_2 through w(), and any other
     * matching type throws. The result is returned at the first kind-1024 node, or once j0()
     * yields null.
     */
    public final g_2 W() {
        h_2 focusProperties = new h_2();
        int mask = x0_2.a(2048) | x0_2.a(1024);
        o0.h_2.c_2 current = null;
        d0_2 parentLayoutNode = null;
        if (!(getNode().I())) throw new IllegalStateException("Check failed.");
        current = getNode().G();
        parentLayoutNode = e1.i_2.h(this);
        while (parentLayoutNode != null) {
            if ((parentLayoutNode.g0().l().A() & mask) != 0) {
                while (current != null) {
                    if ((current.E() & mask) != 0) {
                        // Collection ends at the first child carrying kind 1024
                        if ((current.E() & x0_2.a(1024)) != 0) {
                            return focusProperties;
                        } else if (current instanceof r0.g_2) {
                            ((r0.g_2) current).w(focusProperties);
                        } else {
                            throw new IllegalStateException("Check failed.");
                        }
                    }
                    current = current.G();
                }
            }
            // The inner walk restarts at the next layout node's p() node; a null layout node ends
            // both loops.
            parentLayoutNode = parentLayoutNode.j0();
            t0_2 nodes = parentLayoutNode == null ? null : parentLayoutNode.g0();
            current = nodes == null ? null : nodes.p();
        }
        return focusProperties;
    }

    public final c1.c_2 X() {
        android.support.v4.media.a_2.a(t(c1.d_2.a()));
        return null;
    }

    public final r0.i_2 Y() {
        return this.F;
    }

    public final r0.j_2 Z() {
        return this.F;
    }

    /**
     * Only Active and Captured act. The holder's a must be set once a1_2.a returns, because the
     * cast and the m() call read it next; when m() is false, the owner's l(true) runs. Other
     * states leave F as it is.
     */
    public final void a0() {
        r0.i_2 currentState = Y();
        if (currentState == r0.j_2.Active || currentState == r0.j_2.Captured) {
            b0_2 focusProperties = new b0_2();
            a1_2.a(this, new FocusPropertiesCapture(focusProperties, this));
            if (!((g_2) focusProperties.a).m()) {
                e1.i_2.i(this).getFocusOwner().l(true);
                return;
            }
            return;
        }
        if (currentState == r0.j_2.ActiveParent) {
            return;
        } else {
            r0.j_2 focusStateImpl = r0.j_2.Active;
            return;
        }
    }

    /**
     * Walks like W() with the 4096|1024 mask, but it does not stop at kind-1024 nodes, so every
     * matching r0.a_2 across all searched layout nodes goes to the owner's e().
     */
    public final void b0() {
        int mask;
        o0.h_2.c_2 current = null;
        d0_2 parentLayoutNode = null;
        mask = x0_2.a(4096) | x0_2.a(1024);
        if (!(getNode().I())) throw new IllegalStateException("Check failed.");
        current = getNode().G();
        parentLayoutNode = e1.i_2.h(this);
        while (parentLayoutNode != null) {
            if ((parentLayoutNode.g0().l().A() & mask) != 0) {
                while (current != null) {
                    // Children carrying kind 1024 are skipped
                    if ((current.E() & mask) != 0 && (current.E() & x0_2.a(1024)) == 0) {
                        if (current instanceof r0.a_2) {
                            e1.i_2.i(this).getFocusOwner().e((r0.a_2) current);
                        } else {
                            throw new IllegalStateException("Check failed.");
                        }
                    }
                    current = current.G();
                }
            }
            parentLayoutNode = parentLayoutNode.j0();
            t0_2 nodes = parentLayoutNode == null ? null : parentLayoutNode.g0();
            current = nodes == null ? null : nodes.p();
        }
    }

    public final void c0(r0.j_2 focusStateImpl) {
        this.F = focusStateImpl;
    }

    @Override
    public d1.g_2 k() {
        return d1.h_2.b(this);
    }

    @Override
    public void s() {
        // r0.b_2.b(this) runs only when vj.m_2.b finds that the state changed across a0().
        r0.i_2 previousState = Y();
        a0();
        if (!vj.m_2.b(previousState, Y())) {
            r0.b_2.b(this);
        }
    }

    @Override
    public Object t(d1.c_2 local) {
        return d1.h_2.a(this, local);
    }

    @Override
    public void L() {
        // Active or Captured only calls the owner's l(true) and keeps F; ActiveParent runs b0()
        // before resetting F to Inactive; Inactive runs b0() alone.
        r0.i_2 previousFocusState = Y();
        if (previousFocusState == r0.j_2.Active || previousFocusState == r0.j_2.Captured) {
            e1.i_2.i(this).getFocusOwner().l(true);
        } else if (previousFocusState == r0.j_2.ActiveParent) {
            b0();
            this.F = r0.j_2.Inactive;
        } else if (previousFocusState == r0.j_2.Inactive) {
            b0();
        }
    }
}
