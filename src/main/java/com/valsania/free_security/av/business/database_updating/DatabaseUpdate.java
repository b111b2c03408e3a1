/*
 * Downloads signature database updates and reports progress to the iUpdateListener given to
 * setListener, which the download paths call without a null check, so it must be set first.
 * downloadDbFile fetches one file over HTTP. goFtp starts downloadTask, which lists the files on
 * an FTP server and skips those already recorded in UpdateTable. For each remaining file it
 * downloads the file to updateds.db, appends it to android.db through mergeDatabase and records
 * its name. connect and downloadAndSaveFile are separate FTP helpers that use none of the
 * listener, context or size state.
 */
package com.valsania.free_security.av.business.database_updating;

import android.content.Context;
import android.os.AsyncTask;

import com.adeel.library.easyFTP;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.valsania.free_security.database_tables.UpdateTable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class DatabaseUpdate {

    Context context;
    iUpdateListener listener;
    SimpleDateFormat sdf;
    /**
     * Sum of the sizes of the remote files that downloadTask found with no UpdateTable record.
     */
    long updateSize = 0;

    public DatabaseUpdate(Context context) {
        this.context = context;
    }

    /**
     * Downloads url into directory path as file name, tagged downloadTest; progress goes to
     * onUpdate as a percentage and the outcome to onCompleted.
     */
    public void downloadDbFile(String url,String path,String name){
        AndroidNetworking.download(url,path,name)
                .setTag("downloadTest")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // Integer percentage computed in long arithmetic, e.g. 512 of 2048 bytes
                        // gives 51200 / 2048 = 25.
                        listener.onUpdate((int)(bytesDownloaded*100/totalBytes));
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        listener.onCompleted(true);
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onCompleted(false);
                    }
                });
    }

    public void setListener(iUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to port 21 and logs in on a new thread, so it returns at once; an IOException is
     * only printed and nothing is reported to the listener.
     */
    public void connect(String address, String userName, String password) {
        final FTPClient ftp = new FTPClient();

        Thread connectThread = new Thread (new Runnable(){
            @Override
            public void run() {
                try {
                    ftp.connect(address, 21);
                    ftp.login(userName, password);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }});
        connectThread.start();
    }

    public void goFtp(){
         // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
         new downloadTask(context).execute();
    }


    // this method is used to download a file from the FTP server into a local file
    public Boolean downloadAndSaveFile(String server, int portNumber,
                         String user, String password, String remoteFile, File downloadFile)
            throws IOException {

        FTPClient ftp = null;
        try {
            // create client object and set the file transfer type
            ftp = new FTPClient();
            ftp.connect(server, portNumber);
            ftp.login(user, password);
            // Binary type keeps the bytes unchanged and passive mode has the client open the data
            // connection; both are set before retrieveFile.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();

            // write the remote file into the local file
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
                // The inner finally closes the local file before the outer one logs out and
                // disconnects, whether retrieveFile returns or throws.
                return ftp.retrieveFile(remoteFile, outputStream); // true/false
            }
            finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }

        }
        finally {
            if (ftp != null) {
                ftp.logout();
                ftp.disconnect();
            }
        }
    }

    /**
     * Background job behind goFtp. Its result is null when nothing was new, a Failure message on
     * an exception and a success message otherwise, and onPostExecute turns it into listener
     * calls.
     */
    public class downloadTask extends AsyncTask<String,Void,String> {

        Context context;
        List<String> toDownload = new ArrayList<>();

        public downloadTask(Context context) {
            sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            // This runs on the worker thread, as do onCalculationSizeCompleted,
            // onNoAvailableUpdate and onUpdate here; only onCompleted arrives on the main thread.
            listener.onStarted();
            try{
                easyFTP easyFTP = new easyFTP();
                easyFTP.connect("ftp.updates.example","","");
                easyFTP.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                easyFTP.getFtpClient().enterLocalPassiveMode();

                // Each remote file whose name has no UpdateTable row is queued and its size added
                // to updateSize; recorded names were applied on an earlier run.
                for(int i=0;i<easyFTP.getFtpClient().listFiles().length;i++){
                    if(easyFTP.getFtpClient().listFiles()[i].getName().endsWith("")){
                        // check for the existence of this update in the database
                        if(UpdateTable.find(UpdateTable.class,"name = ?",easyFTP.getFtpClient().listFiles()[i].getName()).size()==0) {
                            updateSize+= easyFTP.getFtpClient().listFiles()[i].getSize();
                            toDownload.add(easyFTP.getFtpClient().listFiles()[i].getName());

                        }
                    }
                }

                // Exceptions from this callback are swallowed so they cannot abort the update.
                try{listener.onCalculationSizeCompleted();}
                catch (Exception e){}

                // Returning null makes onPostExecute skip onCompleted, so the listener hears only
                // onNoAvailableUpdate.
                if(toDownload.size()==0){
                    listener.onNoAvailableUpdate();
                    return null;
                }

                //download the needed versions :)
                for(int j=1;j<=toDownload.size();j++) {

			        // Progress is reported before each file downloads and is divided as integers
			        // before rounding: with 3 files, j = 1, 2, 3 gives 33, 66 and 100.
			        listener.onUpdate(Math.round(j*100/toDownload.size()));

                    // Every file is written to the same updateds.db in the app files directory, so
                    // it has to be merged before the next one is fetched.
                    easyFTP.downloadFile(toDownload.get(j-1),new File(context.getFilesDir().getAbsolutePath(), "updateds.db").getAbsolutePath());
                    // merge the two files
                    mergeDatabase();
                    // Saving the name with the current time in milliseconds makes the listing step
                    // skip this file on later runs.
                    UpdateTable updateTable = new UpdateTable();
                    updateTable.name = toDownload.get(j-1);
                    updateTable.date = System.currentTimeMillis();
                    updateTable.save();
                }
                return "Download Successful";
            }catch (Exception e){
                // Any exception ends the loop; files merged before it stay recorded, and the text
                // carries the prefix that onPostExecute looks for.
                return  "Failure : "+e.getLocalizedMessage();
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // no result when there was nothing to download
            if(s == null){
                return;
            }
            // A case-insensitive search for failure tells the two non-null results apart, since
            // Download Successful does not contain that word.
            if(!s.toLowerCase().contains("failure")){
                listener.onCompleted(true);
            }else{
                listener.onCompleted(false);
            }
        }
    }

    /**
     * Appends the whole of updateds.db to android.db in the files directory; the target is opened
     * in append mode so its earlier contents stay. Nothing happens when updateds.db is absent.
     */
    private void mergeDatabase() throws IOException {
        if(!new File(context.getFilesDir(),"updateds.db").exists()){
            return;
        }
        FileInputStream file = null;
        try {
            file = new FileInputStream(new File(context.getFilesDir(), "updateds.db"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(context.getFilesDir().getAbsoluteFile()+"/android.db", true);
        } catch (FileNotFoundException e) {
        }
        // An I/O error goes to the caller, which reports the failure and records no update, so it
        // is tried again.
        try {
            // readBytes loads the entire downloaded file into memory before this single write.
            fileOutputStream.write(readBytes(file));
        }
        finally {
            try {
                file.close();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, e.g. 2500 bytes arrive as 1024, 1024 and
     * 452. The stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int numberRead;
        while ((numberRead = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, numberRead);
        } return byteBuffer.toByteArray();
    }

}
