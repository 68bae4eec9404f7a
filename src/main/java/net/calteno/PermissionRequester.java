/*
 * Wraps a runtime permission request in a Stream. On subscribe it checks each permission against
 * this process. If any is missing, it attaches or reuses a tagged headless RequestFragment and
 * asks through it, and the fragment's result callback emits the outcome to the waiting subscriber.
 */
package net.calteno;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Asks for runtime permissions on behalf of an activity. The system's answer reaches a headless
 * fragment, so the activity needs no onRequestPermissionsResult of its own.
 */
public class PermissionRequester {
    private static final String TAG = "PermissionRequester";
    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Emits true when every permission is granted: at once when they already are, else once the
     * system's request has been answered.
     */
    public Stream<Boolean> request(final String... permissions) {
        return Stream.create(new Stream.Source<Boolean>() {
            @Override
            public void call(TaskSubscriber<? super Boolean> emitter) {
                // An empty permission list counts as all granted.
                if (allGranted(permissions)) {
                    emitter.emit(true);
                    return;
                }
                FragmentManager manager = activity.getFragmentManager();
                RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
                if (fragment == null) {
                    fragment = new RequestFragment();
                    // commitNow attaches the fragment synchronously, because requestPermissions on
                    // a fragment that is not yet attached throws.
                    manager.beginTransaction().add(fragment, TAG).commitNow();
                }
                fragment.request(permissions, emitter);
            }
        });
    }

    private boolean allGranted(String... permissions) {
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class RequestFragment extends Fragment {
        private TaskSubscriber<? super Boolean> pending;

        void request(String[] permissions, TaskSubscriber<? super Boolean> emitter) {
            // Only one answer can be pending per fragment: a new request replaces the earlier
            // emitter, which then receives no value.
            pending = emitter;
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // True only when a result came back for every requested permission and each one is
            // granted; a refusal emits false.
            boolean granted = grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (pending != null) {
                // Cleared before emitting, so a repeated callback cannot deliver a second value.
                TaskSubscriber<? super Boolean> emitter = pending;
                pending = null;
                emitter.emit(granted);
            }
        }
    }
}
