/*
 * A read-only view of a user: four strings set once by a constructor and read through getters.
 */
package cn.m4399.operate;

/**
 * The signed-in user as a game sees it: who is playing, read with getters; a new User is the
 * empty one (nobody signed in).
 */
public class User {
    /**
     * The fields start as "", so a User made with the no-argument constructor returns empty
     * strings, never null.
     */
    private String uid = "";
    private String name = "";
    private String nick = "";
    private String state = "";

    public User() {
    }

    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }
}
