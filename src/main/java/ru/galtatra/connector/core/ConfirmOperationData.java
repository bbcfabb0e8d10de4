/*
 * Holds a serializable record of a terminal id, slip number and response status, with static
 * helpers over a caller-owned LinkedList of such records that treat the head as oldest and the
 * tail as newest. Adding, deleting and merging match records through equals on all three fields.
 * Persistence uses Java serialization in two forms: a single record in cod.dat inside a static
 * folder that setFilePath can change, and a whole list in a file the caller names, where a
 * zero-length file stands for an empty list.
 */
package ru.galtatra.connector.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class ConfirmOperationData implements Serializable {

    private static Log logger = Log.getInstance();

    /**
     * Static and shared by all callers. setFilePath may set it to null; load and save restore the
     * current folder before use, but deleteConfirmOperation does not, and with a null folder it
     * does nothing.
     */
    private static File dataFolder = new File(Utils.getCurrentFolder());

    public static final String FILE_NAME = "cod.dat";

    public String terminalID;
    public String slipNumber;
    public String termResponseStatus;

    /**
     * Blank ids are replaced so these two fields are never null: a null or empty terminal becomes
     * the text "null" and a blank slip becomes "0". The status is kept as given and may be null.
     */
    public ConfirmOperationData(String terminalID, String slipNumber, String termResponseStatus) {
        if (Utils.isNullOrEmpty(terminalID)) {
            this.terminalID = "null";
        } else {
            this.terminalID = terminalID;
        }
        if (Utils.isNullOrEmpty(slipNumber)) {
            this.slipNumber = "0";
        } else {
            this.slipNumber = slipNumber;
        }
        this.termResponseStatus = termResponseStatus;
    }

    /**
     * Returns the tail entry; on an empty list LinkedList.getLast throws NoSuchElementException,
     * and a null list gives null.
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> confirms) {
        if (confirms != null) {

            return confirms.getLast();
        }
        return null;
    }

    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> confirms, String terminalID) {
        if (confirms != null) {

            // Walks from newest to oldest so the latest record for a terminal wins: with entries
            // for A, then B, then A again, asking for A returns the third.
            Iterator<ConfirmOperationData> it = confirms.descendingIterator();
            while (it.hasNext()) {
                ConfirmOperationData confirm = it.next();
                if (confirm.terminalID != null) {
                    if (confirm.terminalID.equals(terminalID)) {
                        return confirm;
                    }
                }
            }
            // With no match, a null or empty terminal id falls back to the newest entry, while any
            // other unmatched id gives null, as does an empty list. Records built from an empty id
            // hold "null", so a lookup with "" never matches them by id and only reaches them
            // through this fallback.
            if (!confirms.isEmpty() && (terminalID == null || terminalID.isEmpty())) {
                return confirms.getLast();
            }
        }
        return null;
    }

    public static boolean addLast(LinkedList<ConfirmOperationData> confirms, ConfirmOperationData item) {

        if (confirms != null) {
            boolean found = false;
            Iterator<ConfirmOperationData> it = confirms.descendingIterator();

            // The scan does not stop at the first match and covers the whole list. A duplicate
            // under equals is refused with false; otherwise offer appends the item at the tail and
            // the method returns true.
            while (it.hasNext()) {
                ConfirmOperationData confirm = it.next();
                if (confirm.equals(item)) {
                    found = true;
                }
            }
            if (found) {
                return false;
            } else {
                confirms.offer(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Although it walks backwards, every entry equal to the item is removed, not only the newest,
     * and any null elements met on the way are removed too.
     */
    public static void deleteLast(LinkedList<ConfirmOperationData> confirms, ConfirmOperationData item) {

        if (confirms != null && !confirms.isEmpty() && item != null) {

            Iterator<ConfirmOperationData> it = confirms.descendingIterator();
            while (it.hasNext()) {
                ConfirmOperationData confirm = it.next();
                if (confirm != null) {
                    if (confirm.equals(item)) {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }
    }

    public static void setFilePath(File filePath) {

        dataFolder = filePath;
        logger.e("Confirm Data setFilePath = " + dataFolder);
    }

    private static void setDefaultFilePath() {
        if (dataFolder == null) {
            dataFolder = new File(Utils.getCurrentFolder());
        }
    }

    /**
     * Requires a non-null folder; every caller checks dataFolder first.
     */
    private static File getDataFile() {

        return new File(dataFolder.getPath() + File.separator + FILE_NAME);
    }

    /**
     * Gives null when the file is missing, cannot be read or deserialized, or holds an object of
     * another type.
     */
    public static ConfirmOperationData loadConfirmOperation() {

        setDefaultFilePath();
        ConfirmOperationData dataObject = null;

        if (dataFolder != null) {
            File file = getDataFile();

            if (file.exists()) {

                try (ObjectInputStream iStream = new ObjectInputStream(new FileInputStream(file))) {
                    Object stored = iStream.readObject();
                    if (stored instanceof ConfirmOperationData) {
                        dataObject = (ConfirmOperationData) stored;
                    }
                    logger.e("cod is " + dataObject);

                } catch (IOException | ClassNotFoundException e) {
                    logger.e(e.getMessage(), e);
                }
            }
        }
        return dataObject;
    }

    public static void deleteConfirmOperation() {
        if (dataFolder != null) {
            File file = getDataFile();

            if (file.exists()) {

                // The result of delete is not checked, so a file that cannot be removed stays
                // without any log entry.
                file.delete();
            }
        }
    }

    /**
     * Replaces the file's contents with one serialized record; a null record writes nothing. An
     * exception from closing the stream is caught and logged by the outer handler.
     */
    public static void saveConfirmOperation(ConfirmOperationData dataObject) {

        setDefaultFilePath();
        if (dataFolder != null) {
            if (dataObject != null) {

                File file = getDataFile();

                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    ObjectOutputStream oStream = null;
                    try {

                        oStream = new ObjectOutputStream(new FileOutputStream(file, false));
                        oStream.writeObject(dataObject);

                    } catch (IOException e) {
                        logger.e(e.getMessage(), e);
                    } finally {
                        if (oStream != null) {
                            oStream.close();
                        }
                    }
                } catch (IOException e) {
                    logger.e(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Merges stored records into the caller's list in stored order, appending only those not
     * already contained under equals, so loading the same file twice adds nothing new.
     */
    public static void loadConfirms(File file, LinkedList<ConfirmOperationData> confirms) {

        logger.v("loadConfirms");

        try {
            if (!file.exists()) {
                logger.v("loadDataFromFile file don`t exists");
                return;
            } else {
                logger.v("load data from file, file exists");
            }

            try (FileInputStream iStream = new FileInputStream(file)) {
                // A zero-length file, as written for an empty list, yields no stream at all;
                // try-with-resources accepts the null resource and skips closing it.
                try (ObjectInputStream oStream = iStream.available() > 0 ? new ObjectInputStream(iStream) : null) {
                    if (oStream == null) {
                        logger.v("file is empty");
                    } else {
                        // Only the raw LinkedList type is checked here, and elements are cast as
                        // the loop reads them. A ClassCastException or ClassNotFoundException
                        // passes the inner handlers and is logged by the outermost catch, as is
                        // the NullPointerException from a null file.
                        LinkedList<ConfirmOperationData> stored = (LinkedList<ConfirmOperationData>) oStream.readObject();
                        for (ConfirmOperationData confirm : stored) {
                            if (!confirms.contains(confirm)) confirms.offer(confirm);
                            logger.v("TID = " + confirm.terminalID + " num = " + confirm.slipNumber + " status = " + confirm.termResponseStatus);
                        }
                    }

                } catch (IOException e) {
                    logger.e(e.getMessage(), e);
                }

            } catch (IOException | NullPointerException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.v("FileNotFoundException " + e.getMessage());
        }
    }

    /**
     * An empty list empties the file, which loadConfirms then reads as no entries.
     */
    public static void saveConfirms(File file, LinkedList<ConfirmOperationData> confirms) {

        logger.v("saveConfirms");

        try {
            if (!file.exists()) {
                logger.v("create file");
                file.createNewFile();
            }
            if (confirms.isEmpty()) {
                // Opening without append truncates the file to zero length instead of serializing
                // an empty list, which is the form loadConfirms detects through available.
                new FileOutputStream(file, false).close();
                return;
            }
            // Logs each entry newest first; the list itself is written in its own order.
            Iterator<ConfirmOperationData> it = confirms.descendingIterator();

            while (it.hasNext()) {
                ConfirmOperationData confirm = it.next();
                logger.v("TID = " + confirm.terminalID + " num = " + confirm.slipNumber + " status = " + confirm.termResponseStatus);
            }
            // The whole list is serialized as one object, overwriting earlier contents; a null
            // list fails at isEmpty above, and the outer catch logs it.
            try (ObjectOutputStream oStream = new ObjectOutputStream(new FileOutputStream(file, false))) {
                oStream.writeObject(confirms);
                logger.v("save to file");
            } catch (IOException | NullPointerException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (IOException | NullPointerException e) {
            logger.e(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {

        return "Terminal: " + terminalID + " Response: " + termResponseStatus + " Slip: " + slipNumber;
    }

    /**
     * Fields are compared null-safely and the classes must match exactly, so a subclass instance
     * is never equal. This defines duplicates for addLast, deleteLast and the contains check in
     * loadConfirms.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ConfirmOperationData that = (ConfirmOperationData) o;

        if (terminalID != null ? !terminalID.equals(that.terminalID) : that.terminalID != null)
            return false;
        if (slipNumber != null ? !slipNumber.equals(that.slipNumber) : that.slipNumber != null)
            return false;
        return !(termResponseStatus != null ? !termResponseStatus.equals(that.termResponseStatus) : that.termResponseStatus != null);
    }
}
