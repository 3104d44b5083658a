/*
 * Drives AgentConfig through Swing as its user would: each test opens a new window, presses its
 * buttons, answers its option panes and waits until the table matches the running plugs. Most
 * reads and changes of Swing state go through onEdt, invokeAndWait or invokeLater, on the event
 * thread. Controls are found by type and tree order with all, or by the end of their text with
 * button, so indexes such as get(1) follow the window's layout order.
 */
package agentconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ipconfig.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window as its user does, beside stand-in plugs on 127.0.0.2 and 127.0.0.3.
 */
public class AgentConfigTest {
    /**
     * Started once for the class, so an update a test sends to a plug stays in what that plug
     * reports to later tests.
     */
    static StandIn plugA, plugB;
    AgentConfig window;

    @BeforeClass
    public static void startPlugs() throws Exception {
        plugA = new StandIn("127.0.0.2", "00:00:00:00:00:A1", "00:00:00:00:00:A2", "127.0.1.2");
        plugB = new StandIn("127.0.0.3", "00:00:00:00:00:B1", "00:00:00:00:00:B2", "0.0.0.0");
    }

    @AfterClass
    public static void stopPlugs() throws Exception {
        plugA.stop();
        plugB.stop();
    }

    @Before
    public void openWindow() throws Exception {
        // Built and shown inside invokeAndWait, so the field is set before any test reads it.
        SwingUtilities.invokeAndWait(() -> {
            window = new AgentConfig();
            window.setVisible(true);
        });
    }

    @After
    public void closeWindow() throws Exception {
        window.timer.cancel();
        SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    public void windowListsEachPlugAndDropsSilentOnes() throws Exception {
        assertTrue(window.getTitle().endsWith(" " + AgentConfig.IVSERVER_TEXT));
        JTable table = all(window, JTable.class).get(0);
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            columns.add(table.getColumnName(i));
        }
        // Ten columns, with a DHCP heading for each of the two interfaces.
        assertEquals(Arrays.asList("MAC 1", "DHCP", "IP 1", "Netmask 1", "MAC 2", "DHCP", "IP 2",
            "Netmask 2", "Gateway", "DNS Server"), columns);
        // A third plug started mid-test must show up at a probe, and once it is stopped its row
        // must go, leaving only plugs A and B.
        StandIn plugC = new StandIn("127.0.0.4", "00:00:00:00:00:C1", "00:00:00:00:00:C2", "127.0.1.4");
        try {
            awaitPlugs(plugA, plugB, plugC);
            assertEquals(Arrays.asList("00:00:00:00:00:A1", false, "127.0.0.2", "255.0.0.0",
                "00:00:00:00:00:A2", false, "127.0.1.2", "255.255.255.0", "127.0.0.1", "127.0.0.1"),
                onEdt(() -> window.tableData.get(rowOf(plugA))));
        } finally {
            plugC.stop();
        }
        awaitPlugs(plugA, plugB);
    }

    @Test
    public void updateIpProbesOneAddressOrAClassCRange() throws Exception {
        awaitPlugs(plugA, plugB);
        // Mode 1 probes just the address given, so only plug B answers.
        updateIp(1, "127.0.0.3");
        awaitPlugs(plugB);
        updateIp(2, "127.0.0.200");
        awaitPlugs(plugA, plugB);
        updateIp(2, "no address");
        awaitPlugs();
    }

