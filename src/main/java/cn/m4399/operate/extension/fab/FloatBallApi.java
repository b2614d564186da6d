/*
 * Declares the float ball's lifecycle (create, resume, destroy), popup display with an optional
 * dismiss listener, action listener, drag toggle and attachment query.
 */
package cn.m4399.operate.extension.fab;

interface FloatBallApi {

    void destroy();

    void show(Tips.PopConfig config);

    void showWithDismiss(Tips.PopConfig config, Tips.DismissListener dismissListener);

    void setActionListener(Tips.ActionListener listener);

    void create();

    void setDraggable(boolean draggable);

    void resume();

    boolean isAttached();
}
