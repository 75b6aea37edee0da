/*
 * Bean for one price option holding id, months, amount and discount, all ints with no derived
 * values; nothing here relates amount to discount or months.
 */
package com.velviria.jusgo.model;

public class Price {

    private int id;
    private int months;
    private int amount;
    private int discount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
