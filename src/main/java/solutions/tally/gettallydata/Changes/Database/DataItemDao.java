package solutions.tally.gettallydata.Changes.Database;

import solutions.tally.gettallydata.ledger.model.LedgerItem;

import java.util.List;

public interface DataItemDao {

    public void insertAll(List<LedgerItem> itemList);

    public void insert(LedgerItem dataItem);

    // First row of the given type, or null if there is none
    public LedgerItem findByType(int type);

    /**
     * All rows of the given type; an empty list, never null, when none match.
     */
    public List<LedgerItem> findAllByType(int type);

    public void deleteByType(int type);

}
