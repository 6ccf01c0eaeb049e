package com.sollanor;

import com.sollanor.areafse.AreaFseService;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

/**
 * The icon in the system tray, with its menu: "Paramétrage" and "AreaFse". Also shows the small
 * dialog whose title tells the progress of AreaFse's start and installation.
 */
public class MyTrayIcon {

    private final Image image;
    private final TrayIcon trayIcon;
    private JDialog areaFseDialog;

    public MyTrayIcon() throws IOException, AWTException {
        image = ImageIO.read(MyTrayIcon.class.getResource("/tray-icon.png"));

        PopupMenu menu = new PopupMenu();
        MenuItem parametrageItem = new MenuItem("Paramétrage");
        parametrageItem.addActionListener(e -> new ParamDialog(null, MyEasyLocalService.getVersion(), image).setVisible(true));
        menu.add(parametrageItem);
        MenuItem areaFseItem = new MenuItem("AreaFse");
        areaFseItem.addActionListener(e -> new Thread(this::onAreaFse, "AreaFse").start());
        menu.add(areaFseItem);

        trayIcon = new TrayIcon(image, getTooltip(), menu);
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);
    }

    private void onAreaFse() {
        AreaFseService areaFseService = new AreaFseService(this);
        if (areaFseService.onStartAreaFse(false, true).getErrCode() == 1) {
            areaFseService.areaFseFirtInstallation();
        }
    }

    private static String getTooltip() {
        return MyEasyLocalService.APPLICATION_NAME + " " + MyEasyLocalService.getVersion();
    }

    public void areaFseDialogAffiche(String title) {
        if (areaFseDialog == null) {
            areaFseDialog = new JDialog((Frame) null, title, false);
            areaFseDialog.setIconImage(image);
            areaFseDialog.setSize(400, 80);
            areaFseDialog.setLocationRelativeTo(null);
        } else {
            areaFseDialog.setTitle(title);
        }
        areaFseDialog.setVisible(true);
    }

    public JDialog getAreaFseDialog() {
        return areaFseDialog;
    }

    public void areaFseDialogClose() {
        if (areaFseDialog != null) {
            areaFseDialog.dispose();
        }
    }

    public void resetTooltip() {
        trayIcon.setToolTip(getTooltip());
    }
}
