package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The player's feedback page, from the login tip.
 */
public class UCFragment extends HtmlFullScreenFragment {
}
