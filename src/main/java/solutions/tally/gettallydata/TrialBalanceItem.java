/*
 * Holds an account name with its closing and opening balances, has no setters, and can be stored
 * with Java serialization; the two-argument constructor leaves openingBalance at 0.0.
 */
package solutions.tally.gettallydata;

import java.io.Serializable;

public class TrialBalanceItem implements Serializable {
    private double closingBalance;
    private String name;
    private double openingBalance;

    public TrialBalanceItem(String name, double closingBalance) {
        this.name = name;
        this.closingBalance = closingBalance;
    }

    /**
     * Closing comes before opening, so callers must pass the two balances in that order.
     */
    public TrialBalanceItem(String name, double closingBalance, double openingBalance) {
        this.name = name;
        this.closingBalance = closingBalance;
        this.openingBalance = openingBalance;
    }

    public double getClosingBalance() {
        return this.closingBalance;
    }

    public double getOpeningBalance() {
        return this.openingBalance;
    }

    public String getName() {
        return this.name;
    }
}
