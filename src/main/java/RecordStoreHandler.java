/*
 * Wraps a single RMS record store that holds strings, kept in one shared field. openStore must
 * succeed before addRecord, readRecords or closeStore can work. Every store error is caught and
 * ignored.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHandler {


    /**
     * Stays null until openStore succeeds.
     */
    private RecordStore recordStore = null;

    public final void openStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
    }

    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void addRecord(String data) {
        // Uses the platform default encoding, matching the String decoding in readRecords.
        byte[] bytes = data.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    public final Vector readRecords() {
        byte[] recData = null;
        String str = null;
        Vector res = new Vector();
        try {
            // The starting buffer is reused for every record.
            recData = new byte[5];
            // Record IDs start at 1; the buffer grows to fit the largest record
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                // A 12-byte record replaces the 5-byte buffer with a 12-byte one. Smaller records
                // later reuse it, and len limits the decoded string.
                if (recordStore.getRecordSize(i) > recData.length) {
                    recData = new byte[recordStore.getRecordSize(i)];
                }
                int len = recordStore.getRecord(i, recData, 0);
                str = new String(recData, 0, len);
                res.addElement(str);
                System.out.println("Record " + i + " : " + str);
            }
        } catch (Exception e) {
        }
        // After an exception, holds only the records read before it.
        return res;

    }

    public static void deleteStore(String name) {
        // listRecordStores returns null when this MIDlet suite owns no stores.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
    }

}
