package cn.m4399.operate;

/**
 * The popup a visitor (a player without real name) sees: a title, a message and two buttons,
 * read as an AgaPopupData (it has no rules link).
 */
public class VisitorData extends AgaPopupData {
}
