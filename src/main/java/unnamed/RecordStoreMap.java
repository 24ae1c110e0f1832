package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreMap {
    private String recordStoreName;
    
    /*
     * Our Hashtable of name/value configuration settings.
     */
    private Hashtable hash;
    
    public RecordStoreMap(String recordStoreName) throws RecordStoreException {
        this.recordStoreName = recordStoreName;
        hash = new Hashtable();
        load();
    }
    
    /**
     * Accessor to retrieve a configuration item.
     *
     * @param name The configuration item name
     * @return The value associated with the given item
     */
    public final String get(String name) {
        return (String)hash.get(name);
    }
    
    /**
     * Accessor to set a configuration item. Note that this merely
     * populates the in-memory settings; call save() to write the
     * config values to the record store.
     *
     * @param name The configuration item name
     * @param value The value to associate with the name
     * @see #save()
     */
    public final void put(String name, String value) {
        if (value == null) {
            value = "";
        }
        hash.put(name, value);
    }
    
    /**
     * Load the configuration settings from the specified record store.
     *
     * @throws RecordStoreException Thrown if there is a problem loading
     *                              the settings from the record store.
     */
    private void load() throws RecordStoreException {
        RecordStore rs = null;
        RecordEnumeration re = null;
        
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] raw = re.nextRecord();
                
                String pref = new String(raw);
                int separatorIndex = pref.indexOf('|');
                String name = pref.substring(0, separatorIndex);
                String value = pref.substring(separatorIndex+1);
                
                put(name, value);
            }
        } finally {
            if (re != null) {
            	re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }
    
    /**
     * Store the configuration settings to the record store.
     *
     * @throws RecordStoreException Thrown if there is a problem
     *   saving the settings to the record store.
     */
    public final void save() throws RecordStoreException {
        RecordStore rs = null;
        RecordEnumeration re = null;
        
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            
            /*
             * We take a simple approach to saving the data; we simply
             * remove all records in the record store and create a new
             * set of records based on the hashtable contents. Not efficient.
             */
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                rs.deleteRecord(id);
            }
            
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String value = get(key);
                String pref = key + '|' + value;
                byte[] raw = pref.getBytes();
                rs.addRecord(raw, 0, raw.length);
            }
        } finally {
            if (re != null) {
            	re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }
}
