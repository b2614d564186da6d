/*
 * A test on one value, giving true or false.
 */
package cn.m4399.operate.support;

public interface Predicate<T> {
    boolean test(T t);
}
