package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.support.AlResult;

public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
