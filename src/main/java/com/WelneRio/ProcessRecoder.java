/*
 * Collects timestamped progress lines for one game in memory and writes them to a per-game text
 * file; separately, it appends error messages to error files named to the second. addProcessLog
 * and resetProcessRecoder change the buffer under SyncRoot. saveProcessLog writes the buffer's
 * current content after a start-time header. saveToErrorLog is static and is shared by all
 * instances through one lock.
 */
package com.WelneRio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessRecoder
{
    private Object SyncRoot;
    private String processLog = "";

    public ProcessRecoder()
    {
        SyncRoot = new Object();
    }

    public void addProcessLog(String message)
    {
        synchronized(SyncRoot)
        {
            // Each entry is a millisecond timestamp, a comma and two spaces, then the message and
            // a newline, so one message is one line unless it contains newlines itself.
            processLog += String.format("%s,  ", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
            processLog += String.format("%s\n", message);
        }
    }

    public void resetProcessRecoder()
    {
        synchronized(SyncRoot)
        {
            processLog = "";
        }
    }



    /**
     * players must not be empty, or trimming the " VS " suffix throws outside the try.
     * gameStartTimeStamp is epoch milliseconds as text.
     */
    public void saveProcessLog(String judgeResult, String saveSituation, List<Player> players, String gameStartTimeStamp)
    {
        Date date = new Date();

        // Folders nest by year, month and day under ProcessLog, with a further subfolder named
        // after saveSituation unless it is "Normal".
        String folderName = String.format("ProcessLog" + File.separator +
            new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date));

        if (!saveSituation.equals("Normal"))
            folderName += File.separator + saveSituation;
        String boardEndingRecordFileName = "";
        for (Player player : players)
            boardEndingRecordFileName += String.format("%s VS ", player.getPlayerName());
        // For players A and B the loop builds "A VS B VS "; cutting three chars leaves "A VS B ",
        // and the bracketed time, result and situation are appended after it.
        boardEndingRecordFileName = boardEndingRecordFileName.substring(0, boardEndingRecordFileName.length() - 3);
        boardEndingRecordFileName += String.format("(%s)-%s_%s.txt", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), judgeResult, saveSituation);

        File file = new File(folderName);
        if (!file.exists())
            file.mkdirs();
        // The file is opened without append, so a second save with the same names, second, result
        // and situation replaces the earlier file.
        try (OutputStream outputStream = new FileOutputStream(folderName + File.separator + boardEndingRecordFileName))
        {
            // K is the 0-11 hour and mm the two-digit minute, so 15:05 prints "3:05pm" and noon
            // prints "0:00pm".
            SimpleDateFormat format = new SimpleDateFormat("K:mma MMM d, y", Locale.ENGLISH);  // 12小時制寫法
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
            symbols.setAmPmStrings(new String[] { "am", "pm" });
            format.setDateFormatSymbols(symbols);
            // A gameStartTimeStamp that does not parse as a long throws here; the catch below
            // reports it, and the file is left empty.
            String start_time = format.format(new Date(Long.parseLong(gameStartTimeStamp)));

            String rowOfBoardEndingRecord = String.format("%s\n", start_time);
            outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
            // An empty log still splits into one empty string, so the file then ends with a blank
            // line after the header.
            String[] processLogArray = processLog.split("\n");
            for (String processLogItem : processLogArray)
            {
                rowOfBoardEndingRecord = String.format("%s\n", processLogItem);
                outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
            }
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static Lock saveToErrorLogSyncRoot = new ReentrantLock();

    /**
     * The lock serialises writers. Each call appends to a file named to the second, so two calls
     * in the same second both stay.
     */
    public static void saveToErrorLog(String message)
    {
        try
        {
            saveToErrorLogSyncRoot.lock();
            Date date = new Date();
            String timeString = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            // The leading separator makes the path start at the file-system root rather than the
            // working directory.
            String folderName = String.format("%sRoomEWNErrorLog", File.separator);
            String fileName = String.format("%s_%s", timeString, "RoomEWNErrorLog.txt");

            File file = new File(folderName);
            if (!file.exists())
                file.mkdirs();


            try (OutputStream outputStream = new FileOutputStream(folderName + File.separator + fileName, true))
            {
                String rowOfBoardEndingRecord = String.format("%s, %s\n", timeString, message);
                outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        finally
        {
            // Released in finally, so an unexpected exception while writing cannot leave other
            // writers blocked.
            saveToErrorLogSyncRoot.unlock();
        }
    }
}
