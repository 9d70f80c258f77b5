/*
 * Checks whether the client folder under APPDATA holds enough data and, if not, downloads an
 * archive and extracts it there. Callers reach the check through getProperty as a Runnable.
 * checkClient measures the folder with calculateDirectorySize and, below the threshold, calls
 * installClient, which downloads, unzips and then deletes the archive. The constructor creates the
 * folder first, so it normally exists when the check runs.
 */
package ru.dortevex.checkclient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

public class CheckClient implements IModule {
    private static final File GAME_DIR = new File(System.getenv("APPDATA"), ".bocchicraft");
    /**
     * Threshold of 500 MiB, which is 524,288,000 bytes, counted without the excluded directories.
     */
    private static final long MIN_CLIENT_SIZE = 500L * 1024L * 1024L;
    private static final String CLIENT_URL = "https://downloads.gameclient.example/client.zip";
    // Directories that are not counted toward the installed client size
    private static final Set<String> EXCLUDED_DIRS = new HashSet<String>() {{
        add("mods");
        add("logs");
        add("crash-reports");
        add("config");
    }};

    public CheckClient() {
        if (!GAME_DIR.exists() && !GAME_DIR.mkdirs()) {
            Logger.warn("Не удалось создать директорию клиента: " + GAME_DIR);
        }
    }

    @Override
    public void init() {
        Logger.info("CheckClient: инициализация");
    }

    @Override
    public String getName() {
        return "CheckClient";
    }

    @Override
    public Object getProperty(String key) {
        if ("checkClient".equals(key)) {
            // The method reference lets the caller run the check later. Any other key, null
            // included, yields null.
            return (Runnable) this::checkClient;
        }
        return null;
    }

    /**
     * Every exception is caught and logged, so the caller never sees a failure, and a failed
     * install is only logged.
     */
    public void checkClient() {
        try {
            if (!isClientInstalled()) {
                Logger.warn("Клиент отсутствует или повреждён — установка обязательна");
                installClient();
            } else {
                Logger.info("Клиент установлен (" + getClientSizeMb() + " MB)");
            }
        } catch (Exception e) {
            Logger.error("Ошибка проверки клиента: " + e.getMessage());
        }
    }

    private boolean isClientInstalled() {
        return GAME_DIR.exists() && calculateDirectorySize(GAME_DIR) >= MIN_CLIENT_SIZE;
    }

    private long getClientSizeMb() {
        // Integer division truncates, so 734,003,199 bytes reports 699 MB.
        return calculateDirectorySize(GAME_DIR) / 1024 / 1024;
    }

    private void installClient() {
        File zip = new File(GAME_DIR, "client.zip");
        try {
            downloadClient(zip);
            unzip(zip);
            Files.deleteIfExists(zip.toPath());
            Logger.info("Клиент успешно установлен");
        } catch (Exception e) {
            // Only the archive is removed here. Partly extracted files are cleaned up inside unzip
            // before it rethrows.
            zip.delete();
            Logger.error("Ошибка установки клиента: " + e.getMessage());
        }
    }

    private long calculateDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            // The check runs at every depth because the recursion repeats it. Lowercasing the name
            // also excludes "Mods" or "LOGS". An entry that is neither a file nor a directory
            // recurses and adds 0, since its listFiles returns null.
            if (file.isDirectory() && EXCLUDED_DIRS.contains(file.getName().toLowerCase())) continue;
            if (file.isFile()) size += file.length();
            else size += calculateDirectorySize(file);
        }
        return size;
    }

    private void downloadClient(File target) throws IOException {
        Logger.info("Скачивание клиента...");
        // The checkclient.url system property, when set, replaces the default address.
        try (InputStream in = new URL(System.getProperty("checkclient.url", CLIENT_URL)).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Logger.info("client.zip загружен");
    }

    private void unzip(File zip) throws IOException {
        Logger.info("Распаковка клиента...");
        // The trailing separator keeps a sibling such as ".bocchicraft2" from passing the prefix
        // test below.
        String basePath = GAME_DIR.getCanonicalPath() + File.separator;
        List<File> written = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(GAME_DIR, entry.getName());
                // Skip entries that would resolve outside the client directory
                if (!out.getCanonicalPath().startsWith(basePath)) {
                    Logger.error("Недопустимый путь в архиве: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!out.exists() && !out.mkdirs()) {
                        Logger.error("Не удалось создать директорию: " + out);
                    }
                } else {
                    File parent = out.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        Logger.error("Не удалось создать директорию: " + parent);
                        continue;
                    }
                    // The file is recorded before writing, so a partly written file is also
                    // deleted on an IOException.
                    written.add(out);
                    try (OutputStream os = Files.newOutputStream(out.toPath())) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // only this entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only files written in this run are deleted. Created directories stay, and rethrowing
            // lets installClient log the error and remove the archive.
            for (File file : written) file.delete();
            throw e;
        }
    }
}
