/*
 * Takes one CloudArchiveService through its refusals and then a round trip. Before init, and with
 * an empty key, both listing and init are refused. Init with the public key from
 * stubs/server/game.properties succeeds once and is refused the second time, and a user with empty
 * uid and token is still refused. After alice signs in, an empty Archive is refused, while a
 * titled one is uploaded, listed as the only archive and downloaded by its id with the same data.
 */
package cn.m4399.operate.cloud.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.Archive;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import testsupport.Sdk;

/**
 * The cloud archive: its guards (not inited, no key, inited twice, not logged in, an empty
 * archive), then upload, list and download for the signed-in player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudArchiveTest {
    /**
     * Passes only if the call throws IllegalStateException or IllegalArgumentException. Any other
     * exception escapes and fails the test, and a normal return fails it through fail's
     * AssertionError, which the catch does not take.
     */
    private static void expectRefused(Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (IllegalStateException | IllegalArgumentException expected) {
            // refused by its guard
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Adapts a Call to a Runnable for expectRefused. Runtime exceptions pass through unchanged, so
     * a guard's refusal still reaches the catch there. A checked exception becomes an
     * AssertionError, which fails the test instead of counting as a refusal.
     */
    private static Runnable unchecked(Call call) {
        return () -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void guardsThenUploadListAndDownload() throws Exception {
        Activity activity = Sdk.start();
        CloudArchiveService service = new CloudArchiveService();
        UserInfo nobody = new UserInfo("", "", 1);
        expectRefused(unchecked(() -> service.listArchives(nobody)));
        expectRefused(unchecked(() -> service.init("")));
        Properties game = new Properties();
        game.load(new InputStreamReader(new FileInputStream("stubs/server/game.properties"), StandardCharsets.UTF_8));
        service.init(game.getProperty("sign.public_key"));
        expectRefused(unchecked(() -> service.init(game.getProperty("sign.public_key"))));
        expectRefused(unchecked(() -> service.listArchives(nobody)));

        List<AlResult<UserModel>> results = new ArrayList<>();
        AccountLauncher.startLogin(activity, 10, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:alice\"}");
        await(() -> !results.isEmpty());
        UserModel alice = ActivityTracker.getInstance().getUser();
        UserInfo player = new UserInfo(alice.uid, alice.accessToken, 1);
        // This is refused even for a signed-in player, so the guard here is about the empty
        // Archive, not about the user.
        expectRefused(unchecked(() -> service.uploadArchive(player, new Archive())));

        Archive save = new Archive();
        save.title = "第一关";
        save.data = "{\"level\":1}";
        service.uploadArchive(player, save);
        List<Archive> archives = service.listArchives(player);
        assertEquals(1, archives.size());
        assertEquals("第一关", archives.get(0).title);
        assertEquals("{\"level\":1}", service.downloadArchive(player, archives.get(0).id).data);
        assertTrue(service.isInited());
    }
}
