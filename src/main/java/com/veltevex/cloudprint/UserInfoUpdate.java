package com.veltevex.cloudprint;

public interface UserInfoUpdate {

    public static final int NOTHING = 0;
    public static final int ACCOUNTS = 1;
    /**
     * Evaluates to 2.
     */
    public static final int PRINTERS = NOTHING + 2;

    public void updateAccountAndPrinter(int account, int printer);
}
