/*
 * Shows the player's recent recharge orders as a list of text lines. When the view is set up, it
 * titles the page and posts ac=history with the current user's uid and state to the pay API. The
 * Orders parser turns each returned order into one formatted line. The callback hands those lines
 * to an ItemAdapter, which binds each one through LineHolder. A failed request leaves an empty
 * list, which makes the empty-state view visible.
 */
package cn.m4399.operate.recharge.order.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.TitleBar;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's recent orders and their state (ac=history).
 */
public class HistoryFragment extends AbsFragment {

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_pay_history_fragment");
    }

    @Override
    protected void initView() {
        new TitleBar(getView())
                .setTitle(ResUtils.getString("m4399_ope_pay_history_title"))
                .setBackAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
        // The user is read once here, so the request carries the uid and state that are current
        // when the page opens.
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "history")
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .execute(Orders.class, new ResultCallback<Orders>() {
                    @Override
                    public void onResult(AlResult<Orders> result) {
                        // The answer can arrive after the fragment's view is gone; without this
                        // check, findView would run against a view that no longer exists.
                        if (getView() == null) {
                            return;
                        }
                        // On failure an empty list stands in for the data, so the list is cleared
                        // and the empty view shows instead of stale rows.
                        List<String> lines = result.success() ? result.data().lines : new ArrayList<String>();
                        ListView list = (ListView) findView(ResUtils.id("m4399_ope_pay_history_list"));
                        list.setAdapter(new ItemAdapter<>(list, lines, LineHolder.class,
                                ResUtils.layoutId("m4399_ope_pay_history_item")));
                        // The empty view is visible exactly when there are no lines, whether the
                        // server returned none or the request failed.
                        setViewVisible(ResUtils.id("m4399_ope_pay_history_empty"), lines.isEmpty());
                    }
                });
    }

    private static class Orders implements ResponseParser {
        final List<String> lines = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success is decided only by the body's code field being 200; the code argument is not
            // consulted.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray orders = json.optJSONArray("orders");
            // A missing orders array leaves lines empty; the null check sits in the loop
            // condition, so no separate branch is needed.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                // Each line is the history_line format filled with time, money, state and order
                // id, in that order; a missing field comes through as an empty string from
                // optString.
                lines.add(ResUtils.format(ResUtils.stringId("m4399_ope_pay_history_line"),
                        order.optString("time"), order.optString("money"), order.optString("state"),
                        order.optString("order")));
            }
        }
    }

    private static class LineHolder extends ItemViewBinder<String> {
        private TextView text;

        @Override
        protected void setup(View content) {
            // The text view is looked up once per item view, so bind only has to set the text.
            text = content.findViewById(ResUtils.id("m4399_ope_pay_history_item_text"));
        }

        @Override
        protected void bind(int position, String line) {
            text.setText(line);
        }
    }
}
