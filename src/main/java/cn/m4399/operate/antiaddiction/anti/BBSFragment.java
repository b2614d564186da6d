package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The full-screen page an anti-addiction link leads to when the game box cannot open it.
 */
public class BBSFragment extends HtmlFullScreenFragment {
}
