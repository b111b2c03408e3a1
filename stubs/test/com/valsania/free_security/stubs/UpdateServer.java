// Stand-in for the app's signature update server (ftp.updates.example, which can't be had), test scope: an
// Apache FtpServer (ftpserver-core) that serves one folder read-only to anonymous users. stubs/hosts points the
// update host at this machine (surefire's -Djdk.net.hosts.file), so DatabaseUpdate talks to it unchanged.
// The sample update folder holds one signature database built at start from stubs/test/sample/signatures.sql
// (with sqlite-jdbc, so the launcher works outside Robolectric too).
package com.valsania.free_security.stubs;

import com.valsania.free_security.av.engine.CRC64;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class UpdateServer {

    /** The stand-in's sources (SQL text and sample file), relative to the project folder (the working directory). */
    public static final File SAMPLE_SOURCES = new File("stubs/test/sample");
    /** The sample file whose CRC64 is a signature of the sample database (found as "Spyware.Sample"). */
    public static final File SAMPLE_FILE = new File(SAMPLE_SOURCES, "sample-threat.txt");
    /** The name of the sample database in the update folder, as the app records it in UpdateTable. */
    public static final String SAMPLE_UPDATE = "signatures-1.db";

    private final FtpServer server;

    private UpdateServer(FtpServer server) {
        this.server = server;
    }

    /** Serves folder (which must exist) on port, read-only, to the user "anonymous" with any password. */
    public static UpdateServer start(File folder, int port) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());

        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(true);
        // DatabaseUpdate.goFtp never logs out, so leave room for many sessions in one test run.
        connectionConfig.setMaxLogins(100);
        connectionConfig.setMaxAnonymousLogins(100);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

        // No WritePermission among the authorities: uploads, deletes and renames are refused.
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(folder.getAbsolutePath());
        List<Authority> authorities = Collections.singletonList(new ConcurrentLoginPermission(0, 0));
        anonymous.setAuthorities(authorities);
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        userManager.save(anonymous);
        serverFactory.setUserManager(userManager);

        FtpServer server = serverFactory.createServer();
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Writes the sample update folder: SAMPLE_UPDATE, a SQLite database made from signatures.sql with the CRC64 of
     * SAMPLE_FILE among its signatures. Returns the database file.
     */
    public static File writeSampleFolder(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        if (!SAMPLE_FILE.isFile()) {
            throw new FileNotFoundException(SAMPLE_FILE.getAbsolutePath());
        }
        String sql = new String(Files.readAllBytes(new File(SAMPLE_SOURCES, "signatures.sql").toPath()),
                StandardCharsets.UTF_8);
        File database = new File(folder, SAMPLE_UPDATE);
        database.delete();
        // One statement at a time, comments dropped; :sample_crc64 is the only parameter.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath())) {
            for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
                if (statement.trim().isEmpty()) {
                    continue;
                }
                try (PreparedStatement prepared = connection.prepareStatement(statement)) {
                    if (prepared.getParameterMetaData().getParameterCount() > 0) {
                        prepared.setString(1, Long.toString(CRC64.getCrc64fromFile(SAMPLE_FILE)));
                    }
                    prepared.execute();
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return database;
    }

    /** Launcher: writes the sample folder (args[0], else a new temporary folder) and serves it on port 21 until killed. */
    public static void main(String[] args) throws Exception {
        File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("update-server").toFile();
        writeSampleFolder(folder);
        start(folder, 21);
        System.out.println("Update server stand-in: serving " + folder.getAbsolutePath()
                + " on port 21 (anonymous, read-only) until killed");
        Thread.currentThread().join();
    }
}
