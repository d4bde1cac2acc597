/*
 * Mirrors one record store as a list of strings. open() reads record n into slot n - 1, get and
 * put work on the list only, and save() writes every slot back and then closes the store. So open
 * must come before get and save, and again before a second save.
 */
package app.net;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

// The saved settings: one record a slot, in one record store
public final class Store {
    private RecordStore records;
    private Vector slots = new Vector();

    public final void open() throws Exception {
        records = RecordStore.openRecordStore("max99", true);
        slots.removeAllElements();
        for (int i = 1; i <= records.getNumRecords(); i++) {
            byte[] data = records.getRecord(i);
            // getRecord gives null for a record with no data, which is kept as "".
            slots.addElement(data == null ? "" : new String(data));
        }
    }

    public final String get(int slot) {
        return slot < slots.size() ? (String) slots.elementAt(slot) : "";
    }

    public final void put(String value, int slot) {
        // Pads with empty slots, so put("x", 3) on an empty list gives "", "", "", "x".
        while (slots.size() <= slot) {
            slots.addElement("");
        }
        slots.setElementAt(value, slot);
    }

    public final void save() throws Exception {
        for (int i = 0; i < slots.size(); i++) {
            byte[] data = ((String) slots.elementAt(i)).getBytes();
            if (i < records.getNumRecords()) {
                records.setRecord(i + 1, data, 0, data.length);
            }
            else {
                records.addRecord(data, 0, data.length);
            }
        }
        records.closeRecordStore();
    }
}
