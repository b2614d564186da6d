/*
 * Shows a single-choice list of a none entry followed by the manager's available coupons, with the
 * order's current code checked. Confirm hands the code of the checked row to the callback; cancel
 * only runs the cancel listener. manualMode and the original code decide whether the auto-selected
 * hint is shown.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lets the player choose the order's coupon among the usable ones, or none. Confirm gives the
 * chosen code ("" for none); cancel leaves the order as it was.
 */
public class CouponSelectorDialog extends ActionDialog {
    /**
     * Null is stored as "", so the none entry matches when the order has no coupon.
     */
    private final String originalCode;
    private final boolean manualMode;
    private final List<Coupon> items = new ArrayList<>();
    private ListView listView;

    public CouponSelectorDialog(Activity activity, String originalCode, boolean manualMode,
                                final ResultCallback<String> callback,
                                DialogInterface.OnCancelListener cancelCallback) {
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_pay_coupon_selector_dialog"))
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .setTitle(ResUtils.stringId("m4399_ope_pay_coupon_selector_title")));
        this.originalCode = originalCode == null ? "" : originalCode;
        this.manualMode = manualMode;
        setOnCancelListener(cancelCallback);

        builder.setNegativeButton(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        }).setPositiveButton(ResUtils.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedItemPosition gives -1 when nothing is checked; then, or for any
                // out-of-range row, the original code is returned, so confirming without a choice
                // keeps the order unchanged.
                int checked = listView.getCheckedItemPosition();
                String code = checked >= 0 && checked < items.size() ? items.get(checked).code : originalCode;
                // dismiss rather than cancel, so the cancel listener does not run on confirm.
                dismiss();
                callback.onResult(new AlResult<>(AlResult.OK, code));
            }
        });
    }

    @Override
    protected void initView() {
        // An empty JSON gives a coupon whose code is "", the none entry; it is always row 0, so
        // the coupons start at row 1.
        Coupon none = new Coupon(new JSONObject());
        none.name = ResUtils.getString("m4399_ope_pay_coupon_selector_none");
        items.add(none);
        items.addAll(RechargeManager.getInstance().getAvailableCoupons());

        // Without a choice of the player's own, the coupon shown was chosen for the player.
        TextView hint = findViewById(ResUtils.id("m4399_ope_pay_coupon_selector_hint"));
        // Example: automatic mode with code "c1" shows the hint; manual mode, or no code, hides
        // it.
        hint.setVisibility(!manualMode && originalCode.length() > 0 ? View.VISIBLE : View.GONE);
        hint.setText(ResUtils.stringId("m4399_ope_coupon_auto_selected"));

        listView = findViewById(ResUtils.id("m4399_ope_pay_coupon_selector_list"));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final ItemAdapter<Coupon> adapter = new ItemAdapter<>(listView, items, ItemHolder.class,
                ResUtils.layoutId("m4399_ope_pay_coupon_selector_item"));
        listView.setAdapter(adapter);
        // Every row with a matching code is checked, and in single choice mode the last match
        // stays checked. A code not in the list checks nothing, and confirm then keeps that code.
        for (int i = 0; i < items.size(); i++) {
            if (originalCode.equals(items.get(i).code)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkItem(position);
            }
        });
    }

    private static class ItemHolder extends ItemViewBinder<Coupon> {
        private TextView amountView;
        private TextView nameView;
        private TextView conditionView;

        @Override
        protected void setup(View content) {
            amountView = content.findViewById(ResUtils.id("m4399_ope_pay_coupon_item_amount"));
            nameView = content.findViewById(ResUtils.id("m4399_ope_pay_coupon_item_name"));
            conditionView = content.findViewById(ResUtils.id("m4399_ope_pay_coupon_item_condition"));
        }

        @Override
        protected void bind(int position, Coupon coupon) {
            // The none entry is told apart by its empty code: it hides amount and condition and
            // shows only its name.
            boolean none = coupon.code.length() == 0;
            amountView.setVisibility(none ? View.GONE : View.VISIBLE);
            amountView.setText(String.valueOf(coupon.amount));
            nameView.setText(coupon.name);
            conditionView.setVisibility(none ? View.GONE : View.VISIBLE);
            // A minRecharge of 0 shows the no-threshold text; otherwise the value goes into the
            // condition format, so a coupon needing 30 shows 30.
            conditionView.setText(coupon.minRecharge == 0
                    ? ResUtils.getString("m4399_ope_pay_retain_coupon_no_threshold")
                    : ResUtils.format(ResUtils.stringId("m4399_ope_message_pay_success_condition"),
                    coupon.minRecharge));
        }
    }
}
