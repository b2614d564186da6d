/*
 * Shows three dialogs through UpgradeFlow.showUpgradeDialog. The first is for a model from the
 * stub server's check, the second for a result that sets is_compel, and the third for a config
 * that marks the upgrade game-box only. The first dialog is driven through its download by tapping
 * its positive button twice. The compulsory dialog must survive back. The web dialog must start
 * OperateActivity when tapped.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Dialogs;

/**
 * The upgrade dialogs: in-app with its download, compulsory, and the web page of a game-box-only
 * upgrade.
 */
public class UpgradeDialogTest extends UpgradeTestBase {
    @Test
    public void theDialogsOfEachUpgradeType() throws Exception {
        UpgradeModel model = check();
        // showUpgradeDialog gets null as its second argument in all three cases.
        UpgradeFlow.showUpgradeDialog(model, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog && dialog.isShowing());
        // After this first tap, awaitShown waits until a showing dialog's positive button reads
        // 下载更新. A second tap on the same dialog is then made.
        Dialogs.tap(dialog, "m4399_id_tv_positive");
        Dialogs.awaitShown("m4399_id_tv_positive", "下载更新");
        Dialogs.tap(dialog, "m4399_id_tv_positive");
        // If the second tap opened another dialog, it is confirmed; if not, the download runs on
        // without one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != dialog) {
            // On a mobile network the player confirms the traffic first.
            Dialogs.tap(confirm, "m4399_id_tv_positive");
        }
        // The state text may be null before the download reports; String.valueOf turns that into
        // "null" so contains can be called.
        await(() -> String.valueOf(Dialogs.text(dialog, "m4399_ope_upd_tv_state")).contains("已下载"));

        // The compulsory model reuses the checked apk URL, and only the inner result object is
        // handed to parse.
        JSONObject compulsory = new JSONObject().put("code", 200).put("result", new JSONObject()
                .put("version", "2.0.0").put("versioncode", 2).put("is_compel", "1").put("downurl", model.apkUrl()));
        UpgradeModel compel = new UpgradeModel();
        compel.parse(compulsory.getJSONObject("result"));
        UpgradeFlow.showUpgradeDialog(compel, null);
        Dialog forced = ShadowDialog.getLatestDialog();
        // Back is pressed on the dialog itself, and the compulsory dialog must stay showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
    
        UpgradeModel web = new UpgradeModel();
        web.parse(new JSONObject().put("version", "2.0.0").put("versioncode", 2)
                .put("config", new JSONObject().put("game_box_only", 1).put("alt_url", "https://www.sdkvendor.example/game/140001")));
        UpgradeFlow.showUpgradeDialog(web, null);
        Dialog webDialog = ShadowDialog.getLatestDialog();
        // Compared by simple name with the package stripped, keeping the $ of the nested class.
        assertEquals("UpgradeDialogs$WebUpdateDialog", webDialog.getClass().getName().replaceAll(".*\\.", ""));
        Dialogs.tap(webDialog, "m4399_id_tv_positive");
        // The tap opens the SDK's own OperateActivity.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cn.m4399.operate.component.OperateActivity", page.getComponent().getClassName());
    }
}
