/*
 * Extracts zip archives, either from a file path or from an app asset, into a target folder. Both
 * public methods walk the entries with ZipInputStream and create folders for directory entries.
 * Every entry name passes through resolveEntry(), which throws IOException if the canonical target
 * lies outside the folder. copyEntry() then streams the current entry into its file, overwriting
 * existing content.
 */
package com.elvilia.apkupdate;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /**
     * Canonical paths resolve ".." before comparison: with folder /data/g, entry "a/b.txt" maps to
     * /data/g/a/b.txt, while "../x" becomes /data/x and is rejected. The trailing separator in
     * prefix stops /data/gx from passing as inside /data/g; the folder itself is allowed.
     */
    private static File resolveEntry(String folderPath, String entryName) throws IOException {
        File base = new File(folderPath).getCanonicalFile();
        File target = new File(folderPath + File.separator + entryName).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * 把 zis 当前条目的内容写入 file
     */
    private static void copyEntry(ZipInputStream zis, File file) throws IOException {
        // A non-appending stream truncates any existing file; zis.read returns -1 at the end of
        // the current entry, not of the archive, so only this entry is copied.
        FileOutputStream fos = new FileOutputStream(file);
        int len;
        byte[] buffer = new byte[1024];
        try {
            while ((len = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
        } finally {
            fos.close();
        }
    }

    public static void UnZipAssetsFolder(Context context, String assetsFilePath, String saveFolderPath) throws Exception {
        AssetManager assetManager = context.getAssets();
        ZipInputStream zis = new ZipInputStream(assetManager.open(assetsFilePath));
        ZipEntry entry = null;
        while ((entry = zis.getNextEntry()) != null) {
            String fileName = entry.getName();
            if (entry.isDirectory()) {
                // Directory entry names end with a slash, so "maps/" becomes "maps" before
                // resolution; mkdirs also creates any missing parents.
                fileName = fileName.substring(0, fileName.length() - 1);
                File folder = resolveEntry(saveFolderPath, fileName);
                folder.mkdirs();
                continue;
            }
            LogUtil.log(saveFolderPath + File.separator + fileName);
            File file = resolveEntry(saveFolderPath, fileName);
            if (!file.exists()) {
                LogUtil.log("Create the file:" + saveFolderPath + File.separator + fileName);
                // Parents are created here as well, since a file entry can be read without a
                // separate directory entry for its folder.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            copyEntry(zis, file);
        }
        zis.close();
    }

    /**
     *
     * @param zipFilePath 待解压的文件路径
     * @param saveFileFolderPath 解压到的目标文件夹地址
     * @throws Exception
     */
    public static void UnZipFolder(String zipFilePath, String saveFileFolderPath) throws Exception {
        // A missing zip is only logged; no exception reaches the caller.
        if (new File(zipFilePath).exists()) {
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();
                if (entry.isDirectory()) {//文件夹路径
                    // Same slash trimming as in UnZipAssetsFolder, e.g. "levels/" becomes
                    // "levels".
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File folder = resolveEntry(saveFileFolderPath, fileName);
                    folder.mkdirs();
                } else {//文件路径
                    LogUtil.log(saveFileFolderPath + File.separator + fileName);
                    File file = resolveEntry(saveFileFolderPath, fileName);
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    copyEntry(zis, file);
                }
            }
            zis.close();
            fis.close();
        } else {
            LogUtil.log("文件不存在：" + zipFilePath);
        }
    }
}
