/*
 * Callback receiving account and printer update codes drawn from the three constants.
 */
package com.veltevex.cloudprint;

public interface UserInfoUpdate {

    public static final int NOTHING = 0;
    public static final int ACCOUNTS = 1;
    public static final int PRINTERS = 2;

    public void updateAccountAndPrinter(int account, int printer);
}
