/*
 * A modal settings dialog that copies values from the shared configuration singleton into its
 * widgets when shown, lets the user edit them across four tabs, and writes them back when the save
 * button is pressed. setVisible(true) clamps the stored numbers to the spinner ranges and rebuilds
 * the NFC reader list from the smart-card terminals it finds. actionPerformed handles every button
 * click. The save button leads to onClose, which tests a new port by binding it, copies each
 * widget into the configuration, commits only when the configuration reports a change, and may
 * offer to restart the service wrapper. The advanced-tab buttons act at once, without waiting for
 * save.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * One instance serves as the listener for all five buttons and tells them apart by source identity
 * in actionPerformed.
 */
class ParamDialog extends JDialog implements ActionListener {
    private static final Logger LOGGER = Logger.getLogger(ParamDialog.class);
    /**
     * Bounds for the port spinner, for the clamp in setVisible and for the range text in the
     * advanced tab, so all three agree.
     */
    private static final int PORT_MIN = 1;
    private static final int PORT_MAX = 65535;
    /**
     * Bounds for the NFC wait spinner; a stored value outside them is clamped when the dialog
     * opens.
     */
    private static final int SV_NFC_TIMEOUT_MIN = 1;
    private static final int SV_NFC_TIMEOUT_MAX = 60;


    // Paramétrage
    private final JCheckBox autocloseScanWindowBox = new JCheckBox("Fermer automatiquement l'interface du scanner à l'issue d'une numérisation");
    /**
     * A change to this box is one of the three changes that lead to a restart prompt in onClose.
     */
    private final JCheckBox posteInfogereBox = new JCheckBox("Poste infogéré");
    /**
     * Free text saved as typed, with no check on its content.
     */
    private final JTextField assistanceText = new JTextField();

    // SV
    private final JCheckBox svLecteurConnectedBox = new JCheckBox("Poste équipé d'un lecteur de carte CPS et Vitale");
    /**
     * Item 0 is always the "none" entry added in setVisible; onClose maps index 0 (and -1, no
     * selection) to a null reader.
     */
    private final JComboBox<String> svNfcTerminalsCombo = new JComboBox<>();
    /**
     * Starts at the configuration default; setVisible replaces it with the stored value each time
     * the dialog opens.
     */
    private final JSpinner svNfcTimeoutSpinner = new JSpinner(new SpinnerNumberModel(MyEasyLocalServiceConfiguration.DEFAULT_SV_NFC_TIMEOUT, SV_NFC_TIMEOUT_MIN, SV_NFC_TIMEOUT_MAX, 1));

