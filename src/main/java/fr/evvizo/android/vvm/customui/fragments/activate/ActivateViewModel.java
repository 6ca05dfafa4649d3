/*
 * Holds no state; the activation screen obtains it scoped to its activity.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import androidx.lifecycle.ViewModel;

public class ActivateViewModel extends ViewModel {
}
