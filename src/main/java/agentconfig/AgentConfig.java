/*
 * Shows a window that polls the network every five seconds for devices and lists each one's two
 * network interfaces, gateway and DNS server in a table. The user can then open a browser page on
 * a selected device or open a dialog to change its IP settings. A background timer task builds a
 * Probe from the chosen search mode and address, then hands its agent list to resync on the Swing
 * event thread, which merges it into the table by first MAC address. The rows live in tableData,
 * shared with the table model, and seedList holds one seed per model row in the same order, so
 * both must change together.
 */
package agentconfig;

import ipconfig.Probe;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class AgentConfig extends javax.swing.JFrame {
 
    /**
     * Creates new form AgentConfig
     */
    public AgentConfig() {
        // tableModel must exist before initComponents, because the generated code installs it on
        // jTable1; tableData and columnNames are field initializers and so are already set when
        // this runs.
        tableModel = new AgentConfigTableModel(tableData, columnNames);
        initComponents();
        setTitle(getTitle()+" "+IVSERVER_TEXT);
        // Indices 0, 1, 4 and 5 are the two MAC and two DHCP columns in columnNames order; the MAC
        // columns get a wider preferred width than the DHCP ones.
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(100);
        jTable1.getColumnModel().getColumn(1).setPreferredWidth(30);
        jTable1.getColumnModel().getColumn(4).setPreferredWidth(100);
        jTable1.getColumnModel().getColumn(5).setPreferredWidth(30);
        setSize(1000, 300);
        // The task is built after initComponents because it reads the search mode and address
        // fields; with a zero delay the first probe starts at once, then repeats every 5000 ms on
        // the timer's own thread.
        timerTask = new ProbeTask(ipType.getSelectedIndex(), ipTxt.getText());
        timer.schedule(timerTask, 0, 5000);
    }
    
    /**
     * Merges a fresh probe result into the table, keyed on the first MAC: known MACs are updated
     * in place, new ones appended, and MACs absent from the result removed. Example: rows [A,B,C]
     * at 0..2 and agents [B,D] give B updated at row 1, D appended at row 3, removeMap {A:0, C:2}
     * sorted to [2,0], and rows 2 then 0 removed, leaving [B,D]. Runs on the Swing event thread.
     */
    void resync(List<Probe.Agent> agentList) {
        //get the removal list ready
        Map<String,Integer> oldMac2rec = new HashMap<String, Integer>();
        // Maps each current row's first MAC to its model row index; if two rows share a MAC, the
        // later index wins.
        for ( int i = 0 ; i < tableData.size() ; i++ ) {
            oldMac2rec.put((String)tableData.elementAt(i).elementAt(0), i);
        }
        
        // create new keys and new row data map
        Map<String,Integer> newMac2rec = new HashMap<String, Integer>();
        for ( int i = 0 ; i < agentList.size() ; i++ ) {
            newMac2rec.put(agentList.get(i).getMac1(), i);
        }
        
        // update the stuff we are going to keep
        for ( Probe.Agent agent : agentList) {
            String macTxt = agent.getMac1();
            Integer curix = oldMac2rec.get(macTxt);
            // An unknown MAC is appended at the end, so the indices recorded in oldMac2rec for
            // existing rows stay valid throughout this loop; its seed is appended too, keeping
            // seedList aligned with the rows.
            if ( curix == null ) {
                // add
                tableModel.addRow(new Object[] {
                    agent.getMac1(),
                    new Boolean(agent.dhcp1),
                    agent.getIp1(),
                    agent.getNetmask1(),
                    agent.getMac2(),
                    new Boolean(agent.dhcp2),
                    agent.getIp2(),
                    agent.getNetmask2(),
                    agent.getGw(),
                    agent.getDns()});
                seedList.add(agent.seed);
            } else {
                // Column 0, the MAC, is the match key and stays as is; columns 1 to 9 follow the
                // order in columnNames.
                tableModel.setValueAt(new Boolean(agent.dhcp1), curix, 1);
                tableModel.setValueAt(agent.getIp1(), curix, 2);
                tableModel.setValueAt(agent.getNetmask1(), curix, 3);
                tableModel.setValueAt(agent.getMac2(), curix, 4);
                tableModel.setValueAt(new Boolean(agent.dhcp2), curix, 5);
                tableModel.setValueAt(agent.getIp2(), curix, 6);
                tableModel.setValueAt(agent.getNetmask2(), curix, 7);
                tableModel.setValueAt(agent.getGw(), curix, 8);
                tableModel.setValueAt(agent.getDns(), curix, 9);
                seedList.setElementAt(agent.seed, curix);
            }
        }
        
        // Now get rid of the old ones
        Map<String,Integer> removeMap = new HashMap(oldMac2rec);
        // Whatever is left in removeMap is an old MAC the latest probe did not report.
        for ( String mac : newMac2rec.keySet() ) {
            removeMap.remove(mac);
        }

        // create a list of values to remove, and sort reverse so we don't screw ourselves
        List<Integer> removeList = new ArrayList<Integer>(removeMap.values());
        // Removing from the highest index down keeps the lower indices still to be removed
        // pointing at the same rows; in ascending order each removal would shift the later rows up
        // by one.
        Collections.sort(removeList, Collections.reverseOrder());
        for ( Integer ix : removeList ) 
        {
            tableModel.removeRow(ix);
            // The int cast selects Vector.remove(int index); passing the Integer would call
            // remove(Object) and look for a seed equal to that number instead.
            seedList.remove((int)ix);
        }
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        topPanel = new javax.swing.JPanel();
        ipPanel = new javax.swing.JPanel();
        ipType = new javax.swing.JComboBox<>();
        ipLabel = new javax.swing.JLabel();
        ipTxt = new javax.swing.JTextField();
        updateButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        bottomPanel = new javax.swing.JPanel();
        jComboBox1 = new javax.swing.JComboBox<>();
        jButton2 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();

        // Closing the window ends the JVM, which also stops the non-daemon probe timer.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Acme IntraVUE Plug Configurator");

        topPanel.setLayout(new javax.swing.BoxLayout(topPanel, javax.swing.BoxLayout.Y_AXIS));

        // The item order fixes the indices 0, 1 and 2 that launchUpdate switches on and that each
        // Probe receives as its mode.
        ipType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Broadcast (local subnet only)", "Single IP address", "Class C range (1-254) around IP address" }));
        ipPanel.add(ipType);

        ipLabel.setText("IP address:");
        ipPanel.add(ipLabel);

        ipTxt.setColumns(10);
        ipPanel.add(ipTxt);

        updateButton.setText("Update IP");
        updateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });
        ipPanel.add(updateButton);

        topPanel.add(ipPanel);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("In the table displayed below, click the row representing the Plug you wish to reconfigure or browse to");
        topPanel.add(jLabel1);

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

        // tableModel was created in the constructor before this method runs.
        jTable1.setModel(tableModel);
        jScrollPane1.setViewportView(jTable1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        // These labels are matched by exact text in the three browser launchers, so renaming one
        // changes which IP they pick.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Use IP 1", "Use IP 2" }));
        bottomPanel.add(jComboBox1);

        jButton2.setText("Intravue Browser");
        jButton2.setToolTipText("Click on line containing Plug to select, then click here to launch browser");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launchBrowser(evt);
            }
        });
        bottomPanel.add(jButton2);

        jButton1.setText("Adjust IP Parameters");
        jButton1.setToolTipText("Click on line containing Plug to select, then click here to adjust");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launchUpdate(evt);
            }
        });
        bottomPanel.add(jButton1);

        jButton3.setText("Get Help from Plug");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                getHelpFromBrowser(evt);
            }
        });
        bottomPanel.add(jButton3);

        jButton4.setText("Plug Admin Page");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launchAdminPage(evt);
            }
        });
        bottomPanel.add(jButton4);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.PAGE_END);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Search mode 1 asks for confirmation, mode 2 refuses outright, and mode 0 goes straight on.
     * The dialog receives the selected row's ten cells, the seed at the same index in seedList,
     * and the current search mode and address.
     */
    private void launchUpdate(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launchUpdate
        switch ( ipType.getSelectedIndex() ) {
            case 1:
                int res = JOptionPane.showConfirmDialog(null, 
                        "It is not recommended to change IP parameters from outside the subnet\n" +
                        "because if you set an incorrect IP address, netmask, or gateway you may lose \n" +
                        "the ability to communicate with the device.\n\nAre you sure you want to do this? Press OK if so.",
                        "Are you sure", JOptionPane.OK_CANCEL_OPTION);
                if ( res != JOptionPane.OK_OPTION ) {
                    return;
                }
                break;
            case 2:
                JOptionPane.showMessageDialog(null, 
                        "It is not possible to change IP parameters in 'IP range' mode\n\nPlease select the actual IP address you wish to adjust and press 'Update IP'", 
                        "Update not allowed", JOptionPane.ERROR_MESSAGE);
                return;
        }
        // getSelectedRow gives -1 when nothing is selected, and the check below then stops; the
        // model index is what tableData and seedList are indexed by.
        int row = jTable1.convertRowIndexToModel(jTable1.getSelectedRow());
        if ( row < 0 ) {
            JOptionPane.showMessageDialog(null, "You need to select a device first");
            return;
        }
        Vector<Object> rowData = tableData.get(row);
        agentUpdate = new AgentUpdate(this, true);
        agentUpdate.setValues(rowData.get(0), rowData.get(1), rowData.get(2), rowData.get(3),
            rowData.get(4), rowData.get(5), rowData.get(6), rowData.get(7), rowData.get(8), rowData.get(9),
            seedList.elementAt(row), ipType.getSelectedIndex(), ipTxt.getText());
        agentUpdate.setVisible(true);
    }//GEN-LAST:event_launchUpdate

    private void launchBrowser(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launchBrowser
        int row = jTable1.convertRowIndexToModel(jTable1.getSelectedRow());
        if ( row < 0 ) {
            JOptionPane.showMessageDialog(null, "You need to select a device first");
            return;
        }
        Vector<Object> rowData = tableData.get(row);
        
        System.out.println("rowData="+rowData);
        String ip1 = (String)rowData.get(2);
        String ip2 = (String)rowData.get(6);
        String ip = ip1;
        if ( "Use IP 2".equals(jComboBox1.getModel().getSelectedItem()) ) {
            ip = ip2;
        }
        if ( ip.equals("0.0.0.0") ) {
            return;
        }
        String url = "http://"+ip+":8765/";
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch ( IOException ioe ) {
            System.out.println("could not launch browser to "+url);
        }
        
    }//GEN-LAST:event_launchBrowser
    
    /**
     * Same selection and IP choice as launchBrowser, but opens the help page path on that address.
     */
    private void getHelpFromBrowser(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_getHelpFromBrowser
        int row = jTable1.convertRowIndexToModel(jTable1.getSelectedRow());
        if ( row < 0 ) {
            JOptionPane.showMessageDialog(null, "You need to select a device first");
            return;
        }
        Vector<Object> rowData = tableData.get(row);
        
        System.out.println("rowData="+rowData);
        String ip1 = (String)rowData.get(2);
        String ip2 = (String)rowData.get(6);
        String ip = ip1;
        if ( "Use IP 2".equals(jComboBox1.getModel().getSelectedItem()) ) {
            ip = ip2;
        }
        if ( ip.equals("0.0.0.0") ) {
            return;
        }
        String url = "http://"+ip+":8765/help/en/IntravueHelp.html";
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch ( IOException ioe ) {
            System.out.println("could not launch browser to "+url);
        }
        
    }//GEN-LAST:event_getHelpFromBrowser

    /**
     * Same selection and IP choice as launchBrowser, but opens the admin page path on that
     * address.
     */
    private void launchAdminPage(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launchAdminPage
        int row = jTable1.convertRowIndexToModel(jTable1.getSelectedRow());
        if ( row < 0 ) {
            JOptionPane.showMessageDialog(null, "You need to select a device first");
            return;
        }
        Vector<Object> rowData = tableData.get(row);
        
        System.out.println("rowData="+rowData);
        String ip1 = (String)rowData.get(2);
        String ip2 = (String)rowData.get(6);
        String ip = ip1;
        if ( "Use IP 2".equals(jComboBox1.getModel().getSelectedItem()) ) {
            ip = ip2;
        }
        if ( ip.equals("0.0.0.0") ) {
            return;
        }
        String url = "http://"+ip+":8765/plug";
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch ( IOException ioe ) {
            System.out.println("could not launch browser to "+url);
        }
        
    }//GEN-LAST:event_launchAdminPage

    /**
     * Only changes the parameters held by the running task, under its lock, so a probe already in
     * progress finishes with the old values and the next timer run uses the new ones; no probe is
     * started here.
     */
    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateButtonActionPerformed
        timerTask.updateIp(ipType.getSelectedIndex(), ipTxt.getText());
    }//GEN-LAST:event_updateButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Set before any socket is created so that the probes use IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AgentConfig().setVisible(true);
            }
        });
    }

    /**
     * Adds nothing to DefaultTableModel; built on tableData as its row store, so rows added or
     * removed through the model show up in tableData, which the button handlers read directly.
     */
    public class AgentConfigTableModel extends DefaultTableModel {

        public AgentConfigTableModel(Vector<Vector<Object>> data, Vector<String> columnNames) {
            super(data, columnNames);
        }
        
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JLabel ipLabel;
    private javax.swing.JPanel ipPanel;
    private javax.swing.JTextField ipTxt;
    private javax.swing.JComboBox ipType;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JPanel topPanel;
    private javax.swing.JButton updateButton;
    // End of variables declaration//GEN-END:variables
    
    Vector<String> columnNames = new Vector<String>(
        Arrays.asList(new String[] {
            "MAC 1",
            "DHCP",
            "IP 1",
            "Netmask 1",
            "MAC 2",
            "DHCP",
            "IP 2",
            "Netmask 2",
            "Gateway",
            "DNS Server"})
    );
    /**
     * Row store shared with tableModel; each inner Vector holds the ten cells in columnNames
     * order.
     */
    Vector<Vector<Object>> tableData = new Vector<Vector<Object>>();
    /**
     * One seed per model row, at the same index as its row; resync appends, overwrites and removes
     * it alongside the row, and launchUpdate passes it to AgentUpdate.
     */
    Vector<Integer> seedList = new Vector<Integer>();
    AgentConfigTableModel tableModel;
    Timer timer = new Timer();
    /**
     * Holds the most recently opened update dialog; launchUpdate creates a new one each time.
     */
    AgentUpdate agentUpdate;
    
    /**
     * Holds the search mode and address for the next probe; updateIp and run synchronize on the
     * task, so a probe never reads a half-updated pair. The probe runs on the timer thread, and
     * only the table merge is posted to the Swing event thread, where Swing models must be
     * changed.
     */
    class ProbeTask extends TimerTask {
        int ipType;
        String ip;
        
        public ProbeTask(int ipType, String ip) {
            updateIp(ipType, ip);
        }
        
        synchronized public void updateIp(int ipType, String ip) {
            this.ipType = ipType;
            this.ip = ip;
        }

        synchronized public void run() {
            // A new Probe is built on every run, so each result list is a full snapshot rather
            // than a change list, which is why resync removes any row missing from it.
            Probe probe = new Probe(ipType, ip);
            probe.buildList();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    resync(probe.agentList);
                }
            });
        }
    }
    
    ProbeTask timerTask;
    /**
     * Appended to the window title in the constructor.
     */
    static final String IVSERVER_TEXT = "3.2.0 10/14/20";
}
