/*
 * Reads the broker URL and credentials from the installed app's manifest meta-data and turns them
 * into Moquette properties. It then starts a server whose authenticator compares each connection's
 * name and password with those values. The JUnit hooks only delegate to start() and stop(). stop()
 * clears the field, so a later start() builds a fresh server and calling stop() twice does nothing
 * more.
 */
package hk.ralteto.schoolinkdev;

import android.content.pm.PackageManager;
import android.os.Bundle;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.SchoolServer;

/**
 * A real MQTT broker (Moquette, in-process, in memory) where the app's manifest meta-data points:
 * MQTT_BROKER_URL (ssl://127.0.0.1:8883, TLS with the stand-in's self-signed certificate), accepting only
 * MQTT_USERNAME / MQTT_PASSWORD. The school's own connections (the stand-in's publisher, a test playing the
 * school) use plain TCP on 1883. A JUnit rule for the push tests (declare it after AppDriver); the launcher
 * calls start() and stop().
 */
public class MqttBroker extends ExternalResource {
    /**
     * Null until start() runs and again after stop(); stop() relies on this to skip a server that
     * never started.
     */
    private Server server;

    public MqttBroker start() throws Exception {
        Bundle meta = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
        URI url = URI.create(meta.getString("MQTT_BROKER_URL"));
        String user = meta.getString("MQTT_USERNAME"), password = meta.getString("MQTT_PASSWORD");
        Properties p = new Properties();
        p.setProperty("host", url.getHost());
        // The plain TCP port is always 1883, whatever port the URL names; only an ssl URL adds the
        // second, TLS listener below.
        p.setProperty("port", "1883");
        if ("ssl".equals(url.getScheme())) {
            // Called before the javax.net.ssl system properties are read, because the broker's key
            // store path and passwords are taken from them; the same trust store file then serves
            // as the TLS listener's PKCS12 key store.
            SchoolServer.sslContext();
            p.setProperty("ssl_port", Integer.toString(url.getPort()));
            p.setProperty("jks_path", System.getProperty("javax.net.ssl.trustStore"));
            p.setProperty("key_store_type", "pkcs12");
            p.setProperty("key_store_password", System.getProperty("javax.net.ssl.trustStorePassword"));
            p.setProperty("key_manager_password", System.getProperty("javax.net.ssl.trustStorePassword"));
        }
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(p), Collections.emptyList(), null,
                (clientId, name, pw) -> user.equals(name) && pw != null && password.equals(new String(pw, StandardCharsets.UTF_8)), null);
        return this;
    }

    public void stop() {
        if (server != null) server.stopServer();
        server = null;
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }
}
