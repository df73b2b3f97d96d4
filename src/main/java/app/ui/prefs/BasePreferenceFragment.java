package app.ui.prefs;

import com.takisoft.preferencex.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens. It derives from the takisoft fragment, whose dialog
 * registry lets TimePreference open its time picker. Subclasses build their screen in
 * onCreatePreferencesFix.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
