package com.sollanor;

import static com.sollanor.ServiceTestSupport.components;
import static com.sollanor.ServiceTestSupport.storedConfiguration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings dialog, opened from the tray as the program opens it, its components found by their
 * type and text.
 */
class ParamDialogTest {

    private final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
    private ParamDialog dialog;

    @BeforeEach
    void recordedReaderFlag() throws Exception {
        ServiceTestSupport.startService();
        ServiceTestSupport.configure(true, false);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    private void open() throws Exception {
        ServiceTestSupport.clickTrayMenu("Paramétrage");
        dialog = (ParamDialog) ServiceTestSupport.showingDialog("Paramétrage de MyEasyLocalService © Acme Logiciels");
    }

    private <T extends Component> T find(Class<T> type, Predicate<T> which) {
        return components(dialog.getContentPane(), type).stream().filter(which).findFirst().orElseThrow();
    }

    private JSpinner spinner(int maximum) {
        return find(JSpinner.class, spinner -> ((SpinnerNumberModel) spinner.getModel()).getMaximum().equals(maximum));
    }

    private void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private void save() throws Exception {
        JButton save = find(JButton.class, button -> "Enregistrer".equals(button.getText()));
        SwingUtilities.invokeLater(save::doClick);
    }

    private void waitClosed() {
        ServiceTestSupport.waitFor("Le dialogue ne se ferme pas", () -> dialog.isDisplayable() ? null : true);
    }

    @Test
    void trayOpensTheDialogWhichSavesTheChangesAndAsksToRestart() throws Exception {
        open();
        find(JLabel.class, label -> "MyEasyLocalService version 1.35.8".equals(label.getText()));
        int newPort = ServiceTestSupport.freePort();
        onEdt(() -> {
            find(JButton.class, button -> "Défaut (9000)".equals(button.getText())).doClick();
            assertEquals(9000, spinner(65535).getValue());
            spinner(65535).setValue(newPort);
            find(JCheckBox.class, box -> "Poste infogéré".equals(box.getText())).setSelected(true);
            find(JTextField.class, field -> field.getClass() == JTextField.class).setText("TeamViewer");
            spinner(60).setValue(30);
        });
        CompletableFuture<Object> restart = ServiceTestSupport.answerNextDialog(JOptionPane.NO_OPTION);

        save();

        assertEquals("Souhaitez-vous redémarrer MyEasyLocalService pour prendre en compte les changements ?", restart.get());
        waitClosed();
        Properties stored = storedConfiguration();
        assertEquals(String.valueOf(newPort), stored.getProperty("port"));
        assertEquals("true", stored.getProperty("infogerance"));
        assertEquals("TeamViewer", stored.getProperty("assistance"));
        assertEquals("30", stored.getProperty("svNfcTimeout"));

        open();
        assertEquals(newPort, spinner(65535).getValue());
        assertEquals("TeamViewer", find(JTextField.class, field -> field.getClass() == JTextField.class).getText());
    }

    @Test
    void placeholderReaderStoresNoReader() throws Exception {
        configuration.setSvNfcReader("Lecteur NFC 1");
        configuration.commit();
        open();
        JComboBox<?> readers = find(JComboBox.class, combo -> true);
        assertEquals("Lecteur NFC 1", readers.getSelectedItem());

        onEdt(() -> readers.setSelectedIndex(0));
        save();

        waitClosed();
        assertNull(configuration.getSvNfcReader());
        assertFalse(storedConfiguration().containsKey("svNfcReader"));
    }

    @Test
    void storedPortOutsideTheRangeIsClamped() throws Exception {
        int port = configuration.getPort();
        configuration.setPort(70000);
        configuration.commit();
        try {
            open();
            assertEquals(65535, spinner(65535).getValue());
        } finally {
            configuration.setPort(port);
            configuration.commit();
        }
    }

    @Test
    void portInUseIsKeptOnlyIfTheUserSaysSo() throws Exception {
        int port = configuration.getPort();
        try (ServerSocket used = new ServerSocket(0)) {
            open();
            onEdt(() -> spinner(65535).setValue(used.getLocalPort()));
            CompletableFuture<Object> question = ServiceTestSupport.answerNextDialog(JOptionPane.NO_OPTION);

            save();

            assertTrue(question.get().toString().startsWith("Le port " + used.getLocalPort() + " semble être déjà en cours d'utilisation"));
            waitClosed();
        }
        assertEquals(port, configuration.getPort());
    }

    @Test
    void dialogSavedUnchangedLeavesTheFileAsItWas() throws Exception {
        configuration.setAssistance("AnyDesk");
        configuration.commit();
        File file = new File(MyEasyLocalServiceConfiguration.getConfigDir(), "config.properties");
        Files.writeString(file.toPath(), "#inchangé\n", StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
        open();

        save();

        waitClosed();
        assertTrue(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).endsWith("#inchangé\n"));
    }
}
