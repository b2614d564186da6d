package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AppContext;

/**
 * 列表项 View 的绑定抽象.
 */
public abstract class ItemViewBinder<M> {
    /**
     * 从 XML 加载 View.
     *
     * @param layoutId 资源 ID
     * @return 渲染出来的 View
     */
    public View inflate(int layoutId) {
        // The view is inflated first, so setup can look up the child views before the binder is
        // stored as its tag.
        View v = AppContext.inflate(layoutId);

        setup(v);

        // 通过添加 tag 的方式给 View 设置 ViewHolder.
        v.setTag(this);

        return v;
    }

    /**
     * 获取您要渲染的 View 中的所有子 View.
     *
     * @param content 整个 item 项对应的 View
     */
    protected abstract void setup(View content);

    /**
     * 进行数据绑定的操作.
     *
     * @param position 列表项位置
     * @param data     对应位置的数据对象
     */
    protected abstract void bind(int position, M data);
}
