/*
 * Tests list helpers of ConfirmOperationData and the state flags of Sessions. Adding an entry
 * equal to a listed one is refused, getLast picks the newest entry of a terminal (of any terminal
 * for an empty id), and saving an empty list overwrites an earlier save. A session moves from
 * using to wait to end, and an empty id is never recorded. Sessions is static state shared by the
 * JVM, so R1 stays registered after this test.
 */
package ru.galtatra.connector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedList;

import org.junit.Test;

/** The list rules of confirmed operations and the states of controlled sessions. */
public class ConfirmAndSessionRulesTest {

    @Test
    public void confirmListKeepsOneEntryPerValueAndFindsTheNewestOfATerminal() {
        LinkedList<ConfirmOperationData> confirms = new LinkedList<>();
        ConfirmOperationData first = new ConfirmOperationData("T1", "5", "1");
        ConfirmOperationData other = new ConfirmOperationData("T2", "6", "1");
        ConfirmOperationData newer = new ConfirmOperationData("T1", "7", "1");

        // addLast returns true when it appends and false for an entry equal to a listed one, here
        // a new object with the same three values.
        assertTrue(ConfirmOperationData.addLast(confirms, first));
        assertFalse(ConfirmOperationData.addLast(confirms, new ConfirmOperationData("T1", "5", "1")));
        ConfirmOperationData.addLast(confirms, other);
        ConfirmOperationData.addLast(confirms, newer);

        assertSame(newer, ConfirmOperationData.getLast(confirms, "T1"));
        // An empty terminal id matches every entry, so the newest of all entries is returned.
        assertSame(newer, ConfirmOperationData.getLast(confirms, ""));
        assertNull(ConfirmOperationData.getLast(confirms, "T9"));
        ConfirmOperationData.deleteLast(confirms, newer);
        // After the newest T1 entry is deleted, the older T1 entry is the last one again.
        assertSame(first, ConfirmOperationData.getLast(confirms, "T1"));
        // A null terminal id is stored as the string "null".
        assertEquals("null", new ConfirmOperationData(null, null, "1").terminalID);
    }

    @Test
    public void savingAnEmptyListLeavesNoEntryToLoad() throws Exception {
        File file = File.createTempFile("cod", ".dat");
        file.deleteOnExit();
        LinkedList<ConfirmOperationData> confirms = new LinkedList<>();
        ConfirmOperationData.addLast(confirms, new ConfirmOperationData("T1", "5", "1"));
        ConfirmOperationData.saveConfirms(file, confirms);

        // This second save must replace the file from the first one, or loading would find the T1
        // entry.
        ConfirmOperationData.saveConfirms(file, new LinkedList<>());
        LinkedList<ConfirmOperationData> loaded = new LinkedList<>();
        ConfirmOperationData.loadConfirms(file, loaded);

        assertTrue(loaded.isEmpty());
    }

    @Test
    public void sessionGoesFromStartToWaitToEndAndEmptyIdsAreIgnored() {
        Sessions.add("R1");
        assertTrue(Sessions.isUsing("R1") && !Sessions.isWait("R1") && !Sessions.isEnd("R1"));
        Sessions.setWait("R1");
        assertTrue(Sessions.isWait("R1"));
        Sessions.setEnd("R1");
        // A session that has ended is still reported by isUsing.
        assertTrue(Sessions.isEnd("R1") && Sessions.isUsing("R1"));

        Sessions.add("");
        assertFalse(Sessions.isUsing(""));
    }
}
