/*
 * Single shared entry point that fetches the current notice and shows it. When its dialog is
 * dismissed, or when the fetch fails with code 10605, the chain moves on to the VIP notice. Any
 * other failure shows nothing.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.m4399.operate.SpecialShapedData;
import cn.m4399.operate.coupon.VipNotice;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;

public class NoticeLauncher {
    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private final static NoticeLauncher instance = new NoticeLauncher();

    private NoticeLauncher() {
    }

    public static NoticeLauncher getInstance() {
        return instance;
    }

    public void showNotice() {
        // Cleared before every fetch, whatever the result turns out to be.
        SpecialShapedData.clear();

        NoticeApi.fetchNotice(new ResultCallback<NoticeApi.NoticeInfo>() {
            @Override
            public void onResult(final AlResult<NoticeApi.NoticeInfo> r) {
                if (r.success()) {
                    final NoticeApi.NoticeInfo info = r.data();
                    NoticeDialog dialog = new NoticeDialog(info.title, info.content);
                    // On dismiss, a ticked checkbox sends closeNotice for this notice id, and the
                    // VIP notice follows whether or not it was ticked.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // 不再弹出
                            CheckBox checkBox = ((NoticeDialog) dialog).findViewById(ResUtils.id("m4399_ope_id_cb_select_not_tip"));
                            if (checkBox.isChecked()) {
                                NoticeApi.closeNotice(info.id);
                            }
                            new VipNotice().showNotice();
                        }
                    });
                    dialog.show();
                } else if (r.code() == 10605) {
                    new VipNotice().showNotice();
                }
            }
        });
    }
}
