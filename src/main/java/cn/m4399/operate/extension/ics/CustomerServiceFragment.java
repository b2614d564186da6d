package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The customer service site, as a full-screen page.
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment {
}
