/*
 * Keeps a most-recent-first, comma-separated list of account names in the "history_accounts"
 * property file, capped at five entries.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PropertyFile;

class AccountHistory {
    private static final int MAX_HISTORY = 5;
    private static final String HISTORY_PREF_NAME = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    static String loadAccounts() {
        return PropertyFile
                .open(HISTORY_PREF_NAME)
                .getString(KEY_ACCOUNTS, "");
    }


    /**
     * Moves account to the front and keeps up to four other earlier entries, skipping copies of
     * it. For example, history "b,a,c,d,e" with "a" saved gives "a,b,c,d,e", and with "x" saved
     * gives "x,b,a,c,d", dropping "e".
     */
    static void saveAccount(String account) {
        PropertyFile pref = PropertyFile.open(HISTORY_PREF_NAME);
        String oldHistory = pref.getString(KEY_ACCOUNTS, "");
        if (null == oldHistory) {
            pref.putValue(KEY_ACCOUNTS, account);
        } else {
            String[] accounts = oldHistory.split(",");
            StringBuilder builder = new StringBuilder(account);
            int count = 0;
            for (String item : accounts) {
                if (!account.equals(item) && count < MAX_HISTORY - 1) {
                    builder.append(",");
                    builder.append(item);
                    count++;
                }
            }

            pref.putValue(KEY_ACCOUNTS, builder.toString()).commit();
        }
    }
}
