/*
 * Starts the DICOM listener once Spring has injected the port, AE title and auto-start setting.
 * start runs the startup checks and applies the auto-start choice. It then wires one device,
 * application entity and connection, registers the services and binds the port. The transfer
 * capabilities in addSupportedContexts limit which requests ever reach CStoreHandler.
 */
package com.cybebex.server;

import java.io.IOException;
import java.net.BindException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.TransferCapability;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.BasicCEchoSCP;
import org.dcm4che3.net.service.DicomService;
import org.dcm4che3.net.service.DicomServiceRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import jakarta.annotation.PostConstruct;

import com.cybebex.constant.Constant;
import com.cybebex.util.AutoStartManager;
import com.cybebex.util.StartupNotifier;
import com.cybebex.util.WindowsRegistry;

@Component
public class ServerConfig {
    private static Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    @Autowired private CStoreHandler cStoreHandler;

    @Value("${network.port}") private int port;
    @Value("${ae.title}") private String aeTitle;
    @Value("${auto.start}") private boolean isAutoStart;

    @PostConstruct
    public void start() throws GeneralSecurityException, IOException {
        // The single-instance check runs when startup registration returns false, or when
        // auto-start is requested but the registry key does not exist yet.
        if (!StartupNotifier.registerStartup() || (isAutoStart && !WindowsRegistry.keyExists()))
            AutoStartManager.checkSingleInstance();
        AutoStartManager.setAutoStart(isAutoStart);

        final Device device = new Device(Constant.DEVICE_NAME);
        final ApplicationEntity ae = new ApplicationEntity(aeTitle);
        // The connection is added to both the device and the AE: the device binds it and the AE
        // accepts associations on it.
        final Connection conn = new Connection();
        conn.setPort(port);
        device.addApplicationEntity(ae);
        device.addConnection(conn);
        ae.addConnection(conn);
        addSupportedContexts(ae);

        final DicomServiceRegistry registry = new DicomServiceRegistry();
        registry.addDicomService(new BasicCEchoSCP());
        // Verification goes to BasicCEchoSCP. The wildcard takes every other SOP class and hands
        // it to CStoreHandler, which refuses anything but C-STORE.
        registry.addDicomService(new DicomService() {
            @Override
            public String[] getSOPClasses() {
                return new String[] { "*" };
            }

            @Override
            public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes rq, PDVInputStream data) throws IOException {
                cStoreHandler.onDimseRQ(as, pc, dimse, rq, data);
            }
        });
        device.setDimseRQHandler(registry);
        // A cached pool creates threads as needed, so several associations can be served at once.
        device.setExecutor(Executors.newCachedThreadPool());
        try {
            device.bindConnections();
        } catch (final BindException e) {
            AutoStartManager.duplicatePort(port);
        }
        LOG.info("{} listening on port {} as {}", Constant.PLUGIN_NAME, port, aeTitle);
    }

    /**
     * Declares SCP support for Verification and three storage SOP classes, each in explicit or
     * implicit VR little endian. Contexts for other classes or for compressed syntaxes are not
     * accepted during negotiation.
     */
    void addSupportedContexts(ApplicationEntity ae) {
        final String[] transferSyntaxes = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };
        ae.addTransferCapability(new TransferCapability(null, UID.Verification, TransferCapability.Role.SCP, transferSyntaxes));
        for (final String cuid : new String[] { UID.UltrasoundImageStorage, UID.UltrasoundMultiFrameImageStorage, UID.SecondaryCaptureImageStorage })
            ae.addTransferCapability(new TransferCapability(null, cuid, TransferCapability.Role.SCP, transferSyntaxes));
    }
}
