/*
 * An immutable holder for the player; ArchiveClient.request sends uid, token and level (level as
 * decimal text) with every call.
 */
package cn.m4399.operate.cloud.archive;

/**
 * The player whose saves a cloud archive call reads or writes: the game's uid and access token
 * for the player, and the player's level in the game.
 */
public class UserInfo {
    public final String uid;
    public final String token;
    public final int level;

    public UserInfo(String uid, String token, int level) {
        this.uid = uid;
        this.token = token;
        this.level = level;
    }
}
