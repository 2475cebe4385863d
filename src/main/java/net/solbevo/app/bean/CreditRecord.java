/*
 * Plain holder for one credit-points entry: a date-time string, a signed point amount, an integer
 * transaction type and a text category. Each field is read and written through a getter and setter
 * with no checks or conversion.
 */
package net.solbevo.app.bean;

/**
 * 积分记录  bean
 *
 */
public class CreditRecord {
    private String data;//积分收入或支出时间与日期
    private int credit;//积分值（可能是正，或负）
    /**
     * Stored as given; no values are defined or checked here.
     */
    private int transactionType;//交易类型
    private String creditType;//积分交易类型（比如投票）

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public String getCreditType() {
        return creditType;
    }

    public void setCreditType(String creditType) {
        this.creditType = creditType;
    }
}
