/*
 * A value object for a recharge request. Money and mark are fixed at construction; commodity,
 * excess support and passthrough are set afterwards through chained setters that return this.
 */
package cn.m4399.operate;

/**
 * A game's recharge order: the money (in yuan), the game's own order mark, and the optional
 * commodity name, excess support and passthrough data.
 */
public class Order {
    /**
     * The longest mark a game may give.
     */
    public static final int MARK_MAX_LENGTH = 32;
    /**
     * The characters a mark may hold.
     */
    public static final String MARK_CHARSETS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    private final int money;
    /**
     * Order does not check the mark against MARK_MAX_LENGTH or MARK_CHARSETS; it stores what it is
     * given.
     */
    private final String mark;
    /**
     * Null until commodity(String) is called; hasCommodity tests it through TextChecks.isEmpty.
     */
    private String commodity;
    private boolean supportExcess;
    private String passthrough;

    public Order(int money, String mark) {
        this.money = money;
        // A null mark is stored as an empty string, so mark() never returns null.
        this.mark = mark == null ? "" : mark;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public boolean hasCommodity() {
        return !TextChecks.isEmpty(commodity);
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    public String passthrough() {
        return passthrough;
    }

    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', supportExcess=" + supportExcess + ", passthrough='" + passthrough + "'}";
    }
}
