/*
 * Shows a dialog listing the accounts tied to one phone during quick login and lets the user pick
 * one. A tip line shows the account count. Each row, bound by AccountItemHolder, shows a round
 * avatar, the nickname and, on the first row only, a latest label. Tapping a row's login view
 * registers that account and dismisses the dialog. The close icon cancels the dialog instead,
 * which fires any cancel listener the caller set.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AuthAccount;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.ImageFetcher;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickLoginDialog extends AlertDialog {

    private final String title;
    private final List<AuthAccount> accounts;

    public QuickLoginDialog(Context context, String phone, List<AuthAccount> accounts) {
        super(context, ResUtils.style("m4399.Theme.Dialog.Base"));

        this.title = phone;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(ResUtils.layoutId("m4399_ope_quick_auth"));

        final TextView titleText = (TextView) this.findViewById(ResUtils.id("m4399_ope_id_tv_title"));
        // The title shows the phone number passed in.
        titleText.setText(title);

        final TextView countText = (TextView) this.findViewById(ResUtils.id("m4399_ope_id_tv_content"));
        // The account count is the single format argument; for example, three accounts put 3 into
        // the tip.
        String tip = ResUtils.format(ResUtils.getString("m4399_ope_account_quick_auth_choice_tip"),
                new Object[]{accounts.size()});
        countText.setText(tip);

        ListView listView = (ListView) this.findViewById(ResUtils.id("m4399_ope_id_lv"));
        LinearLayout footer = new LinearLayout(getContext());
        // The footer's 20dp bottom padding is converted to pixels with the screen density, leaving
        // space under the last row. At density 2.0 this is 40 px.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getContext().getResources().getDisplayMetrics()));
        listView.addFooterView(footer);
        listView.setAdapter(new ItemAdapter<AuthAccount>(listView, accounts,
                AccountItemHolder.class,
                ResUtils.layoutId("m4399_ope_quick_auth_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The parent adapter inflates or reuses the row and binds it. A fresh click
                // listener is set on every call, so a recycled view never keeps an older position.
                final View itemView = super.getView(position, convertView, parent);

                // Add event listener.
                final View login = itemView.findViewById(
                        ResUtils.id("m4399_ope_id_tv_login"));
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's captured position selects the account. dismiss(), unlike
                        // cancel(), does not fire the cancel listener, so a pick is not reported
                        // as a cancel.
                        QuickLoginDialog.this.accounts.get(position).register();

                        QuickLoginDialog.this.dismiss();
                    }
                });

                return itemView;
            }
        });

        View close = findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the OnCancelListener, which QuickLoginFlow uses to report a user
                // cancel.
                QuickLoginDialog.this.cancel();
            }
        });
    }

    private static class AccountItemHolder extends ItemViewBinder<AuthAccount> {
        private NetworkImageView avatarImage;
        private TextView nameText;
        private TextView historyText;

        @Override
        protected void setup(View layout) {
            avatarImage = (NetworkImageView) layout.findViewById(ResUtils.id("m4399_ope_id_img_avatar"));
            nameText = (TextView) layout.findViewById(ResUtils.id("m4399_ope_id_tv_title"));
            historyText = (TextView) layout.findViewById(ResUtils.id("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bind(int position, AuthAccount item) {
            // Avatar.
            ImageFetcher.create(ImageFetcher.CACHE_ALL)
                    .url(item.getAvatarUrl())
                    .addHeader("referer", "acme")
                    .defaultImage(ResUtils.drawableId("m4399_ope_avatar_default"))
                    .errorImage(ResUtils.drawableId("m4399_ope_avatar_default"))
                    .transformers(new ImageFetcher.DrawableTransformer[]{new ImageFetcher.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable drawable) {
                            final Bitmap avatarBitmap = drawable.getBitmap();
                            final RoundedBitmapDrawable dw =
                                    RoundedBitmapDrawableFactory.create(ResUtils.resources(),
                                            avatarBitmap);
                            // A radius equal to the full width is larger than half the side, so a
                            // square avatar draws as a circle. For example, a 96 px bitmap gets
                            // radius 96.
                            dw.setCornerRadius(avatarBitmap.getWidth());
                            dw.setAntiAlias(true);
                            dw.setDither(true);
                            return dw;
                        }
                    }})
                    .into(avatarImage);

            // User name.
            nameText.setText(item.getNick());

            // Only the first item shows the latest label.
            historyText.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
