/*
 * Reports user changes to a listener only when the uid differs from the last one seen. start
 * builds a notifier and subscribes it to ActivityTracker's user updates. If a user is already
 * logged in, it pushes that user at once. Each notification is posted to the main thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class UidChangeNotifier {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final UserListener listener;
    /**
     * Starts empty, so the first non-empty uid always counts as a change. getAndSet makes the
     * compare-and-record step atomic across threads.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");

    private UidChangeNotifier(UserListener listener) {
        this.listener = listener;
    }

    private void observeUser() {
        ActivityTracker.getInstance().addUserObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Updates that are not a UserModel are ignored.
                if (o instanceof UserModel) {
                    UserModel user = (UserModel) o;
                    dispatchUser(user);
                }
            }
        });

        // Without this step, a user who logged in before start would only be reported on the next
        // observer update.
        if (OperateCenter.getInstance().isLogin()) {
            dispatchUser(ActivityTracker.getInstance().getUser());
        }

    }

    public static void start(UserListener listener) {
        new UidChangeNotifier(listener).observeUser();
    }

    private void dispatchUser(final UserModel user) {
        // 只传递一次不同的 UID
        final String uid = user.uid;
        // The same uid twice in a row, e.g. "42" then "42", posts nothing, while "42" then "43"
        // posts once. A null uid differs from the initial empty string, because TextUtils.equals
        // treats null and "" as unequal.
        if (!TextUtils.equals(/*newVal=*/uid, /*last=*/lastUid.getAndSet(uid))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserChanged(user);
                }
            });
        }
    }

    public interface UserListener {
        void onUserChanged(UserModel user);
    }
}
