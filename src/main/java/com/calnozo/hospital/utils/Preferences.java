/*
 * Keeps boolean settings in a Hashtable and stores them as a single record in the "preferences"
 * RecordStore. The constructor loads that record once. After that, getBoolean and putBoolean work
 * only on the table in memory, and nothing reaches storage until commit rewrites the whole record.
 * The record holds an int count followed by that many pairs of a UTF key and a boolean. Storage
 * and read failures are swallowed.
 */
package com.calnozo.hospital.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Boolean settings kept in one record of a RecordStore. They are read at construction; putBoolean
 * changes them in memory and commit writes them all back.
 */
public class Preferences
{
    private static final String STORE = "preferences";

    private Hashtable values = new Hashtable();

    public Preferences()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0)
            {
                // Record ids in a RecordStore start at 1, and commit only ever writes that first
                // record.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // The leading int is the pair count, so 2 means two key and value reads. If a
                // short record throws partway through, the pairs read before the failure stay in
                // values.
                for (int n = in.readInt(); n > 0; n--)
                    values.put(in.readUTF(), in.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    public boolean getBoolean(String key, boolean def)
    {
        Boolean value = (Boolean) values.get(key);
        return value == null ? def : value.booleanValue();
    }

    public void putBoolean(String key, boolean value)
    {
        values.put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void commit()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                // Each key comes from the table itself, so the false default here never applies.
                out.writeBoolean(getBoolean(key, false));
            }
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // Record 1 is overwritten once it exists, so repeated commits replace the saved
            // settings instead of adding records.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }
}
