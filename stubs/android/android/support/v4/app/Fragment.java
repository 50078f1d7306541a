/*
 * Stand-in for the support library's Fragment, which no registry here serves: only the members
 * the library calls, forwarding to the activity the fragment is attached to.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class Fragment {
    private Activity mActivity;

    /** Called by the host when the fragment is attached to its activity. */
    public void onAttach(Activity activity) {
        mActivity = activity;
    }

    public final Activity getActivity() {
        return mActivity;
    }

    /**
     * Starts the activity from the attached activity; its result reaches that activity.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (null == mActivity) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        // The support library would tag the request code and return the result to this fragment.
        mActivity.startActivityForResult(intent, requestCode);
    }
}
