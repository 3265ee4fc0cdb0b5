package com.brilevan.heshe.Features.Wallet;

/**
 * One recharge plan: the hearts it gives and its price in rupees.
 */
public class RechargePlanModel {
    private final int coins;
    private final int amount;

    public RechargePlanModel(int coins, int amount) {
        this.coins = coins;
        this.amount = amount;
    }

    public int getCoins() {
        return coins;
    }

    public int getAmount() {
        return amount;
    }
}
