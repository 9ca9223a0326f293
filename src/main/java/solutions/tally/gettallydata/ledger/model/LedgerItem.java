/*
 * Mutable holder for one ledger entry, keeping the name and both balances as display-ready strings
 * plus a numeric id and type.
 */
package solutions.tally.gettallydata.ledger.model;

public final class LedgerItem {
    /**
     * id and type default to 0 until set; the adapter reads neither.
     */
    private int id;
    private int type;
    /**
     * Strings start empty rather than null, so an item bound before its setters run shows only the
     * adapter's labels; the setters do accept null.
     */
    private String name = "";
    private String openingBal = "";
    private String closingBal = "";

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final void setOpeningBal(String openingBal) {
        this.openingBal = openingBal;
    }

    public final String getOpeningBal() {
        return this.openingBal;
    }

    public final void setClosingBal(String closingBal) {
        this.closingBal = closingBal;
    }

    public final String getClosingBal() {
        return this.closingBal;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
