/*
 * Shows the queried popup through showPopup and marks the payment successful only when
 * verification returned 200, which later lets exit_popup report OK.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FvPopupData;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class FvPayResultCallback implements ResultCallback<FvPopupData> {
    final FvPayCallback outer;
    final int code;

    FvPayResultCallback(FvPayCallback outer, int code) {
        this.outer = outer;
        this.code = code;
    }

    @Override
    public void onResult(AlResult<FvPopupData> result) {
        outer.owner.showPopup(outer.activity, result.data(),
                outer.narrative, code == 200, outer.callback);
    }
}
