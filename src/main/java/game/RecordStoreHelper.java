/*
 * Wraps one named MIDP record store. Each public method passes an op code to execute, which opens
 * the store on demand (creating it if missing) and keeps it open across calls until closeStore or
 * deleteStore. The constructor opens it straight away. Exceptions are swallowed, so a failure
 * shows only as a null record or an unchanged count.
 */
package game;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper
{
  private String storeName;
  private RecordStore store;
  private int recordCount;
  
  public RecordStoreHelper(String name)
  {
    this.storeName = name;
    
    execute(0, null, 0, 0, 99);
  }
  
  public final int getRecordCount()
  {
    execute(0, null, 0, 0, 0);
    return this.recordCount;
  }
  
  public final void addRecord(byte[] data, int offset, int length) {
    execute(0, data, offset, length, 1);
  }
  
  public final void setRecord(int recordId, byte[] data, int offset, int length) {
    execute(recordId, data, offset, length, 4);
  }
  
  public final byte[] getRecord(int recordId) {
    return execute(recordId, null, 0, 0, 3);
  }
  
  public final void closeStore() {
    execute(0, null, 0, 0, 6);
  }
  
  public final void deleteStore() {
    execute(0, null, 0, 0, 7);
  }
  
  private byte[] execute(int recordId, byte[] data, int offset, int length, int op)
  {
    try
    {
      // The store is closed before op 7 deletes it, because MIDP will not delete a store that is
      // still open; nulling the field lets the next call reopen it.
      if ((op == 7) || (op == 6)) {
        if (this.store != null) {
          this.store.closeRecordStore();
          this.store = null;
        }
        
        if (op == 7) {
          RecordStore.deleteRecordStore(this.storeName);
        }
        return null;
      }
      
      if (this.store == null) {
        this.store = RecordStore.openRecordStore(this.storeName, true);
      }
      
      switch (op) {
      case 99: 
        break;
      case 0: 
        this.recordCount = this.store.getNumRecords();
        break;
      case 1: 
        this.store.addRecord(data, offset, length);
        break;
      case 2: 
        this.store.deleteRecord(recordId);
        break;
      case 3: 
        return this.store.getRecord(recordId);
      case 4: 
        this.store.setRecord(recordId, data, offset, length);
      }
    }
    catch (Exception e)
    {
    }
    // Only a successful getRecord returns data; every other op, and any op that throws, yields
    // null.
    return null;
  }
}
