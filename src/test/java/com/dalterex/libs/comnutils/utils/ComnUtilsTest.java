/*
 * Exercises the common-utils library under Robolectric: the file logger and toasts, the background
 * task helpers and pools, the file copy, move and archive helpers, version comparison and byte
 * conversions. VLog and VThreadPool hold process-wide static state, so the tests that change it
 * put it back in finally blocks. The await helper drives the main looper while it polls a
 * condition, which is how results posted back to the main thread reach the test.
 */
package com.dalterex.libs.comnutils.utils;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.dalterex.libs.comnutils.ui.VToast;
import com.dalterex.libs.comnutils.utils.async.AsyncUtils;
import com.dalterex.libs.comnutils.utils.async.VTask;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging and toasts, background work, files, version compare and byte conversions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComnUtilsTest {
    /**
     * A fresh folder for each test, deleted after it, holds every file the tests create.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the main looper until done holds, for at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns without
        // touching the looper. Once 10 s have passed, the assertTrue fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean logsWritten() {
        // Reads VLog's pending queue while holding VLog.logLock; an empty queue counts as
        // everything written.
        VLog.logLock.lock();
        try {
            return VLog.pendingLogs.isEmpty();
        } finally {
            VLog.logLock.unlock();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Points VLog at another folder while its thread waits, so no entry goes to a null path; a
     * null folder (none set before) leaves the test's own.
     */
    private static void logTo(String folder) {
        if (folder == null) {
            return;
        }
        VLog.logLock.lock();
        try {
            VLog.FolderPath = null;
            VLog.updateStoragePath(folder);
        } finally {
            VLog.logLock.unlock();
        }
    }

    @Test
    public void vlogWritesAndRotatesItsFilesAndVToastShowsText() throws Exception {
        String previous = VLog.FolderPath; // taken once per process: this test sets its own
        File first, second;
        try {
            logTo(tmp.newFolder("log").getPath());
            // Writes 600 lines of 1000 characters each; the assertions expect the first file to
            // end up larger than FILE_MAX_SIZE, so the log rotates.
            char[] line = new char[1000];
            Arrays.fill(line, 'x');
            for (int i = 0; i < 600; i++) {
                VLog.i("Cam", new String(line));
            }
            // The queue is drained before the warning is logged, so the warning cannot be written
            // ahead of the large batch.
            await(ComnUtilsTest::logsWritten);
            VLog.w("Cam", "after rotation");
            await(ComnUtilsTest::logsWritten);
            first = new File(VLog.getLogFilePath(1));
            second = new File(VLog.getLogFilePath(2));
        } finally {
            // Restores the earlier folder before the assertions, which read the files through the
            // paths captured above.
            logTo(previous);
        }
        assertTrue(first.length() > VLog.FILE_MAX_SIZE);
        assertFalse(read(first).contains("after rotation"));
        // The expected line is [tag][WARN][thread name] followed by the message, and the thread is
        // the calling one, here the test thread.
        assertTrue(read(second).contains("[Cam][WARN][" + Thread.currentThread().getName() + "] after rotation"));

        VToast.init(RuntimeEnvironment.getApplication());
        VToast.makeShort("saved");
        // Idles the looper so the toast queued for the main thread is shown before its text is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vlogMakesItsFolderWritesAfterDeletesZipsEachFileOnceAndNoLogMutes() throws Exception {
        String previous = VLog.FolderPath;
        int level = VLog.logLevel;
        try {
            logTo(new File(tmp.getRoot(), "app/log").getPath()); // not made yet
            VLog.w("Cam", "before delete");
            await(ComnUtilsTest::logsWritten);
            // Deleting all the log files and logging again checks that the file at the current
            // index is created again.
            VLog.delAllLogFiles();
            VLog.w("Cam", "after delete");
            await(ComnUtilsTest::logsWritten);
            assertTrue(read(new File(VLog.getLogFilePath(VLog.logFileIndex))).contains("after delete"));

            Files.write(new File(VLog.SYS_LOG_PATH).toPath(), "sys".getBytes(UTF_8));
            // Clearing ShadowLog first means the error check below sees only what getLogZip
            // logged.
            ShadowLog.clear();
            assertTrue(VLog.getLogZip("logs", "").isFile());
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.type == Log.ERROR); // a second xxx_sys.txt fails as a duplicate entry
            }

            // With NO_LOG set, w returns -1, which the assertion checks.
            VLog.setLogLevel(VLog.NO_LOG);
            assertEquals(-1, VLog.w("Cam", "muted"));
        } finally {
            logTo(previous);
            // The log level is process-wide as well, so it is put back for later tests.
            VLog.logLevel = level;
        }
    }

    @Test
    public void backgroundWorkRunsOffTheMainThreadAndReportsBack() throws Exception {
        Thread main = Thread.currentThread();
        List<String> log = new CopyOnWriteArrayList<>();
        // doBackground returns -1 when it runs on the test thread, and "four" has length 4. The
        // expected "post 4 true" therefore shows both that the work ran off the main thread and
        // that the result was posted on it.
        VTask<String, Integer> task = new VTask<String, Integer>() {
            @Override public Integer doBackground(String param) { return Thread.currentThread() == main ? -1 : param.length(); }
            @Override public void doPost(Integer result) { log.add("post " + result + " " + (Thread.currentThread() == main)); }
        };
        task.start("four");
        // doPost runs on the main thread, so await has to idle the main looper for it to arrive.
        await(() -> !log.isEmpty());
        assertEquals("post 4 true", log.get(0));

        CountDownLatch ended = new CountDownLatch(1);
        // An exception thrown in vrun is handed to onException, and onEnd still runs afterwards,
        // which is what the latch waits for.
        new VRunnable("failing") {
            @Override public void vrun() { throw new IllegalStateException("boom"); }
            @Override public void onException(Exception ex) { log.add(ex.getMessage()); }
            @Override public void onEnd() { ended.countDown(); }
        }.start();
        assertTrue(ended.await(5, SECONDS));
        assertEquals("boom", log.get(1));

        CountDownLatch both = new CountDownLatch(2);
        for (String name : new String[]{"first", "second"}) {
            // The single-thread pool runs the tasks in submission order, so "first" comes before
            // "second" at log indexes 2 and 3.
            VSingleThreadPool.start(new VRunnable(name) {
                @Override public void vrun() { log.add(name); both.countDown(); }
            });
        }
        assertTrue(both.await(5, SECONDS));
        assertEquals(Arrays.asList("first", "second"), log.subList(2, 4));

        List<Long> steps = new CopyOnWriteArrayList<>();
        VStepRunnable stepper = new VStepRunnable("poll") {
            @Override public void onStep() { steps.add(System.currentTimeMillis()); }
        };
        // Per the assertions below, the worker sleeps up to 1500 ms after each step. A resume
        // during that sleep starts the next step early, and a sleep that runs its full length
        // stops the worker, which leaves exactly two steps here.
        stepper.setTimeOut(1500);
        stepper.resume();
        await(() -> steps.size() == 1 && stepper.sleeping);
        stepper.resume(); // wakes the sleeping worker for the next step at once
        await(() -> stepper.stopped); // a full sleep without a wake ends it
        assertEquals(2, steps.size());
        // Two steps under 1500 ms apart show that the second step came from the wake, not from a
        // full sleep.
        assertTrue(steps.get(1) - steps.get(0) < 1500);

        VTimer timer = new VTimer("tick");
        CountDownLatch ticked = new CountDownLatch(1);
        timer.schedule(new TimerTask() {
            @Override public void run() { ticked.countDown(); }
        }, 10);
        assertTrue(ticked.await(5, SECONDS));
        timer.cancel();
        assertTrue(timer.isCancel());

        List<Object> posted = new CopyOnWriteArrayList<>();
        // Runs a plain AsyncTask with one parameter; onPostExecute comes through the main looper,
        // which is why await is used.
        AsyncUtils.asyncTaskExecParam(new AsyncTask<Object, Void, Object>() {
            @Override protected Object doInBackground(Object... params) { return params[0] + " done"; }
            @Override protected void onPostExecute(Object result) { posted.add(result); }
        }, "upload");
        await(() -> !posted.isEmpty());
        assertEquals("upload done", posted.get(0));
    }

    @Test
    public void failedRejectedAndRestartedWorkRunsAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        List<Integer> posted = new CopyOnWriteArrayList<>();
        VTask<String, Integer> flaky = new VTask<String, Integer>() {
            @Override public Integer doBackground(String param) {
                // The first run throws and the second returns its parameter's length; "again" has
                // 5 letters, the value expected in posted.
                if (runs.incrementAndGet() == 1) throw new IllegalStateException("no card");
                return param.length();
            }
            @Override public void doPost(Integer result) { posted.add(result); }
        };
        flaky.start("first");
        // Waits for the failed run to leave the pool's worker list before the same task is started
        // again.
        await(() -> runs.get() == 1 && VThreadPool.getInstance().getWorkers().isEmpty());
        flaky.start("again");
        await(() -> !posted.isEmpty());
        assertEquals(5, (int) posted.get(0));

        VThreadPool.init(1, 1, 1);
        VThreadPool.getInstance().reset();
        CountDownLatch release = new CountDownLatch(1);
        ThreadPoolExecutor old = VThreadPool.getInstance().executor;
        try {
            // The first two tasks block on the latch; this is what makes the third one be
            // rejected, as the comment says.
            for (int i = 0; i < 3; i++) { // the third is rejected and goes to a new executor
                VThreadPool.start(new VRunnable("busy" + i) {
                    @Override public void vrun() { try { release.await(); } catch (InterruptedException ignored) { } }
                });
            }
            // A different executor object shows that the rejection moved the pool onto a new
            // executor.
            assertTrue(old != VThreadPool.getInstance().executor);
            release.countDown();
            // awaitTermination returns true only once the executor has been shut down and its
            // tasks have finished, so the old executor was shut down when it was replaced.
            assertTrue(old.awaitTermination(5, SECONDS));
        } finally {
            release.countDown();
            // Re-initialises and resets the shared pool so later tests do not run on the setup
            // made for this check.
            VThreadPool.init(15, 45, 1);
            VThreadPool.getInstance().reset();
        }

        AtomicInteger steps = new AtomicInteger();
        CountDownLatch inStep = new CountDownLatch(1), leave = new CountDownLatch(1);
        VStepRunnable stepper = new VStepRunnable("restart") {
            @Override public void onStep() {
                // Only the first step blocks; any later step returns at once and just adds to the
                // count.
                if (steps.incrementAndGet() > 1) return;
                inStep.countDown();
                // Retries after an interrupt, so this step returns only once leave is released.
                while (leave.getCount() > 0) { try { leave.await(); } catch (InterruptedException ignored) { } }
            }
        };
        stepper.setTimeOut(3000);
        stepper.resume();
        assertTrue(inStep.await(5, SECONDS));
        // Kept so it can be joined after release, since the worker started by resume below is a
        // different thread.
        Thread first = stepper.workerThread;
        stepper.destroy();
        stepper.resume(); // a new worker while the first is still inside onStep
        await(() -> steps.get() == 2 && stepper.sleeping);
        leave.countDown();
        first.join(2000);
        assertEquals(2, steps.get()); // the first worker ends instead of stepping on
        // The second worker is still alive, sleeping between steps, so stopped stays false until
        // the final destroy.
        assertFalse(stepper.stopped);
        stepper.destroy();
    }

    @Test
    public void filesAreSavedCopiedMovedZippedAndUnpacked() throws Exception {
        File root = tmp.getRoot();
        String note = new File(root, "note.txt").getPath();
        // getFileContent joins the lines without their line breaks, which is why "line oneline
        // two" is expected.
        FileUtils.saveToFile("line one\nline two", note);
        assertEquals("line oneline two", FileUtils.getFileContent(note));
        assertTrue(FileUtils.copyFile(note, root + "/copy.txt"));
        // Copying a source that does not exist returns false rather than throwing.
        assertFalse(FileUtils.copyFile(root + "/missing.txt", root + "/x.txt"));
        // The target is a folder, created here, and the file keeps its name inside it.
        assertTrue(FileUtils.moveFile(root + "/copy.txt", root + "/album/2024"));
        assertEquals("line oneline two", FileUtils.getFileContent(root + "/album/2024/copy.txt"));
        assertTrue(FileUtils.moveDirectory(root + "/album", root + "/moved"));
        assertTrue(new File(root, "moved/2024/copy.txt").isFile());
        assertFalse(new File(root, "album").exists());

        File zip = new File(root, "notes.zip");
        // Files given directly go in under their bare names, so unzipping yields a flat note.txt
        // and copy.txt.
        FileUtils.zipFiles(Arrays.asList(new File(note), new File(root, "moved/2024/copy.txt")), zip, "");
        File unzipped = tmp.newFolder("unzipped");
        // With true, the zip is removed after unpacking, as the next assertion checks.
        assertTrue(CommonUtil.unZip(zip.getPath(), unzipped.getPath(), true));
        assertFalse(zip.exists());
        assertEquals(new TreeSet<>(Arrays.asList("copy.txt", "note.txt")), new TreeSet<>(Arrays.asList(unzipped.list())));
        assertEquals("line oneline two", FileUtils.getFileContent(unzipped + "/copy.txt"));
        File folderZip = new File(root, "album.zip"); // entries moved/2024/copy.txt, no folder entries
        FileUtils.zipFiles(Arrays.asList(new File(root, "moved")), folderZip, "");
        assertTrue(CommonUtil.unZip(folderZip.getPath(), tmp.newFolder("unzipped2").getPath(), false));
        assertEquals("line oneline two", FileUtils.getFileContent(root + "/unzipped2/moved/2024/copy.txt"));

        byte[] payload = "firmware".getBytes(UTF_8);
        File tar = new File(root, "fw.tar"), tgz = new File(root, "fw.tar.gz");
        for (File archive : new File[]{tar, tgz}) {
            try (OutputStream file = new FileOutputStream(archive);
                 TarArchiveOutputStream out = new TarArchiveOutputStream(archive == tgz ? new GzipCompressorOutputStream(file) : file)) {
                // A directory entry comes before the file entry, so every unpacker meets both
                // kinds of entry.
                out.putArchiveEntry(new TarArchiveEntry("bin/"));
                out.closeArchiveEntry();
                TarArchiveEntry entry = new TarArchiveEntry("bin/fw.img");
                entry.setSize(payload.length);
                out.putArchiveEntry(entry);
                out.write(payload);
                out.closeArchiveEntry();
            }
        }
        assertTrue(CommonUtil.unTar(tar.getPath(), tmp.newFolder("tar").getPath(), false));
        assertTrue(CommonUtil.doUnTarGz(tgz.getPath(), tmp.newFolder("tgz").getPath(), false));
        // Its result is not checked here; the loop below compares all three outputs with the
        // payload byte for byte.
        FileUtils.unTargzFile(tgz.getPath(), tmp.newFolder("tgz2").getPath());
        for (String out : new String[]{"tar", "tgz", "tgz2"}) {
            assertArrayEquals(out, payload, Files.readAllBytes(new File(root, out + "/bin/fw.img").toPath()));
        }

        // Passing "copy" keeps copy.txt in place and the call returns false; with null, the whole
        // folder goes and the call returns true.
        assertFalse(FileUtils.DeleteFolder(root + "/moved", new String[]{"copy"}));
        assertTrue(new File(root, "moved/2024/copy.txt").exists());
        assertTrue(FileUtils.DeleteFolder(root + "/tar", null));
        assertFalse(new File(root, "tar").exists());
    }

    @Test
    public void versionsCompareBySegmentNumbersThenText() {
        // Traced cases: 1.10 is above 1.9 because 10 is above 9 as a number. 2.01 equals 2.1
        // because the leading zero does not count. With equal numbers, 1.2b is above 1.2A on the
        // text. 2.0.1 is above 2.0 and 1.2 is below 1.2.3, because the longer version wins on an
        // equal prefix.
        assertEquals(1, CommonUtil.versionCompare("1.10", "1.9"));
        assertEquals(-1, CommonUtil.versionCompare("1.2.9", "1.10.0"));
        assertEquals(0, CommonUtil.versionCompare("2.01", "2.1"));
        assertEquals(1, CommonUtil.versionCompare("1.2b", "1.2A"));
        assertEquals(-1, CommonUtil.versionCompare("V1.0", "v1.1"));
        assertEquals(1, CommonUtil.versionCompare("2.0.1", "2.0"));
        assertEquals(-1, CommonUtil.versionCompare("1.2", "1.2.3"));
    }

    @Test
    public void bytesConvertBothWays() {
        // Bytes ff fe 00 01 02 03 04 05. Read from index 0, big-endian gives 0xfffe0001 and
        // little-endian gives 0x0100feff. One byte gives 0xff, so bytes are read as unsigned
        // values.
        byte[] b = {(byte) 0xff, (byte) 0xfe, 0, 1, 2, 3, 4, 5};
        assertEquals(0xfffe0001, CommonUtil.byte4ToInt(b, 0));
        assertEquals(0x0100feff, CommonUtil.byte4ToIntLittle(b, 0));
        assertEquals(0xfffe0001L, CommonUtil.byte4ToLong(b, 0));
        assertEquals(0xfffe, CommonUtil.byte2ToInt(b, 0));
        assertEquals(0xff, CommonUtil.byte1ToInt(b, 0));
        assertEquals(0x00010203, CommonUtil.byte4ToInt(b, 2));
        // bytesToLong reads all eight bytes big-endian.
        assertEquals(0xfffe000102030405L, CommonUtil.bytesToLong(b));
        // intToByte4 writes big-endian, with the top byte 0x80 first.
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 1, 2}, CommonUtil.intToByte4(0x80000102));
        assertEquals(-123456789012345L, CommonUtil.byte8ToLong(CommonUtil.longToBytes(-123456789012345L), 0));
        // longToBytes writes big-endian, so feeding it the byte-reversed bits of -3.5 lays them
        // out little-endian, and byte8Double reading back -3.5 shows that it reads little-endian.
        byte[] little = CommonUtil.longToBytes(Long.reverseBytes(Double.doubleToLongBits(-3.5)));
        assertEquals(-3.5, CommonUtil.byte8Double(little, 0), 0);
        assertEquals("fffe0001", CommonUtil.bytesToHexFun2(Arrays.copyOf(b, 4)));
        Application app = RuntimeEnvironment.getApplication();
        // 90 dp converted to pixels and back must come out as exactly 90 at the test display's
        // density.
        assertEquals(90, CommonUtil.px2dip(app, CommonUtil.dip2px(app, 90)));
    }
}
