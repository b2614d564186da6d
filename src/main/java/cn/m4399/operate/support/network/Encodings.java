/*
 * Holds the charset name used for request content types and response decoding.
 */
package cn.m4399.operate.support.network;

final class Encodings {
    final static String UTF8_CHARSET = "UTF-8";
}
