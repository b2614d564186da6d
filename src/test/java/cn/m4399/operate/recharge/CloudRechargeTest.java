/*
 * Walks rechargeByCloud through its argument checks and then a full forward; each callback is
 * written as "ok code" and taken back through awaitResult. One arguments map is reused: first it
 * lacks money, then it lacks device, then it is complete. The complete call is made twice in a
 * row. The refused second call answers before the first, which answers only once the player named
 * by state and uid is signed in. The forward is checked as the last broadcast the application
 * sent.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.RechargeTestBase;

/**
 * A recharge from a cloud game (rechargeByCloud): its arguments are checked, the player of the
 * state and uid is signed in, and as the server says the game runs in the cloud the order is
 * forwarded to the game box, which the game hears as code 42. Missing arguments, and a second call
 * while one is under way, end with code 5.
 */
public class CloudRechargeTest extends RechargeTestBase {
    @Test
    public void aCloudPlayersRechargeGoesToTheGameBox() throws Exception {
        login("carol");
        // The state and uid of the player just signed in are the values the cloud call passes on
        // for the sign-in.
        UserModel carol = ActivityTracker.getInstance().getUser();
        Map<String, String> args = new HashMap<>();
        args.put("mark", "cloud-1");
        args.put("state", carol.state);
        args.put("uid", carol.uid);
        // The device info goes in as a JSON string.
        args.put("device", "{\"DEVICE_MODEL\":\"Pixel\",\"GAME_KEY\":\"YOUR_GAME_KEY\"}");
        RechargeManager.getInstance().rechargeByCloud(activity, args, (ok, code, message) -> results.add(ok + " " + code));
        // money is missing, so the argument check answers 5.
        assertEquals("false 5", awaitResult());

        args.put("money", "10");
        // money is now present but device is taken out, and the call still fails with 5; the
        // removed value is kept to put back.
        String device = args.remove("device");
        RechargeManager.getInstance().rechargeByCloud(activity, args, (ok, code, message) -> results.add(ok + " " + code));
        assertEquals("false 5", awaitResult());

        args.put("device", device);
        RechargeManager.getInstance().rechargeByCloud(activity, args, (ok, code, message) -> results.add(ok + " " + code));
        // A second call while the first signs the player in is refused at once.
        RechargeManager.getInstance().rechargeByCloud(activity, args, (ok, code, message) -> results.add(ok + " " + code));
        // The second call's refusal is read first because it comes back at once, while the first
        // call is still signing in.
        assertEquals("false 5", awaitResult());
        assertEquals("true 42", awaitResult());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The forward is the latest broadcast, carrying money, mark and uid from the arguments as
        // extras.
        Intent forward = sent.get(sent.size() - 1);
        assertEquals("PayForCloud.ACTION_CLOUD_PAY", forward.getAction());
        assertEquals("10", forward.getStringExtra("money"));
        assertEquals("cloud-1", forward.getStringExtra("mark"));
        assertEquals(carol.uid, forward.getStringExtra("uid"));
    }
}