    // Avancé
    private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(MyEasyLocalServiceConfiguration.DEFAULT_PORT, PORT_MIN, PORT_MAX, 1));
    /**
     * The label given here is replaced in populateAdvancedPanel.
     */
    private final JButton defaultPortButton = new JButton("Défaut");
    private final JButton enableAutoStartButton = new JButton("Activer");
    private final JButton showLogsButton = new JButton("Afficher");
    private final JButton disableUacButton = new JButton("Désactiver");

    private final JButton validateButton = new JButton("Enregistrer");

    /**
     * Builds the layout only; widget values are loaded in setVisible, so until then they show the
     * model defaults.
     */
    public ParamDialog(Frame parent, String version, Image iconImage) {
        // Modal, so setVisible(true) blocks the caller until the dialog is disposed.
        super(parent, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Paramétrage de " + MyEasyLocalService.APPLICATION_NAME + " © Acme Logiciels");

        if(iconImage != null) {
            setIconImage(iconImage);
        }

        JTabbedPane tabbedPane = new JTabbedPane();
        // General tab
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new FlowLayout());
        // Paramétrage tab
        JPanel parametragePanel = new JPanel();
        parametragePanel.setLayout(new FlowLayout());

        JPanel svPanel = new JPanel();
        JPanel advancedPanel = new JPanel();

        // The default content pane created by the root pane is a JPanel, which this cast relies
        // on.
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        tabbedPane.add("Général", generalPanel);
        generalPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        tabbedPane.add("Paramétrage", parametragePanel);
        parametragePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        tabbedPane.add("SESAM-Vitale", svPanel);
        svPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        tabbedPane.add("Avancé", advancedPanel);
        advancedPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Added to the content pane, whose vertical BoxLayout stacks the tabs above the save
        // button added later.
        add(tabbedPane);

        generalPanel.add(new JLabel(MyEasyLocalService.APPLICATION_NAME + " version " + version));

        populateParametragePanel(parametragePanel);
        populateSvPanel(svPanel);
        populateAdvancedPanel(advancedPanel);

        add(validateButton);
        validateButton.addActionListener(this);

        // Must follow the populate calls so the packed size covers every tab's final content.
        pack();
        // Do not allow to resize
        setResizable(false);
        // A null argument centres the dialog on the screen rather than on the parent.
        setLocationRelativeTo(null);
    }

    /**
     * One GridBagConstraints object is reused for every row, so a field set for one row carries
     * over to later rows unless it is reset.
     */
    private void populateParametragePanel(JPanel parametragePanel) {
        parametragePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.gridheight = 1;
        // The 15-pixel bottom inset spaces the first two rows; it drops to 2 at the label row so
        // the label sits close to its text field.
        c.insets = new Insets(2, 2, 15, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;

        c.gridwidth = 3;
        // NONE keeps the checkbox at its natural width while it spans three columns.
        c.fill = GridBagConstraints.NONE;
        parametragePanel.add(autocloseScanWindowBox, c);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        parametragePanel.add(posteInfogereBox, c);

        c.gridy++;
        c.gridx = 1;
        c.insets = new Insets(2, 2, 2, 2);
        parametragePanel.add(new JLabel("Logiciel d'Assistance :"), c);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        parametragePanel.add(assistanceText, c);


        // Vertical fillers

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        // The glue is the only cell with vertical weight, so it takes all spare height and keeps
        // the rows at the top.
        c.weighty = 1;
        parametragePanel.add(Box.createVerticalGlue(), c);

    }

    /**
     * Lays out label and widget pairs: labels in column 1, combo box and spinner in column 2,
     * using the same reused-constraints pattern.
     */
    private void populateSvPanel(JPanel svPanel) {
        svPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.gridheight = 1;
        c.insets = new Insets(2, 2, 15, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;

        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        svPanel.add(svLecteurConnectedBox, c);

        c.gridy++;
        c.gridx = 1;
        // From here the 2-pixel insets hold for every following row.
        c.insets = new Insets(2, 2, 2, 2);
        svPanel.add(new JLabel("Application Carte Vitale (ApCV) sur smartphone"), c);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        svPanel.add(new JLabel("Lecteur NFC pour l'appli carte Vitale"), c);

        // Same row, next column, so the combo box sits beside its label.
        c.gridx = 2;
        svPanel.add(svNfcTerminalsCombo, c);

        c.gridy++;
        c.gridx = 1;
        svPanel.add(new JLabel("Délai d'attente de présentation du smartphone"), c);

        c.gridx = 2;
        svPanel.add(svNfcTimeoutSpinner, c);

        // Vertical fillers

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        c.weighty = 1;
        svPanel.add(Box.createVerticalGlue(), c);
    }

    /**
     * Three columns: a label spanning columns 1 and 2, with the matching button in column 3.
     */
    private void populateAdvancedPanel(JPanel advancedPanel) {
        advancedPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.gridheight = 1;
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;

        c.gridwidth = 2;
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p.add(new JLabel("Port"));
        p.add(portSpinner);
        advancedPanel.add(p, c);

        c.gridx = 3;
        c.gridwidth = 1;
        defaultPortButton.setText("Défaut (9000)");
        advancedPanel.add(defaultPortButton, c);
        defaultPortButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        // Built from the constants, so the text follows any change to the spinner bounds.
        advancedPanel.add(new JLabel("Le port doit être compris entre " + PORT_MIN + " et " + PORT_MAX + " inclus"), c);
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        advancedPanel.add(new JLabel("Activer le démarrage automatique"), c);
        // 1 plus a width of 2 puts the button in column 3.
        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(enableAutoStartButton, c);
        enableAutoStartButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        advancedPanel.add(new JLabel("Afficher les fichiers journaux (logs)"), c);
        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(showLogsButton, c);
        showLogsButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        advancedPanel.add(new JLabel("Désactiver le message UAC"), c);
        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(disableUacButton, c);
        disableUacButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The comparisons below use ==, matching the exact button instances held in the fields.
        Object source = event.getSource();
        if(source == validateButton) {
            onClose();
        } else if(source == defaultPortButton) {
            // Must match the default shown on the button label.
            portSpinner.setValue(MyEasyLocalServiceConfiguration.DEFAULT_PORT);
        } else if(source == enableAutoStartButton) {
            // On other platforms the click does nothing and shows no message.
            if(Platform.isWindows()) {
                MyEasyLocalService.doAutomaticStart();
                JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Activation du démarrage automatique", JOptionPane.INFORMATION_MESSAGE);
            }
        } else if(source == disableUacButton) {
            if(Platform.isWindows()) {
                MyEasyLocalService.doHideUacMessage();
                JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Désactivation du contrôle du compte utilitateur (UAC)", JOptionPane.INFORMATION_MESSAGE);
            }
        } else if(source == showLogsButton) {
            // The log folder opened is the configuration directory.
            String path = MyEasyLocalServiceConfiguration.getConfigDir();
            // Stays empty on a platform that none of the checks match, and then nothing is
            // launched.
            String cmd = "";
            if(Platform.isMac()) {
                cmd = "open ";
            } else if(Platform.isWindows()) {
                cmd = "explorer ";
            } else if(Platform.isLinux()) {
                cmd = "xdg-open ";
            }

            if(!cmd.isEmpty()) {
                try {
                    // Pass the path as a single argument so that spaces in it are kept
                    Runtime.getRuntime().exec(new String[] {cmd.trim(), path});
                } catch(IOException ex) {
                    // The command is logged with its trailing space, as it was built.
                    LOGGER.error("Erreur lors du lancement de la commande d'accès aux logs (" + cmd + ")", ex);
                    JOptionPane.showMessageDialog(this, "Erreur lors du lancement de la commande " + cmd + ": " + ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Saves the widget values into the configuration; closes only after a save succeeds or when
     * nothing changed.
     */
    private void onClose() {
        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
        // Read through the model as a Number, so the value the spinner holds is used even while
        // the text field is still being edited.
        int newPort = ((SpinnerNumberModel) portSpinner.getModel()).getNumber().intValue();
        boolean portChanged = false;
        // When the port is unchanged, the bind test is skipped.
        if(newPort != configuration.getPort()) {
            // Check if port is not available before commit
            ServerSocket serverSocket = null;
            try {
                // The bind succeeds only if the port is free and the process may use it. The port
                // is then stored right away, and the socket is closed in finally so it does not
                // keep the port.
                serverSocket = new ServerSocket(newPort);
                configuration.setPort(newPort);
                portChanged = true;
            } catch(IOException ioe) {
                // On "No" the port is neither stored nor flagged as changed, but the other
                // settings are still saved below.
                if(JOptionPane.showConfirmDialog(this,
                        "Le port " + newPort + " semble être déjà en cours d'utilisation ou vous ne disposez pas des droits pour l'utiliser\n" +
                        "Souhaitez-vous tout de même enregistrer cette modification\u00a0?", "Port " + newPort + " déjà utilisé", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    LOGGER.warn("Forçage du port de " + configuration.getPort() + " à " + newPort + " alors que celui-ci est déjà utilisé", ioe);
                    configuration.setPort(newPort);
                    portChanged = true;
                }
            } finally {
                // The socket is still null when the bind failed, and closeQuietly accepts that.
                IOUtils.closeQuietly(serverSocket);
            }
        }
        configuration.setAutoCloseScanWindow(autocloseScanWindowBox.isSelected());
        // Computed before setInfogerance overwrites the stored flag.
        boolean posteInfogereChanged = posteInfogereBox.isSelected() != configuration.isInfogerance();
        configuration.setInfogerance(posteInfogereBox.isSelected());
        configuration.setAssistance(assistanceText.getText());
        // The stored value is read before the setter on the next line replaces it.
        // Boolean.TRUE.equals counts a null stored value as false, so ticking the box when nothing
        // was stored counts as a change.
        boolean svLecteurConnectedChanged = svLecteurConnectedBox.isSelected() != Boolean.TRUE.equals(configuration.isSvLecteurConnected());
        configuration.setSvLecteurConnected(svLecteurConnectedBox.isSelected());
        // For example, index 0 ("none") stores null, while index 2 stores that terminal's name.
        configuration.setSvNfcReader(svNfcTerminalsCombo.getSelectedIndex() <= 0 ? null : svNfcTerminalsCombo.getSelectedItem().toString());
        configuration.setSvNfcTimeout(((SpinnerNumberModel) svNfcTimeoutSpinner.getModel()).getNumber().intValue());

        // When isDirty reports no change, commit is skipped and the dialog simply closes.
        if(configuration.isDirty()) {
            try {
                // Taken before commit, so the log line shows the old and the new state.
                String oldConfig = configuration.toString();
                configuration.commit();
                LOGGER.info("Configuration mise à jour\u00a0: " + oldConfig + " -> " + configuration);
                // Only the port, the reader box and the managed-workstation box prompt a restart;
                // the other settings are saved without one.
                if(portChanged || svLecteurConnectedChanged || posteInfogereChanged) {
                    // Port changed alone: this port text. Only the checkboxes changed: the texts
                    // at the first if. Both changed: the texts at the second if.
                    String titre = "Le port d'écoute a été modifié";
                    String message = "Le port d'écoute a été modifié, souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour le prendre en compte\u00a0?";
                    if((svLecteurConnectedChanged || posteInfogereChanged) && !portChanged) {
                        titre = "Sesam Vitale";
                        message = "La configuration a été modifiée, souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";
                    }
                    if((svLecteurConnectedChanged || posteInfogereChanged) && portChanged) {
                        titre = "Le port d'écoute et la configuration ont été modifiés";
                        message = "Souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";
                    }

                    if(JOptionPane.showConfirmDialog(this, message,
                            titre, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Asks the service wrapper to restart the JVM so the new values take
                        // effect.
                        WrapperManager.restart();
                    }
                }
                // Reached only after a successful commit; on an IOException the dialog stays open
                // so the user can try again.
                dispose();
            } catch(IOException ioe) {
                LOGGER.error("Erreur lors de l'enregistrement de la configuration", ioe);
                JOptionPane.showMessageDialog(this,
                        "Une erreur est survenue lors de la sauvegarde des paramétrages\u00a0: " + ioe.getMessage(),
                        "Impossible d'enregistrer la configuration", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            dispose();
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Widgets are refreshed from the configuration each time the dialog is shown; hiding skips
        // this.
        if(b) {
            MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
            // For example, a stored 0 shows as 1 and 70000 as 65535, so the spinner opens inside
            // its range.
            portSpinner.setValue(Math.min(Math.max(configuration.getPort(), PORT_MIN), PORT_MAX));
            autocloseScanWindowBox.setSelected(configuration.isAutoCloseScanWindow());
            posteInfogereBox.setSelected(configuration.isInfogerance());
            assistanceText.setText(configuration.getAssistance());
            svLecteurConnectedBox.setSelected(Boolean.TRUE.equals(configuration.isSvLecteurConnected()));

            // Rebuilt on each opening so the list reflects the terminals connected now.
            svNfcTerminalsCombo.removeAllItems();
            svNfcTerminalsCombo.addItem("– Aucun –");
            // The stored reader is listed even when it is not connected, so the saved choice stays
            // selectable and is kept on save.
            if(!StringUtils.isEmpty(configuration.getSvNfcReader())) {
                svNfcTerminalsCombo.addItem(configuration.getSvNfcReader());
            }
            try {
                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();
                for(CardTerminal term : terminals) {
                    // Skips the stored reader's name, which was already added above, so it is not
                    // listed twice.
                    if(!term.getName().equals(configuration.getSvNfcReader())) {
                        svNfcTerminalsCombo.addItem(term.getName());
                    }
                }
            } catch(CardException ce) {
                // If listing fails, the combo box keeps only "none" and the stored reader.
                LOGGER.error("Impossible de lister les lecteurs NFC présents sur la machine", ce);
            }
            // Disabled when "none" is the only entry.
            svNfcTerminalsCombo.setEnabled(svNfcTerminalsCombo.getItemCount() > 1);
            if(StringUtils.isEmpty(configuration.getSvNfcReader())) {
                svNfcTerminalsCombo.setSelectedIndex(0);
            } else {
                svNfcTerminalsCombo.setSelectedItem(configuration.getSvNfcReader());
            }

            // Clamped like the port, to 1..60.
            svNfcTimeoutSpinner.setValue(Math.min(Math.max(configuration.getSvNfcTimeout(), SV_NFC_TIMEOUT_MIN), SV_NFC_TIMEOUT_MAX));
        }

        // Called after the widgets are filled; since the dialog is modal, this call blocks until
        // the dialog closes.
        super.setVisible(b);
    }

    // Code for dev
    public static void main(String[] args) {

        try {
            // Uses the platform look and feel; any failure is ignored and the default look and
            // feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {

        }

        // A null parent and a null icon are accepted, since the constructor sets the icon only
        // when one is given.
        new ParamDialog(null, "1.35.8", null).setVisible(true);
    }
}
