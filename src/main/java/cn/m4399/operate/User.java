package cn.m4399.operate;

/**
 * The signed-in user as a game sees it; a new User is the empty one.
 */
public class User {
}
