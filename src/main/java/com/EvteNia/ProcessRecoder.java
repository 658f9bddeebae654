/*
 * Keeps a running, timestamped text log of one game and writes it to a dated file when the game
 * ends, plus a static helper for error messages. addProcessLog appends under a private monitor,
 * resetProcessRecoder clears it, and saveProcessLog dumps whatever has been gathered at the time
 * it is called. saveToErrorLog is independent of any instance and serializes its writers with a
 * static lock.
 */
package com.EvteNia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessRecoder {
    //儲存過程紀錄
    private Object SyncRoot;
    /**
     * Grows by one "timestamp,  message" line per addProcessLog call until resetProcessRecoder
     * empties it.
     */
    private String processLog = "";

    ProcessRecoder(){
        this.SyncRoot = new Object();
    }

    void addProcessLog(String log) {
        synchronized (SyncRoot) {
            this.processLog += new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + ",  " + log + "\n";
        }
    }

    void resetProcessRecoder() {
        synchronized (SyncRoot) {
            this.processLog = "";
        }
    }

    void saveProcessLog(String judgeResult, String endFlag, List<Player> players, String startTime) {
        //儲存處理紀錄
        Date date = new Date();
        // Gives a path of the form ProcessLog/yyyy/MM/dd built from the current date, using the
        // platform separator.
        String folderName = String.format(
                "ProcessLog" + File.separator+
                        new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date));
        // Any end flag other than "Normal" gets its own subfolder, keeping abnormal endings apart
        // from normal games.
        if(!endFlag.equals("Normal")){
            folderName = folderName + File.separator + endFlag;
        }

        String fileName = "";
        for (Player p : players) {
            fileName = fileName + String.format("%s VS ", p.getPlayerName());
        }
        // Drops the trailing "VS " but keeps the space before it, so players A and B give "A VS B
        // (…)-judgeResult_endFlag.txt". An empty player list throws here, outside the try.
        fileName = fileName.substring(0, fileName.length() - 3);
        fileName = fileName + String.format("(%s)-%s_%s.txt",
                new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date),
                judgeResult, endFlag);



        File f = new File(folderName);
        if (!f.exists()) {
            // The result of mkdirs is not checked; if the folder can't be made, opening the file
            // fails and lands in the catch.
            f.mkdirs();
        }
        OutputStream fo = null;
        try {
            // Resolving both paths canonically means a player name or flag containing separators
            // or ".." that would move the file out of the dated folder fails the comparison and
            // throws.
            File logFile = new File(folderName + File.separator + fileName).getCanonicalFile();
            File logFolder = new File(folderName + File.separator + "_").getCanonicalFile().getParentFile();
            if (logFolder == null || !logFolder.equals(logFile.getParentFile())) {
                throw new IOException("Invalid process log file name: " + fileName);
            }
            fo = new FileOutputStream(logFile);
            //第一行寫入遊戲開始時間 (英文格式, am/pm 小寫)
            SimpleDateFormat format = new SimpleDateFormat("K:mma MMM d, y", Locale.ENGLISH);
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            format.setDateFormatSymbols(symbols);
            // startTime must be epoch milliseconds as text; a non-numeric value throws after the
            // file is already opened, leaving it empty.
            String startTimeText = format.format(new Date(Long.parseLong(startTime)));
            fo.write(String.format("%s\n", startTimeText).getBytes(StandardCharsets.UTF_8));
            // An empty log splits into one empty string, so the file then holds the header plus
            // one blank line.
            for (String log : this.processLog.split("\n")) {
                fo.write(String.format("%s\n", log).getBytes(StandardCharsets.UTF_8));
            }
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
            // a failed write still releases the file
            try {
                if (fo != null) fo.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        }
    }

    //將Error存在根目錄下的RoomMJErrorLog資料夾
    private static Lock saveToErrorLogSyncRoot = new ReentrantLock();
    /**
     * The static lock makes calls from all threads and instances write one at a time, so appends
     * to the same file don't interleave.
     */
    static void saveToErrorLog(String message) {
        try {
            saveToErrorLogSyncRoot.lock();
            Date date = new Date();
            String sDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            // The leading separator makes this folder sit at the filesystem root, not under the
            // working directory.
            String folderName = File.separator + "RoomMJErrorLog";
            String fileName = sDate + "_" + "RoomMJErrorLog.txt";
            File f = new File(folderName);
            if (!f.exists()) {
                f.mkdirs();
            }
            // appended, so two messages in the same second both stay
            try (OutputStream fo = new FileOutputStream(folderName + File.separator + fileName, true)) {
                // Each appended line repeats the per-second stamp used in the file name.
                message = String.format("%s, %s\n", sDate, message);
                fo.write(message.getBytes(StandardCharsets.UTF_8));
                fo.flush();
                fo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            saveToErrorLogSyncRoot.unlock();
        }
    }
}
