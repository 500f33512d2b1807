/*
 * A one-method contract through which code hands over a fragment to be shown, without knowing the
 * host's class.
 */
package hk.ralteto.schoolinkdev.interfaces;

import android.support.v4.app.Fragment;

/**
 * Implemented by the base fragments, which push a fragment onto the host activity's back stack.
 */
public interface ControlFragmentInterface {
    void pushFragment(Fragment fragment);
}
