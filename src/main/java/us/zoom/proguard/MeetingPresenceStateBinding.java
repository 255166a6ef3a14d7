/*
 * Wraps an inflated presence-state view as a view binding: the inflate overloads build it from a
 * layout, optionally add it to a parent, and pass it to bind, which null-checks and casts it, so
 * the one view is both the typed accessor and the root.
 */
package us.zoom.proguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import java.util.Objects;

import us.zoom.videomeetings.R;
import us.zoom.zmeetingmsg.view.MeetingPresenceStateView;

public final class MeetingPresenceStateBinding implements ViewBinding {
    private final MeetingPresenceStateView presenceStateView;

    private MeetingPresenceStateBinding(MeetingPresenceStateView meetingPresenceStateView) {
        this.presenceStateView = meetingPresenceStateView;
    }

    public MeetingPresenceStateView getPresenceStateView() {
        return this.presenceStateView;
    }

    @Override
    public View getRoot() {
        return getPresenceStateView();
    }

    public static MeetingPresenceStateBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MeetingPresenceStateBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflating with attach false still lets a non-null parent supply layout params, while the
        // addView below does the attaching.
        View root = layoutInflater.inflate(R.layout.viewstub_meet_presence_state_view, viewGroup, false);
        // When attachToParent is true, viewGroup must be non-null.
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static MeetingPresenceStateBinding bind(View view) {
        Objects.requireNonNull(view, "rootView");
        // Throws ClassCastException if the view's class is not a MeetingPresenceStateView.
        return new MeetingPresenceStateBinding((MeetingPresenceStateView) view);
    }
}
