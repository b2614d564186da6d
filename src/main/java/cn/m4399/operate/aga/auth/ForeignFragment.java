package cn.m4399.operate.aga.auth;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The page of a manual real-name check (for players whose id card is not a mainland one), from
 * the login tip.
 */
public class ForeignFragment extends HtmlFullScreenFragment {
}
