/*
 * Wraps MIDP record stores so the game can keep one saved value per named store. Only one store is
 * held open: openStore returns it when the name matches, otherwise closes it and opens or creates
 * the requested one. hasRecords, readAll and saveRecord each open by name first. saveRecord
 * overwrites record 1, or adds it when the store is empty, so saving never grows a store past one
 * record.
 */
package iec.aliennation;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {

  private RecordStore store;

  SaveStore() { }

  private RecordStore openStore(String strStoreName)
  {
    // The comparison ignores case, so another spelling of the open store's name returns the
    // current handle.
    if (strStoreName.equalsIgnoreCase(storeName)) return store;
    // The previous store is closed first, so a failed open leaves nothing open and returns null.
    close();
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(strStoreName, true);
      storeName = strStoreName;
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return rs;
  }

  public final void close() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }
    // Both fields are reset even if closing throws, so the next openStore always reopens.
    store = null;
    storeName = "";
  }

  public final boolean hasRecords(String strStoreName)
  {
    store = openStore(strStoreName);
    try {
      if (store.getNumRecords() <= 0)
      {
        return false;
      }
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private String storeName = "";

  public final String[] readAll(String strStoreName)
  {
    store = openStore(strStoreName);
    String[] strRecords = null;
    if (store != null)
    {
      try
      {
        int numRecords = store.getNumRecords();
        System.out.println("rs的大小是:" + numRecords);
        strRecords = new String[numRecords];
        for (int i = 0; i < numRecords; ++i)
        {
          // Record IDs start at 1, so slot i is read from record i+1; this expects IDs 1 to n with
          // none deleted.
          byte[] record = store.getRecord(i + 1);
          // Decodes with the platform default encoding, the same one getBytes uses in saveRecord.
          strRecords[i] = new String(record);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Null if the store could not be opened; if a read fails midway, the later slots stay null.
    return strRecords;
  }

  public final void saveRecord(String strStoreName, String strValue, int limit)
  {
    store = openStore(strStoreName);
    byte[] record = strValue.getBytes();
    try
    {
      if (store != null)
      {
        if (store.getNumRecords() >= 1)
        {
          store.setRecord(1, record, 0, record.length);
        } else
        {
          store.addRecord(record, 0, record.length);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
