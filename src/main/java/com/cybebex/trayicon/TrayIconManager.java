/*
 * Spring component that adds a tray icon once the application reports it is ready. Clicking the
 * icon opens a small info window that shows the configured port and AE title. The window is built
 * on the first click and reused on later ones. The icon image comes from the classpath, with a
 * blank fallback.
 */
package com.cybebex.trayicon;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class TrayIconManager {
	private static Logger LOG = LoggerFactory.getLogger(TrayIconManager.class);

	@Value("${network.port}")
	private int port;

	@Value("${ae.title}")
	private String aeTitle;

	private JFrame mainFrame;

	// trayIcon manueller implementation erlaubt das starten vom programm ohne GUI
	@EventListener(ApplicationReadyEvent.class)
	public void setupTrayIcon() {
		// The check keeps a repeated ready event from adding a second icon. After a failed
		// registration, the next event tries again.
		if (TrayIconHandler.isNotRegistered())
			TrayIconHandler.registerTrayIcon(loadTrayIconImage(), "Acme BusReceiver", e -> showMainFrame());
	}

	/**
	 * Returns a blank image when tray-icon.png is not on the classpath; only a warning is logged.
	 */
	private Image loadTrayIconImage() {
		final URL imageURL = TrayIconManager.class.getResource("/tray-icon.png");
		if (imageURL == null) {
			LOG.warn("Resource not found: /tray-icon.png");
			// A new TYPE_INT_ARGB image starts with all pixels zero, so this 16 by 16 fallback is
			// fully transparent.
			return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		} else {
			return new ImageIcon(imageURL).getImage();
		}
	}

	private void showMainFrame() {
		// The frame is created once. Since closing it only disposes it, a later click calls
		// setVisible(true) on the same frame and shows it again.
		if (mainFrame == null) {
			mainFrame = new JFrame();

			mainFrame.setSize(400, 400);
			// A null reference component centres the window on the screen.
			mainFrame.setLocationRelativeTo(null);
			mainFrame.add(new JLabel(getJLabelText()));
			mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
		mainFrame.setVisible(true);
	}

	private String getJLabelText() {
		final StringBuilder text = new StringBuilder();
		// The html wrapper makes JLabel render the text as HTML, so the br and b tags take effect.
		// port and aeTitle are injected from network.port and ae.title.
		text.append("<html>");
		text.append("BusReceiver listening on Port " + port + " for SCU with AE-Title " + aeTitle + "<br><br>");
		text.append("<b>Developer:</b><br>");
		text.append("Max Mustermann (Software)<br>");
		text.append("Erika Musterfrau (hardware)<br><br>");
		text.append("</html>");
		return text.toString();
	}
}
