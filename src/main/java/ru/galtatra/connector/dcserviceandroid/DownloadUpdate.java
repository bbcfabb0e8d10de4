package ru.galtatra.connector.dcserviceandroid;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import ru.galtatra.dcupdater.config.VersionConfigModel;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Version;

class DownloadUpdate extends AsyncTask<SettingsFTP,Object, File> {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * OnDone receives the downloaded file or null; the three OnProgress overloads match progress
     * calls with one, two or three values.
     */
    public interface IAsynHandler {
        void OnDone(File file);
        void OnProgress(String msg);
        void OnProgress(String caption, String echoMsg, String msg);
        void OnProgress(String msg, String[] actions);
    }

    public static final String FILE_VERSION = "android.xml";
    private final UpdateSettings updateSettings;

    public DownloadUpdate(UpdateSettings iUpdate){
            this.updateSettings = iUpdate;
    }

    private File downloadVersionFile(SettingsFTP ftp) {
        FTPClient ftpClient = new FTPClient();
        File file = null;
        // Connection attempts give up after 5000 ms.
        ftpClient.setConnectTimeout(5000);

        File downloadDir = MainActivity.getDownloadDir(updateSettings.getApplicationContext());
        try {
            ftpClient.connect(ftp.getAddress());
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                throw new IOException("Exception in connecting to FTP Server");
            }
            // A null or empty login or password is replaced by "anonymous" independently of the
            // other.
            if (!ftpClient.login(Utils.isNullOrEmpty(ftp.getLogin()) ? "anonymous" : ftp.getLogin()
                    , Utils.isNullOrEmpty(ftp.getPassword()) ? "anonymous" : ftp.getPassword())) {
                throw new IOException(ftpClient.getReplyString());
            }
            // Binary mode keeps the package bytes unchanged, and passive mode has the client open
            // the data connections.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();

            // Load File xml from server
            String fileSave = downloadDir.getPath() + File.separator + FILE_VERSION;
            boolean retrieved;
            // The stream is closed by try-with-resources before the file is checked and parsed.
            try (FileOutputStream f = new FileOutputStream(fileSave)) {
                retrieved = ftpClient.retrieveFile(FILE_VERSION, f);
            }
            File versionFile = new File(fileSave);
            if (!retrieved || !versionFile.exists()) {
                throw new IOException("Exception in connecting to FTP Server");
            }
            VersionConfigModel model;
            try (FileInputStream input = new FileInputStream(versionFile)) {
                model = VersionConfigModel.parse(input);
            }
            if (model != null && !Utils.isNullOrEmpty(model.Path) && Version.compareVersions(model.Version, "0.0.0.0") > 0 && Version.compareVersions(ServiceMain.Version, model.Version) < 0) {
                String versionDir = downloadDir + File.separator + model.Version + File.separator + new File(model.Path).getName();
                File updateFile = new File(versionDir);
                // When Path contains the server address, everything up to the end of the address
                // is cut off: "srv/dir/app.apk" with address "srv" becomes "/dir/app.apk" on the
                // server.
                String path = model.Path.contains(ftp.getAddress())
                        ? model.Path.substring(ftp.getAddress().length() + model.Path.indexOf(ftp.getAddress()))
                        : model.Path;

                // Any existing copy is deleted, so updateDialog always downloads afresh.
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                file = updateDialog(ftpClient, path, updateFile, model.Version);

            } else if(model != null){
                publishProgress("Обновление не требуется, версия на сервере " + model.Version);
            } else {
                publishProgress("Ошибка файла версии");
            }
        }
        catch (Exception e) {
            publishProgress(e.getMessage());
        } finally {
            try {
                // Runs on success and on failure, so the connection is always closed.
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    private File updateDialog(FTPClient ftpClient, String path, File file, String version) throws Exception {
        publishProgress("Найдена версия новее. Будет скачана новая версия " + version);
        // Creates the per-version folder before the file is written into it.
        file.getParentFile().mkdirs();
        if (!file.exists()) {
            boolean retrieved;
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                retrieved = ftpClient.retrieveFile(path, fileOut);
            }
            // The partial file is deleted when retrieval fails, so installMessage then reports
            // that there is no file to install.
            if (!retrieved) {
                file.delete();
            }
        }
        return installMessage(file);
    }

    private File installMessage(File file) throws Exception {
        if (file == null || !file.exists()) {
            publishProgress("Не найдено файла для установки");
            return null;
        } else{
            // Tells the user that the file is ready and names the update button from resources to
            // press for installation.
            publishProgress("Файл " + file.getName() + " загружен, для установки требуется нажать кнопку" + " \"" +
                    AndroidContextProvider.getInstance().getContext().getResources().getString(R.string.update_service) + "\"" +
                    " в основном меню");
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        if (updateSettings != null) {
            updateSettings.OnDone(file);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (updateSettings != null) {
            // Dispatches by count: one String, a message with an action array, or three strings.
            // Any other count yields "Unknown message", and the casts assume exactly those types.
            switch (values.length){
                case 1: updateSettings.OnProgress((String) values[0]);
                break;
                case 2: updateSettings.OnProgress((String) values [0], (String[]) values[1]);
                    break;
                case 3: updateSettings.OnProgress((String) values [0], (String) values[1], (String) values[2]);
                    break;
                default: updateSettings.OnProgress("Unknown message");
            }
        }
    }

    @Override
    protected File doInBackground(SettingsFTP... params) {
        // Only the first SettingsFTP argument is used.
        return downloadVersionFile(params[0]);
    }
}
