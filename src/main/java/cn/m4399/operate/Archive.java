/*
 * Holds one cloud save: its id, title and data.
 */
package cn.m4399.operate;

/**
 * A game's save kept in the cloud archive: its id there, its title and its data.
 */
public class Archive {
    public int id;
    public String title;
    public String data;
}
