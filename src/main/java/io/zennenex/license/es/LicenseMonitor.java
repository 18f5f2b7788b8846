/*
 * Keeps one process-wide copy of the Elasticsearch license current. getInstance lazily creates the
 * singleton, or an instance of the class named by the test.mock.license setting. The constructor
 * opens a ZooKeeper session to the configured quorum and loads the license through
 * ESLicenseFactory. updateMeta reloads the license and sets exists watches on five license znodes,
 * and the watcher calls updateMeta on every event, so each change triggers a reload and a fresh
 * set of watches.
 */
package io.zennenex.license.es;

import java.io.IOException;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

public class LicenseMonitor {
    private static final Logger log = Loggers.getLogger(LicenseMonitor.class.getName());

    public static String MOCK_LICENSE = "test.mock.license";
    public static final Logger LOG = Loggers.getLogger(LicenseMonitor.class.getName());
    public static final String ZK_QUORUM = "license.zookeeper.quorum";
    public static final Setting<String> ZK_QUORUM_SETTING = new Setting<>(ZK_QUORUM, "172.16.1.41:2181",
            Function.identity(), Setting.Property.NodeScope);

    public static final String LICENSE_ZNODE = "/license";
    public static final String STARTTIME_ZNODE = "/starttime";
    public static final String SERVERKEY_ZNODE = "/serverkey";
    public static final String SERINO_ZNODE = "/serino";
    public static final String STATUS_ZNODE = "/status";

    private static final int SESSION_TIMEOUT = 30000;
    private static LicenseMonitor INSTANCE = null;
    private Settings conf;

    /**
     * Double-checked lazy creation under the class lock; once INSTANCE exists, the conf argument
     * is ignored. A mock class is built with its no-arg constructor, and any failure becomes a
     * LicenseException carrying only the message.
     */
    public static LicenseMonitor getInstance(Settings conf) throws LicenseException {
        if (null == INSTANCE) {
            synchronized(LicenseMonitor.class) {
                if (null == INSTANCE) {
                    try {
                        String mockClassName = conf.get(MOCK_LICENSE);
                        if (null != mockClassName) {
                            INSTANCE = (LicenseMonitor)Class.forName(mockClassName).newInstance();
                        } else {
                            INSTANCE = new LicenseMonitor(conf);
                        }
                    } catch (Exception e) {
                        throw new LicenseException(e.getMessage());
                    }
                }
            }
        }
        return INSTANCE;
    }

    private ESLicense license = null;
    private ZooKeeper zooKeeper = null;
    private String licenseStr = null;

    public LicenseMonitor(Settings conf) throws IOException, KeeperException, InterruptedException {
        this.conf = conf;
        this.licenseStr = ZK_QUORUM_SETTING.get(conf);
        log.info("es license conf: " + this.licenseStr);
        // this.watcher is already set here because instance field initializers run before the
        // constructor body, even though the field is declared further down.
        this.zooKeeper = new ZooKeeper(this.licenseStr, SESSION_TIMEOUT, this.watcher, false);
        updateMeta();
    }

    /**
     * Reloads through a separate short-lived connection made by ESLicenseFactory, then sets the
     * watches again on this session.
     */
    public synchronized void updateMeta() throws IOException, KeeperException, InterruptedException {
        this.license = ESLicenseFactory.buildLicense(this.licenseStr);
        registerLicense();
    }

    /**
     * A null license triggers one reload attempt per call; failures are logged, and null may still
     * be returned.
     */
    public ESLicense getLicense() {
        if (null == this.license) {
            try {
                updateMeta();
            } catch (Exception e) {
                LicenseMonitor.LOG.error("Can not update meta because " + e);
            }
        }
        return this.license;
    }

    public void close() throws KeeperException, InterruptedException {
        this.zooKeeper.close();
    }

    /**
     * ZooKeeper watches fire only once, so they are set again after every reload; exists(path,
     * true) watches with the session's default watcher whether or not the node exists.
     */
    private void registerLicense() throws KeeperException, InterruptedException {
        this.zooKeeper.exists(LICENSE_ZNODE, true);
        this.zooKeeper.exists(STARTTIME_ZNODE, true);
        this.zooKeeper.exists(SERVERKEY_ZNODE, true);
        this.zooKeeper.exists(SERINO_ZNODE, true);
        this.zooKeeper.exists(STATUS_ZNODE, true);
    }

    /**
     * Reacts to every event, including session state changes, by reloading; exceptions from the
     * reload are dropped.
     */
    private Watcher watcher = new Watcher() {
        public void process(WatchedEvent event) {
            try {
                LOG.debug(event + "");
                updateMeta();
            } catch (Exception e) {
            }
        }
    };
}
