// Stand-in for com.adeel.library.easyFTP (the easyFTP library), which no registry serves: a thin wrapper around
// commons-net's FTPClient that connects on port 21, logs in and downloads files in binary mode.
package com.adeel.library;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class easyFTP {

    private final FTPClient ftpClient = new FTPClient();

    /** Connects to host on port 21 and logs in; an empty user name logs in as "anonymous". */
    public void connect(String host, String user, String password) throws IOException {
        ftpClient.setConnectTimeout(10000);
        ftpClient.connect(host, 21);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new IOException("FTP server refused the connection: " + reply);
        }
        String loginUser = user == null || user.isEmpty() ? "anonymous" : user;
        String loginPassword = password == null ? "" : password;
        if (!ftpClient.login(loginUser, loginPassword)) {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new IOException("FTP login failed for " + loginUser + ": " + reply);
        }
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /** Downloads remoteName from the server's working directory into the file at localPath (replaced). */
    public void downloadFile(String remoteName, String localPath) throws IOException {
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath))) {
            if (!ftpClient.retrieveFile(remoteName, out)) {
                throw new IOException("FTP download of " + remoteName + " failed: " + ftpClient.getReplyString());
            }
        }
    }
}
