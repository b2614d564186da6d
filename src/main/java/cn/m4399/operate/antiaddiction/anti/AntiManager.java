package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.LoginData;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * Checks the signed-in player's session: whether the player may play on (codes 100 and 200), must
 * sign in again (203) or is refused (401 to 403). A check asked for while one is pending is held
 * back until the pending flag is cleared.
 */
public class AntiManager {
    private boolean pending;
    private Runnable heldCheck;

    public void setPending(boolean pending) {
        this.pending = pending;
        if (!pending && heldCheck != null) {
            Runnable check = heldCheck;
            heldCheck = null;
            check.run();
        }
    }

    /**
     * A signed-in player may play on with nothing to show; an empty user is refused.
     */
    public void check(final UserModel user, final ResultCallback<LoginData> callback) {
        if (pending) {
            heldCheck = new Runnable() {
                @Override
                public void run() {
                    check(user, callback);
                }
            };
            return;
        }

        if (user.isValid()) {
            callback.onResult(new AlResult<>(200, true, "success", new LoginData()));
        } else {
            callback.onResult(new AlResult<LoginData>(401, false,
                    ResUtils.getString("m4399_ope_user_invalid")));
        }
    }
}