    @Test
    public void adjustIpParametersSendsTheDialogsValues() throws Exception {
        awaitPlugs(plugA, plugB);
        click(window, "Adjust IP Parameters");
        assertEquals("You need to select a device first", closePane(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(() ->
            all(window, JTable.class).get(0).setRowSelectionInterval(rowOf(plugB), rowOf(plugB)));
        click(window, "Adjust IP Parameters");
        // click posts the press with invokeLater, so the modal dialog can open while this thread
        // polls for it.
        await(() -> window.agentUpdate != null && window.agentUpdate.isShowing());
        AgentUpdate dialog = window.agentUpdate;
        // MAC 1, IP 1, Netmask 1, MAC 2, IP 2, Netmask 2, Gateway, DNS Server
        List<JTextField> fields = all(dialog, JTextField.class);
        assertEquals("127.0.0.3", onEdt(() -> fields.get(1).getText()));
        SwingUtilities.invokeAndWait(() -> fields.get(4).setText(""));
        click(dialog, "Update");
        // An empty IP 2 is refused with a message, and the dialog stays up for the values set
        // below.
        assertEquals("IP 2 is not a valid address", closePane(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(() -> {
            fields.get(1).setText("127.0.0.9");
            fields.get(2).setText("255.255.0.0");
            fields.get(4).setText("127.0.1.3");
            fields.get(6).setText("127.0.0.10");
            fields.get(7).setText("127.0.0.11");
            // The first check box is DHCP 1, which the expected row shows as true.
            all(dialog, JCheckBox.class).get(0).setSelected(true);
        });
        click(dialog, "Update");
        List<Object> expected = Arrays.asList("00:00:00:00:00:B1", true, "127.0.0.9", "255.255.0.0",
            "00:00:00:00:00:B2", false, "127.0.1.3", "255.255.255.0", "127.0.0.10", "127.0.0.11");
        await(() -> !dialog.isShowing() && expected.equals(window.tableData.get(rowOf(plugB))));
    }

    @Test
    public void adjustAsksFirstInSingleModeAndIsRefusedInRangeMode() throws Exception {
        SwingUtilities.invokeAndWait(() -> all(window, JComboBox.class).get(0).setSelectedIndex(1));
        click(window, "Adjust IP Parameters");
        // In single-address mode Adjust first asks for confirmation; Cancel ends the action there,
        // OK goes on to the selected-row check.
        assertTrue(closePane(JOptionPane.CANCEL_OPTION).startsWith("It is not recommended"));
        click(window, "Adjust IP Parameters");
        assertTrue(closePane(JOptionPane.OK_OPTION).startsWith("It is not recommended"));
        assertEquals("You need to select a device first", closePane(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(() -> all(window, JComboBox.class).get(0).setSelectedIndex(2));
        click(window, "Adjust IP Parameters");
        assertTrue(closePane(JOptionPane.OK_OPTION).startsWith("It is not possible"));
        // The window is new for each test, so a null agentUpdate shows range mode opened no
        // dialog.
        assertNull(onEdt(() -> window.agentUpdate));
    }

    @Test
    public void browserButtonsNeedARowAndAnAddress() throws Exception {
        awaitPlugs(plugA, plugB);
        String[] browserButtons = {" Browser", "Get Help from Plug", "Plug Admin Page"};
        for (String text : browserButtons) {
            click(window, text);
            assertEquals("You need to select a device first", closePane(JOptionPane.OK_OPTION));
        }
        // Plug B's IP 2 is 0.0.0.0, so no button hands it to the browser (here, with no desktop
        // browser, a hand-off throws from doClick).
        SwingUtilities.invokeAndWait(() -> {
            // Run in one invokeAndWait, so doClick acts at once and any exception it throws
            // reaches the test as an InvocationTargetException.
            all(window, JTable.class).get(0).setRowSelectionInterval(rowOf(plugB), rowOf(plugB));
            all(window, JComboBox.class).get(1).setSelectedItem("Use IP 2");
            for (String text : browserButtons) {
                button(window, text).doClick();
            }
        });
    }

    /**
     * Waits for a later probe to show exactly these plugs, each row's seed beside it.
     */
    void awaitPlugs(StandIn... plugs) throws Exception {
        // Keyed by MAC 1 with the seed as value; an empty argument list waits for an empty table.
        Map<Object, Integer> expected = new HashMap<>();
        for (StandIn plug : plugs) {
            expected.put(plug.mac1, plug.seed);
        }
        await(() -> {
            Map<Object, Integer> seen = new HashMap<>();
            for (int i = 0; i < window.tableData.size(); i++) {
                // Pairs each row's MAC 1 with the seed at the same index, so the map comparison
                // ignores row order but catches a wrong seed.
                seen.put(window.tableData.get(i).get(0), window.seedList.get(i));
            }
            return expected.equals(seen) && window.tableData.size() == window.seedList.size();
        });
    }

    /**
     * Rows are found by MAC 1 because their order is not fixed; -1 means no row has it.
     */
    int rowOf(StandIn plug) {
        for (int i = 0; i < window.tableData.size(); i++) {
            if (plug.mac1.equals(window.tableData.get(i).get(0))) {
                return i;
            }
        }
        return -1;
    }

    void updateIp(int mode, String ip) throws Exception {
        // Mode, address and click happen in this order on the event thread before the test goes
        // on; the first combo box and text field are the mode and the address.
        SwingUtilities.invokeAndWait(() -> {
            all(window, JComboBox.class).get(0).setSelectedIndex(mode);
            all(window, JTextField.class).get(0).setText(ip);
            button(window, "Update IP").doClick();
        });
    }

    /**
     * Clicks later on the event thread, since the click may open a modal dialog.
     */
    static void click(Container c, String text) {
        SwingUtilities.invokeLater(() -> button(c, text).doClick());
    }

    /**
     * Waits for a message or confirm pane, answers it and gives its message.
     */
    static String closePane(int answer) throws Exception {
        List<JOptionPane> panes = new ArrayList<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    panes.addAll(all(w, JOptionPane.class));
                }
            }
            return !panes.isEmpty();
        });
        // Setting the value closes a pane shown by JOptionPane's show methods, which return it as
        // the user's answer.
        SwingUtilities.invokeAndWait(() -> panes.get(0).setValue(answer));
        return (String) panes.get(0).getMessage();
    }

    /**
     * Polls the condition on the event thread until it holds, for 15 s at most.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Each check runs on the event thread and repeats every 100 ms; after 15000 ms the
        // assertion fails the test.
        while (!onEdt(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Finds the button whose text ends with the given text.
     */
    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (b.getText() != null && b.getText().endsWith(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth first, each container before its children, and into combo boxes too since they are
     * containers; indexes like fields.get(4) depend on this order.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
