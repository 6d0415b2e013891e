package com.cybebex.server;

import java.io.IOException;
import java.security.GeneralSecurityException;

import unnamed.ApplicationEntity;
import unnamed.Autowired;
import unnamed.Component;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PostConstruct;

@Component
public class ServerConfig {
    @SuppressWarnings("unused")
    private static Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    @Autowired private CStoreHandler cStoreHandler;

    @SuppressWarnings("unused") private int port;
    @SuppressWarnings("unused") private String aeTitle;
    @SuppressWarnings("unused") private boolean isAutoStart;

    /**
     * This runs once during context startup, after cStoreHandler is injected. Any exception thrown
     * here fails bean creation and stops the application from starting.
     */
    @PostConstruct @SuppressWarnings("unused")
    public void start() throws GeneralSecurityException, IOException {}

    @SuppressWarnings("unused")
    void addSupportedContexts(ApplicationEntity ae) {}
}
